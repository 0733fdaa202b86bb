/*
 * Holds the app's ad switches as static strings seeded from AdConfig defaults, plus one shared
 * list of house ad cells. Each instance manages a single LinearLayout row for one screen.
 * Construction only stores the row, the activity and the cell flag. refreshAd must then run on the
 * UI thread to clear the row and, when allowed, add one clickable TextView for a randomly picked
 * cell.
 */
package com.belnoro.playtube2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnoro.model.CellAds;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.utlis.AdConfig;

import java.util.ArrayList;
import java.util.Random;

/**
 * The banner row of a screen, and the ad switches the screens read. Ad networks show nothing in
 * the row; where the screen allows it, the row shows a house ad cell.
 */
public class BannerAdManager {

	/** "0" Vungle, "1" AppLovin, "2" the MobileCore offer wall. */
	public static String videoAdDisplay = AdConfig.DEFAULT_VIDEO_AD;
	/** "0" AppBrain, "1" the MobileCore offer wall. */
	public static String exitAdSwitch = AdConfig.DEFAULT_EXIT_AD;
	/** Hours between exit ads; "0" means every time. */
	public static String exitAdTimer = AdConfig.DEFAULT_EXIT_AD_TIMER;
	public static String flurryId = AdConfig.DEFAULT_FLURRY;
	/** Set while an ad screen is up, so the next pause of the tab host leaves playback alone. */
	public static boolean videoAdShowing = false;

	/** House ads on offer; none unless the configuration adds some. */
	public static ArrayList<CellAds> cells = new ArrayList<CellAds>();

	private LinearLayout layout;
	private Activity activity;
	/**
	 * When false, refreshAd only clears the row.
	 */
	private boolean showCell;

	/**
	 * Callers build this off the UI thread, so the row is only filled by refreshAd.
	 */
	public BannerAdManager(LinearLayout layout, Activity activity, boolean showCell) {
		this.layout = layout;
		this.activity = activity;
		this.showCell = showCell;
	}

	/**
	 * A random house ad, or null when there is none.
	 */
	public static CellAds getRandomCell() {
		if (cells.isEmpty()) {
			return null;
		}

		// nextInt(size) yields 0 to size-1, so with three cells each index 0, 1 or 2 is equally
		// likely; a new Random is made on every call.
		return cells.get(new Random().nextInt(cells.size()));
	}

	/**
	 * Empties the row and, when this screen shows cells and one is on offer, fills it with the
	 * cell's name, which opens the cell's link.
	 */
	public void refreshAd() {
		// Clearing first means repeated refreshes never stack cells; the row holds at most one.
		layout.removeAllViews();

		final CellAds cell = showCell ? getRandomCell() : null;

		if (cell != null) {
			TextView cellView = new TextView(activity);
			cellView.setText(cell.m_Name);
			cellView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As for the ad rows of the search list, playback picks up when the app returns.
					PlaybackManager.resumeOnStart = true;
					// The cell's link is parsed as given, and the system picks which activity
					// opens it.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cell.m_Url)));
				}
			});
			layout.addView(cellView);
		}
	}
}
