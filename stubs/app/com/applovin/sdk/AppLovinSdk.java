// Stand-in for the AppLovin SDK's start-up call (AppLovinSdk.initializeSdk): does nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

	public static void initializeSdk(Context context) {
	}
}
