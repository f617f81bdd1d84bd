/*
 * Shows the playback history as a list, with a now-playing bar fed by MusicBrowserService through
 * a media browser connection. onStart connects and onStop disconnects. Each successful connection
 * runs connectionCallback.onConnected, which subscribes to the history node under the browser
 * root, builds the MediaControllerCompat and registers controlCallback. subscriptionCallback fills
 * songAdapter with the node's children. controlCallback keeps the play button, cover and title in
 * step with the session, and can also replace the list with the session queue. A row tap asks the
 * controller to play that item and then reconnects, so the history reloads.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brameria.mplayer.R;
import com.brameria.mplayer.activity.adapter.MediaDescriptionAdapter;
import com.brameria.mplayer.model.MusicManager;
import com.brameria.mplayer.service.MusicBrowserService;
import com.brameria.mplayer.service.PlayManager;

import java.util.ArrayList;
import java.util.List;

public class HistorySongListActivity extends AppCompatActivity {

    /**
     * Lets the anonymous callbacks below use the activity as a Context without naming the outer
     * class.
     */
    Context context = this;
    Toolbar toolbar;
    ImageView albumCover, playBtn;
    TextView currentSong;
    MediaBrowserCompat mBrowser;
    /**
     * Set in onConnected and replaced on every reconnect; it is null before the first connection,
     * which switchState checks for.
     */
    MediaControllerCompat mController;
    MediaDescriptionAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_song_list);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("播放历史");
        setSupportActionBar(toolbar);
        // This must come after toolbar is assigned, because setTransparentStatusBar pads the
        // toolbar.
        setTransparentStatusBar();

        albumCover = findViewById(R.id.albumCover);
        playBtn = findViewById(R.id.playBtn);
        currentSong = findViewById(R.id.currentSong);
        // Request code 1. The code goes on without waiting for the answer, so the browser is set
        // up whether or not the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // connectionCallback is a field initializer, and instance initializers run when the
        // activity is constructed, before onCreate, so it is already set here. Nothing connects
        // until onStart.
        mBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicBrowserService.class), connectionCallback, null);

        songAdapter = new MediaDescriptionAdapter(this, R.layout.song_item_layout);
        ListView listView = findViewById(R.id.songListView);
        listView.setAdapter(songAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                Bundle bundle = new Bundle();
                // These two extras tell the service which list the tap came from and which row.
                // position is the row index in songAdapter, so the third row sends 2.
                bundle.putString(MusicManager.SONG_LIST_NAME_OR_ID, MusicManager.HISTORY_LIST);
                bundle.putInt(PlayManager.SONG_POSITION, position);

                Log.e("test:", bundle.getString(MusicManager.SONG_LIST_NAME_OR_ID));

                // The media id comes from the tapped adapter row. mController must already exist,
                // which holds once onConnected has run.
                mController.getTransportControls().playFromMediaId(songAdapter.getItem(position).getMediaId(), bundle);
                // Reconnecting makes onConnected run again, which re-subscribes to the history
                // node and rebuilds the controller, so the list reloads after a song is played.
                // The old controller's callback goes first, so callbacks do not stack.
                mController.unregisterCallback(controlCallback);
                mBrowser.disconnect();
                mBrowser.connect();
            }
        });
    }

    /**
     * The (View) signature fits an android:onClick handler. Only paused and playing are toggled;
     * any other state, or a tap before the connection, does nothing.
     */
    public void switchState(View view) {
        if (mController == null) return;
        int state = mController.getPlaybackState().getState();
        switch (state) {
            case PlaybackStateCompat.STATE_PAUSED:
                mController.getTransportControls().play();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                mController.getTransportControls().pause();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the disconnect in onStop, so each visible period opens one connection and
        // gets one onConnected when it succeeds.
        mBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is removed before disconnecting, so this controller stops updating the
        // views of a stopped activity.
        if (MediaControllerCompat.getMediaController(HistorySongListActivity.this)!=null) {
            MediaControllerCompat.getMediaController(HistorySongListActivity.this).unregisterCallback(controlCallback);
        }
        mBrowser.disconnect();
    }

    public void songDetail(View view) {
        Intent intent = new Intent(this, SongDetail.class);
        startActivity(intent);
    }

    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            Log.e("activity", "onConnected------");
            //连接服务成功后更新数据
            if (mBrowser.isConnected()) {
                // The node id is the browser root, a slash, then HISTORY_LIST. Unsubscribing first
                // means a repeat onConnected, such as the reconnect after a tap, leaves only one
                // subscription on this id.
                String mediaId = mBrowser.getRoot() + '/' + MusicManager.HISTORY_LIST;
                mBrowser.unsubscribe(mediaId);
                mBrowser.subscribe(mediaId, subscriptionCallback);
                Log.e("subscribe.mediaId:", mediaId);

                try {
                    // The session token is only available while connected. setMediaController also
                    // attaches the controller to this activity, which is how onStop finds it
                    // again.
                    mController = new MediaControllerCompat(context, mBrowser.getSessionToken());
                    MediaControllerCompat.setMediaController(HistorySongListActivity.this, mController);

                    mController.registerCallback(controlCallback);

                } catch (RemoteException error) {
                    error.printStackTrace();
                }

                // 获取当前的播放状态
                int state = mController.getPlaybackState().getState();
                switch (state) {
                    case PlaybackStateCompat.STATE_PAUSED:
                        playBtn.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        playBtn.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        break;

                }
                // 获取当前的媒体信息
                try {
                    // If getMetadata returns null, the first call on it throws, and the empty
                    // catch leaves the cover and title unchanged.
                    MediaMetadataCompat metadata = mController.getMetadata();
                    albumCover.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
                    currentSong.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + "\n" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            // Only a toast is shown and mController is not touched, so switchState still finds it
            // null if no connection has succeeded.
            Toast.makeText(context, "应用出现错误！", Toast.LENGTH_SHORT).show();
        }
    };

    private MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        //加载子节点
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
            // Each MediaItem is reduced to its description because songAdapter holds
            // MediaDescriptionCompat. Clearing before adding makes a reload replace the rows
            // instead of appending, and an empty children list empties the view.
            List<MediaDescriptionCompat> mediaDescriptions = new ArrayList<>();
            for (MediaBrowserCompat.MediaItem mediaItem : children) {
                mediaDescriptions.add(mediaItem.getDescription());
            }

            songAdapter.clear();
            songAdapter.addAll(mediaDescriptions.toArray(new MediaDescriptionCompat[]{}));
            songAdapter.notifyDataSetChanged();
        }

    };

    //通过控制器更新UI
    private MediaControllerCompat.Callback controlCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            // Unlike the check in onConnected, STATE_NONE also shows the play icon here. Other
            // states keep the current icon.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_PAUSED:
                    playBtn.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    playBtn.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    break;
            }
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            // The session queue replaces the whole list, so after a queue change the rows show the
            // queue, not the history node, until the subscription next loads.
            List<MediaDescriptionCompat> mediaDescriptions = new ArrayList<>();
            for (MediaSessionCompat.QueueItem queueItem : queue) {
                mediaDescriptions.add(queueItem.getDescription());
            }

            songAdapter.clear();
            songAdapter.addAll(mediaDescriptions.toArray(new MediaDescriptionCompat[]{}));
            songAdapter.notifyDataSetChanged();
        }

        @Override
        public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            // Title and artist are joined with a newline, the same format onConnected uses, so
            // both paths fill the bar the same way.
            albumCover.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

            currentSong.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + "\n" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            super.onMetadataChanged(metadata);
        }
    };

    /**
     * Lets the layout draw under a transparent status bar and pushes the toolbar content below it.
     * The bar's height is added to the current top padding, so each call grows it again; onCreate
     * calls it once.
     */
    public void setTransparentStatusBar() {
        Window window = getWindow();

        //取消状态栏透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

         // 让应用主题内容占用系统状态栏
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        //添加Flag把状态栏设为可绘制颜色（目的是为了能够修改状态栏）
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        //设置状态栏颜色为透明
        window.setStatusBarColor(Color.TRANSPARENT);

        // toolbar 设置动态高度
        //获取status_bar_height资源的ID
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system defines no such dimen, and the padding is then
        // left alone. Otherwise a top padding of 8 px and a 63 px status bar give 71 px.
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            int statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight,
                    toolbar.getPaddingRight(), toolbar.getPaddingBottom());
        }
    }

}
