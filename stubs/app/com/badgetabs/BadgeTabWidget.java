// Stand-in for the badgetabs library's BadgeTabWidget: the TabWidget (@android:id/tabs) whose
// tab indicators BadgeCounter puts its counts on.
package com.badgetabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabWidget;

public class BadgeTabWidget extends TabWidget {

	public BadgeTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
