/*
 * Plays one video at a time in a supplied VideoView or, after reloadPlayer, in a MediaPlayer of
 * its own. The source is a complete cached file, a still-downloading file, or a freshly extracted
 * stream. Every start goes through open, which increases the request counter. Each asynchronous
 * step carries that id: the page-fetch thread, the WebView callback, the cache thread and the
 * handler posts. play, failed and the posted runnables drop the step when a newer start has
 * happened. cleanupAfterError cancels everything in flight the same way, by increasing the
 * counter. The static flags are shared with other classes and describe the current mode.
 */
package com.belnoro.customradio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.VideoView;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.ExtractorScriptManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.StorageLocation;
import com.belnoro.playtube2.PlayTubeWidgetProvider;
import com.belnoro.playtube2.VideoServer;
import com.belnoro.utlis.AppUtils;
import com.belnoro.utlis.Base642;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a video in the given VideoView, or in a MediaPlayer of its own in background mode. A cached
 * file plays from storage. Otherwise the watch page is fetched and handed, Base64-encoded, to
 * ExtractorScriptManager's script in a WebView, which calls jsInterface.FinishExtract(url, tag)
 * with the stream address. With caching on and playMode 1 the stream is saved to StorageLocation's
 * file while VideoServer serves the growing file to the player.
 */
public class StreamingMediaPlayer {
	/**
	 * 1: with caching on, the player reads the stream through VideoServer while it is saved.
	 */
	public static int playMode = 0;
	/**
	 * The "prefcachemode" setting, read again at each start.
	 */
	public static boolean cacheEnabled = true;
	/**
	 * True while the video plays from its complete cached file.
	 */
	public static boolean cachedPlayback = false;
	/**
	 * Whether background playback should play; pause clears it.
	 */
	public static boolean playRequested = false;

	/**
	 * VideoServer's local address; the video id plus .mp4 appended to it names the file being
	 * cached.
	 */
	private static final String SERVER_URL = "http://127.0.0.1:4000/";

	/**
	 * Main-looper handler. Every step that touches the view, the WebView or the background player
	 * is posted through it, because findStream and cache run on their own threads.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The view last passed to open. It is also the Context for the widget, and pause and
	 * togglePlayPause use it when no background player exists.
	 */
	private VideoView view;
	private YoutubeVideo video;
	/**
	 * Milliseconds that play seeks to once the source is set.
	 */
	private int startPosition;
	/**
	 * startPlaying applies only to the VideoView. background makes play build backgroundPlayer,
	 * which starts according to playRequested instead.
	 */
	private boolean startPlaying, background = false;
	/**
	 * Built only in background mode and null otherwise, which is how pause and togglePlayPause
	 * choose between it and the view.
	 */
	private MediaPlayer backgroundPlayer;
	/**
	 * Holds the extractor page; it is kept so the next lookup or cleanupAfterError can destroy it.
	 */
	private WebView webView;
	/**
	 * Each start counts up; late answers for an older start are dropped.
	 */
	private volatile int request = 0;
	/**
	 * The thread now copying a stream to the cache file. cache loops only while this still refers
	 * to that thread, so setting it to null or to another thread stops the running copy at its
	 * next read.
	 */
	private volatile Thread download;
	/**
	 * Video id that download is saving; open compares it so a partial file is reused instead of
	 * fetching the stream again.
	 */
	private volatile String downloadId;

	/**
	 * Shows the spinner between buffering-start and buffering-end events, and returns false so the
	 * event counts as not handled.
	 */
	private MediaPlayer.OnInfoListener bufferingListener = new MediaPlayer.OnInfoListener() {
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
				PlaybackManager.getInstance().showBuffering(what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
			return false;
		}
	};

	/**
	 * paused=true opens the video at the start without playing it.
	 */
	public void startPlayback(VideoView view, YoutubeVideo video, boolean paused) {
		open(view, video, 0, !paused);
	}

	public void startPlaybackAt(VideoView view, YoutubeVideo video, int position) {
		open(view, video, position, true);
	}

	/**
	 * Opens the video at the position and leaves it paused.
	 */
	public void seekCachedVideo(VideoView view, YoutubeVideo video, int position) {
		open(view, video, position, false);
	}

