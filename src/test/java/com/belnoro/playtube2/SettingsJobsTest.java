/*
 * Checks each preference in the settings fragment that the menu key opens on a tab. The helpers
 * chain launch or launchAndPlay, then tab() to bring a tab forward, menu() to press the key and
 * return the fragment, tap() to click a preference row by key, and answerYes() to confirm. tap()
 * returns null when no row has that key, which lets a test check that a preference is hidden. home
 * and played are set by the launch helpers, and the share checks compare against the played video.
 * WebViewScripts.Shadow is registered through @Config for every test here.
 */
package com.belnoro.playtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belnoro.customradio.StreamingMediaPlayer;
import com.belnoro.model.UpdateInfo;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaylistStore;
import com.belnoro.playback.StorageLocation;
import com.belnoro.playback.VideoHistory;
import com.belnoro.playtube2.harness.AppTestBase;
import com.belnoro.playtube2.harness.WebViewScripts;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the settings, opened with the menu key on each tab, each preference doing its work. */
@Config(shadows = WebViewScripts.Shadow.class)
public class SettingsJobsTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private TabActivityPlayTube home;
	private YoutubeVideo played;

	/** Starts the app from the launcher, searches and plays the first result. */
	private void launchAndPlay() throws Exception {
		home = launch();
		ListView results = search(tab(R.string.tab_search), "nora vale");
		// The first result is read before the tap so that later checks can compare against its
		// title and link.
		played = (YoutubeVideo) results.getAdapter().getItem(0);
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, results.getAdapter().getItemId(0));
		settle();
	}

	private FragmentActivity tab(int label) throws Exception {
		home.getTabHost().setCurrentTabByTag(home.getString(label));
		settle();
		// The tab's activity is looked up by the same label that is used as its tag.
		return (FragmentActivity) home.getLocalActivityManager().getActivity(home.getString(label));
	}

	/** Presses the menu key on the tab; the settings it opens. */
	private static UserSettingActivity menu(FragmentActivity tab) throws Exception {
		// A down and an up event make one key press; the second press in a test closes the
		// settings again.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		settle();
		// Null when the press left no settings fragment added.
		return (UserSettingActivity) tab.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
	}

	/** Taps the preference's row in the settings list; null when the list has no such row. */
	private static Preference tap(UserSettingActivity settings, String key) throws Exception {
		ListView list = settings.getView().findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows that are not a Preference with this key are passed over.
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				settle();
				// The preference is returned after the click so that callers can read its updated
				// title or summary.
				return (Preference) rows.getItem(i);
			}
		}
		return null;
	}

	private static void answerYes() throws Exception {
		// The confirmation offers its choices as list items, and the first one confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
	}

	@Test
	public void menuKeyOnEachTabOpensSettingsThatClearTheLists() throws Exception {
		launchAndPlay();
		if (!FavoriteManager.getInstance().isFavorite(played)) // a list kept from an earlier run may hold it
			PlaybackManager.getInstance().getNowPlayingActivity().findViewById(R.id.imageButtonFavorite).performClick();
		assertTrue(FavoriteManager.getInstance().isFavorite(played));
		assertFalse(VideoHistory.getInstance().getHistory().isEmpty());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("m_ArrayListSearchHistory", "").contains("nora vale"));

		UserSettingActivity settings = menu(tab(R.string.tab_search));
		tap(settings, "clearSearch");
		answerYes();
		// Clearing removes the term from both the preference and PlayTube/search.xml.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("m_ArrayListSearchHistory", "").contains("nora vale"));
		assertFalse(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "PlayTube/search.xml").toPath()))
				.contains("nora vale"));

		tap(menu(tab(R.string.tab_history)), "clearHistory");
		answerYes();
		assertTrue(VideoHistory.getInstance().getHistory().isEmpty());

		tap(menu(tab(R.string.tab_favorites)), "clearFavorites");
		answerYes();
		assertTrue(FavoriteManager.getInstance().getFavorites().isEmpty());

		// The playlist and now-playing tabs open the same settings; with no timer set, the
		// sleep-timer title reads as off.
		for (int label : new int[] {R.string.tab_playlist, R.string.tab_nowplaying}) {
			FragmentActivity tab = tab(label);
			settings = menu(tab);
			assertTrue(settings.isVisible());
			assertEquals(home.getString(R.string.pref_sleep_timer_off), settings.getPreferenceScreen().findPreference("sleepTimer").getTitle());
			menu(tab); // the key again closes them
			assertFalse(settings.isAdded());
		}
	}

	@Test
	public void settingsShareCopyRateAndSwitchCachingAndStorage() throws Exception {
		// the device keeps the app's external files on its SD card
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath().resolve("extSdCard"));
		launchAndPlay();
		UserSettingActivity settings = menu(tab(R.string.tab_nowplaying));

		// Sharing by email starts a chooser that wraps a SEND intent with the title as its subject
		// and text that begins with the link.
		tap(settings, "shareEmail");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(played.title, email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(played.link));

		tap(settings, "shareWhatsapp"); // not installed: says so
		assertEquals(app.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		// Registering the package makes the second tap send the share instead of showing the
		// toast.
		shadowOf(app.getPackageManager()).installPackage(whatsapp);
		tap(settings, "shareWhatsapp");
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals("com.whatsapp", share.getPackage());
		// The shared text has the title, a closing quote, a blank line and then the link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(played.title + "\"\n\n" + played.link));

		tap(settings, "shareCopy");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(played.link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		tap(settings, "shareRate");
		assertEquals(UpdateInfo.VersionUrl, shadowOf(app).getNextStartedActivity().getDataString());

		// The cache mode starts on, so one tap turns off both the stored preference and the
		// player's static flag.
		tap(settings, "prefcachemode");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefcachemode", true));
		assertFalse(StreamingMediaPlayer.cacheEnabled);

		// With the public directory on the card, saveSd moves the save path there.
		tap(settings, "saveSd");
		assertTrue(StorageLocation.getSavePath().contains("extSdCard"));
	}

	@Test
	public void savingToTheSdCardStopsWhenTheCardIsGone() throws Exception {
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath().resolve("extSdCard"));
		home = launch();
		tap(menu(tab(R.string.tab_search)), "saveSd");
		assertTrue(StorageLocation.getSavePath().contains("extSdCard"));
		// the card taken out, the app started again
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		launch();
		// At the next launch the stored choice no longer holds and the save path leaves the card.
		assertFalse(StorageLocation.getSavePath().contains("extSdCard"));
	}

	@Test
	public void sleepTimerShowsTimeLeftCancelsAndPausesAtItsEnd() throws Exception {
		launchAndPlay();
		ActivityNowPlaying nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
		assertTrue(nowPlaying.getVideoView().isPlaying());
		UserSettingActivity settings = menu(tab(R.string.tab_nowplaying));
		Preference timer = settings.getPreferenceScreen().findPreference("sleepTimer");
		// Round 0 starts the timer and cancels it; round 1 starts it and lets it run out.
		for (int round = 0; round < 2; round++) {
			tap(settings, "sleepTimer");
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			// 0 hours and 1 minute gives 60 seconds, shown as "01:00"; 20 seconds of looper time
			// later it shows "00:40".
			picker.updateTime(0, 1);
			picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(home.getString(R.string.pref_sleep_timer_on_summary, "01:00"), timer.getSummary());
			shadowMainLooper().idleFor(Duration.ofSeconds(20));
			assertEquals(home.getString(R.string.pref_sleep_timer_on_summary, "00:40"), timer.getSummary());
			if (round == 0) {
				// Tapping while the timer runs cancels it, and a further 60 seconds of looper time
				// must leave playback running.
				tap(settings, "sleepTimer"); // cancels
				assertEquals(home.getString(R.string.pref_sleep_timer_off), timer.getTitle());
				shadowMainLooper().idleFor(Duration.ofSeconds(60));
				assertTrue(nowPlaying.getVideoView().isPlaying());
			}
		}
		menu(nowPlaying); // closed and opened again: the time left is shown
		// After closing and reopening, the summary shows the time still left, somewhere in 00:30
		// to 00:39.
		timer = menu(nowPlaying).getPreferenceScreen().findPreference("sleepTimer");
		assertTrue(timer.getSummary().toString().matches("00:3\\d left, tap to cancel"));
		// 40 more seconds passes the end, so the title reads off again and the video is paused.
		shadowMainLooper().idleFor(Duration.ofSeconds(40));
		assertEquals(home.getString(R.string.pref_sleep_timer_off), timer.getTitle());
		assertFalse(nowPlaying.getVideoView().isPlaying());
	}

	@Test
	public void youtubeLogoutShownWhileSignedIn() throws Exception {
		// The static token is set before launch so that the logout row appears.
		PlaylistStore.accessToken = "token"; // as a sign-in leaves it
		home = launch();
		FragmentActivity playlists = tab(R.string.tab_playlist);
		UserSettingActivity settings = menu(playlists);
		assertTrue(tap(settings, "youtube_logout") != null);
		// Logging out clears the token and closes the settings; when they are reopened the row is
		// gone and tap() returns null.
		assertNull(PlaylistStore.accessToken);
		assertFalse(settings.isAdded());
		assertNull(tap(menu(playlists), "youtube_logout"));
	}
}
