/*
 * Exercises app-wide services from a launched app: the lyrics drawer, the home widget, pausing for
 * a phone call and the network banner, plus the lyrics fetcher on its own with a bare WebView.
 * playCached is the shared setup. It launches, searches, waits for video results, writes a
 * one-byte file where caching saves the first video and marks it cached, taps it, and keeps home,
 * nowPlaying and video for the test. settleUntil repeats settle() up to ten times for work that
 * finishes off the main thread. WidgetManagerShadow is registered through @Config so provider-wide
 * widget updates reach each created widget.
 */
package com.belnoro.playtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.belnoro.lyrics.LyricsFetcher;
import com.belnoro.lyrics.SiteManager;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.StorageLocation;
import com.belnoro.playtube2.harness.AppTestBase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Lyrics, widget, phone call and network banner, each from the app's start; the lyrics fetcher alone too. */
@Config(shadows = ServiceJobsTest.WidgetManagerShadow.class)
public class ServiceJobsTest extends AppTestBase {

	/** The home screen's part: an update for the provider reaches each of its widgets, as on a device. */
	@Implements(AppWidgetManager.class)
	public static class WidgetManagerShadow extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every widget id of the provider and hands the views to the per-id overload,
			// so getViewFor(id) reflects a provider-wide update.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Only valid after playCached or launch has run.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private TabActivityPlayTube home;
	private ActivityNowPlaying nowPlaying;
	private YoutubeVideo video;

	/** Launches the app, searches the term and taps the first result, whose file caching saved before. */
	private void playCached(String term) throws Exception {
		home = launch();
		ActivitySearch search = (ActivitySearch) home.getLocalActivityManager().getActivity(home.getString(R.string.tab_search));
		ListView list = search(search, term);
		// Waits until row 0 is a YoutubeVideo, because the list first shows other rows.
		settleUntil(() -> list.getAdapter() != null && !list.getAdapter().isEmpty() && list.getAdapter().getItem(0) instanceof YoutubeVideo);
		video = (YoutubeVideo) list.getAdapter().getItem(0);
		// A single byte is enough to create the file under the name caching uses; markVideoCached
		// then flags the video so that playback takes that path.
		Files.write(new File(StorageLocation.getSavePath() + video.id + ".mp4").toPath(), new byte[] {0});
		PlaybackManager.getInstance().markVideoCached(video, true);
		// Passes the row view, position and item id the way a ListView tap would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		settle();
		nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
		// Every caller starts from a playing video, so a failed start shows up here.
		assertTrue(nowPlaying.getVideoView().isPlaying());
	}

	/** Settles until the app's background work shows its result, slow on a loaded machine. */
	private static void settleUntil(BooleanSupplier shown) throws Exception {
		// Stops after at most 10 rounds without failing, so the assertion that follows reports a
		// result that never appeared.
		for (int i = 0; i < 10 && !shown.getAsBoolean(); i++)
			settle();
	}

	@Test
	public void lyricsDrawerFindsShowsAndKeepsTheSongsLyrics() throws Exception {
		playCached("paper lanterns live");
		nowPlaying.findViewById(R.id.ImageButtonFindLyrics).performClick();
		// The drawer first loads a "Searching for lyrics" page; waiting until it is replaced lets
		// the assertion see the final HTML.
		settleUntil(() -> !shadowOf(nowPlaying.lyricsWebView).getLastLoadData().data.contains("Searching for lyrics"));
		String shown = shadowOf(nowPlaying.lyricsWebView).getLastLoadData().data;
		assertTrue(shown, shown.contains("We lit them on the river") && shown.contains("Further than the pier"));
		// The lyrics are also saved under PlayTube/Lyrics in a file named after the video id.
		File kept = new File(Environment.getExternalStorageDirectory(), "PlayTube/Lyrics/" + video.id + ".txt");
		assertTrue(new String(Files.readAllBytes(kept.toPath())).contains("Further than the pier"));
	}

	@Test
	public void lyricsSitesFileIsKeptInTheAppsOwnStorage() {
		SiteManager.getInstance(app);
		// Getting the instance is enough to write DB/Sites.txt under the app's internal files
		// directory, not on external storage.
		assertTrue(new File(app.getFilesDir(), "DB/Sites.txt").exists());
	}

	/** A video as a search lists it, for the lyrics fetcher of a drawer's web view. */
	private static YoutubeVideo song(String id, String title) {
		YoutubeVideo song = new YoutubeVideo(title, "", false);
		// The id is assigned after construction because the constructor used here does not set
		// one.
		song.id = id;
		return song;
	}

