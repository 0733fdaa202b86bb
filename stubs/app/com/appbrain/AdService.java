// Stand-in for the AppBrain SDK's AdService (showInterstitial: show an interstitial).
package com.appbrain;

import android.content.Context;

public interface AdService {

	boolean showInterstitial(Context context);
}
