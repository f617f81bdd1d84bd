/*
 * Plays a queue of songs with a single MediaPlayer and reports every change to a StateCallback,
 * which the browser service turns into session state and a notification. playFromListPosition
 * fills the queue from MusicManager when the list changes. Then playFromPosition resets the
 * player, loads the song's URI, publishes title, artist and cover art, and prepares
 * asynchronously. onPrepared starts playback and republishes the metadata with the duration. When
 * a song ends, the completion listener picks the next one by repeat mode. currentSong is the queue
 * index of the loaded song, or -1 when nothing is loaded or the queue was replaced.
 */
package com.brameria.mplayer.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import com.brameria.mplayer.R;
import com.brameria.mplayer.model.MusicManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayManager implements PlayControl {
    /**
     * Repeat modes compared by the completion listener and next(); setRepeatMode stores whatever
     * int it is given.
     */
    public static int REPEAT_MODE_SINGLE_CYCLE = 0;
    public static int REPEAT_MODE_LIST_CYCLE = 1;
    public static int REPEAT_MODE_RANDOM = 2;
    /**
     * Extras key for the queue position that the service reads in onPlayFromMediaId.
     */
    public static String SONG_POSITION = "song_position";
    private int repeatMode;
    private MediaPlayer mediaPlayer;
    private Context context;
    private List<MediaSessionCompat.QueueItem> playQueue;
    private int currentSong = -1;
    private MusicManager musicManager;
    private String currentListNameOrId;
    private StateCallback stateCallback;
    /**
     * Metadata of the current song without a duration; onPrepared copies it and adds the duration.
     */
    private MediaMetadataCompat metadata;

    MediaPlayer.OnCompletionListener playerCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // STOPPED is reported first. If repeatMode matches none of the three constants,
            // playback stays stopped.
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            if (repeatMode == REPEAT_MODE_LIST_CYCLE) {
                next();
            } else if (repeatMode == REPEAT_MODE_SINGLE_CYCLE) {
                // currentSong equals the argument, so playFromPosition only calls start(). A
                // MediaPlayer in the completed state plays from the beginning again.
                playFromPosition(currentSong);
            } else if (repeatMode == REPEAT_MODE_RANDOM) {
                playRandom();
            }
        }
    };

    public PlayManager(Context context, MusicManager musicManager, StateCallback stateCallback) {
        this.context = context;
        this.musicManager = musicManager;
        this.stateCallback = stateCallback;
        this.playQueue = new ArrayList<>();
        mediaPlayer = new MediaPlayer();
        // Runs when prepareAsync finishes; only then can start() begin a newly loaded song.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                // The duration is known only once the player is prepared.
                stateCallback.onMetaDataChange(new MediaMetadataCompat.Builder(metadata)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
                        .build());
            }
        });

        mediaPlayer.setOnCompletionListener(playerCompletionListener);
        // Runs during construction, so the callback receives STATE_NONE before any queue exists.
        // The service uses that state to skip the notification.
        stateCallback.onStateChange(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY)
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1)
                .build());
        setRepeatMode(REPEAT_MODE_LIST_CYCLE);
    }

    @Override
    public void play() {
        if(!mediaPlayer.isPlaying()){
            mediaPlayer.start();
            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void pause() {
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void playOrPause() {
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }else{
            mediaPlayer.start();
            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void next() {
        // Random mode ignores the queue order. Otherwise it advances and wraps: with three songs
        // and currentSong 2, 3 is not less than 3, so position 0 plays; from -1 the first song
        // plays.
        if (repeatMode == REPEAT_MODE_RANDOM) {
            playRandom();
            return;
        } else {
            if (currentSong + 1 < playQueue.size()) {
                playFromPosition(currentSong + 1);
            } else {
                playFromPosition(0);
            }
        }
    }

    @Override
    public void previous() {
        // Wraps backward: from index 0, or from -1 when nothing is loaded, the last song in the
        // queue plays.
        if (currentSong - 1 >= 0) {
            playFromPosition(currentSong - 1);
        } else {
            playFromPosition(playQueue.size() - 1);
        }
    }

    @Override
    public void playRandom() {
        Random random = new Random();
        // The queue must be non-empty, because nextInt rejects a bound of 0. The current song can
        // be picked again.
        playFromPosition(random.nextInt(playQueue.size()));
    }

    @Override
    public void playFromId(int mediaId) {
        int index = -1;
        for (int i = 0, len = playQueue.size(); i < len; i++) {
            // Compares the id's decimal string with each item's media id. The first match plays,
            // and no match does nothing.
            if (playQueue.get(i).getDescription().getMediaId().equals(String.valueOf(mediaId))) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            playFromPosition(index);
        }
    }

    @Override
    public void playFromPosition(int position) {
        // Same index: resumes the loaded song without reloading it.
        if (currentSong == position) {
            mediaPlayer.start();
            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            return;
        }
        MediaSessionCompat.QueueItem queueItem = playQueue.get(position);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, queueItem.getDescription().getMediaUri());
            mediaPlayer.prepareAsync();
            // currentSong changes only after setDataSource succeeds. An IOException leaves the
            // player reset, so currentSong becomes -1 and the next play loads again.
            currentSong = position;
            MediaDescriptionCompat description = queueItem.getDescription();
            // Records the song in the play history. The media id must be a number; a
            // NumberFormatException here is not caught by the IOException handler.
            musicManager.addSongHistory(Integer.parseInt(description.getMediaId()));
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A second reader opens the same URI just to get the embedded cover image.
            retriever.setDataSource(context, description.getMediaUri());
            byte[] art = retriever.getEmbeddedPicture();
            retriever.release();
            Drawable drawable = context.getDrawable(R.drawable.ic_album_grey);
            Bitmap bitmap;
            // Decodes the embedded cover if there is one. Otherwise it draws the placeholder at
            // its intrinsic size, using ARGB_8888 when the drawable isn't opaque, so transparency
            // is kept, and RGB_565 when it is.
            if (art != null) {
                bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
            } else {
                // No embedded cover: render the placeholder drawable into a bitmap
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        drawable.getOpacity() != PixelFormat.OPAQUE ?
                                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.draw(canvas);
            }
            // Title and subtitle must be non-null, since toString is called on them; the subtitle
            // is stored as the artist.
            metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, description.getSubtitle().toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle().toString())
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                    .build();
            stateCallback.onMetaDataChange(metadata);
            // Reported as PLAYING while the player is still preparing; onPrepared reports PLAYING
            // again once playback really starts.
            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        } catch (IOException e) {
            e.printStackTrace();
            currentSong = -1;
            Toast.makeText(context, "播放出错！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void playFromListPosition(String listNameOrId, int position) {
        // The queue is rebuilt on first use and when a different list is asked for. It is always
        // rebuilt for the history list, because each playFromPosition adds to the history and so
        // changes that list.
        if (currentListNameOrId == null
                || !currentListNameOrId.equals(listNameOrId)
                || currentListNameOrId.equals(MusicManager.HISTORY_LIST)) {
            currentListNameOrId = listNameOrId;
            if (listNameOrId.equals(MusicManager.LOCAL_SONG_LIST)) {
                // The MusicManager results are cast to ArrayList, so these methods must return
                // that type.
                setQueue((ArrayList<MediaBrowserCompat.MediaItem>) musicManager.getLocalSong(), listNameOrId);
            } else if (listNameOrId.equals(MusicManager.HISTORY_LIST)) {
                setQueue((ArrayList<MediaBrowserCompat.MediaItem>) musicManager.getHistorySong(), listNameOrId);
            } else {
                // Any name other than the two fixed lists is taken as a numeric song-list id.
                int id = Integer.parseInt(listNameOrId);
                setQueue((ArrayList<MediaBrowserCompat.MediaItem>) musicManager.getListFromSongList(id), listNameOrId);
            }
        }
        // Called even when the queue was kept. After a rebuild currentSong is -1, so the song
        // loads anew.
        playFromPosition(position);
    }

    @Override
    public void addQueue(List<MediaSessionCompat.QueueItem> queueItemList) {
        this.playQueue.addAll(queueItemList);
    }

    @Override
    public void addItem(MediaDescriptionCompat description) {
        // The id is the queue size before adding, for example 4 for a queue of four items, which
        // is the new item's index.
        MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(description, playQueue.size());
        playQueue.add(item);
    }

    @Override
    public void removeItem(MediaDescriptionCompat description) {
        for (int i = 0; i < playQueue.size(); i++) {
            // Removes only the first item with a matching media id; currentSong is left unchanged.
            if (playQueue.get(i).getDescription().getMediaId().equals(description.getMediaId())) {
                playQueue.remove(i);
                break;
            }
        }
    }

    @Override
    public int getSize() {
        return playQueue.size();
    }

    @Override
    public void setQueue(List<MediaSessionCompat.QueueItem> queueItemList, String listNameOrId) {
        this.playQueue.clear();
        // The caller's list object becomes the queue itself, so later addItem calls change it.
        // currentSong is reset, as in the other overload, so the next play loads the new item.
        currentSong = -1;
        this.playQueue = queueItemList;
        this.currentListNameOrId = listNameOrId;
    }

    @Override
    public void setQueue(ArrayList<MediaBrowserCompat.MediaItem> mediaItemList, String listNameOrId) {
        int i = 0;
        playQueue.clear();
        currentSong = -1;
        for (MediaBrowserCompat.MediaItem item : mediaItemList) {
            // Ids count up from 0, so each item's id equals its index, the value onSkipToQueueItem
            // uses as a position.
            playQueue.add(new MediaSessionCompat.QueueItem(item.getDescription(), i++));
        }
        this.currentListNameOrId = listNameOrId;
    }

    void setPlaybackState(int state) {
        // The position is read from the player at the moment of the call; the playback speed is
        // always reported as 1.
        stateCallback.onStateChange(new PlaybackStateCompat.Builder()
                .setState(state, mediaPlayer.getCurrentPosition(), 1)
                .build());
    }

    void setPlaybackState(int state, int position) {
        stateCallback.onStateChange(new PlaybackStateCompat.Builder()
                .setState(state, position, 1)
                .build());
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        // Reported so that the session mirrors the mode. The service passes the session's repeat
        // value in unchanged.
        stateCallback.onRepeatModeChange(repeatMode);
    }

    @Override
    public void seekTo(int pos) {
        // Positions at or beyond the duration are ignored, with no state report.
        if(pos< mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(pos);
            // The reported state keeps whether the player was playing or paused and carries the
            // requested position rather than one read back from the player.
            if(!mediaPlayer.isPlaying()){
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED,pos);
            }else{
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING,pos);
            }
        }
    }

    /**
     * Frees the player once the service is destroyed.
     */
    public void release() {
        mediaPlayer.release();
    }

    /**
     * Implemented by the browser service. Calls arrive from inside the PlayManager constructor, so
     * the callback must be ready for them before PlayManager is built.
     */
    public interface StateCallback {
        void onStateChange(PlaybackStateCompat playbackState);

        void onMetaDataChange(MediaMetadataCompat mediaMetadataCompat);

        void onRepeatModeChange(int repeatMode);
    }
}