	private static String lyricsShown(WebView view) throws Exception {
		// Same wait as the drawer test, but on a bare WebView with no activity.
		settleUntil(() -> !shadowOf(view).getLastLoadData().data.contains("Searching for lyrics"));
		return shadowOf(view).getLastLoadData().data;
	}

	@Test
	public void lyricsOfATitleWithQuotesAreFound() throws Exception {
		WebView view = new WebView(app);
		// Quotes and a hashtag in the title must not stop the match.
		new LyricsFetcher(view).loadLyrics(song("ors-6ILi8IH", "Nora Vale - \"Paper Lanterns\" #acoustic"));
		assertTrue(lyricsShown(view).contains("We lit them on the river"));
	}

	@Test
	public void nextVideoDuringALyricsSearchShowsItsOwnLyrics() throws Exception {
		WebView view = new WebView(app);
		LyricsFetcher fetcher = new LyricsFetcher(view);
		// A first search caches the host lookups: a lookup in the stand-ins' hosts file fails on the cancel's interrupt
		fetcher.loadLyrics(song("coldwater", "Silver Fjord - Cold Water Song"));
		assertTrue(lyricsShown(view).contains("Cold water over stone"));
		fetcher.loadLyrics(song("pTyGJMuHbEL", "Nora Vale - Paper Lanterns (Live)"));
		// The fetcher's private task field, and AsyncTask's flag that is set once its background
		// work has been invoked, are read by reflection.
		Field task = LyricsFetcher.class.getDeclaredField("task"), invoked = AsyncTask.class.getDeclaredField("mTaskInvoked");
		task.setAccessible(true);
		invoked.setAccessible(true);
		// The next video comes once the search has started
		while (!((AtomicBoolean) invoked.get(task.get(fetcher))).get())
			Thread.yield();
		// This load must replace the search that is under way, and only its own lyrics may show,
		// with nothing from the one it replaced.
		fetcher.loadLyrics(song("5kxsC7tVO-H", "The Lanterns - Rust and Rain (Live)"));
		String shown = lyricsShown(view);
		assertTrue(shown, shown.contains("Rust and rain on the old tin roof") && !shown.contains("We lit them"));
	}

	@Test
	public void widgetShowsThePlayingVideoAndItsPlayButtonPausesIt() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// The widget is created before playback so that the updates sent while playing reach it.
		int id = shadowOf(widgets).createWidget(PlayTubeWidgetProvider.class, R.layout.widget);
		playCached("glass harbor");
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals(video.title, ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
		widget.findViewById(R.id.widget_play_button).performClick();
		// Robolectric records the service the button's intent started without running it, so the
		// test builds ForegroundService with that intent and sends the command itself.
		Intent action = shadowOf(app).getNextStartedService();
		Robolectric.buildService(ForegroundService.class, action).create().startCommand(0, 1);
		settle();
		assertFalse(nowPlaying.getVideoView().isPlaying());
		ImageView play = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_play_button);
		// After the pause, the button shows the play drawable.
		assertEquals(R.drawable.widget_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void widgetUpdateKeepsThePlayingTitleAndPauseButton() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(PlayTubeWidgetProvider.class, R.layout.widget);
		playCached("glass harbor");
		// the home screen's periodic update, which reaches a new receiver instance as on a device
		new PlayTubeWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// the home screen builds the widget again from its last update, as after a rotation
		shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(id);
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals(video.title, ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
		ImageView play = widget.findViewById(R.id.widget_play_button);
		// Still playing after the update and rebuild, so the pause drawable must remain.
		assertEquals(R.drawable.widget_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void ringingCallPausesPlayback() throws Exception {
		playCached("midnight letters");
		// The shadow's call state and the broadcast extra both say ringing, so the app's listener
		// sees the same state whichever one it reads.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		settle();
		assertFalse(nowPlaying.getVideoView().isPlaying());
	}

	@Test
	public void networkBannerFollowsTheConnection() throws Exception {
		home = launch();
		// The banner view lives on the search tab's activity.
		View banner = home.getLocalActivityManager().getActivity(home.getString(R.string.tab_search)).findViewById(R.id.linearLayout2);
		setNetworks(false);
		// With both networks down the banner is hidden; it is shown again once they are up.
		assertEquals(View.GONE, banner.getVisibility());
		setNetworks(true);
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	private void setNetworks(boolean up) throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi and mobile are set to the same state so that neither one keeps a connection.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up));
		// The broadcast prompts the app's receivers to read the new state.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}
}
