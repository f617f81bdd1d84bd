/*
 * Plays songs from each screen, from the session's controller, from media-button intents and by
 * direct PlayControl calls, then checks the result at the player, the session metadata, the
 * foreground notification and the screens. The player and the service's PlayControl are read
 * through reflection fields, while metadata and playback state come through a
 * MediaControllerCompat, as any client sees them. AppTestBase makes every song last DURATION ms
 * and prepare in 100 ms, so after a step that starts a new song, the test runs the main looper 100
 * ms further before checking that it plays. Local-list positions 0, 1 and 2 are Africa, Bohemian
 * Rhapsody and Yesterday.
 */
package com.brameria.mplayer;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.brameria.mplayer.activity.HistorySongListActivity;
import com.brameria.mplayer.activity.LocalSongListActivity;
import com.brameria.mplayer.activity.MainActivity;
import com.brameria.mplayer.activity.SongDetail;
import com.brameria.mplayer.activity.SongListActivity;
import com.brameria.mplayer.model.MusicManager;
import com.brameria.mplayer.service.MusicBrowserService;
import com.brameria.mplayer.service.PlayControl;
import com.brameria.mplayer.service.PlayManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback from every screen, through MusicBrowserService and PlayManager to the player. */
public class PlaybackTest extends AppTestBase {

    /**
     * The three local titles; random mode may play any of them.
     */
    private static final List<String> LOCAL_TITLES =
            Arrays.asList("Africa", "Bohemian Rhapsody", "Yesterday");

    @Test
    public void tappingASongPlaysItFromEveryListScreen() throws Exception {
        LocalSongListActivity local = open(LocalSongListActivity.class, null);
        // Row 1 of the local list is Bohemian Rhapsody, and the whole local list of three songs
        // becomes the queue.
        tapRow(local, 1);
        assertEquals(3, playManager().getSize());
        assertTrue(player().isPlaying());
        assertEquals("Bohemian Rhapsody\nQueen", text(local, R.id.currentSong));
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, icon(local, R.id.playBtn));
        // The song just played leads the history list, since it is the newest entry.
        assertEquals("Bohemian Rhapsody", String.valueOf(
                musicManager.getHistorySong().get(0).getDescription().getTitle()));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bohemian Rhapsody", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Actions 0, 1 and 2 are the ones pressNotificationAction uses below as previous,
        // play/pause and next.
        assertEquals("上一首 暂停 下一首", notification.actions[0].title + " "
                + notification.actions[1].title + " " + notification.actions[2].title);

        int mix = addList("Mix");
        musicManager.addSongToList(mix, 1);
        SongListActivity list = open(SongListActivity.class,
                new Intent().putExtra("songListId", mix).putExtra("songListName", "Mix"));
        tapRow(list, 0);
        assertEquals("Yesterday", nowPlaying());
        // A list screen's queue holds only that list, here Mix with the single song Yesterday.
        assertEquals(1, playManager().getSize());

