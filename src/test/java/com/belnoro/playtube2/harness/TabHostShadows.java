/*
 * Replaces Robolectric's tab shadows so TabHost runs its framework code, and answers
 * LocalActivityManager's calls from a map of activity controllers keyed by tab id. The tab host
 * calls startActivity each time a tab is shown; the shadow keeps one controller per id plus the
 * current one, which getCurrentActivity and getActivity read.
 */
package com.belnoro.playtube2.harness;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The tab host under Robolectric. Robolectric's own shadows of TabHost, TabSpec, TabActivity and
 * ActivityGroup only record tabs; these leave them to the framework, and LocalActivityManager starts
 * each tab's activity through Robolectric, so the tabs show their running activities.
 */
public final class TabHostShadows {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	/** Starts a tab's activity the first time its tab shows, pauses the tab it leaves, resumes one it returns to. */
	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> next = started.get(id);
			// Reselecting the shown tab pauses nothing, and an activity that is already paused is
			// not paused twice.
			if (current != null && current != next && current.get().isResumed()) current.pause();
			if (next == null) {
				try {
					// The intent must name its component; the class is loaded through the shadow's
					// own loader, the sandbox's.
					Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
							getClass().getClassLoader()).asSubclass(Activity.class);
					// Not made visible on a window of its own: the tab host shows its window's views.
					next = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(intent.toString(), e);
				}
				started.put(id, next);
			} else if (!next.get().isResumed()) {
				// A returning tab's activity is only resumed, never created again, so it keeps its
				// state.
				next.resume();
			}
			current = next;
			return next.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Null for an id whose tab has never been shown.
			return started.containsKey(id) ? started.get(id).get() : null;
		}
	}
}
