/*
 * Drives the app end to end under Robolectric. Each test starts the launcher activity with caching
 * switched on or off, then searches and taps rows in the search, history or favorites tabs. It
 * then checks the now playing screen's video view, the PlaybackManager queue, the cached file
 * under the save path, and the background player and its notification. The helpers share the home
 * activity, its controller and the now playing activity through fields, so launch must run first,
 * and nowPlaying must be read from PlaybackManager before click or assertPlaying use it. Every
 * tap, click and drag ends in settle so that posted work has finished before the asserts run.
 */
package com.belnoro.playtube2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.StorageLocation;
import com.belnoro.playback.VideoHistory;
import com.belnoro.playtube2.harness.AppTestBase;
import com.belnoro.playtube2.harness.WebViewScripts;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Play, and caching with background play, from the app's start; the extractor script runs in the harness's WebView. */
@Config(shadows = WebViewScripts.Shadow.class)
public class PlaybackJobsTest extends AppTestBase {

	/**
	 * The Robolectric application, used for the preferences and for the audio, connectivity and
	 * notification services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch; tab, search and the key dispatch all go through it.
	 */
	private TabActivityPlayTube home;
	private ActivityController<TabActivityPlayTube> homeController;
	/**
	 * Null until a test reads it from PlaybackManager after a tap; click and assertPlaying
	 * dereference it.
	 */
	private ActivityNowPlaying nowPlaying;

