// Stand-in for the AppLovin SDK's AppLovinInterstitialAd (show): shows nothing.
package com.applovin.adview;

import android.content.Context;

public class AppLovinInterstitialAd {

	public static void show(Context context) {
	}
}
