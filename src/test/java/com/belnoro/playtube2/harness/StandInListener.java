/*
 * Runs once when the whole test run starts, before any test class is loaded.
 */
package com.belnoro.playtube2.harness;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire run listener: starts the stand-ins and their https trust before the first test, outside
 * every Robolectric sandbox, so no sandbox's https client takes another default first, and makes one
 * https call so the JDK's TLS sets itself up before Robolectric puts Conscrypt first among providers.
 */
public class StandInListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		// startServers sets its mark here, so the call from each test's setup returns at once.
		AppTestBase.startServers();
		((HttpURLConnection) new URL("https://localhost/").openConnection()).getResponseCode();
	}
}
