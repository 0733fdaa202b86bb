/*
 * Tests ExtractorScriptManager against the SharedPreferences file MyPreferencesFullJS. It covers
 * the built-in script used when nothing is stored, an update check that is repeated against the
 * config server, and a saved local script that survives an update whose version is unchanged.
 */
package com.belnoro.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.belnoro.model.JSInfo;
import com.belnoro.playtube2.harness.AppTestBase;
import com.belnoro.utlis.Base642;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtractorScriptManagerTest {

	/**
	 * Clears the private singleton by reflection so that getInstance builds a new manager from the
	 * current test's application and its preferences.
	 */
	private static ExtractorScriptManager fresh() throws Exception {
		Field instance = ExtractorScriptManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return ExtractorScriptManager.getInstance(RuntimeEnvironment.getApplication());
	}

	private static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesFullJS", 0);
	}

	@Test
	public void loadsTheDefaultScriptWhenNoneIsStored() throws Exception {
		ExtractorScriptManager manager = fresh();

		assertEquals(ExtractorScriptManager.watchUrlFormat, manager.watchUrl);
		// The script is kept Base64-encoded; decoding it must give the extract function and its
		// call back into the page interface.
		String script = Base642.decodeString(manager.extractorScript);
		assertTrue(script.contains("function extract(html,etype)"));
		assertTrue(script.contains("jsInterface.FinishExtract(finalUrl,etype)"));
	}

	@Test
	public void everyCheckAsksTheConfigServerAgain() throws Exception {
		AppTestBase.startServers();
		// Both addresses point at the local servers just started, so the check needs no network.
		ExtractorScriptManager.versionXmlUrl = "http://127.0.0.1/apps/android_init/playtube37.xml";
		ExtractorScriptManager.fullJsXmlUrl = "http://127.0.0.1/apps/android_init/FullJS.xml";
		ExtractorScriptManager manager = fresh();
		manager.checkForUpdate();
		String version = stored().getString(ExtractorScriptManager.versionKey, "");
		stored().edit().putString(ExtractorScriptManager.versionKey, "0").commit(); // the server's is newer now
		manager.checkForUpdate();
		assertEquals(version, stored().getString(ExtractorScriptManager.versionKey, ""));
	}

	@Test
	public void localExtractorKeepsItsScriptWhileTheVersionStays() throws Exception {
		// DEFAULT_EXTRACTOR is static, so the finally block puts it back to 5 for the tests that
		// run after this one.
		JSInfo.DEFAULT_EXTRACTOR = "6";
		try {
			ExtractorScriptManager manager = fresh();
			manager.updateScript("3");
			manager.setLocalScript("local");
			manager.saveLocalScript();
			// A second update with the same version must keep the saved local script instead of
			// replacing it.
			manager.updateScript("3");
			assertEquals("local", stored().getString(ExtractorScriptManager.localScriptKey, ""));
		} finally {
			JSInfo.DEFAULT_EXTRACTOR = "5";
		}
	}
}
