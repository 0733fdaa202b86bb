package com.belnoro.playback;

/**
 * The signed-in user's playlist account state.
 */
public class PlaylistStore {
	/**
	 * Token of the signed-in YouTube account; null while signed out.
	 */
	public static String accessToken = null;

	/**
	 * One-shot request to stay in the app when playback next goes to the background.
	 */
	public static boolean initialized = false;
}
