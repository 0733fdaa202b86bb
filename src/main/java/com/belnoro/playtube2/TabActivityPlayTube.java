/*
 * Hosts the app's five tabs, search, favorites, history, playlist and now playing, each backed by
 * its own activity, and holds static handles other classes reach: the instance, preferences, tab
 * host and network receiver. onCreate builds the tab host, then starts badges, the rating prompt,
 * the ad libraries and the connectivity receiver. Each onResume scans the current intent for a
 * YouTube video id from a view or share link, hands it to the search tab's handler and then clears
 * the intent so the link plays once. onPause either skips one pause, resumes playback, or switches
 * to now playing and pauses; onDestroy cancels notification 1 and unregisters the receiver.
 */
package com.belnoro.playtube2;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.badgetabs.BadgeCounter;
import com.badgetabs.BadgeTabWidget;
import com.flurry.android.FlurryAgent;
import com.inmobi.commons.InMobi;
import com.ironsource.mobilcore.MobileCore;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.StorageLocation;
import com.belnoro.customradio.StreamingMediaPlayer;
import com.belnoro.utlis.NetworkChangeReceiver;
import com.vungle.sdk.VunglePub;

public class TabActivityPlayTube extends TabActivity {

	/**
	 * Set in onCreate before any tab is built; createTabView compares labels against this
	 * instance's strings, so it must be set first.
	 */
	public static TabActivityPlayTube instance;
	public static SharedPreferences preferences;
	/**
	 * Static so findTabHost can hand it to code that only has the class, such as the tab switch in
	 * onPause.
	 */
	private static TabHost tabHost;
	public static int defaultTabIndex = 1;

	/**
	 * Filled by createTabView when the favorites and playlist tabs are built; null until then.
	 */
	static ImageView favoritesIcon, playlistIcon;
	public static NetworkChangeReceiver networkReceiver;
	
	// youtube v2 feeds
	public static String userPlaylistsJsonUrl = "https://gdata.youtube.com/feeds/api/users/default/playlists?v=2&alt=jsonc";
	public static String subscriptionsFeedUrl = "https://gdata.youtube.com/feeds/api/users/default/subscriptions";
	public static String subscriptionsFeedV2Url = "https://gdata.youtube.com/feeds/api/users/default/subscriptions?v=2";
	public static String userPlaylistsUrl = "https://gdata.youtube.com/feeds/api/users/default/playlists/";
	public static String playlistFeedUrl = "https://gdata.youtube.com/feeds/api/playlists/";
	
