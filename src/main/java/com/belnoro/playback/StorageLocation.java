/*
 * Works out where video files are stored and where new ones are saved, using an SD card path and
 * the primary, external and secondary PlayTube directories, all kept in public static fields.
 * getInstance(Context) runs initStorage first, which sets sdCardAvailable, sdCardPath and saveToSd
 * from the SDK version, the detected storage and the "saveSd" preference. resolveFile checks the
 * candidate directories in a fixed order and remembers the last name and path it resolved.
 * clearCachedPath resets that memory.
 */
package com.belnoro.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.jockels.open.Environment2;
import com.belnoro.playtube2.TabActivityPlayTube;

import java.io.File;

public class StorageLocation
{
	private static StorageLocation instance;
	/**
	 * Mirrors the "saveSd" preference, and initStorage forces it to false when no card is found.
	 */
	public static boolean saveToSd = false;
	/**
	 * When a card is found, the path ends with "/", so file names are appended to it directly.
	 */
	public static String sdCardPath = "";
	public static boolean sdCardAvailable = false;
	public static boolean sdCardFound = false;
	public static String publicStoragePath = Environment2.getPrimaryExternalStorageDirectory() + "/PlayTube/";
	public static String externalStoragePath = Environment.getExternalStorageDirectory() + "/PlayTube/";
	public static String secondaryStoragePath = Environment2.getCardDirectory() + "/PlayTube/";
	/**
	 * Together with cachedFilePath, this is a single-entry cache of the most recent resolveFile
	 * result.
	 */
	public static String cachedFileName = "";
	public static String cachedFilePath = "";
	
	/**
	 * Unlike the Context overload, this one does not run initStorage, so the fields keep whatever
	 * the last initialization or their defaults set.
	 */
	public static StorageLocation getInstance()
	{
		if(instance == null)
		{
			instance = new StorageLocation();
		}
		
		return instance;
	}
	
	public static StorageLocation getInstance(Context context)
	{
		initStorage(context);
		
		if(instance == null)
		{
			instance = new StorageLocation();
		}
		
		return instance;
	}
	
	/**
	 * The cache compares names without regard to case. A miss checks the SD card, then the public,
	 * external and secondary directories, and falls back to getSavePath. For a missing "abc.mp4",
	 * the save path is returned and cached, so a file created somewhere else later is not found
	 * until clearCachedPath runs or another name is resolved.
	 */
	public static String resolveFile(String fileName)
	{
		String path = "";
		if(cachedFileName.equalsIgnoreCase(fileName))
		{
			path = cachedFilePath;
		}
		else
		{
			if(sdCardAvailable && new File(sdCardPath + fileName).exists())
			{
				path = sdCardPath + fileName;
			}
			else if(new File(publicStoragePath + fileName).exists())
			{
				path = publicStoragePath + fileName;
			}
			else if(new File(externalStoragePath + fileName).exists())
			{
				path = externalStoragePath + fileName;
			}
			else if(new File(secondaryStoragePath + fileName).exists())
			{
				path = secondaryStoragePath + fileName;
			}
			else
			{
				path = getSavePath() + fileName;
			}
			
			cachedFileName = fileName;
			cachedFilePath = path;
		}

		return path;
	}
	
	/**
	 * The SD card path needs both sdCardAvailable and saveToSd. With saveToSd alone it uses the
	 * public directory, otherwise the external one. mkdir creates only the last directory level,
	 * so it needs the parent to exist.
	 */
	public static String getSavePath()
	{
		String path = "";
		if(sdCardAvailable && saveToSd)
		{
			path = sdCardPath;
		}
		else if(saveToSd)
		{
			if(!new File(publicStoragePath).exists())
			{
				new File(publicStoragePath).mkdir();
			}
			
			path = publicStoragePath;
		}
		else
		{
			if(!new File(externalStoragePath).exists())
			{
				new File(externalStoragePath).mkdir();
			}
			
			path = externalStoragePath;
		}
		
		return path;
	}
        
    @SuppressLint("NewApi")
	private static void initStorage(Context context)
    {
    	// Level 19 is the first that has Context.getExternalFilesDirs. sdCardAvailable is set
    	// before detection and stays true even when no card path is found.
    	if(TabActivityPlayTube.sdkVersion >= 19)
    	{
    		sdCardAvailable = true;
    		detectSdCard(context);
    	}
    	else
    	{
    		// When Environment2 finds no secondary storage, saving to SD is switched off and that is persisted.
    		if(!Environment2.isSecondaryExternalStorageAvailable())
    		{
    			saveToSd = false;
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    			prefs.edit().putBoolean("saveSd", false).commit();
    		}
    		else
    		{
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    			saveToSd = prefs.getBoolean("saveSd", false);
    		}
    	}
    }
    
    public static void clearCachedPath()
    {
    	cachedFileName = "";
    	cachedFilePath = "";
    }
    
    @SuppressLint("NewApi")
	private static void detectSdCard(Context context)
    {
    	// Entries can be null for storage that is not mounted, which is why each one is checked
    	// before use.
    	File[] externals = context.getExternalFilesDirs(null);
    	sdCardPath = "";
    	for(File file : externals)
    	{
    		if(file != null)
    		{
    			// "extSdCard" also contains "SdCard", so in practice the case-sensitive "SdCard"
    			// substring decides. The first matching directory wins.
    			if(file.getAbsolutePath().contains("extSdCard") || file.getAbsolutePath().contains("SdCard"))
    			{
    				sdCardPath = file.getAbsolutePath();
    				sdCardPath += "/";
    				sdCardFound = true;
    				break;
    			}
    		}
    	}
    	
    	// When no card is found, saving to the SD card is turned off and the preference is
    	// persisted, so the setting cannot stay on without a card.
    	if(sdCardPath.equals(""))
		{
			saveToSd = false;
			sdCardFound = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putBoolean("saveSd", false).commit();
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			saveToSd = prefs.getBoolean("saveSd", false);	
		}
    }
}
