/*
 * Serializable holder for a playlist entry's title, link, author, counter and update text; id,
 * thumbnail and url start null.
 */
package com.belnoro.model;

import java.io.Serializable;

public class playListsVideos implements Serializable {

	public playListsVideos(String title, String link, String author, String counter , String updated){
		this.title = title;
		this.link = link;
		this.author = author;
		this.counter = counter;
		this.updated = updated;
	}
	public String title,link,author,updated,id,counter;
	public String m_ThumbnilUrl;
	public String m_Url;
}
