/*
 * Binds MediaBrowserCompat.MediaItem entries to list rows inflated from the layout passed to the
 * constructor, and SongListActivity fills it with the children of a subscribed song list. Each row
 * shows the item's description title and subtitle, and recycled rows reuse the ViewHolder stored
 * as their tag.
 */
package com.brameria.mplayer.activity.adapter;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brameria.mplayer.R;

import java.util.List;

public class MediaItemAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> {

    /**
     * Caches a row's title and artist text views so that a recycled row needs no new findViewById
     * calls.
     */
    static class ViewHolder {
        TextView title;
        TextView artist;

        ViewHolder(TextView title, TextView artist) {
            this.title = title;
            this.artist = artist;
        }
    }

    /**
     * The resource passed as textViewResourceId is inflated as the whole row layout, not used as a
     * single text view.
     */
    private int resourceId;

    public MediaItemAdapter(Context context, int textViewResourceId, List<MediaBrowserCompat.MediaItem> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    public MediaItemAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaBrowserCompat.MediaItem song = getItem(position);
        View view;
        ViewHolder viewHolder;
        // A null convertView means a new row; otherwise the view is a recycled row that already
        // carries the holder set as its tag.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder(view.findViewById(R.id.songItemTitle),
                    view.findViewById(R.id.songItemArtist));
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // The text comes from the item's description; String.valueOf shows a null title or
        // subtitle as "null".
        String title = String.valueOf(song.getDescription().getTitle());
        String artist = String.valueOf(song.getDescription().getSubtitle());
        viewHolder.title.setText(title);
        viewHolder.artist.setText(artist);
        return view;
    }
}
