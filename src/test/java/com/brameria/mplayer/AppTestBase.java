package com.brameria.mplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brameria.mplayer.model.MusicManager;
import com.brameria.mplayer.model.SongList;
import com.brameria.mplayer.service.MusicBrowserService;
import com.brameria.mplayer.service.PlayControl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part for the tests, beside Start.boot(): every song lasts DURATION ms and is
 * prepared after 100 ms, a player called in the wrong state fails as a device's does, and
 * settle() lets the app's own threads finish. Start.SONGS gets media ids 1 to 3, so the local list
 * in title order is Africa (3), Bohemian Rhapsody (2), Yesterday (1).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final int DURATION = 185000;

    Application app;
    MusicBrowserService service;
    MusicManager musicManager;
    private final List<Throwable> backgroundFailures = new CopyOnWriteArrayList<>();

    @Before
    public void boot() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> backgroundFailures.add(failure));
        service = Start.boot();
        app = RuntimeEnvironment.getApplication();
        musicManager = new MusicManager(app);
    }

    /**
     * Runs what the main looper holds, waits for the app's threads (unnamed, so "Thread-n") that
     * this started, and runs what they posted.
     */
    void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<Throwable>(), backgroundFailures);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The text of each row of the screen's songListView. */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.songListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(Start.screenText(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    void tapRow(Activity activity, int row) throws InterruptedException {
        shadowOf((ListView) activity.findViewById(R.id.songListView)).performItemClick(row);
        settle();
        idleFor(100);
    }

    /** Creates a song list through MusicManager and returns its id. */
    int addList(String name) {
        musicManager.addSongList(name);
        for (SongList list : musicManager.getAllSongList()) {
            if (list.getSongListName().equals(name)) {
                return list.getId();
            }
        }
        throw new AssertionError("no song list " + name);
    }

    static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A controller of the service's session, as any client of it gets one. */
    MediaControllerCompat controller() throws RemoteException {
        return new MediaControllerCompat(app, service.getSessionToken());
    }

    String nowPlaying() throws RemoteException {
        return controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    PlayControl playManager() {
        return ReflectionHelpers.getField(service, "playManager");
    }

    MediaPlayer player() {
        return ReflectionHelpers.getField(playManager(), "mediaPlayer");
    }

    static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
