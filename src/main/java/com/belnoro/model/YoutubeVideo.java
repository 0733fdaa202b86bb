/*
 * Serializable record for a video row, also used for placeholder rows: a "more" entry, an ad entry
 * and the shuffle entry. The constructors accept different shapes of input and take the id from a
 * watch link, a channel id or a fallback value. One constructor builds a default thumbnail address
 * from the id and keeps duration as text or formats it from seconds. IsFavorite checks
 * FavoriteManager by id on every call.
 */
package com.belnoro.model;

import com.belnoro.playback.FavoriteManager;
import com.belnoro.playtube2.ActivityFavorite;

import java.io.Serializable;

public class YoutubeVideo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String m_Url;
	public String m_ThumbnilUrl;
	public String viewCounter="";
	public boolean isTop100 = false;
	private boolean isCached = false;
	private boolean m_IsFavorite;
	public String counter;
	public String channelId;
	public String updated;
	/**
	 * Only the "more_UNIQUE" title gets an id here, equal to the title; any other title leaves id
	 * null.
	 */
	public YoutubeVideo(String title, String thumbnilUrl, boolean istop100){
		this.title = title;
		this.m_ThumbnilUrl = thumbnilUrl;
		this.isTop100 = istop100;
		if (this.title.equals("more_UNIQUE")) {
			this.id = "more_UNIQUE";
		}
	}
	public YoutubeVideo(String title, String link, String author, String counter , String updated, String thumbnilUrl){
		this.title = title;
		this.link = link;
		this.author = author;
		this.counter = counter;
		this.updated = updated;
		this.m_ThumbnilUrl = thumbnilUrl;
		// A link that does not split into the expected pieces makes the title serve as the id.
		try {
			this.id = getUrlID(link);
		} catch (Exception e) {
			this.id = title;
		}
	}
	
	public YoutubeVideo(String title, String link, String author, String counter , String updated, String thumbnilUrl,String viewCounter,String ChannelId){
		this.title = title;
		this.link = link;
		this.author = author;
		this.counter = counter;
		this.updated = updated;
		this.m_ThumbnilUrl = thumbnilUrl;
		this.viewCounter = viewCounter;
		this.channelId = ChannelId;
		// The id is the passed channel id, not one parsed from the link.
		try {
			this.id = ChannelId;
		} catch (Exception e) {
			this.id = title;
		}
	}
	
	public YoutubeVideo(String title, String link, String author, String duration ,String viewCounter){
		// These three titles build placeholder rows with empty link, author and counter, marked by
		// a keyword in the thumbnail field. For shuffle and ad, the id comes from the link
		// argument or, if that cannot be parsed, from the viewCounter argument. The more row's id
		// is its marker.
		if(title.equals("Watch Video Ad") || title.equals("more_UNIQUE") || title.equals(ActivityFavorite.shuffleTitle)){
			if (title.equals(ActivityFavorite.shuffleTitle)) {
		        this.title = title;
		        this.link = "";
		        this.author = "";
		        this.viewCounter = "";
		        this.m_ThumbnilUrl = "shuffle";
				try {
					this.id = getUrlID(link);
				} catch (Exception e) {
					this.id = viewCounter;
				}
			}
			else if (title.equals("Watch Video Ad")){
		        this.title = title;
		        this.link = "";
		        this.author = "";
		        this.viewCounter = "";
		        this.m_ThumbnilUrl = "ad";
				try {
					this.id = getUrlID(link);
				} catch (Exception e) {
					this.id = viewCounter;
				}
			}
			else if(title.equals("more_UNIQUE")){
				this.title = "more_UNIQUE";
		        this.link = "";
		        this.author = "";
		        this.viewCounter = "";
		        this.m_ThumbnilUrl = "more_UNIQUE";
				try {
					this.id = this.m_ThumbnilUrl;
				} catch (Exception e) {
					this.id = title;
				}
			}
		}
		else{
		    this.title = title;
	        this.link = link;
	        this.author = author;
	        this.viewCounter = viewCounter;
	        // Text containing ":" is taken as already formatted. Anything else is read as whole
	        // seconds, and unparsable text leaves duration null.
	        if(duration.contains(":"))
	        	this.duration = duration;
	        else{
				try {
					setDurationFromSeconds(Integer.valueOf(duration));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
			try {
				this.id = getUrlID(link);
				// The thumbnail address is built from the parsed id. On failure, the id falls back
				// to the viewCounter argument and the thumbnail to the author argument.
				this.m_ThumbnilUrl = String.format("http://i.ytimg.com/vi/%s/3.jpg",this.id);
			} catch (Exception e) {
				this.id = viewCounter;
				this.m_ThumbnilUrl = author;
			}
		}
	}
	public String title,link,author,duration,id;
	
	private String getUrlID(String link) {
		String[] tokens = link.split("/");
		String myId = tokens[3];
		tokens = myId.split("=");
		myId = tokens[1];
		myId = myId.replace("&amp;feature", "");
		return myId;
	}
	
	private String getUrlIDforChannel(String link) {
		String[] tokens = link.split("/");
		String myId = tokens[3];
		tokens = myId.split("=");
		myId = tokens[1];
		myId = myId.replace("&amp;feature", "");
		return myId;
	}
	
	private void setDurationFromSeconds(int seconds) {
		// Hours wrap at 24, and the millisecond product fits an int only up to 2147483 seconds.
		// Example: 3725 gives 1 h 2 m 5 s, formatted "01:02:05"; 65 gives "01:05".
		int milliseconds = seconds * 1000;
		int second = (milliseconds / 1000) % 60;
		int minute = (milliseconds / (1000 * 60)) % 60;
		int hour = (milliseconds / (1000 * 60 * 60)) % 24;
		if(hour>0){
			// Minutes and seconds below 10 get a literal leading zero, hours use %02d, and without
			// hours the string is minutes:seconds.
			if(second<10){
				if(minute<10){
					duration = String.format("%02d:0%d:0%d", hour,minute,second);
				}
				else{
					duration = String.format("%02d:%d:0%d", hour,minute,second);
				}
			}
			else{
				if(minute<10){
					duration = String.format("%02d:0%d:%d", hour,minute,second);
				}
				else{
					duration = String.format("%02d:%d:%d", hour,minute,second);
				}
			}
		}
		else{
			if(second<10){
				if(minute<10){
					duration = String.format("0%d:0%d", minute,second);
				}
				else{
					duration = String.format("%d:0%d", minute,second);
				}
			}
			else{
				if(minute<10){
					duration = String.format("0%d:%d", minute,second);
				}
				else{
					duration = String.format("%d:%d", minute,second);
				}
			}
		}
	}
	
	public String GetAuthor() {
		return author;
	}
	public boolean GetCached() {
		return isCached;
	}
	public String GetId() {
		return id;
	}
	public String GetImageUrl(){
		return m_ThumbnilUrl;
	}
	public String GetTitle(){
		return title;
	}
	
	public String getChannelId() {
		return channelId;
	}
	
	public String getCounter() {
		return counter;
	}
	
	
	public String getUpdated() {
		return updated;
	}
	
	public String getViewCounter() {
		return viewCounter;
	}
	
	
		public boolean IsFavorite(){
	        boolean ans = false;
	        // Linear scan of the favorites list comparing ids; the first match returns true.
	        for (YoutubeVideo youtubeVideo : FavoriteManager.getInstance().getFavorites()) {
	            if(youtubeVideo.id.equals(id)){
	                ans = true;
	                break;
	            }
	        }
	        return ans;
		}	
	public void SetCached(boolean cached){
		isCached = cached;
	}
	
	public void SetCurrentMovieUrl(String url){
		m_Url = url;
	}
	
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}
	public void SetFavorite(boolean favorite){
		m_IsFavorite = favorite;
	}
	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public void setViewCounter(String viewCounter) {
		this.viewCounter = viewCounter;
	}
}
