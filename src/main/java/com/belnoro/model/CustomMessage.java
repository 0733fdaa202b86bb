/*
 * Global mutable slots for one custom message's title, link, image, description and button text.
 */
package com.belnoro.model;

public class CustomMessage {
	public static String MESSAGE_TITLE = null;
	public static String MESSAGE_URL = null;
	public static String MESSAGE_IMG = null;
	public static String MESSAGE_DISC = null;
	public static String MESSAGE_BUTTON = null;
}
