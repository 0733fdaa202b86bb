/*
 * Shows the videos of one YouTube playlist or channel uploads feed, fetched over HTTP. The setters
 * must run before the view is created. onCreateView builds the header from the title and counter
 * and starts LoadTask, which pages through the feed on a background thread. Results land in the
 * videos list, which the adapter, play, the context menu and the add button all share. The
 * add-to-playlist panel is toggled through ActivitySearch's full-playlist flag, and panel clicks
 * are forwarded to it through addToPlaylistClick.
 */
package com.belnoro.playtube2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaylistManager;
import com.belnoro.playback.VideoHistory;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * ActivitySearch's view of one playlist or channel result. It lists the videos of the result's
 * feed; a tap plays them from there, and they can be added to the user's playlists one at a time
 * (long press) or all at once (the add button).
 */
public class PlaylistFragment extends Fragment {

	/**
	 * A channel's uploads, by channel id. A playlist's videos come from
	 * TabActivityPlayTube.playlistFeedUrl.
	 */
	public static String channelFeedUrl = "https://gdata.youtube.com/feeds/api/users/%s/uploads?v=2";

	private ActivitySearch activity;
	private String playlistId;
	private String playlistTitle;
	/**
	 * Shown as given, in brackets after the title in the header.
	 */
	private String counter;
	/**
	 * CHANNELS selects the channel uploads URL; every other mode is treated as a playlist.
	 */
	private ActivitySearch.SortMode sortMode;

	/**
	 * Filled by LoadTask.onPostExecute. The list object itself never changes, so the adapter built
	 * over it keeps seeing new entries.
	 */
	private ArrayList<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();
	private VideoAdapter adapter;
	private ProgressBar progressBar;
	/**
	 * Set by the long-press add item and handed to the panel when it opens.
	 */
	private YoutubeVideo selectedVideo;
	/**
	 * Kept so the same instance can be removed when the panel is toggled closed, and so panel
	 * clicks can be forwarded to it.
	 */
	private AddToPlaylistFragment addToPlaylistFragment;

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public void setPlaylistTitle(String playlistTitle) {
		this.playlistTitle = playlistTitle;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public void setSortMode(ActivitySearch.SortMode sortMode) {
		this.sortMode = sortMode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (ActivitySearch) getActivity();
		View v = inflater.inflate(R.layout.playlist_fragment, container, false);

		((TextView) v.findViewById(R.id.grey_header)).setText(playlistTitle + " (" + counter + ")");
		progressBar = (ProgressBar) v.findViewById(R.id.playlist_progressbar);

		ListView listView = (ListView) v.findViewById(R.id.playlist_listview);
		adapter = new VideoAdapter(activity, videos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				play(position);
			}
		});
		// The menu's items come back through ActivitySearch.onContextItemSelected to
		// handleContextItem.
		registerForContextMenu(listView);

