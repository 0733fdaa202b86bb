/*
 * Runs the Favorites, History and Playlist tabs end to end. Each test starts the tabbed home
 * activity and acts through taps, long presses, dialogs and drags as a user would. It then checks
 * the lists, the badge, the playback queue and the files kept under PlayTube in external storage.
 * writeOldFile seeds older data, so each test also covers moving it to the new storage. The
 * helpers settle after every step so that work posted by the screens finishes before the next
 * check.
 */
package com.belnoro.playtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaylistManager;
import com.belnoro.playback.VideoHistory;
import com.belnoro.playtube2.harness.AppTestBase;
import com.belnoro.utlis.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

/** Favorites, History and Playlist tabs (jobs 8, 9, 10), run from the launcher as a user does. */
@Config(qualifiers = "h1000dp")
public class ListJobsTest extends AppTestBase {

	/**
	 * Set by start; every helper that changes tabs or reads the badge goes through it, so start
	 * must run first.
	 */
	private TabActivity home;


	@Test
	public void favoritesTab() throws Exception {
		// The old favourites file holds one video, serialized inside a list.
		writeOldFile("favourite.dat", new ArrayList<YoutubeVideo>(Arrays.asList(video("2JiCLhKcIhP", "Ruby Cole - Blue Kitchen"))));
		start();
		// Added from a search result (twice: kept once), moved from the old file on first use.
		ListView results = search("nora vale");
		// Menu item 1 of a search result adds it to the favourites.
		longPress(results, 1, 1);
		assertTrue(stored("favourite.xml").contains("2JiCLhKcIhP"));
		longPress(results, 1, 1);
		// The second add changes nothing, and the badge still counts one new favourite.
		assertEquals("1", badge());
		assertTrue(TabActivityPlayTube.preferences.getString("m_Favorites", "").contains("HPcHyGcFRl1"));
		// ... and from Now Playing.
		tap(results, 0);
		// Tapping the result plays it, and Now Playing's favourite button adds it as the second
		// new favourite.
		showTab(R.string.tab_nowplaying).findViewById(R.id.imageButtonFavorite).performClick();
		assertEquals("2", badge());

		ListView list = ((ListActivity) showTab(R.string.tab_favorites)).getListView();
		// Opening the Favorites tab hides the badge.
		assertEquals(null, badge());
		// Listed under the ad and shuffle rows; a row plays the list from it, the shuffle row all of it.
		assertEquals(Arrays.asList("Watch Video Ad", "shuffle", "Nora Vale - Midnight Letters (Official Audio)",
				"Nora Vale - Glass Harbor (Official Audio)", "Ruby Cole - Blue Kitchen"), titles(list));
		// Row 3 is the second video; its queue holds the three videos without the ad and shuffle
		// rows, and the home switches to Now Playing.
		tap(list, 3);
		assertEquals("Nora Vale - Glass Harbor (Official Audio)", PlaybackManager.getInstance().getCurrentVideo().title);
		assertEquals(3, PlaybackManager.getInstance().getPlaylist().size());
		assertEquals(home.getString(R.string.tab_nowplaying), home.getTabHost().getCurrentTabTag());

		showTab(R.string.tab_favorites);
		// Row 1 is the shuffle row, which plays all three videos shuffled.
		tap(list, 1);
		assertTrue(PlaybackManager.getInstance().isShuffled());
		assertEquals(3, PlaybackManager.getInstance().getPlaylist().size());

		// Edit mode: a row dragged down, kept on back; then one removed, then all cleared.
		Activity favorites = showTab(R.string.tab_favorites);
		// Menu item 3 enters edit mode after a confirm dialog; the drag moves row 3 onto row 4,
		// and back saves the new order to the file.
		longPress(list, 3, 3);
		confirm();
		drag(list, 3, 4);
		favorites.onBackPressed();
		assertTrue(stored("favourite.xml").indexOf("2JiCLhKcIhP") < stored("favourite.xml").indexOf("HPcHyGcFRl1"));

		// Menu item 1 on the first video row removes that video from the list and from the file.
		longPress(list, 2, 1);
		assertFalse(stored("favourite.xml").contains("NYvMIHa-2o7"));
		assertEquals(Arrays.asList("Watch Video Ad", "shuffle", "Ruby Cole - Blue Kitchen", "Nora Vale - Glass Harbor (Official Audio)"), titles(list));

		FavoriteManager.getInstance().clearFavorites();
		// Clearing leaves no serialized video element in either the file or the m_Favorites
		// preference.
		assertFalse(stored("favourite.xml").contains("<com.belnoro"));
		assertFalse(TabActivityPlayTube.preferences.getString("m_Favorites", "").contains("<com.belnoro"));
	}