	@Test
	public void noRoomForCachingPlaysTheStreamUncachedAlsoInTheBackground() throws Exception {
		launch(true);
		ListView results = search("nora vale");
		// The file a cached copy of the first result would be written to: the save path, then the
		// video id, then ".mp4".
		File saved = new File(StorageLocation.getSavePath() + ((YoutubeVideo) results.getAdapter().getItem(0)).id + ".mp4");
		// the storage is full as StatFs reports it: the stream plays uncached, in the view and then in the background
		ShadowStatFs.registerStats(saved.getParentFile(), 100, 10, 10);
		tap(results, 0);
		// The exact toast text is compared, so a change of wording fails this test.
		assertEquals("Not Enough space for caching video. Please free up space on your device.", ShadowToast.getTextOfLatestToast());
		nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
		// With caching refused, the view gets the remote stream address rather than the local
		// server's, which the prefix check shows.
		String stream = shadowOf(nowPlaying.getVideoView()).getVideoPath();
		assertTrue(stream.startsWith("http://r1.googlevideo.com/"));
		List<MediaPlayer> players = new ArrayList<>();
		// Registered before the pause so that the background player created on pause is captured;
		// players.get(0) is the first player made after this line.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		homeController.pause();
		settle();
		// The background player is fed the same address the video view had, and no cache file
		// appears.
		assertEquals(DataSource.toDataSource(stream), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
		assertFalse(saved.exists());
	}

	@Test
	public void playTappedResultThroughTheExtractorScriptAndTheControlsAct() throws Exception {
		launch(false);
		ListView results = search("nora vale");
		YoutubeVideo[] played = new YoutubeVideo[3];
		// Each tap switches the host to the now playing tab, and the loop switches back to search
		// so that the next tap lands on the results. The history then holds the three videos in
		// tap order.
		for (int i = 0; i < 3; i++) {
			played[i] = (YoutubeVideo) results.getAdapter().getItem(i);
			tap(results, i);
			assertEquals(home.getString(R.string.tab_nowplaying), home.getTabHost().getCurrentTabTag());
			home.getTabHost().setCurrentTabByTag(home.getString(R.string.tab_search));
		}
		nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
		ShadowVideoView view = shadowOf(nowPlaying.getVideoView());
		// the extractor script's address for the last tapped video: the stand-in serves it only with its signature
		HttpURLConnection stream = (HttpURLConnection) new URL(view.getVideoPath()).openConnection();
		assertEquals(200, stream.getResponseCode());
		// The served length is one KiB per second of the shown duration; a 3:06 result gives 186 ×
		// 1024 = 190464 bytes.
		assertEquals(seconds(played[2]) * 1024, stream.getContentLength());
		assertTrue(view.getVideoPath().contains("id=" + played[2].id));
		assertTrue(nowPlaying.getVideoView().isPlaying());
		assertEquals(played[2].title, ((TextView) nowPlaying.findViewById(R.id.textViewTitle)).getText().toString());

		// the History tab's row of the second video queues the history: newest first
		ListView rows = ((ActivityHistory) tab(R.string.tab_history)).getListView();
		// The row is found by id because the history lists newest first, not in tap order.
		tap(rows, row(rows, played[1]));
		PlaybackManager queue = PlaybackManager.getInstance();
		// played[2] was tapped last, so it heads the queue.
		List<String> newestFirst = Arrays.asList(played[2].id, played[1].id, played[0].id);
		assertEquals(newestFirst, ids(queue.getPlaylist()));
		// The second video sits at index 1 of the newest-first queue.
		assertEquals(1, queue.getCurrentIndex());
		assertPlaying(played[1]);

		// The play button toggles: the first click pauses, the second resumes.
		click(R.id.imageButtonPlay);
		assertFalse(nowPlaying.getVideoView().isPlaying());
		click(R.id.imageButtonPlay);
		assertTrue(nowPlaying.getVideoView().isPlaying());

		// From index 1, next goes to index 2 (played[0]); a second next at the end, with repeat
		// off, stops playback.
		click(R.id.imageButtonPlayNext);
		assertPlaying(played[0]);
		click(R.id.imageButtonPlayNext); // the end of the queue without repeat stops
		assertFalse(nowPlaying.getVideoView().isPlaying());
		click(R.id.imageButtonRepeat); // all: wraps around
		assertEquals(PlaybackManager.RepeatMode.ALL, queue.getRepeatMode());
		click(R.id.imageButtonPlayNext);
		assertPlaying(played[2]);
		// In ALL mode, previous from index 0 (played[2]) wraps to index 2 (played[0]).
		click(R.id.imageButtonPlayLast);
		assertPlaying(played[0]);
		click(R.id.imageButtonRepeat); // once: the same video again
		click(R.id.imageButtonPlayNext);
		assertPlaying(played[0]);

		// the stream is ready (the view's media host reports its length); repeating once, a seek anywhere is honoured
		int length = seconds(played[0]);
		// The duration is in milliseconds; calling onPrepared with a null player makes the
		// activity read the length and fill its labels.
		view.setDuration(length * 1000);
		view.getOnPreparedListener().onPrepared(null);
		// The total time is shown as zero-padded mm:ss, so 186 s reads "03:06".
		assertEquals(String.format("%02d:%02d", length / 60, length % 60), ((TextView) nowPlaying.findViewById(R.id.textViewTotalTime)).getText().toString());
		SeekBar progress = nowPlaying.findViewById(R.id.seekBar2);
		drag(progress, 0.5f);
		// Progress is in milliseconds: halfway along a 186 s video is 93000, with a tolerance of
		// length × 50 (9300), which is 5% of the track.
		assertEquals(length * 500, progress.getProgress(), length * 50);
		// Dragging the bar seeks the video view to the same position.
		assertEquals(progress.getProgress(), nowPlaying.getVideoView().getCurrentPosition());

		// Shuffling moves the current video (played[0], then at index 2) to the head of the queue
		// and keeps the same three ids.
		click(R.id.imageButtonShuffle);
		assertTrue(queue.isShuffled());
		assertEquals(played[0].id, queue.getPlaylist().get(0).id);
		assertEquals(new HashSet<>(newestFirst), new HashSet<>(ids(queue.getPlaylist())));
		click(R.id.imageButtonShuffle);
		// Unshuffling restores the newest-first order, and the current index follows played[0]
		// back to 2.
		assertEquals(newestFirst, ids(queue.getPlaylist()));
		assertEquals(2, queue.getCurrentIndex());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A volume-up key on the home activity raises the music stream by one step, and the
		// screen's volume bar follows it.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(volume + 1, ((SeekBar) nowPlaying.findViewById(R.id.seekBarVolume)).getProgress());

		click(R.id.imageButtonOpenPlaylist);
		assertTrue(nowPlaying.playlistDrawer.isOpened());
		ListView drawer = nowPlaying.findViewById(R.id.listViewCurrPlaylist);
		// The drawer lists the whole queue; tapping its row 1 plays that entry and moves the
		// current index there.
		assertEquals(3, drawer.getAdapter().getCount());
		tap(drawer, 1);
		assertPlaying(played[1]);
		assertEquals(1, queue.getCurrentIndex());
	}

	@Test
	public void landscapeEndOfQueueThenPortraitOnReturn() throws Exception {
		launch(false);
		ListView results = search("nora vale");
		// Two results are tapped, so the history reads second then first, and tapping first plays
		// the last entry of its queue.
		YoutubeVideo first = (YoutubeVideo) results.getAdapter().getItem(0);
		tap(results, 0);
		tab(R.string.tab_search);
		tap(results, 1);
		ListView rows = ((ActivityHistory) tab(R.string.tab_history)).getListView();
		tap(rows, row(rows, first)); // the last of the history's queue
		nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
		// The qualifier change alone does not reach the activities; configurationChange delivers
		// it, and settle lets the landscape layout apply.
		RuntimeEnvironment.setQualifiers("+land");
		homeController.configurationChange();
		settle();
		// The landscape overlay has its own next and play buttons; next at the end of the queue
		// stops, and play restarts the same video.
		click(R.id.imageButtonPlayNextTop); // the end of the queue stops; the overlay's play starts it again
		assertFalse(nowPlaying.getVideoView().isPlaying());
		click(R.id.imageButtonPlayTop);
		assertPlaying(first);

		// turned upright while another tab is shown: the controls are back on return
		tab(R.string.tab_search);
		// The qualifiers change here without configurationChange, while another tab is shown, so
		// the now playing screen must pick up the portrait state when its tab is shown again.
		RuntimeEnvironment.setQualifiers("+port");
		tab(R.string.tab_nowplaying);
		assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.lll).getVisibility());
	}

	@Test
	public void cachingWhilePlayingServesThePlayerPlaysOfflineAndInTheBackground() throws Exception {
		launch(true);
		ListView results = search("nora vale");
		YoutubeVideo first = (YoutubeVideo) results.getAdapter().getItem(0), second = (YoutubeVideo) results.getAdapter().getItem(1);
		File saved = new File(StorageLocation.getSavePath() + first.id + ".mp4");
		tap(results, 0);
		nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
		// the player reads VideoServer's port; the stream is saved under PlayTube
		String served = shadowOf(nowPlaying.getVideoView()).getVideoPath();
		// With caching on, the view is pointed at the local server on port 4000, path id plus
		// ".mp4", not at the remote stream.
		assertEquals("http://127.0.0.1:4000/" + first.id + ".mp4", served);
		byte[] body;
		// Reading the whole response here is what drives the download through the server into the
		// saved file.
		try (InputStream player = new URL(served).openStream()) {
			body = player.readAllBytes();
		}
		assertEquals(seconds(first) * 1024, body.length);
		// Bytes 4 to 7 of an MP4 file hold the "ftyp" box type.
		assertEquals("ftyp", new String(body, 4, 4));
		// The saved copy is byte for byte what the player was served; after that the video is
		// flagged cached and the completion toast has been shown.
		assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
		assertTrue(first.GetCached() && ShadowToast.showedToast("Cache Complete"));
		// Both the search row and the history row show the cached label.
		assertEquals(View.VISIBLE, results.getAdapter().getView(0, null, results).findViewById(R.id.textViewCached).getVisibility());
		ListView rows = ((ActivityHistory) tab(R.string.tab_history)).getListView();
		assertEquals(View.VISIBLE, rows.getAdapter().getView(row(rows, first), null, rows).findViewById(R.id.textViewCached).getVisibility());

		tab(R.string.tab_search);
		tap(results, 1);
		// "remove cached video" on the second one's history row deletes its copy
		File secondCopy = new File(StorageLocation.getSavePath() + second.id + ".mp4");
		// The second video was also cached by the time its tap settled.
		assertTrue(secondCopy.exists() && second.GetCached());
		tab(R.string.tab_history);
		// getChildAt counts only the rows on screen, so the adapter position is shifted by the
		// first visible position.
		rows.getChildAt(row(rows, second) - rows.getFirstVisiblePosition()).performLongClick();
		// Item 3 of the long-press menu is the remove-cached-video entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		settle();
		assertFalse(secondCopy.exists());
		assertEquals(View.GONE, rows.getAdapter().getView(row(rows, second), null, rows).findViewById(R.id.textViewCached).getVisibility());
		// offline, the cached video plays from its file
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(rows, row(rows, first));
		// Offline, the view gets the cached file's absolute path instead of the server address.
		assertEquals(saved.getAbsolutePath(), shadowOf(nowPlaying.getVideoView()).getVideoPath());
		assertTrue(nowPlaying.getVideoView().isPlaying());

		// leaving the app: playback goes on in a background player, with the notification
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Pausing and then stopping the home activity is leaving the app, which moves playback
		// into a background MediaPlayer and stops the view.
		homeController.pause().stop();
		settle();
		assertFalse(nowPlaying.getVideoView().isPlaying());
		// The last created player is checked, because earlier players may have been made during
		// the test.
		assertTrue(players.get(players.size() - 1).isPlaying());
		// The service is built from the intent the app started it with, and startCommand posts
		// notification id 1.
		Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's RemoteViews are inflated into a FrameLayout so that its buttons can
		// be clicked like real views.
		View buttons = shadowOf(notifications).getNotification(1).contentView.apply(app, new FrameLayout(app));
		// The notification's play button toggles the background player: the first click pauses,
		// the second resumes.
		buttons.findViewById(R.id.imageButtonPlay).performClick();
		settle();
		assertFalse(players.get(players.size() - 1).isPlaying());
		buttons.findViewById(R.id.imageButtonPlay).performClick();
		settle();
		assertTrue(players.get(players.size() - 1).isPlaying());
		// The exit icon removes the notification and kills the process.
		buttons.findViewById(R.id.exit_icon).performClick();
		settle();
		assertNull(shadowOf(notifications).getNotification(1));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backgroundNotificationGoesWithItsService() throws Exception {
		launch(false);
		// A current video is set first, so that the service has something to show in its
		// notification.
		PlaybackManager.getInstance().setCurrentVideo(new YoutubeVideo("Glass Harbor", "http://www.youtube.com/watch?v=HPcHyGcFRl1",
				"Nora Vale", "186", "1454599"));
		ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
				new Intent("com.belnoro.generic.FOREGROUND")).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1));
		// Destroying the service also removes its notification.
		service.destroy();
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void serverFreesItsPortWhenThePlayerHangsUpMidStream() throws Exception {
		YoutubeVideo video = new YoutubeVideo("Glass Harbor", "http://www.youtube.com/watch?v=HPcHyGcFRl1", "Nora Vale", "186", "1454599");
		launch(false);
		File file = new File(StorageLocation.getSavePath() + video.id + ".mp4");
		file.getParentFile().mkdirs();
		// 16 << 20 bytes is 16 MiB, far more than the 1 KiB the player reads, so the server is
		// still writing when the player hangs up.
		Files.write(file.toPath(), new byte[16 << 20]);
		PlaybackManager.getInstance().setCurrentVideo(video);
		VideoServer.getInstance().start();
		// The socket reads at most 1024 bytes and closes mid-stream.
		try (Socket player = new Socket("127.0.0.1", 4000)) {
			player.getInputStream().read(new byte[1024]);
		}
		boolean freed = false;
		// Polls up to 50 times at 100 ms, about 5 s. A refused connection means nothing listens on
		// port 4000 any more, while a successful one keeps the loop going.
		for (int i = 0; i < 50 && !freed; i++) {
			Thread.sleep(100);
			try (Socket again = new Socket("127.0.0.1", 4000)) {
			} catch (ConnectException e) {
				freed = true;
			}
		}
		assertTrue(freed);
	}

	@Test
	public void removedFavoriteFailsWithTheStreamError() throws Exception {
		launch(true);
		// kept from before: a favorite whose video the site has since removed, so its watch page has no stream
		YoutubeVideo gone = new YoutubeVideo("Lost Band - Removed Song", "http://www.youtube.com/watch?v=g0neV1de0xx",
				"Lost Band", "0", "2013-01-01", "http://i.ytimg.com/vi/g0neV1de0xx/default.jpg");
		// The favorite is added through the manager rather than the screen, and its watch page
		// yields no stream.
		FavoriteManager.getInstance().addFavorite(gone);
		ListView rows = ((ActivityFavorite) tab(R.string.tab_favorites)).getListView();
		tap(rows, row(rows, gone));
		nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
		// The failure surfaces as the video_exception toast; the view is not playing and the play
		// button is left selected.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.video_exception)));
		assertFalse(nowPlaying.getVideoView().isPlaying());
		assertTrue(nowPlaying.playButton.isSelected());
	}

	/** Starts the app as the launcher does, caching on or off in its settings, as a fresh start. */
	private void launch(boolean caching) throws Exception {
		// commit writes synchronously, so the setting is stored before the activity reads it
		// during setup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefcachemode", caching).commit();
		// The package's launch intent starts the home activity exactly as the launcher would.
		homeController = Robolectric.buildActivity(TabActivityPlayTube.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		home = homeController.get();
		// Runs after setup as well as after each test, so state left by other test classes in the
		// same sandbox is cleared before the test begins.
		forgetPlayback();
		settle();
	}

	/**
	 * The app's history, favorites and current video are singletons that outlive a test in its
	 * sandbox, which other test classes share: a fresh start has none, before and after each test.
	 */
	@After
	public void forgetPlayback() {
		VideoHistory.getInstance().clearHistory();
		FavoriteManager.getInstance().clearFavorites();
		PlaybackManager.getInstance().setCurrentVideo(null);
	}

	private Activity tab(int label) throws Exception {
		home.getTabHost().setCurrentTabByTag(home.getString(label));
		settle();
		// Tab activities are held by the LocalActivityManager under their tag, which is the
		// label's string.
		return home.getLocalActivityManager().getActivity(home.getString(label));
	}

	private ListView search(String term) throws Exception {
		// Delegates to the base class's search on the search tab's activity.
		return search(tab(R.string.tab_search), term);
	}

	private static int row(ListView list, YoutubeVideo video) {
		// A linear scan by id; the video must be in the list.
		int row = 0;
		while (!video.id.equals(((YoutubeVideo) list.getAdapter().getItem(row)).id)) row++;
		return row;
	}

	/** A result's length from its shown duration, m:ss. */
	private static int seconds(YoutubeVideo video) {
		String[] time = video.duration.split(":");
		// The duration must be m:ss; "3:06" gives 3 × 60 + 6 = 186.
		return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
	}

	private static void tap(ListView list, int row) throws Exception {
		// getView builds a fresh row for the click, so rows that are off screen can be tapped as
		// well.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		settle();
	}

	private void click(int button) throws Exception {
		nowPlaying.findViewById(button).performClick();
		settle();
	}

	/** The user drags the seek bar's thumb to the fraction of its track. */
	private static void drag(SeekBar bar, float fraction) throws Exception {
		// Maps the fraction onto the track between the paddings: width 200 with padding 10 on each
		// side at 0.5 gives x = 10 + 0.5 × 180 = 100.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		// Down, move and up all at the same x and mid-height make one tap-drag, which the bar
		// turns into progress.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
		settle();
	}

	private void assertPlaying(YoutubeVideo video) {
		assertEquals(video.id, PlaybackManager.getInstance().getCurrentVideo().id);
		// Checks the manager's current video, the view's address and that the view is playing, so
		// the queue and the screen agree.
		assertTrue(shadowOf(nowPlaying.getVideoView()).getVideoPath().contains("id=" + video.id));
		assertTrue(nowPlaying.getVideoView().isPlaying());
	}

	private static ArrayList<String> ids(ArrayList<YoutubeVideo> videos) {
		ArrayList<String> ids = new ArrayList<>();
		for (YoutubeVideo v : videos) ids.add(v.id);
		return ids;
	}
}
