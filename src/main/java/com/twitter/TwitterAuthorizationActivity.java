package com.twitter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.twitterapi.oauth.AccessToken;
import com.twitterapi.oauth.flow.AuthorizationListener;

import oauth.library.android.twitter.ui.webview.WebAuthorizer;

/**
 * Runs the web OAuth flow and records the outcome in the default shared preferences, where
 * TwitterActivity reads "TWITTER".
 */
public class TwitterAuthorizationActivity extends  Activity implements AuthorizationListener{

	@Override
	public void onAuthorized(AccessToken token) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();        
        // With a null token, only the flag is cleared. Credentials from an earlier success stay
        // stored.
        if (token != null) {
        	editor.putBoolean("TWITTER", true);
            editor.putString("TOKEN", token.getToken());
            editor.putString("SECRET", token.getSecret());
            editor.putString("USERID", token.getUserId());
            editor.putString("USERNAME", token.getUserName());
            // commit writes synchronously, so the values are saved before finish returns control
            // to the caller.
            editor.commit();
        }
        else {
        	editor.putBoolean("TWITTER", false);
        	editor.commit();
        }
        finish();
	}

	@Override
	public void onFailure(String message) {
		// Failure and error both clear the flag and close the activity.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("TWITTER", false).commit();
		finish();
	}

	@Override
	public void onError(String error, String description) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("TWITTER", false).commit();
		finish();				
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If setup throws, it is reported as a failure: the flag is cleared and the activity closes.
		try{
		WebView w = new WebView(this);
        setContentView(w);
        WebAuthorizer authorizer = new WebAuthorizer(w);
        authorizer.setConsumerKey(TwitterConstants.getConsumerKey());
        authorizer.setConsumerSecret(TwitterConstants.getConsumerSecret());
        authorizer.setCallbackUrl(TwitterConstants.getCallbackUrl());
        authorizer.setListener(this);
        authorizer.start();		
		}catch (Exception e) {
			onFailure(e.getMessage());
		}
	}
}
