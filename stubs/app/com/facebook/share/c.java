// Stand-in for the Facebook SDK's share dialog (com.facebook.share.c): shows nothing.
package com.facebook.share;

import android.app.Activity;

public class c {

	public c(Activity activity) {
	}
}
