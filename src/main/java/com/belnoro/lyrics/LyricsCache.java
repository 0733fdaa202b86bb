/*
 * Reads and writes cached lyrics as one text file per video, named from the video id plus ".txt",
 * in the PlayTube/Lyrics folder of external storage. getCachedLyrics returns the whole file as a
 * string, or null when the folder, the file or the read is missing or fails. cacheLyrics creates
 * the folder if needed and writes only when no file exists yet, so the first text stored for an id
 * is kept. Both methods swallow every error.
 */
package com.belnoro.lyrics;

import android.os.Environment;

import com.belnoro.model.YoutubeVideo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;

public class LyricsCache 
{
	private static File storageDir = Environment.getExternalStorageDirectory();
	/**
	 * Resolved once, when the class loads, from the external storage root.
	 */
	private static File lyricsDir = new File(String.format("%s/PlayTube/Lyrics", storageDir.getAbsolutePath()));
	
	public static String getCachedLyrics(YoutubeVideo video)
	{
		try
		{
			if (lyricsDir.exists())
			{
				String fileName = String.format("%s.txt", video.id);
				File f = new File(lyricsDir, fileName);
				if (f.exists())
				{
					try
					{
						InputStream i = new FileInputStream(new File(lyricsDir, fileName));
						byte[] buff = new byte[i.available()];
						try
						{
							i.read(buff);
							i.close();
							return new String(buff);
						}
						catch(Exception ex)
						{
							i.close();
						}
					}
					catch(Exception ex) { }
				}
			}
		}
		catch (Exception ex) {}
		catch (Throwable t) {}
		
		return null;
	}
	
	public static void cacheLyrics(YoutubeVideo video, String lyrics)
	{
		try
		{
			if (!lyricsDir.exists())
				lyricsDir.mkdirs();
			String fileName = String.format("%s.txt", video.id);
			File f = new File(lyricsDir, fileName);
			// An existing file is never overwritten, so later calls for the same id do nothing.
			if (!f.exists())
			{       
				try (BufferedWriter out = new BufferedWriter(new FileWriter(f, true)))
				{
					out.append(lyrics);
					// A newline is added after the text, so a later read returns the stored text
					// plus that trailing newline.
					out.newLine();
				}
				catch(Exception ex)
				{
					// Drop a partly written file, which would be read back as the lyrics
					f.delete();
				}
			}
		}
		catch(Exception ex){ }
	}
}
