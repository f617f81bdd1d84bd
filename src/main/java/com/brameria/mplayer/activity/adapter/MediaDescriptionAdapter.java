/*
 * Binds MediaDescriptionCompat items to list rows inflated from the layout passed to the
 * constructor, putting the title in songItemTitle and the subtitle in songItemArtist. New rows get
 * a ViewHolder stored as their tag, and recycled rows reuse it.
 */
package com.brameria.mplayer.activity.adapter;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brameria.mplayer.R;

import java.util.List;

public class MediaDescriptionAdapter extends ArrayAdapter<MediaDescriptionCompat> {

    /**
     * Caches a row's two text views so that a recycled row needs no new findViewById calls.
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

    public MediaDescriptionAdapter(Context context, int textViewResourceId, List<MediaDescriptionCompat> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    public MediaDescriptionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaDescriptionCompat description = getItem(position);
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
        // String.valueOf turns a null title or subtitle into the text "null".
        String title = String.valueOf(description.getTitle());
        String artist = String.valueOf(description.getSubtitle());
        viewHolder.title.setText(title);
        viewHolder.artist.setText(artist);
        return view;
    }
}
