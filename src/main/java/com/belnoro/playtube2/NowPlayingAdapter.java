/*
 * Fills the now-playing list, where each row shows a number, title and duration. The row at
 * currentPosition is highlighted in blue and shows either a progress bar or its number in front.
 * Rows are recycled through a holder kept in the view's tag. Other rows are drawn white when their
 * video is cached and grey otherwise.
 */
package com.belnoro.playtube2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnoro.model.YoutubeVideo;

import java.util.ArrayList;

public class NowPlayingAdapter extends BaseAdapter 
	{

	private Activity activity;
	private ArrayList<YoutubeVideo> videos;
	private LayoutInflater inflater = null;
	/**
	 * Static, so the flag is shared by every adapter instance and outlives any one adapter;
	 * setShowProgress writes this shared value.
	 */
	public static boolean showProgress = false;
	/**
	 * Index of the highlighted row. getView compares it with each position, so a change shows only
	 * after the list is redrawn.
	 */
	public int currentPosition = 0;
	
	public void setShowProgress(boolean show)
	{
		showProgress = show;
	}
	
	 public static class NowPlayingRowHolder
	    {
	        private TextView title;
	        private TextView time;
	        private TextView number;
	        private ProgressBar progress;
	    }
	 
	
	public NowPlayingAdapter(Activity activity, ArrayList<YoutubeVideo> videos, int playingPosition)
		{
			try
				{
				this.videos = videos;
				this.activity = activity;
				inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				currentPosition = playingPosition;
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
			catch(Exception e) { }
		return 0;
		}

	/**
	 * Returns the position itself rather than the video.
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
			View rowView = null;
			NowPlayingRowHolder holder;
		    
			try
				{
		        // A new row is inflated and its child views are cached in a holder; a recycled row
		        // reuses the holder from its tag.
		        if(convertView == null)
		        	{
		            
		        		rowView = inflater.inflate(R.layout.row_nowplaying, null);
		            
		        		holder = new NowPlayingRowHolder();
		        		holder.title = (TextView)rowView.findViewById(R.id.TextViewTitle); //title
		        		holder.time = (TextView)rowView.findViewById(R.id.TextViewTime); //time 
		        		holder.number = (TextView)rowView.findViewById(R.id.TextViewNumber); //position
		        		holder.progress = (ProgressBar)rowView.findViewById(R.id.progressBarRowNowPlaying);
		            
		        		rowView.setTag(holder);
		        	} 
		        else 
		        	{
		        		holder = (NowPlayingRowHolder) convertView.getTag();
		        		rowView = convertView;
		        	}
				
		       // A null entry leaves whatever a recycled row showed before.
		       YoutubeVideo video = videos.get(position);
		                
		       if(video != null)
		    	   {
		    	   		holder.title.setText(videos.get(position).GetTitle());
		    	   		holder.time.setText(videos.get(position).duration);
		    	   		holder.number.setText(String.valueOf(position + 1) + ".");
		    	   		
		    	   		// Every visibility and color is set on each call, because a recycled row
		    	   		// may still carry the current-row state from another position.
		    	   		holder.progress.setVisibility(View.GONE);
		    	   		
		    	   		if (position == currentPosition)//status playing
		    	   			{
		    	   				// false shows the progress bar in place of the number; true shows
		    	   				// the number without the bar.
		    	   				if(showProgress == false)//show progress indicator
		    	   					{
				    	   				holder.progress.setVisibility(View.VISIBLE);
				    	   				holder.number.setVisibility(View.GONE);	    	   				
		    	   					}
		    	   				else//show track number
		    	   					{
				    	   				holder.progress.setVisibility(View.GONE);
				    	   				holder.number.setVisibility(View.VISIBLE);	    	   				
		    	   					}
		    	   				
		    	   				holder.title.setTextColor(Color.parseColor("#007aff"));
			    	   			holder.number.setTextColor(Color.parseColor("#007aff"));
			    	   			holder.time.setTextColor(Color.parseColor("#007aff"));			    	   				
		    	   			}
		    	   		else//other rows
		    	   			{
			    	   			// Restores the number, which may have been hidden while this
			    	   			// recycled row was the current one.
			    	   			holder.number.setVisibility(View.VISIBLE);
		    	   				
		    	   				if(video.GetCached())
		    	   					{
			    	   					holder.title.setTextColor(Color.parseColor("#ffffff"));
						    	   		holder.number.setTextColor(Color.parseColor("#ffffff"));
						    	   		holder.time.setTextColor(Color.parseColor("#ffffff"));
		    	   					}
		    	   				else
		    	   					{
		    	   						holder.title.setTextColor(Color.parseColor("#bbbbbb"));
						    	   		holder.number.setTextColor(Color.parseColor("#bbbbbb"));
						    	   		holder.time.setTextColor(Color.parseColor("#bbbbbb"));	
		    	   					}
		    	   				
		    	   			}			    	   		
		    	   		
		    	   	}
				}
		    catch(Exception e)
		    	{
		    		// Any exception returns null instead of a row.
		    		rowView = null;
		    	}

		return rowView;
		}
	}
