// Stand-in for the support-library PreferenceFragment (android.support.v4.preference): a preference
// screen as a support Fragment. It inflates a preference XML into a PreferenceScreen (framework
// PreferenceManager) and binds it to a ListView (android.R.id.list); addPreferencesFromResource
// adds preferences, getPreferenceScreen returns the screen.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		bindPreferences();
		return list;
	}

	public void addPreferencesFromResource(int preferencesResId) {
		preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId,
				preferenceScreen);
		bindPreferences();
	}

	private void bindPreferences() {
		if (preferenceScreen != null && list != null)
			preferenceScreen.bind(list);
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceScreen;
	}
}
