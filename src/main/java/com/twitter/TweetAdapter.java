/*
 * Builds the rows of a tweet list, each showing the author's handle, the text, the creation time
 * and a profile picture. getView fills a recycled or newly inflated row and passes the picture URL
 * and image view to a PictureLoader. The loader fetches on a single worker thread and posts each
 * result back to the main thread, where its cache lives. After release, rows still draw but no new
 * pictures are fetched.
 */
package com.twitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnoro.playtube2.R;
import com.twitterapime.search.Tweet;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows of TwitterActivity's list: the author's picture and name, the tweet's text and date. A
 * null array shows no rows.
 */
public class TweetAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final Tweet[] tweets;
	final PictureLoader loader = new PictureLoader();

	public TweetAdapter(Context context, Tweet[] tweets) {
		this.inflater = LayoutInflater.from(context);
		this.tweets = tweets;
	}

	public int getCount() {
		return tweets == null ? 0 : tweets.length;
	}

	public Object getItem(int position) {
		return tweets[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the previous tweet's values, so every field below is always
		// overwritten.
		View row = convertView != null ? convertView : inflater.inflate(R.layout.twitter_row, parent, false);
		Tweet tweet = tweets[position];
		((TextView) row.findViewById(R.id.toptext)).setText("@" + tweet.getUserName());
		((TextView) row.findViewById(R.id.bottomtext)).setText(tweet.getText());
		((TextView) row.findViewById(R.id.bottomtextright)).setText(tweet.getCreatedAt());
		loader.show(tweet.getProfileImageUrl(), (ImageView) row.findViewById(R.id.imageViewTwitterPic));
		return row;
	}

	/** Stops this adapter's picture loading and drops its pictures. */
	public void release() {
		loader.clear();
	}

	/** Fetches profile pictures on one background thread; the cache is touched on the UI thread only. */
	static class PictureLoader {

		private final Map<String, Bitmap> pictures = new HashMap<String, Bitmap>();
		private final ExecutorService thread = Executors.newSingleThreadExecutor();
		private final Handler ui = new Handler(Looper.getMainLooper());

		void show(final String url, final ImageView view) {
			// The tag records which URL this view currently wants, since a recycled view can be
			// reused for another tweet before its fetch finishes.
			view.setTag(url);
			Bitmap picture = pictures.get(url);
			// A cache miss sets a null bitmap, which clears the picture left over from the row's
			// previous tweet while the fetch runs.
			view.setImageBitmap(picture);
			// Once clear has shut the executor down, execute would be rejected, so nothing is
			// queued.
			if (picture != null || thread.isShutdown()) {
				return;
			}
			thread.execute(() -> {
				try (InputStream in = new URL(url).openStream()) {
					final Bitmap fetched = BitmapFactory.decodeStream(in);
					ui.post(() -> {
						// Runs on the main thread, so the map is only written there; a fetch that
						// finishes after clear is dropped instead of refilling the emptied cache.
						if (fetched != null && !thread.isShutdown()) {
							pictures.put(url, fetched);
							// Only a view still tagged with this URL gets the picture; a row
							// recycled to another tweet keeps its own.
							if (url.equals(view.getTag())) {
								view.setImageBitmap(fetched);
							}
						}
					});
				} catch (Exception e) {
					// A picture that cannot be fetched leaves the row without one.
				}
			});
		}

		void clear() {
			// shutdownNow discards queued fetches and tries to interrupt the running one, and late
			// posts check isShutdown, so the cache stays empty afterwards.
			thread.shutdownNow();
			pictures.clear();
		}
	}
}
