/*
 * Keeps one list of watched videos, newest first, in a static list. The first getInstance call
 * reads the shared preferences, builds a restricted XStream, migrates the legacy history.dat once
 * without its ad and shuffle entries, and loads from the "m_History" preference or the history.xml
 * backup. Changes go through saveHistory, which removes ad and shuffle entries before writing the
 * XML to both places. Removing entries may delete a video's cached .mp4 unless the favorites or
 * any playlist still hold it, so this class and PlaylistManager each check the other.
 */
package com.belnoro.playback;

import android.content.SharedPreferences;
import android.os.Environment;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playtube2.ActivityFavorite;
import com.belnoro.playtube2.ActivityHistory;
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
import java.util.Map;

public class VideoHistory 
{
	/**
	 * Entries with this title are dropped both during migration and at every save.
	 */
	public static final String AD_VIDEO = "Watch Video Ad";
	private static VideoHistory instance;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	private static XStream xstream;
	public static String shuffleTitle = "shuffle";
	private static String legacyHistoryFileName = "history.dat";
	private static String historyXmlPath = "/history.xml";
	private static File playTubeDir = new File(Environment.getExternalStorageDirectory() + "/PlayTube");
	
	private static ArrayList<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();
	
	public static VideoHistory getInstance()
	{
		if(instance == null)
		{
			instance = new VideoHistory();
			prefs = TabActivityPlayTube.preferences;
			xstream = createXStream();
			convertLegacyHistory();
			loadHistory();
		}
		
		return instance;
	}
	
