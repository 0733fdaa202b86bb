/*
 * Shows the favorite videos in a drag-capable list and adds up to two extra rows at the top,
 * recognised only by their titles: an ad row and a shuffle row. A tap on the ad row shows an ad, a
 * tap on the shuffle row starts shuffled playback, and a tap on any other row plays that video.
 * The extra rows are added in onResume, in onFinished and after edits, and they are removed in
 * onPause and before shuffled playback. The back and menu keys first close the open layer
 * (settings, edit mode, add-to-playlist) and otherwise offer an exit dialog.
 */
package com.belnoro.playtube2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.badgetabs.BadgeCounter;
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

public class ActivityFavorite extends ListActivity implements ActionCallback{
	
	private SearchAdapter listAdapter;
	ActivityFavorite activity=this;
	/**
	 * Backing list of the adapter; besides the favorites it may hold an ad row at index 0 and a
	 * shuffle row at index 0 or 1.
	 */
	private ArrayList<YoutubeVideo> videos = null;
	private TouchListView touchListView;
	/**
	 * True while drag reordering is enabled from the edit dialog; back and onPause clear it and
	 * save the favorites.
	 */
	boolean editMode=false;
	private BannerAdManager bannerAdManager;
	private boolean addToPlaylistShown=false;
	AddToPlaylistFragment addToPlaylistFragment;
	private static final int RESULT_SETTINGS = 6785;
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	private UserSettingActivity settingsFragment;
	private boolean settingsOpen = false;
	/**
	 * Any row whose title equals this string is handled as the ad row, and any row titled
	 * shuffleTitle as the shuffle row.
	 */
	public static String adTitle="Watch Video Ad";
	public static String shuffleTitle="shuffle";
	
	
	private void playVideoAt(int positionalIndex){
		YoutubeVideo vid = videos.get(positionalIndex);
		
		// videoAdDisplay selects the ad source: "1", "0" or "2"; any other value makes the tap do
		// nothing.
		if(videos.get(positionalIndex).title.equals(adTitle)) {
			if (BannerAdManager.videoAdDisplay.equals("1")) {
				AppLovinInterstitialAd.show(this);
			} else if (BannerAdManager.videoAdDisplay.equals("0")) {
				// The ad is shown only when one is ready, after the UI is refreshed, and
				// videoAdShowing marks it as on screen.
				if(VunglePub.isVideoAvailable(false)){
					PlaybackManager.getInstance().refreshUi();
					VunglePub.displayAdvert();
					BannerAdManager.videoAdShowing = true;
				}
			} else if (BannerAdManager.videoAdDisplay.equals("2")) {
				// The tab bar stays hidden while the offer wall is up and comes back in
				// onConfirmation.
				TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
				MobileCore.showOfferWall(ActivityFavorite.this, new CallbackResponse() {

					@Override
					public void onConfirmation(
							CallbackResponse.TYPE type) {
						TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.VISIBLE);
					}
				}, true);
			}
		}
		
