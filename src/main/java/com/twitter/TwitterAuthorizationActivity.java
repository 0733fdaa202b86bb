/*
 * Runs an OAuth login in a full-screen WebView and records the outcome in the default shared
 * preferences. onCreate configures the login wrapper with the consumer key, secret and callback
 * from TwitterConstants and registers the activity as its listener. Each of the three callbacks
 * writes the TWITTER flag, plus the token details on success, and then finishes the activity.
 */
package com.twitter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.twitterapime.xauth.Token;
import com.twitterapime.xauth.ui.OAuthDialogListener;

import impl.android.com.twitterapime.xauth.ui.WebViewOAuthDialogWrapper;

public class TwitterAuthorizationActivity extends  Activity implements OAuthDialogListener{

	@Override
	public void onAuthorize(Token token) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();        
        // A non-null token sets the flag to true and stores the token, secret, user id and user
        // name; a null token only sets the flag to false.
        if (token != null) {
        	editor.putBoolean("TWITTER", true);
            editor.putString("TOKEN", token.getToken());
            editor.putString("SECRET", token.getSecret());
            editor.putString("USERID", token.getUserId());
            editor.putString("USERNAME", token.getUsername());
            // commit writes synchronously, so the values are saved before finish runs.
            editor.commit();
        }
        else {
        	editor.putBoolean("TWITTER", false);
        	editor.commit();
        }
        finish();
	}

	@Override
	public void onAccessDenied(String message) {
		// Denial and failure both clear the flag and close the activity.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("TWITTER", false).commit();
		finish();
	}

	@Override
	public void onFail(String error, String description) {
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
        WebViewOAuthDialogWrapper authorizer = new WebViewOAuthDialogWrapper(w);
        authorizer.setConsumerKey(TwitterConstants.getConsumerKey());
        authorizer.setConsumerSecret(TwitterConstants.getConsumerSecret());
        authorizer.setCallbackUrl(TwitterConstants.getCallbackUrl());
        authorizer.addOAuthListener(this);
        authorizer.login();		
		}catch (Exception e) {
			// The exception's message is passed on as the denial message.
			onAccessDenied(e.getMessage());
		}
	}
}
