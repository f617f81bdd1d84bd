/*
 * Shows the songs of one song list, chosen by the "songListId" extra, and starts playback from it
 * through a media browser connection to MusicBrowserService. onStart connects the browser.
 * onConnected subscribes to the list's media id so that onChildrenLoaded fills the adapter, and it
 * builds a MediaControllerCompat whose callback keeps the bottom bar's cover, title, artist and
 * play icon current. Row taps and the play button act through that controller, which is set only
 * once onConnected has run. onStop unregisters the callback and disconnects, so each later start
 * subscribes again.
 */
package com.brameria.mplayer.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brameria.mplayer.R;
import com.brameria.mplayer.activity.adapter.MediaItemAdapter;
import com.brameria.mplayer.model.MusicManager;
import com.brameria.mplayer.service.MusicBrowserService;
import com.brameria.mplayer.service.PlayManager;

import java.util.List;

public class SongListActivity extends AppCompatActivity {
    Context context = this;
    MediaBrowserCompat mBrowser;
    MediaControllerCompat mController;
    MediaItemAdapter songAdapter;
    Toolbar toolbar;
    /**
     * Holds -1 when the starting intent has no "songListId" extra; it is used both as the suffix
     * of the subscribed media id and, as a string, in the play extras.
     */
    int currentSongListId;
    ImageView albumCover;
    TextView currentSong;
    ImageView playBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_song_list);
        toolbar = findViewById(R.id.toolbar);
        albumCover = findViewById(R.id.albumCover);
        playBtn = findViewById(R.id.playBtn);
        currentSong = findViewById(R.id.currentSong);
        Intent intent = getIntent();
        // The -1 default marks a missing extra, which the check below turns into a toast and
        // finish().
        currentSongListId = intent.getIntExtra("songListId", -1);
        toolbar.setTitle(intent.getStringExtra("songListName"));
        setSupportActionBar(toolbar);
        // Must run after the toolbar lookup above, because it adds the status bar height to the
        // toolbar's top padding.
        this.setTransparentStatusBar();
        if (currentSongListId == -1) {
            Toast.makeText(this, "错误的页面！", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Asks for storage permission with request code 1 whenever it is not granted; the browser
        // and list setup below go ahead without waiting for the answer.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( this,  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1 );
        }
        // The browser is only built here; it connects in onStart, and its callbacks drive the rest
        // of the screen.
        mBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicBrowserService.class), connectionCallback, null);
        songAdapter = new MediaItemAdapter(this, R.layout.song_item_layout);
        ListView listView = findViewById(R.id.songListView);
        listView.setAdapter(songAdapter);
        // A tap plays the row's media id with extras naming the list and the row, e.g. tapping the
        // third row of list 5 sends "5" and position 2; it depends on mController, which
        // onConnected sets.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle extra = new Bundle();
            extra.putString(MusicManager.SONG_LIST_NAME_OR_ID, String.valueOf(currentSongListId));
            extra.putInt(PlayManager.SONG_POSITION, position);
            Log.e("test:", extra.getString(MusicManager.SONG_LIST_NAME_OR_ID));
            mController.getTransportControls().playFromMediaId(songAdapter.getItem(position).getMediaId(), extra);
        });
    }

    /**
     * Toggles between paused and playing. Any other playback state, or a tap before the
     * connection, is ignored.
     */
    public void switchState(View v) {
        if (mController == null) return;
        switch (mController.getPlaybackState().getState()) {
            case PlaybackStateCompat.STATE_PAUSED:
                mController.getTransportControls().play();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                mController.getTransportControls().pause();
                break;
        }
    }

    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            Log.e("activity", "onConnected------");
            // If getRoot() returns R and the list id is 5, the subscribed id is "R/5".
            if (mBrowser.isConnected()) {
                String mediaId = mBrowser.getRoot() + "/" + currentSongListId;
                // Dropping any earlier subscription to the same id first keeps
                // subscriptionCallback from being attached twice across stop and start cycles.
                mBrowser.unsubscribe(mediaId);
                mBrowser.subscribe(mediaId, subscriptionCallback);
                Log.e("subscribe.mediaId:", mediaId);
                try {
                    mController = new MediaControllerCompat(context, mBrowser.getSessionToken());
                    // Attaching the controller to the activity is what lets onStop fetch it again
                    // to unregister controlCallback.
                    MediaControllerCompat.setMediaController(SongListActivity.this,mController);
                    mController.registerCallback(controlCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Sets the first icon from the state at connect time; states other than playing
                // and paused leave the icon as it is.
                switch (mController.getPlaybackState().getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        playBtn.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        playBtn.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        break;
                }
                try {
                    MediaMetadataCompat metadata = mController.getMetadata();
                    albumCover.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
                    currentSong.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + "\n" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                } catch (Exception e) {
                    // no metadata yet: leave the cover and title as they are
                }
            }
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            // On failure the list stays empty and mController stays unset, so taps on the play
            // button are ignored.
            Toast.makeText(context, "应用出现错误！", Toast.LENGTH_SHORT).show();
        }
    };

    private MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
            // Each load replaces the whole list rather than appending, so a repeated load after
            // reconnecting shows no duplicates.
            songAdapter.clear();
            // A zero-length array lets toArray allocate one of the right size.
            songAdapter.addAll(children.toArray(new MediaBrowserCompat.MediaItem[0]));
            songAdapter.notifyDataSetChanged();
        }
    };

    private MediaControllerCompat.Callback controlCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Unlike onConnected, STATE_NONE also gets the play icon here; other states keep the
            // current icon.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    playBtn.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_NONE:
                    playBtn.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    break;
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Formats the bottom bar the same way as onConnected, with title and artist on
            // separate lines of one text view.
            albumCover.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
            currentSong.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + "\n" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            super.onMetadataChanged(metadata);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with disconnect in onStop, so each visible period has its own connection and
        // subscription.
        mBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The controller is null here if the connection never completed, hence the check before
        // unregistering.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(controlCallback);
        }
        mBrowser.disconnect();
    }

    /**
     * Opens the detail screen with no extras.
     */
    public void songDetail(View v) {
        Intent intent = new Intent(this, SongDetail.class);
        startActivity(intent);
    }

    /**
     * Lays the content out behind the status bar and makes the bar transparent, then pads the
     * toolbar so its contents stay clear of it.
     */
    public void setTransparentStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        int statusHeight = 0;
        // Reads the platform's status bar height by resource name; if the lookup finds nothing,
        // statusHeight stays 0 and the toolbar padding is unchanged.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        // push the toolbar below the transparent status bar
        toolbar.setPadding(toolbar.getPaddingLeft(), statusHeight+toolbar.getPaddingTop(), toolbar.getPaddingRight(), toolbar.getPaddingBottom());
    }
}
