// Stand-in for the AppBrain SDK's AppBrain (init, getAds: its AdService): shows nothing and
// reports that no ad was shown.
package com.appbrain;

import android.content.Context;

public class AppBrain {

	private static final AdService ads = context -> false;

	public static void init(Context context) {
	}

	public static AdService getAds() {
		return ads;
	}
}
