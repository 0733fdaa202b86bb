// Stand-in for the Facebook SDK's share dialog (com.facebook.widget.FacebookDialog.ShareDialogBuilder):
// shows nothing.
package com.facebook.widget;

import android.app.Activity;

public class FacebookDialog {

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}
	}
}
