/*
 * Application singleton that builds the database helper and playlist manager at start-up and hands
 * out the network, download and config managers. Each of those three is created on first request
 * and then reused. getInstance returns null until onCreate has run.
 */
package me.lanvatia.karaoke;

import android.app.Application;

import me.lanvatia.karaoke.model.DBHelper;

public class KaraokeApp extends Application {
    private static KaraokeApp sInstance;

    private PlaylistManager mPlaylistManager;
    private DBHelper mDBHelper = null;
    private NetworkManager mNetworkManager = null;
    private DownloadManager mDownloadManager = null;
    private ConfigManager mConfigManager = null;

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;

        mDBHelper = new DBHelper(this);
        mPlaylistManager = new PlaylistManager(mDBHelper);

        // Runs on every start; what happens when this playlist already exists is left to
        // DBHelper.createPlaylist.
        mPlaylistManager.createPlaylist("练习歌曲");
    }

    public static KaraokeApp getInstance() {
        return sInstance;
    }

    public PlaylistManager getPlaylistManager() {
        return mPlaylistManager;
    }

    public NetworkManager getNetworkManager() {
        if (mNetworkManager == null) {
            mNetworkManager = new NetworkManager(this);
        }

        return mNetworkManager;
    }

    public DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(this, mDBHelper);
            // Old downloads are loaded only once, on the call that creates the manager.
            mDownloadManager.loadOldDownloads();
        }

        return mDownloadManager;
    }

    public ConfigManager getConfigManager() {
        if (mConfigManager == null) {
            mConfigManager = new ConfigManager(this);
        }

        return mConfigManager;
    }
}