	/**
	 * Starts from no permitted types, then admits only nulls, primitives, arrays, strings,
	 * collections, maps and types under com.belnoro. Stored XML naming any other class fails to
	 * load.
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
	 * Legacy Java deserialization accepts only java.lang, java.util, com.belnoro and array
	 * classes. Any other class name aborts the read with InvalidClassException.
	 */
	private static ObjectInputStream openLegacyStream(InputStream stream) throws IOException
	{
		return new ObjectInputStream(stream)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if(!name.startsWith("java.lang.") && !name.startsWith("java.util.") && !name.startsWith("com.belnoro.") && !name.startsWith("["))
				{
					throw new InvalidClassException(name, "Unexpected class in history data");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Works like PlaylistManager's version, but checks the playlists instead of the history.
	 * Calling PlaylistManager.getInstance here can trigger that manager's own first-time migration
	 * and load.
	 */
	private void deleteCachedFile(YoutubeVideo vid)
	{
		try
		{
			if (!FavoriteManager.getInstance().containsVideo(vid) && !PlaylistManager.getInstance().isVideoInAnyPlaylist(vid) &&
					!vid.GetTitle().equals(ActivityFavorite.adTitle) && !vid.GetTitle().equals(ActivityFavorite.shuffleTitle))
			{
				File f = new File(StorageLocation.resolveFile(vid.GetId()+".mp4"));
				f.delete();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the legacy file only when history.xml does not exist. The flag is set afterwards even
	 * when there was nothing to read. After an exception it stays unset, so the migration is tried
	 * again.
	 */
	private static void convertLegacyHistory()
	{
		if(!prefs.getBoolean("historyConverted", false))
		{
			try
			{
				File f = new File(playTubeDir + historyXmlPath);
				if(!f.exists())
				{
					File histFile = new File(playTubeDir, legacyHistoryFileName);
					if(histFile.exists())
					{
						FileInputStream fileIn = new FileInputStream(histFile);
				        BufferedInputStream buffIn = new BufferedInputStream(fileIn);
				        ObjectInput in = openLegacyStream(buffIn);
				 
				        try {
				        videos = (ArrayList<YoutubeVideo>) in.readObject();
				        removeAdAndShuffleEntries();

						prefsEditor = prefs.edit();
						String xml = xstream.toXML(videos);
						prefsEditor.putString("m_History", xml);
						prefsEditor.commit();
						AppUtils.writeFileText(xml, playTubeDir+historyXmlPath);
				        
				        } finally {
				        in.close();
				        }
					}
				}
				
				prefsEditor = prefs.edit();
				prefsEditor.putBoolean("historyConverted", true).commit();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private static void removeAdAndShuffleEntries()
	{
		// The ii-- keeps the element that moves into slot ii from being skipped. This method tests
		// VideoHistory.shuffleTitle, while purgeAdEntries tests ActivityHistory.shuffleTitle.
		for(int ii=0;ii<videos.size();ii++)
		{
			if(videos.get(ii).title.equals(AD_VIDEO) || videos.get(ii).title.equals(VideoHistory.shuffleTitle))
			{
				videos.remove(videos.get(ii));
				ii--;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void loadHistory()
	{		
		try 
		{
			String xmlPrefs = prefs.getString("m_History", "");
			// An empty preference value falls back to the history.xml backup. A parse or cast
			// failure is printed, and the list keeps its earlier contents.
			if(!xmlPrefs.equals(""))
			{
				videos = (ArrayList<YoutubeVideo>)xstream.fromXML(xmlPrefs);
			}
			else
			{
				//try xml backup
				String xml = AppUtils.readFileText(playTubeDir+historyXmlPath);
				if(!xml.equals(""))
				{
					videos = (ArrayList<YoutubeVideo>)xstream.fromXML(xml);
				}
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	private static void purgeAdEntries()
	{   	    
	    for(int ii=0;ii<videos.size();ii++)
	    {
	    	if(videos.get(ii).title.equals(AD_VIDEO) || videos.get(ii).title.equals(ActivityHistory.shuffleTitle))
	    	{
	    		videos.remove(videos.get(ii));
	    		ii--;
	    	}
	    }
	}
	
	/**
	 * A video that is already in the history is not moved to the front. New videos are inserted at
	 * index 0: adding A to [B, C] gives [A, B, C]. Ad and shuffle titles are rejected here only in
	 * the last branch, but saveHistory removes them anyway.
	 */
	public void addToHistory(YoutubeVideo vid)
	{
		try
		{
			this.removeNullIds();
			if(!isInHistory(vid))
			{
				
				if(videos.size() == 0)
				{
					videos.add(0, vid);
					saveHistory();
				}
				else
				{
					// The null check comes first so that a front entry without an id falls to the
					// else branch instead of being compared.
					if(videos.get(0).GetId() != null && videos.get(0).GetId().equals("SHOW_ADS"))
					{
						if(videos.size() == 1 || !videos.get(1).GetId().equals(vid.GetId()))
						{
							videos.add(0, vid);
							saveHistory();
						}
					}
					else
					{
						if(!videos.get(0).GetId().equals(vid.GetId()))
						{
							if(!vid.title.equals(AD_VIDEO) && !vid.title.equals(ActivityHistory.shuffleTitle))
							{
								videos.add(0, vid);
								saveHistory();
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Removes the entry only when the one at index has vid's id. Otherwise the list is unchanged
	 * but still saved. An out-of-range index throws, which is caught, and nothing is saved.
	 */
	public void removeAt(YoutubeVideo vid, int index)
	{
		try
		{
			if(videos.get(index).id.equals(vid.GetId()))
			{
				deleteCachedFile(videos.remove(index));
			}

			saveHistory();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public void setCached(YoutubeVideo vid, boolean isCached)
	{
		try
		{
			for(YoutubeVideo v : videos)
			{
				// Skips shuffle entries and null ids, and flags every entry whose id matches.
				if(!v.title.equals(ActivityFavorite.shuffleTitle) && v.GetId() != null && v.GetId().equals(vid.GetId()))
				{
					v.SetCached(isCached);
				}
			}
			saveHistory();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers are written at the next save.
	 */
	public ArrayList<YoutubeVideo> getHistory()
	{
		return videos;
	}
	
	/**
	 * Matches by id and skips entries without one. A null vid, or one without an id, gives false.
	 */
	public boolean containsVideo(YoutubeVideo vid)
	{
		try
		{
			for(int ii=0;ii<videos.size();ii++)
			{
				if(videos.get(ii).GetId() != null && videos.get(ii).GetId().equals(vid.GetId()))
				{
					return true;
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		
		return false;
	}
	
	public void removeNullIds()
	{
		try
		{
			for(int ii=0;ii<videos.size();ii++)
			{
				if(videos.get(ii).GetId() == null)
				{
					videos.remove(ii);
					ii--;
				}
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public boolean isInHistory(YoutubeVideo vid)
	{
		try
		{
			for(YoutubeVideo v : videos)
			{
				if(v.GetId() != null)
				{
					if(v.GetId().equals(vid.GetId()))
					{
						return true;
					}
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		
		return false;
	}
	
	/**
	 * Removes entries one at a time from the front, so each removed video goes through
	 * deleteCachedFile before the empty list is saved.
	 */
	public void clearHistory()
	{
		while(videos.size() > 0)
		{
			deleteCachedFile(videos.remove(0));
		}
		saveHistory();
	}
	
	public void saveHistory()
	{
		try
		{
			prefsEditor = prefs.edit();
			// The purge changes the in-memory list as well, so ad and shuffle entries disappear
			// from memory and are never written.
			purgeAdEntries();
			String xml = xstream.toXML(videos);
			prefsEditor.putString("m_History", xml);
			prefsEditor.commit();
			AppUtils.writeFileText(xml, playTubeDir+historyXmlPath);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
