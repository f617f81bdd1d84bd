/*
 * Drives the song-list, local-music and history screens and checks what MusicManager and
 * MusicProvider then hold. Each test starts from AppTestBase.boot(), with three songs in the media
 * store and empty app tables, so ids and row counts here start from nothing. Where a step starts
 * work on an app thread, settle() is called before the result is read. Where an order depends on
 * stored times, the test sleeps over a second between steps.
 */
package com.brameria.mplayer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.brameria.mplayer.activity.HistorySongListActivity;
import com.brameria.mplayer.activity.LocalSongListActivity;
import com.brameria.mplayer.activity.MainActivity;
import com.brameria.mplayer.activity.SongListActivity;
import com.brameria.mplayer.model.MusicProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Song lists, local music, history and their data, driven from their screens. */
public class LibraryTest extends AppTestBase {

    /**
     * Each row is the trimmed text of its adapter view, title then artist on two lines, and the
     * List's toString joins the rows with ", ".
     */
    private static final String LOCAL_ROWS =
            "[Africa\nToto, Bohemian Rhapsody\nQueen, Yesterday\nThe Beatles]";

    @Test
    public void newSongListIsStoredOnOkAndShownWhenHomeStartsAgain() throws Exception {
        // Keeps the ActivityController so the same home screen can be stopped and started again
        // below, rather than a new one opened.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Only the positive button should store the list; the second dialog, closed with the
        // negative button, must leave no "Discarded" row.
        AlertDialog dialog = newSongListDialog(home.get(), "Road trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = newSongListDialog(home.get(), "Discarded");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // The home screen's rows are only compared after this restart, so the result shows what
        // was stored, not what the dialog added to the open screen.
        home.pause().stop().restart().start().resume();
        settle();
        assertEquals("[Road trip]", rows(home.get()).toString());
    }

    @Test
    public void localMusicListsEverySongByTitle() throws Exception {
        // The media store holds the songs in id order Yesterday, Bohemian Rhapsody, Africa, so
        // this order can only come from sorting by title.
        assertEquals(LOCAL_ROWS, rows(open(LocalSongListActivity.class, null)).toString());
    }

    @Test
    public void longPressAddsTheSongToTheChosenListOnce() throws Exception {
        int older = addList("Older");
        // Waits over a second so the two lists get different create times; the choice dialog is
        // expected to show the newer list first.
        Thread.sleep(1100);
        int newer = addList("Newer");
        LocalSongListActivity local = open(LocalSongListActivity.class, null);
        // Long-presses row 0 (Africa) twice and picks row 0 (Newer) both times, so the second pick
        // tries to add the same pair again.
        for (int time = 0; time < 2; time++) {
            ListView list = local.findViewById(R.id.songListView);
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Newer", choices.getAdapter().getItem(0));
            assertEquals("Older", choices.getAdapter().getItem(1));
            shadowOf(choices).performItemClick(0);
            settle();
        }
        // A single Africa shows the second add was not stored twice; Older stays empty because it
        // was never chosen.
        assertEquals("[Africa]", titles(musicManager.getListFromSongList(newer)));
        assertEquals("[]", titles(musicManager.getListFromSongList(older)));
    }

    @Test
    public void songListScreenShowsTheTappedListInAddedOrder() throws Exception {
        int mix = addList("Mix");
        // Adds song 1 (Yesterday) before song 3 (Africa), the reverse of title order, so the rows
        // can only follow the order of adding.
        musicManager.addSongToList(mix, 1);
        musicManager.addSongToList(mix, 3);
        MainActivity home = open(MainActivity.class, null);
        // Mix is the only list, so it is row 0; the click only asks for SongListActivity, and the
        // intent it started is then opened by hand with open().
        shadowOf((ListView) home.findViewById(R.id.songListView)).performItemClick(0);
        SongListActivity list = open(SongListActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("Mix", list.getSupportActionBar().getTitle());
        assertEquals("[Yesterday\nThe Beatles, Africa\nToto]", rows(list).toString());
    }

    @Test
    public void songListScreenWithoutAnIdShowsAnErrorAndCloses() throws Exception {
        // A null intent carries no list id, which is the case under test.
        SongListActivity list = open(SongListActivity.class, null);
        assertEquals("错误的页面！", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void historyListsRecordedSongsNewestFirst() throws Exception {
        // Songs 3 and 1 are recorded within the same second, and song 2 over a second later, so
        // song 2 alone must come first.
        musicManager.addSongHistory(3);
        musicManager.addSongHistory(1);
        settle();
        Thread.sleep(1100);
        musicManager.addSongHistory(2);
        settle();
        // A played song that has left the media store keeps its history row but is not listed.
        removeFromMediaStore(3);
        // Song 3 has been removed, so of the two older entries only Yesterday is left to list
        // after Bohemian Rhapsody.
        assertEquals("[Bohemian Rhapsody\nQueen, Yesterday\nThe Beatles]",
                rows(open(HistorySongListActivity.class, null)).toString());
    }

    @Test
    public void homeScreenPrunesEntriesOfSongsThatLeftTheMediaStore() throws Exception {
        int mix = addList("Mix");
        musicManager.addSongToList(mix, 1);
        musicManager.addSongToList(mix, 2);
        // Song 2 leaves the media store after being added to Mix, and merely opening the home
        // screen is expected to drop its entry.
        removeFromMediaStore(2);
        open(MainActivity.class, null);
        assertEquals("[Yesterday]", titles(musicManager.getListFromSongList(mix)));
    }

    @Test
    public void providerServesItsFourTablesButNotTheirItems() {
        ContentResolver resolver = app.getContentResolver();
        // Per table: its name, the column used as the key in the update below, and the column
        // whose value is changed.
        String[][] tables = {
                {MusicProvider.SONG_LIST.TABLE_NAME, MusicProvider.SONG_LIST.LIST_NAME, MusicProvider.SONG_LIST.CREATE_TIME},
                {MusicProvider.LIST_SONG.TABLE_NAME, MusicProvider.LIST_SONG.LIST_ID, MusicProvider.LIST_SONG.SONG_ID},
                {MusicProvider.HISTORY.TABLE_NAME, MusicProvider.HISTORY.SONG_ID, MusicProvider.HISTORY.LISTEN_TIME},
                {MusicProvider.FAVORITE.TABLE_NAME, MusicProvider.FAVORITE.SONG_ID, MusicProvider.FAVORITE.FAVORITE_TIME}};
        for (String[] table : tables) {
            // Each table's directory URI, which is the only form the provider is expected to read,
            // change or delete through.
            Uri uri = Uri.parse("content://" + MusicProvider.AUTHORITY + "/" + table[0]);
            ContentValues values = new ContentValues();
            values.put(table[1], "1");
            values.put(table[2], "2026-01-01 10:00:00");
            Uri item = resolver.insert(uri, values);
            // Every test starts with empty tables, so the first row inserted into each table gets
            // id 1.
            assertEquals(uri + "/1", item.toString());
            // Directory and item URIs get different MIME types, both built from the authority and
            // the table name.
            assertEquals("vnd.android.cursor.dir/vnd." + MusicProvider.AUTHORITY + "./" + table[0],
                    resolver.getType(uri));
            assertEquals("vnd.android.cursor.item/vnd." + MusicProvider.AUTHORITY + "./" + table[0] + "/1",
                    resolver.getType(item));
            // The item URI has a type but is served by no operation: query and insert return null,
            // update and delete change 0 rows.
            assertNull(resolver.query(item, null, null, null, null));
            assertNull(resolver.insert(item, values));
            assertEquals(0, resolver.update(item, values, null, null));
            assertEquals(0, resolver.delete(item, null, null));

            values.put(table[2], "2026-01-02 10:00:00");
            // Changes the time column of the row whose key column is "1", which matches exactly
            // the one row inserted above.
            assertEquals(1, resolver.update(uri, values, table[1] + "=?", new String[]{"1"}));
            Cursor cursor = resolver.query(uri, new String[]{table[2]}, null, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals("2026-01-02 10:00:00", cursor.getString(0));
            cursor.close();
            // A null selection deletes every row, which here is the single inserted one.
            assertEquals(1, resolver.delete(uri, null, null));
            assertEquals(0, count(uri));
        }
    }

    @Test
    public void removeSongFromListRemovesExactlyThatEntry() {
        int a = addList("A");
        int b = addList("B");
        musicManager.addSongToList(a, 1);
        musicManager.addSongToList(a, 2);
        musicManager.addSongToList(b, 1);
        // Song 1 is in both A and B, so only the pair (A, 1) may go; (A, 2) and (B, 1) must
        // remain.
        musicManager.removeSongFromList(a, 1);
        assertEquals("[Bohemian Rhapsody]", titles(musicManager.getListFromSongList(a)));
        assertEquals("[Yesterday]", titles(musicManager.getListFromSongList(b)));
    }

    @Test
    public void aListHoldsEachSongOnceWhileOtherPairsAreAdded() {
        int a = addList("A");
        int b = addList("B");
        musicManager.addSongToList(a, 1);
        // The repeated pair adds nothing, while song 1 can still join list B below.
        musicManager.addSongToList(a, 1);
        musicManager.addSongToList(a, 2);
        musicManager.addSongToList(b, 1);
        assertEquals("[Yesterday, Bohemian Rhapsody]", titles(musicManager.getListFromSongList(a)));
        assertEquals("[Yesterday]", titles(musicManager.getListFromSongList(b)));
    }

    @Test
    public void historyKeepsOneRowPerSongAtItsLatestPlay() throws Exception {
        musicManager.addSongHistory(1);
        settle();
        musicManager.addSongHistory(2);
        settle();
        // Over a second later song 1 plays again, so its single row should now carry the newer
        // time and lead the list.
        Thread.sleep(1100);
        musicManager.addSongHistory(1);
        settle();
        // Three plays of two songs give two rows, not three.
        assertEquals(2, count(MusicProvider.HISTORY.CONTENT_URI));
        assertEquals("[Yesterday, Bohemian Rhapsody]", titles(musicManager.getHistorySong()));
    }

    @Test
    public void pruneSparesHistoryAndOtherListsLiveSongs() throws Exception {
        int a = addList("A");
        int b = addList("B");
        musicManager.addSongToList(a, 1);
        musicManager.addSongToList(a, 2);
        musicManager.addSongToList(b, 2);
        musicManager.addSongToList(b, 3);
        musicManager.addSongHistory(2);
        settle();
        removeFromMediaStore(2);
        // Song 2 was in both lists and in history; pruning drops it from A and B but leaves its
        // history row, so the count stays 1.
        musicManager.updateDatabase();
        settle();
        assertEquals("[Yesterday]", titles(musicManager.getListFromSongList(a)));
        assertEquals("[Africa]", titles(musicManager.getListFromSongList(b)));
        assertEquals(1, count(MusicProvider.HISTORY.CONTENT_URI));
    }

    /** Opens the new-song-list dialog through its control and types the name. */
    private AlertDialog newSongListDialog(MainActivity home, String name) {
        // Finds the control by its exact visible text rather than by id, then clicks it.
        viewWithText(home.findViewById(android.R.id.content), "新建歌单").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input1)).setText(name);
        return dialog;
    }

    private static String titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // A null item becomes "null" in the string instead of throwing, so a missing song
            // shows up in the failure message.
            titles.add(item == null ? null : String.valueOf(item.getDescription().getTitle()));
        }
        return titles.toString();
    }

    private void removeFromMediaStore(int songId) {
        // Deletes by the media store's _ID, the same number the app's tables use as a song id.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
    }

    private int count(Uri uri) {
        // A null projection asks for every column; only the row count is used.
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
