/*
 * Shows the watch history as a draggable list and plays entries through PlaybackManager, switching
 * to the now-playing tab. Two synthetic rows can sit on top of the history entries: an ad row at
 * index 0 and a shuffle row below it, or at index 0 when there is no ad row. onResume and
 * onFinished add these rows through updateAdEntries, and onPause strips them, so every
 * position-based step must account for them. Long-press items, the back key and the menu key drive
 * edit mode, an add-to-playlist panel, a settings panel and an exit dialog. Boolean flags record
 * which of these is open.
 */
package com.belnoro.playtube2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.commonsware.cwac.tlv.TouchListView;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.VideoHistory;
import com.belnoro.utlis.AppUtils;
import com.vungle.sdk.VunglePub;

import java.util.ArrayList;

public class ActivityHistory extends ListActivity implements ActionCallback {
	ListActivity activity = this;
	private ArrayList<YoutubeVideo> videos;
	/**
	 * True from accepting the edit-mode dialog until the next back press or pause; while it is
	 * set, back saves the history instead of closing anything.
	 */
	boolean editMode = false;
	private TouchListView touchListView;
	/**
	 * Rows are recognised by comparing an entry's title with these strings, so a real video
	 * carrying one of these titles is treated as that row.
	 */
	public static String adTitle = "Watch Video Ad";
	public static String shuffleTitle = "shuffle";
	SearchAdapter listAdapter;
	private BannerAdManager bannerAdManager;
	FrameLayout fullPlaylistLayout;
	/**
	 * These two flags record which sliding fragment is attached; onBackPressed and onPause read
	 * them to know what to remove.
	 */
	private boolean addToPlaylistShown = false;
	private UserSettingActivity settingsFragment;
	private boolean settingsShown = false;
	private static final int RESULT_SETTINGS = 6785;

