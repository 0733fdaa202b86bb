/*
 * Drives the tab activity through Robolectric the way a user would. start() builds
 * TabActivityPlayTube, settles, and stores the search tab's ActivitySearch and its ListView; type,
 * pressSearch, open and showSearchTab then all act on those fields. Assertions read the list back
 * through titles(), which turns each adapter item into a string, whether it is a suggestion, a
 * history term or a YoutubeVideo. Each step ends with settle() so that background work and posted
 * UI updates land before the next check. Tests that change static state (BannerAdManager.cells,
 * SearchInfo.DEFAULT_SEARCH) put it back in finally blocks so later tests start from the defaults.
 */
package com.belnoro.playtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnoro.model.CellAds;
import com.belnoro.model.Genre;
import com.belnoro.model.LocationInfo;
import com.belnoro.model.SearchInfo;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.GenreManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaylistManager;
import com.belnoro.playback.VideoHistory;
import com.belnoro.playtube2.harness.AppTestBase;
import com.belnoro.utlis.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Suggestions, search, playlist and channel search, web search, opening a link (jobs 2-5, 13) and the country's genres (21). */
public class SearchJobsTest extends AppTestBase {

	/**
	 * Kept so that open() and the pause/resume test drive the lifecycle of the same activity
	 * instance that start() built.
	 */
	private ActivityController<TabActivityPlayTube> app;
	/**
	 * Set again by every start(); the helpers assume start() has run.
	 */
	private ActivitySearch search;
	/**
	 * The adapter behind this list changes between suggestions, history and results, so titles()
	 * reads getAdapter() on each call instead of keeping one.
	 */
	private ListView list;

	@Test
	public void suggestionsFromTheServiceThenFromTheCacheAndACachedVideoOffline() throws Exception {
		start(null);
		// Typing without the search action fills the list with suggestions: the typed term first,
		// then four completions.
		type("nora vale");
		List<String> suggested = titles();
		assertEquals(Arrays.asList("nora vale", "nora vale midnight letters", "nora vale glass harbor",
				"nora vale paper lanterns", "nora vale golden hour"), suggested);
		// Tapping suggestion row 1 runs a search for that text, so the list now holds video
		// results.
		list.performItemClick(null, 1, 1);
		settle();
		assertEquals("Nora Vale - Midnight Letters (Official Audio)", titles().get(0));
		// A new prefix replaces the earlier suggestions instead of adding to them.
		type("kito");
		assertEquals("kito marsh", titles().get(0));

		YoutubeVideo kept = new YoutubeVideo("Nora Vale - Paper Lanterns (Live)", "http://www.youtube.com/watch?v=pTyGJMuHbEL", "Nora Vale", "261", "470639");
		kept.SetCached(true);
		VideoHistory.getInstance().addToHistory(kept);
		// A null active network makes the search tab treat the device as offline, and the cached
		// video in the history becomes eligible for suggestions.
		shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		type("nora vale");
		List<String> offered = new ArrayList<String>(suggested);
		// Offline, the earlier online suggestions come back unchanged, with the cached video's
		// title put in front at row 0.
		offered.add(0, kept.title);
		assertEquals(offered, titles());
		type("lanterns");
		// The row's view is built and read, so the check covers what the row shows and not just
		// the adapter item.
		assertEquals(kept.title, text(list.getAdapter().getView(0, null, list), R.id.toptext));
	}

