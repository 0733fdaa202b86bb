/*
 * Gives a fragment activity the behavior of a list screen. Each time content is set, it finds the
 * ListView with the platform list id, attaches the empty view if the layout has one, and forwards
 * item clicks to onListItemClick. It keeps the adapter so that a later content change puts it back
 * on the new list. getListView, setListAdapter and state restore fall back to the platform list
 * layout when no content was set yet.
 */
package com.belnoro.playtube2;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListActivity extends FragmentActivity {


	/**
	 * Kept across content changes; onContentChanged reapplies it to whichever ListView the current
	 * layout provides.
	 */
	protected ListAdapter adapter;
	protected ListView listView;

	private Handler handler = new Handler();
	/**
	 * False until the first content change, so the stored adapter is reapplied only on later
	 * layout replacements.
	 */
	private boolean contentLoaded = false;

	
	@Override	//Get the listViews instance from the inflated layout
	public void onContentChanged() {
		super.onContentChanged();
		final View emptyView = findViewById(android.R.id.empty);
		listView = (ListView)findViewById(android.R.id.list);
		if (listView == null) {
			throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
		}
		if (emptyView != null) {
			listView.setEmptyView(emptyView);
		}
		listView.setOnItemClickListener(itemClickListener);
		// On the first pass the adapter is null or already set through setListAdapter, so only
		// later passes reinstall it on the newly found ListView.
		if (contentLoaded) setListAdapter(adapter);
		// Posted rather than called, so the list offers focus after the current layout pass has
		// finished.
		handler.post(focusRunnable);
		contentLoaded = true;
	}


//==============================================================================================================

	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Runs before super so the list exists when the saved view state is restored into it.
		ensureContent();
		super.onRestoreInstanceState(state);
	}

	// Make sure the list content is installed
	private void ensureContent() {
		if (listView == null) {setContentView(android.R.layout.list_content);}
	}

	// Install a list adapter
	public void setListAdapter(ListAdapter adapter) {
		synchronized (this) {
			try {
				ensureContent();
				this.adapter = adapter;
				// Exceptions here are printed and dropped, so a failed install leaves the previous
				// adapter on screen.
				listView.setAdapter(adapter);	}
			catch (Exception e) {e.printStackTrace();	}
		}
	}
	
	
	protected void onListItemClick(ListView l, View v, int position, long id) {}
	private Runnable focusRunnable = new Runnable() {
		public void run() {listView.focusableViewAvailable(listView);}
	};

	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick((ListView)parent, v, position, id);
		}
	};

	
	public ListView getListView() {
		ensureContent();
		return listView;
	}
}
