/*
 * Global mutable update settings: a version code starting null, the store page address, the update
 * prompt text, an encoded user-agent string and an alternate-player value of "-1".
 */
package com.belnoro.model;

public class UpdateInfo {
	public static String VersionCode = null;
	public static String VersionUrl = "https://play.google.com/store/apps/details?id=com.belnoro.playtube2";
	public static String DialogDesc = "New version available on Google Play.\nWould you like to update now?";
	public static String FULL_JS_USER_AGENT = "TW96aWxsYS81LjAgKE1hY2ludG9zaDsgSW50ZWwgTWFjIE9TIFggMTBfOF81KSBBcHBsZVdlYktpdC81MzcuMzYgKEtIVE1MLCBsaWtlIEdlY2tvKSBDaHJvbWUvMzAuMC4xNTk5LjY5IFNhZmFyaS81MzcuMzY=";
	public static String ALTER_PLAYER = "-1";
}
