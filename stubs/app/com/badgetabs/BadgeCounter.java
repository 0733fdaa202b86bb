// Stand-in for the badgetabs library's BadgeCounter: keeps a count per tab and shows it in a
// badge on that tab's indicator in the BadgeTabWidget; a count of 0 hides the badge.
package com.badgetabs;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BadgeCounter {

	private static final String BADGE_TAG = "badge";
	private static BadgeCounter instance;

	private final SparseIntArray counts = new SparseIntArray();
	private BadgeTabWidget tabWidget;

	public static void init(BadgeTabWidget tabWidget) {
		getInstance().tabWidget = tabWidget;
		for (int i = 0; i < instance.counts.size(); i++)
			instance.show(instance.counts.keyAt(i));
	}

	public static BadgeCounter getInstance() {
		if (instance == null)
			instance = new BadgeCounter();
		return instance;
	}

	public int getCount(int tab) {
		return counts.get(tab);
	}

	public void setCount(int count, int tab) {
		counts.put(tab, count);
		show(tab);
	}

	public void update(int count, int tab) {
		setCount(count, tab);
	}

	private void show(int tab) {
		if (tabWidget == null || !(tabWidget.getChildTabViewAt(tab) instanceof ViewGroup))
			return;
		ViewGroup indicator = (ViewGroup) tabWidget.getChildTabViewAt(tab);
		TextView badge = indicator.findViewWithTag(BADGE_TAG);
		if (badge == null) {
			badge = new TextView(indicator.getContext());
			badge.setTag(BADGE_TAG);
			badge.setTextColor(Color.WHITE);
			badge.setTextSize(11);
			badge.setGravity(Gravity.CENTER);
			badge.setPadding(8, 0, 8, 0);
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.RED);
			background.setCornerRadius(20);
			badge.setBackground(background);
			if (indicator instanceof RelativeLayout) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				indicator.addView(badge, params);
			} else if (indicator instanceof FrameLayout) {
				indicator.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			} else {
				indicator.addView(badge);
			}
		}
		int count = counts.get(tab);
		badge.setText(String.valueOf(count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
