/*
 * Turns a list of videos into rows, inflating a new row on every getView call rather than reusing
 * convertView. An entry titled with the shuffle marker becomes a shuffle card with a song count
 * and total play time. Any other entry becomes a row with title, author, duration, the raw view
 * count, a cached label and a thumbnail loaded through ImageLoader. removeVideo and insertVideo
 * redraw the list themselves, while addVideos leaves that to the caller.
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

import com.belnoro.model.YoutubeVideo;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter 
	{

	/**
	 * Built in the constructor from the application context; each adapter owns its own loader
	 * thread and memory cache.
	 */
	public ImageLoader imageLoader;
	private Activity activity;
	private ArrayList<YoutubeVideo> videos;
	private LayoutInflater inflater = null;
	
	 public static class VideoRowHolder 
	    {
	        private TextView title;
	        private TextView author;
	        private TextView duration;
	        private TextView viewCount;
	        private TextView cachedLabel;
	        private ImageView thumbnail;
	        private TextView viewsLabel;
	    }
	 
	 
	 
	public VideoAdapter(Activity activity, ArrayList<YoutubeVideo> videos)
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
	
	public YoutubeVideo getVideo(int position)
		{
			return videos.get(position);
		}
	
	/**
	 * Adds up durations read as minutes:seconds, skipping shuffle and ad entries and any duration
	 * that fails to parse, and carries into minutes when seconds pass 59. Example: "3:45" and
	 * "4:30" give 3 and 45, then 7 and 75, carried to 8 and 15, and the result is "8:15".
	 */
	public String computeTotalDuration(ArrayList<YoutubeVideo> videos)
		{
			int totalMinutes = 0;
			int totalSeconds = 0;
			String[] separated;
			
			for(int i = 0; i < videos.size(); i++)//cycle through all videos and estimate duration and check for advertisement
				{
					if(!videos.get(i).GetTitle().equals(ActivityHistory.shuffleTitle) 
							&& !videos.get(i).GetTitle().equals(ActivityHistory.adTitle))
						{
							if(videos.get(i).duration != null)
								{
									try
										{
											separated = videos.get(i).duration.split(":");
											// Seconds are parsed first, so a bad seconds field
											// throws before the minutes are added and the whole
											// entry is skipped.
											int seconds = Integer.valueOf(separated[1]);
											totalMinutes += Integer.valueOf(separated[0]);
											totalSeconds += seconds;
											
											if(totalSeconds > 59)
												{
													totalMinutes++;
													totalSeconds = totalSeconds - 60;
												}
										}
									catch(Exception e)
										{
											e.printStackTrace();
										}
								}
						}
				}
			
			// Seconds are zero-padded, so 8 minutes 5 seconds becomes "8:05"; an empty list gives
			// "0:00".
			if(totalSeconds < 10)
				return String.valueOf(totalMinutes) + ":0" + String.valueOf(totalSeconds);
			else
				return String.valueOf(totalMinutes) + ":" + String.valueOf(totalSeconds);
	}
	 
	/**
	 * Removes the first entry equal to the video and redraws the list.
	 */
	public void removeVideo(YoutubeVideo video)
		{
			videos.remove(video);
			notifyDataSetChanged();
		}
	
	/**
	 * Inserts at pos and shifts later entries down; pos must lie between 0 and the list size, or
	 * add throws.
	 */
	public void insertVideo(YoutubeVideo video, int pos)
		{
			videos.add(pos, video);
			notifyDataSetChanged();
		}
	
	/**
	 * Appends a page of videos in order. The caller calls notifyDataSetChanged afterwards.
	 */
	public void addVideos(ArrayList<YoutubeVideo> newVideos)
		{
			videos.addAll(newVideos);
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
	 * Returns the video itself, while getItemId returns only the position.
	 */
	public Object getItem(int position)
		{
			return getVideo(position);
		}
	
	public long getItemId(int position)
		{
			return position;
		}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View vi = null;
			VideoRowHolder holder;
			
			try
				{
				
				    
					YoutubeVideo video = videos.get(position);
					
					if(video != null)
						{
							// An entry whose title equals the shuffle marker title renders as a
							// shuffle card; every other entry renders as a video row.
							if(video.GetTitle().equals(ActivityFavorite.shuffleTitle))//shuffle row
								{
									vi = inflater.inflate(R.layout.row_shuffle, null);
									
									holder = new VideoRowHolder();
									holder.viewCount = (TextView)vi.findViewById(R.id.shuffle_songs_count);
									
									int songsCount = 0;
									
									try
										{
											// Assumes the list holds exactly one shuffle entry and
											// leaves it and any ad entry out of the count.
											songsCount = videos.size() - 1;
											for (YoutubeVideo entry : videos)
												if (entry.GetTitle().equals(ActivityHistory.adTitle))
													songsCount--;
											
										}
									catch(Exception e)
										{
											e.printStackTrace();
										}
									
									
									holder.viewCount.setText(String.valueOf(songsCount) + " " + activity.getString(R.string.shuffle_count_songs));
									
									//estimate shuffle duration
									try
										{
											String durationShuffle = computeTotalDuration(videos);
											holder.duration = (TextView)vi.findViewById(R.id.shuffle_songs_time);
											holder.duration.setText(durationShuffle + " " + activity.getString(R.string.shuffle_time_songs));
										}
									catch(Exception e)
										{
											holder.duration.setVisibility(View.INVISIBLE);
										}
								}
							else
								{
									// convertView is ignored and a new row is inflated on each
									// call.
									vi = inflater.inflate(R.layout.row_search, null);
									
									//default row
									holder = new VideoRowHolder();
									
									holder.title = (TextView)vi.findViewById(R.id.toptext); // title
									holder.author = (TextView)vi.findViewById(R.id.bottmtext); // author
									holder.duration = (TextView)vi.findViewById(R.id.durationtext); // duration
									holder.viewCount = (TextView)vi.findViewById(R.id.textViewViewCounter);
									holder.viewsLabel = (TextView)vi.findViewById(R.id.textViewView);
									holder.thumbnail = (ImageView)vi.findViewById(R.id.icon_fav); // thumb image
									TextView textViewCached = (TextView)vi.findViewById(R.id.textViewCached);
									

									vi.setTag(holder);
									holder.title.setText(videos.get(position).GetTitle());
									holder.author.setText(videos.get(position).GetAuthor());
									holder.duration.setText(videos.get(position).duration);
									// The raw count string is shown without number formatting.
									holder.viewCount.setText(videos.get(position).viewCounter);
									holder.cachedLabel = textViewCached;
									holder.cachedLabel.setVisibility(View.GONE);
									
									// With no view count, the "views" label is hidden but keeps
									// its space.
									if(video.viewCounter.equalsIgnoreCase(""))
								    	{
								    		holder.viewsLabel.setVisibility(View.INVISIBLE);
								    	}
								    else
								    	{
								    		holder.viewsLabel.setVisibility(View.VISIBLE);
								    	}
									
									
									if(videos.get(position).GetCached() == false)
										{
											holder.cachedLabel.setVisibility(View.GONE);
										}
									else
										{
											holder.cachedLabel.setVisibility(View.VISIBLE);
										}
									
									// The loader checks this tag before setting the bitmap, so it
									// must equal the URL before displayImage runs.
									holder.thumbnail.setTag(videos.get(position).GetImageUrl());
									
									imageLoader.displayImage(videos.get(position).GetImageUrl(), activity, holder.thumbnail);
								}
						}
				}
            catch(Exception exception)
            {
            	// Any failure returns null instead of a row.
            	exception.printStackTrace();
				vi = null;
            }
		
			return vi;
		}
	}