	/**
	 * Moves playback of the current video to the background player: from where the view is when
	 * it plays, otherwise (a new track) from the start. It plays when playRequested is set.
	 */
	public void reloadPlayer() {
		if (view == null)
			view = PlaybackManager.getInstance().getNowPlayingActivity().getVideoView();
		// Read before stopPlayback, which releases the view's player.
		int position = view.isPlaying() ? view.getCurrentPosition() : 0;
		view.stopPlayback();
		releaseBackgroundPlayer();
		// Set before open so play builds a MediaPlayer rather than using the view.
		background = true;
		PlaybackManager.getInstance().setSavedPosition(position);
		// playRequested, not the view's state, decides whether it plays, because onPrepared checks
		// it.
		open(view, PlaybackManager.getInstance().getCurrentVideo(), position, playRequested);
	}

	/**
	 * Ends background playback, keeping its position as PlaybackManager's saved position.
	 */
	public void release() {
		// The position is read before release so a later start can resume from it. A player still
		// preparing or in an error state throws IllegalStateException, and then the earlier saved
		// position stays.
		if (backgroundPlayer != null) {
			try {
				PlaybackManager.getInstance().setSavedPosition(backgroundPlayer.getCurrentPosition());
			} catch (IllegalStateException e) {
			}
		}
		releaseBackgroundPlayer();
		background = false;
	}

	public void pause() {
		// Cleared first so a background player still preparing does not start in onPrepared.
		playRequested = false;
		if (backgroundPlayer != null) {
			if (backgroundPlayer.isPlaying())
				backgroundPlayer.pause();
		} else if (view != null && view.isPlaying())
			view.pause();
		updateWidget(false);
	}

	public void togglePlayPause() {
		// In background mode the request flag decides, not the player state, because a preparing
		// player is not yet playing.
		if (background ? playRequested : view != null && view.isPlaying())
			pause();
		else {
			playRequested = true;
			try {
				if (backgroundPlayer != null)
					backgroundPlayer.start();
				else if (view != null)
					view.start();
			} catch (IllegalStateException e) {
				// still preparing: onPrepared starts it
			}
			updateWidget(true);
		}
	}

	/**
	 * Drops what an earlier start left: its pending stream lookup, its download and the server.
	 */
	public void cleanupAfterError() {
		// Increasing the counter makes every pending callback, post and play for the earlier id
		// return without acting.
		request++;
		// Nulling download stops a running cache loop at its next read and fails its completion
		// check, so the partial file is not marked cached.
		download = null;
		downloadId = null;
		VideoServer.getInstance().stop();
		// Destroying the WebView ends a script that has not yet called back.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	public void stopVideo() {
		if (view != null)
			view.stopPlayback();
		cleanupAfterError();
	}

	/**
	 * Stops everything; nothing plays until the next start.
	 */
	public void reset() {
		// Pending work is cancelled first; release then saves the background position and frees
		// the player.
		cleanupAfterError();
		release();
		playRequested = false;
	}

	private void releaseBackgroundPlayer() {
		if (backgroundPlayer != null) {
			backgroundPlayer.release();
			backgroundPlayer = null;
		}
	}

	private void open(VideoView view, YoutubeVideo video, int position, boolean play) {
		// This id travels with every asynchronous step of this start. Example: open for video A
		// gets 3 and open for B gets 4. A's late FinishExtract with tag "3" still reaches post,
		// but play(3, …) returns because request is now 4.
		int id = ++request;
		this.view = view;
		this.video = video;
		startPosition = position;
		startPlaying = play;
		Context context = view.getContext();
		// Read again on every start so a settings change applies to the next video; the current
		// value is the default when the preference is unset.
		cacheEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefcachemode", cacheEnabled);
		// The widget shows the state this start will end in.
		updateWidget(background ? playRequested : play);
		File file = new File(StorageLocation.resolveFile(video.id + ".mp4"));
		// Both the video's cached mark and the file must exist; a marked video whose file is gone
		// goes to findStream.
		cachedPlayback = video.GetCached() && file.exists();
		if (cachedPlayback)
			play(id, file.getAbsolutePath());
		else if (download != null && video.id.equals(downloadId)) {
			// still being cached: a new server run serves the file to this player
			VideoServer.getInstance().stop();
			VideoServer.getInstance().start();
			// The player gets the server address rather than the file path, as the file is still
			// growing.
			play(id, SERVER_URL + video.id + ".mp4");
		} else
			findStream(id, context, video);
	}

