/*
 * Tests PlaylistManager as the playlist screens use it: creating, filling, saving, removing from,
 * renaming and deleting playlists. The data is read back from the default SharedPreferences under
 * m_Playlist and m_PlaylistsToYoutubeVids.
 */
package com.belnoro.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playtube2.TabActivityPlayTube;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		// The manager keeps the preferences it started with; each test's application has new ones.
		Field instance = PlaylistManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		TabActivityPlayTube.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// getInstance runs after the preferences are set, so the new manager reads and writes this
		// test's preferences.
		manager = PlaylistManager.getInstance();
	}

	private static YoutubeVideo video(String id) {
		// The link carries an extra encoded parameter after the id; two videos built from the same
		// id still count as the same video.
		return new YoutubeVideo("Song " + id, "http://www.youtube.com/watch?v=" + id + "&amp;feature=youtube_gdata", "Artist", "215", "10");
	}

	@Test
	public void createAddRemoveDeleteAsThePlaylistScreensDo() {
		manager.createPlaylist("Road");
		YoutubeVideo first = video("aaa");
		YoutubeVideo second = video("bbb");

		// addVideoToPlaylist returns false when the video is added and true when it was already
		// listed.
		assertFalse(manager.addVideoToPlaylist("Road", first));
		assertFalse(manager.addVideoToPlaylist("Road", second));
		// Another copy of a video already listed is not added again.
		assertTrue(manager.addVideoToPlaylist("Road", video("aaa")));
		// Saving writes the lists to preferences, which is why the second video's id appears in
		// the stored string.
		manager.savePlaylists();
		assertEquals(2, manager.getPlaylistVideoCount("Road"));
		assertTrue(TabActivityPlayTube.preferences.getString("m_PlaylistsToYoutubeVids", "").contains("bbb"));

		manager.removeVideo("Road", first, false);
		// Removing the first video leaves only the second, in a list of one.
		assertEquals(Arrays.asList(second), manager.getPlaylistVideos("Road"));

		manager.deletePlaylist("Road");
		assertFalse(manager.getPlaylistNames().contains("Road"));
		// A deleted playlist gives null videos, not an empty list, and its name is gone from the
		// stored names.
		assertNull(manager.getPlaylistVideos("Road"));
		assertFalse(TabActivityPlayTube.preferences.getString("m_Playlist", "").contains("Road"));
	}

	@Test
	public void renameToATakenNameKeepsBothPlaylists() {
		manager.createPlaylist("Jazz");
		manager.createPlaylist("Blues");
		manager.addVideoToPlaylist("Jazz", video("ccc"));
		int index = manager.getPlaylistNames().indexOf("Jazz");

		// Renaming onto an existing name changes nothing: Jazz keeps its one video and Blues stays
		// empty.
		manager.renamePlaylist("Jazz", "Blues", index);
		assertEquals(1, manager.getPlaylistVideoCount("Jazz"));
		assertEquals(0, manager.getPlaylistVideoCount("Blues"));

		// A free name replaces the old one at the same index and takes over its videos, and the
		// old name then has none.
		manager.renamePlaylist("Jazz", "Soul", index);
		assertEquals("Soul", manager.getPlaylistNames().get(index));
		assertNull(manager.getPlaylistVideos("Jazz"));
		assertEquals(1, manager.getPlaylistVideoCount("Soul"));
	}

	@Test
	public void deletingTheLatestCopyLeavesOtherPlaylists() {
		manager.createPlaylist("Rock");
		manager.createPlaylist("Rock (1)");
		manager.createPlaylist("Rock Classics (5)");

		// Only Rock followed directly by a number in parentheses counts as a copy; Rock Classics
		// (5) has other words before the number and stays.
		manager.deleteLatestCopy("Rock");
		assertTrue(manager.getPlaylistNames().containsAll(Arrays.asList("Rock", "Rock Classics (5)")));
		assertFalse(manager.getPlaylistNames().contains("Rock (1)"));
	}
}