	/**
	 * Stays 0 until readSdkVersion runs in onCreate.
	 */
	public static int sdkVersion = 0;
	
	
	
	 
	/**
	 * Builds one tab indicator from tabs_bg, matching the tab to special cases by comparing its
	 * label with string resources. The favorites and playlist icon views are kept in static
	 * fields. The playlist and now-playing icons shrink by a factor of 1.1, and the lost height
	 * becomes a bottom margin so the tab keeps its size.
	 */
	private static View createTabView(final Context context, final String text, final int icon) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText); 
	    tv.setText(text);
	    
	    if (text.equals(instance.getString(R.string.tab_favorites))) favoritesIcon = (ImageView) view.findViewById(R.id.tabsIcon);
	    
	    if (text.equals(instance.getString(R.string.tab_playlist))) {
	    	playlistIcon = (ImageView) view.findViewById(R.id.tabsIcon);
	    	ViewGroup.LayoutParams lp = playlistIcon.getLayoutParams();
	    	// Worked case: a 44 pixel icon gives 44 / 1.1 = 40, so the margin is 4 and the height
	    	// and width below become 40.
	    	int margin = (int) (lp.height-lp.height/1.1);
	    	lp.height /= 1.1;
	    	lp.width /= 1.1;

	    	LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(lp.width, lp.height);
	    	newParams.setMargins(0, 0, 0, margin);
	    	playlistIcon.setLayoutParams(newParams);
	    }
	    
	    if (text.equals(instance.getString(R.string.tab_nowplaying))){
	        ImageView nowplayingIcon = (ImageView) view.findViewById(R.id.tabsIcon);
	        ViewGroup.LayoutParams lp = nowplayingIcon.getLayoutParams();
	    	int margin = (int) (lp.height-lp.height/1.1);
	        lp.height /= 1.1;
	        lp.width /= 1.1;

	        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(lp.width, lp.height);
	        newParams.setMargins(0, 0, 0, margin);
	        nowplayingIcon.setLayoutParams(newParams);        	
	    }

	    ((ImageView)view.findViewById(R.id.tabsIcon)).setImageResource(icon);	    	
	    
	    return view;
	}

	
	public static TabHost findTabHost() {
		return tabHost;
	}
	

	private void addTab(View tabView, final String tabString, final Intent tabIntent, final int tabIcon) {	

		// The indicator is inflated against the tab host's context, not the caller's view.
		final View indicatorView = createTabView(tabHost.getContext(), tabString, tabIcon);

		final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabString)
			.setIndicator(indicatorView)
			.setContent(new Intent(tabIntent));
		
		tabHost.addTab(tabSpec);
	}
	

	/**
	 * Marks the playback manager dirty, stores the video id as the playlist title, then signals
	 * the search tab's handler with "playExternal" set; a null id does nothing.
	 */
	private void playExternalVideo(String videoId) {
		// Intent param is not null & is Vid ID: start Playback from Search Activity.
		if (videoId != null) {
			
			PlaybackManager.getInstance().dirty = true;

			PlaybackManager.getInstance().setPlaylistTitle(videoId);
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("playExternal", true);
			Message msg = new Message();
			msg.setData(bundle);
			ActivitySearch.playExternalHandler.sendMessage(msg);
		}
	}

	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conMngr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMngr.getActiveNetworkInfo();
		
		// Any active network counts, whether or not it is connected yet.
		return netInfo != null;
	}
	
	
	public static TabActivityPlayTube getInstance() {return instance;}

	
	public static void exitApp(final Context context) {
		// Ends the whole process at once, so no further activity callbacks or cleanup in onDestroy
		// run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	private void setupTabHost() {
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
	}
	
	
	/**
	 * SDK_INT is read first; only if that leaves 0 is a release string beginning with "4.4" mapped
	 * to the KitKat code.
	 */
	private void readSdkVersion() {
		// Get device's OS version
		try {sdkVersion = android.os.Build.VERSION.SDK_INT;}
		catch (Exception e) {e.printStackTrace();}
		
		try {
			if (sdkVersion == 0)
				if (android.os.Build.VERSION.RELEASE.startsWith("4.4"))
					sdkVersion = android.os.Build.VERSION_CODES.KITKAT;		
		}
		
		catch (Exception e) {e.printStackTrace();}
	}
	
	
	private void initPreferences() {
		// The application context is used so the static preferences object does not hold on to
		// this activity.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		StreamingMediaPlayer.playMode = 1;
	}


	private void handleIncomingIntent() {
		// Runs on every onResume against the current intent, which is then replaced, so a link
		// is played once. Parse errors are logged and ignored.
		try {playExternalVideo(extractVideoId());
			// A blank intent replaces the current one, so the next resume finds no action and
			// extracts nothing.
			setIntent(new Intent());
		} catch (Exception e) {e.printStackTrace();}
	}
		
		
	/**
	 * Returns the video id from the current intent, or null when no known link pattern matches.
	 */
	private String extractVideoId() {
		// Check for external intent.
		Uri intentData;
		String param = null;
		String action = getIntent().getAction();
		
		// The else below binds to this inner test, so the share branch runs only for a non-null
		// action other than view.
		if (action != null) if (Intent.ACTION_VIEW.equals(action)) {
			
			intentData = getIntent().getData();
			
			if (intentData != null) {
				String url = intentData.toString();
				
				if (url.contains("?v=")) {
					// For example, "…watch?v=abc&t=5" gives "abc": three characters past "?v=",
					// cut at the first ampersand.
					param = url.substring(url.indexOf("?v=") + 3, url.length());
					int indexOfAmp = param.indexOf("&");
					if (indexOfAmp != -1) param = param.substring(0, indexOfAmp);
				}
				else if (url.contains("/v/")) {
					// For example, "…/v/abc?version=3" gives "abc", cut at the first question
					// mark.
					param = url.substring(url.indexOf("/v/") + 3, url.length());
					int indexOfQuery = param.indexOf("?");
					if (indexOfQuery != -1) param = param.substring(0, indexOfQuery);	
				}
				else if(url.contains("youtu.be")){
					// "…youtu.be/abc123?t=30" gives "abc123".
					param = url.substring(url.indexOf("youtu.be/") + 9, url.length());
					int indexOfQuery = param.indexOf("?");
					if (indexOfQuery != -1) param = param.substring(0, indexOfQuery);
				}
			} 
		}
		else if (Intent.ACTION_SEND.equals(action)) {
			Bundle extras = getIntent().getExtras();
			param = extras.getString(Intent.EXTRA_TEXT);
			// Text without "youtu.be/" gives no id; a query string after the id is dropped.
			int indexOfLink = param.indexOf("youtu.be/");
			param = indexOfLink == -1 ? null : param.substring(indexOfLink + 9, param.length());
			if (param != null && param.indexOf("?") != -1) param = param.substring(0, param.indexOf("?"));
		}
		return param;
	}

	/**
	 * Each ad library is initialized with this activity and an app key.
	 */
	private void initAds() {
		// vungle
		VunglePub.init(this, "YOUR_VUNGLE_APP_ID");
		
		// applovin
		com.applovin.sdk.AppLovinSdk.initializeSdk( this );
		
		// mobilecore
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.OFFERWALL);
	}
	
	private void initInMobi() {
		InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
	}
	
	/**
	 * Only warns with a long toast; startup goes on without a network.
	 */
	private void checkNetwork() {
		// Check for network availability
		ConnectivityManager conMngr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMngr.getActiveNetworkInfo();
		if (netInfo == null) {
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Moves badge counter 1 up or down by one. A decrease stops at zero, so this method never sets
	 * a negative count, and any failure from the counter is ignored.
	 */
	public void updateBadge(boolean up) {
		if (up) {
			try {
				int count = BadgeCounter.getInstance().getCount(1);
		    	BadgeCounter.getInstance().setCount(count+1, 1);
			} catch (Exception e) {}
		}
		else {
			try {
				int count = BadgeCounter.getInstance().getCount(1);
				if (count>0) {
			    	BadgeCounter.getInstance().setCount(count-1, 1);
				}
			} 
			catch (Exception e) {}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // Forwarded only while a now-playing activity is registered with the playback manager.
	    if (PlaybackManager.getInstance().getNowPlayingActivity() != null)
	    	PlaybackManager.getInstance().getNowPlayingActivity().restoreConfiguration(newConfig);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on for as long as this window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tabhost);

		// Makes the hardware volume keys adjust music volume in every tab.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Get device's OS version and init preferences
		readSdkVersion();
		
		initPreferences();

		setupTabHost();

		// Set before addTab, since createTabView reads it.
		instance = this;
		
		
		// Initialize the storage location
		StorageLocation.getInstance(instance);
		
		// The order of these calls fixes the tab positions from search first to now playing last.
		addTab(new TextView(this), this.getString(R.string.tab_search), new Intent(this, ActivitySearch.class), R.drawable.ic_tab_search);
		addTab(new TextView(this), this.getString(R.string.tab_favorites), new Intent(this, ActivityFavorite.class), R.drawable.ic_tab_favorite);
		addTab(new TextView(this), this.getString(R.string.tab_history), new Intent(this, ActivityHistory.class), R.drawable.ic_tab_history);
		addTab(new TextView(this), this.getString(R.string.tab_playlist), new Intent(this, ActivityPlaylist.class), R.drawable.ic_tab_playlist);
		addTab(new TextView(this), this.getString(R.string.tab_nowplaying), new Intent(this, ActivityNowPlaying.class), R.drawable.ic_tab_now_playing);
		
		//Tabs badge counter
		BadgeCounter.init((BadgeTabWidget)findViewById(android.R.id.tabs));
		
		//Set prompt to rate the app
		new ReviewPrompt(this);
		
		// Check for network availability
		checkNetwork();			
		
		// AdLibs init
		initAds();
		
		initInMobi();
				
		networkReceiver = new NetworkChangeReceiver();
		// Looked up in the current tab's activity, so this works only after the tabs above exist.
		NetworkChangeReceiver.networkBanner = (LinearLayout) getCurrentActivity().findViewById(R.id.linearLayout2);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
			// Exceptions are swallowed, for example when the receiver was never registered.
			unregisterReceiver(networkReceiver);
		}
		catch (Exception e) {}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so that the onResume that follows reads the new link.
		this.setIntent(intent);
				
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			// videoAdShowing skips exactly one pause and is then cleared. Otherwise resumeOnStart,
			// also one-shot, resumes playback. Failing both, the now-playing tab is shown and
			// playback paused.
			if (BannerAdManager.videoAdShowing) 
				BannerAdManager.videoAdShowing = false;
			else
				if (PlaybackManager.resumeOnStart) {
					// Cleared before use so the resume happens at most once per request.
					PlaybackManager.resumeOnStart = false;
					PlaybackManager.getInstance().getNowPlayingActivity().setPlaybackState(true);
				} else {
					// Selected by tag, which is the tab's label string.
					findTabHost().setCurrentTabByTag(this.getString(R.string.tab_nowplaying));
					PlaybackManager.getInstance().getNowPlayingActivity().pauseIfPlaying();
				}
		}
		catch (Exception e) {}
		
		// Paired with onResume so the video ad library tracks the activity's foreground state.
		VunglePub.onPause();
	}
			
	@Override
	protected void onResume() {
		super.onResume();
		
		VunglePub.onResume();

		handleIncomingIntent();
	}

	@Override
	protected void onStart() {
		// The analytics session starts here and is closed in onStop.
		super.onStart();
		// Flurry init
		FlurryAgent.onStartSession(this, BannerAdManager.flurryId);

	}

	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
		
}
