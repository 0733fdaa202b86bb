/*
 * Builds a list of the user's playlist names, each with its current video count. Row taps and the
 * new-playlist button both go through addToPlaylistClick into addVideo. addVideo writes to the
 * shared PlaylistManager, saves all playlists and then calls the activity's back handling. The
 * row's tag links a drawn row to its playlist name. The video is read at add time, not when the
 * panel opens, so setVideo must be called before the tap for it to count.
 */
package com.belnoro.playtube2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaylistManager;

import java.util.ArrayList;

/**
 * Panel listing the user's playlists. Tapping one adds the video to it; the new-playlist button
 * asks for a name first. The video is the one given to setVideo, or the current video when none
 * was given. After adding, the hosting screen's back handling closes the panel.
 */
public class AddToPlaylistFragment extends Fragment {

	/**
	 * Null makes addVideo fall back to PlaybackManager's current video.
	 */
	private YoutubeVideo video;

	public void setVideo(YoutubeVideo video) {
		this.video = video;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_to_playlist_fragment, container, false);
		ListView listView = (ListView) v.findViewById(R.id.add_playlist_listview);
		listView.setEmptyView(v.findViewById(android.R.id.empty));

		// One list backs both the adapter and the getView lookups, so names.get(position) always
		// matches the label the adapter drew for that row.
		final ArrayList<String> names = PlaylistManager.getInstance().getPlaylistNames();
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_addtoplaylist, R.id.label, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// The row carries its playlist name, which addToPlaylistClick reads.
				row.setTag(names.get(position));
				((TextView) row.findViewById(R.id.playlist_count)).setText(String.valueOf(
						PlaylistManager.getInstance().getPlaylistVideoCount(names.get(position))));
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// Row views take the else branch of addToPlaylistClick, which reads the tag set in
				// getView.
				addToPlaylistClick(row, getActivity());
			}
		});
		return v;
	}

	/**
	 * The new-playlist button asks for a name; a playlist row adds the video to the row's playlist.
	 */
	public void addToPlaylistClick(View v, final Activity activity) {
		// The button's click reaches this method from outside the list, for example forwarded by
		// PlaylistFragment.addToPlaylistClick.
		if (v.getId() == R.id.add_playlist_button) {
			final EditText nameEdit = new EditText(activity);
			new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.dialog_new_playlist))
				.setView(nameEdit)
				.setPositiveButton(activity.getString(R.string.button_add), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming makes a name of only spaces count as empty, so the dialog
						// closes without creating anything.
						String name = nameEdit.getText().toString().trim();
						if (!name.equals("")) {
							// A name already taken keeps its playlist, and the video goes into it.
							PlaylistManager.getInstance().createPlaylist(name);
							addVideo(name, activity);
						}
					}
				})
				.setNegativeButton(activity.getString(R.string.button_cancel), null)
				.show();
		} else {
			addVideo((String) v.getTag(), activity);
		}
	}

	private void addVideo(String playlistName, Activity activity) {
		// An explicitly given video wins over the playing one. When neither exists, nothing is
		// added or saved and the panel stays open, because the back call below is skipped.
		YoutubeVideo vid = (video != null) ? video : PlaybackManager.getInstance().getCurrentVideo();
		if (vid == null) {
			return;
		}
		PlaylistManager.getInstance().addVideoToPlaylist(playlistName, vid);
		// Saving after each single add keeps stored playlists in step with every tap.
		PlaylistManager.getInstance().savePlaylists();
		activity.onBackPressed();
	}
}
