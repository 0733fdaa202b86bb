/*
 * Global mutable title and description text for a dialog, both initially null.
 */
package com.belnoro.model;

public class MessageInfo {
	public static String DialogTitle = null;
	public static String DialogDesc = null;
}
