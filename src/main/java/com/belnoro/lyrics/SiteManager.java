/*
 * Keeps one shared list of LyricsSite definitions, refreshing it from a remote version XML
 * whenever a newer sites file is published. getInstance creates the DB folder and calls refresh
 * once. refresh fetches the remote version and link, and compares the version with the stored
 * VERSION_SITES preference. When the local copy is behind, it downloads Sites.txt and records the
 * new version, then it always reloads the list. loadSites parses either the downloaded Sites.txt
 * or the bundled sites resource into LyricsSite objects. All state is static, so appContext and
 * dbDirectory must be set through getInstance before any other method runs.
 */
package com.belnoro.lyrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.belnoro.playtube2.R;
import com.belnoro.utlis.Base642;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SiteManager {
	/**
	 * Replaced by loadSites only after a whole parse succeeds, so a failed parse leaves the
	 * previous list in place.
	 */
	private static ArrayList<LyricsSite> sites = new ArrayList<LyricsSite>();
	private static File dbDirectory;
	public static String UPDATE_DB = "http://203.0.113.10/apps/LyricsFinderLocalService/version.xml";
	/**
	 * remoteVersion is set by fetchVersionInfo and persisted by saveVersion; localVersion holds
	 * the stored VERSION_SITES value read in isLocalVersionCurrent.
	 */
	private static int remoteVersion = 0, localVersion = 0;
	/**
	 * Sites file URL taken from the version XML; while it is empty, downloadSites requests
	 * nothing.
	 */
	private static String downloadLink = "";
	private static SiteManager instance;
	private static Context appContext;
	
	/**
	 * Only the first call's Context is kept and only the first call refreshes, running up to two
	 * blocking HTTP requests with 2-second timeouts on the calling thread; later calls return the
	 * same instance whatever ctx they pass.
	 */
	public static SiteManager getInstance(Context ctx)
	{
		if( instance == null )
		{
			instance = new SiteManager();
			appContext = ctx;
			// Lives under the app's private files directory, so the downloaded file ends up at
			// files/DB/Sites.txt.
			dbDirectory = new File(ctx.getFilesDir(), "DB");
			
			if( !dbDirectory.exists() )
				dbDirectory.mkdirs();
			
			refresh();
		}
		
		return instance;
	}
	
	/**
	 * Returns true only when a newer sites file was downloaded and its version saved. loadSites
	 * runs on every path, so a failed fetch or download still yields a list from the old file or
	 * the bundled resource.
	 */
	public static boolean refresh()
	{
		boolean update = false;
		
		if( fetchVersionInfo() )
		{
			if( !isLocalVersionCurrent() )
			{
				if( downloadSites() )
				{
					update = true;
					// The version is stored only after the file write succeeded, so a failed
					// download is retried on the next refresh.
					saveVersion();
				}
			}
		}		
		
		 loadSites();
		
		return update;
	}
	
	/**
	 * Persists remoteVersion, which is only meaningful after a successful fetchVersionInfo; write
	 * errors are swallowed.
	 */
	public static void saveVersion()
	{
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			Editor editor = preferences.edit();
	        editor.putInt("VERSION_SITES", remoteVersion);
	        editor.commit();
	        }
	        catch(Exception ex) 
	        {
	        	
	        }
	}
	
	/**
	 * Each site element's searchurl is Base642-decoded and required, so a missing one aborts the
	 * whole load; the other fields are optional and default to an empty regex or null arrays. On
	 * any failure, VERSION_SITES is reset to 0 and the method calls itself again, which then reads
	 * the bundled resource.
	 */
	private static void loadSites()
	{
		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			
			String siteString = "";
			ArrayList<LyricsSite> tempSites = new ArrayList<LyricsSite>();
			
			// The downloaded file is used only when a version has been saved; version 0 (never
			// updated, or reset after a failed parse) forces the bundled copy.
			if( preferences.getInt("VERSION_SITES", 0) > 0 && ( new File(dbDirectory, "Sites.txt").exists() ) )
			{
				File sitesFile = new File(dbDirectory, "Sites.txt");
								
				InputStream is = new FileInputStream(sitesFile);
			    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf8"), is.available());
			    char[] buffer = new char[is.available()];
			    int length = 0, count;
			    // Reads until the buffer is full or read returns -1; only the first length chars
			    // are kept, because multibyte UTF-8 decodes to fewer chars than bytes.
			    while( length < buffer.length && ( count = reader.read(buffer, length, buffer.length - length) ) > 0 )
			    	length += count;
			    reader.close();
			    
			    siteString = new String(buffer, 0, length);
			}
			else
			{
				// No downloaded sites yet, so read the bundled sites resource
				BufferedReader reader = new BufferedReader(new InputStreamReader(appContext.getResources().openRawResource(R.raw.sites)));
				StringBuilder builder = new StringBuilder();	
	    
				while( true )
				{
					String line = reader.readLine();
									
					if( line == null )
						break;
	    	
					// readLine drops line breaks, so text split across lines of the bundled XML is
					// joined without any separator.
					builder.append(line);
				}	    
				reader.close();
				
				siteString = new String(builder);
			}
	    	
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    	InputSource inputSource = new InputSource();
	    	inputSource.setCharacterStream(new java.io.StringReader(siteString));
	    	Document document = builder.parse(inputSource);
	    	
	    	NodeList siteNodes = document.getElementsByTagName( "site" );
	    	
	    	for ( int i = 0; i <  siteNodes.getLength(); i++ )
	    	{
	    		Node siteNode = siteNodes.item(i);
	    		
	    		if ( siteNode.getNodeType() == Node.ELEMENT_NODE )
	    		{
	    			Element siteElement = (Element) siteNode;
	    			String searchUrl, regexToRemoveFromLyrics, stringToReplaceWithBr = null, croppingRegex, noResultStrings;
	    			String[] croppingRegexTemp1 = null, noResultStringsTemp = null;
	  	    		
	    			// The item(0) chain throws if searchurl is missing or empty, and that
	    			// exception escapes to the outer catch, failing the whole load.
	    			byte[] tempByteArray = Base642.decode(siteElement.getElementsByTagName("searchurl").item(0).getChildNodes().item(0).getNodeValue().trim() );
					searchUrl = new String(tempByteArray);
					
					try
	    			{
						// A missing element gives an empty regex; a value that Base642 cannot
						// decode is kept as the raw text.
						regexToRemoveFromLyrics = siteElement.getElementsByTagName("regexToRemoveFromLyrics").item(0).getChildNodes().item(0).getNodeValue().trim();
						
						try
						{
							tempByteArray = Base642.decode( regexToRemoveFromLyrics );
							regexToRemoveFromLyrics = new String(tempByteArray);
						}
						catch(Exception e)
						{}		
	    			}
	    			catch(Exception ex)
	    			{
	    				regexToRemoveFromLyrics = "";
	    			}
					
					try
					{
						// Stays null when the element is missing or cannot be decoded; it is not
						// passed to LyricsSite.
						tempByteArray = Base642.decode(siteElement.getElementsByTagName("stringToReplaceWithBr").item(0).getChildNodes().item(0).getNodeValue().trim() );
						stringToReplaceWithBr = new String(tempByteArray);
					}
					catch( Exception e )
					{}
					
					try
	    			{
						tempByteArray = Base642.decode( siteElement.getElementsByTagName("croppingRegex").item(0).getChildNodes().item(0).getNodeValue().trim() );
		    			croppingRegex = new String(tempByteArray);
		    			
		    	        try
		    	        {
		    	        	// Several cropping patterns share one value, separated by @GGGG@. For
		    	        	// example, "a(?<lyrics>.*?)b@GGGG@ c" becomes ["a(.+?)b", "c"], with
		    	        	// the named group swapped for an unnamed group that needs at least one
		    	        	// character.
		    	        	croppingRegexTemp1 = croppingRegex.split("@GGGG@");
		    	        	
		    	        	try
		    	        	{
		    	        		for( int j = 0; j < croppingRegexTemp1.length; j ++ )
								{
									try {
										croppingRegexTemp1[j] = croppingRegexTemp1[j].replace("(?<lyrics>.*?)", "(.+?)");
										croppingRegexTemp1[j] = croppingRegexTemp1[j].trim();
									}
									catch(Exception e)
									{
										
									}
								}		    	        		
		    	        	}
		    	        	catch(Exception ex)
		    	        	{
		    	        		
		    	        	}
		    	        }
		    	        catch(Exception ex)
		    	        {
		    	        	
		    	        }
	    			}
	    			catch( Exception e )
	    			{}
					
					
					try
	    			{
						tempByteArray = Base642.decode( siteElement.getElementsByTagName("noResultStrings").item(0).getChildNodes().item(0).getNodeValue().trim() );
		    			noResultStrings = new String(tempByteArray);
		    			
		    			// Same @GGGG@ split and trim as the cropping patterns; a missing element
		    			// leaves the array null.
		    			noResultStringsTemp = noResultStrings.split("@GGGG@");
		    			
		    			try
		    			{
		    				for(int j = 0; j < noResultStringsTemp.length; j++){
		    				noResultStringsTemp[j] = noResultStringsTemp[j].trim();
		    				}
		    			}
		    			catch(Exception ex)
		    			{
		    				
		    			}
	    			}
	    			catch( Exception e )
	    			{
	    			}
		    		
	    			LyricsSite lyricsSite = new LyricsSite(searchUrl, regexToRemoveFromLyrics, noResultStringsTemp, croppingRegexTemp1);
	    			tempSites.add(lyricsSite);
	    			lyricsSite.reset();
	    		}
	    	}
	    	
	    	// Reached only when every site parsed, so the list is swapped in a single step.
	    	sites.clear();
	    	sites = (ArrayList<LyricsSite>) tempSites.clone();
		}
		catch(Exception ex)
		{
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
				Editor editor = preferences.edit();
		        // Version 0 makes the retry read the bundled resource, and it makes the next
		        // refresh treat the local copy as outdated.
		        editor.putInt("VERSION_SITES", 0);
		        editor.commit();	      
		        
		        loadSites();
			}
			catch(Exception alsoEx)
			{
			}
		}
    }
	
	/**
	 * Downloads the version XML with 2-second connect and read timeouts, then reads
	 * LyricsFinder/Version as an int and LyricsFinder/link as the download URL. Returns true only
	 * on HTTP 200 with both values read. If the link element is missing, remoteVersion has already
	 * been updated, yet the method returns false.
	 */
	private static boolean fetchVersionInfo()
	{
		boolean found = false;
		
		try {
			HttpGet request = new HttpGet(UPDATE_DB);
			HttpParams httpParams = new BasicHttpParams();
	        
			HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
			HttpConnectionParams.setSoTimeout(httpParams, 2000);
			
			HttpClient client = new DefaultHttpClient(httpParams);
			BasicHttpResponse response = (BasicHttpResponse) client.execute(request);
					
			if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) 
			{
				String data = EntityUtils.toString(response.getEntity());
			    		    
			    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		    	InputSource inputSource = new InputSource();
		    	inputSource.setCharacterStream(new java.io.StringReader(data));
		    	Document document = builder.parse(inputSource);
		    	
		    	Element lyricsFinderElement = ((Element)document.getElementsByTagName("LyricsFinder").item(0));
		    	
		    	String versionString = lyricsFinderElement.getElementsByTagName("Version").item(0).getChildNodes().item(0).getNodeValue().trim();
		    	remoteVersion = Integer.parseInt(versionString);
		    	downloadLink = lyricsFinderElement.getElementsByTagName("link").item(0).getChildNodes().item(0).getNodeValue().trim();
		    	
		    	found = true;
			}		
			else
			{
				found = false;
			}
			client.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {			
			
		}
	    catch (Exception e) {			
				
		}
		
		return found;
	}
	
	
	/**
	 * Returns false when no version is stored, Sites.txt is missing, or the stored version is
	 * lower. For example, stored 3 with remote 5 is outdated, while stored 5 with remote 5 or 4 is
	 * current.
	 */
	private static boolean isLocalVersionCurrent()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		boolean isCurrent = true;
		
		try {
			localVersion = preferences.getInt("VERSION_SITES", 0);
			
			// No stored version or sites file yet
			if( localVersion == 0 || !new File(dbDirectory, "Sites.txt").exists() )
				return false;
			
	        if( localVersion < remoteVersion )
	        {
	        	isCurrent = false;
	        }
        }
        catch(Exception ex) 
        {
        	isCurrent = false;
        }
		
		return isCurrent;
	}
	
	/**
	 * Writes the whole response body as UTF-8 to DB/Sites.txt, replacing any earlier file, and
	 * returns true only if the write completed.
	 */
	private static boolean downloadSites()
	{
		boolean updated = false;
		
		try {
			// Checking if there is download link
			if( downloadLink != null && !downloadLink.equals("") )
			{
				HttpGet request = new HttpGet(downloadLink);
				HttpParams httpParams = new BasicHttpParams();
				
				HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
				HttpConnectionParams.setSoTimeout(httpParams, 2000);
				
				HttpClient client = new DefaultHttpClient(httpParams);
				BasicHttpResponse response = (BasicHttpResponse) client.execute(request);
						
				if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) 
				{
					String data = EntityUtils.toString(response.getEntity());
				    
					// Checking if the directory exists. If not, create it
					if( !dbDirectory.exists() )
						dbDirectory.mkdirs();
					
					FileOutputStream fo = new FileOutputStream(new File(dbDirectory, "Sites.txt"));
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fo, "utf8"), data.length());
					
					try
					{
						writer.write(data);
						updated = true;
					}
					finally
					{
						writer.close();
					}
				}
				client.getConnectionManager().shutdown();
			}
		}
		catch(Exception ex)
		{
			updated = false;
		}
		
		return updated;
	}
	
	/**
	 * Returns the live static list; a later refresh replaces the reference, so callers keep
	 * whatever list they already hold.
	 */
	public ArrayList<LyricsSite> getSites()
	{
		return sites;
	}
}
