/*
 * Builds single rows from the list adapters and checks their text and loaded thumbnails, and
 * checks that a thumbnail load closes its cache file. It also checks that the video view keeps a
 * video's aspect ratio and that a text box's clear icon empties it. Views are hosted in a plain
 * Robolectric activity, and settle from AppTestBase is called before reading anything set
 * asynchronously.
 */
package com.belnoro.playtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belnoro.model.AspectRatioVideoView;
import com.belnoro.model.Top100Video;
import com.belnoro.model.VideoSearchAdapter;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playtube2.harness.AppTestBase;
import com.twitter.ClearableEditText;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 22 and 27: the row adapters, the video view's measure and the clear icons. */
public class LibraryPartsTest extends AppTestBase {

	/**
	 * A field initializer, so each test method gets its own started activity to give the rows a
	 * context and a window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The thumbnail the stand-in drew for the row's video, once the loader has set it on the shown row. */
	private int thumbnailWidth(View row) throws Exception {
		activity.setContentView(row);
		settle();
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon_fav)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void rowsShowTheirItems() throws Exception {
		String thumb = "http://i.ytimg.com/vi/HPcHyGcFRl1/hqdefault.jpg";
		ArrayList<Top100Video> top = new ArrayList<>(Arrays.asList(
				new Top100Video("Glass Harbor - Nora Vale", "pop music", thumb, 3),
				new Top100Video("Late Train - Kito Marsh", "hip hop music", thumb, 0),
				new Top100Video(ActivityFavorite.shuffleTitle, "", "", "")));
		Top100Adapter topAdapter = new Top100Adapter(activity, top, false);
		View row = topAdapter.getView(0, null, null);
		// Rank 3 is printed as 3, and a title of the form Title - Artist is split across the title
		// and artist fields, with the genre shown below.
		assertEquals("3 Glass Harbor Nora Vale pop music", text(row, R.id.textViewRank) + " " + text(row, R.id.toptext)
				+ " " + text(row, R.id.textViewViewArtist) + " " + text(row, R.id.bottmtext));
		assertTrue(thumbnailWidth(row) > 0);
		row = topAdapter.getView(1, null, null);
		// Rank 0 is shown as *, and the empty genre leaves the last field blank, hence the
		// trailing space.
		assertEquals("* Late Train Kito Marsh ", text(row, R.id.textViewRank) + " " + text(row, R.id.toptext)
				+ " " + text(row, R.id.textViewViewArtist) + " " + text(row, R.id.bottmtext));
		// The shuffle row counts the other two videos and not itself.
		assertTrue(text(topAdapter.getView(2, null, null), R.id.shuffle_songs_count).startsWith("2 "));

		YoutubeVideo video = new YoutubeVideo("Glass Harbor", "http://www.youtube.com/watch?v=HPcHyGcFRl1",
				"Nora Vale", "186", "1454599");
		video.SetCached(true);
		ListAdapter searchAdapter = new VideoSearchAdapter(activity, R.layout.row_search, new ArrayList<>(Arrays.asList(video)));
		row = searchAdapter.getView(0, null, null);
		// The duration of 186 seconds shows as 03:06 (3 × 60 + 6), and the view count is shown as
		// given.
		assertEquals("Glass Harbor Nora Vale 03:06 1454599", text(row, R.id.toptext) + " " + text(row, R.id.bottmtext)
				+ " " + text(row, R.id.durationtext) + " " + text(row, R.id.textViewViewCounter));
		// SetCached(true) on the video makes the row's cached label visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.textViewCached).getVisibility());
		assertTrue(thumbnailWidth(row) > 0);
	}