	@Test
	public void searchListsVideosKeepsTheTermSortsAndPages() throws Exception {
		start(null);
		pressSearch("nora vale");
		assertEquals(Arrays.asList("Nora Vale - Midnight Letters (Official Audio)", "Nora Vale - Glass Harbor (Official Audio)",
				"Nora Vale - Paper Lanterns (Live)", "Nora Vale - Paper Lanterns (Acoustic)", "Nora Vale - Golden Hour (Official Video)"), titles());
		View row = list.getChildAt(0);
		// One row's author, duration and view count are joined with " | " so a single assertion
		// covers all three fields.
		assertEquals("Nora Vale | 04:59 | 49404389", text(row, R.id.bottmtext) + " | " + text(row, R.id.durationtext) + " | " + text(row, R.id.textViewViewCounter));
		// A BitmapDrawable shows that the thumbnail was loaded, as opposed to a placeholder
		// resource.
		assertTrue(((ImageView) row.findViewById(R.id.icon_fav)).getDrawable() instanceof BitmapDrawable);

		// The published sort puts the acoustic take first; the view-count sort then restores the
		// original order, checked at both ends, rows 0 and 4.
		search.findViewById(R.id.button_published).performClick();
		settle();
		assertEquals("Nora Vale - Paper Lanterns (Acoustic)", titles().get(0));
		search.findViewById(R.id.button_viewcount).performClick();
		settle();
		assertEquals("Nora Vale - Midnight Letters (Official Audio)", titles().get(0));
		assertEquals("Nora Vale - Golden Hour (Official Video)", titles().get(4));

		pressSearch("music");
		// The first page holds 25 results, followed by a loading footer that titles() skips.
		assertEquals(25, titles().size());
		assertEquals(1, list.getFooterViewsCount());
		// Selecting position 25 scrolls onto the footer, which fetches the next page: 25 + 9 = 34
		// results, and the footer is dropped because no page is left.
		list.setSelection(25);
		settle();
		assertEquals(34, titles().size());
		assertEquals(0, list.getFooterViewsCount());

		// An empty box shows the search history, newest term first.
		type("");
		assertEquals(Arrays.asList("music", "nora vale"), titles());
		// The history is stored twice: as indented XML in the preferences, and in
		// PlayTube/search.xml on external storage, where the same XML has no newlines.
		String kept = "<list>\n  <string>music</string>\n  <string>nora vale</string>\n</list>";
		assertEquals(kept, TabActivityPlayTube.preferences.getString("m_ArrayListSearchHistory", ""));
		assertEquals(kept.replace("\n", ""), AppUtils.readFileText(Environment.getExternalStorageDirectory() + "/PlayTube/search.xml"));
	}

	@Test
	public void aLastPageUnderSixEntriesComesWhileAnAdCellIsOnOffer() throws Exception {
		// Any entry in the static cell list makes the results include an ad row.
		BannerAdManager.cells.add(new CellAds("Ad", "http://127.0.0.1/ad", "", ""));
		try {
			start(null);
			pressSearch("live official video"); // 28 entries
			assertEquals(26, titles().size()); // and the ad row
			// Selecting position 26 loads the last 3 entries: 28 entries plus the ad row gives 29.
			list.setSelection(26);
			settle();
			assertEquals(29, titles().size());
		} finally {
			// Cleared even on failure, or the ad row would shift the counts in every later test.
			BannerAdManager.cells.clear();
		}
	}

	@Test
	public void tappingAnOlderTermLeavesTheHistoryOnScreenAsItWas() throws Exception {
		start(null);
		pressSearch("nora vale");
		pressSearch("music");
		type("");
		// The history adapter is kept before the tap, because the tap swaps the list over to
		// results.
		ListAdapter history = list.getAdapter();
		list.performItemClick(null, 1, 1); // "nora vale"
		settle();
		// The old history adapter must still hold both terms after the tap; row 1 is the older
		// term because the newest comes first.
		assertEquals(2, history.getCount());
		assertEquals("Nora Vale - Midnight Letters (Official Audio)", titles().get(0));
	}

	@Test
	public void offlineWithNoHistoryTypingOffersACachedVideo() throws Exception {
		start(null);
		YoutubeVideo kept = new YoutubeVideo("Nora Vale - Paper Lanterns (Live)", "http://www.youtube.com/watch?v=pTyGJMuHbEL", "Nora Vale", "261", "470639");
		kept.SetCached(true);
		VideoHistory.getInstance().addToHistory(kept);
		shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Nothing was typed while online, so no cached suggestions exist; the match against the
		// cached title alone must fill row 0.
		type("lanterns");
		assertEquals(kept.title, text(list.getAdapter().getView(0, null, list), R.id.toptext));
	}

