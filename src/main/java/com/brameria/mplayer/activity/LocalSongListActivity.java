/*
 * Lists local songs from MusicBrowserService and lets the user play one or save it to a song list,
 * with a now-playing bar. onStart connects the media browser and onStop disconnects. onConnected
 * subscribes to the local-song node under the browser root, builds the MediaControllerCompat and
 * registers controlCallback. subscriptionCallback puts the node's MediaItems straight into
 * songAdapter, and controlCallback updates the play button, cover and title. A tap plays the row
 * through the controller. A long press opens a dialog that adds the row's song to a list chosen
 * from MusicManager.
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
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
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
import com.brameria.mplayer.model.SongList;
import com.brameria.mplayer.service.MusicBrowserService;
import com.brameria.mplayer.service.PlayManager;

import java.util.ArrayList;
import java.util.List;

public class LocalSongListActivity extends AppCompatActivity {

    /**
     * Lets the anonymous callbacks use the activity as a Context without naming the outer class.
     */
    Context context = this;
    Toolbar toolbar;
    ImageView albumCover, playBtn;
    TextView currentSong;
    MediaBrowserCompat mBrowser;
    /**
     * Replaced on each onConnected and null before the first one; switchState checks for that.
     */
    MediaControllerCompat mController;
    MediaItemAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_song_list);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("本地音乐");
        setSupportActionBar(toolbar);
        // Must follow the toolbar assignment above, because it adds padding to the toolbar.
        setTransparentStatusBar();

        albumCover= findViewById(R.id.albumCover);
        playBtn= findViewById(R.id.playBtn);
        currentSong= findViewById(R.id.currentSong);
        // Request code 1. The browser is created below without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // connectionCallback is already set because instance initializers run at construction,
        // before onCreate. The connection itself starts in onStart.
        mBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicBrowserService.class), connectionCallback, null);

        songAdapter = new MediaItemAdapter(this, R.layout.song_item_layout);
        ListView listView = findViewById(R.id.songListView);
        listView.setAdapter(songAdapter);

        // 点击事件
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            // Tells the service the tap came from the local list and which row; the fifth row
            // sends position 4. Unlike the history screen, nothing reconnects afterwards, so the
            // rows stay as loaded.
            bundle.putString(MusicManager.SONG_LIST_NAME_OR_ID, MusicManager.LOCAL_SONG_LIST);
            bundle.putInt(PlayManager.SONG_POSITION, position);

            Log.e("test:", bundle.getString(MusicManager.SONG_LIST_NAME_OR_ID));

            mController.getTransportControls().playFromMediaId(songAdapter.getItem(position).getMediaId(), bundle);
        });

        // 长按事件
        listView.setOnItemLongClickListener((parent, view, position, id) -> {

            // Returning true consumes the long press, so the tap listener does not also fire and
            // start playback.
            showSongListsFavoriteDialog(position);
            return true;
        });
    }


    /**
     * The signature fits an android:onClick handler. States other than paused and playing are
     * ignored, as is a tap before the connection.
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

    // 弹出收藏对话框
    public void showSongListsFavoriteDialog(final int position) {
        // Item names are built in the same order as songListList, so the dialog's `which`
        // indexes both lists. With no song lists, the dialog has no items.
        final MusicManager musicManager = new MusicManager(this);

        // A fresh MusicManager is built for each dialog. It is final so the click lambda can still
        // use it after this method returns.
        final List<SongList> songListList = musicManager.getAllSongList();
        List<String> songListNames = new ArrayList<>();

        for (SongList songList: songListList) {
            songListNames.add(songList.getSongListName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择歌单以收藏");
        // The add runs on a new thread, off the UI thread. The media id must parse as an int.
        // position is the row captured at the long press, read again when the user picks a list.
        builder.setItems(songListNames.toArray(new String[]{}), (dialog, which) -> new Thread(() -> {
            musicManager.addSongToList(
                    songListList.get(which).getId(),
                    Integer.parseInt(songAdapter.getItem(position).getMediaId()));
        }).start());
        // show returns at once. The add runs only if the user picks an item; dismissing the dialog
        // adds nothing.
        builder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the disconnect in onStop; each successful connect leads to one onConnected.
        mBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is removed before the disconnect, so the controller stops touching the
        // views of a stopped activity.
        if (MediaControllerCompat.getMediaController(LocalSongListActivity.this)!=null) {
            MediaControllerCompat.getMediaController(LocalSongListActivity.this).unregisterCallback(controlCallback);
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
                // The node id is the browser root, a slash, then LOCAL_SONG_LIST. Unsubscribing
                // first keeps a single subscription when onConnected runs again after a restart.
                String mediaId = mBrowser.getRoot() + '/' + MusicManager.LOCAL_SONG_LIST;
                mBrowser.unsubscribe(mediaId);
                mBrowser.subscribe(mediaId, subscriptionCallback);
                Log.e("subscribe.mediaId:", mediaId);

                try {
                    // The session token exists only while connected. setMediaController attaches
                    // the controller to the activity, so onStop can look it up.
                    mController = new MediaControllerCompat(context, mBrowser.getSessionToken());
                    MediaControllerCompat.setMediaController(LocalSongListActivity.this, mController);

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
                    // If getMetadata returns null, reading it throws and the empty catch leaves
                    // the bar as it was.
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
            // Only a toast; mController keeps its previous value.
            Toast.makeText(context, "应用出现错误！", Toast.LENGTH_SHORT).show();
        }
    };

    private MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        //加载子节点
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);

            // MediaItemAdapter takes MediaItems directly, so no conversion is needed. Clearing
            // first makes a reload replace the rows. The tap and long-press handlers read the
            // media ids these items carry.
            songAdapter.clear();
            songAdapter.addAll(children.toArray(new MediaBrowserCompat.MediaItem[]{}));
            songAdapter.notifyDataSetChanged();
        }

    };

    //通过控制器更新UI
    private MediaControllerCompat.Callback controlCallback = new MediaControllerCompat.Callback() {
        // Only playback state and metadata are handled. Queue changes leave the rows as the
        // subscription loaded them.
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            // STATE_NONE shows the play icon like paused. Other states leave the icon unchanged.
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
        public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            // Title and artist are joined with a newline, the same format onConnected writes.
            albumCover.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

            currentSong.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + "\n" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            super.onMetadataChanged(metadata);
        }
    };

    /**
     * Draws the layout under a transparent status bar and moves the toolbar content below it. The
     * height is added to the current padding, so a second call would add it again.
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
        // A result of 0 means the system has no such dimen, and the padding is kept. Otherwise an
        // 8 px top padding and a 63 px bar give 71 px.
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            int statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight,
                    toolbar.getPaddingRight(), toolbar.getPaddingBottom());
        }
    }

}
