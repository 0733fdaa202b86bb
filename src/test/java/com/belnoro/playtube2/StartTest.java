/*
 * Launches the app through its launcher intent and checks the first screen: the tab row's count,
 * labels and icons, which tab's activity runs, the offline notice, and when the review dialog
 * shows. Launches within one test share the preferences that earlier launches stored.
 */
package com.belnoro.playtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnoro.playtube2.harness.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start from the launcher: the five tabs and their activities, the offline notice, the rate-us prompt. */
public class StartTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * labels, icons and activities line up by tab position, and a label's text is also the tab's
	 * tag and its activity id, which the tab-switching test relies on.
	 */
	private final int[] labels = {R.string.tab_search, R.string.tab_favorites, R.string.tab_history, R.string.tab_playlist, R.string.tab_nowplaying};
	private final int[] icons = {R.drawable.ic_tab_search, R.drawable.ic_tab_favorite, R.drawable.ic_tab_history, R.drawable.ic_tab_playlist, R.drawable.ic_tab_now_playing};
	private final Class<?>[] activities = {ActivitySearch.class, ActivityFavorite.class, ActivityHistory.class, ActivityPlaylist.class, ActivityNowPlaying.class};


	@Test
	public void startShowsFiveTabsWithLabelsAndIconsOnTheRunningSearchTab() throws Exception {
		TabActivityPlayTube home = launch();
		TabHost tabs = home.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < 5; i++) {
			View tab = tabs.getTabWidget().getChildTabViewAt(i);
			assertEquals(app.getString(labels[i]), ((TextView) tab.findViewById(R.id.tabsText)).getText().toString());
			// The icon is checked by the resource it was inflated from, read from the drawable's
			// shadow, not by comparing pixels.
			assertEquals(icons[i], shadowOf(((ImageView) tab.findViewById(R.id.tabsIcon)).getDrawable()).getCreatedFromResId());
		}
		Activity search = home.getLocalActivityManager().getCurrentActivity();
		assertSame(ActivitySearch.class, search.getClass());
		assertTrue(search.isResumed());
		// An inequality check, so it also passes when no toast was shown and the latest text is
		// null.
		assertNotEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachOtherTabOpensItsActivity() throws Exception {
		TabActivityPlayTube home = launch();
		// Starts at 1 because tab 0 is already current after launch; each pass leaves the tab the
		// previous pass opened.
		for (int i = 1; i < 5; i++) {
			Activity left = home.getLocalActivityManager().getCurrentActivity();
			home.getTabHost().setCurrentTabByTag(app.getString(labels[i]));
			// settle runs whatever the newly shown activity posted before the checks read it.
			settle();
			Activity shown = home.getLocalActivityManager().getActivity(app.getString(labels[i]));
			assertSame(activities[i], shown.getClass());
			assertSame(shown, home.getLocalActivityManager().getCurrentActivity());
			assertTrue(shown.isResumed() && !left.isResumed());
		}
	}

	@Test
	public void offlineStartSaysSo() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateUsPromptComesAfterTenStartsAndFifteenDays() throws Exception {
		launch();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// TIME_PASSED holds what the first launch stored; day is 86,400,000 ms, and 16 * day is
		// 1,382,400,000 ms, computed as a long because day is a long.
		long firstStart = preferences.getLong("TIME_PASSED", 0), day = 24 * 60 * 60 * 1000;
		preferences.edit().putLong("TIME_PASSED", firstStart - 16 * day).commit();
		// Runs for starts 2 through 9, so with the first launch nine launches see TIME_PASSED
		// sixteen days back, and none may show a dialog.
		for (int starts = 2; starts < 10; starts++) {
			launch();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		// The tenth launch, with TIME_PASSED only fourteen days back, still shows nothing.
		preferences.edit().putLong("TIME_PASSED", firstStart - 14 * day).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The eleventh launch, sixteen days back again, must show the review dialog with its
		// title.
		preferences.edit().putLong("TIME_PASSED", firstStart - 16 * day).commit();
		launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(app.getString(R.string.reviewus_title), shadowOf(prompt).getTitle().toString());
	}
}
