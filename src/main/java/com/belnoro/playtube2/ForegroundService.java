/*
 * Keeps an ongoing notification for the current video, with its title and a thumbnail cached in
 * the app's cache directory under the URL's hash. On newer platforms the notification also has
 * previous, play/pause, next and exit buttons that broadcast to ReceiverNotification. A background
 * request removes the notification, and widget actions are passed to the now-playing activity's
 * handleRemoteAction. startForeground and stopForeground are looked up by reflection in onCreate;
 * when they are missing, setForeground is used. Posting and removal both use notification id 1.
 */
package com.belnoro.playtube2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.belnoro.customradio.StreamingMediaPlayer;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.utlis.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public class ForegroundService extends Service {
	  /**
	   * Intent actions handled in handleIntent. The WIDGET ones are forwarded to the now-playing
	   * activity, and WIDGET_PLAY is also the action of the notification's play button.
	   */
	  static final String ACTION_FOREGROUND = "com.belnoro.generic.FOREGROUND";
	  static final String ACTION_BACKGROUND = "com.belnoro.generic.BACKGROUND";
	  static final String WIDGET_BACK = "BACK"; 
	  static final String WIDGET_PLAY = "PLAY";
	  static final String WIDGET_PAUSE = "PAUSE";
	  static final String WIDGET_NEXT = "NEXT";
	  
	  private NotificationManager notificationManager;
	  
	  /**
	   * Looked up once in onCreate; null where the platform lacks them, which makes
	   * stopForegroundCompat take its fallback path.
	   */
	  private Method startForegroundMethod;
	  private Method stopForegroundMethod;
	  
	  /**
	   * Parameter lists matching startForeground(int, Notification) and stopForeground(boolean).
	   */
	  @SuppressWarnings("unchecked")
	  private static final Class[] startForegroundSignature = new Class[] {
	      int.class, Notification.class};
	  @SuppressWarnings("unchecked")
	  private static final Class[] stopForegroundSignature = new Class[] {
	      boolean.class};
	  
	  /**
	   * Argument arrays reused for the reflective calls.
	   */
	  private Object[] startArgs = new Object[2];
	  private Object[] stopArgs = new Object[1];
	  
	  /**
	   * Decodes in two passes: first only the bounds, then the pixels with a sample size. scale
	   * grows by one for each halving while both halved sides stay at least 70. Example: 480x360
	   * halves to 240x180 and then 120x90, stopping before 60x45, so inSampleSize is 3. Any error,
	   * including a missing file, returns null.
	   */
	  private Bitmap decodeScaledBitmap(File file) {
			Bitmap resultBitmap = null;
			try {
				// open file
				FileInputStream fis = new FileInputStream(file);
				// decode size
				int scale = 1;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the size without allocating pixels; the stream is
				// reopened afterwards because this pass has consumed it.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fis, null, options);
				fis.close();
				int width = options.outWidth;
				int height = options.outHeight;
				// scale calculator
				while (true) {
					if (width / 2 < 70 || height / 2 < 70)
						break;
					width /= 2;
					height /= 2;
					scale++;
				}
				fis = new FileInputStream(file);
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = scale;
				resultBitmap = BitmapFactory.decodeStream(fis, null, options2);
				fis.close();
			} catch (Exception e) {
			}
			return resultBitmap;
		}
		
	  /**
	   * Loads a thumbnail from a cache file named by the URL's hashCode. When the cached copy does
	   * not decode, it returns null and downloads the file on a background thread; once that copy
	   * decodes, the notification is posted again if playback is still in the background. It
	   * returns null for a null url.
	   */
	  private Bitmap loadThumbnail(final String url) {
			Bitmap bitmap = null;
			try {
				// check for a cached copy
				final File file = new File(getCacheDir(), String.valueOf(url.hashCode()));
				bitmap = decodeScaledBitmap(file);
				if (bitmap == null) {
					// file is gone, load it from web off the main thread
					new Thread() {
						public void run() {
					try {
						InputStream is = new URL(url).openStream();
						// The download overwrites the cache file, so the next call for this URL
						// finds it there.
						FileOutputStream fos = new FileOutputStream(file);
						AppUtils.copyStream(is, fos);
						fos.close();
						is.close();
						if (decodeScaledBitmap(file) != null)
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									ActivityNowPlaying nowPlaying = PlaybackManager.getInstance().getNowPlayingActivity();
									if (nowPlaying != null && nowPlaying.cachingMode)
										handleIntent(new Intent(ACTION_FOREGROUND));
								}
							});
					} catch (Exception e) {
						e.printStackTrace();
					}
						}
					}.start();
				}
			} catch (Exception e2) {
				
			}
			return bitmap;
		}

	  /**
	   * This is a wrapper around the new stopForeground method, using the older
	   * APIs if it is not available.
	   */
	  void stopForegroundCompat(int id) {
	      // If we have the new stopForeground API, then use it.
	      if (stopForegroundMethod != null) {
	    	  // TRUE removes a foreground notification; the one posted with notify is cancelled by id.
	    	  stopArgs[0] = Boolean.TRUE;
	          try {
	            stopForegroundMethod.invoke(this, stopArgs);
	          } catch (InvocationTargetException e) {
	          } catch (IllegalAccessException e) {
	          }
	          notificationManager.cancel(id);
	          return;
	      }

	      // Fall back on the old API.
	     notificationManager.cancel(id);
	     // Clears the foreground flag through reflection, if the platform has setForeground.
	     setForegroundCompat(false);
	  }
	  /**
	   * Called from the start callbacks and from the thumbnail download. Each foreground request
	   * rebuilds the whole notification and posts it again under id 1, replacing the previous one.
	   */
	  void handleIntent(Intent intent) {
		  
		  
		    // Only a foreground request with a current video builds a notification; a background
		    // request removes it and the widget's actions are passed on. Others are ignored.
		    if(ACTION_FOREGROUND.equals(intent.getAction()) && PlaybackManager.getInstance().getCurrentVideo() != null) {
		    	String videoTitle = PlaybackManager.getInstance().getCurrentVideo().title;
		    	   
		   	  Notification notification = new Notification(R.drawable.ic_launcher, videoTitle, System.currentTimeMillis());
		   
		   	 RemoteViews views = new RemoteViews(getPackageName(),R.layout.notification);
		   	 // The views are shared with ReceiverNotification through a static field that is
		   	 // replaced on every rebuild.
		   	 ReceiverNotification.notificationViews = views;
				Bitmap thumbnail = loadThumbnail(PlaybackManager.getInstance()
						.getCurrentVideo().m_ThumbnilUrl);
		   	if(thumbnail != null)
		   		views.setImageViewBitmap(R.id.icon_fav, thumbnail);
		   	else
		   		views.setImageViewResource(R.id.icon_fav, R.drawable.ic_launcher);
		   	views.setTextViewText(R.id.toptext, videoTitle);
		   	// The button layout is used only on HONEYCOMB_MR2 and later; older platforms show
		   	// bottomtext and hide the three playback buttons.
		   	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		   	views.setViewVisibility(R.id.bottomtext, View.GONE);
			   
			   Intent back = new Intent(this,
						ReceiverNotification.class);

					back.putExtra("ACTION", 0);
					back.setAction("REWIND");

					// Each button has its own request code and action, so the four broadcasts stay
					// separate PendingIntents; the ACTION extra carries 0 to 3 in button order.
					PendingIntent backPendingIntent = PendingIntent
							.getBroadcast(getApplicationContext(), 0, back, 222);

					views.setOnClickPendingIntent(R.id.imageButtonPlayLast,
							backPendingIntent);
					Intent play = new Intent(this,
							ReceiverNotification.class);
					play.putExtra("ACTION", 1);
					play.setAction(WIDGET_PLAY);

					PendingIntent playPendingIntent = PendingIntent
							.getBroadcast(getApplicationContext(), 111, play, 222);

					views.setOnClickPendingIntent(R.id.imageButtonPlay,
							playPendingIntent);

					Intent forward = new Intent(this,
							ReceiverNotification.class);
					forward.putExtra("ACTION", 2);

					forward.setAction("FORWARD");

					PendingIntent forwardPendingIntent = PendingIntent
							.getBroadcast(getApplicationContext(), 222, forward, 222);

					views.setOnClickPendingIntent(R.id.imageButtonPlayNext,
							forwardPendingIntent);
					
					Intent exit = new Intent(this,
							ReceiverNotification.class);
					exit.putExtra("ACTION", 3);

					exit.setAction("EXIT");

					PendingIntent exitPendingIntent = PendingIntent
							.getBroadcast(getApplicationContext(), 333, exit, 222);

					views.setOnClickPendingIntent(R.id.exit_icon,
							exitPendingIntent);
					views.setViewVisibility(R.id.exit_icon, View.VISIBLE);
					// The play button shows the pause image while
					// StreamingMediaPlayer.playRequested is set, and the play image otherwise.
					if (StreamingMediaPlayer.playRequested)
						views.setImageViewResource(R.id.imageButtonPlay,
							R.drawable.nowplaying_pause);
					else 
						views.setImageViewResource(R.id.imageButtonPlay,
								R.drawable.nowplaying_play);
		   	}
		   	else
		   	{
		   		views.setViewVisibility(R.id.bottomtext, View.VISIBLE);
	   		 	views.setViewVisibility(R.id.imageButtonPlayLast, View.GONE);
	   			views.setViewVisibility(R.id.imageButtonPlay, View.GONE);
	   			views.setViewVisibility(R.id.imageButtonPlayNext, View.GONE);
		   	}
			notification.contentView = views;
			Intent myYouTubeEntryViewIntent= new Intent(this, TabActivityPlayTube.class);
			PendingIntent contentIntent= PendingIntent.getActivity(this, 0, myYouTubeEntryViewIntent,0);
			notification.contentIntent = contentIntent;
			// FLAG_NO_CLEAR keeps clear-all from removing the notification; it goes only through
			// cancel in stopForegroundCompat.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			// This id has to match the one passed to stopForegroundCompat for the notification to
			// be removed.
			notificationManager.notify(1,notification);
			
		    }
		    else if(ACTION_BACKGROUND.equals(intent.getAction())) {
		stopForegroundCompat(1);
		    }
		    // The widget's buttons act as the notification's previous, play/pause and next.
		    else if(WIDGET_BACK.equals(intent.getAction()))
		    	PlaybackManager.getInstance().getNowPlayingActivity().handleRemoteAction(0);
		    else if(WIDGET_PLAY.equals(intent.getAction()))
		    	PlaybackManager.getInstance().getNowPlayingActivity().handleRemoteAction(1);
		    else if(WIDGET_NEXT.equals(intent.getAction()))
		    	PlaybackManager.getInstance().getNowPlayingActivity().handleRemoteAction(2);

	  }
	  
	  /**
	   * Looks up a public setForeground(boolean) by reflection on every call. It returns quietly
	   * if the method is absent and ignores any failure of the call.
	   */
	  public void setForegroundCompat(boolean isForeground)
	  {
	    Method setForegroundMethod = null;
	    Object[] setForegroundArgs = null;
	    
	    try 
	    {
	      setForegroundMethod = getClass().getMethod("setForeground", new Class[] {Boolean.TYPE});
	      setForegroundArgs = new Object[1];
	    } 
	    catch (NoSuchMethodException e) 
	    {
	      // setForeground is missing on this platform
	      return;
	    }
	    
	    try 
	    {
	      setForegroundArgs[0] = isForeground;
	      setForegroundMethod.invoke(this, setForegroundArgs);
	    } 
	    catch (IllegalArgumentException e) 
	    {
	    }
	    catch (IllegalAccessException e) 
	    {
	    }
	    catch (InvocationTargetException e) 
	    {
	    }
	}
	  @Override
	  public IBinder onBind(Intent intent) {
	    // Start-only service; binding returns no interface.
	    return null;
	  }

	  @Override
	  public void onCreate() {
	    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    
	    try {
	        // Both methods must be found; if either is missing, both fields end up null and the
	        // older path is used.
	        startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
	        stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
	    }
	    catch (NoSuchMethodException e) {
	        // Running on an older platform.
	    	startForegroundMethod = stopForegroundMethod = null;
	    }
	  }

	  @Override
	  public void onDestroy() {
	    // Removes the notification when the service is destroyed.
	    stopForegroundCompat(1);
	  }

	  @Override
	  public void onStart(Intent intent, int startId) {
	    // Platforms without onStartCommand call this directly. onStartCommand here does not call
	    // super, so it never reaches onStart.
	    if(intent!=null) {handleIntent(intent);}
	  }
	  
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    if(intent!=null) {
	    	try{
	    		handleIntent(intent);
	    	    // START_STICKY is returned only when handleIntent completed. A null intent or a
	    	    // thrown exception returns START_STICKY_COMPATIBILITY.
	    	    return START_STICKY;
	    	}catch (Exception e) {
	    		e.printStackTrace();
			}
	    }
	    return START_STICKY_COMPATIBILITY;
	  }
	}
