/*
 * Feeds a list view with one row per YoutubeVideo, each built from the row_search_playlists
 * layout. getView inflates a row only when no recycled view is handed in. It caches the row's
 * child views in a ViewHolder stored as the row's tag. It then fills in the title, author, video
 * count and update text, adds a formatted view count for channel lists, and passes the thumbnail
 * URL to ImageLoader. The adapter keeps the list it was given, so addVideos and outside changes to
 * that list alter what getCount and getView report.
 */
package com.belnoro.playtube2;

import android.app.Activity;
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

public class VideoListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * This is the list passed to the constructor, held by reference and not copied.
     */
    private ArrayList<YoutubeVideo> videos;
    /**
     * Only CHANNELS changes the output: it turns on the view-count line in getView.
     */
    private ActivitySearch.SortMode listType;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    /**
     * Groups digits by thousands and keeps at most two decimals; for example, 1234567 becomes
     * 1,234,567 and 1234.5 becomes 1,234.5.
     */
    NumberFormat numberFormat = new DecimalFormat("###,###,###,###,###,###.##");

    /**
     * Any exception during setup is printed and swallowed, which can leave inflater or imageLoader
     * null.
     */
    public VideoListAdapter(Activity activity, ArrayList<YoutubeVideo> videos,ActivitySearch.SortMode listType) {
        try{
            this.videos = videos;
            this.activity = activity;
            this.listType = listType;
            inflater = (LayoutInflater)activity.getSystemService(ListActivity.LAYOUT_INFLATER_SERVICE);
            imageLoader=new ImageLoader(activity.getApplicationContext());
        }catch(Exception e){e.printStackTrace();}
    }
    public VideoListAdapter(ListActivity activity, ArrayList<YoutubeVideo> videos,ActivitySearch.SortMode listType) {
        try{
            this.videos = videos;
            this.activity = activity;
            this.listType = listType;
            inflater =
                    (LayoutInflater)activity.getSystemService
                            (ListActivity.LAYOUT_INFLATER_SERVICE);
            imageLoader=new ImageLoader(activity.getApplicationContext());
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Backs getItem. There is no range check, so a position outside the list throws
     * IndexOutOfBoundsException from ArrayList.
     */
    public YoutubeVideo getVideo(int i){ return videos.get(i);}

    /**
     * Appends in order to the same list the adapter reads, so the new items are counted from the
     * next getCount.
     */
    public void addVideos(ArrayList<YoutubeVideo> newVideos){
        for (YoutubeVideo v : newVideos){
            videos.add(v);
        }
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        int size = 0;
        try{
            if (videos != null)
                size = videos.size();
        }catch(Exception e){}
        return size;
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not tied to a video and shift when the list
        // changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View vi = convertView;
        final ViewHolder holder;
        try{
            // A recycled row brings its ViewHolder back through its tag; only a missing row gets
            // new views and lookups.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.row_search_playlists, null);
                holder = new ViewHolder();
                holder.titleText = (TextView) vi.findViewById(R.id.toptext);
                holder.authorText = (TextView) vi.findViewById(R.id.textViewView);
                holder.counterText = (TextView) vi.findViewById(R.id.video_counter_text);
                holder.updatedText = (TextView) vi.findViewById(R.id.updatedtext);
                holder.viewsText = (TextView) vi.findViewById(R.id.bottmtext);
                holder.iconView = (ImageView) vi.findViewById(R.id.icon_fav);

                vi.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)vi.getTag();
            }

            // A null entry gets the row back without any binding.
            if (videos.get(position) == null) return vi;



            String url = videos.get(position).GetImageUrl();
            holder.titleText.setText(videos.get(position).GetTitle());
            holder.authorText.setText(videos.get(position).GetAuthor());
            holder.counterText.setText(videos.get(position).getCounter() + " Videos");
            holder.updatedText.setText(videos.get(position).getUpdated());
            holder.titleText.setText(videos.get(position).GetTitle());
            // The icon's tag carries the URL of the image meant for this row.
            holder.iconView.setTag(videos.get(position).GetImageUrl());
            try{
                // Example: a view counter of "1500000" shows as "Views: 1,500,000". A value that
                // Double.valueOf cannot parse lands in the catch and shows "Views: ".
                if (this.listType == ActivitySearch.SortMode.CHANNELS)
               holder.viewsText.setText("Views: " + numberFormat.format(Double.valueOf(videos.get(position).getViewCounter())));
            }catch(Exception e){e.printStackTrace(); holder.viewsText.setText("Views: ");}
            imageLoader.displayImage(url,activity,holder.iconView);

        }catch(Exception e){e.printStackTrace(); vi = null;}

        return vi;
    }




    class ViewHolder{
        private TextView titleText;
        private TextView authorText;
        private TextView counterText;
        private TextView updatedText;
        private TextView viewsText;
        private ImageView iconView;
    }
}
