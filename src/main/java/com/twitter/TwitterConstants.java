/*
 * Hands out the app's fixed Twitter OAuth settings, which are the consumer key, the consumer
 * secret and the sign-in callback address, through static getters over private constants.
 */
package com.twitter;

/**
 * The app's Twitter keys: its consumer key and secret, and the address sign-in returns to.
 */
public class TwitterConstants {

	private static final String CONSUMER_KEY = "demoConsumerKey";
	private static final String CONSUMER_SECRET = "demoConsumerSecret";
	private static final String CALLBACK_URL = "oauth://twitter-callback";

	public static String getConsumerKey() {
		return CONSUMER_KEY;
	}

	public static String getConsumerSecret() {
		return CONSUMER_SECRET;
	}

	public static String getCallbackUrl() {
		return CALLBACK_URL;
	}
}