        HistorySongListActivity history = open(HistorySongListActivity.class, null);
        // History now holds Yesterday and Bohemian Rhapsody, so its queue has two items, and row
        // 0, title and artist, must match the playing title and subtitle.
        String first = rows(history).get(0);
        tapRow(history, 0);
        assertEquals(first, nowPlaying() + "\n" + controller().getMetadata().getDescription().getSubtitle());
        assertEquals(2, playManager().getSize());
    }

    @Test
    public void miniPlayerPausesResumesAndOpensTheDetail() throws Exception {
        LocalSongListActivity local = open(LocalSongListActivity.class, null);
        tapRow(local, 0);
        local.findViewById(R.id.playBtn).performClick();
        settle();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, icon(local, R.id.playBtn));
        local.findViewById(R.id.playBtn).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, icon(local, R.id.playBtn));
        ((View) local.findViewById(R.id.albumCover).getParent()).performClick();
        assertEquals(SongDetail.class.getName(),
                shadowOf(local).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void miniPlayerTapBeforeAnyConnectionDoesNothing() throws Exception {
        // Makes binding to the service fail, so the home screen never gets a connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicBrowserService.class));
        MainActivity home = open(MainActivity.class, null);
        // The failed connection shows this toast.
        assertEquals("应用出现错误！", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.playBtn).performClick();
        settle();
        // The player exists since boot() created the service, but the tap before any connection
        // started nothing on it.
        assertFalse(player().isPlaying());
    }

    @Test
    public void homeMiniPlayerFollowsPlaybackUntilItIsDestroyed() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        playManager().playFromListPosition(MusicManager.LOCAL_SONG_LIST, 0);
        settle();
        assertEquals("Africa\nToto", text(home.get(), R.id.currentSong));
        // After destroy the screen keeps showing Africa even though Bohemian Rhapsody (position 1)
        // now plays, so a destroyed screen takes no more updates.
        home.pause().stop().destroy();
        playManager().playFromListPosition(MusicManager.LOCAL_SONG_LIST, 1);
        settle();
        assertEquals("Africa\nToto", text(home.get(), R.id.currentSong));
    }

    @Test
    public void songDetailShowsProgressAndControlsPlayback() throws Exception {
        tapRow(open(LocalSongListActivity.class, null), 0);
        ActivityController<SongDetail> screen = Robolectric.buildActivity(SongDetail.class).setup();
        settle();
        SongDetail detail = screen.get();
        assertEquals("Africa", text(detail, R.id.songTitle));
        assertEquals("Toto", text(detail, R.id.artist));
        assertNotNull(((BitmapDrawable) ((android.widget.ImageView) detail.findViewById(R.id.albumCover))
                .getDrawable()).getBitmap());
        // DURATION is 185000 ms, that is 185 s or 3 min 5 s, shown as "03:05".
        assertEquals("03:05", text(detail, R.id.wholeTime));
        SeekBar seekBar = detail.findViewById(R.id.seekBar);
        assertEquals(DURATION, seekBar.getMax());
        idleFor(2000);
        // Checks 1500 rather than 2000, leaving room for the 100 ms prepare and for how often the
        // screen polls the position.
        assertTrue(seekBar.getProgress() >= 1500);
        assertNotEquals("00:00", text(detail, R.id.currentTime));

        detail.findViewById(R.id.playBtn).performClick();
        settle();
        assertFalse(player().isPlaying());
        // The detail screen uses its own play and pause icons, not the mini player's.
        assertEquals(R.drawable.ic_play_circle, icon(detail, R.id.playBtn));
        detail.findViewById(R.id.playBtn).performClick();
        settle();
        assertEquals(R.drawable.ic_pause, icon(detail, R.id.playBtn));

        // Setting the progress alone does not seek; the seek is sent when tracking stops, and the
        // player must land within 100 ms of 60000.
        seekBar.setProgress(60000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle();
        assertEquals(60000, player().getCurrentPosition(), 100);

        // Previous from Africa, the first song, wraps to Yesterday, the last; next from Yesterday
        // then wraps back to Africa.
        viewWithText(detail.findViewById(android.R.id.content), "上一首").performClick();
        settle();
        idleFor(100);
        assertEquals("Yesterday", text(detail, R.id.songTitle));
        viewWithText(detail.findViewById(android.R.id.content), "下一首").performClick();
        settle();
        idleFor(100);
        assertEquals("Africa", text(detail, R.id.songTitle));

        // Loop is the starting mode, and each tap moves on: random, then single cycle, then loop
        // again.
        int[] icons = {R.drawable.ic_random_play, R.drawable.ic_danquxunhuan, R.drawable.ic_loop_play};
        assertEquals(R.drawable.ic_loop_play, icon(detail, R.id.playMode));
        for (int expected : icons) {
            detail.findViewById(R.id.playMode).performClick();
            settle();
            assertEquals(expected, icon(detail, R.id.playMode));
        }

        // Progress polling stops with the screen and starts again when it comes back.
        Handler polling = ReflectionHelpers.getField(detail, "handler");
        // Message 1 on the screen's handler is the pending progress poll; it must be gone once
        // stopped and back once resumed.
        screen.pause().stop();
        settle();
        assertFalse(polling.hasMessages(1));
        screen.restart().resume();
        settle();
        assertTrue(polling.hasMessages(1));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        // Row 2 is Yesterday, the last song, so running past its end in the default loop mode
        // wraps to Africa.
        tapRow(open(LocalSongListActivity.class, null), 2);
        idleFor(DURATION + 200);
        assertEquals("Africa", nowPlaying());

        controller().getTransportControls().setRepeatMode(PlayManager.REPEAT_MODE_SINGLE_CYCLE);
        settle();
        idleFor(DURATION + 200);
        assertEquals("Africa", nowPlaying());
        assertTrue(player().isPlaying());
        // In single-cycle mode Africa is played again from its start, so the position is under a
        // second.
        assertTrue(player().getCurrentPosition() < 1000);

        controller().getTransportControls().setRepeatMode(PlayManager.REPEAT_MODE_RANDOM);
        settle();
        idleFor(DURATION + 200);
        // Random mode may pick any queued song, even Africa again, so the test accepts all three
        // titles.
        assertTrue(LOCAL_TITLES.contains(nowPlaying()));
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    public void mediaButtonsReachTheServiceAndAct() throws Exception {
        tapRow(open(LocalSongListActivity.class, null), 0);
        pressNotificationAction(1);
        assertFalse(player().isPlaying());
        pressNotificationAction(1);
        assertTrue(player().isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().isPlaying());
        pressNotificationAction(2);
        assertEquals("Bohemian Rhapsody", nowPlaying());
        pressNotificationAction(0);
        assertEquals("Africa", nowPlaying());
        // Only the key-down is acted on; a key-up pause leaves the song playing.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(player().isPlaying());
        // Keys the session does not handle itself, such as the notification's stop, are ignored.
        deliver(shadowOf(shadowOf(service).getLastForegroundNotification().deleteIntent).getSavedIntent());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player().isPlaying());
    }

    @Test
    public void queueCallsAddAnItemAndSkipToIt() throws Exception {
        tapRow(open(LocalSongListActivity.class, null), 0);
        MediaControllerCompat controller = controller();
        // The item's media URI points at song 2, but its title "Encore" is what the session is
        // expected to show.
        controller.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId("2")
                .setTitle("Encore").setSubtitle("Queen")
                .setMediaUri(Uri.parse("content://media/external/audio/media/2")).build());
        settle();
        assertEquals(4, playManager().getSize());
        // The queue is 0-based, so index 3 is the fourth item, the one just appended.
        controller.getTransportControls().skipToQueueItem(3);
        settle();
        idleFor(100);
        assertEquals("Encore", nowPlaying());
        assertTrue(player().isPlaying());
    }

    @Test
    public void removeItemTakesTheMatchingSongOutOfTheQueue() throws Exception {
        tapRow(open(LocalSongListActivity.class, null), 0);
        // Removal matches by media id, so id 2 takes out Bohemian Rhapsody and leaves Africa then
        // Yesterday; next from Africa therefore plays Yesterday.
        playManager().removeItem(new MediaDescriptionCompat.Builder().setMediaId("2").build());
        assertEquals(2, playManager().getSize());
        playManager().next();
        settle();
        assertEquals("Yesterday", nowPlaying());
    }

    @Test
    public void queueReloadsForANewListAndAlwaysForHistory() throws Exception {
        PlayControl playManager = playManager();
        playManager.playFromListPosition(MusicManager.LOCAL_SONG_LIST, 0);
        settle();
        ContentValues values = new ContentValues();
        // Songs 1 to 3 already exist, so this insert gets media id 4, which the list below uses.
        values.put(MediaStore.Audio.Media.TITLE, "Zombie");
        values.put(MediaStore.Audio.Media.ARTIST, "The Cranberries");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        playManager.playFromListPosition(MusicManager.LOCAL_SONG_LIST, 1);
        settle();
        // Playing again from the same list does not reload it, so Zombie is not queued and the
        // size stays 3.
        assertEquals(3, playManager.getSize());

        int mix = addList("Mix");
        musicManager.addSongToList(mix, 4);
        // A different list reloads the queue, here with Zombie alone.
        playManager.playFromListPosition(String.valueOf(mix), 0);
        settle();
        assertEquals(1, playManager.getSize());
        assertEquals("Zombie", nowPlaying());

        // The same list and position resumes where it was paused; history starts the song again.
        idleFor(5000);
        playManager.pause();
        playManager.playFromListPosition(String.valueOf(mix), 0);
        // Same list and position after a pause resume the song, so roughly 5000 ms of it has
        // played; no settle is needed before reading.
        assertTrue(player().getCurrentPosition() >= 4000);
        playManager.playFromListPosition(MusicManager.HISTORY_LIST, 0);
        settle();
        // History now holds Africa, Bohemian Rhapsody and Zombie, three items.
        assertEquals(3, playManager.getSize());
        idleFor(5000);
        playManager.pause();
        playManager.playFromListPosition(MusicManager.HISTORY_LIST, 0);
        settle();
        idleFor(100);
        // Unlike the list case, history reloads even for the same position, so the song starts
        // again under a second.
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    public void randomModeNextPlaysAnItemOfTheQueue() throws Exception {
        tapRow(open(LocalSongListActivity.class, null), 1);
        // Set on PlayControl directly rather than through the session.
        playManager().setRepeatMode(PlayManager.REPEAT_MODE_RANDOM);
        for (int i = 0; i < 5; i++) {
            playManager().next();
            settle();
            idleFor(100);
            assertTrue(LOCAL_TITLES.contains(nowPlaying()));
            assertTrue(player().isPlaying());
        }
    }

    @Test
    public void playFromIdFindsTheIdOrDoesNothing() throws Exception {
        tapRow(open(LocalSongListActivity.class, null), 0);
        playManager().playFromId(1);
        settle();
        assertEquals("Yesterday", nowPlaying());
        // 99 is no id in the queue, so nothing changes.
        playManager().playFromId(99);
        settle();
        assertEquals("Yesterday", nowPlaying());
    }

    @Test
    public void seekAtOrPastTheDurationIsIgnored() throws Exception {
        tapRow(open(LocalSongListActivity.class, null), 0);
        // A seek to the full duration is ignored, leaving playback near its start; one ms less is
        // taken exactly.
        controller().getTransportControls().seekTo(DURATION);
        settle();
        assertTrue(player().getCurrentPosition() < 1000);
        controller().getTransportControls().seekTo(DURATION - 1);
        settle();
        assertEquals(DURATION - 1, player().getCurrentPosition());
    }

    @Test
    public void playPauseButtonBeforeAnythingPlayedStartsNothing() throws Exception {
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        // With nothing yet played the session has never left STATE_NONE.
        assertEquals(PlaybackStateCompat.STATE_NONE, controller().getPlaybackState().getState());
    }

    /** Sends what the notification's action at this index sends. */
    private void pressNotificationAction(int index) throws InterruptedException {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The PendingIntent's saved intent is what tapping the action would send.
        deliver(shadowOf(notification.actions[index].actionIntent).getSavedIntent());
    }

    private void press(int action, int keyCode) throws InterruptedException {
        // The same intent form the system sends for a hardware media key.
        deliver(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    /** MediaButtonReceiver starts the service with the intent; the system hands it on. */
    private void deliver(Intent mediaButton) throws InterruptedException {
        // Cleared so that getNextStartedService returns the intent the receiver started below, not
        // an older one.
        shadowOf(app).clearStartedServices();
        new MediaButtonReceiver().onReceive(app, mediaButton);
        // The system would deliver the started-service intent; here it is passed on by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        settle();
        // Gives a song started by the key its 100 ms prepare time.
        idleFor(100);
    }
}