	@Test
	public void historyTab() throws Exception {
		writeOldFile("history.dat", new ArrayList<YoutubeVideo>(Arrays.asList(video("2JiCLhKcIhP", "Ruby Cole - Blue Kitchen"))));
		start();
		// Each video played goes on top, above the ones moved from the old file.
		ListView results = search("nora vale");
		// Result 0 is played, then result 2; the later one ends up at the top of the history.
		tap(results, 0);
		showTab(R.string.tab_search);
		tap(results, 2);

		ListView list = ((ListActivity) showTab(R.string.tab_history)).getListView();
		assertEquals(Arrays.asList("Watch Video Ad", "shuffle", "Nora Vale - Paper Lanterns (Live)",
				"Nora Vale - Midnight Letters (Official Audio)", "Ruby Cole - Blue Kitchen"), titles(list));
		assertTrue(stored("history.xml").contains("2JiCLhKcIhP"));
		// Row 3 is the second history entry, so it plays at queue index 3 - 2 = 1.
		tap(list, 3);
		assertEquals("Nora Vale - Midnight Letters (Official Audio)", PlaybackManager.getInstance().getCurrentVideo().title);
		assertEquals(1, PlaybackManager.getInstance().getCurrentIndex());
		assertEquals(home.getString(R.string.tab_nowplaying), home.getTabHost().getCurrentTabTag());
		showTab(R.string.tab_history);
		tap(list, 1);
		assertTrue(PlaybackManager.getInstance().isShuffled());
		assertEquals(3, PlaybackManager.getInstance().getPlaylist().size());

		// Added to the favorites, one removed, one dragged in edit mode, all cleared.
		Activity history = showTab(R.string.tab_history);
		// Menu item 1 adds the row to the favourites, which the badge shows as one new favourite.
		longPress(list, 2, 1);
		assertTrue(FavoriteManager.getInstance().isFavorite((YoutubeVideo) list.getItemAtPosition(2)));
		assertEquals("1", badge());
		// Item 2 on row 4, the video from the old file, removes it from the history and from its
		// file.
		longPress(list, 4, 2);
		assertFalse(stored("history.xml").contains("2JiCLhKcIhP"));
		// Item 4 enters edit mode; dragging row 2 onto row 3 swaps the two videos, and back stores
		// that order.
		longPress(list, 2, 4);
		confirm();
		drag(list, 2, 3);
		history.onBackPressed();
		assertEquals(Arrays.asList("Watch Video Ad", "shuffle", "Nora Vale - Midnight Letters (Official Audio)",
				"Nora Vale - Paper Lanterns (Live)"), titles(list));
		assertTrue(stored("history.xml").indexOf("NYvMIHa-2o7") < stored("history.xml").indexOf("pTyGJMuHbEL"));

		VideoHistory.getInstance().clearHistory();
		// Clearing leaves no serialized video element in the m_History preference.
		assertFalse(TabActivityPlayTube.preferences.getString("m_History", "").contains("<com.belnoro"));
	}

	@Test
	public void oneVideoListedUnderTheAdRowPlaysAsTheFirstOfItsList() throws Exception {
		start();
		ListView results = search("nora vale");
		YoutubeVideo only = (YoutubeVideo) results.getItemAtPosition(1);
		longPress(results, 1, 1);
		ListView list = ((ListActivity) showTab(R.string.tab_favorites)).getListView();
		// With a single video the list has the ad row but no shuffle row, so the video sits at row
		// 1.
		assertEquals(Arrays.asList("Watch Video Ad", only.title), titles(list));
		// "remove cached video" redraws the list: still one ad row and no shuffle row for one video
		longPress(list, 1, 2);
		assertEquals(Arrays.asList("Watch Video Ad", only.title), titles(list));
		tap(list, 1);
		// The ad row is not part of the queue, so row 1 plays at index 0.
		assertEquals(0, PlaybackManager.getInstance().getCurrentIndex());
		ListView history = ((ListActivity) showTab(R.string.tab_history)).getListView();
		assertEquals(Arrays.asList("Watch Video Ad", only.title), titles(history));
		tap(history, 1);
		assertEquals(0, PlaybackManager.getInstance().getCurrentIndex());
	}

	@Test
	public void historyHoldingOnlyAnAdRowTakesThePlayedVideo() throws Exception {
		writeOldFile("history.dat", new ArrayList<YoutubeVideo>(Arrays.asList(new YoutubeVideo("Sponsored", "http://ads", "", "0", "SHOW_ADS"))));
		start();
		tap(search("nora vale"), 0);
		// The played video goes in front of the seeded ad entry, and the ad entry stays in the
		// history.
		assertEquals(Arrays.asList(PlaybackManager.getInstance().getCurrentVideo().id, "SHOW_ADS"), ids(VideoHistory.getInstance().getHistory()));
	}

