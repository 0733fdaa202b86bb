/*
 * Holds one promoted app entry as name, description, link, image and package strings; the
 * constructor leaves description empty.
 */
package com.belnoro.model;

public class CellAds {
	public String m_Name = "";
	public String m_Desc = "";
	public String m_Url = "";
	public String m_Img = "";
	public String m_Pkg = "";
	
	public CellAds(String name,String url,String img,String pkg) {
		this.m_Name = name;
		this.m_Url  = url;
		this.m_Img  = img;
		this.m_Pkg  = pkg;
	}
}
