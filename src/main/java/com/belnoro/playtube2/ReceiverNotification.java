/*
 * Forwards the integer "ACTION" extra of each broadcast to the now-playing activity's remote
 * handler; a missing extra or an absent activity throws, and the exception is dropped.
 */
package com.belnoro.playtube2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.belnoro.playback.PlaybackManager;

public class ReceiverNotification extends BroadcastReceiver {
	
	public static RemoteViews notificationViews;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			int action = intent.getExtras().getInt("ACTION");
			PlaybackManager.getInstance().getNowPlayingActivity().handleRemoteAction(action);
		}
		catch (Exception e) {}
	}
	
}
