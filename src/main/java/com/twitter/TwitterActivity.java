/*
 * Screen that lists tweets found by a fixed account query, with an input prefilled with a hashtag
 * and a banner ad. onCreate builds the views. Only when a network is active does it start
 * FetchTweetsTask, which runs the search off the UI thread into the shared tweets field and swaps
 * in a new adapter when done. onActivityResult reports the TWITTER flag that
 * TwitterAuthorizationActivity writes to the default shared preferences. onDestroy clears the
 * adapter's loader and detaches the adapter from the list.
 */
package com.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.twitterapime.search.Tweet;
import com.twitterapime.search.Query;
import com.twitterapime.search.QueryComposer;
import com.twitterapime.search.LimitExceededException;
import com.twitterapime.search.SearchDevice;
import com.belnoro.playtube2.BannerAdManager;
import com.belnoro.playtube2.R;

import java.io.IOException;

public class TwitterActivity extends Activity {

	private EditText tweetInput;
	private Button tweetButton;
	private final String hashtag = "#NowPlaying";
	private final String mentionAccount = "@demoStation";
	private final String publishDateKey = "TWEET_PUBLISH_DATE";
	private final int timeoutMillis = 15 * 1000;
	private SearchDevice client = SearchDevice.getInstance();
	private ListView listView;
	private Tweet[] tweets;

	private TweetAdapter adapter;
	/**
	 * Holds the activity so the inner task can use it as the Context for toasts and adapters.
	 */
	private TwitterActivity context = this;
	
	private boolean authorizing = false;

	private void showBanner(){
        BannerAdManager bannerManager = new BannerAdManager((LinearLayout) findViewById(R.id.linearLayoutTwitter) ,this, false);
        bannerManager.refreshAd();
	}

	private void hideKeyboard(View view){
	    InputMethodManager imm = (InputMethodManager)getSystemService(
	        Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	private void showToast(String message){
		Toast toast = Toast.makeText(context, message,
				Toast.LENGTH_LONG);
		toast.show();
	}	

	private void setupViews(){
		Bundle bundle = this.getIntent().getExtras();
        String songTitle = "";
        if (bundle != null){
        	songTitle = bundle.getString("SONG_TITLE");
        }
		  tweetInput = (EditText) findViewById(R.id.editTextTwitt);
		  // The button listener below only hides the keyboard; nothing here sends the text.
		  tweetInput.setText(hashtag);
		  tweetButton = (Button) findViewById(R.id.buttonTwitt);
		  tweetButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		      hideKeyboard(v);
		    }
		  });
		  this.listView = (ListView) findViewById(R.id.list);
		  listView.setTextFilterEnabled(true);
		  listView.setItemsCanFocus(false);
		  listView.setCacheColorHint(Color.TRANSPARENT);
		  // tweets is still null on the first call, so the list starts with an adapter built on
		  // null.
		  adapter = new TweetAdapter(this, tweets);

		  listView.setAdapter(adapter);
	}
	  
	private void fetchTweets() {
		Query inReplyTo = QueryComposer.query(mentionAccount);

		try {
			// On an I/O error or an exceeded limit, tweets keeps its previous value. Before any
			// successful search that value is null, which onPostExecute reports as a connection
			// error.
			tweets = client.searchTweets(inReplyTo);
		} catch (IOException | LimitExceededException e) {
		}
	}
	  
	private boolean isNetworkAvailable(){
		ConnectivityManager connectivityManager 
			 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network counts; its connected state is not checked.
		return activeNetworkInfo != null;	
	}

	private class FetchTweetsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute(){
		}
		@Override
		protected Void doInBackground(Void... params) {
	    	try{
				fetchTweets();
	    	}catch (Exception e) {
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void params) {
			// Runs on the UI thread after the search. The old adapter is released before a new one
			// is built over whatever tweets now holds.
			adapter.release();
			adapter = new TweetAdapter(context, tweets);
			listView.setAdapter(adapter);
			if (tweets == null)
				showToast(getString(R.string.twitter_connection_error));
		}    
	}	 
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SharedPreferences prefs = PreferenceManager
				  .getDefaultSharedPreferences(getApplicationContext());
		
		boolean response = prefs.getBoolean("TWITTER", false);
		// Only request code 12345 is handled. The toast depends on the flag saved by the
		// authorization screen, which reads as false when it was never written.
		if (requestCode == 12345) {
			authorizing = false;
			if (response)
				showToast(getString(R.string.authorization_valid));
			else
				showToast(getString(R.string.twitter_revoke));
		}
	}	
	  
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.twitter_main);
	    // Extra-large screens follow the sensor for orientation; smaller ones keep their default.
	    if ((getResources().getConfiguration().screenLayout &
	            Configuration.SCREENLAYOUT_SIZE_MASK) >=
	                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
	            setRequestedOrientation(
	                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	        }
	    // Runs before the network check, so adapter and listView are set even on the early return
	    // below, and onDestroy can use them.
	    setupViews();
	    
	  	if (!isNetworkAvailable()){
			showToast(getString(R.string.twitter_connection_error));
			return;
		}
	  	// With a network, the views are built a second time, replacing the adapter and listeners
	  	// from the first call.
	  	setupViews();
	    showBanner();

	    new FetchTweetsTask().execute();
	}  

    @Override
    public void onDestroy(){
    	// Clears the adapter's loader, then detaches the adapter so the list no longer refers to
    	// it.
    	adapter.loader.clear();
    	listView.setAdapter(null);
    	super.onDestroy();
    }	

}