	@Test
	public void shuffleRowIsAPlaceholder() throws Exception {
		writeOldFile("favourite.dat", new ArrayList<YoutubeVideo>(Arrays.asList(video("2JiCLhKcIhP", "Ruby Cole - Blue Kitchen"),
				video("QFeOUhGXZnn", "Ruby Cole - Slow Dance (Official Audio)"))));
		start();
		ListView list = ((ListActivity) showTab(R.string.tab_favorites)).getListView();
		// The shuffle row is found by its title, since its position depends on the list.
		YoutubeVideo shuffle = (YoutubeVideo) list.getItemAtPosition(titles(list).indexOf("shuffle"));
		assertEquals("shuffle", shuffle.GetImageUrl());
		assertEquals("", shuffle.link);
	}

	@Test
	public void playlistTab() throws Exception {
		HashMap<String, ArrayList<YoutubeVideo>> old = new HashMap<String, ArrayList<YoutubeVideo>>();
		old.put("Old Mix", new ArrayList<YoutubeVideo>(Arrays.asList(video("2JiCLhKcIhP", "Ruby Cole - Blue Kitchen"),
				video("QFeOUhGXZnn", "Ruby Cole - Slow Dance (Official Audio)"))));
		// The old playlists file holds the list of names followed by the map from name to videos,
		// in that order.
		writeOldFile("playlists.dat", new ArrayList<String>(Arrays.asList("Old Mix")), old);
		start();
		// The playlists moved from the old file, with their counts.
		ActivityPlaylist tab = (ActivityPlaylist) showTab(R.string.tab_playlist);
		ListView playlists = tab.findViewById(R.id.ListViewPlaylist);
		// The first row is the moved playlist, with its two videos.
		assertEquals("2 videos", ((TextView) playlists.getChildAt(0).findViewById(R.id.bottmtext)).getText());
		// The moved playlist is saved to the new file, video ids included.
		assertTrue(stored("m_PlaylistsToYoutubeVids.xml").contains("QFeOUhGXZnn"));

		// The add-to-playlist panel: from search (a new playlist), Now Playing, History, Favorites and
		// a playlist result.
		ListView results = search("nora vale");
		// Item 0 on result 0 opens the add-to-playlist panel; its new-playlist button and the
		// typed answer create Road holding that video.
		longPress(results, 0, 0);
		home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.add_playlist_button).performClick();
		answer("Road");
		// Result 1 is made a favourite, which gives the Favorites tab a row to add from below.
		longPress(results, 1, 1);
		tap(results, 2);
		showTab(R.string.tab_nowplaying).findViewById(R.id.imageButtonAddToPlaylist).performClick();
		// Row 1 of the panel is Old Mix, since the new Road is listed first.
		pickPlaylist(1);
		longPress(((ListActivity) showTab(R.string.tab_history)).getListView(), 1, 0);
		pickPlaylist(0);
		longPress(((ListActivity) showTab(R.string.tab_favorites)).getListView(), 1, 0);
		pickPlaylist(1);
		Activity search = showTab(R.string.tab_search);
		search.findViewById(R.id.button_playlists).performClick();
		settle();
		tap(results, 0);
		longPress((ListView) search.findViewById(R.id.playlist_listview), 0, 0);
		pickPlaylist(0);
		// Each playlist holds its videos in the order they were added, and Old Mix keeps its two
		// moved videos first.
		assertEquals(Arrays.asList("NYvMIHa-2o7", "pTyGJMuHbEL", "WTddB_XhkAS"), ids(PlaylistManager.getInstance().getPlaylistVideos("Road")));
		assertEquals(Arrays.asList("2JiCLhKcIhP", "QFeOUhGXZnn", "pTyGJMuHbEL", "HPcHyGcFRl1"), ids(PlaylistManager.getInstance().getPlaylistVideos("Old Mix")));

		// Opened, played from a row; renamed (to a taken name: nothing changes), deleted.
		showTab(R.string.tab_playlist);
		// Old Mix is now the second row, with two moved and two added videos.
		assertEquals("4 videos", ((TextView) playlists.getChildAt(1).findViewById(R.id.bottmtext)).getText());
		tap(playlists, 1);
		// An opened playlist lists its videos under a shuffle row at position 0.
		assertEquals("shuffle", ((YoutubeVideo) playlists.getItemAtPosition(0)).title);
		tap(playlists, 2);
		// Row 2 is the second video of Old Mix, and its queue holds all four.
		assertEquals("Ruby Cole - Slow Dance (Official Audio)", PlaybackManager.getInstance().getCurrentVideo().title);
		assertEquals(4, PlaybackManager.getInstance().getPlaylist().size());
		assertEquals(home.getString(R.string.tab_nowplaying), home.getTabHost().getCurrentTabTag());

