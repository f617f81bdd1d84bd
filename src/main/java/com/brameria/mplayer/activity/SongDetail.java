/*
 * Drives the full player screen for the track currently playing in MusicBrowserService's session.
 * The browser connects in onStart and disconnects in onStop. On connection the controller is
 * attached to the activity, updateUI fills cover, title, artist and duration, and the play and
 * repeat-mode icons are set. The controller callback stores each new playback state in a field
 * that the handler's polling loop reads to decide whether to keep moving the seek bar and elapsed
 * time. The seek bar works in milliseconds: its maximum is the track duration and its progress is
 * the playback position.
 */
package com.brameria.mplayer.activity;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brameria.mplayer.R;
import com.brameria.mplayer.service.MusicBrowserService;
import com.brameria.mplayer.service.PlayManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SongDetail extends AppCompatActivity {
	ImageView playBtn;

	ImageView albumCover;
	TextView currentTime;
	TextView songTitle;
	TextView songArtist;
	TextView wholeTime;
	ImageView playMode;
	Handler handler ;
	// Both times are durations in milliseconds, so UTC keeps the zone's offset out of them.
	SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

	private MediaBrowserCompat mediaBrowser;
	private MediaControllerCompat mediaController;
	/**
	 * Last state seen, written in onConnected and onPlaybackStateChanged and read by the polling
	 * handler.
	 */
	private PlaybackStateCompat playbackState;

	SeekBar seekBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_song_detail);

		//初始化UI
		playBtn = findViewById(R.id.playBtn);
		albumCover = findViewById(R.id.albumCover);
		songTitle = findViewById(R.id.songTitle);
		songArtist = findViewById(R.id.artist);
		playMode = findViewById(R.id.playMode);
		seekBar = findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		currentTime = findViewById(R.id.currentTime);
		wholeTime = findViewById(R.id.wholeTime);
		// Example: 185000 ms formats as "03:05"; minutes wrap at an hour, so 3725000 ms shows as
		// "02:05".
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		//初始化connect
		mediaBrowser = new MediaBrowserCompat(this , new ComponentName(this, MusicBrowserService.class), connectionCallback,null);
		// The handler is created on the main thread, so it may touch views. It reschedules itself
		// every 500 ms only while the last known state is PLAYING, so the loop stops on its own
		// after a pause, and onStop removes it. It is first triggered only after playbackState
		// has been set.
		handler = new Handler(msg -> {
			//读取进度信息。
            if (msg.what == 1 &&
                    playbackState.getState() ==PlaybackStateCompat.STATE_PLAYING) {
                // The position is read fresh from the controller on each tick and cast to int to
                // match the seek bar's int range.
                int currentPosition = (int) mediaController.getPlaybackState().getPosition();
				seekBar.setProgress(currentPosition);
				currentTime.setText(timeFormat.format(new Date(currentPosition)));
                handler.sendEmptyMessageDelayed(1, 500);
            }
			// Returning false passes the message on to Handler.handleMessage, which does nothing
			// here.
			return false;
			});
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Connecting here and disconnecting in onStop keeps the service connection only while the
		// screen is visible.
		mediaBrowser.connect();
	}
	@Override
	protected void onStop() {
		// Reads back the controller attached in onConnected; it is null if no connection ever
		// completed.
		if (MediaControllerCompat.getMediaController(this) != null)
			MediaControllerCompat.getMediaController(this).unregisterCallback(controllerCallback);
		// Polling stops here; onConnected starts it again when the screen comes back while playing.
		handler.removeMessages(1);
		mediaBrowser.disconnect();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		mediaBrowser.disconnect();
		super.onDestroy();
	}
	/**
	 * 连接注册回调
	 * */

	MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {

		@Override
		public void onConnected() {
			try {
				mediaController = new MediaControllerCompat(SongDetail.this, mediaBrowser.getSessionToken());

				// Attaching the controller lets onStop find it again and routes the activity's
				// media keys to the session.
				MediaControllerCompat.setMediaController(SongDetail.this, mediaController);
				// The current metadata is shown first, then the callback is registered for later
				// changes.
				updateUI();
				mediaController.registerCallback(controllerCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			playbackState=mediaController.getPlaybackState();
            switch (mediaController.getPlaybackState().getState()) {
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_NONE:
                    playBtn.setImageResource(R.drawable.ic_play_circle);
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    playBtn.setImageResource(R.drawable.ic_pause);
                    // Starts the progress loop if the track is already playing when the screen
                    // connects.
                    handler.sendEmptyMessage(1);
                    break;
            }
            // Any mode other than the two named constants shows the random-play icon.
            int repeatMode = mediaController.getRepeatMode();
			if (repeatMode == PlayManager.REPEAT_MODE_LIST_CYCLE) {
				playMode.setImageResource(R.drawable.ic_loop_play);
			}else if (repeatMode == PlayManager.REPEAT_MODE_SINGLE_CYCLE){
				playMode.setImageResource(R.drawable.ic_danquxunhuan);
			}else {
				playMode.setImageResource(R.drawable.ic_random_play);
			}
		}

	};

	/**
	 * Activity与播放服务的交互
	 */
	MediaControllerCompat.Callback controllerCallback=new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			super.onPlaybackStateChanged(state);
			// Stored before the switch so the polling handler sees a pause and ends its loop on
			// the next tick.
			playbackState = state;
			switch (state.getState()) {
				case PlaybackStateCompat.STATE_PAUSED:
				case PlaybackStateCompat.STATE_NONE:
					playBtn.setImageResource(R.drawable.ic_play_circle);
					break;
				case PlaybackStateCompat.STATE_PLAYING:
					playBtn.setImageResource(R.drawable.ic_pause);
					// Each PLAYING state restarts polling, for example after play is pressed again
					// following a pause.
					handler.sendEmptyMessage(1);
					break;
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			super.onMetadataChanged(metadata);
			Log.e("onMetaDataChanged.duration:", String.valueOf(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
			// updateUI reads the controller's current metadata rather than the object passed in
			// here.
			updateUI();
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {
			super.onRepeatModeChanged(repeatMode);
			if (repeatMode == PlayManager.REPEAT_MODE_LIST_CYCLE) {
				playMode.setImageResource(R.drawable.ic_loop_play);
			} else if (repeatMode == PlayManager.REPEAT_MODE_SINGLE_CYCLE) {
				playMode.setImageResource(R.drawable.ic_danquxunhuan);
			} else {
				playMode.setImageResource(R.drawable.ic_random_play);
			}
		}
	};

	public void switchState(View view) {
		if (mediaController == null) return;
		switch (mediaController.getPlaybackState().getState()) {
			case PlaybackStateCompat.STATE_PAUSED:
				mediaController.getTransportControls().play();
				break;
			case PlaybackStateCompat.STATE_PLAYING:
				mediaController.getTransportControls().pause();
				break;
		}
	}

	/**
	 * Resets the seek bar to 0 and sets its maximum to the track duration. Any exception, such as
	 * missing metadata, is caught and leaves the views as they were.
	 */
	void updateUI()
	{
		try {
			MediaMetadataCompat metaData = mediaController.getMetadata();
			albumCover.setImageBitmap(metaData.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
			songTitle.setText(metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
			songArtist.setText(metaData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
			// Example: a duration of 215000 ms sets the seek bar maximum to 215000 and wholeTime
			// to "03:35".
			int duration = (int) metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
			seekBar.setMax(duration);
			seekBar.setProgress(0);
			wholeTime.setText(timeFormat.format(new Date(duration)));
		}catch (Exception e){

		}
	}
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking happens only when the thumb is released; the progress is already in
			// milliseconds, so it goes to seekTo as it is.
			mediaController.getTransportControls().seekTo(seekBar.getProgress());
		}
	};

	public void pre(View view) {
		// The new track's details arrive through onMetadataChanged, which calls updateUI.
		mediaController.getTransportControls().skipToPrevious();
	}

	public void next(View view) {
		mediaController.getTransportControls().skipToNext();
	}

	public void changeMode(View view) {
    	// Cycles the repeat mode through the values 0, 1 and 2; from 2, (2 + 1) % 3 wraps back to
    	// 0. The icon changes when onRepeatModeChanged fires.
    	mediaController.getTransportControls().setRepeatMode( (mediaController.getRepeatMode() + 1) % 3 );
	}
}
