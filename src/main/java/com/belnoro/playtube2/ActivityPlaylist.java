/*
 * Shows one of two states in the same list view, chosen by openName: the playlist names, or the
 * rows of one open playlist. onRowClick, the context menu and the header button all branch on
 * openName. Each reads positions against the adapter that state set, so rows and getPlaylistNames
 * must stay in step with what is shown. play starts playback by loading PlaybackManager's queue in
 * the order setShuffle needs, then switches to the now-playing tab. Two fragment panels, settings
 * and add-to-playlist, each have a shown flag that decides what back and the menu key do.
 */
package com.belnoro.playtube2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaylistManager;
import com.belnoro.playback.PlaylistStore;
import com.belnoro.playback.VideoHistory;
import com.belnoro.utlis.AppUtils;

import java.util.ArrayList;

/**
 * The Playlist tab. It lists the user's playlists with their video counts, and a tap opens one.
 * An open playlist's videos play from the tapped row, or shuffled from the shuffle row on top.
 * A long press on a playlist plays, renames or deletes it; on a video it adds the video to
 * another playlist or the favorites, or removes it from this playlist.
 */
public class ActivityPlaylist extends FragmentActivity {

	/**
	 * The settings screen sends "youtube_logout" here to end the YouTube session. The handler is
	 * made with the class, so the message is taken even when this tab was never opened.
	 */
	public static Handler playlistHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message carries a Bundle flag; any other message is ignored.
			if (msg.getData().getBoolean("youtube_logout")) {
				PlaylistStore.accessToken = null;
			}
		}
	};

	/**
	 * Kept as a field for anonymous listeners, where this would mean the listener.
	 */
	private ActivityPlaylist activity = this;
	private ListView listView;
	private TextView titleView;
	private Button headerButton;

	/** The open playlist, or null while the playlists are listed. */
	private String openName = null;
	/** The open playlist's rows: a shuffle row first when it holds two videos or more. */
	private ArrayList<YoutubeVideo> rows;

	private AddToPlaylistFragment addToPlaylistFragment;
	private boolean addToPlaylistShown = false;
	private UserSettingActivity settingsFragment;
	/**
	 * Each flag is true while its fragment is added; the flags stop a second copy being added and
	 * decide what back closes.
	 */
	private boolean settingsShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist1);

		titleView = (TextView) findViewById(R.id.playlist1);
		headerButton = (Button) findViewById(R.id.buttonAdd);
		listView = (ListView) findViewById(R.id.ListViewPlaylist);
		// The placeholder shows whenever the adapter has no rows.
		listView.setEmptyView(findViewById(android.R.id.empty));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				onRowClick(position);
			}
		});
		// Long presses reach onCreateContextMenu through this registration.
		registerForContextMenu(listView);

		// The header button adds a playlist while the playlists are listed, and goes back to
		// them while one is open.
		headerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (openName == null) {
					showNameDialog(null, 0);
				} else {
					showPlaylists();
				}
			}
		});

		// The banner loads once per creation; onResume only shows or hides its container.
		BannerAdManager bannerManager = new BannerAdManager((LinearLayout) findViewById(R.id.linearLayout2), activity, false);
		bannerManager.refreshAd();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Drawn on every resume, as other tabs may have added videos since.
		if (openName == null) {
			showPlaylists();
		} else {
			showPlaylist(openName);
		}

		// The banner area is hidden while there is no network.
		findViewById(R.id.linearLayout2).setVisibility(TabActivityPlayTube.isNetworkAvailable(activity) ? View.VISIBLE : View.GONE);
	}

	private void showPlaylists() {
		// Cleared first so clicks and menus read positions against the names.
		openName = null;
		titleView.setText(R.string.title_playlist);
		headerButton.setText(R.string.button_add);

		// The adapter shows this same list, so getView reads each count by position from it.
		final ArrayList<String> names = PlaylistManager.getInstance().getPlaylistNames();
		listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.row_playlist, R.id.toptext, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView fills toptext with the name; the count goes in the second text.
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.bottmtext)).setText(
						PlaylistManager.getInstance().getPlaylistVideoCount(names.get(position)) + " " + getString(R.string.shuffle_count_songs));
				return row;
			}
		});
	}

	private void showPlaylist(String name) {
		// A playlist deleted or renamed since then falls back to the list of playlists.
		if (PlaylistManager.getInstance().getPlaylistVideos(name) == null) {
			showPlaylists();
			return;
		}

		openName = name;
		titleView.setText(name);
		headerButton.setText(R.string.button_back);

		// A fresh copy each time, so the inserted shuffle row never enters the stored playlist.
		rows = videosOf(name);
		// Example: with 3 videos the rows are shuffle, v0, v1, v2; a single video gets no shuffle
		// row.
		if (rows.size() > 1) {
			rows.add(0, new YoutubeVideo(ActivityFavorite.shuffleTitle, "shuffle", "0", "0", "0"));
		}
		listView.setAdapter(new VideoAdapter(activity, rows));
	}

	/**
	 * A copy of the playlist's videos without shuffle rows, in their stored order.
	 */
	private ArrayList<YoutubeVideo> videosOf(String name) {
		ArrayList<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();

		for (YoutubeVideo video : PlaylistManager.getInstance().getPlaylistVideos(name)) {
			// Stored shuffle rows, matched by title, are left out.
			if (!video.GetTitle().equals(ActivityFavorite.shuffleTitle)) {
				videos.add(video);
			}
		}
		return videos;
	}

	private void onRowClick(int position) {
		if (openName == null) {
			showPlaylist(PlaylistManager.getInstance().getPlaylistNames().get(position));
		} else if (rows.get(position).GetTitle().equals(ActivityFavorite.shuffleTitle)) {
			// Shuffle passes index 0; setShuffle then moves that video to the front of a shuffled
			// queue.
			play(videosOf(openName), 0, true);
		} else {
			// The shuffle row shifts positions by one when present: tapping position 2 of shuffle,
			// v0, v1, v2 plays v1 at index 1.
			play(videosOf(openName), rows.size() > 1 ? position - 1 : position, false);
		}
	}

	/**
	 * Hands the videos to PlaybackManager from index on, in order or shuffled, and switches to the
	 * now playing tab.
	 */
	private void play(ArrayList<YoutubeVideo> videos, int index, boolean shuffle) {
		// An empty list starts nothing, which also keeps videos.get(index) from failing.
		if (videos.isEmpty()) {
			return;
		}

		YoutubeVideo video = videos.get(index);

		if (shuffle) {
			// The current video is set before setPlaylist and setShuffle, both of which look it up
			// to put it first.
			PlaybackManager.getInstance().setCurrentVideo(video);
			PlaybackManager.getInstance().setPlaylist(videos, index);
			PlaybackManager.getInstance().setShuffle(true);
		} else {
			// Turning shuffle off before setPlaylist keeps the queue in the given order and index;
			// repeat also resets to NONE. Only this path adds the video to the history.
			PlaybackManager.getInstance().setShuffle(false);
			PlaybackManager.getInstance().setRepeatMode(PlaybackManager.RepeatMode.NONE);
			PlaybackManager.getInstance().setCurrentVideo(video);
			VideoHistory.getInstance().addToHistory(video);
			PlaybackManager.getInstance().setPlaylist(videos, index);
		}

		// Switches to the now-playing tab and asks its screen to play; both shuffle icons are then
		// set to match the chosen mode.
		TabActivityPlayTube.findTabHost().setCurrentTabByTag(getString(R.string.tab_nowplaying));
		PlaybackManager.getInstance().playCurrentVideo();

		int icon = shuffle ? R.drawable.nowplaying_shuffleon : R.drawable.nowplaying_shuffleoff;
		// nowPlayingActivity must already exist here, as its buttons are used directly.
		PlaybackManager.getInstance().nowPlayingActivity.shuffleButton.setImageResource(icon);
		PlaybackManager.getInstance().nowPlayingActivity.shuffleButtonTop.setImageResource(icon);
	}

	/**
	 * Asks for a playlist name: a new playlist when origName is null, else a rename of origName.
	 * A name already taken changes nothing, as PlaylistManager leaves that playlist alone.
	 */
	private void showNameDialog(final String origName, final int index) {
		final EditText nameEdit = new EditText(activity);
		// Prefilled with the old name for a rename; null leaves the field empty.
		nameEdit.setText(origName);

		new AlertDialog.Builder(activity)
			.setTitle(origName == null ? getString(R.string.dialog_new_playlist) : origName)
			.setView(nameEdit)
			.setPositiveButton(getString(R.string.button_done), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Trimmed; an empty name changes nothing.
					String name = nameEdit.getText().toString().trim();

					if (!name.equals("")) {
						if (origName == null) {
							PlaylistManager.getInstance().createPlaylist(name);
						} else {
							// The list position goes along as the rename index.
							PlaylistManager.getInstance().renamePlaylist(origName, name, index);
						}
					}
					// The list redraws whether or not anything changed.
					showPlaylists();
				}
			})
			.setNegativeButton(getString(R.string.button_cancel), null)
			.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		String[] menuItems;

		// Names get a menu while the list is shown, and video rows while one is open; the shuffle
		// row gets none.
		if (openName == null) {
			menu.setHeaderTitle(PlaylistManager.getInstance().getPlaylistNames().get(info.position));
			menuItems = getResources().getStringArray(R.array.playlists_long_press_array);
		} else if (!rows.get(info.position).GetTitle().equals(ActivityFavorite.shuffleTitle)) {
			menu.setHeaderTitle(rows.get(info.position).GetTitle());
			menuItems = getResources().getStringArray(R.array.playlists2_long_press_array);
		} else {
			return;
		}

		// Item ids are the array indexes that onContextItemSelected switches on.
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		if (openName == null) {
			String name = PlaylistManager.getInstance().getPlaylistNames().get(info.position);

			switch (item.getItemId()) {
				case 0:
					// Plays from the first video in stored order, not shuffled.
					play(videosOf(name), 0, false);
					break;
				case 1:
					showNameDialog(name, info.position);
					break;
				case 2:
					PlaylistManager.getInstance().deletePlaylist(name);
					showPlaylists();
					break;
				default:
					break;
			}
		} else {
			// The shuffle row never gets here, as it has no menu.
			YoutubeVideo video = rows.get(info.position);

			switch (item.getItemId()) {
				case 0:
					// The flag stops a second panel being added while one is open.
					if (!addToPlaylistShown) {
						addToPlaylistShown = true;
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
						addToPlaylistFragment = new AddToPlaylistFragment();
						addToPlaylistFragment.setVideo(video);
						ft.add(R.id.full_playlist_fragment, addToPlaylistFragment);
						ft.commit();
					}
					break;
				case 1:
					// A video already marked favorite is skipped; otherwise the badge updates
					// before the add.
					if (!video.IsFavorite()) {
						TabActivityPlayTube.getInstance().updateBadge(true);
						FavoriteManager.getInstance().addFavorite(video);
					}
					break;
				case 2:
					// The list redraws from the store after removal.
					PlaylistManager.getInstance().removeVideo(openName, video, false);
					showPlaylist(openName);
					break;
				default:
					break;
			}
		}
		return true;
	}

	public void addToPlaylistClick(View v) {
		// Passes the click to the open panel; addToPlaylistFragment is set the first time the
		// panel is shown.
		addToPlaylistFragment.addToPlaylistClick(v, this);
	}

	/**
	 * Back closes the settings, then the add-to-playlist panel, then the open playlist, and only
	 * then offers to continue in the background or exit.
	 */
	@Override
	public void onBackPressed() {
		if (settingsShown) {
			// Clears the stay-in-app request that opening the settings set.
			PlaybackManager.getInstance().autoPlay = false;
			closeFragment(settingsFragment, false);
			settingsShown = false;
		} else if (addToPlaylistShown) {
			closeFragment(addToPlaylistFragment, false);
			addToPlaylistShown = false;
		} else if (openName != null) {
			showPlaylists();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getString(R.string.exit_desc));
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(getResources().getStringArray(R.array.exit_array), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 goes on in the background; item 1 exits.
					if (which == 0) {
						try {
							// Throws when nothing is playing, and then the home screen is shown.
							PlaybackManager.getInstance().getCurrentVideo().GetCached();
							// Asks the now-playing screen to go on in the background when it
							// resumes.
							PlaybackManager.getInstance().setPaused(true);
							TabActivityPlayTube.findTabHost().setCurrentTabByTag(getString(R.string.tab_nowplaying));
						} catch (Exception ex) {
							startActivity(new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
						}
					} else if (which == 1) {
						showExitAd();
					}
				}
			});
			builder.create().show();
		}
	}

	/**
	 * With an exit ad due, switch "0" shows AppBrain's and exits, "1" exits once the offer wall
	 * confirms; any other value stays. Without one due the app exits at once.
	 */
	private void showExitAd() {
		// Any exception here is swallowed and the app stays open.
		try {
			if (AppUtils.isAppBrainDue(this)) {
				if (BannerAdManager.exitAdSwitch.equals("0")) {
					com.appbrain.AppBrain.getAds().showInterstitial(activity);
					TabActivityPlayTube.exitApp(activity);
				} else if (BannerAdManager.exitAdSwitch.equals("1")) {
					// The tab bar is hidden and playback stops before the offer wall shows; the
					// exit waits for its confirmation.
					TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
					AppUtils.stopPlayback();
					MobileCore.showOfferWall(activity, new CallbackResponse() {
						@Override
						public void onConfirmation(CallbackResponse.TYPE type) {
							TabActivityPlayTube.exitApp(activity);
						}
					});
				}
			} else {
				TabActivityPlayTube.exitApp(activity);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The menu key opens the settings, or closes the top layer when they are open.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_MENU) {
			return super.onKeyUp(keyCode, event);
		}

		if (!settingsShown) {
			settingsShown = true;
			// Asks to stay in the app while the settings are open; back clears this again.
			PlaybackManager.getInstance().autoPlay = true;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
			settingsFragment = new UserSettingActivity();
			ft.add(R.id.settings_fragment, settingsFragment);
			ft.commit();
		} else {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The panels close with the screen; state may already be saved, so it may be lost.
		if (settingsShown) {
			closeFragment(settingsFragment, true);
			settingsShown = false;
		}
		if (addToPlaylistShown) {
			closeFragment(addToPlaylistFragment, true);
			addToPlaylistShown = false;
		}
	}

	/**
	 * Removes the panel with the same slide animations used to add it.
	 */
	private void closeFragment(Fragment fragment, boolean allowStateLoss) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
		ft.remove(fragment);

		if (allowStateLoss) {
			// Used from onPause, where a plain commit after the state is saved would throw
			// IllegalStateException.
			ft.commitAllowingStateLoss();
		} else {
			ft.commit();
		}
	}
}