	@Test
	public void playlistAndChannelResultsOpenWithVideosThatPlayAndGoToAPlaylist() throws Exception {
		start(null);
		pressSearch("milo finch");
		// Switches the result type to playlists; the term already searched is reused.
		search.findViewById(R.id.button_playlists).performClick();
		settle();
		assertEquals(Arrays.asList("Road Trip Mix"), titles());
		// Opening a playlist shows an inner fragment whose header reads as the name followed by
		// the video count in parentheses.
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		ListView videos = search.findViewById(R.id.playlist_listview);
		assertEquals("Road Trip Mix (7)", text(search.findViewById(R.id.inner_playlist_fragment), R.id.grey_header));
		assertEquals(7, videos.getAdapter().getCount());

		// Long-pressing a row opens a list dialog. Its first item, then the add-playlist button
		// and a name entered in the next dialog, together save a playlist under that name, which
		// is checked through PlaylistManager.
		videos.getChildAt(1).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		settle();
		search.findViewById(R.id.add_playlist_button).performClick();
		AlertDialog named = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(named).getView()).setText("Trip");
		named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("XATWS8PHp9N", PlaylistManager.getInstance().getPlaylistVideos("Trip").get(0).id);
		// Tapping a playlist video plays it and switches to the now-playing tab.
		videos.performItemClick(videos.getChildAt(3), 3, 3);
		assertNowPlaying("w5GCf_hA6IL");

