/*
 * Checks screen-level behaviour from a real launch. Back on every tab first closes whatever lies
 * on top (the settings fragment, the search results or the playlist drawer) before the exit
 * dialog, whose choices are to go to the background or to exit. The startup dialogs are driven by
 * static notice fields, and the ad page activity is tested on its own. The notice fields and
 * BannerAdManager.exitAdSwitch are statics the app reads at launch or on exit, so a test sets them
 * before launch and clearNotices resets them afterwards.
 */
package com.belnoro.playtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belnoro.model.CustomMessage;
import com.belnoro.model.MessageInfo;
import com.belnoro.model.UpdateInfo;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playtube2.harness.AppTestBase;
import com.belnoro.playtube2.harness.WebViewScripts;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 14, 15 and 20: back and exit on each screen, the startup notices, the ad page. */
@Config(shadows = WebViewScripts.Shadow.class)
public class ScreenJobsTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private TabActivityPlayTube home;

	@After
	public void clearNotices() {
		// These statics outlive a test in the shared sandbox, so they are reset, stopping one
		// test's notices and exit-ad choice from reaching the next launch.
		UpdateInfo.VersionCode = MessageInfo.DialogTitle = MessageInfo.DialogDesc = null;
		CustomMessage.MESSAGE_TITLE = CustomMessage.MESSAGE_URL = CustomMessage.MESSAGE_IMG = null;
		CustomMessage.MESSAGE_DISC = CustomMessage.MESSAGE_BUTTON = null;
		BannerAdManager.exitAdSwitch = "0";
	}

	private FragmentActivity tab(int label) throws Exception {
		home.getTabHost().setCurrentTabByTag(home.getString(label));
		settle();
		// Tabs are LocalActivityManager activities under their label's tag; each is a
		// FragmentActivity here.
		return (FragmentActivity) home.getLocalActivityManager().getActivity(home.getString(label));
	}

	private static void key(FragmentActivity tab, int code) throws Exception {
		// A full press, down then up, is sent, so handlers that act on either edge see it.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	/** Back on the tab with nothing over it: the exit dialog's choices. */
	private static AlertDialog backToExitDialog(FragmentActivity tab) throws Exception {
		key(tab, KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		// The exit dialog's title is the exit_desc string.
		assertEquals(tab.getString(R.string.exit_desc), shadowOf(exit).getTitle());
		return exit;
	}

	@Test
	public void backClosesTheTopLayerThenOffersBackgroundOrExit() throws Exception {
		home = launch();
		int[] labels = {R.string.tab_search, R.string.tab_favorites, R.string.tab_history, R.string.tab_playlist,
				R.string.tab_nowplaying};
		// On each tab, menu opens the settings fragment, the first back removes it, and only a
		// second back shows the exit dialog.
		for (int label : labels) {
			FragmentActivity tab = tab(label);
			key(tab, KeyEvent.KEYCODE_MENU);
			Fragment settings = tab.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
			assertTrue(settings.isVisible());
			key(tab, KeyEvent.KEYCODE_BACK);
			assertFalse(settings.isAdded());
			AlertDialog exit = backToExitDialog(tab);
			assertEquals("Continue in background", shadowOf(exit).getItems()[0]);
			assertEquals("Exit", shadowOf(exit).getItems()[1]);
			exit.dismiss();
		}

		// search results are a layer over the search history
		ActivitySearch search = (ActivitySearch) tab(R.string.tab_search);
		ListView list = search(search, "nora vale");
		TextView box = search.findViewById(R.id.editTextSearchYoutube);
		int results = list.getAdapter().getCount();
		// Back on the results clears the box and shows the search history again, which holds just
		// the term searched; results > 1 shows that the list really changed.
		key(search, KeyEvent.KEYCODE_BACK);
		assertEquals("", box.getText().toString());
		assertEquals(1, list.getAdapter().getCount()); // the history: the term searched
		assertTrue(results > 1);

		// A click with a null view on the history's term runs the search again; the next click
		// taps the first result with a built row.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0)); // the history's term
		settle();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		settle();
		ActivityNowPlaying nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
		assertTrue(nowPlaying.getVideoView().isPlaying());
		nowPlaying.findViewById(R.id.imageButtonOpenPlaylist).performClick();
		settle();
		SlidingDrawer drawer = nowPlaying.findViewById(R.id.slidingDrawer1);
		assertTrue(drawer.isOpened());
		// Back on the now playing screen closes the open drawer before any exit dialog.
		key(nowPlaying, KeyEvent.KEYCODE_BACK);
		assertFalse(drawer.isOpened());
		// Cleared so that the next started service is the one caused by choosing background.
		shadowOf(app).clearStartedServices();
		// Item 0, continue in background, switches the host to the now playing tab and starts
		// ForegroundService.
		shadowOf(backToExitDialog(tab(R.string.tab_history))).clickOnItem(0);
		settle();
		assertEquals(home.getString(R.string.tab_nowplaying), home.getTabHost().getCurrentTabTag());
		// the now playing screen hands the video on to the background player
		assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		BannerAdManager.exitAdSwitch = "1"; // the exit ad is the offer wall
		// Item 1, exit, hides the tab widget, stops the video and kills the process.
		shadowOf(backToExitDialog(nowPlaying)).clickOnItem(1);
		assertEquals(View.GONE, home.getTabWidget().getVisibility());
		assertFalse(nowPlaying.getVideoView().isPlaying());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void startupNoticesShowWhenTheirInfoIsSet() throws Exception {
		// All three notices are set before launch, so launch shows the update, the alert and the
		// custom dialog in that order.
		UpdateInfo.VersionCode = "2";
		MessageInfo.DialogTitle = "Maintenance";
		MessageInfo.DialogDesc = "Search pauses tonight.";
		CustomMessage.MESSAGE_TITLE = "New sounds";
		CustomMessage.MESSAGE_URL = "http://www.youtube.com/watch?v=HPcHyGcFRl1";
		CustomMessage.MESSAGE_IMG = "http://i.ytimg.com/vi/HPcHyGcFRl1/hqdefault.jpg";
		CustomMessage.MESSAGE_DISC = "Hear the new album";
		CustomMessage.MESSAGE_BUTTON = "Listen";
		home = launch();
		List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
		assertEquals(3, shown.size());

		Dialog update = shown.get(0);
		assertEquals("Update Available", shadowOf(update).getTitle());
		// UpdateInfo.DialogDesc and VersionUrl are not set by this test; their values come from
		// the class itself.
		assertEquals(UpdateInfo.DialogDesc, ((TextView) update.findViewById(R.id.text)).getText().toString());
		// The OK button starts an activity whose data is UpdateInfo.VersionUrl and closes the
		// dialog.
		update.findViewById(R.id.dialogButtonOK).performClick(); // "Update"
		assertEquals(UpdateInfo.VersionUrl, shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(update.isShowing());

		AlertDialog alert = (AlertDialog) shown.get(1);
		assertEquals("Maintenance", shadowOf(alert).getTitle());
		assertEquals("Search pauses tonight.", shadowOf(alert).getMessage());

		Dialog custom = shown.get(2);
		assertEquals("New sounds", shadowOf(custom).getTitle());
		assertEquals("Hear the new album", ((TextView) custom.findViewById(R.id.text)).getText().toString());
		// The custom dialog's image has been loaded into a BitmapDrawable.
		assertTrue(((ImageView) custom.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		TextView listen = custom.findViewById(R.id.dialogButtonOK);
		assertEquals("Listen", listen.getText().toString());
		// Cancel closes the dialog without starting any activity.
		custom.findViewById(R.id.dialogButtonCancel).performClick(); // "Not now"
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertFalse(custom.isShowing());
	}

	@Test
	public void adPageShowsItsUrlWithACloseButton() {
		String url = "http://127.0.0.1/ad";
		WebviewAdsenseActivity page = Robolectric.buildActivity(WebviewAdsenseActivity.class,
				new Intent(app, WebviewAdsenseActivity.class).putExtra("URL", url)).setup().get();
		// The page loads the URL extra into its WebView, and the close button finishes the
		// activity.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webViewAdsense)).getLastLoadedUrl());
		page.findViewById(R.id.buttonCloseBanner).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aLinkTappedOnTheAdPageOpensInIt() {
		WebviewAdsenseActivity page = Robolectric.buildActivity(WebviewAdsenseActivity.class,
				new Intent(app, WebviewAdsenseActivity.class).putExtra("URL", "http://127.0.0.1/ad")).setup().get();
		WebView web = page.findViewById(R.id.webViewAdsense);
		String link = "http://127.0.0.1/ad/offer";
		// The client reports the link as handled and loads it in the same WebView rather than
		// handing it to another app.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
	}
}
