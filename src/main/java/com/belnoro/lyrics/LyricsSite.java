/*
 * Holds one lyrics site's settings. LyricsFetcher matches siteKeyword as a substring of each
 * result URL, then takes the first match of lyricPatterns, tried in array order, as the lyrics.
 */
package com.belnoro.lyrics;

import android.util.Xml;

public class LyricsSite
{
	public String regexToRemoveFromLyrics;
	public String siteKeyword;
	public String[] lyricPatterns;
	public String[] excludePatterns;
	public boolean trimWhitespace = false;
	public boolean decodeEntities = false;
	public int defaultPriority = 0;
	public Xml.Encoding inputEncoding = null;
	public Xml.Encoding outputEncoding = null;
	
	public String fallbackText = null;

	/**
	 * Sets only these four fields; the rest keep the defaults declared above.
	 */
	public LyricsSite(String siteKeyword, String regexToRemoveFromLyrics, String[] excludePatterns, String[] lyricPatterns)
	{
		this.siteKeyword = siteKeyword;
		this.excludePatterns = excludePatterns;
		this.regexToRemoveFromLyrics = regexToRemoveFromLyrics;
		this.lyricPatterns = lyricPatterns;
	}
	public void reset() {
	}
}
