/*
 * Keeps the user's favourite videos in one static list, saved as XStream XML both in the
 * m_Favorites preference and in favourite.xml on external storage. On first use, getInstance
 * limits XStream to its default types plus com.belnoro classes. It then converts a legacy
 * serialized favourite.dat once and loads the list, preferring the preference over the file. Every
 * change goes through saveFavorites, which strips ad and shuffle placeholder entries before
 * writing both copies. Adding or removing a favourite also posts a message to ActivityNowPlaying's
 * handler, and removing one deletes the cached MP4 unless history or a playlist still uses the
 * video.
 */
package com.belnoro.playback;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import com.belnoro.model.YoutubeVideo;
import com.belnoro.playtube2.ActivityFavorite;
import com.belnoro.playtube2.ActivityHistory;
import com.belnoro.playtube2.ActivityNowPlaying;
import com.belnoro.playtube2.TabActivityPlayTube;
import com.belnoro.utlis.AppUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class FavoriteManager 
{
	private static FavoriteManager instance;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	public static final String AD_VIDEO = "Watch Video Ad";
	public static String shuffleTitle = "shuffle";
	private static String favouriteFileName = "favourite.dat";
	/**
	 * One folder holds both the legacy favourite.dat and the current favourite.xml.
	 */
	private static File dataDirectory = new File(Environment.getExternalStorageDirectory()+"/PlayTube");
	private static String favouriteXmlPath = "/favourite.xml";
	private static XStream xstream;	
	
	private static ArrayList<YoutubeVideo> favorites = new ArrayList<YoutubeVideo>();
	
	/**
	 * TabActivityPlayTube.preferences must already be set, since migration and loading read it
	 * immediately.
	 */
	public static FavoriteManager getInstance()
	{
		if( instance == null )
		{
			instance = new FavoriteManager(); 
			prefs = TabActivityPlayTube.preferences;
			xstream = new XStream(new DomDriver());
			XStream.setupDefaultSecurity(xstream);
			xstream.allowTypesByWildcard(new String[] { "com.belnoro.**" });
			
			migrateLegacyFavorites();
			loadFavorites();
		}
		
		return instance;
	}
	
	/**
	 * Deletes the MP4 only when neither history nor any playlist still references the video, and
	 * never for the ad or shuffle placeholder titles; the path is resolved by StorageLocation from
	 * the video id.
	 */
	private void deleteVideoFile(YoutubeVideo video) 
	{
		try
		{
			if( !VideoHistory.getInstance().containsVideo(video) && 
					!PlaylistManager.getInstance().isVideoInAnyPlaylist(video) &&	
						!video.GetTitle().equals(ActivityFavorite.adTitle) && 
							!video.GetTitle().equals(ActivityFavorite.shuffleTitle ))
			{				
				new File(StorageLocation.resolveFile(video.GetId()+".mp4")).delete();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void migrateLegacyFavorites()
	{ 
		boolean isFavoriteConverted = prefs.getBoolean("favoriteConverted", false);
		
		if( !isFavoriteConverted )
		{			
			try
			{
				if( !(new File(dataDirectory+favouriteXmlPath).exists()) )
				{
					File file = new File(dataDirectory, favouriteFileName);
					
					if( file.exists() )
					{
						FileInputStream fin = new FileInputStream(file);
						BufferedInputStream bis=new BufferedInputStream(fin);
						ObjectInput oi=new ObjectInputStream(bis) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								String name = desc.getName();
								// Only ArrayList, java.lang types, com.belnoro classes and array
								// descriptors are resolved; any other class named in the stream
								// stops deserialization with InvalidClassException.
								if( !name.equals("java.util.ArrayList") && !name.startsWith("java.lang.") && !name.startsWith("com.belnoro.") && !name.startsWith("[") )
									throw new InvalidClassException(name, "Unexpected class in favourites file");
								return super.resolveClass(desc);
							}
						};	
						
						try {
						favorites = (ArrayList<YoutubeVideo>) oi.readObject();
						removeAdEntries();								
					
						prefsEditor = prefs.edit();				
						String favoritesXml = xstream.toXML(favorites);				
					
						prefsEditor.putString("m_Favorites", favoritesXml);
						prefsEditor.commit();			
						AppUtils.writeFileText(favoritesXml, dataDirectory+favouriteXmlPath);					
						} finally {
						oi.close();
						}
					}
				}
				
				prefsEditor = prefs.edit();
				prefsEditor.putBoolean("favoriteConverted", true);
				prefsEditor.commit();
			}
			catch(Exception ex)
			{	
				ex.printStackTrace();
			}			
		}
	}
	
	private static void removeAdEntries()
	{
		for(int i = 0; i < favorites.size(); i ++ )
		{
			if( favorites.get(i).title.equals(FavoriteManager.AD_VIDEO) || favorites.get(i).title.equals(FavoriteManager.shuffleTitle))
			{
				favorites.remove(favorites.get(i));
				// Stepping i back rechecks the element that slid into this index, so adjacent
				// placeholders are all removed.
				i --;
			}
		}		
	}

	@SuppressWarnings("unchecked")
	private static void loadFavorites()
	{			
		try
		{				
			String xmlString = prefs.getString("m_Favorites", "");
			
			if( !xmlString.equals("") )
				favorites = (ArrayList<YoutubeVideo>) xstream.fromXML(xmlString);
			else
			{
				xmlString = AppUtils.readFileText(dataDirectory+favouriteXmlPath);
								
				if( !xmlString.equals("") )				
					favorites = (ArrayList<YoutubeVideo>) xstream.fromXML(xmlString);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	private static void removeAdAndShuffleEntries()
	{
		try
		{
			for(int i = 0; i < favorites.size(); i ++ )
			{
				if( favorites.get(i).title.equals(FavoriteManager.AD_VIDEO) || favorites.get(i).title.equals(ActivityHistory.shuffleTitle))
				{
					favorites.remove(favorites.get(i));
					i --;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Entries with a null id are purged first so the id comparison cannot dereference null. A
	 * duplicate id is ignored. New favourites go to index 0, so the list runs newest first, and
	 * the handler message carries favorite=true with the id.
	 */
	public void addFavorite(YoutubeVideo video)
	{
		removeNullIdEntries();	
		
		try
		{
			boolean isFound = false;			
			
			for( YoutubeVideo favorite : favorites )
			{
				if( favorite.GetId().equals(video.GetId()) )
					isFound = true;
			}
			
			if( !isFound )
			{
				favorites.add(0, video);			
				Message msg = new Message();				
				Bundle bnd = new Bundle();
				bnd.putBoolean("favorite", true);
				bnd.putString("favoriteId", video.id);
				msg.setData(bnd);				
				ActivityNowPlaying.callbackHandler.sendMessage(msg);
				video.SetFavorite(true);
				saveFavorites();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Updates every entry with the same id, and saves even when none matched.
	 */
	public void setVideoCached(YoutubeVideo video, boolean isCached)
	{
		try
		{			
			for( YoutubeVideo favorite : favorites )
			{
				if( favorite.GetId() != null && favorite.GetId().equals(video.GetId()) )				
					favorite.SetCached(isCached);
			}
			
			saveFavorites();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public ArrayList<YoutubeVideo> getFavorites()
	{
		return favorites;
	}
	
	/**
	 * Removes only the first entry with a matching id. The given video is marked not favourite and
	 * the list is saved even when the video was not in it.
	 */
	public void removeFavorite(YoutubeVideo video)
	{		
		for( int i = 0; i < favorites.size(); i ++ )
		{
			if( favorites.get(i).GetId().equals(video.GetId()) )
			{
				// Delete the MP4 file without causing issues with History, Playlist or Favorites				
				deleteVideoFile(favorites.get(i));				
				favorites.remove(favorites.get(i));
				Message msg = new Message();				
				Bundle bnd = new Bundle();
				bnd.putBoolean("favorite", false);
				bnd.putString("favoriteId", video.id);
				msg.setData(bnd);			
				ActivityNowPlaying.callbackHandler.sendMessage(msg);	
				
				break;
			}
		}
		
		video.SetFavorite(false);		
		saveFavorites();	
	}
	
	public void clearFavorites()
	{
		while( favorites.size() > 0 )
		{
			// Delete the file
			deleteVideoFile(favorites.remove(0));
		}
		
		saveFavorites();
	}
	
	public boolean isFavorite( YoutubeVideo video )
	{
		for( YoutubeVideo favorite : favorites )
		{
			if( favorite.GetId().equals(video.GetId()) )
				return true;
		}
		
		return false;
	}
	
	public void removeNullIdEntries()
	{
		try
		{
			for( int i = 0; i < favorites.size(); i ++ )
			{
				if( favorites.get(i).GetId() == null )
				{
					favorites.remove(i);
					// Stepping i back after remove(i) keeps the next element from being skipped.
					i --;
				}
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public boolean containsVideo(YoutubeVideo video)
	{
		try
		{
			for(int i = 0; i < favorites.size(); i ++ )
			{
				if( favorites.get(i).GetId() != null && favorites.get(i).GetId().equals(video.GetId()))
					return true;
			}
		}
		catch(Exception ex)
		{}

		return false;
	}
	
	/**
	 * Writes the same XML to the preference and to favourite.xml; loadFavorites reads the
	 * preference first.
	 */
	public void saveFavorites()
	{
		try
		{
			prefsEditor = prefs.edit();
			removeAdAndShuffleEntries();
			String favoritesXml = xstream.toXML(favorites);				
			prefsEditor.putString("m_Favorites", favoritesXml);
			prefsEditor.commit();	
			AppUtils.writeFileText(favoritesXml, dataDirectory+favouriteXmlPath);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
}
