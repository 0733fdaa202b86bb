/*
 * Runs the now-playing screen: the current playlist video plays in a VideoView through
 * StreamingMediaPlayer, and the PlaybackManager singleton holds the playlist, the current index
 * and the repeat and shuffle state. onCreate registers the activity with PlaybackManager and
 * bindViews wires each control. Every bottom control has a "Top" twin in the landscape overlay,
 * and the listeners keep both in step. A track flows through playCurrentVideo, then the prepared
 * listener, which sizes the seek bars and starts the once-a-second progressUpdater, then the
 * completion listener, which clicks the next button. Leaving the screen goes through
 * startBackgroundPlayback, which sets cachingMode and pendingReload and starts ForegroundService;
 * onResume later calls playCurrentVideo, which resumes at PlaybackManager's saved position.
 */
package com.belnoro.playtube2;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.belnoro.customradio.StreamingMediaPlayer;
import com.belnoro.lyrics.LyricsFetcher;
import com.belnoro.model.AspectRatioVideoView;
import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.ExtractorScriptManager;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaybackManager.RepeatMode;
import com.belnoro.playback.PlaylistStore;
import com.belnoro.playback.VideoHistory;
import com.belnoro.utlis.AppUtils;
import com.vungle.sdk.VunglePub;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("NewApi")
public class ActivityNowPlaying extends FragmentActivity {
	
	/**
	 * Anonymous listeners use this reference wherever they need the activity as a Context or
	 * owner, because a bare this inside them means the listener.
	 */
	public ActivityNowPlaying self = this;
	/**
	 * Each button here has a matching "Top" field for the landscape overlay. Both copies of a pair
	 * get the same listener and the same icon updates.
	 */
	public ImageButton openPlaylistButton, playButton, addToPlaylistButton, playNextButton, playLastButton;
	public ImageButton shuffleButton, repeatButton, lyricsButton, ringtoneButton, findLyricsButtonTop;
	public ImageButton openPlaylistButtonTop, playButtonTop, addToPlaylistButtonTop, playNextButtonTop, playLastButtonTop;
	public ImageButton shuffleButtonTop, repeatButtonTop;
	
	/**
	 * Does the actual loading and playing into videoView; playCurrentVideo, the
	 * background-playback path and handleRemoteAction all drive this one instance.
	 */
	public StreamingMediaPlayer streamingPlayer = new StreamingMediaPlayer();
	boolean zoomed = false;
	
	AddToPlaylistFragment addToPlaylistFragment;
	private UserSettingActivity settingsFragment;
	LinearLayout adContainer;
	private BannerAdManager bannerAdManager;
	private AudioManager audioManager;
	private SeekBar volumeSeekBar, progressSeekBar, progressSeekBarTop;
	public AspectRatioVideoView videoView;
	boolean adShown = false;
	private TextView titleText, currentTimeText, currentTimeTopText, totalTimeText ,totalTimeTopText;
	private ProgressBar progressBar;
	/**
	 * wasPlaying means the video was paused by this screen at seekPosition, so the next play press
	 * resumes with start plus seekTo instead of reloading through playCurrentVideo.
	 */
	private boolean seeking = false, wasPlaying = false, addToPlaylistShown = false, settingsShown = false;
	private boolean completed = false, cacheEnabled = true, fullyCached = false, showSeekWarning = false;
	LinearLayout playingBar, controlsLayout;
	private LinearLayout playingBarExtra;
	NowPlayingAdapter playlistAdapter;
	private Handler handler;
	SlidingDrawer playlistDrawer, lyricsDrawer;
    
    /**
     * Playback position in ms to resume from. It is set on pause, on an accepted seek and from the
     * saved position in caching mode, and reset to 0 on a track change.
     */
    int seekPosition = 0;
    
    /**
     * Polls the video once a second, moving both seek bars and both time labels, and sets the
     * secondary (cached) progress. It skips the update while the user drags a seek bar, so the
     * thumb is not pulled away mid-drag.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
	        try {
	        	if (progressSeekBar != null && !seeking) {
		            progressSeekBar.setProgress(videoView.getCurrentPosition());
		            progressSeekBarTop.setProgress(videoView.getCurrentPosition());
		            showTime(currentTimeText, videoView.getCurrentPosition());
		            currentTimeTopText.setText(currentTimeText.getText());
		            
		    		// Secondary progress has three cases: caching off and not fully cached shows
		    		// 0, fully cached shows the whole bar, and otherwise it shows
		    		// PlaybackManager's cache progress.
		    		if (!cacheEnabled && !fullyCached) {
		    			progressSeekBar.setSecondaryProgress(0);
		            	progressSeekBarTop.setSecondaryProgress(0);
		    		}
		    		else {
		    			if (fullyCached) {
		    				progressSeekBar.setSecondaryProgress(progressSeekBar.getMax());
				            progressSeekBarTop.setSecondaryProgress(progressSeekBar.getMax());
		    			}
		    			else {
				    		progressSeekBar.setSecondaryProgress(PlaybackManager.getInstance().getProgress());
				            progressSeekBarTop.setSecondaryProgress(PlaybackManager.getInstance().getProgress());
		    			}
			        }
		        }
	        }
	        catch (Exception e) {
	        }
        	
	        // Reschedules itself only while the video plays, or is paused with wasPlaying set, and
	        // has not completed and no drag is in progress. The seek listener and onPrepared post
	        // it again to restart the loop.
	        try {
	        	if ((videoView.isPlaying() || wasPlaying) && !completed && !seeking)
	        		progressSeekBar.postDelayed(progressUpdater, 1000);
	        }
	        catch (Exception e) {
	        }
        }
    };

    /**
     * At the end of a track this marks playback as ended, may show an interstitial, then advances
     * by clicking the next button so nextClickListener applies the repeat and playlist rules.
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    	
		@Override
		public void onCompletion(MediaPlayer arg0) {
    		playbackEnded = true;
    		completed = true;
			showInterstitialAd();
			playNextButton.performClick();
    	}
    };	
			
	/**
	 * Read from PlaybackManager once, when the activity is constructed; the shuffle listener
	 * overwrites it on every toggle.
	 */
	private boolean shuffleOn = PlaybackManager.getInstance().isShuffled();
	