		showTab(R.string.tab_playlist).findViewById(R.id.buttonAdd).performClick();
		settle();
		// Item 1 on row 1 renames Old Mix; the taken name Road changes nothing, as the names show.
		longPress(playlists, 1, 1);
		answer("Road");
		assertEquals(Arrays.asList("Road", "Old Mix"), PlaylistManager.getInstance().getPlaylistNames());
		longPress(playlists, 1, 1);
		answer("Evening");
		// Item 2 on row 0 deletes Road, leaving only the renamed playlist with its four videos.
		longPress(playlists, 0, 2);
		assertEquals(Arrays.asList("Evening"), PlaylistManager.getInstance().getPlaylistNames());
		assertEquals(4, PlaylistManager.getInstance().getPlaylistVideoCount("Evening"));
		assertFalse(stored("m_Playlist.xml").contains("Road"));
	}

	// --- the user's steps

	private void start() throws Exception {
		home = Robolectric.buildActivity(TabActivityPlayTube.class).setup().get();
		// settle runs the work the tabs post while they start, before the test acts.
		settle();
	}

	private Activity showTab(int tag) throws Exception {
		home.getTabHost().setCurrentTabByTag(home.getString(tag));
		settle();
		// Returns the activity behind the newly chosen tab, found through the home's local
		// activity manager.
		return home.getLocalActivityManager().getCurrentActivity();
	}

	private ListView search(String term) throws Exception {
		// Runs the inherited two-argument search on the Search tab.
		return search(showTab(R.string.tab_search), term);
	}

	private static void tap(ListView list, int row) throws Exception {
		// A row is found among the list's children by its offset from the first visible position,
		// so it must be on screen; the tall h1000dp screen keeps these tests' rows visible.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		settle();
	}

	/** Long-presses a row and picks the menu's item. */
	private static void longPress(ListView list, int row, int item) throws Exception {
		// The long press must open an AlertDialog with a list, and the latest dialog is taken to
		// be that menu.
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// item serves as the child index, the position and the id, so the menu's items must all be
		// shown as children from position 0.
		items.performItemClick(items.getChildAt(item), item, item);
		settle();
	}

	/** Types into the open dialog's box and confirms. */
	private static void answer(String text) throws Exception {
		((TextView) ((ShadowAlertDialog) Shadow.extract(ShadowDialog.getLatestDialog())).getView()).setText(text);
		confirm();
	}

	private static void confirm() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Picks a playlist in the shown add-to-playlist panel. */
	private void pickPlaylist(int row) throws Exception {
		// Settles first so that the panel opened by the previous step is the current activity
		// before its list is read.
		settle();
		tap((ListView) home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.add_playlist_listview), row);
	}

	/** Drags a row by its middle onto another row. */
	private static void drag(ListView list, int from, int to) throws Exception {
		View a = list.getChildAt(from - list.getFirstVisiblePosition()), b = list.getChildAt(to - list.getFirstVisiblePosition());
		// The pointer stays at mid-width, and each event's y is the middle of a row, measured
		// before the drag moves anything.
		float x = list.getWidth() / 2f;
		// The three events are 50 ms apart on the uptime clock: down over the source row, then
		// move and up over the target row.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, (a.getTop() + a.getBottom()) / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (b.getTop() + b.getBottom()) / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, (b.getTop() + b.getBottom()) / 2f, 0));
		settle();
	}

	// --- what the screens and the storage show

	private String badge() {
		// The badge is a child view tagged badge on the second tab; null means it is missing or
		// hidden.
		TextView badge = home.getTabWidget().getChildTabViewAt(1).findViewWithTag("badge");
		return badge == null || badge.getVisibility() != View.VISIBLE ? null : badge.getText().toString();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Reads every adapter item, including the ad and shuffle rows, and not only the children
		// on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((YoutubeVideo) list.getAdapter().getItem(i)).title);
		return titles;
	}

	private static List<String> ids(List<YoutubeVideo> videos) {
		List<String> ids = new ArrayList<String>();
		for (YoutubeVideo video : videos)
			ids.add(video.id);
		return ids;
	}

	private static String stored(String name) {
		// Files live in the PlayTube folder of external storage, and readFileText returns a whole
		// file as text.
		return AppUtils.readFileText(Environment.getExternalStorageDirectory() + "/PlayTube/" + name);
	}

	private static YoutubeVideo video(String id, String title) {
		// Every video in these tests has duration 200 and view count 10.
		return new YoutubeVideo(title, "http://www.youtube.com/watch?v=" + id, "", "200", "10");
	}

	/** A file of an older version: its objects serialized one after another. */
	private static void writeOldFile(String name, Object... objects) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "PlayTube");
		dir.mkdirs();
		// The objects are written one after another into a single stream, so a reader must read
		// them back in the same order and with the same types.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, name)))) {
			for (Object object : objects)
				out.writeObject(object);
		}
	}
}
