/*
 * Binds SongList objects to list rows inflated from the layout passed to the constructor, showing
 * each list's name in songListItemTitle. Rows are recycled through a one-field ViewHolder kept as
 * the view's tag.
 */
package com.brameria.mplayer.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brameria.mplayer.R;
import com.brameria.mplayer.model.SongList;

public class SongListAdapter extends ArrayAdapter<SongList> {

    /**
     * Caches a row's single title view so that a recycled row needs no new findViewById call.
     */
    static class ViewHolder {
        TextView title;

        ViewHolder(TextView title) {
            this.title = title;
        }
    }

    /**
     * The resource passed as textViewResourceId is inflated as the whole row layout.
     */
    private int resourceId;

    public SongListAdapter(Context context, int textViewResourceId, SongList[] objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    public SongListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongList songList = getItem(position);
        View view;
        ViewHolder viewHolder;
        // A null convertView means a new row; otherwise the view is a recycled row that already
        // carries the holder set as its tag.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder(view.findViewById(R.id.songListItemTitle));
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }
        // String.valueOf shows a null name as "null".
        String title = String.valueOf(songList.getSongListName());
        viewHolder.title.setText(title);
        return view;
    }


}
