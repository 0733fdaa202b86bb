// Stand-in for the MobileCore ad SDK: has no offer wall to show, so it reports NO_AD to the
// waiting callback at once and the caller's code after the wall runs.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

public class MobileCore {

	public enum LOG_TYPE {
		DEBUG
	}

	public enum AD_UNITS {
		OFFERWALL
	}

	/**
	 * The dev hash, log type and ad units are all ignored.
	 */
	public static void init(Context context, String devHash, LOG_TYPE logType, AD_UNITS adUnits) {
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback) {
		callback.onConfirmation(CallbackResponse.TYPE.NO_AD);
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback, boolean showToast) {
		showOfferWall(activity, callback);
	}
}
