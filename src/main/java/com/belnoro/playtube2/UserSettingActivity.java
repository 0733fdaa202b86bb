/*
 * A preference fragment that builds the settings screen and ties each preference click to an
 * action. These actions are confirm dialogs that clear search, history or favorites; ways to share
 * the current video by email, a messaging app, Twitter or the clipboard; toggles that copy the
 * cache and SD-card settings into static flags; and a sleep timer that can be started or
 * cancelled. onCreate loads one of two settings XML files depending on whether a playlist access
 * token exists, then attaches every listener, so each key looked up must exist in whichever file
 * was loaded. The sleep-timer title and summary are updated from three places: the time-set
 * listener, the static timerHandler's TimeLeft messages, and the check near the end of onCreate.
 */
package com.belnoro.playtube2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.Environment2.AppStorage;
import com.belnoro.customradio.StreamingMediaPlayer;
import com.belnoro.model.UpdateInfo;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaylistStore;
import com.belnoro.playback.StorageLocation;
import com.belnoro.playback.VideoHistory;
import com.twitter.TwitterAuthorizationActivity;
import com.twitter.TwitterConstants;

/**
 * The support-library PreferenceFragment provides getPreferenceScreen and
 * addPreferencesFromResource, which all the wiring in onCreate relies on.
 */
public class UserSettingActivity extends android.support.v4.preference.PreferenceFragment {

	/**
	 * The host activity, cached in onCreate. Every dialog, toast, clipboard lookup and intent here
	 * uses it as context, so none of them may run before onCreate.
	 */
	FragmentActivity activity;
	/**
	 * These are the default shared preferences of the application context. The single editor made
	 * from them is reused by the logout handler.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * The Twitter client, rebuilt from stored credentials on each share click. SendTweetTask reads
	 * it from its worker thread.
	 */
	private com.twitterapime.rest.UserAccountManager twitter;
	/**
	 * Static so code outside this fragment can post sleep-timer updates to it. Each onCreate
	 * replaces it with a handler bound to the newest fragment instance, and messages carry a long
	 * named TimeLeft in their data bundle.
	 */
	public static Handler timerHandler;
	private CountDownTimer countDownTimer;
	/**
	 * Replaced on each showTimerDialog call.
	 */
	TimePickerDialog timePickerDialog;

	static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.belnoro.playtube2";
	/**
	 * TIME_DIALOG_ID is the value the sleep-timer click handler passes to showTimerDialog.
	 */
	static final int TIME_DIALOG_ID = 0, TIME_DIALOG_ACTIVE = 1;