	/**
	 * Fetches the watch page off the UI thread and runs the extractor script on it.
	 */
	private void findStream(final int id, final Context context, final YoutubeVideo video) {
		final ExtractorScriptManager scripts = ExtractorScriptManager.getInstance(context);
		new Thread() {
			public void run() {
				try {
					// Any update runs before watchUrl and extractorScript are read, and it runs on
					// this thread so network work stays off the UI thread.
					scripts.checkForUpdate();
					// watchUrl is a format string that takes the video id.
					final String pageUrl = String.format(scripts.watchUrl, video.id);
					InputStream in = new URL(pageUrl).openStream();
					ByteArrayOutputStream page = new ByteArrayOutputStream();
					AppUtils.copyStream(in, page);
					in.close();
					// The page goes in Base64 so quotes or line breaks in it cannot end the
					// JavaScript string literal. The id goes along as the tag that FinishExtract
					// must return.
					final String html = Base642.decodeString(scripts.extractorScript) + "<script>extract('"
							+ new String(Base642.encode(page.toByteArray())) + "','" + id + "');</script>";
					// The WebView must be built on the main thread, hence the post.
					handler.post(new Runnable() {
						public void run() {
							// A newer start happened while the page was downloading.
							if (id != request)
								return;
							if (webView != null)
								webView.destroy();
							webView = new WebView(context);
							webView.getSettings().setJavaScriptEnabled(true);
							// The callback captures this start's id and video, so a late call
							// still names the start it belongs to.
							webView.addJavascriptInterface(new ExtractCallback(id, video), "jsInterface");
							// The document runs with the watch page's URL as its base.
							webView.loadDataWithBaseURL(pageUrl, html, "text/html", "UTF-8", null);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Network or script-update failures are reported through failed, which ignores
					// them if a newer start happened.
					failed(id);
				}
			}
		}.start();
	}

	/**
	 * The object the extractor script calls back as jsInterface.
	 */
	public class ExtractCallback {
		private final int id;
		private final YoutubeVideo video;

		ExtractCallback(int id, YoutubeVideo video) {
			this.id = id;
			this.video = video;
		}

		/**
		 * The WebView calls this on a background thread of its own, not the main thread.
		 * streamFound hands off to the handler or to a new thread.
		 */
		@JavascriptInterface
		public void FinishExtract(String url, String tag) {
			// A tag other than this id's text is ignored.
			if (String.valueOf(id).equals(tag))
				streamFound(id, video, url);
		}

		/**
		 * The page held no playable stream.
		 */
		@JavascriptInterface
		public void FinishExtract() {
			failed(id);
		}
	}

	private void streamFound(final int id, final YoutubeVideo video, final String url) {
		// Without caching, or outside playMode 1, the address plays directly.
		if (!cacheEnabled || playMode != 1) {
			post(id, url);
			return;
		}
		Thread thread = new Thread() {
			public void run() {
				cache(id, video, url, this);
			}
		};
		// Both fields are set before the thread starts, so cache's first loop check already finds
		// itself in download.
		downloadId = video.id;
		download = thread;
		thread.start();
	}

	/**
	 * Saves the stream to the video's file while VideoServer serves it to the player; without
	 * room for it, the stream plays uncached. A complete file marks the video cached.
	 */
	private void cache(final int id, final YoutubeVideo video, String url, Thread self) {
		// Records whether the player was handed the server address. After that, a failure leaves
		// the player on what was saved rather than reporting an error.
		boolean started = false;
		try {
			// getSavePath is joined to the file name directly, so it must end in a separator.
			File file = new File(StorageLocation.getSavePath() + video.id + ".mp4");
			file.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			// getContentLength is -1 when the server gives no length. The space check then passes,
			// and the completion check below accepts any end of stream.
			long length = connection.getContentLength();
			// availableSpaceMb counts megabytes. Example: 50 MB free is 52,428,800 bytes, so a
			// 60,000,000-byte stream plays uncached.
			if (length > AppUtils.availableSpaceMb(file.getParentFile()) * 1024 * 1024) {
				in.close();
				handler.post(new Runnable() {
					public void run() {
						PlaybackManager.getInstance().getNowPlayingActivity().showNoSpaceToast();
					}
				});
				// Clears download only if it is still this thread, so a newer download is not
				// dropped.
				if (download == self)
					download = null;
				post(id, url);
				return;
			}
			OutputStream out = new FileOutputStream(file);
			// Progress restarts at 0 with the new total, which getProgress scales to the video
			// length.
			PlaybackManager.getInstance().setCacheProgress(0, length);
			// Playback starts before any byte is written; the server serves the file as it grows.
			handler.post(new Runnable() {
				public void run() {
					if (id != request)
						return;
					VideoServer.getInstance().start();
					play(id, SERVER_URL + video.id + ".mp4");
				}
			});
			started = true;
			byte[] buffer = new byte[64 * 1024];
			long done = 0;
			int n;
			// Stops at the end of the stream, or when another start or cleanupAfterError replaces
			// download.
			while (download == self && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				// Each chunk is flushed so the server can read it at once.
				out.flush();
				done += n;
				PlaybackManager.getInstance().setCacheProgress(done, length);
			}
			out.close();
			in.close();
			// Marks the video cached only when this thread was not cancelled and the byte count
			// matches. A length of 0 or less counts as unknown, so any end of stream counts as
			// complete.
			if (download == self && (length <= 0 || done == length)) {
				download = null;
				handler.post(new Runnable() {
					public void run() {
						PlaybackManager.getInstance().markVideoCached(video, true);
						PlaybackManager.getInstance().getNowPlayingActivity().showCacheComplete();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!started)
				failed(id);
		}
	}

	/**
	 * Runs play on the main thread; play's own id check drops it for an outdated start.
	 */
	private void post(final int id, final String source) {
		handler.post(new Runnable() {
			public void run() {
				play(id, source);
			}
		});
	}

	/**
	 * Reports on the main thread, and only for the current start.
	 */
	private void failed(final int id) {
		handler.post(new Runnable() {
			public void run() {
				if (id == request)
					PlaybackManager.getInstance().getNowPlayingActivity().handlePlaybackError();
			}
		});
	}

	/**
	 * Plays the source (a file path or an address) for the current start only.
	 */
	private void play(int id, String source) {
		// Drops sources for starts that a newer open or cleanupAfterError replaced.
		if (id != request)
			return;
		try {
			if (background) {
				// Any earlier background player is released first, so only one exists.
				releaseBackgroundPlayer();
				backgroundPlayer = new MediaPlayer();
				backgroundPlayer.setOnCompletionListener(PlaybackManager.getInstance().getNowPlayingActivity().completionListener);
				// Seeking and starting wait for onPrepared because prepareAsync returns before the
				// player is ready.
				backgroundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mp.seekTo(startPosition);
						if (playRequested)
							mp.start();
					}
				});
				backgroundPlayer.setDataSource(source);
				backgroundPlayer.prepareAsync();
			} else {
				view.setOnInfoListener(bufferingListener);
				view.setVideoPath(source);
				view.seekTo(startPosition);
				if (startPlaying)
					view.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			PlaybackManager.getInstance().getNowPlayingActivity().handlePlaybackError();
		}
	}

	/**
	 * Shows the video's title and play state on the home-screen widget.
	 */
	private void updateWidget(boolean playing) {
		// Nothing is reported before the first open.
		if (view == null || video == null)
			return;
		Intent intent = new Intent(view.getContext(), PlayTubeWidgetProvider.class);
		intent.putExtra("MYDATA", video.title);
		intent.putExtra("TYPE", "VIDEO");
		intent.putExtra("PLAY_BUTTON", playing);
		view.getContext().sendBroadcast(intent);
	}
}