		else if(videos.get(positionalIndex).title.equals(shuffleTitle)) {
			
			// Both extra rows are taken out first, so index 0 is the first real favorite and the
			// playlist holds only videos.
			removeShuffleEntry();
			removeAdEntry();
			PlaybackManager.getInstance().setCurrentVideo(videos.get(0));
			PlaybackManager.getInstance().setPlaylist(videos, 0);
			PlaybackManager.getInstance().setShuffle(true);
	   		TabActivityPlayTube.findTabHost().setCurrentTabByTag(getString(R.string.tab_nowplaying));
	   		PlaybackManager.getInstance().playCurrentVideo();
	   		// Assumes the now playing screen already exists, since its shuffle buttons are updated
	   		// directly.
	   		PlaybackManager.getInstance().nowPlayingActivity.shuffleButton.setImageResource(R.drawable.nowplaying_shuffleon);
	   		PlaybackManager.getInstance().nowPlayingActivity.shuffleButtonTop.setImageResource(R.drawable.nowplaying_shuffleon);
	   		
		 }
		else{
	    	// The tapped row position is converted to the position among the real videos, see
	    	// toDataIndex.
	    	int dataIndex = toDataIndex(positionalIndex);
			
			// A direct tap turns shuffle and repeat off before the new playlist is set; only this
			// path adds the video to history.
			PlaybackManager.getInstance().setShuffle(false);
			PlaybackManager.getInstance().setRepeatMode(PlaybackManager.RepeatMode.NONE);
			PlaybackManager.getInstance().setCurrentVideo(vid);
			VideoHistory.getInstance().addToHistory(vid);
			
			/* Set the playlist */
			PlaybackManager.getInstance().setPlaylist(videos, dataIndex);
			
			/* Switch to the now playing tab */
			TabActivityPlayTube.findTabHost().setCurrentTabByTag(getString(R.string.tab_nowplaying));
			
			PlaybackManager.getInstance().playCurrentVideo();
			
			PlaybackManager.getInstance().nowPlayingActivity.shuffleButton.setImageResource(R.drawable.nowplaying_shuffleoff);
			PlaybackManager.getInstance().nowPlayingActivity.shuffleButtonTop.setImageResource(R.drawable.nowplaying_shuffleoff);
		}
	}
	
	/**
	 * The adapter wraps the same videos list, so rows added to or removed from it appear after
	 * notifyDataSetChanged; registering the view enables the long-press menu.
	 */
	private void initList() {

		touchListView = (TouchListView)getListView();
		touchListView.setTextFilterEnabled(true);
		touchListView.setItemsCanFocus(false);
		touchListView.setCacheColorHint(Color.TRANSPARENT);
		touchListView.setDivider(activity.getResources().getDrawable(R.drawable.tab_divider));
		touchListView.setDividerHeight(2);
		
		videos = FavoriteManager.getInstance().getFavorites();
		
		listAdapter = new SearchAdapter(activity, videos);
		activity.setListAdapter(listAdapter);
		
		registerForContextMenu(touchListView);
	}
	
	/**
	 * Removes the shuffle row, at index 1 behind an ad row or at index 0; the ad row stays for
	 * removeAdEntry. A list of one row is left untouched.
	 */
	private void removeShuffleEntry() {
		try{
			if(videos.size()>1){
				if(videos.get(0).title.equals(adTitle)){
					if(videos.get(1).title.equals(shuffleTitle)){
						touchListView.setShuffleFlag(false);
						videos.remove(1);
					}
				}
				else if(videos.get(0).title.equals(shuffleTitle)){
					touchListView.setShuffleFlag(false);
					videos.remove(0);
				 }
			}
		}catch (Exception ex) {
            ex.printStackTrace();
		}
	}
	
	/**
	 * Hides the banner container while offline.
	 */
	private void updateLayoutVisibility() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout2);
		if (!TabActivityPlayTube.isNetworkAvailable(activity)) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the banner manager off the UI thread and refreshes its ad on the UI thread in
	 * onPostExecute.
	 */
	private class BannerLoadTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... param) {
            return loadInBackground(param);
        }
		
		 /**
		  * Runs off the UI thread; a failed banner setup is ignored and leaves bannerAdManager as
		  * it was.
		  */
		 public Void loadInBackground(final Void... params) {
			 
			 try {
				bannerAdManager = new BannerAdManager(
						(LinearLayout) findViewById(R.id.linearLayout2), activity, false);
			} catch (Exception e) {
			}
			 
	         return null;
	     }
		 
		 protected void onLoadFinished(Void result) {
			 // Still null when construction threw, so no refresh happens.
			 if (bannerAdManager != null)
				 bannerAdManager.refreshAd();
	     }

        @Override
        protected void onPreExecute() {
       	 	
        }

        @Override
        protected void onCancelled(){
        }
        
        @Override
        protected void onPostExecute(Void param) {
        	onLoadFinished(param);
        }
    }
	
	/**
	 * Keeps the top-of-list order ad, shuffle, videos: shuffle is inserted first so the ad
	 * inserted after it lands at index 0. Shuffle needs at least two rows and no ad row on top, the
	 * ad needs a network, and neither is added again when already in place.
	 */
	private synchronized void addPromoEntries(){
		
		// Example: [A, B] becomes [shuffle, A, B], and then, with a network, [ad, shuffle, A, B];
		// a single video [A] gets no shuffle row but can become [ad, A].
		if(videos.size()>1 && !(videos.get(0).title.equals(adTitle))){
			if(!(videos.get(0).title.equals(shuffleTitle)) && !(videos.get(1).title.equals(shuffleTitle))){
				// selectMode lets the ad branch below place the ad over a shuffle row; it is not
				// reset here.
				listAdapter.selectMode = true;
				touchListView.setShuffleFlag(true);
				
				videos.add(0, new YoutubeVideo(shuffleTitle,
						"shuffle", "0", "0", "0"));
			}
		}
		
		// An empty list gets no extra rows at all.
		if (videos.size() != 0) {
			if (isNetworkAvailable()) {
				if (listAdapter.selectMode
						&& !(videos.get(0).title.equals(adTitle))) {
					touchListView.setVungleFlag(true);
					
					videos.add(0, new YoutubeVideo(adTitle,
							"ad", "0", "0", "0"));
					
				} else if (!(videos.get(0).title.equals(adTitle))
						&& !(videos.get(0).title.equals(shuffleTitle))) {
					touchListView.setVungleFlag(true);
					
					videos.add(0, new YoutubeVideo(adTitle,
							"ad", "0", "0", "0"));
				}
			}
		}
	}

	/**
	 * Returns true whenever an active network is reported, without checking whether it is
	 * connected.
	 */
	private boolean isNetworkAvailable() {
		boolean result = false;
		ConnectivityManager connectivityManager =
		(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
		if (networkInfo != null) {
		result = true;
		}
		}
		return result;
	}
	
	/**
	 * Exit goes through an ad only when isAppBrainDue says so: switch "0" shows an interstitial
	 * and exits at once, while "1" hides the tabs, stops playback and exits only after the offer
	 * wall confirms. Other values do nothing, and any exception is swallowed, leaving the app
	 * open.
	 */
	private void showExitAd() {
		try {
			if (AppUtils.isAppBrainDue(this)) {
				if (BannerAdManager.exitAdSwitch.equals("0")) {
					com.appbrain.AppBrain.getAds().showInterstitial(activity);
					TabActivityPlayTube.exitApp(this);
				} else if (BannerAdManager.exitAdSwitch.equals("1")) {
					TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
					AppUtils.stopPlayback();
					MobileCore.showOfferWall(activity, new CallbackResponse() {

						@Override
						public void onConfirmation(
								CallbackResponse.TYPE type) {
							TabActivityPlayTube.exitApp(ActivityFavorite.this);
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
	 * Confirming turns on edit mode and installs dropListener so that rows can be dragged;
	 * cancelling changes nothing.
	 */
	private void showEditModeDialog() {
		  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		  builder.setTitle(getString(R.string.editmode));
		  builder.setIcon(R.drawable.ic_launcher);
		  builder.setMessage(getString(R.string.edit_mode_massage));
		  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	  editMode=true;
		            touchListView.setDropListener(dropListener);
		    	  dialog.dismiss();
		    }
		  });

		  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		  });
		  AlertDialog alertDialog = builder.create();
		  alertDialog.show();
	}
	
	/**
	 * Example: rows [ad, shuffle, A, B], tapping row 3 gives 1 (B). A shuffle row or an ad row
	 * alone subtracts 1.
	 */
	public int toDataIndex(int listIndex){
		int result = listIndex;
		// A single row, even an ad row alone, keeps its position: [ad], tap 0 gives 0.
		if(videos.size()>1){
			if(videos.get(0).title.equals(adTitle)){
				if(videos.get(1).title.equals(shuffleTitle)){
					result = result-2;
				}
				else{
					result = result-1;
				}
			}
			else if(videos.get(0).title.equals(shuffleTitle)){
				result = result-1;
			 }
		}
		return result;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Passes the raw row position, extra rows included; playVideoAt decides what the row
		// means.
		playVideoAt(position);
	}
	
	public void addToPlaylistClick(View v) {
		addToPlaylistFragment.addToPlaylistClick(v, this);
	}
	
	/**
	 * Only index 0 is checked, so the ad row is found only at the top.
	 */
	public void removeAdEntry() {
		if (videos.size() != 0) {
			if (videos.get(0).title.equals(adTitle)) {
				touchListView.setVungleFlag(false);
				videos.remove(0);
			}
		}
	}
	
	@Override
	public void onFinished() {
		if(listAdapter!=null){
			addPromoEntries();
			listAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onBackPressed(){
		// Only the first matching layer is closed per press, in the order settings, edit mode,
		// add-to-playlist, then the exit dialog.
		if(settingsOpen){
			try{
				// Reverses the autoPlay true set when the menu key opened settings.
				PlaybackManager.getInstance().autoPlay=false;
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				transaction.remove(settingsFragment);				
				transaction.commit();
				settingsOpen=false;
			}catch (Exception ex) {
	            ex.printStackTrace();
			}
		}
		else if(editMode){
			editMode=false;
			FavoriteManager.getInstance().saveFavorites();
			// Saving drops the ad and shuffle rows from the shown list: they go back in place.
			addPromoEntries();
			listAdapter.notifyDataSetChanged();
			touchListView.setDropListener(null);
			touchListView.setRemoveListener(null);
			Toast.makeText(activity, getString(R.string.edit_mode_save), Toast.LENGTH_SHORT).show();
		}
		else if(addToPlaylistShown){
			try{
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
        	    transaction.remove(addToPlaylistFragment);
            	transaction.commit();
				addToPlaylistShown=false;
			}catch (Exception ex) {
	            ex.printStackTrace();
			}
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getString(R.string.exit_desc));
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(getResources().getStringArray(R.array.exit_array), new DialogInterface.OnClickListener(){
					  @Override
					  public void onClick(
							DialogInterface dialog, int which) {
						  switch (which) {
						  case 0:
							  try {
								// Returns to the now playing tab paused; if any step throws, the
								// home screen is launched instead.
								PlaybackManager.getInstance().getCurrentVideo().GetCached();
								PlaybackManager.getInstance().setPaused(true);
								TabActivityPlayTube.findTabHost().setCurrentTabByTag(getString(R.string.tab_nowplaying));
							} catch (Exception e) {
								startActivity(new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
							}
							break;
						  case 1:
							  showExitAd();
							  break;
						  }
					  }
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		// The window feature must be requested before setContentView; the banner task needs the
		// layout set, because it looks up linearLayout2.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.favorite);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferencesEditor = preferences.edit();
	
		initList();
		
		new BannerLoadTask().execute();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
        ContextMenu.ContextMenuInfo menuInfo){
		
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	  
	  // Extra rows get no menu; returning leaves it empty.
	  if(videos.get(info.position).title.equals(adTitle) ||
				videos.get(info.position).title.equals(shuffleTitle)){
		  return;
	  }
      
	  menu.setHeaderTitle(videos.get(info.position).GetTitle());
      String[] menuItems = getResources().getStringArray(R.array.favorite_long_press_array);
      
      // Item ids 0 to n-1 follow the string array order and match the cases in
      // onContextItemSelected.
      for(int i = 0 ; i<menuItems.length; i++){
  		menu.add(Menu.NONE, i, i, menuItems[i]);
  	  }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// info.position indexes videos directly; it is never a promo row here, because those rows
		// get no menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		switch(item.getItemId()){
		case 0:
			// Prevents stacking a second add-to-playlist fragment while one is shown.
			if(!addToPlaylistShown){
				addToPlaylistShown=true;
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				addToPlaylistFragment = new AddToPlaylistFragment();
				addToPlaylistFragment.setVideo(videos.get(info.position));
				transaction.add(R.id.full_playlist_fragment_favorite, addToPlaylistFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
			break;
		case 1:
			
			FavoriteManager.getInstance().removeFavorite(videos.get(info.position));
			
			// The extra rows are checked again and the list is redrawn after the removal.
			addPromoEntries();
			listAdapter.notifyDataSetChanged();
			
			break;
			
		case 2:
			
			// Passes the selected video to PlaybackManager.removeVideo, then rechecks the extra
			// rows.
			PlaybackManager.getInstance().removeVideo(videos.get(info.position));
			
			addPromoEntries();
			listAdapter.notifyDataSetChanged();
			
			break;
			
		case 3:
			showEditModeDialog();
			break;
		}
		
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	   boolean result = true;
	   if (keyCode == KeyEvent.KEYCODE_MENU) {
		   try {
		    	if (!settingsOpen) {
		    		settingsOpen = true;
		    		// autoPlay stays true while settings are open; closing them sets it back to
		    		// false.
		    		PlaybackManager.getInstance().autoPlay = true;
		    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    		transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
		    		settingsFragment = new UserSettingActivity();
		    		transaction.add(R.id.settings_fragment, settingsFragment);
		    		transaction.addToBackStack(null);
		    		transaction.commit();
		    	} else {
		    		onBackPressed();
		    	}
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
	   } else {
		   result = super.onKeyUp(keyCode, event);
	   }
	   
	   return result;
	}
	
	/** OnPause */
	@Override
	public void onPause(){
		// Leaving the screen unregisters from playback, strips both extra rows before the
		// edit-mode save, and closes any open fragment.
		super.onPause();
		
		PlaybackManager.getInstance().removeListener(this);
		
		VunglePub.onPause();
		
		removeShuffleEntry();
		removeAdEntry();
		
		if(editMode){
			editMode=false;
			FavoriteManager.getInstance().saveFavorites();
			touchListView.setDropListener(null);
			touchListView.setRemoveListener(null);
			Toast.makeText(activity, getString(R.string.edit_mode_save), Toast.LENGTH_SHORT).show();
		}
		
		if(addToPlaylistShown){
			try{
				addToPlaylistShown=false;
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				
				transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
        	    transaction.remove(addToPlaylistFragment);
            	transaction.commit();
			}catch (Exception ex) {
	            ex.printStackTrace();
			} 
		}
		
		if(settingsOpen){
			try {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				transaction.remove(settingsFragment);
				// Uses commitAllowingStateLoss because the state may already be saved here; a
				// plain commit would throw in that case.
				transaction.commitAllowingStateLoss();
				settingsOpen = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onResume(){

		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getListView().getWindowToken(), 0);
		// Registers for playback callbacks, then rebuilds the extra rows for the current ad
		// availability and network state.
		PlaybackManager.getInstance().addListener(this);
		VunglePub.onResume();
		
		// shuffleMode on the adapter follows whether a video ad is available.
		if(VunglePub.isVideoAvailable(true))
			listAdapter.shuffleMode = true;
		else
			listAdapter.shuffleMode = false;
		
		addPromoEntries();
		
		try { BadgeCounter.getInstance().update(0,1); } catch (Exception e) {}
		
		try { listAdapter.notifyDataSetChanged(); } catch (Exception e) {}
		        
		updateLayoutVisibility();
		super.onResume();
	}
	
	/**
	 * Moves a dragged item by removing it and reinserting it at the target position; from and to
	 * are the adapter positions given by the list view.
	 */
	private TouchListView.DropListener dropListener =
		new TouchListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				YoutubeVideo item = listAdapter.getVideo(from);

				listAdapter.removeVideo(item);
				listAdapter.insertVideo(item, to);
			}
	};
}
