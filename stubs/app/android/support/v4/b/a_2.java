// Stand-in for a preference fragment built on the support library's Fragment, under the short
// name its caller extends: it inflates a preference XML into a PreferenceScreen (framework
// PreferenceManager) and binds it to a ListView (android.R.id.list). Its members keep the short
// names the caller uses: a(inflater, container, state) creates the view, c(state) creates,
// b(xml) adds preferences, x() the PreferenceScreen, b() the activity, c() the resources,
// a(id, args) strings, a(intent[, requestCode]) starts an activity.
package android.support.v4.b;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class a_2 extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		c(savedInstanceState);
	}

	public void c(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		bindPreferences();
		return list;
	}

	public void b(int preferencesResId) {
		preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId,
				preferenceScreen);
		bindPreferences();
	}

	private void bindPreferences() {
		if (preferenceScreen != null && list != null)
			preferenceScreen.bind(list);
	}

	public PreferenceScreen x() {
		return preferenceScreen;
	}

	public FragmentActivity b() {
		return getActivity();
	}

	public Resources c() {
		return getResources();
	}

	public String a(int resId) {
		return getString(resId);
	}

	public String a(int resId, Object... formatArgs) {
		return getString(resId, formatArgs);
	}

	public void a(Intent intent) {
		startActivity(intent);
	}

	public void a(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
}
