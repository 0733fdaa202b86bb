/*
 * Drives PlaybackManager directly. It covers moving through a queue under each repeat mode,
 * shuffling and unshuffling, the sleep timer with its reports and final pause, cache marks tied to
 * a file in the save folder, and the interstitial interval. Time-based cases run on Robolectric's
 * paused main looper, whose clock idle moves forward without real waiting.
 */
package com.belnoro.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.PlaybackManager.RepeatMode;
import com.belnoro.playtube2.ActivityNowPlaying;
import com.belnoro.playtube2.TabActivityPlayTube;
import com.belnoro.playtube2.UserSettingActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackManagerTest {

	private static YoutubeVideo video(String id) {
		return new YoutubeVideo("Song " + id, "http://www.youtube.com/watch?v=" + id, "Artist", "215", "10");
	}

	/**
	 * Advances the main looper's clock by millis and runs every message that falls due, so timer
	 * ticks happen on the test thread.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		PlaybackManager manager = new PlaybackManager();
		YoutubeVideo a = video("a"), b = video("b"), c = video("c");
		manager.setCurrentVideo(a);
		manager.setPlaylist(new ArrayList<YoutubeVideo>(Arrays.asList(a, b, c)), 0);

		// At index 0 with no repeat there is nothing before; after the last video, next gives null
		// and the current video stays the last one.
		assertNull(manager.previousVideo());
		assertSame(b, manager.nextVideo());
		assertSame(c, manager.nextVideo());
		assertNull(manager.nextVideo());
		assertSame(c, manager.getCurrentVideo());

		manager.setRepeatMode(RepeatMode.ALL);
		// ALL wraps both ways: next from the last video gives index 0, and previous from the first
		// gives index 2.
		assertSame(a, manager.nextVideo());
		assertSame(c, manager.previousVideo());

		manager.setRepeatMode(RepeatMode.ONCE);
		// ONCE repeats the current video in both directions and leaves the index at 2.
		assertSame(c, manager.nextVideo());
		assertSame(c, manager.previousVideo());
		assertEquals(2, manager.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryVideoOnceFromTheCurrentOne() {
		PlaybackManager manager = new PlaybackManager();
		ArrayList<YoutubeVideo> rows = new ArrayList<YoutubeVideo>();
		rows.add(new YoutubeVideo(VideoHistory.AD_VIDEO, "", "", "", "ad"));
		rows.add(new YoutubeVideo(VideoHistory.shuffleTitle, "", "", "0", "shuffle"));
		for (int i = 0; i < 8; i++)
			rows.add(video("v" + i));
		// rows.get(5) is the fourth real video: rows 2 to 9 become queue entries 0 to 7, so its
		// index is 5 - 2 = 3.
		YoutubeVideo current = rows.get(5);
		manager.setCurrentVideo(current);
		// The index counts without the ad and shuffle rows, which the queue leaves out.
		manager.setPlaylist(rows, 3);
		assertEquals(rows.subList(2, 10), manager.getPlaylist());

		manager.setShuffle(true);
		// Shuffling moves the current video to the front, so the loop below starts after it and
		// must meet each of the other seven exactly once before null.
		assertSame(current, manager.getPlaylist().get(0));
		HashSet<YoutubeVideo> seen = new HashSet<YoutubeVideo>(Arrays.asList(current));
		for (YoutubeVideo next = manager.nextVideo(); next != null; next = manager.nextVideo())
			assertTrue(seen.add(next));
		assertEquals(8, seen.size());
		manager.setRepeatMode(RepeatMode.ALL);
		// With ALL, the end of the shuffled order wraps back to its first entry, which is the
		// current video.
		assertSame(current, manager.nextVideo());

		manager.setShuffle(false);
		// Unshuffling restores the original order and the current video's index of 3.
		assertEquals(rows.subList(2, 10), manager.getPlaylist());
		assertEquals(3, manager.getCurrentIndex());
	}

	@Test
	public void sleepTimerReportsTimeLeftAndPausesAtTheEnd() {
		final ArrayList<Long> reports = new ArrayList<Long>();
		// The manager reports through this static handler, and each message's TimeLeft value is
		// collected in order.
		UserSettingActivity.timerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reports.add(msg.getData().getLong("TimeLeft"));
			}
		};
		final ArrayList<Boolean> pauses = new ArrayList<Boolean>();
		PlaybackManager manager = new PlaybackManager();
		// This subclass only records pause requests, so no real Now Playing screen is needed.
		manager.setNowPlayingActivity(new ActivityNowPlaying() {
			@Override
			public void setPlaybackState(boolean pauseRequested) {
				pauses.add(pauseRequested);
			}
		});

		// A zero duration is refused and starts no timer.
		assertFalse(manager.startSleepTimer(0));
		assertTrue(manager.startSleepTimer(3000));
		idle(1500);
		assertEquals(1500, manager.getRemainingMillis());
		// One tick per second: at 1000 ms it reports 3000 - 1000 = 2000 left.
		assertEquals(Arrays.asList(2000L), reports);
		idle(1500);
		// The ticks at 2000 and 3000 ms report 1000 and then -1 for the end, which also asks for
		// exactly one pause.
		assertEquals(Arrays.asList(2000L, 1000L, -1L), reports);
		assertEquals(Arrays.asList(true), pauses);
		assertFalse(manager.isSleepTimerActive());

		manager.startSleepTimer(3000);
		// A cancelled timer sends nothing more, even after 5000 ms, which is well past its end.
		manager.cancelSleepTimer();
		idle(5000);
		assertEquals(3, reports.size());
		assertEquals(1, pauses.size());
	}

	@Test
	public void cacheMarksFollowCachingAndRemoval() throws Exception {
		TabActivityPlayTube.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		PlaybackManager manager = new PlaybackManager();
		YoutubeVideo played = video("kept1");
		VideoHistory.getInstance().addToHistory(played);
		File file = new File(StorageLocation.getSavePath() + played.id + ".mp4");
		file.createNewFile();
		// The existing file alone does not count; only the mark set by markVideoCached makes the
		// lookup true.
		assertFalse(manager.isVideoCachedById("kept1"));

		manager.markVideoCached(played, true);
		assertTrue(manager.isVideoCachedById("kept1"));
		// The title lookup ignores case and matches part of a title: SONG KEPT finds Song kept1.
		assertSame(played, manager.findVideoByTitle("SONG KEPT"));

		// Removal comes from a list row, another copy of the video.
		manager.removeVideo(video("kept1"));
		// The separate copy with the same id still deletes the file and clears both the mark and
		// the title lookup.
		assertFalse(file.exists());
		assertFalse(manager.isVideoCachedById("kept1"));
		assertNull(manager.findVideoByTitle("song kept"));
	}

	@Test
	public void oneInterstitialPerInterval() {
		// The first call's answer depends on earlier state and is ignored; it starts a new
		// interval, so the call right after must be false.
		PlaybackManager.isInterstitialDue();
		assertFalse(PlaybackManager.isInterstitialDue());
		idle(PlaybackManager.INTERSTITIAL_INTERVAL);
		assertTrue(PlaybackManager.isInterstitialDue());
	}
}
