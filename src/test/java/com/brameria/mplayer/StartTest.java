/*
 * Checks that Start.launch opens MainActivity, whose content text contains the home-screen label
 * and whose rows list exactly the song lists added beforehand.
 */
package com.brameria.mplayer;

import android.app.Activity;

import com.brameria.mplayer.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startOpensTheHomeScreenWithTheSongLists() throws Exception {
        // Added before launch so the home screen can show it.
        musicManager.addSongList("Road trip");
        Activity home = Start.launch();
        settle();
        assertTrue(home instanceof MainActivity);
        assertTrue(Start.screenText(home.findViewById(android.R.id.content)).contains("本地音乐"));
        // Only the one list added above is expected.
        assertEquals("[Road trip]", rows(home).toString());
    }
}
