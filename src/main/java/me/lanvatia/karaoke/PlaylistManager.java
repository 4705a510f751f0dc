/*
 * Thin layer over DBHelper for playlists and songs: most calls pass straight through. It also
 * keeps a cached name-to-ID map of playlists and updates in-memory Playlist objects only after the
 * database accepts a change. Negative IDs are reserved for special lists.
 */
package me.lanvatia.karaoke;

import java.util.HashMap;

import me.lanvatia.karaoke.model.DBHelper;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;

/*
 *                      PlaylistManager
 *            ┌─────────┴─────────┐
 *           DBHelper             │
 *            ┌─────────┴─────────┐
 *          Playlist        Local Songs
 */
public class PlaylistManager {
    // 临时播放列表ID
    public static final int PLAYLIST_TEMP_ID = -2;
    // 网络播放列表ID
    public static final int PLAYLIST_ONLINE_ID = -3;
    // 表示非法的列表ID
    public static final int PLAYLIST_INVALID = -4;
    // 表示“全部歌曲”这个特殊列表的ID
    public static final int PLAYLIST_ALL_SONGS_ID = -1;

    private DBHelper mDBHelper;
    /**
     * Null until first read; package-private and keyed by name, so a put with a name already
     * present replaces its ID.
     */
    HashMap<String, Integer> mPlaylistListCache;

    public PlaylistManager(DBHelper db_helper) {
        mPlaylistListCache = null;
        mDBHelper = db_helper;
    }

    //-------- 歌单操作 ------------
    public HashMap<String, Integer> getPlaylistList(boolean bForceSync) {
        // The cached map itself is returned, not a copy, so later createPlaylist calls show up in
        // a map the caller already holds.
        if (bForceSync || mPlaylistListCache == null)
            mPlaylistListCache = mDBHelper.getPlaylistList();
        return mPlaylistListCache;
    }

    public Playlist createPlaylist(String playlist_name) {
        Playlist new_playlist = mDBHelper.createPlaylist(playlist_name);
        //同时更新已加载的cache
        if (new_playlist != null && mPlaylistListCache != null) {
            mPlaylistListCache.put(new_playlist.getName(), new_playlist.getID());
        }
        return new_playlist;
    }

    public Playlist getPlaylist(int playlist_id, String playlist_name) {
        return mDBHelper.getPlaylist(playlist_id, playlist_name);
    }

    //-------- 歌曲操作 ------------
    public boolean addSong(LocalSong song) {
        return mDBHelper.addSong(song);
    }

    public boolean removeSong(int song_id) {
        return mDBHelper.removeSong(song_id);
    }

    public boolean addSongToPlaylist(Playlist playlist, LocalSong song) {
        // The Playlist object changes only after the database accepts the link, so memory never
        // gains a song the database refused.
        if (addSongToPlaylist(playlist.getID(), song.getID())) {
            playlist.add(song);
            return true;
        } else
            return false;
    }

    public boolean addSongToPlaylist(int playlist_id, int song_id) {
        return mDBHelper.addSongToPlaylist(playlist_id, song_id);
    }

    public boolean removeSongFromPlaylist(Playlist playlist, LocalSong song) {
        // Same order as adding: the in-memory playlist loses the song only if the database removal
        // succeeded.
        if (mDBHelper.removeSongFromPlaylist(playlist.getID(), song.getID())) {
            playlist.remove(song);
            return true;
        } else {
            return false;
        }
    }
}
