/*
 * Drives the Twitter parts of the app against the local servers: the tweet list online and
 * offline, sign-in from the settings share row, posting the playing video, and a rejected token.
 * openSettingsPlaying must run before tapTwitterShare, because it sets search and settings, which
 * the tap reads.
 */
package com.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playtube2.R;
import com.belnoro.playtube2.harness.AppTestBase;
import com.twitterapime.search.Tweet;
import com.twitterapime.search.QueryComposer;
import com.twitterapime.search.SearchDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** JOBS 19: the station's tweets, Twitter sign-in, and the Twitter share in settings. */
public class TwitterJobsTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The default shared preferences, where the app keeps the TWITTER flag and the TOKEN.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private Activity search;
	private ListView settings;

	/** Launches the app, makes the first result for "nora vale" the current video and opens settings with the menu key. */
	private YoutubeVideo openSettingsPlaying() throws Exception {
		TabActivity home = launch();
		search = home.getLocalActivityManager().getActivity(home.getString(R.string.tab_search));
		// The first search result must be a YoutubeVideo; making it current gives the share a
		// video to post.
		YoutubeVideo video = (YoutubeVideo) search(search, "nora vale").getItemAtPosition(0);
		PlaybackManager.getInstance().setCurrentVideo(video);
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		settle();
		settings = search.findViewById(R.id.settings_fragment).findViewById(android.R.id.list);
		return video;
	}

	/** Taps settings' Twitter share row; returns the activity it starts, if any. */
	private Intent tapTwitterShare() throws Exception {
		// Every row must be a Preference; each row keyed shareTwitter is clicked with a freshly
		// built row view.
		for (int i = 0; i < settings.getCount(); i++) {
			if ("shareTwitter".equals(((Preference) settings.getItemAtPosition(i)).getKey()))
				settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, i);
		}
		settle();
		// getNextStartedActivity removes the intent it returns and gives null when nothing
		// started, so two taps are checked apart.
		return shadowOf(search).getNextStartedActivity();
	}

	@Test
	public void listsTheStationsTweets() throws Exception {
		ListView list = Robolectric.buildActivity(TwitterActivity.class, new Intent(app, TwitterActivity.class))
				.setup().get().findViewById(R.id.list);
		settle();
		assertEquals(2, list.getCount());
		for (int i = 0; i < 2; i++)
			assertTrue(((Tweet) list.getItemAtPosition(i)).getText().contains("@demoStation"));
	}

	@Test
	public void offlineListsNothing() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = Robolectric.buildActivity(TwitterActivity.class).setup().get().findViewById(R.id.list);
		settle();
		assertEquals(app.getString(R.string.twitter_connection_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());
	}

	@Test
	public void signInStoresTheToken() throws Exception {
		openSettingsPlaying();
		Intent signIn = tapTwitterShare();
		assertEquals(TwitterAuthorizationActivity.class.getName(), signIn.getComponent().getClassName());
		// Built from the sign-in intent, the activity signs in during setup: the flag and the
		// token are stored and it finishes at once.
		TwitterAuthorizationActivity auth = Robolectric.buildActivity(TwitterAuthorizationActivity.class, signIn).setup().get();
		assertTrue(prefs.getBoolean("TWITTER", false));
		assertEquals("1001-standin", prefs.getString("TOKEN", null));
		assertTrue(auth.isFinishing());
		auth.onFail("access_denied", "The user denied access");
		// Read with a default of true, so only a stored false passes: onFail must have written
		// false, not just left the key missing.
		assertFalse(prefs.getBoolean("TWITTER", true));
	}

	@Test
	public void sharePostsThePlayingVideo() throws Exception {
		// Building the sign-in activity first stores a token, so the tap below posts at once
		// instead of starting sign-in.
		Robolectric.buildActivity(TwitterAuthorizationActivity.class).setup();
		String title = openSettingsPlaying().title;
		tapTwitterShare();
		assertEquals(app.getString(R.string.twitt_sent), ShadowToast.getTextOfLatestToast());
		// The posted tweet is found again by searching for the title, and its text must start with
		// the title and a line break.
		Tweet posted = SearchDevice.getInstance().searchTweets(QueryComposer.query(title))[0];
		assertTrue(posted.getText().startsWith(title + System.lineSeparator()));
		assertEquals("playlistfan", posted.getUserName());
	}

	@Test
	public void badCredentialsAskToSignInAgain() throws Exception {
		// The flag is set with a token the server refuses, so the first tap ends in the credential
		// error and starts no activity.
		prefs.edit().putBoolean("TWITTER", true).putString("TOKEN", "expired").commit();
		openSettingsPlaying();
		assertNull(tapTwitterShare());
		assertEquals(app.getString(R.string.credential_error), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("TWITTER", true));
		// With the flag cleared, a second tap starts sign-in.
		assertEquals(TwitterAuthorizationActivity.class.getName(), tapTwitterShare().getComponent().getClassName());
	}
}
