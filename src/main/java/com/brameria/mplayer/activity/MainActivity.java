/*
 * Runs the home screen: a list of song lists, entry points to the local-music and history screens,
 * and a mini player bar. On creation it requests storage permission, builds a MusicManager and
 * calls updateDatabase, then connects a MediaBrowserCompat to MusicBrowserService. Once connected
 * it creates a MediaControllerCompat whose callback keeps the play button, cover and current-song
 * text in step with the session. onStart refills the song-list adapter from the manager, and
 * onDestroy unregisters the callback before disconnecting. Taps on the bar either toggle playback
 * through the controller or open the detail screen.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brameria.mplayer.R;
import com.brameria.mplayer.activity.adapter.SongListAdapter;
import com.brameria.mplayer.model.MusicManager;
import com.brameria.mplayer.model.SongList;
import com.brameria.mplayer.service.MusicBrowserService;

import java.util.List;

public class MainActivity extends AppCompatActivity {

	Toolbar toolbar;
	/**
	 * Kept as a field so the anonymous listeners below can reach the activity, since inside them
	 * "this" is the listener.
	 */
	Context context=this;
	ImageView albumCover,playBtn;
	TextView currentSong;
	MusicManager musicManager;
	SongListAdapter songListAdapter;

	View localMusicButton;
	View historyButton;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Must run after toolbar is assigned, because it adds the status bar height to the
		// toolbar's top padding.
		setTransparentStatusBar();
		//设置标题并调整toolbar位置。
		//拿到播放界面的ui
		albumCover = findViewById(R.id.albumCover);
		playBtn = findViewById(R.id.playBtn);
		currentSong = findViewById(R.id.currentSong);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The request is asynchronous and its result is not awaited, so the lines below run
			// whether or not the user has answered; 1 is the request code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
		//首先初始化音乐库
		musicManager = new MusicManager(context);
		// The manager is created before the adapter is filled in onStart, which calls
		// getAllSongList on it.
		musicManager.updateDatabase();
		//链接服务
		mBrowser = new MediaBrowserCompat(this , new ComponentName(this, MusicBrowserService.class), connectionCallback,null);
		// Connecting is asynchronous. mController stays null until onConnected succeeds, so
		// switchState does nothing before a completed connection.
		mBrowser.connect();
		//好吧,接下来让我们把歌单和历史播放按钮划过来
		localMusicButton=findViewById(R.id.local_music_item);
        historyButton=findViewById(R.id.history_song_item);
        listView = findViewById(R.id.songListView);
		localMusicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, LocalSongListActivity.class);
				startActivity(intent);
			}
		});
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, HistorySongListActivity.class);
				startActivity(intent);
			}
		});
		// The adapter starts empty here; onStart, which follows onCreate, fills it.
		songListAdapter = new SongListAdapter(this, R.layout.song_list_item_layout);
		listView.setAdapter(songListAdapter);
		// The tapped position indexes the adapter, so the id and name passed on belong to the list
		// shown in that row.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Intent intent = new Intent(context,SongListActivity.class);
			intent.putExtra("songListId",songListAdapter.getItem(position).getId());
			intent.putExtra("songListName",songListAdapter.getItem(position).getSongListName());
			startActivity(intent);
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to this screen, so lists added elsewhere appear when the user comes
		// back.
		List<SongList> allSongList = musicManager.getAllSongList();
		// Clearing before addAll replaces the contents instead of appending, so repeated onStart
		// calls do not duplicate rows.
		songListAdapter.clear();
		songListAdapter.addAll(allSongList.toArray(new SongList[0]));
		songListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The controller is null if onConnected never completed, because it is only created there.
		if (mController != null) mController.unregisterCallback(controlCallback);
		mBrowser.disconnect();
		super.onDestroy();
	}

	/**
	 * 连接注册回调
	 * */
	private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
		@Override
		public void onConnected() {
			super.onConnected();
			Log.e("activity", "onConnected------");

			// The root id comes from the service once connected; subscribing to it is what returns
			// its children to subscriptionCallback.
			if (mBrowser.isConnected()) {
				String mediaId = mBrowser.getRoot();

				//重置订阅事件，需要与服务端发送的主媒体ID想匹配
				mBrowser.unsubscribe(mediaId);

				// onChildrenLoaded only calls super, so the loaded children are not used on this
				// screen.
				mBrowser.subscribe(mediaId, subscriptionCallback);
				try {
					// Building the controller from the browser's session token can throw
					// RemoteException; it is then printed, and mController keeps its earlier
					// value.
					mController = new MediaControllerCompat(MainActivity.this, mBrowser.getSessionToken());

					//注册接收播放状态回调
					mController.registerCallback(controlCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onConnectionFailed() {
			super.onConnectionFailed();
			Toast.makeText(context, "应用出现错误！", Toast.LENGTH_SHORT).show();
		}
	};

	private MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
		@Override
		public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
			super.onChildrenLoaded(parentId, children);
		}
	};

	private MediaControllerCompat.Callback controlCallback = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			super.onPlaybackStateChanged(state);
			// STATE_NONE falls through to the PAUSED case, so both show the play icon; any other
			// state, such as buffering, leaves the icon unchanged.
			switch (state.getState()) {
				case PlaybackStateCompat.STATE_NONE:
				case PlaybackStateCompat.STATE_PAUSED:{
					playBtn.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
				}
					break;
				case PlaybackStateCompat.STATE_PLAYING:
					playBtn.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
					break;
			}
		}

		@Override
		public void onAudioInfoChanged(MediaControllerCompat.PlaybackInfo info) {
			super.onAudioInfoChanged(info);

		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			// Title and artist are joined with a newline, so currentSong shows them on two lines.
			Log.e("tag",metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)+"\n"+
					metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
			// The album art bitmap comes straight from the session metadata.
			albumCover.setImageBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
			currentSong.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)+"\n"+
					metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
			super.onMetadataChanged(metadata);
		}
	};

	MediaBrowserCompat mBrowser;
	MediaControllerCompat mController;
	public void switchState(View view) {
		// This toggles only from PAUSED or PLAYING. In any other state, including STATE_NONE
		// before anything has played, a tap does nothing, as it does before the connection.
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
	/**
	 * Opens the full player screen, which makes its own connection to the same service.
	 */
	public void songDetail(View view) {
		Intent intent = new Intent(this, SongDetail.class);
		startActivity(intent);
	}

	/**
	 * The flags let the layout extend under a transparent status bar, so the toolbar is pushed
	 * down by the bar's height to stay below it.
	 */
	public void setTransparentStatusBar(){
		//透明状态栏
		Window window = getWindow();
		//取消设置透明状态栏
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		//需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		//设置状态栏颜色
		window.setStatusBarColor(Color.TRANSPARENT);
		int statusBarHeight = 0;
		// getIdentifier returns 0 when the system has no such dimension, so the height stays 0 and
		// the padding is unchanged.
		int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
		}
		//自己解决toolbar标题栏上移问题
		toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight,
				toolbar.getPaddingRight(), toolbar.getPaddingBottom());

	}

	/**
	 * Shows a dialog with a single text field. On confirm, the typed name is handed to addSongList
	 * on a new thread, keeping that call off the main thread.
	 */
	public void newSongList(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("新建歌单");
		builder.setMessage("请输入歌单名称：");
		EditText editText = new EditText(this);
		editText.setId(R.id.input1);
		builder.setView(editText);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", (dialog, which) -> {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The name goes through unchecked, so an empty field passes an empty string.
					musicManager.addSongList(editText.getText().toString());
				}
			}).start();
		});
		// Nothing here refills the adapter after the add; this activity rebuilds its list in
		// onStart.
		builder.show();
	}

}
