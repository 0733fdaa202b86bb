// Stand-in for the AppBrain SDK (b_2.b: init, b_2.a(): its ads, a(context): show an
// interstitial): shows nothing and reports that no ad was shown.
package com.appbrain;

import android.content.Context;

public class b_2 {

	private static final b_2 ads = new b_2();

	public static void b(Context context) {
	}

	public static b_2 a() {
		return ads;
	}

	public boolean a(Context context) {
		return false;
	}
}
