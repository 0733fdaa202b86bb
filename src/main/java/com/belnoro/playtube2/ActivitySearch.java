/*
 * Runs the search tab. As text is typed it shows saved history or fetched suggestions, runs a
 * search against the YouTube data feed or its results page, and lists the results with one
 * inserted ad row. It loads further pages as the list is scrolled and hands a picked video,
 * playlist or channel to PlaybackManager or a playlist fragment. The flag showingHistory switches
 * the shared list between string rows (currentItems) and result rows (videos). Background tasks
 * replace these fields, and their UI-thread callbacks swap the list adapter. onCreate must call
 * initPrefs before initViews, because loading the history needs prefs and the configured XStream.
 */
package com.belnoro.playtube2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.belnoro.model.CellAds;
import com.belnoro.model.CustomMessage;
import com.belnoro.model.MessageInfo;
import com.belnoro.model.SearchInfo;
import com.belnoro.model.UpdateInfo;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.VideoHistory;
import com.belnoro.utlis.AppUtils;
import com.belnoro.utlis.SearchEditText;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.vungle.sdk.VunglePub;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the sort segment's change listener and, through ActionCallback, as a PlaybackManager
 * listener that is added in onResume and removed in onPause.
 */
public class ActivitySearch extends ListActivity implements RadioGroup.OnCheckedChangeListener, ActionCallback {
	
	private static final int RESULT_SETTINGS = 6785;

	/**
	 * The legacy file holds a Java-serialized list and is read once by migrateLegacySearch.
	 * searchXmlPath is appended directly to appDir, so it keeps its leading slash.
	 */
	private static String legacyFileName = "search.dat";
	private static String searchXmlPath = "/search.xml";
	
	/**
	 * These are static so other classes can post to this activity. initHandlers assigns them
	 * during onCreate, so they stay null until the activity exists, and a later activity instance
	 * replaces them.
	 */
	public static Handler clearSearchHandler;
	public static Handler playExternalHandler;
	
	/**
	 * Resolved once, when the class loads, from the external storage root.
	 */
	private static File appDir = new File(Environment.getExternalStorageDirectory() + "/PlayTube");

	/**
	 * Lets anonymous listeners and inner tasks reach the activity without writing
	 * ActivitySearch.this.
	 */
	private ActivitySearch activity = this;
	View footerView;
	/**
	 * Passed as the second task parameter or as the row id. textRequestId makes SearchTask use the
	 * typed text and moreRequestId makes it use lastQuery. Any other value means the first
	 * parameter is a row index into currentItems.
	 */
	private final int textRequestId = 1234;
	private final int moreRequestId = 2345;
	/**
	 * lastQuery is what a paging request and a re-sort search again. currentQuery is the text last
	 * given to performSearch.
	 */
	private String lastQuery;
	private String currentQuery = "";

	private ListView searchListView;
	private TextView emptyView;

	/**
	 * Replaced wholesale on a background thread by each new search, scrape or video lookup.
	 * Adapters are built on it, and context menu positions index it directly.
	 */
	private ArrayList<YoutubeVideo> videos;
	/**
	 * Rows shown while showingHistory is true: saved history, fetched suggestions or an empty
	 * list. A tapped row index is read back from it.
	 */
	private ArrayList<String> currentItems;
	/**
	 * Maps the exact typed text to its suggestion list. SuggestTask stores a list only when it has
	 * more than one entry, and the map lasts as long as the activity.
	 */
	private HashMap<String, ArrayList<String>> suggestionCache;
	/**
	 * True while the list holds strings and false once search results are shown. It decides
	 * whether a tap searches or plays, what back does, and whether a sort change re-runs the
	 * search.
	 */
	private boolean showingHistory = true;
	/**
	 * Set by the paging scroll listener and cleared by the page task when it ends or is cancelled.
	 */
	private boolean loadingMore = false;
	
	private int resultOffset = 0;

	private ArrayAdapter<String> suggestionAdapter;
	private VideoAdapter videoAdapter;
	private VideoListAdapter playlistAdapter;
	private HistoryAdapter historyAdapter;
	AddToPlaylistFragment addToPlaylistFragment;
	PlaylistFragment playlistFragment;
	
	private boolean playlistOpen = false;
	
	private BannerAdManager bannerManager;
	

	private SearchEditText searchEdit;

	private ProgressBar progressBar;

	/**
	 * Held so onBackPressed can cancel the running search. Each new suggestion request cancels the
	 * earlier suggestTask.
	 */
	private AsyncTask<Integer, Void, Void> searchTask;
	private AsyncTask<String, Void, Void> suggestTask;

	private UserSettingActivity settingsFragment;
	private boolean settingsOpen = false;

	/**
	 * Newest term first. It is saved as XStream XML both in preferences and in the file under
	 * appDir.
	 */
	private ArrayList<String> searchHistory = new ArrayList<String>();
	
	SharedPreferences defaultPrefs;
	SharedPreferences.Editor defaultPrefsEditor;
	private SharedPreferences prefs;
	/**
	 * initPrefs limits this instance to ArrayList, String and null, so history XML naming any
	 * other type fails to load.
	 */
	private XStream xstream;
	private SharedPreferences.Editor prefsEditor;
	
	private SegmentedRadioGroup sortGroup;
	
	/**
	 * onListItemClick sets this before starting a SearchTask from a history or suggestion row,
	 * which blocks a second one until the task's onCancelled or showResults clears it.
	 */
	boolean searchInProgress = false;
	public boolean cacheReady = false;
	
	/**
	 * The row index and id of the last search started from a tap, kept so onCheckedChanged can run
	 * the same search again under a new sort mode.
	 */
	private int lastItemIndex = 0;
	private int lastItemId = 0;
	
	/**
	 * A cached video whose title matches the typed text. When it is set, HistoryAdapter shows it
	 * as row 0 and every string row moves down by one.
	 */
	YoutubeVideo selectedVideo = null;
	
	/**
	 * The first three choose the ordering of a video search. PLAYLISTS and CHANNELS switch to
	 * other feeds, parseFullFeed and VideoListAdapter, and open a playlist fragment on tap instead
	 * of playing.
	 */
	public enum SortMode {
		RELEVANCE, PUBLISHED, VIEW_COUNT, PLAYLISTS, CHANNELS
	}
	
	private SortMode sortMode = SortMode.RELEVANCE;
	
	/**
	 * True while AddToPlaylistFragment is on screen. Back and the context menu check it so that
	 * only one such fragment is open.
	 */
	public boolean fullPlaylistShown = false;
	
	private LinearLayout listContainer;
	
