/*
 * Receives a broadcast and makes sure the shared call-state listener has been created and
 * registered.
 */
package com.belnoro.phonecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CallStateListener.getInstance(context);
	}
}
