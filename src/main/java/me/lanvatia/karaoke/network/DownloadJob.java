package me.lanvatia.karaoke.network;

import me.lanvatia.karaoke.model.LocalSong;

/**
 * One song's download: its progress runs from 0 to 100, and 100 means done.
 */
public class DownloadJob {
    private LocalSong mSong;
    private int mProgress;
    /**
     * Volatile: cancel runs on the main thread while the download thread reads the flag.
     */
    private volatile boolean mIsCancelled = false;

    /**
     * DownloadService starts new jobs at 0.
     */
    public DownloadJob(LocalSong song, int progress) {
        mSong = song;
        mProgress = progress;
    }

    public LocalSong getSong() {
        return mSong;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    /**
     * Stops the transfer; DownloadService checks this between reads.
     */
    public void cancel() {
        mIsCancelled = true;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }
}
