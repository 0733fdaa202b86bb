// Stand-in for the AppLovin SDK's AppLovinInterstitialAd (a: show): shows nothing.
package com.applovin.adview;

import android.content.Context;

public class AppLovinInterstitialAd {

	public static void a(Context context) {
	}
}