	/**
	 * Installs the paging listener only while the feed reports more results than the adapter holds
	 * and the adapter is not empty. Example: totalResults 100 and 26 rows installs it; 0 rows or
	 * totalResults 0 installs nothing. Installing it replaces the keyboard-hiding listener set in
	 * initViews.
	 */
	private void attachScrollLoader(final int totalResults, final BaseAdapter adapter) {
		if (totalResults > adapter.getCount() && adapter.getCount() > 0) {
			activity.getListView().setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True once the last row, including the footer, is on screen.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {

						// onScroll fires repeatedly while the end is visible. loadingMore lets
						// only one page request start, and the page task clears it when it ends.
						if (!loadingMore) {
							loadingMore  = true;

							// The feed's start-index is 1-based. With 25 entries held, the next
							// request asks for entries from 26 onward; ad rows are not entries.
							int held = 0;
							for (YoutubeVideo video : videos) if (!"SHOW_ADS".equals(video.id)) held++;
							// moreRequestId makes the page task search lastQuery again, and the
							// passed start index is appended to the URL.
							searchTask = new SearchTask(true).execute(
									held + 1, moreRequestId);
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
		}
	}
	
	/**
	 * Runs when results are shown. A video plays when the network is up or the video is cached.
	 * The id textRequestId, which comes from the keyboard search action, never plays a row. In
	 * every branch that starts no task, the list that onListItemClick disabled is enabled again.
	 */
	private void playItem(long id, int position) {
		YoutubeVideo video = videos.get(position);
		
		if (id!= textRequestId && video != null && (isNetworkAvailable() || video.GetCached())) {
			new PlayVideoTask().execute(video);
		} else {
			if (!isNetworkAvailable()) {
				Toast.makeText(activity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			searchListView.setEnabled(true);
		}
	}

	/**
	 * Adds the fragment to the back stack. playlistOpen blocks a second open until backClick or
	 * onBackPressed removes it.
	 */
	private void openPlaylist(YoutubeVideo video) {
		if (!playlistOpen) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.slide_right, R.animator.slide_left);
			
			playlistFragment = new PlaylistFragment();
			playlistFragment.setPlaylistId(video.id);
			playlistFragment.setPlaylistTitle(video.GetTitle());
			playlistFragment.setCounter(video.getCounter());
			playlistFragment.setSortMode(sortMode);
			
			ft.add(R.id.inner_playlist_fragment, playlistFragment);
			ft.addToBackStack(null);
			ft.commit();

			playlistOpen = true;
		}
	}

	/**
	 * Scans the feed text with regular expressions and adds each field to its own list in document
	 * order, so index i in every list is meant to be the same entry. Durations and view counts
	 * take every match, without skipping the feed's own, and the view count list can be shorter
	 * than the others.
	 */
	void parseBasicFeed(ArrayList<String> titles, ArrayList<String> ids, ArrayList<String> authors,
			ArrayList<String> durations, ArrayList<String> viewCounters, String xmlString) {

		// The first title, link and author belong to the feed itself
		Matcher matcher = Pattern.compile("(?i)(<title.*?>)(.+?)(</title>)").matcher(xmlString);
		int titleCount = 0;
		while (matcher.find()) {
			if (++titleCount > 1) {
				// Only the exact <title> and </title> strings are removed, and &amp; is the one
				// entity decoded.
				titles.add(matcher.group().replace("<title>", "").replace("</title>", "").replace("&amp;", "&"));
			}
		}

		matcher = Pattern.compile("(?i)(<link rel='alternate' type='text/html' href=')(.+?)('/>)").matcher(xmlString);
		int linkCount = 0;
		while (matcher.find()) {
			if (++linkCount > 1) {
				ids.add(matcher.group().replace("<link rel='alternate' type='text/html' href='", "").replace("'/>", ""));
			}
		}

		matcher = Pattern.compile("(?i)(<author><name>)(.+?)(</name>)").matcher(xmlString);
		int authorCount = 0;
		while (matcher.find()) {
			if (++authorCount > 1) {
				authors.add(matcher.group().replace("<author><name>", "").replace("</author>", "").replace("</name>", ""));
			}
		}

		// Only the seconds value between the quotes is kept, as text.
		matcher = Pattern.compile("(?i)(<yt:duration seconds=')(.+?)('/>)").matcher(xmlString);
		while (matcher.find()) {
			durations.add(matcher.group().replace("<yt:duration seconds='", "").replace("'/>", ""));
		}

		matcher = Pattern.compile("(?i)(viewCount=')(.+?)('/>)").matcher(xmlString);
		while (matcher.find()) {
			viewCounters.add(matcher.group().replace("viewCount='", "").replace("'/>", ""));
		}
	}

	/**
	 * Used for PLAYLISTS and CHANNELS. Unlike parseBasicFeed, every alternate link is kept, count
	 * hints and updated dates are read, and PLAYLISTS returns after the thumbnails, so channelIds
	 * and viewCounters stay empty in that mode.
	 */
	private void parseFullFeed(ArrayList<String> titles, ArrayList<String> ids, ArrayList<String> authors,
			ArrayList<String> countHints, ArrayList<String> publishedDates, ArrayList<String> thumbnailUrls,
			ArrayList<String> viewCounters, ArrayList<String> channelIds, String xmlString) {
		int titleCount = 0;
		Matcher matcher = Pattern.compile("(?i)(<title.*?>)(.+?)(</title>)").matcher(xmlString);
		while (matcher.find()) {
			if (++titleCount > 1) {
				titles.add(matcher.group().replace("<title>", "").replace("</title>", "").replace("&amp;", "&"));
			}
		}

		// Here no link is skipped, so ids can hold one more entry than titles. The caller indexes
		// by position up to the author count.
		matcher = Pattern.compile("(?i)(<link rel='alternate' type='text/html' href=')(.+?)('/>)").matcher(xmlString);
		while (matcher.find()) {
			ids.add(matcher.group().replace("<link rel='alternate' type='text/html' href='", "").replace("'/>", ""));
		}

		int authorCount = 0;
		matcher = Pattern.compile("(?i)(<author><name>)(.+?)(</name>)").matcher(xmlString);
		while (matcher.find()) {
			if (++authorCount > 1) {
				authors.add(matcher.group().replace("<author><name>", "").replace("</author>", "").replace("</name>", ""));
			}
		}

		// The playlist feed carries the count as an element. The other feed carries it as an
		// attribute ending in '/>'.
		if (sortMode == SortMode.PLAYLISTS) {
			matcher = Pattern.compile("(?i)(<yt:countHint>)(.+?)(</yt:countHint>)").matcher(xmlString);
			while (matcher.find()) {
				countHints.add(matcher.group().replace("<yt:countHint>", "").replace("</yt:countHint>", ""));
			}
		} else {
			matcher = Pattern.compile("(?i)(countHint=')(.+?)('/>)").matcher(xmlString);
			while (matcher.find()) {
				countHints.add(matcher.group().replace("countHint='", "").replace("'/>", ""));
			}
		}

		// The first <updated> is skipped like the feed's first title. Each later date has its part
		// before 'T' parsed and printed day first. Example: 2013-05-07T10:00 becomes 07/05/2013.
		int updatedCount = 0;
		matcher = Pattern.compile("(?i)(<updated>)(.+?)(</updated>)").matcher(xmlString);
		while (matcher.find()) {
			if (++updatedCount > 1) {
				String updated = matcher.group().replace("<updated>", "").replace("</updated>", "");

				try {
					String[] parts = updated.split("T");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-mm-dd");
					Date date;

					try {
						date = format.parse(parts[0]);
					} catch (Exception ex) {
						ex.printStackTrace();
						date = null;
					}

					// A failed parse leaves date null, so this format throws and the outer catch
					// keeps the raw string. An entry is still added, which keeps the list aligned.
					updated = new SimpleDateFormat("dd/mm/yyyy").format(date);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				publishedDates.add(updated);
			}
		}

		if (sortMode == SortMode.PLAYLISTS) {
			// Only thumbnails that directly follow <media:group> with this exact size and name
			// match, one per playlist entry.
			matcher = Pattern.compile("(?i)(<media:group><media:thumbnail url=')(.+?)(' height='90' width='120' yt:name='default'/>)").matcher(xmlString);
			while (matcher.find()) {
				thumbnailUrls.add(matcher.group().replace("<media:group><media:thumbnail url='", "")
						.replace("' height='90' width='120' yt:name='default'/>", ""));
			}
			return;
		}

		// Reached only in CHANNELS mode, where the caller has created channelIds. In other modes
		// the list is null.
		matcher = Pattern.compile("(?i)(<yt:channelId>)(.+?)(</yt:channelId>)").matcher(xmlString);
		while (matcher.find()) {
			channelIds.add(matcher.group().replace("<yt:channelId>", "").replace("</yt:channelId>", ""));
		}

		matcher = Pattern.compile("(?i)(<media:thumbnail url=')(.+?)('/>)").matcher(xmlString);
		while (matcher.find()) {
			thumbnailUrls.add(matcher.group().replace("<media:thumbnail url='", "").replace("'/>", ""));
		}

		matcher = Pattern.compile("(?i)(viewCount=')(.+?)('/>)").matcher(xmlString);
		while (matcher.find()) {
			viewCounters.add(matcher.group().replace("viewCount='", "").replace("'/>", ""));
		}
	}
	
	/**
	 * Fetches one feed page. Its parameters are a row position and a request id. A new search
	 * replaces videos on the background thread, while a page request collects pageVideos and
	 * appends them on the UI thread in showResults.
	 */
	private class SearchTask extends AsyncTask<Integer, Void, Void> {

		ArrayList<YoutubeVideo> pageVideos;
		int totalResults;
		boolean succeeded = false;
		boolean loadMore = false;
		int startIndex = 0;

		public SearchTask() {
		}

		public SearchTask(boolean loadMore) {
			this.loadMore = true;
		}

		/**
		 * onPostExecute does not run after a cancel, so this releases the same guards and
		 * re-enables the list.
		 */
		@Override
		protected void onCancelled() {
			progressBar.setVisibility(View.INVISIBLE);
			searchInProgress = false;
			if (loadMore) loadingMore = false;
			searchListView.setEnabled(true);
		}
		
		/**
		 * A page request leaves the progress bar hidden and relies on the list footer.
		 */
		@Override
		protected void onPreExecute() {
			if (!loadMore) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Builds the query, fetches the feed, reads the total count and builds YoutubeVideo rows.
		 * It sets succeeded only when parsing gets through, and every exception is swallowed so
		 * the task always finishes normally.
		 */
		protected Void fetchResults(Integer... params) {
			
			try {
				int position = params[0];
				int id = params[1];
			
				// videos is replaced here, on the background thread, so the adapter currently on
				// screen keeps the old list until showResults sets a new adapter.
				if (loadMore) {
					pageVideos = new ArrayList<YoutubeVideo>();
				} else {
					videos = new ArrayList<YoutubeVideo>();
				}
				
				ArrayList<String> titles = new ArrayList<String>();
				ArrayList<String> ids = new ArrayList<String>();
				ArrayList<String> authors = new ArrayList<String>();
				ArrayList<String> durations = new ArrayList<String>();
				ArrayList<String> viewCounters = new ArrayList<String>();
				ArrayList<String> countHints = null;
				ArrayList<String> publishedDates = null;
				ArrayList<String> thumbnailUrls = null;
				ArrayList<String> channelIds = null;

				// Lists that parseBasicFeed never fills stay null in the video modes.
				if (sortMode == SortMode.PLAYLISTS || sortMode == SortMode.CHANNELS) {
					countHints = new ArrayList<String>();
					publishedDates = new ArrayList<String>();
					thumbnailUrls = new ArrayList<String>();
					
					if (sortMode == SortMode.CHANNELS) {
						channelIds = new ArrayList<String>();
					}
				}

				String query;
				
				if (id == textRequestId) {
					query = currentQuery;
				} else if (id == moreRequestId) {
					query = lastQuery;
				} else {
					// When results are on screen, the search box is empty and the position is not
					// 0, the row one further down is used. Example: lastItemIndex 2 reads
					// currentItems.get(3).
					if (showingHistory || position == 0 || !searchEdit.getText().toString().equals("")) {
						query = currentItems.get(position);
					} else {
						query = currentItems.get(position + 1);	
					}
				}
				
				// Recorded before encoding, so later page requests and re-sorts search the plain
				// text.
				if (!query.equals(lastQuery)) {
					lastQuery = query;
				}
				// Runs on the background thread; saveSearchHistory copies the list before changing
				// it.
				saveSearchHistory(query);
				// The single-argument encoder uses the platform default charset and turns spaces
				// into '+'.
				query = URLEncoder.encode(query);
					
				String searchUrl = "";


				// The three orderings share one videos feed. Playlists and channels each use their
				// own feed. Any mode leaves searchUrl set.
				if (sortMode == SortMode.RELEVANCE) {

					searchUrl = String.format("http://gdata.youtube.com/feeds/api/videos?q=%s&orderby=relevance&v=2", query).replace(" ", "+");
				} else if (sortMode == SortMode.PUBLISHED) {
					
					searchUrl = String.format("http://gdata.youtube.com/feeds/api/videos?q=%s&orderby=published&v=2", query).replace(" ", "+");
				} else if (sortMode == SortMode.VIEW_COUNT) {
					
					searchUrl = String.format("http://gdata.youtube.com/feeds/api/videos?q=%s&orderby=viewCount&v=2", query).replace(" ", "+");
				} else if (sortMode == SortMode.PLAYLISTS) {
					searchUrl = String.format("https://gdata.youtube.com/feeds/api/playlists/snippets?q=%s&v=2", query).replace(" ", "+");
				} else if (sortMode == SortMode.CHANNELS) {
					searchUrl = String.format("https://gdata.youtube.com/feeds/api/channels?q=%s&v=2", query).replace(" ", "+");
				}
				
				// Only page requests add start-index. A new search relies on the feed's default
				// first page.
				if (loadMore) {
					searchUrl += "&start-index=" + params[0]; 
					startIndex = params[0];
				}

				String xmlString;

				try {
					HttpClient client = new DefaultHttpClient();

					HttpGet get = new HttpGet(searchUrl);

					HttpResponse responseGet = client.execute(get);

					HttpEntity resEntity = responseGet.getEntity();

					xmlString = EntityUtils.toString(resEntity);
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}

				// With no total in the feed, totalResults keeps its default 0 and no footer or
				// paging listener is added. A value that cannot be parsed gives -1, with the same
				// effect.
				try {
					// Get totalResults

					Pattern pattern = Pattern.compile("(?i)(<openSearch:totalResults>)(.+?)(</openSearch:totalResults>)");

					Matcher matcher = pattern.matcher(xmlString);
					if (matcher.find()) {
						String tResults = matcher.group();

						totalResults = Integer.valueOf(tResults.replace("<openSearch:totalResults>", "").replace("</openSearch:totalResults>", ""));
					}
				} catch (Exception ex) {
					totalResults = -1;
				}
				
				

				try {

					if (sortMode != SortMode.PLAYLISTS && sortMode != SortMode.CHANNELS) {
						parseBasicFeed(titles, ids, authors, durations, viewCounters, xmlString);

					} else {
						parseFullFeed(titles, ids, authors,
								countHints, publishedDates, thumbnailUrls, viewCounters, channelIds, xmlString);
					}
					
					try {

						// One entry per author found beyond the feed's own. If another list is
						// shorter, get throws, and this catch keeps the entries built so far.
						for (int i = 0; i < authors.size(); i++) {
							YoutubeVideo video;
							
							if (sortMode == SortMode.PLAYLISTS) {
								video =  new YoutubeVideo(titles.get(i), ids.get(i), authors.get(i), countHints.get(i), publishedDates.get(i), thumbnailUrls.get(i));	
							} else if (sortMode == SortMode.CHANNELS) {
								video =  new YoutubeVideo(titles.get(i), ids.get(i), authors.get(i), countHints.get(i), publishedDates.get(i), thumbnailUrls.get(i), viewCounters.get(i), channelIds.get(i));
							} else {
								// Missing view counts default to "0", so a shorter viewCounters
								// list does not end the loop.
								String currentViewcount = "0";
								
								if (viewCounters.size() > i && viewCounters.get(i) != null) {
									currentViewcount = viewCounters.get(i);
								}
								
								video = new YoutubeVideo(titles.get(i), ids.get(i), authors.get(i), durations.get(i), currentViewcount);
								
								// The cached flag lets playItem and the history row play it
								// without a network.
								if (PlaybackManager.getInstance().isVideoCachedById(video.id)) {
									video.SetCached(true);
								}
							}
							
							if (loadMore) {
								pageVideos.add(video);
							} else {
								videos.add(video);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// The ad goes in at index 5, the sixth row, only when more than five rows
					// exist. Example: 25 videos give 26 rows with the ad sixth. On page requests
					// each page can get its own ad, which is why the paging count skips SHOW_ADS
					// rows.
					CellAds currentAd = BannerAdManager.getRandomCell();

					if (currentAd != null && (loadMore ? pageVideos : videos).size() > 5) {
						if (loadMore) {
							pageVideos.add(5, new YoutubeVideo(currentAd.m_Name, currentAd.m_Url, currentAd.m_Img, "0", "SHOW_ADS"));
						} else {
							videos.add(5, new YoutubeVideo(currentAd.m_Name, currentAd.m_Url, currentAd.m_Img, "0", "SHOW_ADS"));
						}
					}

					// A failure inside the row loop above still counts as success with a partial
					// list. A failure in parsing leaves succeeded false.
					succeeded = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
			}

			return null;
		}

		/**
		 * Runs on the UI thread. It swaps or extends the adapter, re-evaluates the footer and
		 * paging, and always releases the guards at the end.
		 */
		protected void showResults(Void result) {
			
			try {
				
				// The footer is taken off before new rows are added and put back below only if
				// more results remain.
				if (loadMore && activity.getListView().getFooterViewsCount() > 0) {
					try {
						activity.getListView().removeFooterView(footerView);
					}catch (Exception exFoot) {
						exFoot.printStackTrace();
					}
					
				} else if (!loadMore) {
					progressBar.setVisibility(View.INVISIBLE);
				}

				if (succeeded) {
					// From here on a tap plays a row through playItem instead of starting a
					// search.
					showingHistory = false;

					if (sortMode == SortMode.PLAYLISTS || sortMode == SortMode.CHANNELS) {
						
						if (loadMore) {
							playlistAdapter.addVideos(pageVideos);

							if (totalResults > playlistAdapter.getCount() && playlistAdapter.getCount() > 0 && !showingHistory) {
								addFooter();
							}
							
							playlistAdapter.notifyDataSetChanged();
							loadingMore = false;
						} else {
							// A new search gets a fresh adapter over the new videos list. A page
							// request extends the existing adapter with addVideos.
							playlistAdapter = new VideoListAdapter(activity, videos, sortMode);

							if (totalResults > playlistAdapter.getCount() && playlistAdapter.getCount() > 0 && !showingHistory) {
								addFooter();
							}
							
							activity.setListAdapter(playlistAdapter);
						}
					
						// Re-run after every page with the new counts. It installs a fresh
						// listener while results remain and otherwise leaves the current one in
						// place.
						attachScrollLoader(totalResults, playlistAdapter);	
					} else {
						if (loadMore) {
							videoAdapter.addVideos(pageVideos);

							if (totalResults > videoAdapter.getCount() && videoAdapter.getCount() > 0) {
								addFooter();
							}
							videoAdapter.notifyDataSetChanged();
							loadingMore = false;
						} else {
						
							videoAdapter = new VideoAdapter(activity, videos);

							if (totalResults > videoAdapter.getCount() && videoAdapter.getCount() > 0) {
								addFooter();
							}
							activity.setListAdapter(videoAdapter);
						}
						
						attachScrollLoader(totalResults, videoAdapter);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// This runs whether or not the search succeeded. It releases the guard in
			// onListItemClick and the paging guard, and re-enables the list that the click disabled.
			searchInProgress = false;
			if (loadMore) loadingMore = false;
			searchListView.setEnabled(true);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			return fetchResults(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResults(result);
		}

	}
	
	/**
	 * Searches by fetching the YouTube results web page and cutting fields out of the HTML with
	 * start and end markers from SearchInfo. It is chosen when SearchInfo.DEFAULT_SEARCH is not
	 * "0". It has no paging, adds no footer and does not touch searchInProgress.
	 */
	private class WebSearchTask extends AsyncTask<Integer, Void, Void> {
		boolean succeeded = false;

		@Override
		protected void onCancelled() {
			progressBar.setVisibility(View.INVISIBLE);
			searchListView.setEnabled(true);
		}
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Only the typed text or a currentItems row can be the query. moreRequestId is not handled
		 * here.
		 */
		protected Void scrapeResults(Integer... params) {

			try {
				int position = params[0];
				int id = params[1];
				
				videos = new ArrayList<YoutubeVideo>();
				ArrayList<String> titles = new ArrayList<String>();
				ArrayList<String> ids = new ArrayList<String>();
				ArrayList<String> authors = new ArrayList<String>();
				ArrayList<String> durations = new ArrayList<String>();
				ArrayList<String> viewCounters = new ArrayList<String>();

				String query;
				
				if (id == textRequestId) {
					query = currentQuery;
				} else {
					query = currentItems.get(position);
				}
				
				saveSearchHistory(query);
				query = URLEncoder.encode(query);
						
				String searchUrl = "";
				String source = "";
				
				// Only the three video orderings have a URL here.
				if (sortMode == SortMode.RELEVANCE) {

					searchUrl = String.format("http://www.youtube.com/results?search_query=%s", query).replace(" ", "+");
				} else if (sortMode == SortMode.PUBLISHED) { 
					searchUrl = String.format("http://www.youtube.com/results?search_sort=video_date_uploaded&search_query=%s&search_type=videos", query).replace(" ", "+");
				} else if (sortMode == SortMode.VIEW_COUNT) {
					searchUrl = String.format("http://www.youtube.com/results?search_query=%s&search_type=videos&search_sort=video_view_count", query).replace(" ", "+");
				}
							
				HttpClient client = new DefaultHttpClient();

				HttpGet get = new HttpGet(searchUrl);

				HttpResponse responseGet = client.execute(get);

				HttpEntity resEntity = responseGet.getEntity();

				source = EntityUtils.toString(resEntity);
				
				try {
					
					// The promoted block is removed before matching so its entries do not mix with
					// the results. If the markers are not found, substringBetween gives null,
					// replace throws, and the empty catch leaves the page unchanged.
					String promotedSection = StringUtils.substringBetween(source, "<div class=\"promoted-videos pyv-promoted-videos\">", " </div>");
					
					source = source.replace(promotedSection, "");
				} catch (Exception ex) {
					
				}
				
				// Each pattern is a marker pair from SearchInfo with a lazy match between them.
				// The markers are inserted unescaped, so they are read as regular expression text.
				Pattern videoTitlePattern = Pattern.compile(String.format("(?i)(%s)(.+?)(%s)", SearchInfo.DEFAULT_SEARCH_TITLE1, SearchInfo.DEFAULT_SEARCH_TITLE2));																		
				Matcher matcher = videoTitlePattern.matcher(source);
																			
				// get title
				while (matcher.find()) {
					String matchedTitle = matcher.group().replace(SearchInfo.DEFAULT_SEARCH_TITLE1, "").replace(SearchInfo.DEFAULT_SEARCH_TITLE2, "");
					// Titles and authors get five HTML entities decoded. Durations and view counts
					// are kept as matched.
					matchedTitle = matchedTitle.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&gt;", ">").replace("&lt;", "<");
					titles.add(matchedTitle);
				}		
				
				// get ID													
				Pattern videoIdPattern = Pattern.compile(String.format("(?i)(%s)(.+?)(%s)", SearchInfo.DEFAULT_SEARCH_ID1, SearchInfo.DEFAULT_SEARCH_ID2));																						
				matcher = videoIdPattern.matcher(source);
																
				
												
				while (matcher.find()) {
					String matchedID = matcher.group().replace(SearchInfo.DEFAULT_SEARCH_ID1, "").replace(SearchInfo.DEFAULT_SEARCH_ID2, "");				
					
					// The bare id is wrapped in the same watch link format that VideoLookupTask
					// builds, so rows from either source carry a link-style id.
					ids.add(String.format("http://www.youtube.com/watch?v=%s&amp;feature=youtube_gdata", matchedID));
				}
				
				// get Author
				Pattern videoAuthorPattern = Pattern.compile(String.format("(?i)(%s)(.+?)(%s)", SearchInfo.DEFAULT_SEARCH_AUTHOR1, SearchInfo.DEFAULT_SEARCH_AUTHOR2));																
				matcher = videoAuthorPattern.matcher(source);
																			
																
				while (matcher.find()) {
					String matchedAuthor = matcher.group().replace(SearchInfo.DEFAULT_SEARCH_AUTHOR1, "").replace(SearchInfo.DEFAULT_SEARCH_AUTHOR2, "");																
					matchedAuthor = matchedAuthor.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&gt;", ">").replace("&lt;", "<");
					
					authors.add(matchedAuthor);
								
				}	
				
				// get Duration					
				Pattern videoDurationPattern = Pattern.compile(String.format("(?i)(%s)(.+?)(%s)", SearchInfo.DEFAULT_SEARCH_DURATION1, SearchInfo.DEFAULT_SEARCH_DURATION2));																
				matcher = videoDurationPattern.matcher(source);
																			
				
				while (matcher.find()) {
					String matchedDuration = matcher.group().replace(SearchInfo.DEFAULT_SEARCH_DURATION1, "").replace(SearchInfo.DEFAULT_SEARCH_DURATION2, "");								
					durations.add(matchedDuration);
								
				}
				
				// get ViewCounter					
				Pattern videoViewPattern = Pattern.compile(String.format("(?i)(%s)(.+?)(%s)", SearchInfo.DEFAULT_SEARCH_COUNTER1, SearchInfo.DEFAULT_SEARCH_COUNTER2));																
				matcher = videoViewPattern.matcher(source);
				
																
				while (matcher.find()) {
					String matchedViewCount = matcher.group().replace(SearchInfo.DEFAULT_SEARCH_COUNTER1, "").replace(SearchInfo.DEFAULT_SEARCH_COUNTER2, "");								
					viewCounters.add(matchedViewCount);
								
				}
				
				try {

					// Bounded by the number of view counts. The duration is set after construction
					// because the constructor is given "0". A shorter list throws and keeps the
					// rows built so far.
					for (int i = 0; i < viewCounters.size(); i++) {
						YoutubeVideo video = new YoutubeVideo(titles.get(i),
								ids.get(i), authors.get(i), "0", viewCounters.get(i));
						
						video.duration = durations.get(i);
						
						if (PlaybackManager.getInstance().isVideoCachedById(video.id)) {
							video.SetCached(true);
						}
						
						videos.add(video);
					}
				} catch (Exception ex) {
				}

				CellAds currentAd = BannerAdManager.getRandomCell();

				if (currentAd != null && videos.size() > 5) {
					videos.add(5, new YoutubeVideo(currentAd.m_Name, currentAd.m_Url, currentAd.m_Img, "0", "SHOW_ADS"));
				}

				succeeded = true;
			} catch (Exception ex) {
				
			}

			return null;
		}

		/**
		 * Unlike showResults, it adds no footer or paging listener and leaves searchInProgress as
		 * it is.
		 */
		protected void showScrapedResults(Void result) {

			try {
				
				progressBar.setVisibility(View.INVISIBLE);
				
				if (succeeded) {
					showingHistory = false;

					videoAdapter = new VideoAdapter(activity, videos);
					activity.setListAdapter(videoAdapter);
				}
					
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			searchListView.setEnabled(true);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			return scrapeResults(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showScrapedResults(result);
		}

	}

	/**
	 * Called by the list and by the keyboard search action, which passes index 0 and
	 * textRequestId. It hides the keyboard and disables the list until a started task finishes. In
	 * history mode it plays the cached row or starts a search; in results mode it plays the tapped
	 * row.
	 */
	@Override
	protected synchronized void onListItemClick(ListView l, View v, int index, final long id) {
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
		
		searchListView.setEnabled(false);
		
		if (showingHistory) {
			try {
				// Row 0 is the cached video when selectedVideo is set. The keyboard action is
				// excluded by its id, so pressing search runs a text search even while a cached
				// video is shown.
				if (index == 0 && selectedVideo != null && id != textRequestId) 
				{
					setTabsVisible(false);

					if (isNetworkAvailable() || selectedVideo.GetCached()) {
						new PlayVideoTask().execute(selectedVideo);
					} else {
						searchListView.setEnabled(true);
						
						if (selectedVideo != null && index == 0) {
							showNetworkError();
						}	
					}
				}  else if (!searchEdit.getText().toString().equals("") || !currentItems.get(index).equals("")) {
					if (isNetworkAvailable() || (selectedVideo != null && selectedVideo.GetCached())) {
						setTabsVisible(false);
	
						// A search autocomplete
						if (selectedVideo != null) {
							lastItemId = (int)id;
							lastItemIndex = index - 1;
							
							// "0" selects the feed search and any other value selects the page
							// scraper.
							if (SearchInfo.DEFAULT_SEARCH.equals("0")) {
								searchTask = new SearchTask().execute(index - 1, (int) id);
							} else {
								searchTask = new WebSearchTask().execute(index - 1, (int) id);
							}
							
						} else {
							lastItemId = (int)id;
							lastItemIndex = index;
							if (SearchInfo.DEFAULT_SEARCH.equals("0")) {
								// Only this branch checks searchInProgress. If a search is already
								// running, nothing starts and the list stays disabled until that
								// search ends.
								if (!searchInProgress) {
									searchInProgress = true;
									
									searchTask = new SearchTask().execute(index, (int) id);
								}
							} else {
								searchTask = new WebSearchTask().execute(index, (int) id);
							}	
							
							
						}
					
					} else {
						// The offline message appears only when a cached-title match exists but is
						// not cached. The list is enabled again in every case.
						if (selectedVideo != null && !selectedVideo.GetCached()) {
							showNetworkError();
						}
					
						searchListView.setEnabled(true);
					}
				}
			} catch (Exception ex) {
				searchListView.setEnabled(true);
			}
		} else {
			try {
				playItem(id, index);
			} catch (Exception ex) {
				searchListView.setEnabled(true);
			}
		}
		
	}

	private void showNetworkError() {
		Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any active network counts, whether or not it is connected. The method returns false only
	 * when the platform reports no active network.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info != null) {
			return true;
		}

		return false;
	}

	/**
	 * A layout click handler that goes to the playlist fragment when it is open and otherwise to
	 * the add-to-playlist fragment opened from the context menu.
	 */
	public void addToPlaylistClick(View view) {
		if (playlistOpen) {
			playlistFragment.addToPlaylistClick(view, this);
		} else {
			addToPlaylistFragment.addToPlaylistClick(view, this);
		}
	}
	
	public void addPlaylistClick(View view) {
		playlistFragment.onButtonClick(view);
	}
	
	/**
	 * Resets to string mode for the current text. It removes the footer and paging listener and
	 * clears the cached-video match before picking one of three outcomes: an empty list, cached
	 * suggestions, or a new SuggestTask.
	 */
	public void performSearch(final String term) {
		showingHistory = true;
		
		removeFooter();
		searchListView.setOnScrollListener(null);
		
		selectedVideo = null;

		// For empty text setTabsVisible(false) shows the tab bar, list container and banner row
		// again. For other text setTabsVisible(true) hides them.
		if (term.equals("")) {
			setTabsVisible(false);
			
			if (suggestTask != null) {
				suggestTask.cancel(true);
			}
			
			selectedVideo = null;

			currentItems = new ArrayList<String>();
			
			suggestionAdapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					currentItems);
			activity.setListAdapter(suggestionAdapter);
		} else {
			setTabsVisible(true);
			this.currentQuery = term;

			// Text containing a newline gets an empty list and no suggestion request.
			if (currentQuery.equals("") || currentQuery.contains("\n")) {
				if (suggestTask != null) {
					suggestTask.cancel(true);
				}
				currentItems = new ArrayList<String>();
				
				suggestionAdapter = new ArrayAdapter<String>(activity,
						android.R.layout.simple_list_item_1, android.R.id.text1,
						currentItems);
				activity.setListAdapter(suggestionAdapter);
			} else {
				if (suggestTask != null) {
					suggestTask.cancel(true);
				}
				
				// If is suggested locally, then use local 
				if (suggestionCache.containsKey(currentQuery)) {
					currentItems  = suggestionCache.get(currentQuery);
					
					showingHistory = true;
					historyAdapter = new HistoryAdapter(activity, R.layout.row_clean, currentItems);
					activity.setListAdapter(historyAdapter);
					
					showCachedVideo(currentQuery);
				} else {
					if (isNetworkAvailable())
						suggestTask = new SuggestTask().execute(currentQuery);
					else {
						// Offline, the list on screen is kept and only the cached-video row is
						// updated.
						showCachedVideo(currentQuery);
						
					}
				}
			}
		}
	}
	
	/**
	 * Looks up a cached video whose title matches the text. If one exists it becomes row 0 of the
	 * history adapter; otherwise the video row is removed.
	 */
	private void showCachedVideo(String term) {

		selectedVideo = null;
		selectedVideo = PlaybackManager.getInstance().findVideoByTitle(term);
		
		if (selectedVideo != null) {
			
			historyAdapter.setVideo(selectedVideo);
		} else {
			historyAdapter.clearVideos();
		}
		
		
	}

	/**
	 * Fetches suggestions for one query off the UI thread and shows them as history rows.
	 * performSearch cancels it when newer text arrives.
	 */
	private class SuggestTask extends AsyncTask<String, Void, Void> {

		String query;
		String responseText;
		ArrayList<String> suggestions;

		boolean succeeded = false;
		boolean failed = false;

		/**
		 * A cancelled task hides the progress bar and leaves the list as it was.
		 */
		@Override
		protected void onCancelled() {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onPreExecute() {
		}

		protected Void fetchSuggestions(String... params) {
			try {
				query = params[0];

				// Spaces become '+' in the request; query stays as typed, the cache's key. Other
				// characters are sent as typed.
				String suggestUrl = String.format("http://suggestqueries.google.com/complete/search?ds=yt&output=toolbar&hl=en-US&q=%s", query.replace(" ", "+"));
				
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(suggestUrl);
				HttpResponse responseGet = client.execute(get);
				HttpEntity resEntity = responseGet.getEntity();
				responseText = EntityUtils.toString(resEntity);

				// parseSuggestions fills a list of this task's own; showSuggestions puts it in
				// currentItems on the UI thread.
				suggestions = new ArrayList<String>();
				
				parseSuggestions(responseText);

				succeeded = true;
			} catch (Exception ex) {
				failed = true;
			}
			return null;
		}

		/**
		 * Each CompleteSuggestion's first child's first attribute value becomes one entry. Entity
		 * references are not expanded. Any exception stops parsing and keeps the entries read so
		 * far.
		 */
		private void parseSuggestions(String xmlString) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);

				Document xmlResult = factory
						.newDocumentBuilder()
						.parse(new ByteArrayInputStream(xmlString.getBytes("UTF8")));

				NodeList nodeList = xmlResult.getElementsByTagName("CompleteSuggestion");

				for (int i = 0; i < nodeList.getLength(); i++) {
					

					Node currentNode = nodeList.item(i);

					// get the suggestion
					
					String suggestion = currentNode.getChildNodes().item(0).getAttributes().item(0).getNodeValue();
					
					suggestions.add(suggestion);
				}
			} catch (Exception ex) {
			}
		}

		protected void showSuggestions(Void result) {
			progressBar.setVisibility(View.INVISIBLE);

			if (succeeded && !failed) {
				currentItems = suggestions;
				showingHistory = true;
				
				// Zero or one suggestion counts as no result. The list is emptied, a no-result
				// message shows, and nothing is cached. Two or more suggestions are cached under
				// the typed query and shown.
				if (currentItems.size() <= 1) {
					emptyView.setText(R.string.search_no_result);
					currentItems = new ArrayList<String>();
					historyAdapter = new HistoryAdapter(activity, R.layout.row_clean, currentItems);
					activity.setListAdapter(historyAdapter);
				} else {
					suggestionCache.put(query, currentItems);
					historyAdapter = new HistoryAdapter(activity, R.layout.row_clean, currentItems);
					activity.setListAdapter(historyAdapter);
					
					showCachedVideo(currentQuery);
				}
				
			} else {
				// On failure the list on screen stays and only the empty-view text changes.
				emptyView.setText(R.string.network_error);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			return fetchSuggestions(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showSuggestions(result);
		}

	}

	
	/**
	 * Gets a video ready off the UI thread and then acts on it on the UI thread. That means
	 * opening a playlist fragment, opening an ad row's link, or switching to the now-playing tab
	 * and playing.
	 */
	private class PlayVideoTask extends AsyncTask<YoutubeVideo, Void, Void> {
		
		YoutubeVideo video;
		
		@Override
		protected void onCancelled() {
			searchListView.setEnabled(true);
		}
		
		@Override
		protected void onPreExecute() {
			
		}

		protected Void prepareVideo(YoutubeVideo... params) {
			video = params[0];

			try {
				// Ad rows and playlist or channel entries change no playback state.
				if (!video.id.equals("SHOW_ADS") && sortMode != SortMode.CHANNELS && sortMode != SortMode.PLAYLISTS) {
					// Playback becomes a one-item playlist at index 0 with shuffle and repeat off,
					// and the video is added to the history first.
					PlaybackManager.getInstance().setShuffle(false);

					VideoHistory.getInstance().addToHistory(video);
					PlaybackManager.getInstance().setRepeatMode(PlaybackManager.RepeatMode.NONE);
					
					PlaybackManager.getInstance().setCurrentVideo(video);
					
					ArrayList<YoutubeVideo> playlist = new ArrayList<YoutubeVideo>();
					playlist.add(video);
					
					PlaybackManager.getInstance().setPlaylist(playlist, 0);
				}
			} catch (Exception ex) {
			}
			
			return null;
		}

		protected void onVideoReady(Void result) {
			
			if (sortMode == SortMode.PLAYLISTS || sortMode == SortMode.CHANNELS) {
				
				openPlaylist(video);
			} else {
				if (video.id.equals("SHOW_ADS")) {
					// Set before the ad's link is opened in another app.
					PlaybackManager.resumeOnStart = true;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.link)));
				} else {
					TabActivityPlayTube.findTabHost().setCurrentTabByTag(getString(R.string.tab_nowplaying));
					
					PlaybackManager.getInstance().playCurrentVideo();
				}
			}
			
			
			searchListView.setEnabled(true);
		}
		

		@Override
		protected Void doInBackground(YoutubeVideo... params) {
			return prepareVideo(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onVideoReady(result);
		}
	}
	
	/**
	 * true hides the tab bar, list container and banner row; false shows them.
	 */
	public void setTabsVisible(boolean enabled) {
		if (enabled) {
			TabActivityPlayTube.getInstance().getTabWidget().setVisibility(View.GONE);
			listContainer.setVisibility(View.GONE);
			
			findViewById(R.id.linearLayout2).setVisibility(View.GONE);
		} else {
			TabActivityPlayTube.getInstance().getTabWidget().setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.VISIBLE);
			
			findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
			
		}
	}

	/**
	 * Removes the playlist fragment and clears playlistOpen so openPlaylist can run again.
	 */
	public void backClick(View v) {
		if (playlistOpen) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.setCustomAnimations(R.animator.slide_right, R.animator.slide_left);
			ft.remove(playlistFragment);
			ft.commit();
			
			playlistOpen = false;
		}
	}
	
	public void setFullPlaylistShown(boolean isShown) {
		fullPlaylistShown = isShown;
	}

	/**
	 * Returns the screen to the saved history. It cancels suggestions, drops the cached-video row
	 * and the paging listener, removes the footer and shows the tab bar, list container and banner
	 * row.
	 */
	public void ensureContent() {
		if (suggestTask != null) {
			suggestTask.cancel(true);
		}

		selectedVideo = null;
		showingHistory = true;
		searchListView.setOnScrollListener(null);
		
		emptyView.setText(R.string.search_empty);
		
		currentItems = new ArrayList<String>();
		
		if (searchHistory.size() > 0) {
			// currentItems points at the same list as searchHistory. saveSearchHistory adds to a
			// copy, so the rows on screen do not change under the adapter.
			currentItems = searchHistory;
			
			historyAdapter = new HistoryAdapter(activity, R.layout.row_clean, currentItems);
			activity.setListAdapter(historyAdapter);
		} else {
			historyAdapter = new HistoryAdapter(activity, R.layout.row_clean, currentItems);
			activity.setListAdapter(historyAdapter);
		}
		
		try {
			removeFooter();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		TabActivityPlayTube.getInstance().getTabWidget().setVisibility(View.VISIBLE);
		listContainer.setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only one footer is ever attached, so removing footerView clears it.
	 */
	private synchronized void removeFooter() {
		if (activity.getListView().getFooterViewsCount() > 0) {
			activity.getListView().removeFooterView(footerView);
		}
	}

	/**
	 * Inflates a footer only when none is attached. footerView keeps that instance so removeFooter
	 * can find it.
	 */
	private void addFooter() {
		if (activity.getListView().getFooterViewsCount() == 0) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.more_videos_footer, null);
			activity.getListView().addFooterView(footerView);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title window feature must be requested before setContentView. initPrefs runs
		// before initViews because loading the history needs prefs and xstream. The startup task
		// runs last, once the views exist.
		super.onCreate(savedInstanceState);

		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.search);

		initPrefs();
		
		initHandlers();

		initViews();
		
		new StartupTask().execute();
	}

	private void initViews() {
		// Created with the views and kept for the life of this activity.
		suggestionCache = new HashMap<String, ArrayList<String>>();
		
		listContainer = (LinearLayout) findViewById(R.id.linearLayout22);
		sortGroup = (SegmentedRadioGroup) findViewById(R.id.segment_text);
		sortGroup.setOnCheckedChangeListener(this);
		
		searchListView = getListView();
		searchListView.setTextFilterEnabled(true);
		searchListView.setItemsCanFocus(false);
		searchListView.setCacheColorHint(Color.TRANSPARENT);
		
		emptyView = (TextView) findViewById(android.R.id.empty);

		searchListView.setEmptyView(emptyView);

		searchListView.setDividerHeight(2);

		// Hides the keyboard when scrolling starts. The paging listener replaces it, and
		// performSearch and ensureContent set the listener to null, after which scrolling no
		// longer hides the keyboard.
		searchListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Hide keyboard
				InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);

				inputManager.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});

		emptyView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Posted so focus and the keyboard request run after the current click has been
				// handled.
				searchEdit.post(new Runnable() {
					@Override
					public void run() {
						searchEdit.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(searchEdit,
								InputMethodManager.SHOW_IMPLICIT);
					}
				});

			}
		});

		loadSearchHistory();
		
		// Same adapter setup as ensureContent, using the history just loaded.
		if (searchHistory.size() > 0) {
			currentItems = searchHistory;
			
			historyAdapter = new HistoryAdapter(activity, R.layout.row_clean, currentItems);
			activity.setListAdapter(historyAdapter);
		} else {
			currentItems = new ArrayList<String>();
			historyAdapter = new HistoryAdapter(activity, R.layout.row_clean, currentItems);
			activity.setListAdapter(historyAdapter);
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		searchEdit = (SearchEditText) findViewById(R.id.editTextSearchYoutube);
		searchEdit.setActivity(this);
		
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The keyboard search action goes through the same path as a tap on row 0,
					// with textRequestId marking it as typed text.
					onListItemClick(getListView(), getCurrentFocus(), 0, textRequestId);

					handled = true;
				}

				return handled;
			}
		});

