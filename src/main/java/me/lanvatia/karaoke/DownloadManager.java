/*
 * Tracks song downloads in two in-memory lists, queued and completed, and keeps them in step with
 * download rows in the database, telling registered observers after each change. New downloads go
 * out as an intent to DownloadService. queueDownload rejects a song already in either list or
 * refused by the database. downloadCompleted moves a job from queued to completed and adds its
 * song to the library. removeDownload drops a job from its list, the database and disk. KaraokeApp
 * calls loadOldDownloads once, right after construction, to rebuild the lists from the database.
 */
package me.lanvatia.karaoke;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import me.lanvatia.karaoke.model.DBHelper;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.network.DownloadJob;
import me.lanvatia.karaoke.network.DownloadService;

public class DownloadManager {

    public static final String URL_DOWNLOAD_MUSIC_PREFIX = "http://www.songserver.example/music/";
    public static final String URL_DOWNLOAD_LYRIC_PREFIX = "http://www.songserver.example/lyric/";
    private DBHelper mDBHelper;

    /**
     * Jobs still in progress; queueDownload refuses a song ID already present here or in
     * mCompletedJobs.
     */
    private ArrayList<DownloadJob> mQueuedJobs;

    private ArrayList<DownloadJob> mCompletedJobs;

    private Context mContext;

    public DownloadManager(Context context, DBHelper db_helper) {
        mContext = context;
        mDBHelper = db_helper;

        mQueuedJobs = new ArrayList<DownloadJob>();
        mCompletedJobs = new ArrayList<DownloadJob>();

        mObservers = new ArrayList<DownloadObserver>();
    }

    protected void loadOldDownloads() {
        ArrayList<DownloadJob> old_downloads = mDBHelper.getAllDownloadJobs();

        for (DownloadJob dJob : old_downloads) {
            // A stored progress of exactly 100 counts as finished; anything lower is treated as
            // interrupted and started again.
            if (dJob.getProgress() == 100) {
                mCompletedJobs.add(dJob);
            } else {
                // its row goes, so that queueDownload takes it again as a new download
                mDBHelper.removeDownloadSong(dJob.getSong());
                download(dJob.getSong());
            }
        }

        // One notification after the whole reload, not one per job.
        notifyObservers();
    }

    /**
     * Only asks DownloadService to add the song; no list or database change happens here. The song
     * travels as an intent extra, so LocalSong has to be a type an Intent can carry.
     */
    public void download(LocalSong song) {
        Intent i = new Intent(mContext, DownloadService.class);
        i.setAction("add_to_download");
        i.putExtra("download_song", song);
        mContext.startService(i);
    }

    //------ Download Control -------

    public boolean queueDownload(DownloadJob downloadJob) {
        // to add to downloads:
        //  check completed downloads
        for (DownloadJob j : mCompletedJobs) {
            // Songs are matched by ID, not by object identity, so a new job for a song that
            // already finished is refused with a toast and false.
            if (j.getSong().getID() == downloadJob.getSong().getID()) {
                Toast.makeText(KaraokeApp.getInstance(), "您已下载过这首歌曲", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        //  check queued downloads
        for (DownloadJob j : mQueuedJobs) {
            if (j.getSong().getID() == downloadJob.getSong().getID()) {
                Toast.makeText(KaraokeApp.getInstance(), "您正在下载这首歌曲", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        //  add to db
        //  add to queue
        if (mDBHelper.addDownloadSong(downloadJob.getSong())) {
            // The job joins the queue only after the database accepts its row; a refusal there
            // gets the same already-downloaded toast.
            mQueuedJobs.add(downloadJob);
            notifyObservers();
            return true;
        } else {
            Toast.makeText(KaraokeApp.getInstance(), "您已下载过这首歌曲", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public void removeDownload(DownloadJob job) {
        // Progress below 100 means the job may still be running, so it is cancelled before it
        // leaves the queue.
        if (job.getProgress() < 100) {
            job.cancel();
            mQueuedJobs.remove(job);
        } else {
            mCompletedJobs.remove(job);
        }


        // Both the download row and the library song row are dropped, and observers are notified
        // before the files are deleted.
        mDBHelper.removeDownloadSong(job.getSong());
        mDBHelper.removeSong(job.getSong());
        notifyObservers();

        removeDownloadFromDisk(job);
    }

    private void removeDownloadFromDisk(DownloadJob job) {
        LocalSong song = job.getSong();
        File music = new File(song.getSongPath());
        File lyric = new File(song.getLyricPath());

        // Files that do not exist are skipped and delete results are ignored, so removing a
        // download whose files were never written still goes through.
        if (music.exists()) {
            music.delete();
        }

        if (lyric.exists()) {
            lyric.delete();
        }
    }

    public void downloadCompleted(DownloadJob job) {
        // The song is marked as downloaded and added to the library only after the job has moved
        // lists.
        mQueuedJobs.remove(job);
        mCompletedJobs.add(job);

        mDBHelper.setDownloadStatus(job.getSong(), true);
        mDBHelper.addSong(job.getSong());

        notifyObservers();
    }

    //------ Download access -------

    public ArrayList<DownloadJob> getAllDownloads() {
        // A fresh list with completed jobs first, then queued ones; changing it leaves the manager
        // untouched.
        ArrayList<DownloadJob> all_downloads = new ArrayList<DownloadJob>();
        all_downloads.addAll(mCompletedJobs);
        all_downloads.addAll(mQueuedJobs);

        return all_downloads;
    }

    public ArrayList<DownloadJob> getCompletedDownloads() {
        // Returns the manager's own list, not a copy, so a caller that changes it changes the
        // manager's state without any notification.
        return mCompletedJobs;
    }

    public ArrayList<DownloadJob> getQueuedDownloads() {
        return mQueuedJobs;
    }

    //------ Download Observation -------

    public interface DownloadObserver {
        public void onDownloadChanged(DownloadManager manger);
    }

    private ArrayList<DownloadObserver> mObservers;

    public synchronized void deregisterDownloadObserver(DownloadObserver observer) {
        mObservers.remove(observer);
    }


    public synchronized void registerDownloadObserver(DownloadObserver observer) {
        mObservers.add(observer);
    }

    /**
     * Calls each observer in registration order on the calling thread; register, deregister and
     * notify share the instance lock.
     */
    public synchronized void notifyObservers() {
        for (DownloadObserver observer : mObservers) {
            observer.onDownloadChanged(this);
        }
    }
}