	/**
	 * Reads the picked hour and minute as a duration from now, not as a clock time.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			if (countDownTimer != null)
				countDownTimer.cancel();

			// For example, 1 hour 30 minutes gives (60 + 30) * 60 * 1000 = 5,400,000 ms. The
			// largest pick, 23:59, gives 86,340,000, well inside int range.
			int millis = (hourOfDay * 60 + minute) * 60 * 1000;

			// A 0:00 pick falls through, so the only effect is the cancel above and the playback
			// manager's timer is left as it was.
			if (millis > 0) {
				Toast.makeText(
						activity,
						String.format("Timer set to %d hours and %d minutes",
								hourOfDay, minute), Toast.LENGTH_SHORT).show();

				// The preference text changes only when the manager reports the timer started,
				// while the toast above is shown either way.
				if (PlaybackManager.getInstance().startSleepTimer(millis)) {
					getPreferenceScreen().findPreference("sleepTimer").setTitle(
							getString(R.string.pref_sleep_timer_on));
					getPreferenceScreen().findPreference("sleepTimer").setSummary(
							getString(R.string.pref_sleep_timer_on_summary,
									formatTime(millis)));
				}
			}
		}
	};

	/**
	 * Paints the list view that the superclass created black before returning it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		v.setBackgroundColor(getResources().getColor(android.R.color.black));
		return v;
	}

	/**
	 * The handler binds to the calling thread's looper, which is the main thread when called from
	 * onCreate, so handleMessage may update preference views directly.
	 */
	private void initTimerHandler() {
		timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Zero or more shows the remaining time through formatTime, and values below -1
				// are ignored. A message without TimeLeft reads as 0 and so shows 00:00.
				if (msg.getData().getLong("TimeLeft") >= 0) {

					getPreferenceScreen().findPreference("sleepTimer").setTitle(
							getString(R.string.pref_sleep_timer_on));
					getPreferenceScreen().findPreference("sleepTimer")
							.setSummary(
									getString(R.string.pref_sleep_timer_on_summary,
											formatTime(msg.getData().getLong(
													"TimeLeft"))));

				} else if (msg.getData().getLong("TimeLeft") >= -1) {
					// A TimeLeft of -1 signals that the sleep timer has stopped

					getPreferenceScreen().findPreference("sleepTimer").setTitle(
							getString(R.string.pref_sleep_timer_off));
					getPreferenceScreen().findPreference("sleepTimer").setSummary("");
				}
			}
		};
	}

	/**
	 * Builds the tweet from the current video's title, a sent-from line and a link string. The
	 * link is chosen by TabActivityPlayTube.defaultTabIndex: 1 picks one link resource and any
	 * other value picks the other. If anything throws, for example when there is no current video,
	 * the plain sent-from text set first is returned.
	 */
	private String buildTweetText() {

		String msg = "Sent from PlayTube";

		try {

			if (TabActivityPlayTube.defaultTabIndex == 1) {
				msg = PlaybackManager.getInstance().getCurrentVideo().title
						+ System.getProperty("line.separator")
						+ "Sent from PlayTube "
						+ System.getProperty("line.separator")
						+ getString(R.string.pref_share_email_link_google);
			} else
				msg = PlaybackManager.getInstance().getCurrentVideo().title
						+ System.getProperty("line.separator")
						+ " Sent from PlayTube "
						+ System.getProperty("line.separator")
						+ getString(R.string.pref_share_email_link_amazon);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}

	/**
	 * Builds the email body: video link, blank line, a body string, then a link resource. Tab
	 * index 1 and 0 each pick their own link resource, and any other index keeps the first one.
	 * Nothing here catches errors, so callers must first make sure a current video exists.
	 */
	private String buildShareText() {

		String msg = PlaybackManager.getInstance().getCurrentVideo().link
				+ System.getProperty("line.separator")
				+ System.getProperty("line.separator")
				+ getString(R.string.pref_share_email_body_send)
				+ System.getProperty("line.separator")
				+ getString(R.string.pref_share_email_link_samsung);

		if (TabActivityPlayTube.defaultTabIndex == 1) {
			msg = PlaybackManager.getInstance().getCurrentVideo().link
					+ System.getProperty("line.separator")
					+ System.getProperty("line.separator")
					+ getString(R.string.pref_share_email_body_send)
					+ System.getProperty("line.separator")
					+ getString(R.string.pref_share_email_link_google);
		}

		if (TabActivityPlayTube.defaultTabIndex == 0) {
			msg = PlaybackManager.getInstance().getCurrentVideo().link
					+ System.getProperty("line.separator")
					+ System.getProperty("line.separator")
					+ getString(R.string.pref_share_email_body_send)
					+ System.getProperty("line.separator")
					+ getString(R.string.pref_share_email_link_amazon);
		}
		return msg;
	}

	/**
	 * The SDK level is checked at run time, choosing the old text clipboard below Honeycomb and
	 * ClipData from Honeycomb on. The annotations let the newer API compile against the lower
	 * minimum level.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyVideoLink() {

		try {

			if (PlaybackManager.getInstance().getCurrentVideo() != null) {
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
							.getSystemService(activity.CLIPBOARD_SERVICE);
					clipboard
							.setText(PlaybackManager.getInstance()
									.getCurrentVideo().link);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
							.getSystemService(activity.CLIPBOARD_SERVICE);
					// The label only describes the clip to the user; the link is the clip's
					// content.
					ClipData clip = ClipData.newPlainText("text label",
							PlaybackManager.getInstance().getCurrentVideo().link);
					clipboard.setPrimaryClip(clip);
				}

				Toast.makeText(activity, "Video link copied", Toast.LENGTH_SHORT)
						.show();

			} else {
				Toast.makeText(activity, "Please play video to copy",
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens a 24-hour-format picker that starts at 0:00 and sends its result to timeSetListener.
	 */
	protected void showTimerDialog(int id) {
		timePickerDialog = new TimePickerDialog(activity, timeSetListener, 0, 0,
				true);
		timePickerDialog.setTitle("Set Timer");
		timePickerDialog.show();
	}

	/**
	 * Formats milliseconds as HH:MM:SS when at least one whole hour is left, otherwise as MM:SS,
	 * with each field under 10 padded with a leading zero. For example, 5,400,000 ms is 1 h 30 min
	 * 0 s and prints 01:30:00, while 65,000 ms prints 01:05. Hours are taken modulo 24.
	 */
	private String formatTime(long millis) {
		int seconds = (int) (millis / 1000) % 60;

		int minutes = (int) ((millis / (1000 * 60)) % 60);

		int hours = (int) ((millis / (1000 * 60 * 60)) % 24);

		// The nested branches pick a format string that adds a leading 0 to exactly the fields
		// below 10, with eight cases when hours show and four when they don't.
		if (hours > 0) {

			if (seconds < 10) {

				if (minutes < 10) {

					if (hours < 10)
						return String.format("0%d:0%d:0%d", hours, minutes,
								seconds);
					else
						return String.format("%d:0%d:0%d", hours, minutes,
								seconds);

				} else {

					if (hours < 10)
						return String.format("0%d:%d:0%d", hours, minutes,
								seconds);
					else
						return String.format("%d:%d:0%d", hours, minutes,
								seconds);
				}

			} else {

				if (minutes < 10) {

					if (hours < 10)
						return String.format("0%d:0%d:%d", hours, minutes,
								seconds);
					else
						return String.format("%d:0%d:%d", hours, minutes,
								seconds);

				} else {

					if (hours < 10)
						return String.format("0%d:%d:%d", hours, minutes,
								seconds);
					else
						return String.format("%d:%d:%d", hours, minutes,
								seconds);
				}

			}

		} else {

			if (seconds < 10) {

				if (minutes < 10) {

					return String.format("0%d:0%d", minutes, seconds);

				} else {

					return String.format("%d:0%d", minutes, seconds);
				}

			} else {

				if (minutes < 10) {

					return String.format("0%d:%d", minutes, seconds);

				} else {

					return String.format("%d:%d", minutes, seconds);
				}

			}
		}
	}

	/**
	 * Order matters here: activity and prefs must be set before any listener can run, and the
	 * handler is built before the screen so timer messages can find the sleepTimer preference.
	 * Every findPreference below assumes its key is present in the XML that was loaded.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		activity = getActivity();

		prefs = PreferenceManager.getDefaultSharedPreferences(activity
				.getApplicationContext());
		prefsEditor = prefs.edit();

		initTimerHandler();

		// Counts as logged in when the static playlist access token is non-null, which selects the
		// layout that has a logout entry.
		boolean logged_into_youtube = false;

		try {
			if (PlaylistStore.accessToken != null) {
				logged_into_youtube = true;
			}
		} catch (Exception e) {
		}

		if (!logged_into_youtube) {
			addPreferencesFromResource(R.xml.settings);
		} else {
			// Only this layout has youtube_logout, so its listener is attached only in this
			// branch.
			addPreferencesFromResource(R.xml.settings_logout);

			getPreferenceScreen().findPreference("youtube_logout")
					.setOnPreferenceClickListener(
							new OnPreferenceClickListener() {

								@Override
								public boolean onPreferenceClick(
										Preference preference) {

									// Stores false under youtube_logout, then tells the playlist
									// screen through its static handler to log out, then leaves
									// settings with a back press.
									prefsEditor.putBoolean("youtube_logout",
											false);
									prefsEditor.commit();

									Bundle bundle = new Bundle();
									bundle.putBoolean("youtube_logout", true);

									Message msg = new Message();
									msg.setData(bundle);
									// This needs ActivityPlaylist to have created its handler
									// already, because nothing here catches a failure.
									ActivityPlaylist.playlistHandler.sendMessage(msg);

									activity.onBackPressed();

									return true;
								}
							});
		}

		// Item 0 of yes_no_array confirms and posts a clearSearch message to the search screen's
		// static handler. Any other item only closes the dialog.
		getPreferenceScreen().findPreference("clearSearch").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setTitle(getString(R.string.pref_clear_search_summary)
								+ "?");
						builder.setIcon(R.drawable.ic_launcher);
						builder.setItems(getResources().getStringArray(R.array.yes_no_array),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {

										switch (item) {
										case 0:

											try {

												Bundle bundle = new Bundle();
												bundle.putBoolean("clearSearch", true);

												Message msg = new Message();
												msg.setData(bundle);
												// If the search handler is missing, the catch drops
												// the failure and nothing is cleared or shown.
												ActivitySearch.clearSearchHandler
														.sendMessage(msg);

											} catch (Exception e) {
											}

											break;
										case 1:

											break;
										case 2:
											break;
										}
										return;
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
						return true;
					}
				});

		// Uses the same confirm flow as clearing search; confirming clears the video history
		// singleton and shows Done.
		getPreferenceScreen().findPreference("clearHistory").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setTitle(getString(R.string.pref_clear_history_summary)
								+ "?");
						builder.setIcon(R.drawable.ic_launcher);
						builder.setItems(getResources().getStringArray(R.array.yes_no_array),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {

										switch (item) {
										case 0:

											try {

												VideoHistory.getInstance()
														.clearHistory();
												Toast.makeText(activity, "Done",
														Toast.LENGTH_SHORT).show();

											} catch (Exception e) {
											}

											break;
										case 1:

											break;
										case 2:
											break;
										}
										return;
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
						return true;
					}
				});

		// Uses the same confirm flow; confirming clears all favorites through the favorites
		// singleton.
		getPreferenceScreen().findPreference("clearFavorites").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setTitle(getString(R.string.pref_clear_favorite_summary)
								+ "?");
						builder.setIcon(R.drawable.ic_launcher);
						builder.setItems(getResources().getStringArray(R.array.yes_no_array),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {

										switch (item) {
										case 0:

											try {

												FavoriteManager.getInstance()
														.clearFavorites();
												Toast.makeText(activity, "Done",
														Toast.LENGTH_SHORT).show();

											} catch (Exception e) {
											}

											break;
										case 1:

											break;
										case 2:
											break;
										}
										return;
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
						return true;
					}
				});

		getPreferenceScreen().findPreference("shareFacebook").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						if (PlaybackManager.getInstance().getCurrentVideo() != null) {

							final com.facebook.widget.FacebookDialog.ShareDialogBuilder shareDialog = new com.facebook.widget.FacebookDialog.ShareDialogBuilder(
									activity);

						} else {
							Toast.makeText(activity,
									"Please play video to share on facebook",
									Toast.LENGTH_SHORT).show();
						}

						return true;
					}
				});

		getPreferenceScreen().findPreference("shareWhatsapp").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The target app's package is checked first because the intent is bound to
						// it. Without that app, startActivity would throw
						// ActivityNotFoundException.
						if (isPackageInstalled("com.whatsapp")) {

							if (PlaybackManager.getInstance().getCurrentVideo() != null) {

								YoutubeVideo video = PlaybackManager
										.getInstance().getCurrentVideo();
								String message = video.title;
								String link = video.link;

								Intent sendIntent = new Intent(
										Intent.ACTION_SEND);
								// setPackage sends the intent straight to that app instead of
								// offering a chooser.
								sendIntent.setPackage("com.whatsapp");
								sendIntent.setType("text/plain");
								// The text is the quoted title, a blank line, the link, a blank
								// line, a sign-off line and the store link.
								sendIntent
										.putExtra(
												Intent.EXTRA_TEXT,
												"Watch \""
														+ message
														+ "\""
														+ "\n\n"
														+ link
														+ "\n\nSent with PlayTube"
														+ "\n" + STORE_LINK);
								startActivity(sendIntent);

							} else {
								Toast.makeText(activity,
										"Please play video to share on whatsapp",
										Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(activity, activity.getString(R.string.whatsapp_not_installed),
									Toast.LENGTH_SHORT).show();
						}

						return true;
					}
				});

		// Opens UpdateInfo.VersionUrl in whatever app views it. A bad URL or a missing viewer is
		// dropped silently by the catch.
		getPreferenceScreen().findPreference("shareRate").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						try {

							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(UpdateInfo.VersionUrl));
							startActivity(intent);

						} catch (Exception e) {
						}

						return true;
					}
				});

		getPreferenceScreen().findPreference("shareEmail").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The current-video check matters because buildShareText uses the video
						// without catching errors. The inner try silently drops any failure while
						// building or launching the chooser.
						if (PlaybackManager.getInstance().getCurrentVideo() != null) {

							try {

								String msg = buildShareText();

								Intent intent = new Intent(
										Intent.ACTION_SEND);
								// NEW_TASK starts the chosen email app in its own task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra(Intent.EXTRA_SUBJECT, PlaybackManager
										.getInstance().getCurrentVideo().title);
								intent.putExtra(Intent.EXTRA_TEXT, msg);
								// message/rfc822 limits the chooser to apps that handle email
								// messages.
								intent.setType("message/rfc822");
								startActivity(Intent.createChooser(intent, "Choose Email App..."));

							} catch (Exception exception) {
							}

						} else {
							Toast.makeText(activity,
									"Please play video to share with email",
									Toast.LENGTH_SHORT).show();
						}

						return true;
					}
				});

		// With the saved-login flag set, it rebuilds a token from the stored TOKEN, SECRET, USERID
		// and USERNAME plus the app's consumer key and secret, verifies it, and posts through
		// SendTweetTask. If verification fails it clears the flag, so the next click starts
		// authorization instead.
		getPreferenceScreen().findPreference("shareTwitter").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						if (PlaybackManager.getInstance().getCurrentVideo() != null) {

							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(activity
											.getApplicationContext());

							// TWITTER is the stored flag that records that login credentials have
							// been saved.
							if (pref.getBoolean("TWITTER", false)) {

								com.twitterapime.xauth.Token userToken = new com.twitterapime.xauth.Token(
										pref.getString("TOKEN", ""), pref
												.getString("SECRET", ""), pref
												.getString("USERID", ""), pref
												.getString("USERNAME", ""));

								com.twitterapime.rest.Credential config = new com.twitterapime.rest.Credential(
										TwitterConstants.getConsumerKey(),
										TwitterConstants.getConsumerSecret(),
										userToken);
								twitter = com.twitterapime.rest.UserAccountManager.getInstance(config);

								try {
									// Verification runs on the click thread before the background
									// post starts. Any exception is only logged, and nothing is
									// posted.
									if (twitter.verifyCredential()) {
										new SendTweetTask().execute();
									} else {

										String errorMessage = getString(R.string.credential_error);
										showToast(errorMessage);
										pref.edit().putBoolean("TWITTER", false).commit();
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {

								Intent twitAuth = new Intent(activity,
										TwitterAuthorizationActivity.class);
								startActivityForResult(twitAuth, 12345);
							}

						} else {
							Toast.makeText(activity,
									"Please play video to share on twitter",
									Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});

		getPreferenceScreen().findPreference("shareCopy").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						copyVideoLink();
						return true;
					}
				});

		// A checkbox has already toggled and stored its new value by the time its click listener
		// runs. Reading it here therefore copies the new state into the static flag the streaming
		// player reads, defaulting to true.
		getPreferenceScreen().findPreference("prefcachemode").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						StreamingMediaPlayer.cacheEnabled = prefs.getBoolean(
								"prefcachemode", true);
						Toast.makeText(activity, "Done", Toast.LENGTH_SHORT)
								.show();
						return true;
					}
				});

		getPreferenceScreen().findPreference("saveSd").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Same pattern as the cache toggle: copies the just-toggled value into
						// StorageLocation.saveToSd, defaulting to false.
						StorageLocation.saveToSd = prefs.getBoolean("saveSd",
								false);
						return true;
					}
				});

		// When the screen opens while a sleep timer is running, shows the on title and the
		// remaining time.
		if (PlaybackManager.getInstance().isSleepTimerActive()) {
			getPreferenceScreen().findPreference("sleepTimer").setTitle(
					getString(R.string.pref_sleep_timer_on));
			getPreferenceScreen().findPreference("sleepTimer").setSummary(
					getString(R.string.pref_sleep_timer_on_summary,
							formatTime(PlaybackManager.getInstance()
									.getRemainingMillis())));
		}

		getPreferenceScreen().findPreference("sleepTimer").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Acts as a toggle: a running timer is cancelled and the text reset to
						// off, otherwise the picker opens.
						if (PlaybackManager.getInstance().isSleepTimerActive()) {

							PlaybackManager.getInstance().cancelSleepTimer();
							getPreferenceScreen().findPreference("sleepTimer").setTitle(
									getString(R.string.pref_sleep_timer_off));
							getPreferenceScreen().findPreference("sleepTimer").setSummary("");

						} else
							showTimerDialog(TIME_DIALOG_ID);
						return true;
					}
				});

		// Disables the SD option only when neither AppStorage nor StorageLocation reports a card.
		// A failure here is logged and leaves the option enabled, and the cast assumes saveSd is a
		// checkbox preference.
		try {
			if (!AppStorage.isSdCardAvailable()
					&& !StorageLocation.sdCardFound) {
				CheckBoxPreference saveSd = (CheckBoxPreference) getPreferenceScreen()
						.findPreference("saveSd");
				saveSd.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showToast(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Posts buildTweetText() as a tweet in the background with the twitter client built in the
	 * click handler. The focused view stays disabled and a progress dialog stays up until it
	 * finishes.
	 */
	private class SendTweetTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in onTweetSent, both on the main thread.
		 */
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			if (activity.getCurrentFocus() != null) // no view holds focus on the tabs without a text box
				activity.getCurrentFocus().setEnabled(false);

			progressDialog = ProgressDialog.show(activity, "Twitter", getString(
					R.string.twitt_progress_bar_sending));

		}

		/**
		 * Runs on the worker thread through doInBackground. Errors from building or posting are
		 * caught here and the task still completes normally, so onTweetSent runs and shows the
		 * sent message either way.
		 */
		protected Void sendTweet(Void... params) {

			try {

				String tweetText = buildTweetText();

				com.twitterapime.rest.TweetER.getInstance(twitter).post(
						new com.twitterapime.search.Tweet(tweetText));
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Runs on the main thread through onPostExecute. It re-enables whatever view has focus at
		 * that moment.
		 */
		protected void onTweetSent(Void result) {

			progressDialog.dismiss();
			String confMessage = getString(R.string.twitt_sent);
			showToast(confMessage);

			if (activity.getCurrentFocus() != null)
				activity.getCurrentFocus().setEnabled(true);
		}

		/**
		 * These AsyncTask entry points only forward to the named helpers, which keeps each
		 * thread's work in its own method.
		 */
		@Override
		protected Void doInBackground(Void... values) {
			return sendTweet(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			onTweetSent(result);
		}
	}

	/**
	 * Asks the package manager for the package's info: success means installed and
	 * NameNotFoundException means not installed. GET_ACTIVITIES only adds detail to the lookup.
	 */
	private boolean isPackageInstalled(String packagename) {

		PackageManager pm = activity.getPackageManager();

		boolean installed = false;

		try {

			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;

		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}
}