		registerForContextMenu(searchListView);

	}

	/**
	 * prefs is TabActivityPlayTube's shared preferences, which must be set before this activity is
	 * created. XStream denies every type, then allows null, ArrayList and String.
	 */
	private void initPrefs() {
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		defaultPrefsEditor = defaultPrefs.edit();
		
		prefs = TabActivityPlayTube.preferences;

	    xstream = new XStream(new DomDriver());
	    xstream.addPermission(NoTypePermission.NONE);
	    xstream.addPermission(NullPermission.NULL);
	    xstream.allowTypes(new Class[] { ArrayList.class, String.class });
		
		// The migration writes XML, so it runs after XStream is configured.
		migrateLegacySearch();
	}
	
	private void initHandlers() {
		// Created on the UI thread in onCreate, so messages are handled there and runOnUiThread
		// runs its block at once.
		clearSearchHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();

				if (bundle.getBoolean("clearSearch") == true) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							// A new empty list replaces the history. The ***222*** value makes
							// saveSearchHistory write the current list without adding a term, so
							// preferences and the file are emptied too.
							searchHistory = new ArrayList<String>();
							currentItems = searchHistory; 
							
							saveSearchHistory("***222***");

							// The list is redrawn only while history rows are showing.
							if (showingHistory) {
								historyAdapter = new HistoryAdapter(activity, R.layout.row_clean, currentItems);
								activity.setListAdapter(historyAdapter);
							}
						}
					});

				}
			}

		};
		
		playExternalHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();

				if (bundle.getBoolean("playExternal") == true) {
					handlePlayExternal();
				}
			}

		};
	}
	
	/**
	 * Acts only when PlaybackManager's dirty flag is set, and clears it first so repeated messages
	 * act once. The current streaming player is stopped and released before the lookup. The value
	 * from getPlaylistTitle is used as the video id.
	 */
	private void handlePlayExternal() {
		
		
		if (PlaybackManager.getInstance().dirty) {
			PlaybackManager.getInstance().dirty = false;

			try {

				if (PlaybackManager.getInstance().getNowPlayingActivity() != null && PlaybackManager.getInstance().getNowPlayingActivity().streamingPlayer != null) {
					PlaybackManager.getInstance().getNowPlayingActivity().streamingPlayer.stopVideo();
					PlaybackManager.getInstance().getNowPlayingActivity().streamingPlayer.release();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			new VideoLookupTask().execute(PlaybackManager.getInstance().getPlaylistTitle());

		}
	}
	
	/**
	 * Fetches the feed entry for one video id, builds a single YoutubeVideo and plays it with
	 * PlayVideoTask. It replaces videos with that one entry.
	 */
	private class VideoLookupTask extends AsyncTask<String, Void, Void> {
		
		boolean succeeded = false;

		@Override
		protected void onCancelled() {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			
		}
		
		protected Void fetchVideo(String... params) {
		
			try {
				
				String id = params[0];
				
				videos = new ArrayList<YoutubeVideo>();
				
				String feedUrl = String.format("https://gdata.youtube.com/feeds/api/videos/%s?v=2", id).replace(" ", "+");
											
				try {
					HttpClient client = new DefaultHttpClient();

					HttpGet get = new HttpGet(feedUrl);

					HttpResponse responseGet = client.execute(get);

					HttpEntity resEntity = responseGet.getEntity();

					String xmlString = EntityUtils.toString(resEntity);
					
					// Get title
					Pattern pattern = Pattern.compile("(?i)(<title>)(.+?)(</title>)");
					
					Matcher matcher = pattern.matcher(xmlString);
					
					String videoTitle = null;
					
					// The first <title> match is taken, unlike the list parsers, which skip it.
					if (matcher.find()) {
						String match = matcher.group();

						videoTitle = match.replace("<title>", "").replace("</title>", "").replace("&amp;", "&");
					}	
					
					// Get author
					pattern = Pattern.compile("(?i)(<author><name>)(.+?)(</name>)");
					
					matcher = pattern.matcher(xmlString);
					
					String videoAuthor = null;
					
					// Author, duration and view count keep the last match found.
					while (matcher.find()) {
						String match = matcher.group();

						videoAuthor = match.replace("<author><name>", "").replace("</author>", "").replace("</name>", "");
					}	
					
					// Get duration
					pattern = Pattern.compile("(?i)(<yt:duration seconds=')(.+?)('/>)");
					
					matcher = pattern.matcher(xmlString);
					
					String videoDuration = null;
					
					while (matcher.find()) {
						String match = matcher.group();

						videoDuration = match.replace("<yt:duration seconds='", "").replace("'/>", "");
					}
					
					// Get viewCount					
					pattern = Pattern.compile("(?i)(viewCount=')(.+?)('/>)");
					
					matcher = pattern.matcher(xmlString);
					
					String videoViewCount = null;
					
					while (matcher.find()) {
						String match = matcher.group();

						videoViewCount = match.replace("viewCount='", "").replace("'/>", "");
					}
					
					// The id is wrapped in the same link format that WebSearchTask builds.
					String videoLink = String.format("http://www.youtube.com/watch?v=%s&amp;feature=youtube_gdata", id);
				
					try {
						YoutubeVideo video = new YoutubeVideo(videoTitle, videoLink, videoAuthor, videoDuration, videoViewCount);
						
						
						if (PlaybackManager.getInstance().isVideoCachedById(video.id)) {
							video.SetCached(true);
						}
						
						videos.add(video);
					} catch (Exception ex) {

					}

					succeeded = true;
				} catch (Exception ex) {
				}

			} catch (Exception ex) {
			}

			return null;
		}

		protected void showVideo(Void result) {
			
			try {
				progressBar.setVisibility(View.INVISIBLE);

				if (succeeded) {
					// succeeded can be true while videos is empty, if building the video failed.
					// get(0) then throws and the empty catch drops it.
					new PlayVideoTask().execute(videos.get(0));
				} 
				
			} catch (Exception ex) {
			}
			
			
		}
		
		@Override
		protected Void doInBackground(String... params) {
			return fetchVideo(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showVideo(result);
		}
		
		
	}
	
	/**
	 * Builds the banner manager off the UI thread. Back on the UI thread, and only with a network,
	 * it starts the ad library, refreshes the banner and shows the update, alert and custom
	 * message dialogs in that order.
	 */
	private class StartupTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onCancelled() {
		
		}
		
		@Override
		protected void onPreExecute() {
		
			
		}
		
		protected Void initAdBanner(Void... params) {
			try {
				bannerManager = new BannerAdManager((LinearLayout) findViewById(R.id.linearLayout2), activity, true);	
			} catch (Exception ex) {
				
				
			}
			
			return null;
		}
		
		protected void onStartupDone(Void result) {
			if (isNetworkAvailable()) {
				com.appbrain.AppBrain.init(activity);
								
				bannerManager.refreshAd();
				
				checkForUpdate();
			
				showAlertMessage();
				
				showCustomMessage();
			}
		}

		/**
		 * Shown only when both a title and a URL are set. OK opens the URL, and both buttons close
		 * the dialog.
		 */
		private void showCustomMessage() {
			try {
				
				if (CustomMessage.MESSAGE_TITLE != null && CustomMessage.MESSAGE_URL != null) {
					final Dialog dialog = new Dialog(activity);

					dialog.setContentView(R.layout.dialog_update);

					if (CustomMessage.MESSAGE_TITLE != null) {
						dialog.setTitle(CustomMessage.MESSAGE_TITLE);
					} else {
						dialog.setTitle("Update Available");
					}

					TextView text = (TextView) dialog.findViewById(R.id.text);

					if (CustomMessage.MESSAGE_DISC != null) {
						text.setText(CustomMessage.MESSAGE_DISC);
					} 

					ImageView image = (ImageView) dialog.findViewById(R.id.image);

					try {
						if (CustomMessage.MESSAGE_IMG != null) {
							image.setImageDrawable(null);

							image.setTag(CustomMessage.MESSAGE_IMG);
							new ImageLoader(activity).displayImage(CustomMessage.MESSAGE_IMG, activity, image);
						}
					} catch (Exception ex) {
					}

					Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
					dialogButtonCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							dialog.dismiss();
						}
					});

					Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);

					if (CustomMessage.MESSAGE_BUTTON != null) {
						dialogButtonOK.setText(CustomMessage.MESSAGE_BUTTON);
					}

					dialogButtonOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {

								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CustomMessage.MESSAGE_URL)));
							} catch (Exception ex) {

							}

							dialog.dismiss();
						}
					});

					dialog.show();
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Shown only when both a title and a text are set; its single button just closes it.
		 */
		private void showAlertMessage() {
			try {
				if (MessageInfo.DialogDesc != null && MessageInfo.DialogTitle != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(MessageInfo.DialogTitle);
					builder.setMessage(MessageInfo.DialogDesc);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
				
						}
					});

					builder.setIcon(R.drawable.ic_launcher);
					builder.show();
				} 
			} catch (Exception ex) {
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return initAdBanner(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onStartupDone(result);
		}
		
		
	}


	/**
	 * With the playlist fragment open, the choice goes to that fragment. Otherwise the item id is
	 * the index from search_long_press_array: 0 opens add-to-playlist for that row, 1 adds a
	 * favourite that is not one yet, and 2 removes the video from PlaybackManager. info.position
	 * indexes videos directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		
		final int selectedId = item.getItemId();

		if (playlistOpen) {
			playlistFragment.handleContextItem(item, this);
		} else {
			switch (selectedId) {
				case 0:

					try {
						// fullPlaylistShown keeps a second AddToPlaylistFragment from being added
						// while one is open.
						if (!fullPlaylistShown) {
							fullPlaylistShown = true;
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	
							ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
							addToPlaylistFragment = new AddToPlaylistFragment();
							addToPlaylistFragment.setVideo(videos.get(info.position));
							ft.add(R.id.full_playlist_fragment_history, addToPlaylistFragment);
							ft.addToBackStack(null);
							ft.commit();	
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					break;
					
				case 1:
	
					YoutubeVideo selectedVideo = videos.get(info.position);
	
					if (!selectedVideo.IsFavorite()) {
						TabActivityPlayTube.getInstance().updateBadge(true);
	
						FavoriteManager.getInstance().addFavorite(selectedVideo);
					}
	
					break;
	
				case 2:
					PlaybackManager.getInstance().removeVideo(videos.get(info.position));
	
					videoAdapter.notifyDataSetChanged();
				default:
					break;
			}
		}

		return true;
	}

	/**
	 * Hides the keyboard and sets the new mode. Only the video modes keep a long-press menu. While
	 * results are on screen, the last tapped search is run again with the stored index and id
	 * under the new mode.
	 */
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
		
		
		if (radioGroup == sortGroup) {
			if (radioButtonId == R.id.button_relevance) {
				sortMode = SortMode.RELEVANCE;
				registerForContextMenu(searchListView);
			} else if (radioButtonId == R.id.button_published) {
				sortMode = SortMode.PUBLISHED;
				registerForContextMenu(searchListView);
			} else if (radioButtonId == R.id.button_viewcount) {
				sortMode = SortMode.VIEW_COUNT;
				registerForContextMenu(searchListView);
			} else if (radioButtonId == R.id.button_playlists) {
				sortMode = SortMode.PLAYLISTS;
				unregisterForContextMenu(searchListView);
			} else if (radioButtonId == R.id.button_channels) {
				sortMode = SortMode.CHANNELS;
				unregisterForContextMenu(searchListView);
			}
		
			if (!showingHistory) {
				if (SearchInfo.DEFAULT_SEARCH.equals("0")) {
					searchTask = new SearchTask().execute(lastItemIndex, lastItemId);
				} else {
					searchTask = new WebSearchTask().execute(lastItemIndex, lastItemId);
				}
			}
		}
	}
	
	/**
	 * PlaybackManager's callback, which may arrive off the UI thread, so the refresh is posted. It
	 * is skipped while string rows are showing.
	 */
	@Override
	public void onFinished() {
		if (!showingHistory) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	public boolean isFullPlaylistShown() {
		return fullPlaylistShown;
	}
	
	/**
	 * Back closes the topmost layer in this order: settings, add-to-playlist, playlist, then
	 * results back to history. Only from history does it offer the exit choices.
	 */
	@Override
	public void onBackPressed() {
		if (settingsOpen) {
			
			try {
				// Set false when settings close and true when onKeyUp opens them.
				PlaybackManager.getInstance().autoPlay = false;
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				ft.remove(settingsFragment);
				ft.commit();

				settingsOpen = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}	
		} else if (fullPlaylistShown) {
			
			try {
				if (playlistOpen) {
					// When both fragments are open, the playlist fragment handles the
					// add-to-playlist layer.
					playlistFragment.showAddToPlaylistFragment(this);
				} else {
					fullPlaylistShown = false;
						
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
					ft.remove(addToPlaylistFragment);
					ft.commit();
				}
			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (playlistOpen) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.setCustomAnimations(R.animator.slide_right, R.animator.slide_left);
			ft.remove(playlistFragment);
			ft.commit();
			playlistOpen = false;
		} else if (!showingHistory) {
			// Cancels the running search and returns to history with an empty search box.
			showingHistory = true;
			activity.getListView().setOnScrollListener(null);
			
			searchTask.cancel(true);

			ensureContent();

			searchEdit.setText("");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getString(R.string.exit_desc));
			builder.setIcon(R.drawable.ic_launcher);
			
		    builder.setItems(getResources().getStringArray(R.array.exit_array), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				        case 0:
				        	try {
				        		// With no current video this call throws, and the catch sends the
				        		// user to the home screen instead of the now-playing tab.
				        		PlaybackManager.getInstance().getCurrentVideo().GetCached();

					        	PlaybackManager.getInstance().setPaused(true);
					        	TabActivityPlayTube.findTabHost().setCurrentTabByTag(getString(R.string.tab_nowplaying));		        	
				        	} catch (Exception ex) {
		
				        		startActivity(new Intent()
				        		.setAction(Intent.ACTION_MAIN)
				        	    .addCategory(Intent.CATEGORY_HOME));
				        	}
				        	
				        	break;
				        case 1:
				        	
				        	// The second exit choice leaves the app through showAdOrOffer.
				        	showAdOrOffer();
				        	
				        	break;
				    }
				}
			});
		    
		    builder.create().show();
			
		}
	}
	
	 @Override
	 protected void onNewIntent(Intent intent) {
	      super.onNewIntent(intent);
	      // Stores the new intent so that later getIntent calls return it.
	      this.setIntent(intent);

	    }

	/**
	 * The menu key opens the settings fragment, or closes it through onBackPressed when it is
	 * open. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:

				try {

					if (!settingsOpen) {
						settingsOpen = true;
						PlaybackManager.getInstance().autoPlay = true;
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

						ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
						settingsFragment = new UserSettingActivity();
						ft.add(R.id.settings_fragment, settingsFragment);
						ft.addToBackStack(null);
						ft.commit();
					} else {
						onBackPressed();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			default:
				handled = super.onKeyUp(keyCode, event);
				break;
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Called on each pause of the activity, matching VunglePub.onResume in onResume.
		VunglePub.onPause();
		
		// Stops playback callbacks while paused; onResume adds the listener back.
		PlaybackManager.getInstance().removeListener(this);

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

		if (settingsOpen) {
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				ft.remove(settingsFragment);
				// Allows the commit even if the state has already been saved, which a plain commit
				// would reject with an exception.
				ft.commitAllowingStateLoss();

				settingsOpen = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		

	}

	@Override
	public void onResume() {
		

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
		
		// Added before super.onResume, mirroring the removal in onPause.
		PlaybackManager.getInstance().addListener(this);
		
		super.onResume();
		
		VunglePub.onResume();
		
		try {
			// Result rows are refreshed, as playback may have changed while paused. Any error,
			// such as a null adapter, is ignored.
			if (!showingHistory) {
				videoAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			
		}

		updateBannerVisibility();

	}
	
	/**
	 * Hides the banner row while there is no network and shows it otherwise.
	 */
	private void updateBannerVisibility() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout2);
		
		if (!TabActivityPlayTube.isNetworkAvailable(activity)) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		// The menu appears only for result rows that are not ads. Each item's id and order equal
		// its index in the string array, which onContextItemSelected switches on.
		if (!showingHistory && videos.size() > info.position && !videos.get(info.position).id.equals("SHOW_ADS")) {
			menu.setHeaderTitle(videos.get(info.position).GetTitle());
			String[] menuItems = getResources().getStringArray(R.array.search_long_press_array);
		
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	
		
	}
	

	/**
	 * Shows string rows plus at most one cached-video row at position 0, using two view types so
	 * recycled rows keep the right layout.
	 */
	private class HistoryAdapter extends ArrayAdapter<String> {
		
		private static final int TYPE_HINT = 0;
		private static final int TYPE_VIDEO = 1;
		/**
		 * getViewTypeCount must exceed the largest type value, so with types 0 and 1 it returns 2.
		 */
		private static final int TYPE_MAX_COUNT = TYPE_VIDEO + 1;

		// Holder of the single video row, set when that row is inflated
		ViewHolder holder;

		/**
		 * Hides the activity's videos field and holds zero or one cached video.
		 */
		private ArrayList<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();
		/**
		 * Integer positions that show the video layout. Only 0 is ever added.
		 */
		private TreeSet videoPositions = new TreeSet();
		
		
		private ArrayList<String> items;
		public ImageLoader imageLoader;
		
		public HistoryAdapter(Context context, int textViewResourceId,
				ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			
			this.items = objects;
			
			// Each adapter builds its own image loader on the application context.
			imageLoader = new ImageLoader(activity.getApplicationContext());
			}
		
		public void clearVideos() {
			
			if (videos != null) {
				videos.clear();
				videoPositions.clear();
				
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Replaces any earlier video, so there is still at most one video row, at position 0.
		 */
		public void setVideo(YoutubeVideo video) {
			videos = new ArrayList<YoutubeVideo>();
			videos.add(video);
			
			videoPositions.add(0);
			
			notifyDataSetChanged();
		}
		
		/** The cached video row, when set, comes before all of the items. */
		@Override
		public int getCount() {
			return items.size() + videos.size();
		}

		@Override
		public String getItem(int position) {
			// With a video row, every string moves down one. Example: position 3 returns
			// items.get(2).
			return videos.size() == 1 ? (position == 0 ? videos.get(0).title : items.get(position - 1)) : items.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			return videoPositions.contains(position) ? TYPE_VIDEO : TYPE_HINT;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			int type = getItemViewType(position);

			// A view is inflated only when none is recycled, and recycling follows the view type.
			if (v == null) {
				switch (type) {
					case TYPE_VIDEO:
						LayoutInflater inflater = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

						v = inflater.inflate(R.layout.row_video_search, null);
						
						holder = new ViewHolder();
						holder.titleView = (TextView) v.findViewById(R.id.toptext);
						holder.authorView = (TextView) v.findViewById(R.id.bottmtext);
						holder.durationView = (TextView) v.findViewById(R.id.durationtext);
						holder.viewCountView = (TextView) v.findViewById(R.id.textViewViewCounter);
						holder.viewsView = (TextView) v.findViewById(R.id.textViewView);
						holder.thumbnail = (ImageView) v.findViewById(R.id.icon_fav);
						holder.cachedView = (TextView) v.findViewById(R.id.textViewCached);

						break;
					case TYPE_HINT:
						inflater = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

						v = inflater.inflate(R.layout.row_clean, null);
						
						break;
				}
			}
			
			switch (type) {
				case TYPE_VIDEO:
					// Valid because the video type is only used at position 0.
					YoutubeVideo video = videos.get(position);
					if (video != null) {
						holder.titleView.setText(video.GetTitle());
						holder.authorView.setText(video.GetAuthor());
						holder.durationView.setText(video.duration);
						holder.viewCountView.setText(video.viewCounter);
						
						holder.authorView.setVisibility(View.VISIBLE);
						holder.durationView.setVisibility(View.VISIBLE);
						
						
						if (video.viewCounter != null) {
							if (video.viewCounter.equalsIgnoreCase("")) {
								holder.viewsView.setVisibility(View.INVISIBLE);
							} else {
								holder.viewsView.setVisibility(View.VISIBLE);
							}
						} else {
							holder.viewsView.setVisibility(View.INVISIBLE);
						}
						
						// The cached label is hidden, then shown only for a cached video.
						holder.cachedView.setVisibility(View.GONE);
						
						if (!videos.get(position).GetCached()) {
							holder.cachedView.setVisibility(View.GONE);
						} else {
							holder.cachedView.setVisibility(View.VISIBLE);
						}
					
						// The thumbnail is tagged with the URL being loaded into it.
						holder.thumbnail.setTag(video.GetImageUrl());
						
						
						imageLoader.displayImage(video.GetImageUrl(), activity, holder.thumbnail);

						}	
					break;
				case TYPE_HINT:
						
					String item;
					
					// The same one-row shift as getItem.
					if (videos.size() == 1) {
						item = items.get(position - 1);
					} else {
						item = items.get(position);
					}
					
					if (item != null) {
						TextView textView = (TextView) v.findViewById(R.id.label);

						if (textView != null) {
							textView.setText(item);
						}
					}
					break;
			}
			
			return v;
		}
		
		public class ViewHolder {

			private TextView titleView;
			private TextView authorView;
			private TextView viewsView;
			private TextView durationView;
			private TextView viewCountView;
			private ImageView thumbnail;
			private TextView cachedView;
			
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

	}
	
	/**
	 * Shows the update dialog only when the published code, parsed as an integer, is greater than
	 * the installed versionCode. A missing or non-numeric value throws and no dialog appears.
	 */
	private void checkForUpdate() {
		try {
			int currentCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;

			int updateCode = Integer.parseInt(UpdateInfo.VersionCode);
				
			if (updateCode > currentCode) {
				 
				final Dialog dialog = new Dialog(activity);
		 
				dialog.setContentView(R.layout.dialog_update);
				dialog.setTitle("Update Available");
		 
				// set the custom dialog text
				TextView text = (TextView) dialog.findViewById(R.id.text);
				text.setText(UpdateInfo.DialogDesc);
		 
				Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
				// if button is clicked, close the custom dialog
				dialogButtonCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});
		 
				Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
				dialogButtonOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {	
							
							// A URL that cannot be opened is ignored and the dialog still closes.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateInfo.VersionUrl)));
						} catch (Exception ex) {
							
						}
						
						dialog.dismiss();
					}
				});
		 
				dialog.show();
			}
			
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Picks the exit path. When AppUtils reports an ad is due, switch "0" shows an interstitial
	 * and exits at once, and "1" hides the tabs, stops playback and exits when the offer wall
	 * confirms. Any other switch value neither shows an ad nor exits. When no ad is due, it exits
	 * directly.
	 */
	private void showAdOrOffer() {
		try {
			
			if (AppUtils.isAppBrainDue(this)) {
				if (BannerAdManager.exitAdSwitch.equals("0")) {
					com.appbrain.AppBrain.getAds().showInterstitial(
							activity);
					
					TabActivityPlayTube.exitApp(this);
					
				} else if (BannerAdManager.exitAdSwitch.equals("1")) {
				
					TabActivityPlayTube.getInstance().getTabWidget().setVisibility(View.GONE);
					
					AppUtils.stopPlayback();
					
					MobileCore.showOfferWall(this, new CallbackResponse() {
						@Override
						public void onConfirmation(TYPE arg0) 
						{        
							TabActivityPlayTube.exitApp(activity);
						}
					}); 
					
				} 
			} else {
				TabActivityPlayTube.exitApp(this);
			}
			
			
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Reads the XML from preferences first and from the file under appDir when preferences hold
	 * none. Any failure, including a type rejected by XStream, leaves the history as it was, an
	 * empty list on first load.
	 */
	private void loadSearchHistory() {
		
		try {
			
			// Load from pref
			String prefResult = prefs.getString("m_ArrayListSearchHistory", "");
			
			if (!prefResult.equals("")) {
				searchHistory = (ArrayList<String>)xstream.fromXML(prefResult);
			} else {
				String result = AppUtils.readFileText(appDir + searchXmlPath);
				
				if (!result.equals("")) {
					searchHistory = (ArrayList<String>)xstream.fromXML(result);
				}
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	/**
	 * Puts a non-empty term at the front unless it already is the first entry. Repeats further
	 * down are kept: history [b, a] and term a give [a, b, a]. On any change it writes the XML to
	 * preferences and the file.
	 */
	private void saveSearchHistory(String term) {
		try {
			boolean isChanged = false;

			if (term.equals("***222***")) {
					isChanged = true;
			} else if (!term.equals("") && (searchHistory.size() == 0 || !searchHistory.get(0).equals(term))) {
					// A new list, as the search tasks call this off the UI thread while the old
					// one may be on screen.
					searchHistory = new ArrayList<String>(searchHistory);
					searchHistory.add(0, term);
					isChanged = true;
			}
			
			if (isChanged) {
				prefsEditor = prefs.edit();
				// STORE IN PREFERENCES
			    String xml = xstream.toXML(searchHistory);
			    prefsEditor.putString("m_ArrayListSearchHistory", xml); 
			    // commit writes synchronously, on whatever thread called, which for searches is a
			    // background thread.
			    prefsEditor.commit();
	      
			    // STORE IN XML FILE
			    AppUtils.writeFileText(xml, appDir + searchXmlPath);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	
	/**
	 * Converts the serialized history once, and only when the XML file does not exist yet but the
	 * legacy file does. The converted flag is set only when the whole try ends without an
	 * exception, so a failed conversion is tried again on the next start.
	 */
	private void migrateLegacySearch() {
		Boolean didConvert = prefs.getBoolean("SearchConverted", false);
		
		if (!didConvert) {
			try {
				File searchFile = new File(appDir + searchXmlPath);
				
				if (!searchFile.exists()) {
					File old = new File(appDir, legacyFileName);
					
					if (old.exists()) {
						// CONVERT
						FileInputStream in = new FileInputStream(old);
						BufferedInputStream buffer = new BufferedInputStream(in);
						// Only ArrayList and String may be read from the legacy file. Any other
						// class throws InvalidClassException, which the outer catch reports,
						// leaving the flag unset.
						ObjectInput input = new ObjectInputStream (buffer) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								String name = desc.getName();
								if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())) {
									throw new InvalidClassException(name, "Unexpected class in search history");
								}
								return super.resolveClass(desc);
							}
						};
						
						searchHistory = (ArrayList<String>)input.readObject();
						
						prefsEditor = prefs.edit();
						// STORE IN PREFERENCES
					    String xml = xstream.toXML(searchHistory);
					    prefsEditor.putString("m_ArrayListSearchHistory", xml); 
					    prefsEditor.commit();
			      
					    // STORE IN XML FILE
					    AppUtils.writeFileText(xml, appDir + searchXmlPath);
					    
					    // The stream is closed only after a conversion that did not throw.
					    input.close();
					}
				}
				
				
				prefsEditor = prefs.edit();
				// Also set when no legacy file exists, so later starts skip the check.
				prefsEditor.putBoolean("SearchConverted", true).commit();	
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
