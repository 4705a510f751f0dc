/*
 * Wraps one writable SQLite database holding four tables: all songs, a playlist directory with
 * unique names, a playlist-to-song map keyed by song_id, and download songs with a 0/1 downloaded
 * flag. The constructor opens the database through the inner SQLiteOpenHelper, which creates the
 * tables on first use. On a version change it drops all four tables and recreates them, losing the
 * stored rows. Public methods build their where clauses as SQL text and go through the private
 * insert, delete, query and update helpers. Each add method first checks isExist and skips the
 * insert when a matching row is already there. A playlist's songs are read by joining playlist_map
 * to all_songs on song_id.
 */
package me.lanvatia.karaoke.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.network.DownloadJob;
import me.lanvatia.karaoke.util.Log;

public class DBHelper {
    private SQLiteDatabase mDB;

    private static final String DB_NAME = "karaoke"; // 包括: 所有歌曲表(all_songs)、歌单名字目录表(playlist_dir)、歌单歌曲映射表(playlist_map)、下载歌曲表(download_songs)

    private static final String TABLE_ALL_SONGS = "all_songs";
    private static final String TABLE_PLAYLIST_DIR = "playlist_dir";
    private static final String TABLE_PLAYLIST_MAP = "playlist_map";
    private static final String TABLE_DOWNLOAD_SONGS = "download_songs";
    /**
     * Raising this number makes onUpgrade drop and rebuild every table on devices that already
     * have the database.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Autoincrement key and the first column of all_songs; getPlaylist reads the song fields at
     * indexes 1 to 3 because of this column order.
     */
    private static final String ROW_ID = "id";

    private static final String ROW_SONG_ID = "song_id";
    private static final String ROW_SONG_NAME = "song_name";
    private static final String ROW_SINGER = "singer";

    private static final String ROW_PLAYLIST_ID = "playlist_id";
    private static final String ROW_PLAYLIST_NAME = "playlist_name";

    private static final String ROW_IS_DOWNLOADED = "is_downloaded";

