/*
 * Keeps app-wide playback state in a singleton created on first use. That state covers the
 * filtered queue and its shuffled order, the current video and index, and the repeat mode. It also
 * holds the position handed between players, caching progress and a sleep timer. nextVideo and
 * previousVideo move through the queue and update currentIndex and currentVideo together.
 * setShuffle looks up currentVideo, so callers set the current video before building or shuffling
 * the queue. Caching progress comes in from the player through setCacheProgress and goes out to
 * the now-playing screen through getProgress. Cache marks are written to the history, favorites
 * and playlist stores together, and then every registered listener redraws.
 */
package com.belnoro.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playtube2.ActionCallback;
import com.belnoro.playtube2.ActivityNowPlaying;
import com.belnoro.playtube2.UserSettingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The playing queue and its state. The queue is a copy of the list handed to setPlaylist without
 * the ad and shuffle rows. With shuffle on it holds the same videos in random order with the
 * current video first, so next and previous walk every video once before any repeats; with
 * shuffle off it holds the original order again.
 */
public class PlaybackManager {

	/**
	 * NONE stops at the ends of the queue, ALL wraps around, ONCE repeats the current video.
	 */
	public enum RepeatMode { NONE, ALL, ONCE }

	/**
	 * One-shot request to resume playback when the app comes back from an ad link.
	 */
	public static boolean resumeOnStart = false;

	/**
	 * At most one interstitial per this many milliseconds.
	 */
	static final long INTERSTITIAL_INTERVAL = 10 * 60 * 1000;
	/**
	 * Elapsed-realtime milliseconds of the last true answer; 0 means none yet.
	 */
	private static long lastInterstitial = 0;

	private static PlaybackManager instance;

	/**
	 * One-shot request to stay in the app when playback goes to the background.
	 */
	public boolean autoPlay = false;
	/**
	 * Set when an external link asks for a video; the search screen looks it up once.
	 */
	public boolean dirty = false;
	/**
	 * Makes the next caching reload of the now-playing screen skip the restart.
	 */
	public boolean restoring = false;
	/**
	 * Public and read directly by other classes, for example for its shuffle buttons. It is null
	 * until setNowPlayingActivity.
	 */
	public ActivityNowPlaying nowPlayingActivity;
	/**
	 * Index into playlist, the queue that may be shuffled, not into original.
	 */
	public int currentIndex = 0;

	/**
	 * The filtered list in the caller's order; setShuffle rebuilds playlist from it.
	 */
	private ArrayList<YoutubeVideo> original;
	private ArrayList<YoutubeVideo> playlist;
	private YoutubeVideo currentVideo;
	private boolean shuffled = false;
	private RepeatMode repeatMode = RepeatMode.NONE;
	private boolean paused = false;
	/**
	 * Milliseconds where playback left off when moving between players.
	 */
	private int savedPosition = 0;
	private String playlistTitle;
	private ArrayList<ActionCallback> listeners = new ArrayList<ActionCallback>();
	private Random random = new Random();

	private ProgressBar progressBar;
	private int progressBase = 0;
	/**
	 * Bytes saved so far and the stream's total, as the cache thread last reported them.
	 */
	private long cachedBytes = 0, totalBytes = 0;

	/**
	 * Created on the first startSleepTimer.
	 */
	private Handler timerHandler;
	/**
	 * Elapsed-realtime milliseconds at which the timer ends; 0 while none runs.
	 */
	private long timerEnd = 0;
	/**
	 * Reschedules itself every second, or sooner near the end. Example: with 2,500 ms left it
	 * reports and waits 1,000, then 1,000 with 1,500 left, then 500 with 500 left, and then it
	 * reaches zero.
	 */
	private Runnable timerTick = new Runnable() {
		public void run() {
			long left = getRemainingMillis();
			if (left > 0) {
				reportTimeLeft(left);
				timerHandler.postDelayed(this, Math.min(1000, left));
			} else {
				// Cleared before reporting, so isSleepTimerActive is already false when receivers
				// react.
				timerEnd = 0;
				reportTimeLeft(-1);
				if (nowPlayingActivity != null)
					nowPlayingActivity.setPlaybackState(true);
			}
		}
	};

	public static PlaybackManager getInstance() {
		if (instance == null)
			instance = new PlaybackManager();
		return instance;
	}

	/**
	 * True when no interstitial was due in the last INTERSTITIAL_INTERVAL; a true answer starts
	 * the next interval.
	 */
	public static boolean isInterstitialDue() {
		long now = SystemClock.elapsedRealtime();
		// Example: with the 600,000 ms interval, a call 599,999 ms after the last true answer
		// returns false and leaves the time unchanged.
		if (lastInterstitial == 0 || now - lastInterstitial >= INTERSTITIAL_INTERVAL) {
			lastInterstitial = now;
			return true;
		}
		return false;
	}