	/** How many descriptors this process holds open on files of that name. */
	private static int openFiles(String name) throws IOException {
		int open = 0;
		// Each entry in /proc/self/fd is a link to whatever that descriptor holds open, so this
		// count works only where that Linux directory exists.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				try {
					// A descriptor can close between listing and reading its link, hence the
					// caught IOException.
					open += Files.readSymbolicLink(fd).toString().endsWith("/" + name) ? 1 : 0;
				} catch (IOException e) {
					// closed while listed
				}
		}
		return open;
	}

	@Test
	public void thumbnailLoadLeavesItsCacheFileClosed() throws Exception {
		String thumb = "http://i.ytimg.com/vi/HPcHyGcFRl1/mqdefault.jpg";
		View row = new Top100Adapter(activity, new ArrayList<>(Arrays.asList(
				new Top100Video("Glass Harbor - Nora Vale", "pop music", thumb, 3))), false).getView(0, null, null);
		activity.setContentView(row);
		// Retries settle up to ten times, since the bitmap may arrive only after several rounds of
		// background work.
		for (int i = 0; i < 10 && !(((ImageView) row.findViewById(R.id.icon_fav)).getDrawable() instanceof BitmapDrawable); i++)
			settle();
		assertTrue(((ImageView) row.findViewById(R.id.icon_fav)).getDrawable() instanceof BitmapDrawable);
		// The cache file is expected to be named after the URL's hashCode, and no descriptor may
		// still point at it once the image is shown.
		assertEquals(0, openFiles(String.valueOf(thumb.hashCode())));
	}

	@Test
	public void videoViewKeepsTheVideoRatio() {
		AspectRatioVideoView view = new AspectRatioVideoView(activity);
		int square = MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY);
		// The first measure and layout give the view a size before any video size is known.
		view.measure(square, square);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setVideoSize(1280, 720);
		view.measure(square, square);
		// At 640 wide, a 1280x720 video gives 640 × 720 / 1280 = 360 high, even though the spec
		// allows 640.
		assertEquals("640x360", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void videoViewSizedBeforeItsFirstLayoutKeepsTheRatio() {
		AspectRatioVideoView view = new AspectRatioVideoView(activity);
		view.setVideoSize(1280, 720);
		int square = MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY);
		view.measure(square, square);
		// The same ratio must hold when the video size is set before any measure or layout.
		assertEquals("640x360", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	/** Lays the box out 400 wide and lifts a finger at x. */
	private static void touch(EditText box, float x) {
		int exactly = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
		// Measuring and laying out give the box its bounds, which decide where the right-edge icon
		// lies.
		box.measure(exactly, MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
		box.layout(0, 0, 400, 80);
		// The up event is at half height, y = 40; only x decides whether it lands on the icon.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 40, 0));
	}

	@Test
	public void clearIconsClearTheText() throws Exception {
		ClearableEditText box = new ClearableEditText(activity);
		activity.setContentView(box);
		// Index 2 of getCompoundDrawables is the right drawable, which is absent while the box is
		// empty.
		assertNull(box.getCompoundDrawables()[2]);
		box.setText("nora");
		assertNotNull(box.getCompoundDrawables()[2]);
		// x = 100 is far from the right edge, so the text stays; x = 395 falls on the icon at the
		// right end of the 400-wide box.
		touch(box, 100);
		assertEquals("nora", box.getText().toString());
		touch(box, 395);
		assertEquals("", box.getText().toString());
		assertNull(box.getCompoundDrawables()[2]);

		TabActivity home = Robolectric.buildActivity(TabActivityPlayTube.class).setup().get();
		settle();
		// The search tab's activity is reached through the tab host's local activity manager by
		// its tab tag.
		ActivitySearch search = (ActivitySearch) home.getLocalActivityManager().getActivity(home.getString(R.string.tab_search));
		EditText searchBox = search.findViewById(R.id.editTextSearchYoutube);
		searchBox.setText("nora");
		settle();
		assertNotNull(searchBox.getCompoundDrawables()[2]);
		assertTrue(search.getListView().getAdapter().getCount() > 0);
		touch(searchBox, 395);
		assertEquals("", searchBox.getText().toString());
		assertNull(searchBox.getCompoundDrawables()[2]);
		// Clearing the search box also empties the result list.
		assertEquals(0, search.getListView().getAdapter().getCount());
	}
}
