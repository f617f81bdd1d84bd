/*
 * Serves the app's song lists to media-browser clients and drives playback through a
 * MediaSessionCompat. The session callback turns transport controls, queue commands and
 * media-button key presses into calls on a PlayManager. PlayManager reports back through
 * StateCallback, and those callbacks push state, metadata and repeat mode into the session and
 * rebuild the foreground notification. The notification's buttons send media-button intents that
 * come back through onStartCommand into the same session callback. onCreate must build the session
 * before the PlayManager, because the PlayManager constructor already calls onStateChange and
 * onRepeatModeChange, which use mediaSession.
 */
package com.brameria.mplayer.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.brameria.mplayer.R;
import com.brameria.mplayer.model.MusicManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MusicBrowserService extends MediaBrowserServiceCompat implements PlayManager.StateCallback {
    /**
     * Browse root id. List pages are addressed as this id, a slash, then a list name or a numeric
     * song-list id, as parsed in onLoadChildren.
     */
    final String MEDIA_ROOT_ID = "media_root_id";
    MediaSessionCompat mediaSession;
    /**
     * Last state reported by PlayManager. The play/pause key and the notification read it to
     * choose between playing and pausing.
     */
    PlaybackStateCompat playbackState;
    Context context;
    MusicManager musicManager;
    private PlayManager playManager;
    MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            super.onAddQueueItem(description);
            playManager.addItem(description);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            super.onSkipToQueueItem(id);
            // The queue item id is used directly as a queue index. addItem gives each new item the
            // queue size at the time it is added, so an appended item's id equals the position it
            // was appended at.
            playManager.playFromPosition((int) id);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the press is acted on. Returning false for the release keeps one button press
            // from running the command twice.
            if(keyEvent.getAction() == KeyEvent.ACTION_UP){
                return false;
            }
            Log.e("TAG",String.valueOf(keyEvent.getKeyCode()));
            switch (keyEvent.getKeyCode()){
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    playManager.play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    playManager.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Toggles by the last reported state: only STATE_PAUSED resumes, so any other
                    // state, including STOPPED after a track ends, pauses instead.
                    if(playbackState.getState() == PlaybackStateCompat.STATE_PAUSED){
                        playManager.play();
                    }else{
                        playManager.pause();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    playManager.next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    playManager.previous();
                    break;
                default:
                    // Other keys, such as the headset hook or the notification's stop, are left to
                    // the default handling.
                    return false;
            }
            // Returning true marks the key as consumed, so the default session handling does not
            // act on it again.
            return true;
        }

        @Override
        public void onPlay() {
            playManager.play();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            playManager.next();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            playManager.previous();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            // The media id itself is only logged. Playback is chosen by the list and position
            // carried in extras, and a call without extras plays nothing.
            Log.e("MusicId:", mediaId);
            if(extras!=null){
                Log.e("SongListNameOrId", extras.getString(MusicManager.SONG_LIST_NAME_OR_ID));
                playManager.playFromListPosition(extras.getString(MusicManager.SONG_LIST_NAME_OR_ID)
                        ,extras.getInt(PlayManager.SONG_POSITION));
            }
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            // The session's repeat-mode value is passed on as is and compared against
            // PlayManager's own constants.
            playManager.setRepeatMode(repeatMode);
        }

        @Override
        public void onPause() {
            playManager.pause();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            playManager.seekTo((int) pos);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("TAG","onCreate--------");
        context = this;
        mediaSession = new MediaSessionCompat(this, "MusicService");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // playbackState has not been assigned yet. The first real state reaches the session when
        // the PlayManager constructor below reports STATE_NONE.
        mediaSession.setPlaybackState(playbackState);
        mediaSession.setCallback(callback);
        setSessionToken(mediaSession.getSessionToken());
        // The PlayManager constructor below calls setRepeatMode with its list-cycle value 1, which
        // replaces this mode through onRepeatModeChange.
        mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        musicManager = new MusicManager(context);
        // Must come last: the constructor calls back into onStateChange and onRepeatModeChange,
        // which need mediaSession already set up.
        playManager = new PlayManager(context, musicManager, this);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.e("TAG","onGetRoot-----------");
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.e("onLoadChildren.parentId:",parentId);
        // Detaching lets sendResult be called after onLoadChildren returns; here every branch
        // still sends its result before returning.
        result.detach();
        if (parentId.equals(MEDIA_ROOT_ID)) {
            result.sendResult(null);
        } else {
            List<MediaBrowserCompat.MediaItem> resultMediaList = new ArrayList<>();
            if (parentId.equals(MEDIA_ROOT_ID + "/" + MusicManager.LOCAL_SONG_LIST)) {
                resultMediaList = musicManager.getLocalSong();
            } else if (parentId.equals(MEDIA_ROOT_ID + "/" + MusicManager.HISTORY_LIST)) {
                resultMediaList = musicManager.getHistorySong();
            } else if (parentId.equals(MEDIA_ROOT_ID + "/" + MusicManager.FAVORITE_SONG)) {
                // Favorite songs are answered with an empty list
            } else {
                // Any other id is read as root, slash, number. For "media_root_id/5" the first
                // slash sits at index 13, so the substring "5" parses to song list 5. A suffix
                // that is not a number throws NumberFormatException.
                int slashIndex = parentId.indexOf('/');
                int songListId = Integer.parseInt(parentId.substring(slashIndex + 1));
                resultMediaList = musicManager.getListFromSongList(songListId);
            }
            result.sendResult(resultMediaList);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routes media-button intents, including those fired by the notification actions, to the
        // session callback's onMediaButtonEvent.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rebuilds the media notification from the session's current metadata and the last playback
     * state, and posts it with startForeground so the service stays in the foreground. Metadata
     * must already be set on the session, since getDescription is called on it directly.
     */
    private void setForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("MPlayer", "playerService", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) Objects.requireNonNull(context.getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        MediaControllerCompat controllerCompat = mediaSession.getController();
        MediaMetadataCompat metadataCompat = controllerCompat.getMetadata();
        MediaDescriptionCompat description = metadataCompat.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MPlayer");

        NotificationCompat.Action action_previous = new NotificationCompat.Action(R.drawable.ic_skip_previous_black_24dp,
                getString(R.string.label_previous_song),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        NotificationCompat.Action action_next = new NotificationCompat.Action(R.drawable.ic_skip_next_black_24dp,
                getString(R.string.label_next_song),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        NotificationCompat.Action action_play_pause;
        // PLAYING offers a pause button; PAUSED and every other state offer play.
        switch (playbackState.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                action_play_pause = new NotificationCompat.Action(R.drawable.ic_pause_black_24dp,
                        getString(R.string.label_pause),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE));
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            default:
                action_play_pause = new NotificationCompat.Action(R.drawable.ic_play_arrow_black_24dp,
                        getString(R.string.label_play),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY));
                break;
        }

        // Compact view indices 0, 1 and 2 are the three actions in the order they are added:
        // previous, play/pause, next. VISIBILITY_SECRET keeps the notification off the secure lock
        // screen.
        builder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(controllerCompat.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setShowWhen(false)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(ContextCompat.getColor(context, R.color.notificationColor))
                .addAction(action_previous)
                .addAction(action_play_pause)
                .addAction(action_next)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2)//应该用常量表示
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)));

        // Reusing the same id replaces the posted notification on every rebuild instead of adding
        // another.
        startForeground(219, builder.build());
    }

    @Override
    public void onStateChange(PlaybackStateCompat playbackState) {
        mediaSession.setPlaybackState(playbackState);
        this.playbackState = playbackState;
        // STATE_NONE is only sent by the PlayManager constructor. It comes before any song is
        // loaded, when the session has no metadata for a notification.
        if(playbackState.getState() != PlaybackStateCompat.STATE_NONE) {
            setForegroundNotification();
        }
    }

    @Override
    public void onMetaDataChange(MediaMetadataCompat metadata) {
        mediaSession.setMetadata(metadata);
        // Called twice per song: once with artist, title and art, then again with the duration
        // after preparation. The notification is rebuilt each time.
        setForegroundNotification();
    }

    @Override
    public void onRepeatModeChange(int repeatMode) {
        mediaSession.setRepeatMode(repeatMode);
    }

    @Override
    public void onDestroy() {
        mediaSession.release();
        playManager.release();
        super.onDestroy();
    }

}
