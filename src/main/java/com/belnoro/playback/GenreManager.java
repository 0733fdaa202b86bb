/*
 * Builds the static genre list for the device's country from bundled XML resources. getInstance
 * stores the Context, picks a country code from LocationInfo, and loads the genres once.
 * loadGenres maps that code to a country name through the xmlfile resource. It then opens the raw
 * resource whose field name equals that country name and collects every Genre element, putting a
 * TOP 100 entry first. countryName and countryCode are public and keep the values that were
 * finally used.
 */
package com.belnoro.playback;

import android.content.Context;
import android.os.Environment;

import com.belnoro.model.Genre;
import com.belnoro.model.LocationInfo;
import com.belnoro.playtube2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GenreManager {
	private static GenreManager instance;
	/**
	 * Defaults for unsupported countries; with code us, the xmlfile lookup is skipped and the name
	 * stays usa.
	 */
	public static String countryName = "usa", countryCode = "us";
	private static final String COUNTRY = "usa";
	private static final String CC = "us";
	private static Context context;
	private static String historyFileName = "history.dat";
	private static File dataDirectory = new File(Environment.getExternalStorageDirectory()+"/PlayTube");
	private static ArrayList<Genre> genres = new ArrayList<Genre>();
	
	
	/**
	 * Reads a static int field by name through reflection. For example, getResourceId("usa", ctx,
	 * R.raw.class) returns the value of R.raw.usa, and -1 is returned when no such field exists.
	 */
	public static int getResourceId(String pVariableName, Context context, Class<?> pClass) {
		
		int resourceId = -1;
	    try {
	        Field field = pClass.getDeclaredField(pVariableName);
	        resourceId = field.getInt(field);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    return resourceId;
	}
	
	public static GenreManager getInstance( Context ctx )
	{
		if( instance == null )
		{
			context = ctx;
			instance = new GenreManager();
			detectCountry();
			loadGenres();
		}
		
		return instance;
	}
	
	/**
	 * The phone's code is accepted only if it appears in the list, compared ignoring case, and is
	 * stored exactly as LocationInfo gave it; any other code gives us, and an exception leaves the
	 * current code.
	 */
	private static void detectCountry() {
		try {			
			boolean isFound = false;
			String countryCodePhone = LocationInfo.getInstance(context.getApplicationContext()).country_code;
			String countryCodes[] = {"ar", "au", "at", "be", 
								   "bo", "bn", "br", "bg", 
								   "kh", "cr", "cy", "cz",
								   "dk", "do", "ec", "sv",
								   "ee", "fr", "fi", "de",
								   "gr", "hn", "hk", "hu",
								   "ie", "it", "lv", "lt",
								   "lu", "nl", "nz", "ni",
								   "no", "pa", "py", "pe",
								   "pl", "ph", "pt", "ro",
								   "sg", "sk", "si", "es",
								   "lk", "se", "ch", "tw",
								   "th", "us", "ve", "vn", 
								   "gb", "gp", "mx", "gt",
								   "il", "us"};
		
			for( int i = 0; i < countryCodes.length; i ++ ) {
				if( countryCodePhone.equalsIgnoreCase(countryCodes[i]) ) {
					
					isFound = true;
					break;
				}			
			}
		
			if( isFound == true ) {
				countryCode = countryCodePhone;
			}
			else {
				countryCode = CC;
			}
		} catch(Exception ex) {}
	}
	
	private synchronized static void loadGenres() { 
		try	{
			
			// The comparison is case-sensitive, so a code such as "US" still goes through the
			// xmlfile lookup.
			if( !countryCode.equals(CC) ) {
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.xmlfile)));
		    	StringBuilder builder = new StringBuilder();	    
		    	String xmlFileData = "";
		    	
		    	while( true ) {
		    		String line = reader.readLine();
									
		    		if( line == null ) {
		    			reader.close();
		    			xmlFileData = builder.toString();
		    			
		    			DocumentBuilder xmlBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		    			InputSource xmlInputSource = new InputSource();
		    			xmlInputSource.setCharacterStream(new java.io.StringReader(xmlFileData));
		    			Document xmlDocument = xmlBuilder.parse(xmlInputSource);
		    			
		    			NodeList xmlCountries = xmlDocument.getElementsByTagName( "country" );
		    	    	
		    	    	for ( int j = 0; j <  xmlCountries.getLength(); j ++ )
		    	    	{
		    	    		Node country = xmlCountries.item(j);
		    	    		
		    	    		if ( country.getNodeType() == Node.ELEMENT_NODE )
		    	    		{
		    	    			Element countryElement = (Element) country;
		    	    			String countryCodeTemp, countryNameTemp;
		    	    			
		    	    			countryCodeTemp = countryElement.getElementsByTagName("code").item(0).getChildNodes().item(0).getNodeValue().trim();
		    	    			countryNameTemp = countryElement.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue().trim();
		    	    			
		    	    			// The first exact code match sets the name, lowercased with spaces
		    	    			// removed, so "New Zealand" becomes "newzealand" to match a raw
		    	    			// resource field name; with no match, countryName keeps its
		    	    			// previous value.
		    	    			if( countryCodeTemp.equals(countryCode) ) {
		    	    				countryName = countryNameTemp.toLowerCase().replace(" ", "");
		    	    				break;
		    	    			}
		    	    		}
		    	    	}    			
		    			
		    			break;
		    		}
	    	
		    		builder.append(line);
		    	}
				
			}
						
	    	// An unknown name gives id -1, and openRawResource then throws; the outer catch
	    	// swallows that, leaving the list empty.
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(getResourceId(countryName, context, R.raw.class))));
	    	StringBuilder builder = new StringBuilder();
	    	String xmlFileData = builder.toString();
	    	
	    	while( true )
	    	{
	    		String line = reader.readLine();
								
	    		if( line == null ) {
	    			
	    			reader.close();
	    			xmlFileData = builder.toString();
	    			try {
	    				// &#39; becomes @g@ before & is replaced, so the later replacement cannot
	    				// split it; the parser then sees no entity references, and names get ' and
	    				// & back afterwards.
	    				xmlFileData = xmlFileData.replaceAll("&#39;", "@g@");
	    			} catch(Exception ex) {}
	    			try {
	    				xmlFileData = xmlFileData.replaceAll("&", "@gg@");
	    			} catch(Exception ex) {}
	    			
	    	    	DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    	    	InputSource inputSource = new InputSource();
	    	    	inputSource.setCharacterStream(new java.io.StringReader(xmlFileData));
	    	    	Document document = documentBuilder.parse(inputSource);	    	    	
	    	    	NodeList genreNodes = document.getElementsByTagName("Genre");
	    	    	
	    	    	for ( int i = 0; i <  genreNodes.getLength(); i ++ )
	    	    	{
	    	    		Node genreNode = genreNodes.item(i);
	    	    		
	    	    		if ( genreNode.getNodeType() == Node.ELEMENT_NODE )
	    	    		{
	    	    			Element genreElement = (Element) genreNode;
	    	    			String name, id = null;
	    	    			
	    	    			name = genreElement.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue().trim();
	    	    			id = genreElement.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue().trim();
	    	    			
	    	    			try {
	    	    				name = name.replaceAll("@g@", "'");
	    	    			} catch(Exception ex) {}
	    	    			try {
	    	    				name = name.replaceAll("@gg@", "&");
	    	    			} catch(Exception ex) {}    	    			
	    	    			
	    	    			// Appended to the static list without clearing it; getInstance ensures
	    	    			// the load runs once.
	    	    			genres.add(new Genre(id, name));
	    	    		}
	    	    	}
	    	    	
	    	    	// Inserted at index 0 after parsing, with the fixed id 222222.
	    	    	genres.add(0, new Genre("222222", "TOP 100"));
	    			break;
	    		}
	    	
	    		builder.append(line);	    		
	    	}
	    	    	
		}
		catch(Exception ex) {
			
		}
	}
	
	public ArrayList<Genre> getGenres()
	{
		return genres;
	}
}
