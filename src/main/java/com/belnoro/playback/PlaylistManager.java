/*
 * Keeps named playlists of videos in two static structures: an ordered list of names and a map
 * from each name to its video list. The first getInstance call reads the app's shared preferences
 * and builds a restricted XStream. It then migrates the legacy serialized file once and loads the
 * playlists from preference keys, or from XML backup files when a key is empty. Most changing
 * methods edit the in-memory structures and then call savePlaylists, which writes the same XML to
 * the preferences and to two files under the PlayTube directory. Removing videos or playlists may
 * also delete a video's cached .mp4 through StorageLocation.
 */
package com.belnoro.playback;

import android.content.SharedPreferences;
import android.os.Environment;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playtube2.ActivityFavorite;
import com.belnoro.playtube2.TabActivityPlayTube;
import com.belnoro.utlis.AppUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PlaylistManager 
{
	private static PlaylistManager instance;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	private static XStream xstream;
	private static String legacyPlaylistFileName = "playlists.dat";
	private static File playTubeDir = new File(Environment.getExternalStorageDirectory() + "/PlayTube");
	private boolean initialized = false;
	
	/**
	 * Sets the display order of the playlists; every name created through createPlaylist also has
	 * a key in playlistVideos.
	 */
	private static ArrayList<String> playlistNames = new ArrayList<String>();
	/**
	 * A list may start with an entry titled ActivityFavorite.shuffleTitle, which the count, cache
	 * and removal methods treat specially.
	 */
	private static HashMap<String, ArrayList<YoutubeVideo>> playlistVideos = new HashMap<String, ArrayList<YoutubeVideo>>();
	
	/**
	 * TabActivityPlayTube.preferences must be set before the first call. The order of steps
	 * matters: prefs and xstream are used by both the migration and the load, and migration runs
	 * first so migrated data is already in the preferences when loadPlaylists reads them.
	 */
	public static PlaylistManager getInstance()
	{
		if(instance == null)
		{
			instance = new PlaylistManager();
			prefs = TabActivityPlayTube.preferences;
			xstream = createXStream();
			convertLegacyPlaylists();
			loadPlaylists();			
		}
		
		return instance;
	}
	
	/**
	 * Starts from no permitted types, then admits only nulls, primitives, arrays, strings,
	 * collections, maps and com.belnoro types.
	 */
	private static XStream createXStream()
	{
		XStream xs = new XStream(new DomDriver());
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.addPermission(ArrayTypePermission.ARRAYS);
		xs.allowTypeHierarchy(Collection.class);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypes(new Class[] { String.class });
		xs.allowTypesByWildcard(new String[] { "com.belnoro.**" });
		return xs;
	}
	
	/**
	 * Legacy deserialization is limited to java.lang, java.util, com.belnoro and array classes.
	 */
	private static ObjectInputStream openLegacyStream(InputStream stream) throws IOException
	{
		// Subclasses the stream so that every class name found in the data is checked before it is
		// resolved.
		return new ObjectInputStream(stream)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				// The "[" prefix admits array class names, for example "[Ljava.lang.Object;".
				if(!name.startsWith("java.lang.") && !name.startsWith("java.util.") && !name.startsWith("com.belnoro.") && !name.startsWith("["))
				{
					throw new InvalidClassException(name, "Unexpected class in playlist data");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * The file is kept while the favorites or the history still hold the video, or when the entry
	 * is an ad or shuffle placeholder. The check does not look at other playlists. Any exception,
	 * such as a null title, is only printed.
	 */
	private void deleteCachedFile(YoutubeVideo vid)
	{
		try
		{
			if (!FavoriteManager.getInstance().containsVideo(vid) && !VideoHistory.getInstance().containsVideo(vid) && 
					!vid.GetTitle().equals(ActivityFavorite.adTitle) && !vid.GetTitle().equals(ActivityFavorite.shuffleTitle))
			{
				File f = new File(StorageLocation.resolveFile(vid.GetId() + ".mp4"));
				f.delete();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs only while the "playlistConverted" flag is false. The legacy file is read only when at
	 * least one of the two XML backups is missing. When an exception is thrown, the flag stays
	 * unset, so the migration is tried again on the next first getInstance call.
	 */
	private static void convertLegacyPlaylists()
	{
		if(!prefs.getBoolean("playlistConverted", false))
		{
			try
			{
				File namesFile = new File(playTubeDir + "/m_Playlist.xml");
				File videosFile = new File(playTubeDir + "/m_PlaylistsToYoutubeVids.xml");
				if(!namesFile.exists() || !videosFile.exists())
				{				
					File playlistFile = new File(playTubeDir, legacyPlaylistFileName);
					if(playlistFile.exists())
					{
						FileInputStream fileIn = new FileInputStream(playlistFile);
				        BufferedInputStream buffIn = new BufferedInputStream(fileIn);
				        ObjectInput in = openLegacyStream(buffIn);
				 
				        try {
				        // The two readObject calls must follow the order in which the objects were
				        // written: the name list first, then the map.
				        playlistNames = (ArrayList<String>) in.readObject();
				        playlistVideos = (HashMap<String, ArrayList<YoutubeVideo>>) in.readObject();

						prefsEditor = prefs.edit();
						String pListXml = xstream.toXML(playlistNames);
						prefsEditor.putString("m_Playlist", pListXml);
						String pListVideosXml = xstream.toXML(playlistVideos);
						prefsEditor.putString("m_PlaylistsToYoutubeVids", pListVideosXml);					
						prefsEditor.commit();
						AppUtils.writeFileText(pListXml, playTubeDir + "/m_Playlist.xml");
						AppUtils.writeFileText(pListVideosXml, playTubeDir + "/m_PlaylistsToYoutubeVids.xml");
				        
				        } finally {
				        in.close();
				        }
					}
				}
				
				// The flag is also set when no legacy file exists, so an install without one skips
				// this work from then on.
				prefsEditor = prefs.edit();
				prefsEditor.putBoolean("playlistConverted", true).commit();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void loadPlaylists()
	{
		try 
		{				
			// Each key falls back to its own backup file on its own, so the names can come from
			// the preferences while the videos come from the file.
			String pListXml = prefs.getString("m_Playlist", "");
			if(!pListXml.equals(""))
			{
				// The cast is unchecked. If the stored XML holds another type, the exception is
				// caught below and the lists keep whatever was loaded before it.
				playlistNames = (ArrayList<String>)xstream.fromXML(pListXml);
			}
			else
			{
				//try xml backup
				String xml = AppUtils.readFileText(playTubeDir + "/m_Playlist.xml");
				if(!xml.equals(""))
				{
					playlistNames = (ArrayList<String>)xstream.fromXML(xml);
				}
			}
			
			String pListVideosXml = prefs.getString("m_PlaylistsToYoutubeVids", "");
			if(!pListVideosXml.equals(""))
			{
				playlistVideos = (HashMap<String, ArrayList<YoutubeVideo>>)xstream.fromXML(pListVideosXml);
			}
			else
			{
				//try xml backup
				String xml = AppUtils.readFileText(playTubeDir + "/m_PlaylistsToYoutubeVids.xml");
				if(!xml.equals(""))
				{
					playlistVideos = (HashMap<String, ArrayList<YoutubeVideo>>)xstream.fromXML(xml);
				}
			}
		}
		catch (Exception ex) 
        {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Leaves out a leading shuffle entry: [shuffle, a, b] counts 2 and [a, b] counts 2. An unknown
	 * name or an empty list throws inside the try, and the method returns 0.
	 */
	public int getPlaylistVideoCount(String playlistName)
	{
		int count = 0;
		try
		{
			if(playlistVideos.get(playlistName).get(0).GetTitle().equals(ActivityFavorite.shuffleTitle))
			{
				count = playlistVideos.get(playlistName).size() - 1;
			}
			else
			{
				count = playlistVideos.get(playlistName).size();
			}
		}
		catch(Exception ex)
		{
			
		}
		
		return count;
	}
	
	/**
	 * Matches by id across all playlists, so a video held in three playlists has its flag set
	 * three times, once on each copy. The method saves even when nothing matched.
	 */
	public void setCached(YoutubeVideo vid, boolean isCached)
	{
		try
		{	
			for(ArrayList<YoutubeVideo> vids : playlistVideos.values())
			{
				for(YoutubeVideo v : vids)
				{
					if(!v.title.equals(ActivityFavorite.shuffleTitle) && v.GetId().equals(vid.GetId()))
					{
						v.SetCached(isCached);
					}
				}
			}
			
			savePlaylists();
		}
		catch(Exception ex)
		{
			try
			{
				ex.printStackTrace();
			}
			catch(Exception ex2)
			{
				
			}
		}
	}
	
	/**
	 * The loop only decides whether to act. With removeAll, the first element of any non-empty
	 * list sets found, and that element is not skipped even when it is a shuffle entry. Otherwise
	 * found needs an entry with vid's id.
	 */
	public void removeVideo(String playlistName, YoutubeVideo vid, boolean removeAll)
	{
		try
		{
			if(playlistVideos.containsKey(playlistName))
			{
				ArrayList<YoutubeVideo> vids = playlistVideos.get(playlistName);
				boolean found = false;
				
				for(YoutubeVideo v : vids)
				{
					if(v.title.equals(ActivityFavorite.shuffleTitle) && !removeAll)
					{
						continue;
					}
					
					if(removeAll)
					{
						found = true;
						break;
					}
					
					try
					{
						if(v.GetId().equals(vid.GetId()))
						{
							found = true;
							break;
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}	
				}
				
				if(found)
				{
					deleteCachedFile(vid);
					// List.remove(Object) takes out the first element equal to vid under
					// YoutubeVideo.equals. When there is none it changes nothing, but the list is
					// still saved.
					vids.remove(vid);	
					savePlaylists();
				}
			}
		}
		catch(Exception ex)
		{
			try
			{
				ex.printStackTrace();
			}
			catch(Exception ex2)
			{
				
			}
		}
	}
	
	/**
	 * Does nothing if newName is already taken or origName is missing. The renamed playlist keeps
	 * its position: renaming "Pop" in ["Rock", "Pop"] to "Jazz" gives ["Rock", "Jazz"], and the
	 * video list moves to the new key.
	 */
	public void renamePlaylist(String origName, String newName, int index)
	{
		try
		{
			if(playlistNames.contains(newName) || !playlistNames.contains(origName))
			{
				return;
			}
			else
			{
				boolean found = false;
				for(int ii=0;ii<playlistNames.size();ii++)
				{
					if(playlistNames.get(ii).equals(origName))
					{
						playlistNames.set(ii, newName);
						found = true;
						break;
					}
				}
				
				if(found)
				{
					if(playlistVideos.containsKey(origName))
					{
						ArrayList<YoutubeVideo> vids = playlistVideos.get(origName);
						playlistVideos.remove(origName);
						playlistVideos.put(newName, vids);
					}
				}
			}
			
			savePlaylists();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Compares ids, so a different YoutubeVideo object with the same id counts as present. After a
	 * match the outer loop keeps going but skips the remaining lists. An exception, such as a null
	 * id in an entry, returns whatever was found before it.
	 */
	public boolean isVideoInAnyPlaylist(YoutubeVideo vid)
	{
		boolean found = false;
		
		try
		{
			for(ArrayList<YoutubeVideo> vids : playlistVideos.values())
			{
				if(!found)
				{
					for(YoutubeVideo local : vids)
					{
						if(local.GetId().equals(vid.GetId()))
						{
							found = true;
							break;
						}
					}
				}
			}
			
			return found;
		}
		catch(Exception ex)
		{
			
		}
		
		return found;
	}
	
	/**
	 * Returns true when the id is already in the playlist, and nothing is added. Returns false
	 * when the video was added or the playlist does not exist. It does not call savePlaylists, so
	 * the addition stays in memory until a later save.
	 */
	public boolean addVideoToPlaylist(String playlistName, YoutubeVideo vid)
	{
		// Entries with null ids are dropped first, so that the GetId().equals calls below do not
		// start from null.
		this.removeNullIds();
		boolean found = false;
		
		try
		{
			if(playlistVideos.containsKey(playlistName))
			{
				ArrayList<YoutubeVideo> vids = playlistVideos.get(playlistName);
				
				try
				{
					for(YoutubeVideo lclVid : vids)
					{
						// Catching inside the loop means that one bad entry is reported without
						// ending the scan of the rest.
						try
						{
							if(lclVid.GetId().equals(vid.GetId()))
							{
								found = true;
								break;
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}					
					}
	
					if(!found)
					{
						vids.add(vid);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return found;
	}
	
	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes the manager's
	 * state, which is not saved until savePlaylists runs.
	 */
	public ArrayList<String> getPlaylistNames()
	{
		return playlistNames;
	}
	
	public void createPlaylist(String playlistName)
	{
		try
		{
			if(!playlistNames.contains(playlistName))
			{
				// New playlists go to the front of the list, so the newest one is shown first.
				playlistNames.add(0, playlistName);
				if(!playlistVideos.containsKey(playlistName))
				{
					playlistVideos.put(playlistName, new ArrayList<YoutubeVideo>());
				}
				
				savePlaylists();
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Returns the live list, or null for an unknown name, so callers need a null check.
	 */
	public ArrayList<YoutubeVideo> getPlaylistVideos(String playlistName)
	{
		if(playlistVideos.containsKey(playlistName))
		{
			return playlistVideos.get(playlistName);
		}
		else
		{
			return null;
		}
	}
	
	public void removeNullIds()
	{
		try
		{
			for(ArrayList<YoutubeVideo> vidsArray : playlistVideos.values())
			{
				// The ii-- after a removal makes the next element, which has moved into slot ii,
				// be checked. With [null, null, a], both nulls go and a stays.
				for(int ii=0;ii<vidsArray.size();ii++)
				{
					if(vidsArray.get(ii).GetId() == null)
					{
						vidsArray.remove(ii);
						ii--;
					}
				}
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * The preferences are committed before the backup files are written. Both hold identical XML,
	 * and loadPlaylists reads the files only when the preference value is empty.
	 */
	public void savePlaylists()
	{
		try
		{
			prefsEditor = prefs.edit();
			
			String pListXml = xstream.toXML(playlistNames);
			prefsEditor.putString("m_Playlist", pListXml);
			String pListVideosXml = xstream.toXML(playlistVideos);
			prefsEditor.putString("m_PlaylistsToYoutubeVids", pListVideosXml);
			
			prefsEditor.commit();
			AppUtils.writeFileText(pListXml, playTubeDir + "/m_Playlist.xml");
			AppUtils.writeFileText(pListVideosXml, playTubeDir + "/m_PlaylistsToYoutubeVids.xml");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void deletePlaylist(String playlistName)
	{
		try
		{
			// The break right after remove is what keeps the for-each from going on over a list it
			// has just changed.
			for(String s : playlistNames)
			{
				if(s.equals(playlistName))
				{
					playlistNames.remove(s);
					break;
				}
			}
			
			if(playlistVideos.containsKey(playlistName))
			{
				// Each video's cached file is deleted unless deleteCachedFile's favorites, history
				// or placeholder checks keep it.
				for(YoutubeVideo vid : playlistVideos.get(playlistName))
				{
					deleteCachedFile(vid);
				}
				
				playlistVideos.remove(playlistName);
			}
			
			savePlaylists();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Removes the copy with the highest "(n)" suffix among playlistName and its "playlistName (n)"
	 * copies. With "Rock", "Rock (1)" and "Rock (3)", it removes "Rock (3)". If no numbered copy
	 * exists, the plain name is removed.
	 */
	public void deleteLatestCopy(String playlistName)
	{
		try
		{
			HashMap<String, Integer> latestCopyNames= new HashMap<String, Integer>();
			int latestCopyIndex = -1;
			String latestCopyName = playlistName;
			for(int ii=0;ii<playlistNames.size();ii++)
			{
				// The prefix test includes the " (" so that "Rockabilly" is not taken as a copy of
				// "Rock".
				if(playlistNames.get(ii).equals(playlistName) || playlistNames.get(ii).startsWith(playlistName + " ("))
				{
					latestCopyNames.put(playlistNames.get(ii), ii);
					if(playlistNames.get(ii).equals(playlistName))
					{
						latestCopyIndex = ii;
					}
				}
			}
			
			String[] nameArray = latestCopyNames.keySet().toArray(new String[latestCopyNames.size()]);
			// Starting at 0 means only copy numbers of 1 or more can replace the plain name as the
			// one to remove.
			int latestCopyNumber = 0;
			for(int ii=0;ii<nameArray.length;ii++)
			{
				// Only the first "(" and the first ")" are used. Text between them that is not a
				// number makes Integer.valueOf throw, and the catch then ends the call with
				// nothing removed.
				int start = nameArray[ii].indexOf("(");
				int end = nameArray[ii].indexOf(")");
				
				if(start != -1 && end != -1)
				{
					String number = nameArray[ii].substring(start+1, end);
					if(Integer.valueOf(number) > latestCopyNumber)
					{
						latestCopyNumber = Integer.valueOf(number);
						latestCopyIndex = latestCopyNames.get(nameArray[ii]);
						latestCopyName = nameArray[ii];
					}
				}
			}
			
			// This is a removal by index, using the position recorded in latestCopyNames or the
			// index of the plain name.
			playlistNames.remove(latestCopyIndex);
			
			if(playlistVideos.containsKey(latestCopyName))
			{
				for(YoutubeVideo vid : playlistVideos.get(latestCopyName))
				{
					deleteCachedFile(vid);
				}
				
				playlistVideos.remove(latestCopyName);
			}
			
			savePlaylists();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
