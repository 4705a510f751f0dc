/*
 * Robolectric tests of the download path: each test starts the app through Host, opens the 网络歌曲
 * tab, asks for a song as the online screens do, answers the confirmation dialog, and then runs
 * the recorded service starts by hand. DownloadService threads fetch from the server that the
 * build starts, and waitForDone runs the main looper until the manager lists the song as
 * completed. The tests check saved files, the 全部歌曲 playlist, the 下载管理 rows and context menu, the
 * notification's target tab, the refusal of duplicates, removal, the not-prompted setting and the
 * resuming of unfinished downloads.
 */
package me.lanvatia.karaoke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import me.lanvatia.karaoke.ConfigManager;
import me.lanvatia.karaoke.DownloadManager;
import me.lanvatia.karaoke.Host;
import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.DBHelper;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.network.DownloadJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads from the song server stand-in that the build starts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Jobs and rows are matched by these IDs, not by object identity.
     */
    private static final LocalSong SUNNY = new LocalSong(26, "晴天", "林夏");
    private static final LocalSong BACK = new LocalSong(9, "Don't Look Back", "The Lanterns");
    // a song that the server has no files for
    private static final LocalSong MISSING = new LocalSong(99, "没有", "无名");

    /**
     * JUnit builds a new instance for each test and Robolectric resets the application between
     * tests, so every test starts the app afresh.
     */
    private MainActivity mMain = Host.start();
    private OnlineTabActivity mOnline = (OnlineTabActivity) Host.tab(mMain, "网络歌曲");

    /**
     * The manager is looked up on each call because the application, and so the manager, is new in
     * each test.
     */
    private static DownloadManager manager() {
        return KaraokeApp.getInstance().getDownloadManager();
    }

    /** Asks for a download as the online screens do, and answers the dialog with that button. */
    private void download(LocalSong song, int button) {
        OnlineTabActivity.downloadSong(song, mOnline);
        Host.button(button);
        Host.runStartedServices();
    }

    private static void waitForDone(LocalSong song) {
        Host.waitFor(() -> manager().getCompletedDownloads().stream().anyMatch(job -> job.getSong().getID() == song.getID()));
    }

    @Test
    public void downloadFetchesTheSongAndItsLyricThenNotifies() {
        OnlineTabActivity.downloadSong(SUNNY, mOnline);
        Host.button(DialogInterface.BUTTON_NEGATIVE);
        // The negative button must start no service at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        download(SUNNY, DialogInterface.BUTTON_POSITIVE);
        waitForDone(SUNNY);
        assertEquals(100, manager().getAllDownloads().get(0).getProgress());
        assertTrue(new File(SUNNY.getSongPath()).isFile());
        assertTrue(new File(SUNNY.getLyricPath()).isFile());
        assertEquals("晴天", KaraokeApp.getInstance().getPlaylistManager().getPlaylist(-1, "全部歌曲").get(0).getName());

        DownloadTabActivity downloads = (DownloadTabActivity) Host.tab(mMain, "下载管理");
        ListView list = downloads.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("完成", ((TextView) row.findViewById(R.id.text_progress_download)).getText().toString());

        NotificationManager notifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the intent that a tap on the completion notification would deliver.
        android.content.Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // A MainActivity that is already running gets the intent through newIntent, as the
        // SINGLE_TOP and CLEAR_TOP flags bring about, and must switch to tab 2.
        running.newIntent(open);
        assertEquals(2, running.get().getTabHost().getCurrentTab());
    }

    @Test
    public void notPromptedSkipsTheDialogAfterARestartToo() {
        OnlineTabActivity.downloadSong(SUNNY, mOnline);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(dialog).getView().findViewById(R.id.check_not_prompted)).setChecked(true);
        // Ticking the check box before the positive answer is what saves the choice.
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);

        OnlineTabActivity.downloadSong(BACK, mOnline);
        // No new dialog was shown: the second request started its service directly.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(BACK.getID(), ((LocalSong) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getSerializableExtra("download_song")).getID());
        // A new ConfigManager reads the stored setting, so the choice holds after a restart.
        assertFalse(new ConfigManager(RuntimeEnvironment.getApplication()).isShowDownloadDialog());
    }

    @Test
    public void aSongIsQueuedOnceWhileDownloadingOrDownloaded() {
        OnlineTabActivity.downloadSong(SUNNY, mOnline);
        Host.button(DialogInterface.BUTTON_POSITIVE);
        OnlineTabActivity.downloadSong(SUNNY, mOnline);
        Host.button(DialogInterface.BUTTON_POSITIVE);
        // Both requests were recorded before either service ran, so the second one reaches
        // queueDownload while the first is still queued.
        Host.runStartedServices();
        assertEquals("您正在下载这首歌曲", ShadowToast.getTextOfLatestToast());
        assertEquals(1, manager().getAllDownloads().size());

        waitForDone(SUNNY);
        download(SUNNY, DialogInterface.BUTTON_POSITIVE);
        // A finished song is refused with the other toast, and no second job is added.
        assertEquals("您已下载过这首歌曲", ShadowToast.getTextOfLatestToast());
        assertEquals(1, manager().getAllDownloads().size());
    }

    @Test
    public void downloadsTabShowsProgressPlaysAndRemoves() {
        // downloads run one at a time, so the failed one has ended once the other is done
        download(MISSING, DialogInterface.BUTTON_POSITIVE);
        download(SUNNY, DialogInterface.BUTTON_POSITIVE);
        waitForDone(SUNNY);
        // The failed job stays queued with its partial progress.
        DownloadJob failed = manager().getQueuedDownloads().get(0);
        assertEquals(MISSING.getID(), failed.getSong().getID());
        assertTrue(failed.getProgress() < 100);

        DownloadTabActivity downloads = (DownloadTabActivity) Host.tab(mMain, "下载管理");
        ListView list = downloads.getListView();
        View done = list.getAdapter().getView(0, null, list);
        View waiting = list.getAdapter().getView(1, null, list);
        assertEquals("晴天", ((TextView) done.findViewById(R.id.text_song_name)).getText().toString());
        assertEquals("林夏", ((TextView) done.findViewById(R.id.text_singer_name)).getText().toString());
        // The bar shows only for an unfinished download, and its text gives the percent.
        assertEquals(View.GONE, done.findViewById(R.id.progress_download).getVisibility());
        assertEquals(failed.getProgress() + "%", ((TextView) waiting.findViewById(R.id.text_progress_download)).getText().toString());
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.progress_download).getVisibility());

        // the row of an unfinished download does not play
        Host.click(list, 1);
        assertNull(shadowOf(downloads).peekNextStartedActivity());
        Host.click(list, 0);
        // Playing from the downloads tab hands the player a playlist in SINGLE_REPEAT mode.
        Playlist played = PlaylistScreenTest.launchedPlaylist(downloads);
        assertEquals(Playlist.PlaylistMode.SINGLE_REPEAT, played.getPlayMode());
        assertEquals(SUNNY.getID(), played.get(0).getID());

        Host.contextMenu(list, 1);
        // An unfinished row offers only 移除 in its context menu.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        Host.pick("移除");
        // Removing an unfinished row cancels its job, which stops fetch between reads.
        assertTrue(failed.isCancelled());
        Host.contextMenu(list, 0);
        Host.pick("播放");
        assertEquals(SUNNY.getID(), PlaylistScreenTest.launchedPlaylist(downloads).get(0).getID());
        Host.contextMenu(list, 0);
        // Removing a finished download must delete both files and drop the song from the 全部歌曲
        // playlist.
        Host.pick("移除");
        assertTrue(manager().getAllDownloads().isEmpty());
        assertFalse(new File(SUNNY.getSongPath()).exists());
        assertFalse(new File(SUNNY.getLyricPath()).exists());
        assertTrue(KaraokeApp.getInstance().getPlaylistManager().getPlaylist(-1, "全部歌曲").isEmpty());
    }

    @Test
    public void anUnfinishedDownloadResumesAtTheManagersFirstUse() {
        // This records BACK as an unfinished download before any manager exists.
        new DBHelper(RuntimeEnvironment.getApplication()).addDownloadSong(BACK);
        // The call is made only for its effect: the manager's first use must start the service
        // that resumes BACK.
        manager();
        Host.runStartedServices();
        waitForDone(BACK);
        assertTrue(new File(BACK.getLyricPath()).isFile());
    }
}
