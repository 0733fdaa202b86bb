/*
 * Draws the home-screen widget with the current title and a play button bound to
 * ForegroundService. A broadcast carrying a "MYDATA" title redraws every widget instance at once
 * and records the title and play state in static fields. onUpdate, reached through the base
 * receiver for system update requests, rebuilds each instance from those fields. Both paths wire
 * the play button and the widget body, and clicking the body opens the tab activity with action
 * "MAIN" on top of a cleared task.
 */
package com.belnoro.playtube2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class PlayTubeWidgetProvider extends AppWidgetProvider {
	
	/**
	 * onUpdate writes this only when it is non-empty. Otherwise the layout's own title text stays.
	 * Static, with the play button's state, because each broadcast gets a new receiver instance.
	 */
	static String title = "";
	/**
	 * True means playback is running, so the button shows the pause image rather than the play
	 * image.
	 */
	static boolean playing;
		
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final String videoTitle = intent.getStringExtra("MYDATA");
			final String contentType = intent.getStringExtra("TYPE");
			intent.getStringExtra("WIDGET_IMAGE");
			// A broadcast without this extra counts as playing.
			boolean playButtonState = intent.getBooleanExtra("PLAY_BUTTON", true);

			
			// Broadcasts without a title leave the widget untouched and only go on to the base
			// handling at the end.
			if (videoTitle != null) {

				title = videoTitle;
				playing = playButtonState;
				RemoteViews remViews = new RemoteViews(context.getPackageName(), R.layout.widget);
				remViews.setTextViewText(R.id.widget_title, videoTitle);
				
				// New video is played
				if (contentType != null) if (contentType.equals("VIDEO")) {
					// Back and next buttons are only made visible and wired for TYPE "VIDEO".
					remViews.setViewVisibility(R.id.widget_back_button, View.VISIBLE);
					// For other types these buttons keep whatever visibility and click wiring the
					// widget already has.
					remViews.setViewVisibility(R.id.widget_next_button, View.VISIBLE);
					
					Intent iNext = new Intent(context, ForegroundService.class); 
					iNext.setAction("NEXT");
					// Every service pending intent here uses request code 0 and no flags; their
					// differing actions make them distinct intents, so one does not replace
					// another.
					PendingIntent piNext = PendingIntent.getService(context, 0, iNext, 0);
					remViews.setOnClickPendingIntent(R.id.widget_next_button, piNext);
					
					Intent iBack = new Intent(context, ForegroundService.class); 
					iBack.setAction("BACK");
					PendingIntent piBack = PendingIntent.getService(context, 0, iBack, 0);
					remViews.setOnClickPendingIntent(R.id.widget_back_button, piBack);
				}
				
				
				Intent main = new Intent(context, TabActivityPlayTube.class); 
				main.setAction("MAIN");
				// New task is needed because the launch comes from outside any activity; clear top
				// brings an existing tab activity to the front instead of stacking another.
				main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent piMain = PendingIntent.getActivity(context, 0, main,0);
				remViews.setOnClickPendingIntent(R.id.widget_main_layout, piMain);

				
				//Start Service  
				Intent iPlay = new Intent(context, ForegroundService.class); 
				iPlay.setAction("PLAY");
				PendingIntent piPlay = PendingIntent.getService(context, 0, iPlay, 0);
				remViews.setOnClickPendingIntent(R.id.widget_play_button, piPlay);
				
				// True shows pause, since tapping then stops playback; false shows play.
				if (playButtonState) remViews.setImageViewResource(R.id.widget_play_button, R.drawable.widget_pause);
				else remViews.setImageViewResource(R.id.widget_play_button, R.drawable.widget_play);
				
				ComponentName thisWidget = new ComponentName(context, PlayTubeWidgetProvider.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				// Updating by component name rewrites every placed instance of this widget with
				// the same views, not just one id.
				manager.updateAppWidget(thisWidget, remViews);
			}
		}
		
		catch (Exception e) {e.printStackTrace();}
		
		// Called even after a title broadcast is handled, so standard widget broadcasts still
		// reach onUpdate and the other callbacks.
		super.onReceive(context, intent);
	}

	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each instance gets its own freshly built views; an empty id array changes nothing.
		for (int i=0; i<appWidgetIds.length; i++) {

			RemoteViews remViews = new RemoteViews(context.getPackageName(), R.layout.widget);

			if (!title.equals(""))	remViews.setTextViewText(R.id.widget_title, title);
			// Without a known title the layout's own play image stays, even when playing is true.
			if (!title.equals("") && playing) remViews.setImageViewResource(R.id.widget_play_button, R.drawable.widget_pause);
		
			Intent iPlay = new Intent(context, ForegroundService.class); 
			iPlay.setAction("PLAY");
			PendingIntent piPlay = PendingIntent.getService(context, 0, iPlay, 0);
			remViews.setOnClickPendingIntent(R.id.widget_play_button, piPlay);
			
			// Back and next are always wired here, but their visibility is left as the layout or
			// an earlier video broadcast set it.
			Intent iNext = new Intent(context, ForegroundService.class); 
			iNext.setAction("NEXT");
			PendingIntent piNext = PendingIntent.getService(context, 0, iNext, 0);
			remViews.setOnClickPendingIntent(R.id.widget_next_button, piNext);
			
			Intent iBack = new Intent(context, ForegroundService.class); 
			iBack.setAction("BACK");
			PendingIntent piBack = PendingIntent.getService(context, 0, iBack, 0);
			remViews.setOnClickPendingIntent(R.id.widget_back_button, piBack);

			Intent main = new Intent(context, TabActivityPlayTube.class); 
			main.setAction("MAIN");
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent piMain = PendingIntent.getActivity(context, 0, main,0);
			remViews.setOnClickPendingIntent(R.id.widget_main_layout, piMain);
									
			appWidgetManager.updateAppWidget(appWidgetIds[i], remViews);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
}
