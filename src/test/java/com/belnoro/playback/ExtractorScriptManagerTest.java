package com.belnoro.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnoro.utlis.Base642;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtractorScriptManagerTest {

	@Test
	public void loadsTheDefaultScriptWhenNoneIsStored() throws Exception {
		Field instance = ExtractorScriptManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		ExtractorScriptManager manager = ExtractorScriptManager.getInstance(RuntimeEnvironment.getApplication());

		assertEquals(ExtractorScriptManager.watchUrlFormat, manager.watchUrl);
		String script = Base642.decodeString(manager.extractorScript);
		assertTrue(script.contains("function extract(html,etype)"));
		assertTrue(script.contains("jsInterface.FinishExtract(finalUrl,etype)"));
	}
}