		// Playback left the now-playing tab in front, so the search tab is shown again; back then
		// leaves the inner playlist view before the switch to channels.
		showSearchTab();
		search.onBackPressed();
		search.findViewById(R.id.button_channels).performClick();
		settle();
		assertEquals(Arrays.asList("Milo Finch"), titles());
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		// A channel opens in the same playlist list view, here with five videos.
		assertEquals(5, ((ListView) search.findViewById(R.id.playlist_listview)).getAdapter().getCount());
	}

	@Test
	public void playbackEndingOverPlaylistResultsAlone() throws Exception {
		start(null);
		// The playlists mode is chosen before the search, so the search itself runs in that mode.
		search.findViewById(R.id.button_playlists).performClick();
		pressSearch("milo finch");
		// The refresh must leave the playlist results as they are, and must not swap them for
		// video results.
		PlaybackManager.getInstance().refreshUi(); // as when a video ends
		settle();
		assertEquals(Arrays.asList("Road Trip Mix"), titles());
	}

	@Test
	public void webSearchReadsTheResultsPage() throws Exception {
		// "1" switches the search to reading the web results page; it is reset in finally even if
		// the search throws.
		SearchInfo.DEFAULT_SEARCH = "1";
		try {
			start(null);
			pressSearch("silver fjord");
		} finally {
			SearchInfo.DEFAULT_SEARCH = "0";
		}
		// Checked after the reset, because the results are already in the list.
		assertEquals(Arrays.asList("Silver Fjord - Cold Water Song (Official Video)", "Silver Fjord - The Long Winter (Official Audio)",
				"Silver Fjord - Wooden Boats", "Silver Fjord - Snowline (Live)"), titles());
		View row = list.getChildAt(0);
		// The duration appears as the page gives it, with no zero padding, unlike the "04:59" of
		// the service search.
		assertEquals("Silver Fjord | 4:32", text(row, R.id.bottmtext) + " | " + text(row, R.id.durationtext));
	}

	@Test
	public void backAfterAWebSearchFromASuggestionShowsTheHistory() throws Exception {
		SearchInfo.DEFAULT_SEARCH = "1";
		try {
			start(null);
			type("silver fjord");
			// With web search on, tapping a suggestion runs the search and lists the page's four
			// videos.
			list.performItemClick(null, 0, 0);
			settle();
			assertEquals(4, titles().size());
			search.onBackPressed();
		} finally {
			SearchInfo.DEFAULT_SEARCH = "0";
		}
		// Back returns to the history, which now holds the searched term.
		assertEquals(Arrays.asList("silver fjord"), titles());
	}

	@Test
	public void aLinkInAViewOrSendIntentPlaysItsVideo() throws Exception {
		// Each intent is a different link form: a watch URL with extra parameters, a /v/ path with
		// a query, a short-host link, and shared text that has words before the link; each must
		// end with its id playing.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=G6yyzyN9zHY&feature=share")));
		assertNowPlaying("G6yyzyN9zHY");
		// The title is filled in from a lookup, because the link alone carries only the id.
		assertEquals("The Lanterns - Northern Lights (Lyric Video)", PlaybackManager.getInstance().getCurrentVideo().title);
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/v/5kxsC7tVO-H?hl=en")));
		assertNowPlaying("5kxsC7tVO-H");
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/uKcNd8Zra9A")));
		assertNowPlaying("uKcNd8Zra9A");
		open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listen: http://youtu.be/Py4oJe2JbmP"));
		assertNowPlaying("Py4oJe2JbmP");
	}

	@Test
	public void aShortLinkWithATimePlaysOnceAndSharedTextWithoutOneDoesNothing() throws Exception {
		// A short link with a t parameter still yields the bare id.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/uKcNd8Zra9A?t=30")));
		assertNowPlaying("uKcNd8Zra9A");
		showSearchTab();
		pressSearch("nora vale");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle();
		assertNowPlaying("NYvMIHa-2o7");
		// Pausing and resuming must not replay the launch intent's video over the one the user
		// chose.
		app.pause().resume(); // e.g. back from another app
		settle();
		assertNowPlaying("NYvMIHa-2o7");
		String title = PlaybackManager.getInstance().getPlaylistTitle();
		// A plain-text share of a full watch link must leave the current playlist title unchanged.
		open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://www.youtube.com/watch?v=G6yyzyN9zHY"));
		assertEquals(title, PlaybackManager.getInstance().getPlaylistTitle());
	}

	@Test
	public void aLinkWithoutAnIdAndAnEmptySearchBoxDoNothing() throws Exception {
		// A channel link carries no video id, so the app stays on the search tab and nothing
		// plays.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/UCN6KFAQdEmQg3OMJmYxhcAB")));
		assertEquals(search.getString(R.string.tab_search), app.get().getTabHost().getCurrentTabTag());
		assertNull(PlaybackManager.getInstance().getCurrentVideo());
		// An empty search lists nothing and leaves the list enabled.
		pressSearch("");
		assertEquals(0, titles().size());
		assertTrue(list.isEnabled());
	}

	@Test
	public void countryFromTheServerPicksItsGenresTop100First() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The country code comes from the location lookup made when the test app starts.
		assertEquals("de", LocationInfo.getInstance(context).country_code);
		List<String> names = new ArrayList<String>();
		for (Genre genre : GenreManager.getInstance(context).getGenres())
			names.add(genre.name);
		// TOP 100 always comes first, followed by the country's own genres.
		assertEquals(Arrays.asList("TOP 100", "Pop", "Rock", "Hip-Hop/Rap", "Dance", "Schlager"), names);
	}

	// --- the user's steps

	private void start(Intent intent) throws Exception {
		// A null intent starts the activity the way the launcher would; setup() runs create
		// through resume.
		app = Robolectric.buildActivity(TabActivityPlayTube.class, intent).setup();
		settle();
		// The tab's activity is looked up by the tab's tag string, which is also its label.
		search = (ActivitySearch) app.get().getLocalActivityManager().getActivity(app.get().getString(R.string.tab_search));
		list = search.getListView();
	}

	/** Android pauses a running single-task activity, hands it the new intent and resumes it. */
	private void open(Intent intent) throws Exception {
		// The running instance gets the intent through onNewIntent instead of being launched
		// again; start() must have run first.
		app.pause().newIntent(intent).resume();
		settle();
	}

	private void showSearchTab() throws Exception {
		// Needed after playback has moved the tab host to now playing.
		app.get().getTabHost().setCurrentTabByTag(app.get().getString(R.string.tab_search));
		settle();
	}

	private void type(String term) throws Exception {
		((TextView) search.findViewById(R.id.editTextSearchYoutube)).setText(term);
		settle();
	}

	private void pressSearch(String term) throws Exception {
		type(term);
		((TextView) search.findViewById(R.id.editTextSearchYoutube)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	// --- what the screen shows

	private void assertNowPlaying(String id) {
		// Both the visible tab and the current video must match, so a tab switch alone does not
		// pass.
		assertEquals(app.get().getString(R.string.tab_nowplaying), app.get().getTabHost().getCurrentTabTag());
		assertEquals(id, PlaybackManager.getInstance().getCurrentVideo().id);
	}

	/** The list's rows: a video's title or a suggestion's text; the footer left out. */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		ListAdapter rows = list.getAdapter();
		// A null adapter yields an empty list; null items, which is what the footer row gives, are
		// skipped.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			Object item = rows.getItem(i);
			if (item != null) titles.add(item instanceof YoutubeVideo ? ((YoutubeVideo) item).title : item.toString());
		}
		return titles;
	}

	private static String text(View row, int id) {
		// Throws if the row has no TextView with that id.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
