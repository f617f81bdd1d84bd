/*
 * The start: runs the app under Robolectric, its host here, as Android would, and prints what the
 * home screen shows. Run it with: mvn -q test -Dtest=Start
 * boot() does the system's part: the media-store stand-in (stubs/) with a few songs, and the real
 * MusicBrowserService's binder registered for its ComponentName. launch() opens the launcher
 * activity that the manifest names.
 */
package com.brameria.mplayer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brameria.mplayer.service.MusicBrowserService;
import com.brameria.mplayer.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Title and artist of each song in the media store, in the order they are inserted. */
    public static final String[][] SONGS = {
            {"Yesterday", "The Beatles"}, {"Bohemian Rhapsody", "Queen"}, {"Africa", "Toto"}};

    public static MusicBrowserService boot() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        for (int i = 0; i < SONGS.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, SONGS[i][0]);
            values.put(MediaStore.Audio.Media.ARTIST, SONGS[i][1]);
            values.put(MediaStore.Audio.Media.ALBUM_ID, i + 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        MusicBrowserService service = Robolectric.setupService(MusicBrowserService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicBrowserService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The text that a screen shows, one view a line, with list rows as their adapter makes them. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                text.append("- ").append(screenText(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void start() throws ClassNotFoundException {
        boot();
        Activity home = launch();
        System.out.println("== " + home.getClass().getSimpleName() + " ==");
        System.out.print(screenText(home.findViewById(android.R.id.content)));
    }
}
