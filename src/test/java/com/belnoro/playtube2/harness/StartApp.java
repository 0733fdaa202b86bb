/*
 * Launches the app, optionally searches and switches tab, then reports the screen as text on
 * standard output and as a PNG. texts walks the view tree depth first, gathering visible non-empty
 * texts and expanding lists through their adapters; the tab row and the shown activity are both
 * read through it.
 */
package com.belnoro.playtube2.harness;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnoro.playtube2.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does, with the stand-ins running, and shows its screen: prints the
 * tabs and the current tab's texts and list rows, and writes target/start.png. Its name keeps it out
 * of the test run; run it with {@code mvn -B test -Dtest=StartApp [-Dstart.term=words]
 * [-Dstart.tab="tab label"]}: start.term is typed into the search box and searched, start.tab then
 * picks a tab by its label.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		TabActivity home = launch();
		String term = System.getProperty("start.term"), tab = System.getProperty("start.tab");
		if (term != null) {
			// The search tab's activity is found by its label, which is also its id in the tab
			// host.
			search(home.getLocalActivityManager().getActivity(home.getString(R.string.tab_search)), term);
		}
		TabHost tabs = home.getTabHost();
		if (tab != null) {
			tabs.setCurrentTabByTag(tab);
			settle();
		}
		StringBuilder screen = new StringBuilder("Tabs:");
		// The current tab is bracketed: with tab 1 current and labels A, B and C the line reads
		// "Tabs: A [B] C".
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++)
			screen.append(i == tabs.getCurrentTab() ? " [" : " ").append(texts(tabs.getTabWidget().getChildTabViewAt(i), ""))
					.append(i == tabs.getCurrentTab() ? "]" : "");
		Activity shown = home.getLocalActivityManager().getCurrentActivity();
		screen.append("\n").append(shown.getClass().getSimpleName()).append(":").append(texts(shown.getWindow().getDecorView(), "\n  "));
		if (ShadowToast.getTextOfLatestToast() != null) screen.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
		System.out.println(screen);

		View window = home.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and GraphicsMode NATIVE is what lets
		// draw put real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen image: target/start.png");
	}

	/** The shown texts under a view, each after the separator; a list shows all its adapter's rows, one a line. */
	private static String texts(View view, String separator) {
		// Hidden or gone views add nothing, and neither does anything beneath them.
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			// Text that trims to empty adds nothing, so no bare separator appears.
			return text.isEmpty() ? "" : separator + text;
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof AbsListView) {
			Adapter rows = ((AbsListView) view).getAdapter();
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				// Each row is built fresh with no view to reuse, so every adapter row is listed,
				// not just those on screen.
				View row = rows.getView(i, null, (ViewGroup) view);
				// A row's texts come back joined as " | A | B"; the replace drops the leading " |
				// ", giving the line "- A | B".
				if (row != null) out.append(separator).append("- ").append(texts(row, " | ").replaceFirst("^ \\| ", ""));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i), separator));
		}
		return out.toString();
	}
}
