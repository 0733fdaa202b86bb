/*
 * Fills search and playlist lists with two kinds of rows. A row becomes a shuffle card when its
 * video's title equals the shuffle marker title; the card shows the song count and total duration.
 * Every other entry becomes a normal card with title, author, duration, formatted view count, a
 * cached label and a thumbnail loaded through ImageLoader. Entries marked as ads, by id "SHOW_ADS"
 * or by image URL "ad", hide the video details. Each getView call inflates a fresh row, and any
 * exception while building it returns null.
 */
package com.belnoro.playtube2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnoro.model.YoutubeVideo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

	public static class SearchRowHolder {
		private TextView title;
		private TextView author;
		private TextView duration;
		private TextView viewCount;
		private TextView cachedLabel;
		private TextView viewsLabel;
		private ImageView thumbnail;

	}

	private ListActivity activity;
	private ArrayList<YoutubeVideo> videos;
	/**
	 * Created per adapter from the application context, so each adapter has its own memory cache
	 * and loader thread.
	 */
	public ImageLoader imageLoader;

	private LayoutInflater inflater = null;

	/**
	 * Groups the integer part with the locale's separator and keeps up to two decimals; for
	 * example 1234567 becomes "1,234,567" in an English locale.
	 */
	NumberFormat viewCountFormat = new DecimalFormat("###,###,###,###,###,###.##");
	
	public boolean shuffleMode = false;
	public boolean selectMode = false;

	public SearchAdapter(ListActivity activity, ArrayList<YoutubeVideo> videos) {
		try {
			this.videos = videos;
			this.activity = activity;
			this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.imageLoader = new ImageLoader(this.activity.getApplicationContext());
		} catch (Exception e) {
		}
	}

	public YoutubeVideo getVideo(int position) {
		return videos.get(position);
	}
	
	/**
	 * Removes the first entry equal to the given video and redraws the list.
	 */
	public void removeVideo(YoutubeVideo video)
		{
			videos.remove(video);
			notifyDataSetChanged();
		}
	
	public void insertVideo(YoutubeVideo video, int pos)
		{
			videos.add(pos, video);
			notifyDataSetChanged();
		}
	
	/**
	 * Appends without notifying the list, so nothing is redrawn until notifyDataSetChanged is
	 * called.
	 */
	public void addVideos(ArrayList<YoutubeVideo> others) {

		for (YoutubeVideo video : others) {
			videos.add(video);
		}

	}

	/**
	 * Scales by the horizontal screen dpi over the 160 dpi baseline: at an xdpi of 320, 10 dp
	 * becomes 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	
	/**
	 * Adds up the first and second colon-separated fields of every duration, skipping shuffle and
	 * ad entries and any duration that fails to parse, and carries into the first field when the
	 * second passes 59. Example: "3:45" and "4:30" give 3 and 45, then 7 and 75, carried to 8 and
	 * 15, and the result is "8:15".
	 */
	public String computeTotalDuration(ArrayList<YoutubeVideo> videos)//uses shuffleTitle as id to reference shuffle or advertisement data (fake data)
		{
			int totalDurationHours = 0;
			int totalDuration = 0;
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
											// Only the first two fields are read, so a duration
											// with three fields contributes only its first two.
											totalDurationHours += Integer.valueOf(separated[0]);
											totalDuration += Integer.valueOf(separated[1]);
											
											if(totalDuration > 59)
												{
													totalDurationHours++;
													totalDuration = totalDuration - 60;
												}
										}
									catch(Exception e)
										{
											e.printStackTrace();
										}
								}
						}
				}
			
			// Pads the second field to two digits, so 8 and 5 become "8:05"; an empty list gives
			// "0:00".
			if(totalDuration < 10)
				return String.valueOf(totalDurationHours) + ":0" + String.valueOf(totalDuration);
			else
				return String.valueOf(totalDurationHours) + ":" + String.valueOf(totalDuration);
	}

	@Override
	public int getCount() {

		try {

			return videos != null ? videos.size() : 0;

		} catch (Exception e) {

		}

		return 0;

	}

	@Override
	public Object getItem(int position) {

		return getVideo(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		
		try
			{
				// A row is a shuffle card when its title equals the shuffle marker title,
				// otherwise a normal card. convertView is never reused, so each call inflates a
				// new row.
				if(videos.get(position).GetTitle().equals(ActivityHistory.shuffleTitle))//shuffle card
					{
						v = inflater.inflate(R.layout.row_shuffle, null);
						
						SearchRowHolder holder = new SearchRowHolder();
						holder.viewCount = (TextView)v.findViewById(R.id.shuffle_songs_count);
						
						int songsCount = 0;
						
						try
							{
								// The count starts at the list size and drops once for each
								// shuffle or ad entry, so a list of 12 holding one shuffle entry
								// and one ad entry reports 10.
								songsCount = videos.size();
								for(YoutubeVideo video : videos)
									{
										if(video.GetTitle().equals(ActivityFavorite.shuffleTitle) || video.GetTitle().equals(ActivityFavorite.adTitle))
											songsCount--;
									}
								
							}
						catch(Exception e)
							{
								e.printStackTrace();
								songsCount = 0;
							}
						
						
						holder.viewCount.setText(String.valueOf(songsCount) + " " + this.activity.getString(R.string.shuffle_count_songs));
							
							//estimate shuffle duration
							
							String durationShuffle = this.computeTotalDuration(videos);
							holder.duration = (TextView)v.findViewById(R.id.shuffle_songs_time);
							holder.duration.setText(durationShuffle + " " + this.activity.getString(R.string.shuffle_time_songs));
						
					}
				else//normal card
					{
						v = inflater.inflate(R.layout.row_search, null);
						
						//default row
						SearchRowHolder holder = new SearchRowHolder();
						
						holder.title = (TextView)v.findViewById(R.id.toptext); // title
						holder.author = (TextView)v.findViewById(R.id.bottmtext); // author
						holder.duration = (TextView)v.findViewById(R.id.durationtext); // duration
						holder.viewCount = (TextView)v.findViewById(R.id.textViewViewCounter);
						holder.viewsLabel = (TextView)v.findViewById(R.id.textViewView);
						holder.thumbnail = (ImageView)v.findViewById(R.id.icon_fav); // thumb image
						TextView textViewCached = (TextView)v.findViewById(R.id.textViewCached);
											
						v.setTag(holder);
						
						YoutubeVideo video = videos.get(position);
						
						if(video != null)
							{
								// An entry with a null id keeps the inflated layout's default
								// contents.
								if(video.id != null)
									{
										holder.title.setText(videos.get(position).GetTitle());
										holder.author.setText(videos.get(position).GetAuthor());
										holder.duration.setText(videos.get(position).duration);
										try
											{
												// A view count that parses as a number is shown
												// formatted; anything else, such as an empty string,
												// throws and is shown as given.
												holder.viewCount.setText(viewCountFormat.format(Double.valueOf(videos.get(position).viewCounter)));
											}
										catch(Exception e)
											{
												holder.viewCount.setText(videos.get(position).viewCounter);
											}
										
										
										// An entry with id "SHOW_ADS" hides the author, duration,
										// count and label but keeps their space, since INVISIBLE
										// views still take part in layout.
										if(videos.get(position).id.equals("SHOW_ADS"))
											{
												holder.author.setVisibility(View.INVISIBLE);
												holder.duration.setVisibility(View.INVISIBLE);
												holder.viewCount.setVisibility(View.INVISIBLE);
												holder.viewsLabel.setVisibility(View.INVISIBLE);
											}
										else
											{
												holder.author.setVisibility(View.VISIBLE);
												holder.duration.setVisibility(View.VISIBLE);
												holder.viewCount.setVisibility(View.VISIBLE);
												holder.viewsLabel.setVisibility(View.VISIBLE);
											}
										
										textViewCached = (TextView)v.findViewById(R.id.textViewCached);
										holder.cachedLabel = textViewCached;
										holder.cachedLabel.setVisibility(View.GONE);
										
										// The cached label is shown only for cached videos.
										if(videos.get(position).GetCached() == false)
											{
												holder.cachedLabel.setVisibility(View.GONE);
												holder.cachedLabel = textViewCached;
											}
										else
											{
												holder.cachedLabel.setVisibility(View.VISIBLE);
												holder.cachedLabel = textViewCached;
											}
										
										// ImageLoader compares this tag with the URL when a load
										// finishes, so the tag has to be set before displayImage.
										holder.thumbnail.setTag(videos.get(position).GetImageUrl());
										
										
										
										// The "views" label is hidden when there is no count for
										// it to follow.
										if(video.viewCounter.equals("") || video.viewCounter.equals("SHOW_ADS"))
									    	{
									    		holder.viewsLabel.setVisibility(View.INVISIBLE);
									    	}
									    else
									    	{
									    		holder.viewsLabel.setVisibility(View.VISIBLE);
									    	}
										
										// An image URL of "ad" marks an advertising row: every
										// view but the title is removed from layout and no
										// thumbnail is loaded.
										if(videos.get(position).GetImageUrl().equals("ad"))//it is an advertising row
											{
												holder.thumbnail.setImageDrawable(null);
												holder.viewsLabel.setVisibility(View.GONE);
												holder.author.setVisibility(View.GONE);
												holder.duration.setVisibility(View.GONE);
												
												// With the thumbnail gone, a left padding of 92 plus
												// 10 dp places the title.
												holder.title.setPadding(dpToPx(92) + dpToPx(10), dpToPx(5), 0, dpToPx(5));
												
												holder.thumbnail.setVisibility(View.GONE);
												holder.viewCount.setVisibility(View.GONE);
												holder.viewsLabel.setVisibility(View.GONE);
												
												holder.title.setGravity(Gravity.CENTER_VERTICAL);
												holder.title.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
											}
										else
											imageLoader.displayImage(videos.get(position).GetImageUrl(), activity, holder.thumbnail);
									}
							}
							
						
						
					}
			}	
		catch(Exception ex)
			{
				ex.printStackTrace();
				v = null;
			}
		return v;
	}
}
