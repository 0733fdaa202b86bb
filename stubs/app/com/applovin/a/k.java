// Stand-in for the AppLovin SDK's start-up call (k.a: initialize): does nothing.
package com.applovin.a;

import android.content.Context;

public class k {

	public static void a(Context context) {
	}
}