		// The task touches progressBar and adapter, so it starts only after both are assigned
		// above.
		new LoadTask().execute();
		return v;
	}

	private void play(int position) {
		YoutubeVideo video = videos.get(position);

		// Without a network, only videos already marked cached may play.
		if (!TabActivityPlayTube.isNetworkAvailable(activity) && !video.GetCached()) {
			Toast.makeText(activity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// Shuffle and repeat are reset, so the new queue plays in order from the tapped item.
		PlaybackManager.getInstance().setShuffle(false);
		VideoHistory.getInstance().addToHistory(video);
		PlaybackManager.getInstance().setRepeatMode(PlaybackManager.RepeatMode.NONE);
		PlaybackManager.getInstance().setCurrentVideo(video);
		// A copy is handed over, so later changes to this fragment's list do not alter the
		// playback queue.
		PlaybackManager.getInstance().setPlaylist(new ArrayList<YoutubeVideo>(videos), position);

		TabActivityPlayTube.findTabHost().setCurrentTabByTag(getString(R.string.tab_nowplaying));
		PlaybackManager.getInstance().playCurrentVideo();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		menu.setHeaderTitle(videos.get(info.position).GetTitle());
		String[] menuItems = getResources().getStringArray(R.array.playlists3_long_press_array);

		for (int i = 0; i < menuItems.length; i++) {
			// Each item's id and order equal its index in the string array, so the order of the
			// array decides what handleContextItem's case 0 and case 1 do.
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}

	/**
	 * Item 0 opens the add-to-playlist panel for the video, item 1 adds it to the favorites.
	 */
	public void handleContextItem(MenuItem item, ActivitySearch searchActivity) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		YoutubeVideo video = videos.get(info.position);

		switch (item.getItemId()) {
			case 0:
				selectedVideo = video;

				// While the panel is already open, item 0 only updates selectedVideo; the open
				// panel keeps the video it was given.
				if (!searchActivity.isFullPlaylistShown()) {
					showAddToPlaylistFragment(searchActivity);
				}
				break;
			case 1:
				// Videos already marked favorite are skipped, so the badge and the favorite list
				// are not bumped twice.
				if (!video.IsFavorite()) {
					TabActivityPlayTube.getInstance().updateBadge(true);
					FavoriteManager.getInstance().addFavorite(video);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the add-to-playlist panel for the selected video, or closes it when it is open.
	 */
	public void showAddToPlaylistFragment(ActivitySearch searchActivity) {
		FragmentTransaction ft = searchActivity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);

		// The activity's flag, not this fragment, decides whether this call opens or closes the
		// panel. Both branches flip it, so the next call does the opposite.
		if (searchActivity.isFullPlaylistShown()) {
			ft.remove(addToPlaylistFragment);
			searchActivity.setFullPlaylistShown(false);
		} else {
			// A fresh panel is built each time, so it lists the playlists as they are now.
			addToPlaylistFragment = new AddToPlaylistFragment();
			addToPlaylistFragment.setVideo(selectedVideo);
			ft.add(R.id.full_playlist_fragment_history, addToPlaylistFragment);
			searchActivity.setFullPlaylistShown(true);
		}

		ft.commit();
	}

	public void addToPlaylistClick(View view, ActivitySearch searchActivity) {
		// Forwards to the panel last opened; the field is set only by showAddToPlaylistFragment.
		addToPlaylistFragment.addToPlaylistClick(view, searchActivity);
	}

	/**
	 * The add button copies the listed videos into a new playlist of the user's named after the
	 * result; when that name is taken, the first free "name (n)" is used.
	 */
	public void onButtonClick(View view) {
		// Nothing is created for an empty list, which includes a list whose load has not finished
		// or has failed.
		if (videos.isEmpty()) {
			Toast.makeText(activity, getString(R.string.no_playlist_found), Toast.LENGTH_SHORT).show();
			return;
		}

		PlaylistManager manager = PlaylistManager.getInstance();
		String name = playlistTitle;

		// The names are re-read on each pass. For example, with "Mix" and "Mix (1)" taken, n=1
		// tries "Mix (1)", and n=2 gives the free "Mix (2)".
		for (int n = 1; manager.getPlaylistNames().contains(name); n++) {
			name = playlistTitle + " (" + n + ")";
		}

		manager.createPlaylist(name);

		for (YoutubeVideo video : videos) {
			// Videos go in list order, and a single save follows after all the adds.
			manager.addVideoToPlaylist(name, video);
		}

		manager.savePlaylists();
		Toast.makeText(activity, getString(R.string.dialogTitle_addToPlaylist) + ": " + name, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the feed page by page from start-index 1 until the feed's totalResults is reached or a
	 * page has no entries. Entries are parsed the way ActivitySearch parses search results.
	 */
	private ArrayList<YoutubeVideo> fetchVideos() throws Exception {
		ArrayList<YoutubeVideo> result = new ArrayList<YoutubeVideo>();
		String feedUrl;

		// Both URLs already carry a query string, which is why start-index is joined with "&"
		// below.
		if (sortMode == ActivitySearch.SortMode.CHANNELS) {
			feedUrl = String.format(channelFeedUrl, playlistId);
		} else {
			feedUrl = TabActivityPlayTube.playlistFeedUrl + playlistId + "?v=2";
		}

		int totalResults = 0;

		do {
			// start-index is 1-based and follows what has been collected, so after a first page of
			// 25 entries the next request starts at 26.
			HttpGet get = new HttpGet(feedUrl + "&start-index=" + (result.size() + 1));
			String xmlString = EntityUtils.toString(new DefaultHttpClient().execute(get).getEntity());

			Matcher matcher = Pattern.compile("(?i)<openSearch:totalResults>(.+?)</openSearch:totalResults>").matcher(xmlString);
			// A missing tag gives 0, so the loop ends after this page. A non-numeric value throws,
			// which LoadTask reports as a network error.
			totalResults = matcher.find() ? Integer.valueOf(matcher.group(1)) : 0;

			ArrayList<String> titles = new ArrayList<String>();
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<String> authors = new ArrayList<String>();
			ArrayList<String> durations = new ArrayList<String>();
			ArrayList<String> viewCounters = new ArrayList<String>();

			activity.parseBasicFeed(titles, ids, authors, durations, viewCounters, xmlString);

			// A page with no entries ends paging even if totalResults claims more, so a short feed
			// cannot loop forever.
			if (authors.isEmpty()) {
				break;
			}

			for (int i = 0; i < authors.size(); i++) {
				// A missing view count defaults to "0". The other lists are indexed as if they are
				// as long as authors.
				String viewCount = (viewCounters.size() > i) ? viewCounters.get(i) : "0";
				YoutubeVideo video = new YoutubeVideo(titles.get(i), ids.get(i), authors.get(i), durations.get(i), viewCount);

				// The cached mark is what lets play allow this video without a network.
				if (PlaybackManager.getInstance().isVideoCachedById(video.id)) {
					video.SetCached(true);
				}

				result.add(video);
			}
		} while (result.size() < totalResults);

		return result;
	}

	private class LoadTask extends AsyncTask<Void, Void, ArrayList<YoutubeVideo>> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<YoutubeVideo> doInBackground(Void... params) {
			try {
				// Any failure, whether in the network or in parsing, returns null, which
				// onPostExecute turns into the network error toast.
				return fetchVideos();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<YoutubeVideo> result) {
			progressBar.setVisibility(View.GONE);

			if (result == null) {
				Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			} else {
				// Results are appended to the shared list, and the adapter is told to redraw.
				videos.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
