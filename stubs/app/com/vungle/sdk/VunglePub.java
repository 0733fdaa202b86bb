// Stand-in for the Vungle video ad SDK's VunglePub: shows nothing and never has a video ready.
package com.vungle.sdk;

import android.content.Context;

public class VunglePub {

	public static void init(Context context, String appId) {
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	public static boolean isVideoAvailable(boolean debug) {
		return false;
	}

	public static boolean displayAdvert() {
		return false;
	}
}
