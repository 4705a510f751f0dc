/*
 * Receives add_to_download intents that carry a LocalSong, wraps each song in a DownloadJob at
 * progress 0 and, if the shared DownloadManager accepts the job, runs a DownloadTask for it on a
 * single-thread executor, so jobs run one after another. Each task saves the music file, reporting
 * progress as it goes, and then saves the lyric file. On success, the main thread marks the job
 * 100, tells the manager, starts a media scan and posts a notification. The service stops itself
 * through notifyScanCompleted once the manager's queue is empty.
 */
package me.lanvatia.karaoke.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import me.lanvatia.karaoke.DownloadManager;
import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.activity.MainActivity;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.MediaScannerNotifier;
import me.lanvatia.karaoke.util.Log;

/**
 * Takes the songs that DownloadManager.download sends, queues them with the manager and downloads
 * each song's music and lyric files, one job at a time.
 */
public class DownloadService extends Service {
    private static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
    /**
     * DownloadTest reads the song back from a started service intent by this literal key, so the
     * two must stay equal.
     */
    private static final String EXTRA_DOWNLOAD_SONG = "download_song";
    private static final String CHANNEL_ID = "download";
    // its own thread, so that a download does not hold up the AsyncTasks of the screens
    private static final Executor DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * The queue and its state live in the app-wide manager, the same one the screens and tests
     * read, not in the service.
     */
    private DownloadManager mDownloadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = KaraokeApp.getInstance().getDownloadManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with any other action, and null intents, are dropped without starting a task.
        if (intent != null && ACTION_ADD_TO_DOWNLOAD.equals(intent.getAction())) {
            DownloadJob job = new DownloadJob((LocalSong) intent.getSerializableExtra(EXTRA_DOWNLOAD_SONG), 0);
            // the manager refuses, with a toast, a song that is downloaded or downloading already
            if (mDownloadManager.queueDownload(job)) {
                // Because the executor has one thread, a second job waits until the first has
                // ended, even when the first one fails.
                new DownloadTask(job).executeOnExecutor(DOWNLOAD_EXECUTOR);
            }
        }
        // After the system kills the service, it is not recreated unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by MediaScannerNotifier once no scan is outstanding.
     */
    public void notifyScanCompleted() {
        // Jobs that failed stay in the queue, so while one is listed, the service keeps running.
        if (mDownloadManager.getQueuedDownloads().isEmpty()) {
            stopSelf();
        }
    }

    private void notifyDownloadCompleted(LocalSong song) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists only updates its name, so this can run for every
        // completed download.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载管理", NotificationManager.IMPORTANCE_LOW));
        // opens the 下载管理 tab, in the MainActivity already running if there is one
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.DOWNLOAD_NOTIFICATION, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The song ID is the request code, so each song gets its own PendingIntent rather than
        // sharing one whose extras are overwritten.
        PendingIntent content = PendingIntent.getActivity(this, song.getID(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.download_activity_icon)
                .setContentTitle(song.getName())
                .setContentText("完成")
                .setContentIntent(content)
                .setAutoCancel(true)
                .build();
        // The song ID is also the notification ID: a second completion of the same song replaces
        // its notification instead of adding one.
        manager.notify(song.getID(), notification);
    }

    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private DownloadJob mJob;

        public DownloadTask(DownloadJob job) {
            mJob = job;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LocalSong song = mJob.getSong();
            try {
                fetch(DownloadManager.URL_DOWNLOAD_MUSIC_PREFIX + encode(song.getSongName()), song.getSongPath(), true);
                // A job cancelled during the music transfer skips the lyric request.
                if (!mJob.isCancelled()) {
                    fetch(DownloadManager.URL_DOWNLOAD_LYRIC_PREFIX + encode(song.getLyricName()), song.getLyricPath(), false);
                }
                // A cancel that lands after both files are saved still yields false, so
                // onPostExecute leaves the job unfinished.
                return !mJob.isCancelled();
            } catch (IOException e) {
                Log.e("download of " + song + " failed: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (done) {
                // Progress reaches 100 before the manager is told, so the job already reads as
                // done when the manager handles it.
                mJob.setProgress(100);
                mDownloadManager.downloadCompleted(mJob);
                // The notifier is constructed only for its side effects; it calls
                // notifyScanCompleted back on this service later.
                new MediaScannerNotifier(DownloadService.this, mJob);
                notifyDownloadCompleted(mJob.getSong());
            }
        }

        private String encode(String file_name) throws IOException {
            // URLEncoder turns spaces into "+", which a path does not read as a space, so "Don't
            // Look Back" becomes "Don%27t+Look+Back" and then "Don%27t%20Look%20Back"; a literal
            // "+" in a name is already "%2B", so the replace leaves it alone.
            return URLEncoder.encode(file_name, "UTF-8").replace("+", "%20");
        }

        /**
         * Saves url to path; the music file sets the job's progress as it goes, up to 99 until the
         * whole job is done.
         */
        private void fetch(String url, String path, boolean bShowProgress) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + " answered " + connection.getResponseCode());
                }
                File file = new File(path);
                file.getParentFile().mkdirs();
                // This is -1 when the server sends no length; progress then stays where it was for
                // this file.
                long length = connection.getContentLength();
                long received = 0;
                byte[] buf = new byte[8192];
                int count;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    // Cancellation is checked before every read, so a cancelled transfer stops
                    // within one buffer and leaves a partial file.
                    while (!mJob.isCancelled() && (count = in.read(buf)) != -1) {
                        out.write(buf, 0, count);
                        received += count;
                        // Scaling by 99 keeps 100 for a finished job; with length 1000 and 505
                        // bytes received, 505*99/1000 gives 49. The observers are told only when
                        // this whole number changes, at most 100 times per file, and the long
                        // arithmetic keeps received*99 from overflowing.
                        if (bShowProgress && length > 0 && received * 99 / length != mJob.getProgress()) {
                            mJob.setProgress((int) (received * 99 / length));
                            mDownloadManager.notifyObservers();
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