    class InternalDBHelper extends SQLiteOpenHelper {
        public InternalDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 所有歌曲
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ALL_SONGS + "(" + ROW_ID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT" + ","
                    + ROW_SONG_ID + " INTEGER" + "," + ROW_SONG_NAME + " VARCHAR" + "," + ROW_SINGER + " VARCHAR" + ");");
            // 歌单目录
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST_DIR + "(" + ROW_PLAYLIST_ID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT" + "," + ROW_PLAYLIST_NAME
                    + " VARCHAR UNIQUE" + ");");
            // 歌单歌曲映射
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST_MAP + "(" + ROW_ID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT" + "," + ROW_PLAYLIST_ID + " INTEGER" + ","
                    + ROW_SONG_ID + " INTEGER" + ");");
            // 下载歌曲
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD_SONGS + "(" + ROW_ID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT" + "," + ROW_SONG_ID + " INTEGER" + ","
                    + ROW_SONG_NAME + " VARCHAR" + "," + ROW_SINGER + " VARCHAR" + "," + ROW_IS_DOWNLOADED + " INTEGER" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade keeps no data: every table is dropped and then recreated empty by
            // onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALL_SONGS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_DIR);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_MAP);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_SONGS);
            onCreate(db);
        }
    }

    public DBHelper(Context cxt) {
        InternalDBHelper db_helper = new InternalDBHelper(cxt, DB_NAME, null, DATABASE_VERSION);
        // The database is opened, and created or upgraded if needed, once at construction; every
        // method then uses this one handle.
        mDB = db_helper.getWritableDatabase();
    }

    // 创建歌单
    public Playlist createPlaylist(String playlist_name) {
        Playlist playlist = null;
        // The name is quoted with sqlEscapeString, and String.valueOf turns a null name into the
        // text "null". A playlist is returned only when no row has this name and the insert
        // succeeds; otherwise the result is null.
        if (!isExist(TABLE_PLAYLIST_DIR, ROW_PLAYLIST_NAME + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(playlist_name)))) {
            ContentValues values = new ContentValues();
            values.put(ROW_PLAYLIST_NAME, playlist_name);
            long id = insert(TABLE_PLAYLIST_DIR, values);
            // SQLiteDatabase.insert returns -1 on failure; any other value is the new row id,
            // which becomes the playlist id.
            if (id != -1) {
                playlist = new Playlist((int)id, playlist_name);
            }
        }
        return playlist;
    }

    // 获取歌单列表
    public HashMap<String, Integer> getPlaylistList() {
        // Maps playlist name to id. Names are UNIQUE in the table, so no key overwrites another,
        // but the map's iteration order is unspecified.
        HashMap<String, Integer> playlist_list = new HashMap<String, Integer>();
        String[] query_key = new String[] {
                ROW_PLAYLIST_ID, ROW_PLAYLIST_NAME
        };
        Cursor cursor = query(TABLE_PLAYLIST_DIR, query_key, null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty map is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Column indexes follow query_key: 0 is the playlist id, 1 is the name.
            playlist_list.put(cursor.getString(1), Integer.valueOf(cursor.getInt(0)));
            cursor.moveToNext();
        }
        cursor.close();
        return playlist_list;
    }

    // 获取歌单
    public Playlist getPlaylist(int playlist_id, String playlist_name) {
        Playlist playlist = new Playlist(playlist_id, playlist_name);
        StringBuffer sql_query = new StringBuffer();
        // PLAYLIST_ALL_SONGS_ID is the sentinel for "all songs"; any other id is joined through
        // playlist_map on song_id.
        if (playlist_id == PlaylistManager.PLAYLIST_ALL_SONGS_ID) // 所有歌曲
        {
            sql_query.append("SELECT * FROM " + TABLE_ALL_SONGS);
        } else {
            // Filters the product of the two tables, so a song appears once for each matching map
            // row. Because all_songs is listed first, its columns come first in SELECT *.
            sql_query.append("SELECT * FROM " + TABLE_ALL_SONGS + "," + TABLE_PLAYLIST_MAP + " WHERE " + TABLE_PLAYLIST_MAP + "." + ROW_PLAYLIST_ID + "=" + playlist_id + " AND "
                    + TABLE_PLAYLIST_MAP + "." + ROW_SONG_ID + "=" + TABLE_ALL_SONGS + "." + ROW_SONG_ID);
        }

        Cursor cursor = mDB.rawQuery(sql_query.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Index 0, the row id, is skipped; indexes 1 to 3 are song_id, song_name and singer in
            // all_songs column order, which holds for both queries.
            playlist.add(new LocalSong(cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
            cursor.moveToNext();
        }
        cursor.close();
        return playlist;
    }

    // 添加歌曲
    public boolean addSong(LocalSong song) {
        boolean added = false;
        // Songs are keyed by song_id: if a row with this id exists, nothing is written and false
        // is returned.
        if (!isExist(TABLE_ALL_SONGS, ROW_SONG_ID + " = '" + song.getID() + "'")) {
            ContentValues values = new ContentValues();

            values.put(ROW_SONG_ID, song.getID());
            values.put(ROW_SONG_NAME, song.getName());
            values.put(ROW_SINGER, song.getSinger());

            insert(TABLE_ALL_SONGS, values);
            added = true;
            Log.d("[addSong]" + song.toString());
        }

        return added;
    }

    // 删除歌曲
    public boolean removeSong(LocalSong song) {
        return removeSong(song.getID());
    }

    /**
     * Deletes from all_songs only. The song's playlist_map rows remain, but getPlaylist's join no
     * longer matches them, so the song drops out of every playlist. Returns true whether or not a
     * row matched.
     */
    public boolean removeSong(int song_id) {
        delete(TABLE_ALL_SONGS, ROW_SONG_ID + " = '" + song_id + "'");
        return true;
    }

    // 添加歌曲到歌单
    public boolean addSongToPlaylist(int playlist_id, int song_id) {
        boolean added = false;
        // Each playlist and song pair is stored once; adding it again returns false.
        if (!isExist(TABLE_PLAYLIST_MAP, ROW_PLAYLIST_ID + " = '" + playlist_id + "' AND " + ROW_SONG_ID + " = '" + song_id + "'")) {
            ContentValues values = new ContentValues();

            values.put(ROW_PLAYLIST_ID, playlist_id);
            values.put(ROW_SONG_ID, song_id);

            insert(TABLE_PLAYLIST_MAP, values);
            added = true;
        }
        return added;
    }

    // 在歌单中删除歌曲
    public boolean removeSongFromPlaylist(int playlist_id, int song_id) {
        delete(TABLE_PLAYLIST_MAP, ROW_PLAYLIST_ID + " = '" + playlist_id + "' AND " + ROW_SONG_ID + "= " + "'" + song_id + "'");
        return true;
    }

    // 添加下载歌曲
    public boolean addDownloadSong(LocalSong song) {
        boolean added = false;
        // A null song returns false without touching the database.
        if (song == null)
            return added;

        if (!isExist(TABLE_DOWNLOAD_SONGS, ROW_SONG_ID + " = '" + song.getID() + "'")) {
            ContentValues values = new ContentValues();
            values.put(ROW_SONG_ID, song.getID());
            values.put(ROW_SONG_NAME, song.getName());
            values.put(ROW_SINGER, song.getSinger());
            // New downloads start at 0, not downloaded; setDownloadStatus later sets it to 1.
            values.put(ROW_IS_DOWNLOADED, "0");
            insert(TABLE_DOWNLOAD_SONGS, values);
            added = true;
            Log.d("[addDownloadSong]" + song.toString());
        }

        return added;
    }

    // 获取所有下载任务
    public ArrayList<DownloadJob> getAllDownloadJobs() {
        // Builds one DownloadJob per download row. Only a stored flag of 1 sets progress to 100;
        // any other value leaves the job as constructed with 0.
        ArrayList<DownloadJob> download_jobs = new ArrayList<DownloadJob>();
        String[] query_key = new String[] {
            ROW_SONG_ID, ROW_SONG_NAME, ROW_SINGER, ROW_IS_DOWNLOADED
        };
        Cursor cursor = query(TABLE_DOWNLOAD_SONGS, query_key, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LocalSong song = new LocalSong(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
            DownloadJob job = new DownloadJob(song, 0);
            if (cursor.getInt(3) == 1) {
                job.setProgress(100);
            }
            download_jobs.add(job);
            cursor.moveToNext();
        }

        cursor.close();
        return download_jobs;
    }

    // 删除下载歌曲
    public void removeDownloadSong(LocalSong song) {
        delete(TABLE_DOWNLOAD_SONGS, ROW_SONG_ID + "= '" + song.getID() + "'");
    }

    // 设置歌曲的下载完成状态
    public void setDownloadStatus(LocalSong song, boolean is_downloaded) {
        ContentValues values = new ContentValues();
        values.put(ROW_IS_DOWNLOADED, (is_downloaded ? 1 : 0));
        // update returns the number of rows changed, and zero means this song has no download row;
        // that case is only logged.
        int row_count = update(TABLE_DOWNLOAD_SONGS, values, ROW_SONG_ID + " = '" + song.getID() + "'");

        if (row_count == 0) {
            Log.d("setDownloadStatus: " + song.toString() + " Failed");
        }
    }

    /**
     * Selects all columns with the given raw where clause and reports whether at least one row
     * matched.
     */
    private boolean isExist(String table, String whereClause) {
        Cursor cursor = query(table, null, whereClause);
        boolean is_exist = ((cursor != null) && (cursor.getCount() > 0));
        cursor.close();
        return is_exist;
    }

    private long insert(String table, ContentValues values) {
        return mDB.insert(table, null, values);
    }

    private void delete(String table, String whereClause) {
        mDB.delete(table, whereClause, null);
    }

    private Cursor query(String table, String[] columns, String selection) {
        return mDB.query(table, columns, selection, null, null, null, null);
    }

    private int update(String table, ContentValues values, String selection) {
        return mDB.update(table, values, selection, null);
    }
}
