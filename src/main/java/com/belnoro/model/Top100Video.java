/*
 * Serializable record for one ranked chart video. One constructor takes a title, genre, thumbnail
 * and rank; the other takes a title, link, genre and thumbnail and also derives the video id from
 * the link. IsFavorite looks the id up in FavoriteManager on every call.
 */
package com.belnoro.model;

import com.belnoro.playback.FavoriteManager;
import com.belnoro.playtube2.ActivityFavorite;

import java.io.Serializable;

public class Top100Video implements Serializable {
	private static final long serialVersionUID = 1L;
	public int m_Rank = 0;
	public String m_Title;
	public String m_Artist;
	public String m_Genre;
	public String m_Url;
	private boolean m_IsFavorite = false;
	public String m_ThumbnilUrl;
	private boolean isCached = false;
	public Top100Video(String title, String genre, String thumbnilUrl,int rank){
		this.title = title;
		this.m_Genre = genre;
		this.m_Rank = rank;
		try {
			// Splitting on "-" uses the first two parts, so "Song - Singer" gives title "Song" and
			// artist "Singer". With no dash, index 1 throws, and the whole title is kept with an
			// empty artist.
			String[] seperated = this.title.split("-");
			this.m_Title  = seperated[0].trim();
			this.m_Artist = seperated[1].trim();
		} catch (Exception e) {
			this.m_Title  = title;
			this.m_Artist = "";
		}
		this.m_ThumbnilUrl = thumbnilUrl;
	}
	public Top100Video(String title, String link, String genre, String thumbnilUrl){
		this.title = title;
		// The shuffle placeholder title skips parsing, which leaves link, id, thumbnail and genre
		// null.
		if(!title.equals(ActivityFavorite.shuffleTitle)){
			try {
				String[] seperated = this.title.split("-");
				this.m_Title  = seperated[0].trim();
				this.m_Artist = seperated[1].trim();
			} catch (Exception e) {
				this.m_Title  = title;
				this.m_Artist = "";
			}
			this.link = link;
			this.id = getUrlID(link);
			this.m_ThumbnilUrl = thumbnilUrl;
			this.m_Genre = genre;
		}
	}
	public String id,title,link,author,duration,viewCounter;
	
	private String getUrlID(String link) {
		String[] tokens = link.split("/");
		String myId = tokens[3];
		tokens = myId.split("=");
		myId = tokens[1];
		myId = myId.replace("&amp;feature", "");
		return myId;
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
	
	public boolean IsFavorite(){
        boolean ans = false;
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

	public void SetFavorite(boolean favorite){
		m_IsFavorite = favorite;
	}

}