	private View.OnClickListener shuffleClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Toggles shuffle in PlaybackManager, then rebuilds the playlist adapter from the list
			// that PlaybackManager now returns, keeping the current video selected. Nothing
			// happens without a playlist.
			if (PlaybackManager.getInstance().getPlaylist() != null) {
					shuffleOn = !PlaybackManager.getInstance().isShuffled();
					YoutubeVideo currentVideo = PlaybackManager.getInstance().getCurrentVideo();
					PlaybackManager.getInstance().setShuffle(shuffleOn);
				
					if (shuffleOn) {
						shuffleButton.setImageResource(R.drawable.nowplaying_shuffleon);
						shuffleButtonTop.setImageResource(R.drawable.nowplaying_shuffleon);
					}
					else { 
						shuffleButton.setImageResource(R.drawable.nowplaying_shuffleoff);
						shuffleButtonTop.setImageResource(R.drawable.nowplaying_shuffleoff);
					}
					
					videoList = PlaybackManager.getInstance().getPlaylist();
					int startPosition = 0;
					try {
						// Finds where the current video sits in the new list. Top-100 entries
						// match by title and others by id. The loop does not stop at a hit, so the
						// last match wins, and an exception leaves startPosition at 0.
						for (int i = 0; i < videoList.size(); i++) {
				        	if (videoList.get(i).isTop100) {
				        		if (videoList.get(i).title.equals(currentVideo.GetTitle()))
				        			startPosition = i;
				        	}
				        	else if (videoList.get(i).id.equals(currentVideo.GetId()))
				        		startPosition = i;
				    	}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					if (shuffleOn) {
						// the current video moves to the top of the shuffled list
						Collections.swap(videoList, startPosition, 0);
						playlistAdapter = new NowPlayingAdapter(self, videoList, 0);
				        if (playlistAdapter != null) {
				        	playlistView.setAdapter(playlistAdapter);
				        }
				        // For a top-100 entry the video object from before the toggle stays
				        // current, not the list entry at that index.
				        if (videoList.get(0).isTop100)
				        	PlaybackManager.getInstance().setCurrentVideo(currentVideo);
				        else {
				        	PlaybackManager.getInstance().setCurrentVideo(videoList.get(0));
				        }
				        PlaybackManager.getInstance().setCurrentIndex(0);
				        playlistAdapter.notifyDataSetChanged();
				        playlistView.smoothScrollToPosition(0);
					}
					else {
						// With shuffle off, the current video keeps its found position, and the
						// adapter, current index and scroll all use startPosition.
						playlistAdapter = new NowPlayingAdapter(self, videoList, startPosition);
				        if (playlistAdapter != null) {
				        	playlistView.setAdapter(playlistAdapter);
				        }
				        if (videoList.get(startPosition).isTop100)
				        	PlaybackManager.getInstance().setCurrentVideo(currentVideo);
				        else {
				        	PlaybackManager.getInstance().setCurrentVideo(videoList.get(startPosition));
				        }
				        PlaybackManager.getInstance().setCurrentIndex(startPosition);
				        playlistAdapter.notifyDataSetChanged();
				        playlistView.smoothScrollToPosition(startPosition);
					}
			}
		}
    };
    
    /**
     * Local copy of the repeat mode; refreshRepeatIcon reloads it from PlaybackManager on resume.
     */
    private PlaybackManager.RepeatMode repeatMode = RepeatMode.NONE;
    private boolean playbackEnded = false;
    
    private View.OnClickListener repeatClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
				// Each press advances the cycle NONE to ALL to ONCE and back to NONE, then pushes
				// the new mode to PlaybackManager.
				if (repeatMode == RepeatMode.NONE)
					repeatMode = RepeatMode.ALL;
				else if (repeatMode == RepeatMode.ONCE)
					repeatMode = RepeatMode.NONE;
				else
					repeatMode = RepeatMode.ONCE;
				
				PlaybackManager.getInstance().setRepeatMode(repeatMode);
				
				// The icon change is posted to the handler, so both repeat buttons are updated
				// together on the UI thread after the click returns.
				handler.post(new Runnable() {
					public void run() {
						if (repeatMode == RepeatMode.ALL) {
							repeatButton.setImageResource(R.drawable.nowplaying_repeat);
							repeatButtonTop.setImageResource(R.drawable.nowplaying_repeat);
						}
						else if (repeatMode == RepeatMode.NONE) {
							repeatButton.setImageResource(R.drawable.nowplaying_norepeat);
							repeatButtonTop.setImageResource(R.drawable.nowplaying_norepeat);
						}
						else {
							repeatButton.setImageResource(R.drawable.nowplaying_repeat_once);
							repeatButtonTop.setImageResource(R.drawable.nowplaying_repeat_once);
						}
					}
				});
		}
    };
    
    /**
     * One-shot flag set by next and previous in caching mode. It makes startBackgroundPlayback
     * reload the player even when nothing is playing, and stops it from sending the user to the
     * home screen.
     */
    private boolean trackChangePending = false;
    
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
		// synchronized locks this listener object, which both next buttons and the completion and
		// error paths share through performClick.
		public synchronized void onClick(View arg0) {
			// Re-sends ONCE or ALL to PlaybackManager before asking for the next video; NONE is
			// not re-sent.
			if (repeatMode == RepeatMode.ONCE) 
				PlaybackManager.getInstance().setRepeatMode(RepeatMode.ONCE);
			else
				if (repeatMode == RepeatMode.ALL)
					PlaybackManager.getInstance().setRepeatMode(RepeatMode.ALL);
				
			// Advancing needs a playlist with more than one entry, or any repeat mode. A
			// single-entry playlist with repeat NONE falls through to the else branch below.
			if (PlaybackManager.getInstance().hasPlaylist() && (PlaybackManager.getInstance().getPlaylist().size() > 1 || repeatMode != RepeatMode.NONE)) {
				YoutubeVideo video = PlaybackManager.getInstance().nextVideo();
				if (video != null) {
					// A video whose title is the literal LAST#SONG is neither played nor recorded,
					// and the current state stays as it is.
					if (!video.GetTitle().equals("LAST#SONG")) {
						seekPosition = 0;
						video.SetCurrentMovieUrl(video.m_Url);
						PlaybackManager.getInstance().setCurrentVideo(video);
						if (!video.isTop100)
							VideoHistory.getInstance().addToHistory(video);
						
						// In caching mode the reload is delegated. trackChangePending keeps
						// startBackgroundPlayback from going to the home screen.
						if (cachingMode) {
							PlaybackManager.getInstance().setCurrentVideo(video);
							trackChangePending = true;
							startBackgroundPlayback();
						}
						else {
							// Clears the saved position so the new track starts at 0 instead of at
							// the previous track's resume point.
							PlaybackManager.getInstance().setSavedPosition(0);
							
							if (playlistAdapter != null)
								playlistAdapter.setShowProgress(false);
							
							if (playlistDrawer.isOpened()) {
								playlistAdapter.currentPosition = PlaybackManager.getInstance().getCurrentIndex();
								playlistAdapter.notifyDataSetChanged();
								playlistView.smoothScrollToPosition(PlaybackManager.getInstance().getCurrentIndex());
							}
							
							playCurrentVideo();
						}
					}
				}
				else {
					// When PlaybackManager has no next video, playback stops and both play buttons
					// are set to the selected (play icon) state.
					videoView.stopPlayback();
					playButton.setSelected(true);
					playButtonTop.setSelected(true);
					if (landscape)
						playButton.setSelected(playButtonTop.isSelected());
					currentTimeText.setText("00:00");
					handler.post(new Runnable() {
						public void run() {
							playButton.setImageResource(R.drawable.nowplaying_play);
							playButtonTop.setImageResource(R.drawable.nowplaying_play);
						}
					});
				}
			}
			else {
				// With no next track after a completed video, the first history entry becomes
				// current and the screen shows a stopped state at 00:00. If playback has not
				// completed, the press does nothing.
				if (completed) {
					YoutubeVideo video = VideoHistory.getInstance().getHistory().get(0);
						if (video != null) {
							video.SetCurrentMovieUrl(video.m_Url);
							PlaybackManager.getInstance().setCurrentVideo(video);
						}
					playButton.setSelected(true);
					handler.post(new Runnable() {
						public void run() {
							playButton.setImageResource(R.drawable.nowplaying_play);
						}
					});
					currentTimeText.setText("00:00");
				}
			}
		}
    };
    
    /**
     * Steps back through PlaybackManager.previousVideo. Unlike next, it needs no minimum playlist
     * size and does not re-send the repeat mode, and it starts playback before refreshing the open
     * playlist drawer.
     */
    private View.OnClickListener lastClickListener = new View.OnClickListener() {
		public synchronized void onClick(View arg0) {
		if (PlaybackManager.getInstance().hasPlaylist()) {
			YoutubeVideo video = PlaybackManager.getInstance().previousVideo();
			if (video != null) {
				seekPosition = 0;
				video.SetCurrentMovieUrl(video.m_Url);
				PlaybackManager.getInstance().setCurrentVideo(video);
				if (!video.isTop100)
					VideoHistory.getInstance().addToHistory(video);
				
				if (cachingMode) {
					PlaybackManager.getInstance().setCurrentVideo(video);
					trackChangePending = true;
					startBackgroundPlayback();
				}
				else {
					playCurrentVideo();
					
					if (playlistAdapter != null)
						playlistAdapter.setShowProgress(false);
					
					if (playlistDrawer.isOpened()) {
						playlistAdapter.currentPosition = PlaybackManager.getInstance().getCurrentIndex();
						playlistAdapter.notifyDataSetChanged();
						playlistView.smoothScrollToPosition(PlaybackManager.getInstance().getCurrentIndex());
					}
				}
			}
		}
		}
    };
    
    /**
     * Closes the open drawer, and in landscape hides the controls and tab bar again. Otherwise it
     * opens the drawer with a fresh adapter at the current index and shows the controls.
     */
    private View.OnClickListener openPlaylistClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (playlistDrawer.isOpened()) {
				openPlaylistButton.setImageResource(R.drawable.ic_action_morevideo);
				openPlaylistButtonTop.setImageResource(R.drawable.ic_action_morevideo);
				playlistDrawer.animateClose();
				if (landscape) {
					controlsLayout.setVisibility(View.GONE);
					playingBarExtra.setVisibility(View.GONE);
					playingBar.setVisibility(View.GONE);
					TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
				}
			}
			else {
				videoList = PlaybackManager.getInstance().getPlaylist();
				if (videoList != null) {
					// The lyrics drawer is hidden first in landscape, so the two drawers are not
					// both shown.
					if (landscape && lyricsDrawer.getVisibility() == View.VISIBLE) {
						lyricsDrawer.setVisibility(View.GONE);
						lyricsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
						findLyricsButtonTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
					}
					playlistAdapter = new NowPlayingAdapter(self, videoList, PlaybackManager.getInstance().getCurrentIndex());
					if (videoView.isPlaying())
						playlistAdapter.setShowProgress(true);
					if (playlistAdapter != null) {
						openPlaylistButton.setImageResource(R.drawable.ic_action_morevideo1);
						openPlaylistButtonTop.setImageResource(R.drawable.ic_action_morevideo1);
						playlistView.setAdapter(playlistAdapter);
						playlistDrawer.animateOpen();
						// Selecting three rows above the current index puts the playing entry a
						// few rows down in the visible list, not at its top edge.
						playlistView.setSelection(PlaybackManager.getInstance().getCurrentIndex() - 3);
					}
					// toggleOverlay does something only in landscape; the lines after it then hide
					// topOverlay and show the tab bar and controls in either orientation.
					toggleOverlay();
					TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.VISIBLE);
					topOverlay.setVisibility(View.GONE);
					controlsLayout.setVisibility(View.VISIBLE);
					playingBarExtra.setVisibility(View.VISIBLE);
					playingBar.setVisibility(View.VISIBLE);
				}
			}
		}
	};
    
    private View.OnClickListener addToPlaylistClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (PlaybackManager.getInstance().getCurrentVideo() != null) {
				try {
					// The flag stops a second fragment from being added while one is shown.
					// onBackPressed and onPause remove the fragment and clear it.
					if (!addToPlaylistShown) {
						addToPlaylistShown = true;
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
						addToPlaylistFragment = new AddToPlaylistFragment();
						ft.add(R.id.full_playlist_fragment, addToPlaylistFragment);
						ft.addToBackStack(null);
						ft.commit();
					}
				}
				catch (Exception e) {
					 e.printStackTrace();
				}
			}
		}
	};
	    	
	/**
	 * Toggles the current video in FavoriteManager and updates the badge and both star icons.
	 * Videos without an id are ignored.
	 */
	private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			YoutubeVideo currentVideo = PlaybackManager.getInstance().getCurrentVideo();
			if (currentVideo != null && currentVideo.id != null) {
				if (FavoriteManager.getInstance().isFavorite(currentVideo)) {
					TabActivityPlayTube.getInstance().updateBadge(false);
					favoriteButton.setImageResource(R.drawable.nowplaying_favouritesblankicon);
					FavoriteManager.getInstance().removeFavorite(currentVideo);
					favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesblankicon);
				}
				else {
					TabActivityPlayTube.getInstance().updateBadge(true);
					favoriteButton.setImageResource(R.drawable.nowplaying_favouritesicon);
					favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesicon);
					FavoriteManager.getInstance().addFavorite(currentVideo);
				}
			}
		}
	};
    
    /**
     * Handles the overlay play button, and only in landscape. It flips the top button and copies
     * its state to the bottom one, so the two never disagree after a press.
     */
    private View.OnClickListener playPauseTopListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (landscape) {
				if (playButton.isSelected() || playButtonTop.isSelected()) {
					try {
						if (wasPlaying) {
							videoView.start();
							videoView.seekTo(seekPosition);
							wasPlaying = false;
						} else
							playCurrentVideo();
					}
					catch (Exception e) {
					}
					handler.post(new Runnable() {
						public void run() {
							playButton.setImageResource(R.drawable.nowplaying_pause);
							playButtonTop.setImageResource(R.drawable.nowplaying_pause);
						}
					});
				}
				else {
					handler.post(new Runnable() {
						public void run() {
							playButton.setImageResource(R.drawable.nowplaying_play);
							playButtonTop.setImageResource(R.drawable.nowplaying_play);
						}
					});
					if (videoView.isPlaying()) {
						videoView.pause();
						seekPosition = videoView.getCurrentPosition();
						wasPlaying = true;
					}
				}
				
				playButtonTop.setSelected(!playButtonTop.isSelected());
				playButton.setSelected(playButtonTop.isSelected());
			}
		}
	};
	
	/**
	 * Selected means the button shows the play icon, so the video is stopped or paused. A press on
	 * a selected button starts or resumes; otherwise it pauses and records the position.
	 */
	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		public synchronized void onClick(View arg0) {
			if (playButton.isSelected() || playButtonTop.isSelected()) {
				handler.post(new Runnable() {
					public void run() {
						playButton.setImageResource(R.drawable.nowplaying_pause);
						playButtonTop.setImageResource(R.drawable.nowplaying_pause);
					}
				});
				try {
					// A pause from this listener resumes in place. Without wasPlaying the whole
					// track reloads through playCurrentVideo.
					if (wasPlaying) {
						videoView.start();
						videoView.seekTo(seekPosition);
						wasPlaying = false;
					}
					else
						playCurrentVideo();
				}
				catch (Exception e) {
				}
			}
			else {
				handler.post(new Runnable() {
					public void run() {
						playButton.setImageResource(R.drawable.nowplaying_play);
						playButtonTop.setImageResource(R.drawable.nowplaying_play);
					}
				});
				if (videoView.isPlaying()) {
					videoView.pause();
					seekPosition = videoView.getCurrentPosition();
					wasPlaying = true;
				}
			}
			
			// Both buttons are flipped on their own, which keeps them in step only as long as they
			// entered the click in the same state.
			playButton.setSelected(!playButton.isSelected());
			playButtonTop.setSelected(!playButtonTop.isSelected());
		}
	};
	
	private SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int newProgress,
				boolean fromUserInput) {
			
			// The seek bar's range is the music stream's 0..max volume, set in bindViews, so
			// progress is passed straight through as the new volume with no flags.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newProgress, 0);
			
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	
    /**
     * Shared by both progress seek bars. A drag only updates the labels, and the real seek happens
     * when the finger lifts.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        
        // Last progress reported by either bar, in ms; onStopTrackingTouch seeks to it.
        int position = 0;

        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Also fires when progressUpdater sets the bar, so the time labels follow playback as
            // well as drags.
            position = progress;
            showTime(currentTimeText, progress);
            showTime(currentTimeTopText, progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        	seeking = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        	try {
        		// A looping video seeks anywhere. Otherwise only positions up to the cached
        		// (secondary) progress are honoured, and a drag past it is dropped, with the next
        		// updater run snapping the bar back.
        		if (PlaybackManager.getInstance().isLooping()) {
            		videoView.seekTo(position);
                	seekPosition = position;
            	}
	        	else if (position <= progressSeekBar.getSecondaryProgress()) {
	        		// A drop exactly on the cached edge seeks without updating seekPosition.
	        		if (position == progressSeekBar.getSecondaryProgress()) {
	        			videoView.seekTo(position);
	        		}
	        		else {
			        	// For long uncached videos in play mode 1, the first backward seek per
			        	// prepared video asks for confirmation. Clearing showSeekWarning means
			        	// later seeks go straight through.
			        	if (showSeekWarning && !fullyCached && StreamingMediaPlayer.playMode == 1) {
			        		showSeekWarning = false;
			        		// The target is captured now, so the OK handler seeks where the drag
			        		// ended even if the bar moves before the user answers.
			        		final int target = position;
				        	final Dialog dialog = new Dialog(self);
				        	dialog.setContentView(R.layout.custom_dialog);
				        	dialog.setTitle("Warning");
	
				        	Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
				        	dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
				                	dialog.dismiss();
				                }
				            });
				        	Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
				        	dialogButtonOK.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
				                	videoView.seekTo(target);
				                	seekPosition = position;
				                	dialog.dismiss();
				                }
				            });
	
				        	dialog.show();
			        	}
			        	else {
			        		videoView.seekTo(position);
	                    	seekPosition = position;
			        	}
	        		}
	        	}
        	}
        	catch (Exception e) {
        	}
        	// Clears the drag flag in every case, including after an exception, and restarts
        	// progressUpdater, which stopped rescheduling while seeking was set.
        	seeking = false;
        	progressSeekBar.post(progressUpdater);
        }
    };    
    
    /**
     * Toggles the lyrics drawer. Opening loads lyrics for the current video, and the ringtone
     * button appears only while a network connection is available.
     */
    private View.OnClickListener lyricsClickListener = new View.OnClickListener() {
    	
		public void onClick(View v) {
			try {
				if (lyricsDrawer.getVisibility() == View.VISIBLE) {
					lyricsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
					findLyricsButtonTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
					lyricsDrawer.setVisibility(View.GONE);
				}
				else {
					lyricsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricson));
					findLyricsButtonTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricson));
					lyricsFetcher.loadLyrics(PlaybackManager.getInstance().getCurrentVideo());
					lyricsDrawer.setVisibility(View.VISIBLE);
			    	if (isNetworkAvailable())
			    		ringtoneButton.setVisibility(View.VISIBLE);
			    	else
			    		ringtoneButton.setVisibility(View.GONE);
				}
			}
	    	catch (Exception e) {
	    	}
		}
    };
    
    private ArrayList<YoutubeVideo> videoList;
	boolean overlayVisible = false, overlayPaused = false;
	private RelativeLayout topOverlay;
	private GestureDetector gestureDetector;
	public boolean resumed = false;
	ListView playlistView;
	WebView lyricsWebView;
	LyricsFetcher lyricsFetcher;
	FrameLayout videoContainer;
	boolean landscape = false;
	public boolean cachingMode = false;
	boolean pendingReload = false;
	
	/**
	 * Formats a position in ms as MM:SS, or as 0H:MM:SS when there is at least one hour, padding
	 * single digits with a leading 0. Hours wrap at 24.
	 */
	private void showTime(TextView textView, int duration) {
    	// Example: 3725000 ms gives 3725 s, so seconds 5, minutes 62 % 60 = 2 and hours 1, printed
    	// as 01:02:05. 65000 ms prints as 01:05.
    	int seconds = (duration / 1000) % 60;
	    int minutes = (duration / (60 * 1000)) % 60;
	    int hours = (duration / (60 * 60 * 1000)) % 24;
	    if (hours > 0) {
			if (seconds < 10) {
				if (minutes < 10) 
					textView.setText(String.format("0%d:0%d:0%d", hours, minutes, seconds));
				else
					textView.setText(String.format("0%d:%d:0%d", hours, minutes, seconds));		
		    }
		    else {
		    	if (minutes < 10) 
		    		textView.setText(String.format("0%d:0%d:%d", hours, minutes, seconds));
		    	else
		    		textView.setText(String.format("0%d:%d:%d", hours, minutes, seconds));
		    }	
	    }
	    else {
	    	if (seconds < 10) {
		    	if (minutes < 10) 
		    		textView.setText(String.format("0%d:0%d", minutes, seconds));
		    	else
		    		textView.setText(String.format("%d:0%d", minutes, seconds));
		    }
		    else {
		    	if (minutes < 10) 
		    		textView.setText(String.format("0%d:%d", minutes, seconds));
		    	else
		    		textView.setText(String.format("%d:%d", minutes, seconds));
		    }
	    }
    }
	
    /**
     * Portrait gives the ringtone button a 10 dp top margin and landscape a 40 dp one. Any other
     * value leaves the layout unchanged.
     */
    private void applyButtonMargins(int orientation) {
    	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) ringtoneButton.getLayoutParams();
            rllp.setMargins(0, dpToPx(10), dpToPx(10), 0);
            ringtoneButton.setLayoutParams(rllp);
    	}
    	else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) ringtoneButton.getLayoutParams();
            rllp.setMargins(0, dpToPx(40), dpToPx(10), 0);
            ringtoneButton.setLayoutParams(rllp);
    	}
    }
	
    /**
     * Converts density-independent pixels to pixels for the current screen; the cast truncates, so
     * 10 dp at density 1.5 gives 15 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

	/**
	 * Looks up every view in the nowplaying layout and attaches the listeners. onCreate must call
	 * it after setContentView, and before any click, prepare or key handler can run.
	 */
	private void bindViews() {
		
		adContainer = (LinearLayout) findViewById(R.id.LinearLayout2);
		topOverlay = (RelativeLayout) findViewById(R.id.RelativeLayoutOnTOP);
		topOverlay.setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.textViewTitle);
		controlsLayout = (LinearLayout) findViewById(R.id.lll);
		playingBar = (LinearLayout) findViewById(R.id.linearLayoutPlayingBar);
		playingBarExtra = (LinearLayout) findViewById(R.id.blah);
		ringtoneButton = (ImageButton) findViewById(R.id.image_button_ringtone);
		// ringtoneClickListener and errorListener are declared lower in the class, but every field
		// initializer has run before onCreate calls this method.
		ringtoneButton.setOnClickListener(ringtoneClickListener);
		progressBar = (ProgressBar) findViewById(R.id.progressBarNowPlaying);
        // PlaybackManager keeps a reference to the spinner so it can show loading state itself.
        PlaybackManager.getInstance().setProgressBar(progressBar);
        currentTimeText = (TextView) findViewById(R.id.textViewCurrentTime);
        currentTimeTopText = (TextView) findViewById(R.id.textViewCurrentTimeTop);
        totalTimeText = (TextView) findViewById(R.id.textViewTotalTime);
        totalTimeTopText = (TextView) findViewById(R.id.textViewTotalTimeTop);
        progressSeekBar = (SeekBar) findViewById(R.id.seekBar2);
        progressSeekBarTop = (SeekBar) findViewById(R.id.seekBar2Top);
        progressSeekBar.setOnSeekBarChangeListener(seekListener);
        progressSeekBarTop.setOnSeekBarChangeListener(seekListener);
        videoView = (AspectRatioVideoView) findViewById(R.id.videoViewYoutube);

        // Runs when a video is ready. It sizes both seek bars to the duration, starts
        // progressUpdater, hides the spinner and copies the cache flags that progressUpdater and
        // the seek listener read.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        	public void onPrepared(MediaPlayer arg0) {
        		try {
            		playbackEnded = false;
	        		PlaybackManager.getInstance().setProgressBase(videoView.getDuration());
	                showTime(totalTimeText, videoView.getDuration());
	                totalTimeTopText.setText(totalTimeText.getText());
	                progressSeekBar.setMax(videoView.getDuration());
	                progressSeekBar.post(progressUpdater);
	                progressSeekBarTop.setMax(videoView.getDuration());
	                progressBar.setVisibility(View.INVISIBLE);
	                completed = false;
	                cacheEnabled = StreamingMediaPlayer.cacheEnabled;
	                fullyCached = StreamingMediaPlayer.cachedPlayback;
	                // warn before seeking in long videos that are not cached
	                showSeekWarning = !PlaybackManager.getInstance().getCurrentVideo().GetCached() && (videoView.getDuration() > (15 * 60 * 1000));
	                if (playlistAdapter != null) {
	                	playlistAdapter.setShowProgress(true);
	                	playlistAdapter.notifyDataSetChanged();
	                	playlistView.smoothScrollToPosition(PlaybackManager.getInstance().getCurrentIndex());
	                }
	                // If the play button shows the play icon, the user paused before preparation
	                // finished. The video is paused at once and wasPlaying is set, so the next
	                // press resumes it instead of reloading.
	                if (playButton.isSelected() || playButtonTop.isSelected()){
	                	videoView.pause();
	                	wasPlaying = true;
	                }
        		}
        		catch (Exception e) {
        		}
        		
        	}
        });
        videoView.setOnCompletionListener(completionListener);
        // errorListener returns true for every error, so VideoView treats each error as handled.
        videoView.setOnErrorListener(errorListener);

        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    	// The volume bar's range and starting point come from the music stream, so it matches the
    	// hardware volume when the screen opens.
    	int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVolume);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(volumeListener);
        
        lyricsButton = (ImageButton) findViewById(R.id.ImageButtonFindLyrics);
        lyricsButton.setOnClickListener(lyricsClickListener);
        findLyricsButtonTop = (ImageButton) findViewById(R.id.ImageButtonFindLyricsTop);
        findLyricsButtonTop.setOnClickListener(lyricsClickListener);
        
        playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
        playButton.setOnClickListener(playPauseListener);
        playButtonTop = (ImageButton) findViewById(R.id.imageButtonPlayTop);
        playButtonTop.setOnClickListener(playPauseTopListener);
        favoriteButton = (ImageButton) findViewById(R.id.imageButtonFavorite);
        favoriteButton.setOnClickListener(favoriteClickListener);
        favoriteButtonTop = (ImageButton) findViewById(R.id.imageButtonFavoriteTop);
        favoriteButtonTop.setOnClickListener(favoriteClickListener);
        playNextButton = (ImageButton) findViewById(R.id.imageButtonPlayNext);
        playNextButton.setOnClickListener(nextClickListener);
        playNextButtonTop = (ImageButton) findViewById(R.id.imageButtonPlayNextTop);
        playNextButtonTop.setOnClickListener(nextClickListener);
        playLastButton = (ImageButton) findViewById(R.id.imageButtonPlayLast);
        playLastButton.setOnClickListener(lastClickListener);
        playLastButtonTop = (ImageButton) findViewById(R.id.imageButtonPlayLastTop);
        playLastButtonTop.setOnClickListener(lastClickListener);
        shuffleButton = (ImageButton) findViewById(R.id.imageButtonShuffle);
        shuffleButton.setOnClickListener(shuffleClickListener);
        shuffleButtonTop = (ImageButton) findViewById(R.id.imageButtonShuffleTop);
        shuffleButtonTop.setOnClickListener(shuffleClickListener);
        repeatButton = (ImageButton) findViewById(R.id.imageButtonRepeat);
        repeatButton.setOnClickListener(repeatClickListener);
        repeatButtonTop = (ImageButton) findViewById(R.id.imageButtonRepeatTop);
        repeatButtonTop.setOnClickListener(repeatClickListener);
        addToPlaylistButton = (ImageButton) findViewById(R.id.imageButtonAddToPlaylist);
        addToPlaylistButton.setOnClickListener(addToPlaylistClickListener);
        addToPlaylistButtonTop = (ImageButton) findViewById(R.id.imageButtonAddToPlaylistTOP);
        addToPlaylistButtonTop.setOnClickListener(addToPlaylistClickListener);
        openPlaylistButton = (ImageButton) findViewById(R.id.imageButtonOpenPlaylist);
        openPlaylistButtonTop = (ImageButton) findViewById(R.id.imageButtonOpenPlaylistTOP);
        openPlaylistButton.setOnClickListener(openPlaylistClickListener);
        openPlaylistButtonTop.setOnClickListener(openPlaylistClickListener);
        // Taps on the video go to GestureListener: a single tap toggles the overlay and a double
        // tap zooms.
        gestureDetector = new GestureDetector(this, new GestureListener());
        gestureDetector.setIsLongpressEnabled(true);
        videoContainer = (FrameLayout) findViewById(R.id.video_container);
        videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
    }
    
    /**
     * True when PlaybackManager has a last video and the current index is the final playlist
     * position; for example, size 5 with currentIndex 4.
     */
    private Boolean isLastTrack() {	
		if (PlaybackManager.getInstance().getLastVideo() != null) {
			if (PlaybackManager.getInstance().getPlaylist().size() == (PlaybackManager.getInstance().currentIndex + 1))
				return true;
			else
				return false;
		}
		else
			return false;
	}
    
    /**
     * Builds the banner ad manager in doInBackground and refreshes the ad in onPostExecute on the
     * UI thread. The extra load methods only forward the AsyncTask callbacks.
     */
    private class BannerLoadTask extends AsyncTask<Void, Void, Void> {
		protected Void loadInBackground(Void... none) {
			try {
				bannerAdManager = new BannerAdManager(adContainer, self, false);
				// The touch listener returns false, so touches on the ad container are not
				// consumed.
				adContainer.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onLoadFinished(Void result) {
			// bannerAdManager stays null if construction threw, and then no refresh is attempted.
			if (bannerAdManager != null)
				bannerAdManager.refreshAd();
		}

		@Override
		protected Void doInBackground(Void... none) {
			return loadInBackground(none);
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {}
    }
    
    /**
     * Shows an interstitial at the end of a playlist. It needs network, the last track, no caching
     * mode, a true canAdvance(false) and a due interstitial. BannerAdManager.videoAdDisplay
     * chooses the SDK; any other value shows nothing.
     */
    private void showInterstitialAd() {
    	try {
    		if (PlaybackManager.getInstance().hasPlaylist()) {
				// canAdvance(false) also clears the replay counter whenever it returns true, so
				// this check consumes the counted replays.
				if (isNetworkAvailable() && isLastTrack() && !PlaybackManager.getInstance().nowPlayingActivity.cachingMode) {
					if (canAdvance(false)) {
						if (PlaybackManager.isInterstitialDue()) {
					    	if (BannerAdManager.videoAdDisplay.equals("1"))
								AppLovinInterstitialAd.show(this);
					    	else if (BannerAdManager.videoAdDisplay.equals("0") && VunglePub.isVideoAvailable(false)) {
								PlaybackManager.getInstance().refreshUi();
							 	VunglePub.displayAdvert();
							 	BannerAdManager.videoAdShowing = true;
							} else if (BannerAdManager.videoAdDisplay.equals("2")) {
								// The tab bar is hidden while the offer wall is up, and the
								// confirmation callback shows it again.
								TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
								MobileCore.showOfferWall(this, new CallbackResponse() {
								    public void onConfirmation(TYPE type) {
									TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.VISIBLE);
								}}, true);
					   	   }
					    }
			    	}
    			}
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Shows or hides the landscape overlay and tab bar with fades; in portrait it does nothing.
     * While overlayPaused is set, the tab bar keeps its visibility and, on show, its fade is
     * skipped.
     */
    private void toggleOverlay() {
    	if (landscape) {
			overlayVisible = !overlayVisible;
			if (overlayVisible) {
				topOverlay.setVisibility(View.VISIBLE);
				TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.VISIBLE);
				// Fades in to 0.7 alpha over 500 ms, and fillAfter keeps that alpha once the
				// animation ends.
				AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 0.7f);
				alphaAnim.setDuration(500);
				alphaAnim.setFillAfter(true);
				topOverlay.startAnimation(alphaAnim);
				AlphaAnimation alphaAnimTab = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimTab.setDuration(500);
				alphaAnimTab.setFillAfter(true);
				if (!overlayPaused)
					TabActivityPlayTube.findTabHost().getTabWidget().startAnimation(alphaAnimTab);
			}
			else {
				// Fades out over 200 ms without fillAfter, and visibility is set to GONE at once,
				// so the fade may not be visible.
				AlphaAnimation alphaAnim = new AlphaAnimation(0.7f, 0.0f);
				alphaAnim.setDuration(200);
				alphaAnim.setFillAfter(false);
				topOverlay.startAnimation(alphaAnim);
				AlphaAnimation alphaAnimTab = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimTab.setDuration(200);
				alphaAnimTab.setFillAfter(false);
				TabActivityPlayTube.findTabHost().getTabWidget().startAnimation(alphaAnimTab);
				topOverlay.setVisibility(View.GONE);
				if (!overlayPaused)
					TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
			}
    	}
	}
    
    /**
     * Double-tap zoom scales the view's current size by 1.5 and back. Example: 400x300 becomes
     * 600x450, then 400x300 again; int truncation can drop a pixel on odd sizes.
     */
    private void toggleVideoSize() {
    	ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
    	if (zoomed) {
    		zoomed = false;
    		margin.width = (int) (videoView.getWidth() / 1.5);
    		margin.height = (int) (videoView.getHeight() / 1.5);
    	}
    	else {
    		zoomed = true;
    		margin.width = (int) (videoView.getWidth() * 1.5);
    		margin.height = (int) (videoView.getHeight() * 1.5);
    	}
    		
    	videoView.setLayoutParams(margin);
    }
    
    /**
     * Hides the ad area while offline and shows it otherwise; onResume calls it.
     */
    private void updateAdVisibility() {
    	LinearLayout adLayout = (LinearLayout) findViewById(R.id.LinearLayout2);
    		if (!TabActivityPlayTube.isNetworkAvailable(self))
    			adLayout.setVisibility(View.GONE);
    		else
    			adLayout.setVisibility(View.VISIBLE);
	}
    
    /**
     * Reloads the repeat mode from PlaybackManager on the UI thread so the local copy and both
     * icons match changes made elsewhere.
     */
    private void refreshRepeatIcon() {
    	handler.post(new Runnable() {
			public void run() {
				repeatMode = PlaybackManager.getInstance().getRepeatMode();
				if (repeatMode == RepeatMode.ALL) {
					repeatButton.setImageResource(R.drawable.nowplaying_repeat);
					repeatButtonTop.setImageResource(R.drawable.nowplaying_repeat);
				}
				else if (repeatMode == RepeatMode.NONE) {
					repeatButton.setImageResource(R.drawable.nowplaying_norepeat);
					repeatButtonTop.setImageResource(R.drawable.nowplaying_norepeat);
				}
				else {
					repeatButton.setImageResource(R.drawable.nowplaying_repeat_once);
					repeatButtonTop.setImageResource(R.drawable.nowplaying_repeat_once);
				}
			}
    	});
    }
    
	/**
	 * Handles the exit choice. adShown stops a later portrait change from showing the tab bar
	 * again. When an ad is due, exitAdSwitch picks an interstitial or an offer wall before exit;
	 * if it holds another value, the app does not exit here.
	 */
	private void showExitAd() {
		try {
			adShown = true;
			if (AppUtils.isAppBrainDue(this)) {
				if (BannerAdManager.exitAdSwitch.equals("0")) {
					com.appbrain.AppBrain.getAds().showInterstitial(self);
					TabActivityPlayTube.exitApp(this);
				} else if (BannerAdManager.exitAdSwitch.equals("1")) {
					TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
					// The offer-wall path stops playback first, because exit waits for the wall's
					// confirmation callback.
					AppUtils.stopPlayback();
					MobileCore.showOfferWall(self, new CallbackResponse() {
				    	public void onConfirmation(TYPE type) {
				    		TabActivityPlayTube.exitApp(ActivityNowPlaying.this);
				    	}});
				}
			}
			else
				TabActivityPlayTube.exitApp(this);
		}
    	catch (Exception e) {
    	}
	}
	
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	private boolean isNetworkAvailable() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
    	if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
    		return true;
    	}
    	else
    		return false;
	}
	
	/**
	 * Maps remote control codes: 0 previous, 1 play/pause on the streaming player plus the
	 * foreground service, 2 next, 3 stop and exit. Other codes are ignored.
	 */
	public void handleRemoteAction(int action) {
		if (action == 0)
			playLastButton.performClick();
		else if (action == 1) {
			streamingPlayer.togglePlayPause();
			startForegroundService();
		}
		else if (action == 2)
			playNextButton.performClick();
		else if (action == 3) 
			stopServiceAndExit();
	}
	
	/**
	 * Clears overlayPaused before reapplying the layout, so toggleOverlay inside
	 * onConfigurationChanged also changes the tab bar.
	 */
	public void restoreConfiguration(Configuration config) {
		overlayPaused = false;
		onConfigurationChanged(config);
	}
	
	/**
	 * Requires addToPlaylistFragment, which is created by the add-to-playlist button.
	 */
	public void addToPlaylistClick(View v) {
		addToPlaylistFragment.addToPlaylistClick(v, this);
	}

	/**
	 * With resetCount true, this clears the replay counter and returns true. Otherwise it returns
	 * true (and clears the counter) after 3 or more counted replays or whenever the playlist has
	 * more than one entry, and false in every other case.
	 */
	public boolean canAdvance(boolean resetCount) {
		if (resetCount)
			replayCount = 0;
		else {
			if (replayCount >= 3) {
				replayCount = 0;
				return true;
			}
			else if (PlaybackManager.getInstance().getPlaylist().size() > 1) {
				replayCount = 0;
				return true;
			}
			else
				return false;
		}
		
		return true;
	}
	
	/**
	 * Pauses through the play button while the video plays, so icons and seekPosition stay
	 * consistent; otherwise it pauses the streaming player directly. A false argument does
	 * nothing.
	 */
	public void setPlaybackState(boolean pauseRequested) {
		if (videoView.isPlaying() && pauseRequested)
			playButton.performClick();
		else {
			if (pauseRequested)
				streamingPlayer.pause();
		}
	}

	/**
	 * Pauses through the play button, which flips the icons, records seekPosition and sets
	 * wasPlaying.
	 */
	public void pausePlayback() {
		try {
			if (videoView.isPlaying())
				playButton.performClick();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts PlaybackManager's last video. Outside caching mode it always reloads the video. In
	 * caching mode it acts only when pendingReload is set, either resuming at the saved position
	 * or, if no play was requested, seeking there and staying paused. Any exception is passed to
	 * handlePlaybackError.
	 */
	public void playCurrentVideo() {
		try {
			YoutubeVideo video = PlaybackManager.getInstance().getLastVideo();
			String title;
			if (video != null) {
				title = video.GetTitle();
				if (video != null && !cachingMode) {
					if (!video.GetCached())
						progressBar.setVisibility(View.VISIBLE);
					if (videoView.isPlaying())
						videoView.stopPlayback();
					// Only single-entry playlists count replays; canAdvance reads the count to
					// decide when an interstitial may show.
					if (PlaybackManager.getInstance().getPlaylist().size() == 1)
						replayCount++;
					
					// Clears any earlier error state in the streaming player before it starts the
					// new video.
					streamingPlayer.cleanupAfterError();
					streamingPlayer.startPlayback(videoView, video, false);
					
					if (lyricsDrawer.getVisibility() == View.VISIBLE) {
						lyricsFetcher.loadLyrics(PlaybackManager.getInstance().getCurrentVideo());
			    	}
					
					handler.post(new Runnable() {
						public void run() {
							titleText.setText(title);
							playButton.setImageResource(R.drawable.nowplaying_pause);
							playButtonTop.setImageResource(R.drawable.nowplaying_pause);
						}
					});
					
					// Deselected buttons show the pause icon, so the next press pauses, matching
					// the icon posted above.
					playButton.setSelected(false);
					playButtonTop.setSelected(false);
					if (FavoriteManager.getInstance().isFavorite(video)){
						favoriteButton.setImageResource(R.drawable.nowplaying_favouritesicon);
						favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesicon);
					}
					else {
						favoriteButton.setImageResource(R.drawable.nowplaying_favouritesblankicon);
						favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesblankicon);
					}
					
					// The toast names the track, except for the video-ad entry and the favourites
					// shuffle entry.
					if (!video.GetTitle().equals("Watch Video Ad") && !video.GetTitle().equals(ActivityFavorite.shuffleTitle))
						Toast.makeText(self, video.GetTitle(), Toast.LENGTH_SHORT).show();
				}
				else if (cachingMode && StreamingMediaPlayer.playRequested) {
					if (pendingReload) {
						pendingReload = false;
						video = PlaybackManager.getInstance().getLastVideo();
						progressBar.setVisibility(View.VISIBLE);
						if (videoView.isPlaying())
							videoView.stopPlayback();
						
						// While PlaybackManager is restoring, the reload is skipped and only the
						// flag is cleared, so restore runs once.
						if (!PlaybackManager.getInstance().restoring) {
							streamingPlayer.startPlaybackAt(videoView, video, PlaybackManager.getInstance().getSavedPosition());
							handler.post(new Runnable() {
								public void run() {
									playButton.setImageResource(R.drawable.nowplaying_pause);
									playButtonTop.setImageResource(R.drawable.nowplaying_pause);
								}
							});
						}
						PlaybackManager.getInstance().restoring = false;
						
						playButton.setSelected(false);
						playButtonTop.setSelected(false);
						
						// The title update was only posted, so this comparison still sees the
						// title shown before this call and refreshes the star only when the track
						// changed.
						if (!titleText.getText().toString().equals(video.GetTitle())) {
							handler.post(new Runnable() {
								public void run() {
									titleText.setText(title);
									playButton.setImageResource(R.drawable.nowplaying_pause);
									playButtonTop.setImageResource(R.drawable.nowplaying_pause);
								}
							});
							if (FavoriteManager.getInstance().isFavorite(video)){
								favoriteButton.setImageResource(R.drawable.nowplaying_favouritesicon);
								favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesicon);
							}
							else {
								favoriteButton.setImageResource(R.drawable.nowplaying_favouritesblankicon);
								favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesblankicon);
							}
						}
					}
					// The spinner is hidden and the toast shown in this branch even when
					// pendingReload was not set.
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(self, video.GetTitle(), Toast.LENGTH_SHORT).show();
				}
				else if (cachingMode && !StreamingMediaPlayer.playRequested) {
					if (pendingReload) {
						pendingReload = false;
						video = PlaybackManager.getInstance().getLastVideo();
						if (videoView.isPlaying())
							videoView.stopPlayback();
						
						// Loads the cached video at the saved position without playing it.
						// wasPlaying and the selected buttons make the next play press resume from
						// seekPosition.
						seekPosition = PlaybackManager.getInstance().getSavedPosition();
						streamingPlayer.seekCachedVideo(videoView, video, PlaybackManager.getInstance().getSavedPosition());
						wasPlaying = true;
						
						handler.post(new Runnable() {
							public void run() {
								titleText.setText(title);
								playButton.setImageResource(R.drawable.nowplaying_play);
								playButtonTop.setImageResource(R.drawable.nowplaying_play);
							}
						});
						
						playButton.setSelected(true);
						playButtonTop.setSelected(true);
						
						if (!titleText.getText().toString().equals(video.GetTitle())) {
							if (FavoriteManager.getInstance().isFavorite(video)){
								favoriteButton.setImageResource(R.drawable.nowplaying_favouritesicon);
								favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesicon);
							}
							else {
								favoriteButton.setImageResource(R.drawable.nowplaying_favouritesblankicon);
								favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesblankicon);
							}
						}
					}
					Toast.makeText(self, video.GetTitle(), Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();	
			// Any failure while starting stops the video and lets the error path move on to the
			// next track.
			handlePlaybackError();
		}
	}
	
	/**
	 * Despite the name, a playing video is handed to startBackgroundPlayback, which may also leave
	 * the screen; nothing happens when the video is not playing.
	 */
	public void pauseIfPlaying() {
		if (videoView.isPlaying()) {
			startBackgroundPlayback();
		}
	}
	
	/**
	 * Moves playback to caching mode. If a video is playing or a track change is pending, it marks
	 * a reload, requests play, starts the foreground service and reloads the streaming player.
	 * Exceptions are swallowed, leaving cachingMode set.
	 */
	public void startBackgroundPlayback() {
		try {
			cachingMode = true;
			// Cached and uncached videos go through the same reload steps in the branches below.
			if (PlaybackManager.getInstance().getCurrentVideo().GetCached()) {
				if (videoView.isPlaying()) {
					pendingReload = true;
					StreamingMediaPlayer.playRequested = true;
					startForegroundService();
					streamingPlayer.reloadPlayer();
				}
				else if (trackChangePending) {
					pendingReload = true;
					StreamingMediaPlayer.playRequested = true;
					startForegroundService();
					streamingPlayer.reloadPlayer();
				}
			}
			else {
				if (videoView.isPlaying()) {
					pendingReload = true;
					StreamingMediaPlayer.playRequested = true;
					startForegroundService();
					streamingPlayer.reloadPlayer();
				}
				else if (trackChangePending) {
					pendingReload = true;
					StreamingMediaPlayer.playRequested = true;
					startForegroundService();
					streamingPlayer.reloadPlayer();
				}
			}
				
			// trackChangePending is one-shot. A track change made in caching mode keeps the user on
			// this screen instead of leaving the app.
			if (trackChangePending)
				trackChangePending = false;
			else {
				// go to the home screen unless another screen asked to stay in the app
				if (!PlaybackManager.getInstance().autoPlay && !PlaylistStore.initialized)
					startActivity(new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
				else {
					// Staying in the app consumes both flags, so the next call without a new
					// request goes to the home screen.
					PlaybackManager.getInstance().autoPlay = false;
					PlaylistStore.initialized = false;
				}	
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Starts ForegroundService with its ACTION_FOREGROUND action, which handleRemoteAction and the
	 * background path rely on.
	 */
	protected void startForegroundService() {
		Intent startIntent = new Intent(ForegroundService.ACTION_FOREGROUND);
		startIntent.setClass(this, ForegroundService.class);
		startService(startIntent);
	}
	
	/**
	 * Posts to the UI thread, so callers need not be on it; no toast appears while in caching
	 * mode.
	 */
	public void showCacheComplete() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!cachingMode)
					Toast.makeText(self, "Cache Complete", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Stops the video and, on the UI thread, hides the spinner, clicks play to flip the play
	 * state, reports the error, and clicks next to move on.
	 */
	public void handlePlaybackError() {
		try {
			videoView.stopPlayback();
		}
		catch (Exception e) {
		}
		handler.post(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.INVISIBLE);
				playButton.performClick();
				if (isNetworkAvailable()) {
					Toast.makeText(self, R.string.video_exception, Toast.LENGTH_SHORT).show();
					// With a network, the stored extractor script version is overwritten and
					// ExtractorScriptManager.updateScript is called, so the next attempt can use a
					// refreshed script.
					SharedPreferences settings = getSharedPreferences("MyPreferencesFullJS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("FULLJSVersionString", "");
					editor.commit();
					ExtractorScriptManager.getInstance().updateScript("");
				} else if (PlaybackManager.getInstance().getPlaylist().size() == 1)
					Toast.makeText(self, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				// The jump to the next track runs in every case, so a single-entry playlist
				// follows nextClickListener's rules.
				playNextButton.performClick();
			}
		});
	}
	
	public void showNoSpaceToast() {
		Toast.makeText(self, "Not Enough space for caching video. Please free up space on your device.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Stops the foreground service, cancels notification id 1 and exits through
	 * TabActivityPlayTube. Errors while stopping do not prevent the exit.
	 */
	public void stopServiceAndExit() {
		try {
			TabActivityPlayTube tabActivity = TabActivityPlayTube.getInstance();
			Intent startIntent = new Intent(tabActivity, ForegroundService.class);
			stopService(startIntent);
			NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancel(1);
		}
		catch (Exception e) {
		}
		
		TabActivityPlayTube.exitApp(this);
	}
	
    public VideoView getVideoView() {
		return videoView;
	}
	
    /**
     * Back closes one layer at a time, in this order: settings, playlist drawer, add-to-playlist,
     * lyrics. Only with none open does it ask whether to keep playing in the background or exit.
     */
    @Override
    public void onBackPressed() {
    	if (settingsShown) {
    		try {
				// Closing settings clears autoPlay, which opening them set, so a later background
				// move goes to the home screen again.
				PlaybackManager.getInstance().autoPlay = false;
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				ft.remove(settingsFragment);
				ft.commit();
				settingsShown = false;
			}
			catch (Exception e) {
				 e.printStackTrace();
			}
    	}
    	else {
	    	if (playlistDrawer.isOpened()) {
	    		playlistDrawer.animateClose();
	    		openPlaylistButton.setImageResource(R.drawable.ic_action_morevideo);
	    		openPlaylistButtonTop.setImageResource(R.drawable.ic_action_morevideo);
	    		if (landscape) {
	    			controlsLayout.setVisibility(View.GONE);
	    			playingBarExtra.setVisibility(View.GONE);
	    			playingBar.setVisibility(View.GONE);
	                TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
	    		}
	    	}
	    	else if (addToPlaylistShown) {
	    		try {
	    			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    					ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
    					ft.remove(addToPlaylistFragment);
    					ft.commit();
    					addToPlaylistShown = false;
    			}
    			catch (Exception e) {
    				 e.printStackTrace();
    			}
	    	}
	    	else if (lyricsDrawer.getVisibility() == View.VISIBLE) {
	    		lyricsDrawer.setVisibility(View.GONE);
	    		lyricsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
				findLyricsButtonTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
	    		if (landscape) {
	    			controlsLayout.setVisibility(View.GONE);
	    			playingBarExtra.setVisibility(View.GONE);
	    			playingBar.setVisibility(View.GONE);
	    		}
	    	}
	    	else {
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
	        	builder.setTitle(getString(R.string.exit_desc));
	        	builder.setIcon(R.drawable.ic_launcher);
	        	builder.setItems(getResources().getStringArray(R.array.exit_array), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    // Item 0 keeps playback going in the background and item 1 runs the
	                    // exit-ad path.
	                    switch (which) {
		                    case 0:
		                       startBackgroundPlayback();
		                       break;
		                    case 1:
		                    	showExitAd();
		                		break;
	                    }
	                }
	        	});
	
				AlertDialog alert = builder.create();
				alert.show();
	    	}
    	}
    }
    
    /**
     * Reapplies the layout for a new orientation, hiding the overlay first. It pauses a playing
     * video around the change and restarts it afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (overlayVisible) {
    		toggleOverlay();
    		topOverlay.setVisibility(View.GONE);
    	}
    		
    	super.onConfigurationChanged(newConfig);
    	// This local shadows the field of the same name, so the pause here never affects
    	// resume-on-play behaviour.
    	boolean wasPlaying = false;
    	if (videoView.isPlaying()) {
    		videoView.pause();
    		wasPlaying = true;
    	}
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	if (lyricsDrawer.getVisibility() == View.VISIBLE) {
	    		lyricsDrawer.setVisibility(View.GONE);
	    		lyricsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
				findLyricsButtonTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
	    	}
        	
        	applyButtonMargins(Configuration.ORIENTATION_LANDSCAPE);
			landscape = true;
			overlayVisible = false;
			// An open playlist drawer keeps the controls visible in landscape, matching
			// openPlaylistClickListener.
			if (!playlistDrawer.isOpened()) {
				controlsLayout.setVisibility(View.GONE);
				playingBarExtra.setVisibility(View.GONE);
				playingBar.setVisibility(View.GONE);
			}
			if (resumed && !playlistDrawer.isOpened())
				TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;
			controlsLayout.setVisibility(View.VISIBLE);
			playingBarExtra.setVisibility(View.VISIBLE);
			playingBar.setVisibility(View.VISIBLE);
			// The tab bar comes back only while resumed and before an exit ad has been shown.
			if (resumed && !adShown)
				TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.VISIBLE);
			applyButtonMargins(Configuration.ORIENTATION_PORTRAIT);
        }
        if (wasPlaying) 
        	videoView.start();
    }
    
	/**
	 * Inflates the layout, registers with PlaybackManager, binds views, loads the banner
	 * asynchronously, and sets up the playlist list and both drawers. handler is created before
	 * bindViews, because the listeners post to it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lets this screen show over the lock screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.nowplaying);
       
        handler = new Handler();
        
        PlaybackManager.getInstance().setNowPlayingActivity(this);
        
        bindViews();
        new BannerLoadTask().execute();
        
        playlistView = (ListView)findViewById(R.id.listViewCurrPlaylist);
		playlistView.setTextFilterEnabled(true);
		playlistView.setItemsCanFocus(false);
		playlistView.setCacheColorHint(Color.BLACK);
		// A tap on a playlist row plays that video. playCurrentVideo runs before setCurrentIndex,
		// so it works from getLastVideo, not from the index.
		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        if (PlaybackManager.getInstance().hasPlaylist()) {
		        	if (playlistAdapter != null)
		        		playlistAdapter.setShowProgress(false);
		        	YoutubeVideo video = PlaybackManager.getInstance().getPlaylist().get(position);
		        	if (video != null) {
							video.SetCurrentMovieUrl(video.m_Url);
							PlaybackManager.getInstance().setCurrentVideo(video);
							if (!video.isTop100)
								VideoHistory.getInstance().addToHistory(video);
		        			playCurrentVideo();
		        			PlaybackManager.getInstance().setCurrentIndex(position);
		        			playlistAdapter.currentPosition = position;
		    	        	playlistAdapter.notifyDataSetChanged();
		    	        	playlistView.smoothScrollToPosition(position);
		        	}
		        }
		    }
		});
		
		playlistDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		lyricsDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawerLyrics);
		// The lyrics drawer is opened once and then hidden; afterwards it is shown and hidden by
		// visibility, not by sliding.
		lyricsDrawer.setVisibility(View.GONE);
		lyricsDrawer.open();
		lyricsWebView = (WebView) findViewById(R.id.webview);
		lyricsFetcher = new LyricsFetcher(lyricsWebView);
    }
	
	/**
	 * The volume keys step the on-screen volume bar by one; its listener sets the stream volume
	 * and the bar clamps the value to its range.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
		    return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
		    return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Menu opens the settings fragment, or closes it through onBackPressed if already shown.
	 * Opening sets autoPlay so a background move keeps the user in the app.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			try {
				if (!settingsShown) {
					settingsShown = true;
					PlaybackManager.getInstance().autoPlay = true;
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
					settingsFragment = new UserSettingActivity();
					ft.add(R.id.settings_fragment, settingsFragment);
					ft.addToBackStack(null);
					ft.commit();
				}
				else
					onBackPressed();
			}
			catch (Exception e) {
				 e.printStackTrace();
			}
		    
		    return true;
		}
		else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	/**
	 * Hides the overlay and closes drawers and fragments as the screen goes away. overlayPaused is
	 * set only around the overlay toggle, so the tab bar keeps its visibility during it.
	 */
	@Override
    public void onPause() {
		if (overlayVisible) {
			overlayPaused = true;
			toggleOverlay();
			topOverlay.setVisibility(View.GONE);
		}
			
		resumed = false;
		overlayPaused = false;
        super.onPause();
        VunglePub.onPause();
        playlistDrawer.close();
        lyricsDrawer.setVisibility(View.GONE);
        
        try {
        	lyricsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
			findLyricsButtonTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.lyricsoff));
        	openPlaylistButton.setImageResource(R.drawable.ic_action_morevideo);
        	openPlaylistButtonTop.setImageResource(R.drawable.ic_action_morevideo);
        }
        catch (Exception e) {
        }
        if (addToPlaylistShown) {
        	try {
        		addToPlaylistShown = false;
    			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    					ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
    					ft.remove(addToPlaylistFragment);
    					ft.commit();
    		}
    		catch (Exception e) {
				 e.printStackTrace();
			}
        }
        if (settingsShown) {
        	try {
    			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_down);
				ft.remove(settingsFragment);
				// commitAllowingStateLoss lets the removal go ahead even if the activity state has
				// already been saved at this point.
				ft.commitAllowingStateLoss();
				settingsShown = false;
			}
			catch (Exception e) {
				 e.printStackTrace();
			}
        }
    }
    
	/**
	 * Sets the layout from the display's shape, since an orientation change while paused would not
	 * reach onConfigurationChanged. It then finishes any pending background transition and
	 * refreshes the repeat icon and the ad area.
	 */
	@Override
    public void onResume() {
		super.onResume();
		VunglePub.onResume();
		resumed = true;
		
		try {
	        Display display = getWindowManager().getDefaultDisplay();
		    if (display.getWidth() > display.getHeight()) {
		    	overlayVisible = false;
		    	landscape = true;
		    	controlsLayout.setVisibility(View.GONE);
				playingBarExtra.setVisibility(View.GONE);
				playingBar.setVisibility(View.GONE);
				TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.GONE);
	    	}
	        else {
	        	landscape = false;
	        	controlsLayout.setVisibility(View.VISIBLE);
				playingBarExtra.setVisibility(View.VISIBLE);
				playingBar.setVisibility(View.VISIBLE);
	    		TabActivityPlayTube.findTabHost().getTabWidget().setVisibility(View.VISIBLE);
	        }
	        
			// A pause flagged by PlaybackManager is cleared and goes through
			// startBackgroundPlayback again instead of resuming here.
			if (PlaybackManager.getInstance().isPaused()) {
				PlaybackManager.getInstance().setPaused(false);
				startBackgroundPlayback();
			}
			else {
				if (cachingMode) {
					// playCurrentVideo runs while cachingMode is still true, so it takes a caching
					// branch and resumes at the saved position; cachingMode is cleared only
					// afterwards.
					if (pendingReload) {
						streamingPlayer.release();
						playCurrentVideo();
					}
					cachingMode = false;
				}
			}
		}
		catch (Exception e) {
			// Any failure during resume still leaves caching mode off.
			cachingMode = false;
		}
        try {
        	NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	// Removes notification id 1 once the screen is back in front.
        	notifManager.cancel(1);
        }
		catch (Exception e) {
		}
		refreshRepeatIcon();
		updateAdVisibility();
	}
	
	/**
	 * Double tap zooms the video and a confirmed single tap toggles the landscape overlay.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets GestureDetector go on to report taps and
            // double taps for this touch sequence.
            return true;
        }

        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            toggleVideoSize();
            
            return true;
        }

		@Override
		public boolean onDoubleTapEvent(MotionEvent arg0) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			toggleOverlay();
			// Returns false after toggling, so the tap is reported as not consumed.
			return false;
		}

	}

	public StreamingMediaPlayer getStreamingPlayer() {
		return streamingPlayer;
	}

	/**
	 * Updates the star icons from a message carrying "favoriteId" and "favorite", but only when
	 * the id matches PlaybackManager's last video. It is static, so it reaches the buttons through
	 * static fields.
	 */
	static class FavoriteHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			if (PlaybackManager.getInstance().getLastVideo() != null && PlaybackManager.getInstance().getLastVideo().id.equals(msg.getData().getString("favoriteId"))) {
			 	if (msg.getData().getBoolean("favorite")) {
			 		favoriteButton.setImageResource(R.drawable.nowplaying_favouritesicon);
					favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesicon);
			 	}
			 	else {
			 		favoriteButton.setImageResource(R.drawable.nowplaying_favouritesblankicon);
					favoriteButtonTop.setImageResource(R.drawable.nowplaying_favouritesblankicon);
			 	}
			}
			return true;
		}
    }
	
	/**
	 * Static so FavoriteHandlerCallback can update them; bindViews reassigns them each time a
	 * screen is created.
	 */
	public static ImageButton favoriteButton, favoriteButtonTop;
	/**
	 * Static, so the replay count is shared by every instance. playCurrentVideo raises it and
	 * canAdvance reads and resets it.
	 */
	private static int replayCount = 0;
	/**
	 * Created when the class is initialised, so it binds to the looper of the thread that first
	 * loads the class.
	 */
	public static Handler callbackHandler = new Handler(new FavoriteHandlerCallback());

	private static final int RESULT_SETTINGS = 6785;
	
	/**
	 * Returning true for every error marks it as handled, so VideoView does not show its own error
	 * dialog.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// restart the app shortly after the media server died
			if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				Intent intent = new Intent(ActivityNowPlaying.this, TabActivityPlayTube.class);
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
				// code, so only one restart is scheduled.
				PendingIntent pendingIntent = PendingIntent.getActivity(ActivityNowPlaying.this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// The alarm fires 100 ms later and relaunches TabActivityPlayTube after
				// System.exit has ended this process.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
				System.exit(0);
			}
			
			return true;
		}
	};

	/**
	 * Asks before searching for a ringtone of the current title. On OK it records choice 2 under
	 * SHOW_DIALOG_RINGTONE and opens a browser search built from the title.
	 */
	private View.OnClickListener ringtoneClickListener = new View.OnClickListener() {
    	
    	int choice; Intent ringtoneIntent;

		public void onClick(View v) {
			try {
				// autoPlay keeps a later background move in the app instead of going to the home
				// screen.
				PlaybackManager.getInstance().autoPlay = true;
				
				new AlertDialog.Builder(ActivityNowPlaying.this).setMessage("Look for Ringtone?")
				    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				            dialog.dismiss();
				        }
				    }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	choice = 2;
	                    	
			                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			                SharedPreferences.Editor prefEditor = prefs.edit();
			                prefEditor.putInt("SHOW_DIALOG_RINGTONE", choice);
			                prefEditor.commit(); 
				        	
				        	dialog.cancel();
				        	
							try {
								final String fullTitle = titleText.getText().toString();
								String artist = null, song = null;
							 	// A title with exactly one dash is split into artist and song.
							 	// Example: "Artist - Song" gives "artist" and "song"; "A - B - C"
							 	// or a title with no dash sends the whole title as the artist.
							 	String[] split = fullTitle.split("-");
								if (split.length == 2) {
									artist = split[0].trim().toLowerCase();
									song = split[1].trim().toLowerCase();
								}
							 	
								// Any missing or empty part falls back to the single-parameter
								// form with the full title. Each value is URL-encoded as UTF-8
								// before it goes into the query.
								if (artist == null || song == null || artist.equals("") || song.equals(""))
									ringtoneIntent = new Intent(android.content.Intent.ACTION_VIEW, 
											Uri.parse(String.format("http://app.toneshub.com/?cid=TONESHUB_CID&artist=%s", 
											URLEncoder.encode(fullTitle,"UTF-8"))));
								else
									ringtoneIntent = new Intent(android.content.Intent.ACTION_VIEW, 
											Uri.parse(String.format("http://app.toneshub.com/?cid=TONESHUB_CID&artist=%s&song=%s",
											URLEncoder.encode(artist,"UTF-8"), URLEncoder.encode(song,"UTF-8"))));
								
								// An empty title opens nothing, and any failure building or
								// starting the intent is swallowed.
								if (!fullTitle.equals(""))
									startActivity(ringtoneIntent);
							}
							catch (Exception e) {
							}
				        }
				    }).show();
			}
			
			catch (Exception e) {
			}
		}
    };	
}
