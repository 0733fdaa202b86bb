/*
 * Fills a ranked chart list, inflating a fresh row on every getView call. A video whose title
 * equals the shuffle marker becomes a shuffle card that shows only a song count. Every other entry
 * becomes a chart row with title, genre, artist, rank and a thumbnail loaded through ImageLoader.
 * Rank 0 is shown as "*" with an empty genre.
 */
package com.belnoro.playtube2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnoro.model.Top100Video;

import java.util.ArrayList;

public class Top100Adapter extends BaseAdapter 
	{

	/**
	 * Each adapter builds its own ImageLoader from the application context.
	 */
	public ImageLoader imageLoader;
	private Activity activity;
	private ArrayList<Top100Video> videos;
	private LayoutInflater inflater = null;
	
	 public Top100Adapter(Activity activity, ArrayList<Top100Video> videos, boolean showArtistMode)
		{
			try
				{
				this.videos = videos;
				this.activity = activity;
				inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				imageLoader = new ImageLoader(this.activity.getApplicationContext());
				
				}
			catch(Exception e)
				{

				}
		}
	
	public int getCount()
	{
		try
		{
			return (videos!= null)? videos.size(): 0;
		}
		catch(Exception e)
		{

		}
		
		return 0;
	}

	/**
	 * Returns the position itself rather than the chart entry.
	 */
	public Object getItem(int position)
		{
			return position;
		}
	
	public long getItemId(int position)
		{
			return position;
		}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
		{
		View vi = null;
	    
		try
			{
				 Top100Video video = videos.get(position);
				 
				 if(video != null)
				 	{
					 
					 if(video.GetTitle().equals(ActivityFavorite.shuffleTitle))//shuffle row
							{
								vi = inflater.inflate(R.layout.row_shuffle, null);
								
								Top100RowHolder holder = new Top100RowHolder();
								holder.songsCount = (TextView)vi.findViewById(R.id.shuffle_songs_count);
								
								int songsCount = 0;
								
								try
									{
										// Subtracts one for the shuffle entry itself, so a list of
										// 101 entries with one shuffle card reports 100.
										songsCount = videos.size() - 1;
										
									}
								catch(Exception e)
									{
										e.printStackTrace();
									}
								
								
								holder.songsCount.setText(String.valueOf(songsCount) + " " + activity.getString(R.string.shuffle_count_songs));
													
								holder.shuffleTime = (TextView)vi.findViewById(R.id.shuffle_songs_time);
								// The shuffle card hides its time label, since no total duration
								// is computed here.
								holder.shuffleTime.setVisibility(View.INVISIBLE);
							}
						else
							{
					        	vi = inflater.inflate(R.layout.row_top100, null);
					           
					        	Top100RowHolder holder = new Top100RowHolder();
					        	
					        	holder.title = (TextView)vi.findViewById(R.id.toptext); // title
								holder.genre = (TextView)vi.findViewById(R.id.bottmtext); // genre
								holder.artist = (TextView)vi.findViewById(R.id.textViewViewArtist); // artist
								holder.rank = (TextView)vi.findViewById(R.id.textViewRank); // rank
								holder.thumbnail = (ImageView)vi.findViewById(R.id.icon_fav); // thumb image
								
								vi.setTag(holder);
								holder.title.setText(videos.get(position).m_Title);
								holder.genre.setText(videos.get(position).m_Genre);
								holder.artist.setText(videos.get(position).m_Artist);
								// ImageLoader delivers the bitmap only to a view whose tag equals
								// the URL, so the tag is set before displayImage.
								holder.thumbnail.setTag(videos.get(position).GetImageUrl());
								imageLoader.displayImage(videos.get(position).GetImageUrl(), activity, holder.thumbnail);
							
								// Rank 0 marks an unranked entry: "*" replaces the number and the
								// genre set above is cleared.
								if(videos.get(position).m_Rank == 0)
									{
										holder.title.setText(videos.get(position).m_Title);
										holder.rank.setText("*");
										holder.genre.setText("");
									}
								else
									{
										holder.rank.setText(String.valueOf(videos.get(position).m_Rank));
									}
							}	
				 	}
				 		
			}
			
		catch(Exception e)
			{
				// Any exception produces an empty row; a list cannot lay out a null one.
				vi = new View(activity);
			}
		
		return vi;
		}
	
	
	
	 /**
	  * Holds the child views of either row type; only the fields that belong to the inflated
	  * layout are filled.
	  */
	 public static class Top100RowHolder
	    {
	        TextView title;
	        TextView genre;
	        TextView rank;
	        TextView shuffleTime;
	        TextView artist;
	        TextView songsCount;
	        ImageView thumbnail;
	    }
	}