	/**
	 * Takes a copy of the list without ad and shuffle rows; index counts in that copy. With
	 * shuffle on, the copy is shuffled around the current video.
	 */
	public void setPlaylist(ArrayList<YoutubeVideo> videos, int index) {
		// A new list every time, so later changes to the caller's list do not reach the queue.
		original = new ArrayList<YoutubeVideo>();
		for (YoutubeVideo video : videos) {
			// Rows are filtered by title, so a real video titled the same as either marker is
			// dropped too.
			if (!video.title.equals(VideoHistory.AD_VIDEO) && !video.title.equals(VideoHistory.shuffleTitle))
				original.add(video);
		}
		playlist = new ArrayList<YoutubeVideo>(original);
		currentIndex = index;
		// setShuffle(true) finds currentVideo in the new queue, so it must already be set. The
		// queue then starts with it and currentIndex becomes 0.
		if (shuffled)
			setShuffle(true);
	}

	public ArrayList<YoutubeVideo> getPlaylist() {
		return playlist;
	}

	public boolean hasPlaylist() {
		return playlist != null && !playlist.isEmpty();
	}

	public void setPlaylistTitle(String title) {
		playlistTitle = title;
	}

	public String getPlaylistTitle() {
		return playlistTitle;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentVideo(YoutubeVideo video) {
		currentVideo = video;
	}

	public YoutubeVideo getCurrentVideo() {
		return currentVideo;
	}

	/**
	 * The video last made current, the one the now-playing screen plays.
	 */
	public YoutubeVideo getLastVideo() {
		return currentVideo;
	}

	/**
	 * Rebuilds the queue: shuffled with the current video first, or in the original order. The
	 * index follows the current video.
	 */
	public void setShuffle(boolean shuffle) {
		// The flag is kept even without a list, so the next setPlaylist applies it.
		shuffled = shuffle;
		if (original == null)
			return;
		// Example: original A,B,C,D with shuffled queue C,A,D,B and current D. Turning shuffle off
		// gives A,B,C,D with currentIndex 3.
		playlist = new ArrayList<YoutubeVideo>(original);
		int index = indexOf(currentVideo);
		if (shuffle) {
			// A current video missing from the list leaves a plain shuffle with the index at 0.
			YoutubeVideo first = index >= 0 ? playlist.remove(index) : null;
			Collections.shuffle(playlist, random);
			if (first != null)
				playlist.add(0, first);
			currentIndex = 0;
		} else if (index >= 0)
			currentIndex = index;
	}

	public boolean isShuffled() {
		return shuffled;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	/**
	 * True while the current video repeats.
	 */
	public boolean isLooping() {
		return repeatMode == RepeatMode.ONCE;
	}

	/**
	 * The video after the current one, or null at the end of the queue unless repeat is on.
	 */
	public YoutubeVideo nextVideo() {
		if (!hasPlaylist())
			return null;
		// With ONCE the index does not move.
		if (repeatMode == RepeatMode.ONCE && currentVideo != null)
			return currentVideo;
		// Example with 3 videos at index 2: NONE returns null and keeps index 2, while ALL wraps
		// to index 0.
		if (currentIndex + 1 < playlist.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.NONE)
			return null;
		else
			currentIndex = 0;
		currentVideo = playlist.get(currentIndex);
		return currentVideo;
	}

	/**
	 * The video before the current one, or null at the start of the queue unless repeat is on.
	 */
	public YoutubeVideo previousVideo() {
		if (!hasPlaylist())
			return null;
		if (repeatMode == RepeatMode.ONCE && currentVideo != null)
			return currentVideo;
		if (currentIndex > 0)
			currentIndex = Math.min(currentIndex, playlist.size()) - 1;
		else if (repeatMode == RepeatMode.NONE)
			return null;
		else
			currentIndex = playlist.size() - 1;
		currentVideo = playlist.get(currentIndex);
		return currentVideo;
	}

	/**
	 * Top-100 entries are matched by title, the others by id.
	 */
	private int indexOf(YoutubeVideo video) {
		if (video == null)
			return -1;
		for (int i = 0; i < playlist.size(); i++) {
			YoutubeVideo v = playlist.get(i);
			// The match uses the list entry's isTop100 flag: the same object, the same title for
			// top-100 rows, or otherwise the same non-null id.
			if (v == video || (v.isTop100 ? v.title.equals(video.title) : v.id != null && v.id.equals(video.id)))
				return i;
		}
		return -1;
	}

	/**
	 * Plays the current video on the now-playing screen.
	 */
	public void playCurrentVideo() {
		if (nowPlayingActivity != null)
			nowPlayingActivity.playCurrentVideo();
	}

	public void setNowPlayingActivity(ActivityNowPlaying activity) {
		nowPlayingActivity = activity;
	}

	public ActivityNowPlaying getNowPlayingActivity() {
		return nowPlayingActivity;
	}

	/**
	 * A request that the now-playing screen go on in the background when it next resumes.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setSavedPosition(int position) {
		savedPosition = position;
	}

	public int getSavedPosition() {
		return savedPosition;
	}

	public void addListener(ActionCallback listener) {
		// Adding the same listener twice keeps one entry.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(ActionCallback listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells every listener to redraw its list.
	 */
	public void refreshUi() {
		// Iterates over a copy so a listener may add or remove listeners inside onFinished.
		for (ActionCallback listener : new ArrayList<ActionCallback>(listeners))
			listener.onFinished();
	}

	/**
	 * Every video the app keeps: history, favorites and playlists. A cached file belongs to one of
	 * them, because the lists delete it when the last of them drops the video.
	 */
	private ArrayList<YoutubeVideo> keptVideos() {
		// A video kept in several lists appears several times; the callers only search the result.
		ArrayList<YoutubeVideo> videos = new ArrayList<YoutubeVideo>(VideoHistory.getInstance().getHistory());
		videos.addAll(FavoriteManager.getInstance().getFavorites());
		for (String name : PlaylistManager.getInstance().getPlaylistNames()) {
			// A name whose playlist is null is skipped.
			if (PlaylistManager.getInstance().getPlaylistVideos(name) != null)
				videos.addAll(PlaylistManager.getInstance().getPlaylistVideos(name));
		}
		return videos;
	}

	/**
	 * True when a kept video with this id is marked cached.
	 */
	public boolean isVideoCachedById(String id) {
		for (YoutubeVideo video : keptVideos()) {
			if (video.GetCached() && id != null && id.equals(video.id))
				return true;
		}
		return false;
	}

	/**
	 * The first cached kept video whose title contains the term, ignoring case.
	 */
	public YoutubeVideo findVideoByTitle(String term) {
		for (YoutubeVideo video : keptVideos()) {
			// term must not be null, as it is lowercased.
			if (video.GetCached() && video.title != null && video.title.toLowerCase().contains(term.toLowerCase()))
				return video;
		}
		return null;
	}

	/**
	 * Marks the video cached or not in the history, favorites and playlists, and redraws the lists.
	 */
	public void markVideoCached(YoutubeVideo video, boolean cached) {
		// The passed object is marked first, then each store's copy.
		video.SetCached(cached);
		VideoHistory.getInstance().setCached(video, cached);
		FavoriteManager.getInstance().setVideoCached(video, cached);
		PlaylistManager.getInstance().setCached(video, cached);
		refreshUi();
	}

	/**
	 * Deletes the video's cached copy and clears its marks.
	 */
	public void removeVideo(YoutubeVideo video) {
		// The result of delete is not checked, so the marks are cleared even when no file was
		// there.
		new File(StorageLocation.resolveFile(video.id + ".mp4")).delete();
		markVideoCached(video, false);
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Shows the now-playing spinner while the player waits for data.
	 */
	public void showBuffering(boolean buffering) {
		if (progressBar != null)
			progressBar.setVisibility(buffering ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The full range of getProgress: the current video's duration in milliseconds.
	 */
	public void setProgressBase(int base) {
		progressBase = base;
	}

	public void setCacheProgress(long cached, long total) {
		cachedBytes = cached;
		totalBytes = total;
	}

	/**
	 * How far caching has come, on the progressBase scale.
	 */
	public int getProgress() {
		// An unknown (-1) or zero length reads as no progress.
		if (totalBytes <= 0)
			return 0;
		// Example: base 200,000 ms with 5,000,000 of 20,000,000 bytes cached gives 50,000. The
		// product is a long, and cachedBytes is capped at totalBytes so the result never exceeds
		// the base.
		return (int) (progressBase * Math.min(cachedBytes, totalBytes) / totalBytes);
	}

	/**
	 * Length in bytes of the stream being cached, 0 while unknown.
	 */
	public long getStreamLength() {
		return totalBytes;
	}

	/**
	 * Starts (or restarts) the sleep timer. Each second it reports the time left to
	 * UserSettingActivity.timerHandler as "TimeLeft"; at the end it reports -1 and pauses
	 * playback. False for a time that is not positive.
	 */
	public boolean startSleepTimer(long millis) {
		if (millis <= 0)
			return false;
		if (timerHandler == null)
			timerHandler = new Handler(Looper.getMainLooper());
		// A pending tick is removed first, so a restart never leaves two chains of ticks running.
		timerHandler.removeCallbacks(timerTick);
		timerEnd = SystemClock.elapsedRealtime() + millis;
		// The first report comes after a second, or at the end for timers shorter than that.
		timerHandler.postDelayed(timerTick, Math.min(1000, millis));
		return true;
	}

	public boolean isSleepTimerActive() {
		return timerEnd != 0;
	}

	public long getRemainingMillis() {
		if (timerEnd == 0)
			return 0;
		// Clamped so the last tick sees 0 rather than a negative value.
		return Math.max(0, timerEnd - SystemClock.elapsedRealtime());
	}

	public void cancelSleepTimer() {
		if (timerHandler != null)
			timerHandler.removeCallbacks(timerTick);
		timerEnd = 0;
	}

	private void reportTimeLeft(long left) {
		Handler handler = UserSettingActivity.timerHandler;
		// Nothing is sent while UserSettingActivity.timerHandler is null.
		if (handler == null)
			return;
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putLong("TimeLeft", left);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
