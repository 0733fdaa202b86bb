/*
 * One mutable static string that other code can read or replace while the app runs.
 */
package com.belnoro.model;

/**
 * Which stream extractor runs: "5" is ExtractorScriptManager's downloadable script, "6" and "7"
 * the locally kept one. A string like the other DEFAULT_ settings.
 */
public class JSInfo {
	public static String DEFAULT_EXTRACTOR = "5";
}
