/*
 * Serves the app's own SQLite database through a ContentProvider with four tables: playlists,
 * playlist entries, play history and favorites. onCreate opens the database file, creates any
 * missing table and registers one URI pattern for each table and one for each single row. The
 * other methods turn the matched code into a table name and pass the caller's selection, arguments
 * and sort order straight to SQLiteDatabase. Only whole-table URIs are served by query, insert,
 * delete and update; row URIs are recognised by getType alone.
 */
package com.brameria.mplayer.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class MusicProvider extends ContentProvider {

    /**
     * Opened in onCreate and used by every operation that follows.
     */
    SQLiteDatabase database;
    Context context;
    public static final String AUTHORITY = "com.brameria.mplayer.model.MusicProvider";
    /**
     * Static and filled in onCreate, so a match attempted before onCreate has run returns NO_MATCH
     * and each operation falls to its default branch.
     */
    public static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Column names and URI for playlists. ID is "id", not the _ID it inherits from BaseColumns, so
     * queries and sorts on this table use ID. TABLE_CODE and ITEM_CODE are the matcher results for
     * the table URI and for a URI ending in a row number.
     */
    public static final class SONG_LIST implements BaseColumns {
        public static final String TABLE_NAME = "song_list";
        public static final String ID = "id";
        public static final String LIST_NAME = "list_name";
        public static final String CREATE_TIME = "create_time";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final int TABLE_CODE = 0;
        public static final int ITEM_CODE = 1;
    }

    /**
     * Rows placing one media store song id in one playlist; nothing in the schema keeps the same
     * pair from appearing twice.
     */
    public static final class LIST_SONG implements BaseColumns {
        public static final String TABLE_NAME = "list_song";
        public static final String ID = "id";
        public static final String LIST_ID = "list_id";
        public static final String SONG_ID = "song_id";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final int TABLE_CODE = 2;
        public static final int ITEM_CODE = 3;
    }

    /**
     * One row per recorded play: song_id holds a media store id and listen_time the formatted play
     * time.
     */
    public static final class HISTORY implements BaseColumns {
        public static final String TABLE_NAME = "history";
        public static final String ID = "id";
        public static final String SONG_ID = "song_id";
        public static final String LISTEN_TIME = "listen_time";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final int TABLE_CODE = 4;
        public static final int ITEM_CODE = 5;
    }

    /**
     * Songs marked as favorite with the time of marking, laid out like HISTORY.
     */
    public static final class FAVORITE implements BaseColumns {
        public static final String TABLE_NAME = "favorite";
        public static final String ID = "id";
        public static final String SONG_ID = "song_id";
        public static final String FAVORITE_TIME = "favorite_time";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final int TABLE_CODE = 6;
        public static final int ITEM_CODE = 7;
    }

    /**
     * Runs when the provider starts: opens or creates the private database file named after the
     * authority, then creates any table that is missing. Because of if not exists, a table that
     * already exists keeps its old columns even if a statement below is changed.
     */
    @Override
    public boolean onCreate() {
        context = getContext();
        database = context.openOrCreateDatabase(AUTHORITY+ ".db", Context.MODE_PRIVATE, null);

        database.execSQL("create table if not exists " +
                SONG_LIST.TABLE_NAME + " (" +
                SONG_LIST.ID + " integer not null primary key autoincrement," +
                SONG_LIST.LIST_NAME + " varchar(20) not null," +
                SONG_LIST.CREATE_TIME + " datetime not null" +
                ");");

        // song_id has no declared type, so SQLite gives it no affinity and keeps the value type
        // inserted. SQLite checks the foreign key only when foreign key enforcement is switched on
        // for the connection, and this method does not switch it on.
        database.execSQL("create table if not exists " +
                LIST_SONG.TABLE_NAME + " (" +
                LIST_SONG.ID + " integer not null primary key autoincrement," +
                LIST_SONG.LIST_ID + " integer not null," +
                LIST_SONG.SONG_ID + " not null," +
                "foreign key(list_id) references song_list(id)" +
                ");");

        database.execSQL("create table if not exists " +
                HISTORY.TABLE_NAME + " (" +
                HISTORY.ID + " integer not null primary key autoincrement," +
                HISTORY.SONG_ID + " not null," +
                HISTORY.LISTEN_TIME + " datetime not null" +
                ");");

        database.execSQL("create table if not exists " +
                FAVORITE.TABLE_NAME + " (" +
                FAVORITE.ID + " integer not null primary key autoincrement," +
                FAVORITE.SONG_ID + " not null," +
                FAVORITE.FAVORITE_TIME + " datetime not null" +
                ");");

        // Each table gets a plain path and a path with a numeric row id; '#' matches digits only,
        // so song_list/5 yields code 1 while song_list/abc matches nothing.
        matcher.addURI(AUTHORITY, SONG_LIST.TABLE_NAME, SONG_LIST.TABLE_CODE);
        matcher.addURI(AUTHORITY, SONG_LIST.TABLE_NAME + "/#", SONG_LIST.ITEM_CODE);
        matcher.addURI(AUTHORITY, LIST_SONG.TABLE_NAME, LIST_SONG.TABLE_CODE);
        matcher.addURI(AUTHORITY, LIST_SONG.TABLE_NAME + "/#", LIST_SONG.ITEM_CODE);
        matcher.addURI(AUTHORITY, HISTORY.TABLE_NAME, HISTORY.TABLE_CODE);
        matcher.addURI(AUTHORITY, HISTORY.TABLE_NAME + "/#", HISTORY.ITEM_CODE);
        matcher.addURI(AUTHORITY, FAVORITE.TABLE_NAME, FAVORITE.TABLE_CODE);
        matcher.addURI(AUTHORITY, FAVORITE.TABLE_NAME + "/#", FAVORITE.ITEM_CODE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Only table codes are handled, so a row URI such as history/3 returns null rather than
        // that row.
        switch (matcher.match(uri)) {
            case SONG_LIST.TABLE_CODE :
                return database.query(SONG_LIST.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            case LIST_SONG.TABLE_CODE :
                return database.query(LIST_SONG.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            case HISTORY.TABLE_CODE :
                return database.query(HISTORY.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            case FAVORITE.TABLE_CODE :
                return database.query(FAVORITE.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            default: return null;
        }
    }

    /**
     * Gives a dir MIME type for table URIs and an item type for row URIs, both built from the
     * authority and path.
     */
    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case SONG_LIST.TABLE_CODE :
            case LIST_SONG.TABLE_CODE :
            case HISTORY.TABLE_CODE :
            // getPath keeps its leading slash. The song list table therefore gives
            // "vnd.android.cursor.dir/vnd.com.brameria.mplayer.model.MusicProvider./song_list".
            case FAVORITE.TABLE_CODE : return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + uri.getPath();
            case SONG_LIST.ITEM_CODE :
            case LIST_SONG.ITEM_CODE :
            case HISTORY.ITEM_CODE :
            case FAVORITE.ITEM_CODE : return "vnd.android.cursor.item/vnd." + uri.getAuthority() + "." + uri.getPath();
            default : return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri contentUri;

        switch (matcher.match(uri)) {
            case SONG_LIST.TABLE_CODE : {
                contentUri = Uri.parse("content://" + AUTHORITY + "/" + SONG_LIST.TABLE_NAME + "/" +
                        database.insert(SONG_LIST.TABLE_NAME, null, values));
                break;
            }
            case LIST_SONG.TABLE_CODE : {
                contentUri = Uri.parse("content://" + AUTHORITY + "/" + LIST_SONG.TABLE_NAME + "/" +
                        database.insert(LIST_SONG.TABLE_NAME, null, values));
                break;
            }
            case HISTORY.TABLE_CODE : {
                contentUri = Uri.parse("content://" + AUTHORITY + "/" + HISTORY.TABLE_NAME + "/" +
                        database.insert(HISTORY.TABLE_NAME, null, values));
                break;
            }
            case FAVORITE.TABLE_CODE: {
                contentUri = Uri.parse("content://" + AUTHORITY + "/" + FAVORITE.TABLE_NAME + "/" +
                        database.insert(FAVORITE.TABLE_NAME, null, values));
                break;
            }
            default: return null;
        }
        return contentUri;
    }

    /**
     * Returns the number of deleted rows, or 0 for an unmatched or row URI; a null selection
     * deletes every row of the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case SONG_LIST.TABLE_CODE : return database.delete(SONG_LIST.TABLE_NAME, selection, selectionArgs);
            case LIST_SONG.TABLE_CODE : return database.delete(LIST_SONG.TABLE_NAME, selection, selectionArgs);
            case HISTORY.TABLE_CODE : return database.delete(HISTORY.TABLE_NAME, selection, selectionArgs);
            case FAVORITE.TABLE_CODE : return database.delete(FAVORITE.TABLE_NAME, selection, selectionArgs);
            default: return 0;
        }
    }

    /**
     * Routes like delete and returns the number of changed rows; a null selection updates every
     * row of the table.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case SONG_LIST.TABLE_CODE : return database.update(SONG_LIST.TABLE_NAME, values, selection, selectionArgs);
            case LIST_SONG.TABLE_CODE : return database.update(LIST_SONG.TABLE_NAME, values, selection, selectionArgs);
            case HISTORY.TABLE_CODE : return database.update(HISTORY.TABLE_NAME, values, selection, selectionArgs);
            case FAVORITE.TABLE_CODE : return database.update(FAVORITE.TABLE_NAME, values, selection, selectionArgs);
            default: return 0;
        }
    }
}