	AddToPlaylistFragment addToPlaylistFragment;
	/**
	 * Installed only when edit mode is accepted and set back to null when edit mode ends, so drags
	 * reorder rows only in edit mode.
	 */
	private TouchListView.DropListener dropListener = new TouchListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			YoutubeVideo video = listAdapter.getVideo(from);
			listAdapter.removeVideo(video);
			// The drop index is applied after the removal, so it refers to the list without the
			// moved video.
			listAdapter.insertVideo(video, to);
		}
		
	};
	/**
	 * Dispatches on the tapped row. The ad row shows an ad picked by
	 * BannerAdManager.videoAdDisplay. The shuffle row plays the whole list shuffled from its first
	 * video. Any other row plays that video with shuffle and repeat off. Both play paths switch to
	 * the now-playing tab and set its two shuffle buttons to match.
	 */
	private void playItem(int position) {
		YoutubeVideo video = videos.get(position);
		if (videos.get(position).title.equals(adTitle)) {
			// The values "1", "0" and "2" pick the ad provider; any other value makes a tap on the
			// ad row do nothing.
			if (BannerAdManager.videoAdDisplay.equals("1")) {
				 AppLovinInterstitialAd.show(this);
			} else if (BannerAdManager.videoAdDisplay.equals("0")) {
				
				// Play a Vungle ad if one is available
				if (VunglePub.isVideoAvailable(false)) {
					// The UI is refreshed and videoAdShowing is set only when a Vungle video is
					// ready; otherwise the tap has no effect.
					PlaybackManager.getInstance().refreshUi();
					VunglePub.displayAdvert();
					BannerAdManager.videoAdShowing = true;
				}			} else if (BannerAdManager.videoAdDisplay.equals("2")) {
					// The tab bar stays hidden while the offer wall is up and is shown again from
					// its confirmation callback.
					TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
				 MobileCore.showOfferWall(this,	new CallbackResponse() {
				
					@Override
					public void onConfirmation(
							CallbackResponse.TYPE type) {
						TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.VISIBLE);
					}
				},true);
			}
		} else if (videos.get(position).title.equals(shuffleTitle)) {
			// Both synthetic rows are removed first, so index 0 is the first real video and the
			// playlist handed over holds only history entries.
			removeShuffleItem();
			removeAdEntry();
			PlaybackManager.getInstance().setCurrentVideo(videos.get(0));
			PlaybackManager.getInstance().setPlaylist(videos, 0);
			PlaybackManager.getInstance().setShuffle(true);
			TabActivityPlayTube.findTabHost().setCurrentTabByTag(
					getString(R.string.tab_nowplaying));
			PlaybackManager.getInstance().playCurrentVideo();
			PlaybackManager.getInstance().nowPlayingActivity.shuffleButton
					.setImageResource(R.drawable.nowplaying_shuffleon);
			PlaybackManager.getInstance().nowPlayingActivity.shuffleButtonTop
					.setImageResource(R.drawable.nowplaying_shuffleon);
		} else {

			try {
				// The video was read at the raw position above; only the index passed to
				// setPlaylist is shifted past the synthetic rows.
				position = adjustPosition(position);
				PlaybackManager.getInstance().setShuffle(false);
				PlaybackManager.getInstance().setRepeatMode(PlaybackManager.RepeatMode.NONE);
				PlaybackManager.getInstance().setCurrentVideo(video);
				PlaybackManager.getInstance().setPlaylist(videos, position);
				TabActivityPlayTube.findTabHost().setCurrentTabByTag(
						getString(R.string.tab_nowplaying));
				PlaybackManager.getInstance().playCurrentVideo();
				PlaybackManager.getInstance().nowPlayingActivity.shuffleButton
						.setImageResource(R.drawable.nowplaying_shuffleoff);
				PlaybackManager.getInstance().nowPlayingActivity.shuffleButtonTop
						.setImageResource(R.drawable.nowplaying_shuffleoff);
			} catch (Exception ex) {

				// Any failure while starting playback is only logged; the list is left unchanged.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * OK turns edit mode on and hooks the drop listener onto the list; Cancel only closes the
	 * dialog.
	 */
	private void showEditModeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.editmode));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(getString(R.string.edit_mode_massage));
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						editMode = true;
						touchListView.setDropListener(dropListener);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {


					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();

					}
				});
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Binds the list view to the history entries through a SearchAdapter and registers it for
	 * long-press menus. onCreate calls it once, before onResume adds the synthetic rows.
	 */
	private void setupList() {
		touchListView = (TouchListView) getListView();
		touchListView.setTextFilterEnabled(true);
		touchListView.setItemsCanFocus(false);
		touchListView.setCacheColorHint(Color.TRANSPARENT);
		touchListView.setDivider(activity.getResources().getDrawable(
				R.drawable.tab_divider));
		touchListView.setDividerHeight(2);
		// Container that receives the add-to-playlist fragment in onContextItemSelected.
		fullPlaylistLayout = (FrameLayout) findViewById(R.id.full_playlist_fragment_history);
		videos = VideoHistory.getInstance()
				.getHistory();
		listAdapter = new SearchAdapter(activity, videos);
		activity.setListAdapter(listAdapter);

		registerForContextMenu(touchListView);
	}
	/**
	 * Forwards to the fragment created in onContextItemSelected, so it expects that panel to have
	 * been opened.
	 */
	public void addToPlaylistClick(View v) {
		addToPlaylistFragment.addToPlaylistClick(v, this);
	}
	private void updateAdLayout() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout2);
		// The banner container is hidden when TabActivityPlayTube reports no network and shown
		// otherwise.
		if (!TabActivityPlayTube.isNetworkAvailable(activity)) {
			layout.setVisibility(View.GONE);

		} else {
			layout.setVisibility(View.VISIBLE);
		}
		

	}

	/**
	 * Returns true exactly when an active network exists; whether that network is connected is not
	 * checked.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		if (info == null) {
			return false;
		} else if (info != null) {
			return true;
		}
		return true;
	}

	/**
	 * Exits at once when AppUtils says no AppBrain ad is due. When one is due, exitAdSwitch "0"
	 * shows the AppBrain interstitial and then exits. "1" hides the tabs, stops playback and exits
	 * once the offer wall confirms. Any other value does nothing. Exceptions are swallowed.
	 */
	private void showExitAd() {
		try {
			if (AppUtils.isAppBrainDue(this)) {
				if (BannerAdManager.exitAdSwitch.equals("0")) {
					com.appbrain.AppBrain.getAds().showInterstitial( activity);
					TabActivityPlayTube.exitApp(ActivityHistory.this);
				}

				else if (BannerAdManager.exitAdSwitch.equals("1")) {
					TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);	
					AppUtils.stopPlayback();
					MobileCore.showOfferWall(activity,
							new CallbackResponse() {
								
								@Override
								public void onConfirmation(CallbackResponse.TYPE type) {
									TabActivityPlayTube.exitApp(ActivityHistory.this);
								}
							});
				}

			}
			else
			{
				TabActivityPlayTube.exitApp(ActivityHistory.this);
			}
			
		

		} catch (Exception e) {
		}
	}

	/**
	 * Converts a list position to an index among real videos. With both the ad row and the shuffle
	 * row on top, position 5 becomes 3; with only the shuffle row or only the ad row on top, it
	 * becomes 4.
	 */
	public int adjustPosition(int position) {
		// Only the top two rows are examined; with fewer than two entries the position comes back
		// unchanged.
		if (videos.size() > 1) {
			if (videos.get(0).title.equals(adTitle)) {
				if (videos.get(1).title.equals(shuffleTitle)) {
					position -= 2;
				} else {
					position--;
				}
			} else if (videos.get(0).title.equals(shuffleTitle)) {
				position--;
			}
		}
		return position;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row id, not the position, is passed on; playItem uses it as an index into videos.
		playItem((int) id);
	}

	public void removeAdEntry() {
		// The ad row can only be at index 0, and the list view's ad flag is cleared along with it;
		// an empty list is left alone.
		if (videos.size() != 0 && videos.get(0).title.equals(adTitle)) {

			touchListView.setVungleFlag(false);
			videos.remove(0);
		}

	}

	@Override
	public void onFinished() {
		if (listAdapter != null) {
			updateAdEntries();
			listAdapter.notifyDataSetChanged();
		}
	}

	public void removeShuffleItem() {

		// The shuffle row is looked for at index 1 under the ad row or at index 0; a list with one
		// entry or fewer is never changed.
		if (videos.size() > 1) {
			if (videos.get(0).title.equals(adTitle)) {

				if (videos.get(1).title.equals(shuffleTitle)) {
					touchListView.setShuffleFlag(false);
					videos.remove(1);
				}
			} else if (videos.get(0).title.equals(shuffleTitle)) {
				touchListView.setShuffleFlag(false);
				videos.remove(0);
			}

		}
	}

	/**
	 * Inserts the shuffle row and then the ad row at the top, each only when it is not already
	 * there. Example: history [A, B] online becomes [shuffle, A, B]; selectMode is now true, so it
	 * then becomes [ad, shuffle, A, B]. Offline it stays [shuffle, A, B]. A single entry gets no
	 * shuffle row but still gets the ad row when online.
	 */
	public void updateAdEntries() {

		// The shuffle row is offered only when there are at least two entries and no ad row on top.
		if (videos != null && videos.size() > 1 && !videos.get(0).title.equals(adTitle)) {
			// add the shuffle row only when it is not already at the top
			if (!videos.get(0).title.equals(shuffleTitle)
					&& !videos.get(1).title.equals(shuffleTitle)) {
				// selectMode is never reset here; once true, later calls place the ad row above
				// whatever row is on top.
				listAdapter.selectMode = true;
				touchListView.setShuffleFlag(true);
				videos.add(0, new YoutubeVideo(ActivityFavorite.shuffleTitle,
						"shuffle", "0", "0", "0"));
			}
		}

			if (videos != null && videos.size() != 0 && isNetworkAvailable()) {
				// With selectMode off, the ad row goes in only above a real video, never above the
				// shuffle row.
				if (listAdapter.selectMode && !videos.get(0).title.equals(adTitle)) {
					
					touchListView.setVungleFlag(true);
					videos.add(0,
							new YoutubeVideo(adTitle, "ad", "0", "0", "0"));

				} else if (!videos.get(0).title.equals(adTitle)
						&& !videos.get(0).title.equals(shuffleTitle)) {
					
					touchListView.setVungleFlag(true);
					videos.add(0,
							new YoutubeVideo(adTitle, "ad", "0", "0", "0"));

				}

			}

	}

	@Override
	public void onBackPressed() {

		// Back closes one thing at a time in this order: the settings panel, then edit mode, then
		// the add-to-playlist panel. Only when none of these is open does it offer the exit
		// choices.
		if (settingsShown) {
			try {
				// Resets the autoPlay flag that onKeyUp set when the settings panel opened.
				PlaybackManager.getInstance().autoPlay = false;
				// slide the settings panel away
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				ft.remove(settingsFragment);
				ft.commit();
				settingsShown = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (editMode) {
			editMode = false;
			VideoHistory.getInstance().saveHistory();
			// Saving drops the ad and shuffle rows from the shown list: they go back in place.
			updateAdEntries();
			listAdapter.notifyDataSetChanged();
			touchListView.setDropListener(null);
			touchListView.setRemoveListener(null);
			Toast.makeText(activity, getString(R.string.edit_mode_save),
					Toast.LENGTH_SHORT).show();
		} else if (addToPlaylistShown) {
			try {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				ft.remove(addToPlaylistFragment);
				ft.commit();
				addToPlaylistShown = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getString(R.string.exit_desc));
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(getResources().getStringArray(R.array.exit_array),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {

							// Item 0 pauses and jumps to the now-playing tab. If that throws, for
							// instance because there is no current video, the home screen is
							// opened instead. Item 1 runs showExitAd.
							switch (item) {

							case 0:
								try {
									PlaybackManager.getInstance()
											.getCurrentVideo().GetCached();
									PlaybackManager.getInstance().setPaused(true);
									TabActivityPlayTube.findTabHost()
											.setCurrentTabByTag(
													getString(R.string.tab_nowplaying));
								} catch (Exception e) {
									startActivity(new Intent()
											.setAction(Intent.ACTION_MAIN)
											.addCategory(Intent.CATEGORY_HOME));
								}
								break;

							case 1:
								ActivityHistory.this.showExitAd();
								
								break;

							default:

								break;
							}

						}
					});

			AlertDialog alert = builder.create();

			alert.show();

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Item ids are the indexes into history_long_press_array given in onCreateContextMenu.
		// itemInfo.position indexes videos directly, synthetic rows included.
		switch (item.getItemId()) {

		case 0: {
			try {
				// The guard stops a second request from adding another fragment while the panel is
				// open.
				if (!addToPlaylistShown) {
					addToPlaylistShown = true;
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
					addToPlaylistFragment = new AddToPlaylistFragment();
					addToPlaylistFragment.setVideo(videos.get(itemInfo.position));
					ft.add(R.id.full_playlist_fragment_history,
							addToPlaylistFragment);
					ft.addToBackStack(null);

					ft.commit();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

			break;
		case 1: {
			YoutubeVideo video = videos.get(itemInfo.position);
			// Videos that are already favourites are skipped, so the badge is updated only for a
			// new favourite.
			if (!video.IsFavorite()) {

				TabActivityPlayTube.getInstance().updateBadge(true);
				FavoriteManager.getInstance().addFavorite(video);

			}
		}
			break;
		case 2:
			VideoHistory.getInstance().removeAt(
					videos.get(itemInfo.position), itemInfo.position);
			// updateAdEntries runs after each removal so the top rows are re-added where needed
			// before the list is redrawn.
			updateAdEntries();
			listAdapter.notifyDataSetChanged();
			break;
		case 3: {
			PlaybackManager.getInstance().removeVideo(
					videos.get(itemInfo.position));
			updateAdEntries();
			listAdapter.notifyDataSetChanged();
		}
			break;
		case 4: {
			this.showEditModeDialog();

		}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.history);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
		setupList();
		// Ad setup runs off the UI thread; see BannerLoadTask.
		new BannerLoadTask().execute();
		 

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Synthetic rows get no menu, so onContextItemSelected only ever acts on a real video.
		if ((!videos.get(itemInfo.position).title.equals(adTitle) && !videos
				.get(itemInfo.position).title.equals(ActivityFavorite.shuffleTitle))) {
			menu.setHeaderTitle(videos.get(itemInfo.position).GetTitle());
			String[] menuItems = getResources().getStringArray(
					R.array.history_long_press_array);
			for (int i = 0; i < menuItems.length; ++i) {
				menu.add(Menu.NONE, i, i, menuItems[i]);

			}
		}

	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the menu key is consumed. It opens the settings panel, or closes it through
		// onBackPressed, where settings come first. ret stays true for the menu key even if the
		// transaction throws.
		boolean ret = true;
		// the menu key toggles the settings panel
		if (keyCode == KeyEvent.KEYCODE_MENU)

			try {
				if (settingsShown == false) {
					settingsShown = true;
					// autoPlay stays true until back closes the panel.
					PlaybackManager.getInstance().autoPlay = true;
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
					settingsFragment = new UserSettingActivity();
					ft.add(R.id.settings_fragment, settingsFragment);
					ft.addToBackStack(null);
					ft.commit();

				} else {
					onBackPressed();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onPause() {
		// Undoes what onResume set up. The playback listener is dropped, the synthetic rows are
		// stripped from the list, a pending edit is saved and any open panel is removed.
		super.onPause();
		VunglePub.onPause();

		PlaybackManager.getInstance().removeListener(this);
		
		VunglePub.onPause();
		removeShuffleItem();
		removeAdEntry();
		
		if (editMode) {
			
			editMode = false;
			VideoHistory.getInstance().saveHistory();
			touchListView.setDropListener(null);
			touchListView.setRemoveListener(null);
			Toast.makeText(activity, getString(R.string.edit_mode_save),
					Toast.LENGTH_SHORT).show();
		}
		if (addToPlaylistShown) {
			try {
				addToPlaylistShown = false;
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				ft.remove(addToPlaylistFragment);
				ft.commit();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (settingsShown) {
			try {
				
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				ft.remove(settingsFragment);
				// commitAllowingStateLoss still removes the panel if the activity state has
				// already been saved, where commit would throw.
				ft.commitAllowingStateLoss();
				settingsShown = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		
	}

	@Override
	public void onResume() {
		// Registers for playback callbacks and sets shuffleMode from whether a Vungle video is
		// ready. It then re-adds the synthetic rows, redraws, and shows or hides the banner
		// container.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
		PlaybackManager.getInstance().addListener(this);
		VunglePub.onResume();
		if (VunglePub.isVideoAvailable(true)) {
			
			listAdapter.shuffleMode = true;
		} else {
			listAdapter.shuffleMode = false;
		}
		updateAdEntries();
		
		try {
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			

		} catch (Exception e) {
		}
		updateAdLayout();
	 
		super.onResume();
	}
	
	/**
	 * Builds the BannerAdManager on a worker thread and refreshes its ad on the UI thread in
	 * onPostExecute.
	 */
	private class BannerLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... values) {
			try {
				bannerAdManager = new BannerAdManager(
						(LinearLayout) findViewById(R.id.linearLayout2),
						activity,false); 
			} catch (Exception err) {

			}
			return null;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Void v) {
			// A failure while building the manager leaves bannerAdManager null, and then no ad is
			// refreshed.
			if (bannerAdManager != null)
				bannerAdManager.refreshAd();
		}

		@Override
		protected void onPreExecute() {

		}
	}
	 
}
