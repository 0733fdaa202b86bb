/*
 * Shows lyrics for a video in a WebView. loadLyrics first tries the cache. If that misses and a
 * network is connected, it starts a LyricsTask: the task runs a web search on the video title and
 * collects the result links, then downloads the first page whose URL matches a configured
 * LyricsSite. It extracts the lyrics with that site's regexes, then shows them wrapped in the CSS
 * template and caches the finished HTML. Status messages for no connection, searching and not
 * found go through the same template, and starting a new load cancels the previous task.
 */
package com.belnoro.lyrics;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;

import com.belnoro.model.YoutubeVideo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class LyricsFetcher
{
	private static final String STRING_NO_INTERNET_CONNECTION = "<br><br>Internet connection required.";
	private static final String STRING_DIDNT_FIND_LYRICS = "<br><br>Sorry, Could not find lyrics.";
	/**
	 * Page template with a single %s for the body, used for every message and result the fetcher
	 * shows.
	 */
	private static final String CSS = "<html><head><style type=\"text/css\">body {text-color:gray;color:white;font-family: Ariel;}</style></head><body>%s</body></html>";
	private static final String m_BingUrl = "http://www.bing.com/search?q=";
	private static final String SiteRegexToRemove1 = "www.+?(com|net|org|co.il)/{0,1}";
	private static final String SiteRegexToRemove2 = "http://.+?(com|net|org|co.il)/{0,1}";
	private ArrayList<LyricsSite> sites;
	/**
	 * Set by loadLyrics and copied by each LyricsTask when it is created.
	 */
	YoutubeVideo video;
	private WebView webView;
	/**
	 * Holds the last started task so the next loadLyrics can cancel it.
	 */
	private AsyncTask<Integer, Void, Void> task;

	public LyricsFetcher(WebView view)
	{
		webView = view;
		webView.setBackgroundColor(Color.BLACK);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUserAgentString("Chrome");
		// The site list is read once here and stays fixed for the life of this fetcher.
		sites = SiteManager.getInstance(webView.getContext()).getSites();
		webView.getSettings().setDefaultTextEncodingName("utf-8");
	}
	
	/**
	 * Returns the first site whose keyword is a substring of the URL, so list order decides ties;
	 * null for a null URL or no match.
	 */
	private LyricsSite findSite(String url)
	{
		if (url != null)
		{
			for (LyricsSite s : sites)
				if (url.contains(s.siteKeyword))
					return s;
		}
		return null;
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when there is an active network and it reports itself connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void loadLyrics(YoutubeVideo video)
	{
		this.video = video;
		
		if (task != null)
		{
			// A task cancelled this way gets onCancelled instead of onPostExecute, so it cannot
			// overwrite the new page.
			task.cancel(true);
		}
			
		String lyrics = LyricsCache.getCachedLyrics(video);
		// The cache holds the complete HTML page built in onPostExecute, so it is loaded without
		// wrapping it in CSS again.
		if (lyrics != null)
			webView.loadData(lyrics, "text/html; charset=UTF-8", "UTF-8");
		else
		{
			if (isNetworkAvailable())
				task = new LyricsTask().execute();
			else
			{
				String html = String.format(CSS, STRING_NO_INTERNET_CONNECTION);
				webView.loadData(html, "text/html; charset=UTF-8", "UTF-8");
			}
		}
	}
  
	class LyricsTask extends AsyncTask<Integer, Void, Void>
	{		
		// Each search keeps its own video, pages and result, so a cancelled one cannot mix into the next
		private final YoutubeVideo video = LyricsFetcher.this.video;
		private ArrayList<String> pageUrls = new ArrayList<String>();
		private String lyrics = null;
		
		/**
		 * Builds a search URL from the title, fetches the result page, extracts the result links
		 * and scans them. It always returns null; the outcome is left in the lyrics field, which
		 * stays null when nothing is found.
		 */
		private String searchBing(YoutubeVideo video) throws UnsupportedEncodingException
		{
			String title = video.GetTitle();
			// Make sure that the site that in the title is removed
			try
			{
				title  = title.replaceAll(SiteRegexToRemove1   , "");
				title  = title.replaceAll(SiteRegexToRemove2   , "");
			}
			catch(Exception ex) {}
			
			// Encode the title, keeping the brackets that are cut out below
			String url = String.format(m_BingUrl+"%s lyrics", URLEncoder.encode(title, "UTF-8").replace("%28", "(").replace("%29", ")").replace("%5B", "[").replace("%5D", "]"));
									   
			// URLEncoder leaves "_" unencoded, so underscores become spaces and then "+" word
			// separators.
			url = url.replace("_"," ");
			url = String.format("%s +-site:youtube.com", url);
			// Example: "Artist - Song (Official) [HD]" becomes
			// "q=Artist+-+Song+(Official)+[HD]+lyrics++-site:youtube.com" at this point. The two
			// cut steps below then reduce it to "q=Artist+-+Song+++lyrics++-site:youtube.com".
			url = url.replace(" ", "+").trim();
			url = url.replace("&", "%26");
			
			// Make sure to remove brackets
			try
			{
				// With no "(" in the URL, substring(0, -1) throws, the catch skips the step and
				// the URL stays unchanged. The same holds for "[" below.
				String afterClosing = url.substring(url.lastIndexOf(')')+1, url.length());
				url = url.substring(0, url.indexOf('('));						
				url = url+afterClosing;
			}
			catch(Exception ex) {}
			
			// Make sure to remove brackets
			try
			{						
				String afterClosing = url.substring(url.lastIndexOf(']')+1, url.length());
				url = url.substring(0, url.indexOf('['));
				url = url+afterClosing;
			}
			catch(Exception ex) {}					
			
			// Search bing for results
			try
			{
				// query bing
				HttpGet request = new HttpGet(url);
				HttpParams  httpParameters = new BasicHttpParams();
				// Connect and read timeouts of 3000 ms apply to this search request only; the page
				// downloads in scanPagesForLyrics use a client without them.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 3000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				BasicHttpResponse response = (BasicHttpResponse) client.execute(request);
				
				// Any other status leaves pageUrls empty and lyrics null.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{					
					// extract the html
					String html = EntityUtils.toString(response.getEntity());			
					// Captures the href of each link in a result title block; the lazy group stops
					// at the first quote.
					Pattern p = Pattern.compile("(?i)<div class=\"sb_tlst\"><h3><a href=\"(.+?)\"");
					Matcher m = p.matcher(html);
					
					// Get urls from regex
					String u = "";
					while (m.find())
					{
						// Strips the matched prefix and quote from the whole match, which leaves
						// the captured href; links are kept in page order.
						u = m.group();
						u = u.replace("<div class=\"sb_tlst\"><h3><a href=\"", "");
						u = u.replace("\"", "");
						pageUrls.add(u);
					}
					
					// If we have urls then start trying to 
					// fetch lyrics from the site
					if (pageUrls.size() > 0)
				        scanPagesForLyrics();
				    else
				    	lyrics = null;
				}
			}
			catch(Exception ex)
			{
				lyrics = null;
			}
			return null;
		}
		
		/**
		 * Tries result links in order and stops at the first supported page where one of its
		 * site's patterns matches. The lyrics field ends with the extracted text, or null.
		 */
		private void scanPagesForLyrics()
		{
			boolean foundLyrics = false;	
			
			for (int i = 0; i < pageUrls.size() && !foundLyrics; ++i)
			{				
				String url = pageUrls.get(i);
				try
				{
					// Links taken from the result HTML carry "&" escaped as "&amp;".
					url = url.replace("&amp;", "&");
				} 
				catch (Exception e) { }
				
				// Make sure the url isn't an youtube video
				if (url.startsWith("http://www.youtube"))
					continue;
				
				// Make sure this is a url we support
				LyricsSite site = findSite(url);
				if (url == null || url.equals("") || site == null)
			        continue;
		      						      
				// reset the lyrics if there ae any
				lyrics = null;

				// try to get the webpage that contains the lyrics
				// if we can't continue onto the next lyrics page
				if (url.contains("http://"))
					url = url.substring(url.lastIndexOf("http://"));
				
				try
				{							
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					HttpResponse response = httpClient.execute(httpGet);
					// Holds the whole page body for now; if the download fails it stays null from
					// the reset above.
					lyrics = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
				catch (Exception ex)
				{
					continue;
				}							      
				
				// Turn line breaks into HTML line breaks
				lyrics = lyrics.replace("\r\n", "<br />");
				lyrics = lyrics.replace("\n", "<br />");
												
				// Only scan pages longer than 40 characters
				if (lyrics.length() > 40)
				{						
					// if foundLyrics gets set to true
					// then we have found the wanted lyrics					
					for (String s : site.lyricPatterns)
					{
						if (!foundLyrics)
						{
							Pattern p = null;
						    Matcher m = null;
						    try 
						    {
						        // A site pattern that fails to compile is skipped, and the next
						        // one is tried.
						        p = Pattern.compile(s);
						        m = p.matcher(lyrics);
						    }
						    catch (Exception ex) { continue; }
						    
						    if (p != null && m != null) {
							    while (m.find()) 
							    {
							    	// Only the first match of the first matching pattern is used;
							    	// later matches are passed over.
							    	if (!foundLyrics) 
							    	{
							    		// Convert the matched HTML to plain text
							    		lyrics = Html.fromHtml(m.group()).toString();
							    		
						            	// Do some nice cleanup:
						            	// drop tag endings and turn
						            	// line breaks into HTML line breaks
						            	try
						            	{
						            		lyrics = lyrics.replaceAll("/>", "");
						            	}
						            	catch(Exception ex) {}
						            	
						            	// The text is escaped before the breaks are inserted, so
						            	// "<" and "&" show literally while the "<br />" tags added
						            	// after it stay tags.
						            	lyrics = TextUtils.htmlEncode(lyrics);
						            	
						            	try
						            	{
						            		lyrics = lyrics.replaceAll("\r\n", "<br />");
						            	}
						            	catch(Exception ex) {}
						            	
						            	try
						            	{
						            		lyrics = lyrics.replaceAll("\n", "<br />");
						            	}
						            	catch(Exception ex) {}
						            	
						            	foundLyrics = true;
							    	}
							    }
						    }
						}
					}
		    	}
				
				// If we didn't find lyrics then we set
				// lyrics to null and continue onto
				// the next page
				if (!foundLyrics) 
				{
					// Also covers pages of 40 characters or fewer, so onPostExecute sees null when
					// no page matched.
					lyrics = null;
				}
			}				
		}
		
		@Override
		protected Void doInBackground(Integer ... params)
		{ 
			try
			{		   				
				// Uses the task's own copy of the video, not the fetcher's current one.
				searchBing(video);					
			}
			catch(Exception ex)
			{
				lyrics = null;
			}
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{	
			// Runs on the UI thread before the background search starts, showing a placeholder
			// while it runs.
			String html = String.format(CSS, "<br><br>Searching for lyrics");
			webView.loadData(html, "text/html; charset=UTF-8", "utf-8");					 
		}		
		
		@Override
		protected void onPostExecute(Void v)
		{	
			// The literal string "null" is treated the same as no result.
			if (lyrics == null || lyrics.equals("null"))
	    	{
				String html = String.format(CSS, STRING_DIDNT_FIND_LYRICS);
				webView.loadData(html, "text/html; charset=UTF-8", "UTF-8");
	    	}
	    	else
	    	{		    		
	    		lyrics = String.format("<br><br>%s<br><br>", lyrics);
				String html = String.format(CSS, lyrics);
				webView.loadData(html, "text/html; charset=UTF-8", "UTF-8");
				// Caches the finished page, so the next load of this video skips the search; an
				// existing cache file is left as it is.
				LyricsCache.cacheLyrics(video, html);
	    	}
		}
	}
}
