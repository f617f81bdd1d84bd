/*
 * Reads and writes the app's playlists, playlist entries and play history through MusicProvider's
 * content URIs. It joins the stored song ids with the device's audio media store to build
 * MediaBrowserCompat.MediaItem lists. The app tables hold only media store ids, so each reader
 * first collects ids from an app table, then runs one media query with an id IN list built from
 * them, and finally puts the results back in the order of the collected ids. Recording history and
 * pruning stale playlist entries run on new threads with no result or completion signal, while the
 * other methods run on the calling thread.
 */
package com.brameria.mplayer.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicManager {

    public static String SONG_LIST_NAME_OR_ID = "songListNameOrId";
    public static String LOCAL_SONG_LIST = "localSongList";
    public static String HISTORY_LIST = "historyList";
    public static String FAVORITE_SONG = "favorite_song";

    /**
     * Used only to reach the ContentResolver; the background threads in addSongHistory and
     * UpdateDatabaseThread read it as well.
     */
    Context context;
    public MusicManager(Context context) {
        super();
        this.context = context;
    }

    /**
     * Inserts a playlist row whose id comes from the table's autoincrement key; the name is not
     * checked, so two lists may share a name.
     */
    public void addSongList(String name) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MusicProvider.SONG_LIST.LIST_NAME, name);
        // The zero-padded, fixed-width pattern makes text order match time order, which lets the
        // create_time desc sort in getAllSongList put the newest list first.
        values.put(MusicProvider.SONG_LIST.CREATE_TIME,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        resolver.insert(MusicProvider.SONG_LIST.CONTENT_URI, values);
    }

    /**
     * Returns every playlist, newest first, as SongList objects built from the id, the name and
     * the stored time string; an empty table gives an empty list.
     */
    public List<SongList> getAllSongList() {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver
                .query(MusicProvider.SONG_LIST.CONTENT_URI, null, null, null,
                        MusicProvider.SONG_LIST.CREATE_TIME + " desc");
        int idIndex = cursor.getColumnIndex(MusicProvider.SONG_LIST.ID);
        int nameIndex = cursor.getColumnIndex(MusicProvider.SONG_LIST.LIST_NAME);
        int timeIndex = cursor.getColumnIndex(MusicProvider.SONG_LIST.CREATE_TIME);

        List<SongList> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            SongList songList = new SongList(cursor.getInt(idIndex), cursor
                    .getString(nameIndex), cursor.getString(timeIndex));
            list.add(songList);
        }
        cursor.close();
        return list;
    }

    /**
     * Builds one playlist's items in two queries: the list_song rows give the song ids in table
     * order, then the media store supplies title, artist and album id for those ids.
     */
    public List<MediaBrowserCompat.MediaItem> getListFromSongList(int songListId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MusicProvider.LIST_SONG.CONTENT_URI, null,
                MusicProvider.LIST_SONG.LIST_ID + "=" + songListId, null, null);
        List<Integer> songIdList = new ArrayList<>();
        int songIdIndex = cursor.getColumnIndex(MusicProvider.LIST_SONG.SONG_ID);
        while (cursor.moveToNext()) {
            songIdList.add(cursor.getInt(songIdIndex));
        }
        cursor.close();

        // List.toString gives "[3, 7, 12]"; cutting the first and last characters leaves "3, 7,
        // 12" for the SQL IN list.
        String songIds = songIdList.toString();
        songIds = songIds.substring(1, songIds.length() -1);
        // The media rows come back sorted by title, but the map and the loop below restore the
        // playlist's own order.
        Cursor queryResult = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null,
                Media._ID + " in (" + songIds + ")", null, Media.TITLE);
        int titleColumn = queryResult.getColumnIndex(Media.TITLE);
        int artistColumn = queryResult.getColumnIndex(Media.ARTIST);
        int idColumn = queryResult.getColumnIndex(Media._ID);
        int albumIdColumn = queryResult.getColumnIndex(Media.ALBUM_ID);

        Map<Integer, MediaBrowserCompat.MediaItem> mediaItemMap = new HashMap<>();
        while (queryResult.moveToNext()) {
            int id = queryResult.getInt(idColumn);
            // The album key receives the ALBUM_ID column, an id rather than an album name, and the
            // media URI is the external audio path with the song id appended.
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, queryResult.getString(titleColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, queryResult.getString(artistColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(id))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, queryResult.getString(albumIdColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            "content://media/external/audio/media/" + id)
                    .build();
            // Flag 0 sets neither FLAG_BROWSABLE nor FLAG_PLAYABLE on the item.
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                    metadata.getDescription(), 0);
            mediaItemMap.put(id, item);
        }
        queryResult.close();

        List<MediaBrowserCompat.MediaItem> songList = new ArrayList<>();
        // One entry is added per stored id, so a song id stored twice for this playlist appears
        // twice. An id that has left the media store, before the prune has run, is skipped.
        for (Integer id : songIdList) {
            if (mediaItemMap.containsKey(id)) {
                songList.add(mediaItemMap.get(id));
            }
        }
        return songList;
    }

    /**
     * Deletes every row pairing this list and song, so a pair stored twice goes in one call; a
     * pair that is not stored deletes nothing.
     */
    public void removeSongFromList(int songListId, int songId) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(MusicProvider.LIST_SONG.CONTENT_URI,
                MusicProvider.LIST_SONG.LIST_ID + "=" + songListId + " and " +
                MusicProvider.LIST_SONG.SONG_ID + "=" + songId, null);
    }

    /**
     * Adds the song only when no row already pairs it with this list, so repeated calls through
     * this method leave one entry.
     */
    public void addSongToList(int songListId ,int songId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MusicProvider.LIST_SONG.CONTENT_URI,
                new String[]{MusicProvider.LIST_SONG.ID},
                MusicProvider.LIST_SONG.LIST_ID + "=" + songListId + " and " +
                MusicProvider.LIST_SONG.SONG_ID + "=" + songId,
                null, null);
        // The id-only projection is enough here, since only the row count matters; the cursor is
        // closed on both branches.
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put(MusicProvider.LIST_SONG.LIST_ID, songListId);
            values.put(MusicProvider.LIST_SONG.SONG_ID, songId);
            resolver.insert(MusicProvider.LIST_SONG.CONTENT_URI, values);
        }
        cursor.close();
    }

    /**
     * Lists every audio file in the external media store, sorted by title, with the same metadata
     * mapping as the playlist and history readers; it reads the id as a string and needs no second
     * query.
     */
    public List<MediaBrowserCompat.MediaItem> getLocalSong() {
        ContentResolver resolver = context.getContentResolver();
        List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();
        Cursor cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, Media.TITLE);

        int titleColumn = cursor.getColumnIndex(Media.TITLE);
        int artistColumn = cursor.getColumnIndex(Media.ARTIST);
        int idColumn = cursor.getColumnIndex(Media._ID);
        int albumIdColumn = cursor.getColumnIndex(Media.ALBUM_ID);

        while (cursor.moveToNext()) {
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, cursor.getString(titleColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(artistColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, cursor.getString(idColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, cursor.getString(albumIdColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            "content://media/external/audio/media/" + cursor.getString(idColumn))
                    .build();
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(metadata.getDescription(), 0);
            list.add(item);
        }

        cursor.close();
        return list;
    }

    /**
     * Starts the prune and returns at once, so a reader called right after may still find stale
     * ids, which it skips because the media query no longer returns them.
     */
    public void updateDatabase() {
        new UpdateDatabaseThread().start();
    }

    /**
     * Records a play on a new thread; the song's old history rows are deleted before the insert,
     * so while history is written only here each song keeps one row holding its latest play time.
     * Separate calls are not ordered against each other or against getHistorySong.
     */
    public void addSongHistory(int songId) {
        new Thread(() -> {
            ContentResolver contentResolver = context.getContentResolver();

            contentResolver.delete(MusicProvider.HISTORY.CONTENT_URI,
                    MusicProvider.HISTORY.SONG_ID + "=" + songId, null);

            ContentValues values = new ContentValues();
            values.put(MusicProvider.HISTORY.SONG_ID, songId);
            values.put(MusicProvider.HISTORY.LISTEN_TIME,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            contentResolver.insert(MusicProvider.HISTORY.CONTENT_URI, values);
        }).start();
    }

    /**
     * Returns played songs, most recent first, using the same two-step id lookup as
     * getListFromSongList.
     */
    public List<MediaBrowserCompat.MediaItem> getHistorySong() {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MusicProvider.HISTORY.CONTENT_URI, null, null, null,
                MusicProvider.HISTORY.LISTEN_TIME + " desc");
        List<Integer> songIdList = new ArrayList<>();
        int songIdIndex = cursor.getColumnIndex(MusicProvider.HISTORY.SONG_ID);
        while (cursor.moveToNext()) {
            songIdList.add(cursor.getInt(songIdIndex));
        }
        cursor.close();

        Map<Integer, MediaBrowserCompat.MediaItem> mediaItemMap = new HashMap<>();

        String songIds = songIdList.toString();
        songIds = songIds.substring(1, songIds.length() - 1);
        Cursor queryResult = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null,
                Media._ID + " in (" + songIds + ")", null, null);
        // Logs how many media rows matched the history ids, at error level.
        Log.e("queryResult:", String.valueOf(queryResult.getCount()));
        int titleColumn = queryResult.getColumnIndex(Media.TITLE);
        int artistColumn = queryResult.getColumnIndex(Media.ARTIST);
        int idColumn = queryResult.getColumnIndex(Media._ID);
        int albumIdColumn = queryResult.getColumnIndex(Media.ALBUM_ID);

        while (queryResult.moveToNext()) {
            int id = queryResult.getInt(idColumn);
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, queryResult.getString(titleColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, queryResult.getString(artistColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(id))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, queryResult.getString(albumIdColumn))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            "content://media/external/audio/media/" + String.valueOf(id))
                    .build();
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                    metadata.getDescription(), 0);

            mediaItemMap.put(id, item);
        }
        queryResult.close();

        // Rebuilds the listen-time order, because the media query above has no sort order of its
        // own. Songs that have left the media store keep their history row but are skipped.
        List<MediaBrowserCompat.MediaItem> songList = new ArrayList<>();
        for (Integer id : songIdList) {
            if (mediaItemMap.containsKey(id)) {
                songList.add(mediaItemMap.get(id));
            }
        }
        return songList;
    }

    /**
     * Removes playlist entries whose song id is no longer in the external media store; history
     * rows are left as they are. Each run reads every media id, so its cost grows with the size of
     * the library.
     */
    public class UpdateDatabaseThread extends Thread {
        @Override
        public void run() {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null,
                    null, null, null);
            int songIdIndex = cursor.getColumnIndex(Media._ID);
            List<Integer> songIdList = new ArrayList<>();

            while(cursor.moveToNext()) {
                songIdList.add(cursor.getInt(songIdIndex));
            }
            cursor.close();

            // With media ids 4 and 9 the filter becomes song_id not in (4, 9), deleting every
            // list_song row that holds any other id.
            String songIds = songIdList.toString();
            songIds = songIds.substring(1, songIds.length() -1);
            resolver.delete(MusicProvider.LIST_SONG.CONTENT_URI,
                    MusicProvider.LIST_SONG.SONG_ID + " not in (" + songIds + ")" , null);
        }
    }
}
