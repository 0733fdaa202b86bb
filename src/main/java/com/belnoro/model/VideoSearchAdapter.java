/*
 * Binds a list of YoutubeVideo items to search-result rows. getView inflates a row and fills in
 * title, author, duration and view count. It then toggles the views label and the cached badge,
 * and asks its ImageLoader to fill the thumbnail.
 */
package com.belnoro.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnoro.playtube2.ImageLoader;
import com.belnoro.playtube2.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class VideoSearchAdapter extends ArrayAdapter<YoutubeVideo> {

	Activity m_Context;
    public ImageLoader m_ListImageLoader;
	ViewHolder holder;
	/**
	 * Points at the caller's list, the same object handed to super, so positions in getView match
	 * the adapter's items.
	 */
	private ArrayList<YoutubeVideo> items = new ArrayList<YoutubeVideo>();
	public class ViewHolder {
		private TextView title;
		private TextView publisher;
		private TextView time;
		private TextView viewCounter;
		private TextView view_title;
		private ImageView image;
		private TextView cached;
	}
	
	public VideoSearchAdapter(Activity context, int resource,
			ArrayList<YoutubeVideo> objects) {
		super(context, resource, objects);
		m_Context = context;
		items = objects;
		m_ListImageLoader = new ImageLoader(context.getApplicationContext());
	}
	
	private static final int TYPE_HINT = 0;
	private static final int TYPE_VIDEO = 1;
	private static final int TYPE_MAX_COUNT = TYPE_VIDEO + 1;
	private TreeSet mSeparatorsSet = new TreeSet();
	
	/**
	 * Positions in mSeparatorsSet report TYPE_VIDEO and all others report TYPE_HINT.
	 */
	@Override
	public int getItemViewType(int position) {
		return mSeparatorsSet.contains(position) ? TYPE_VIDEO : TYPE_HINT;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, matching the two values getItemViewType can return.
		return TYPE_MAX_COUNT;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
	  			// A new row and holder are built on every call, so no text or visibility carries
	  			// over from a recycled convertView.
	  			rowView = inflater.inflate(R.layout.row_search, null);
	  			holder = new ViewHolder();
	  			holder.title = (TextView) rowView.findViewById(R.id.toptext);
	  			holder.publisher = (TextView) rowView.findViewById(R.id.bottmtext);
	  			holder.time = (TextView) rowView.findViewById(R.id.durationtext);
	  		  	holder.viewCounter = (TextView) rowView.findViewById(R.id.textViewViewCounter);
	  		  	holder.view_title = (TextView) rowView.findViewById(R.id.textViewView);
	  			holder.image = (ImageView) rowView.findViewById(R.id.icon_fav);
	  			holder.cached = (TextView) rowView.findViewById(R.id.textViewCached);
	  	
	  			final YoutubeVideo video = items.get(position);
	  			if (video != null) {
	  	        	holder.title.setText(video.GetTitle());
	  	        	holder.publisher.setText(video.GetAuthor());
	  	        	holder.time.setText(video.duration);
	  			  	holder.viewCounter.setText(video.viewCounter);
	  	        	holder.publisher.setVisibility(View.VISIBLE);
	  	        	holder.time.setVisibility(View.VISIBLE);
				  	// The views label is hidden when the counter is null or empty, keeping its
				  	// space, and shown otherwise.
				  	if(video.viewCounter!=null){
				  		if(video.viewCounter.equalsIgnoreCase("")){
				  			holder.view_title.setVisibility(View.INVISIBLE);
				  		}
				  		else{
				  			holder.view_title.setVisibility(View.VISIBLE);
				  		}
				  	}
				  	else{
				  		holder.view_title.setVisibility(View.INVISIBLE);
				  	}

					// The cached badge is removed from layout unless the item reports GetCached as
					// true.
					holder.cached.setVisibility(View.GONE);
					if(!items.get(position).GetCached()){
						holder.cached.setVisibility(View.GONE);
					}
					else{
						holder.cached.setVisibility(View.VISIBLE);
					}
	  	        	// The image view is tagged with the thumbnail address before the loader is
	  	        	// asked to fill it.
	  	        	holder.image.setTag(video.GetImageUrl());
	
	  	        	m_ListImageLoader.displayImage(video.GetImageUrl(), m_Context, holder.image);
	  			}
        return rowView;
	}
}
