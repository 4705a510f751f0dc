package me.lanvatia.karaoke.model;

import android.media.MediaScannerConnection;
import android.net.Uri;

import me.lanvatia.karaoke.network.DownloadJob;
import me.lanvatia.karaoke.network.DownloadService;
import me.lanvatia.karaoke.util.Log;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConnection;
    private DownloadJob mDownloadJob;
    private DownloadService mService;
    /**
     * The count is static, so it is shared across all notifiers, and is changed only under the
     * class lock, as the scan callbacks come on other threads. The service is told once no scans
     * remain outstanding from any of them.
     */
    private static int sScannedFilesInProgress = 0;
    
    public MediaScannerNotifier(DownloadService service, DownloadJob job) {        
        mDownloadJob = job;
        mService = service;       
        mConnection = new MediaScannerConnection(mService, this);   
        mConnection.connect();
    }   

    @Override
    public void onMediaScannerConnected() {
        String path = mDownloadJob.getSong().getSongPath();
        Log.d("Adding to media library -> " + mDownloadJob.getSong().getSongName());
        // The file is counted only when a scan actually starts, and before it starts, keeping the
        // count balanced with onScanCompleted.
        if(mConnection.isConnected()) {
            synchronized (MediaScannerNotifier.class) {
                sScannedFilesInProgress += 1;
            }
            mConnection.scanFile(path, null);
        }
    }
    
    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("Added to media library -> " + uri);
        synchronized (MediaScannerNotifier.class) {
            sScannedFilesInProgress -= 1;
            // Each notifier scans one file, so it disconnects after that file's callback.
            mConnection.disconnect();
            if(sScannedFilesInProgress == 0) {
                mService.notifyScanCompleted();
            }
        }
    }
}
