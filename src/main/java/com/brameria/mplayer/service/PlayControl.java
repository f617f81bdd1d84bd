/*
 * Declares the playback operations that PlayManager implements: transport control, jumping to a
 * queue position or media id, building and editing the play queue, repeat mode and seeking.
 */
package com.brameria.mplayer.service;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

public interface PlayControl {
    void play();
    void pause();
    void playOrPause();
    boolean isPlaying();
    void next();
    void previous();
    void playRandom();
    void playFromId(int mediaId);
    void playFromPosition(int position);
    void playFromListPosition(String listNameOrId, int position);
    void addQueue(List<MediaSessionCompat.QueueItem> queueItemList);
    void addItem(MediaDescriptionCompat description);
    void removeItem(MediaDescriptionCompat description);
    int getSize();
    /**
     * In PlayManager, this overload adopts ready-made queue items, and the next one wraps browse
     * items as queue items numbered from 0. Both remember the list name or id.
     */
    void setQueue(List<MediaSessionCompat.QueueItem> queueItemList, String listNameOrId);
    void setQueue(ArrayList<MediaBrowserCompat.MediaItem> mediaItemList, String listNameOrId);
    void setRepeatMode(int mode);
    void seekTo(int pos);
}
