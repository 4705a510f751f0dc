package me.lanvatia.karaoke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.lanvatia.karaoke.Host;
import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The online screens against the song server stand-in that the build starts. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private MainActivity mMain = Host.start();

    private ListActivity tab(String title) {
        return (ListActivity) Host.tab((OnlineTabActivity) Host.tab(mMain, "网络歌曲"), title);
    }

    private static void waitForRows(ListActivity screen, int count) {
        Host.waitFor(() -> screen.getListAdapter().getCount() == count);
    }

    /** Waits for the loads on the AsyncTask thread to end, leaving their results still to be posted. */
    private static void waitForLoads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** The text of a view in a list's footer, which sits after its rows. */
    private static TextView footer(ListView list, int id) {
        return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(id);
    }

    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void recommendListsTheServersPicksAndLoadsAgainAfterAFailure() {
        Host.setNetwork(false);
        ListActivity recommend = tab("推荐");
        View failed = recommend.findViewById(R.id.image_connect_failed);
        Host.waitFor(() -> failed.getVisibility() == View.VISIBLE);

        Host.setNetwork(true);
        failed.performClick();
        waitForRows(recommend, 5);
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(Arrays.asList("春天的歌/林夏", "海边/陈雨", "回家/张森", "Don't Look Back/The Lanterns", "山谷/孙阳"),
                Host.rows(recommend.getListView()));

        Host.click(recommend.getListView(), 3);
        assertEquals("Don't Look Back", latestDialogTitle());
    }

    @Test
    public void allSongsComeInPagesOfTwenty() throws InterruptedException {
        ListActivity songs = tab("全部");
        ListView list = songs.getListView();
        waitForRows(songs, 20);
        assertEquals("已显示20首,共26首歌曲", footer(list, R.id.text_songs_count).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());

        Host.click(list, 20);
        // the list on screen changes only on the main thread
        waitForLoads();
        assertEquals(20, songs.getListAdapter().getCount());
        waitForRows(songs, 26);
        assertEquals("共计:26首歌曲", footer(list, R.id.text_songs_count).getText().toString());
        assertFalse(list.getAdapter().getView(26, null, list).isEnabled());
    }

    @Test
    public void singersComeInPagesAndOpenTheirSongs() throws InterruptedException {
        ListActivity singers = tab("歌手");
        ListView list = singers.getListView();
        waitForRows(singers, 20);
        assertEquals("查看更多...", footer(list, R.id.text_songs_more).getText().toString());
        Host.click(list, 20);
        waitForLoads();
        assertEquals(20, singers.getListAdapter().getCount());
        waitForRows(singers, 21);
        assertEquals("共计21个歌手", footer(list, R.id.text_songs_more).getText().toString());

        Host.click(list, 0);
        Host.waitFor(() -> shadowOf(singers).peekNextStartedActivity() != null);
        PlaylistActivity songs = (PlaylistActivity) Host.startNext(singers);
        ListView song_list = (ListView) songs.findViewById(R.id.list_songs);
        assertEquals(Arrays.asList("春天的歌/林夏", "夜空/林夏", "晴天/林夏", "共计：3首歌曲"), Host.rows(song_list));
        Host.click(song_list, 2);
        assertEquals("晴天", latestDialogTitle());
    }

    @Test
    public void searchMatchesASingerOrASongName() {
        ListActivity search = tab("搜索");
        EditText input = (EditText) search.findViewById(R.id.edit_online_search);
        View button = search.findViewById(R.id.btn_online_search);
        button.performClick();
        assertEquals("请输入歌手名或歌曲名", ShadowToast.getTextOfLatestToast());

        input.setText("林夏");
        button.performClick();
        waitForRows(search, 3);
        input.setText("Don't Look Back");
        button.performClick();
        waitForRows(search, 1);
        assertEquals(Arrays.asList("Don't Look Back/The Lanterns"), Host.rows(search.getListView()));
        assertEquals(View.GONE, search.findViewById(R.id.image_search_empty).getVisibility());

        input.setText("没有这首歌");
        button.performClick();
        Host.waitFor(() -> search.findViewById(R.id.image_search_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, search.getListAdapter().getCount());
    }

    private AlertDialog offlineDialog(LocalTabActivity local) {
        shadowOf(local).clickMenuItem(Menu.FIRST + 1);
        Host.waitFor(() -> "离线下载".equals(latestDialogTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void offlineScanAddsTheSongsThatTheServerKnows() throws IOException {
        for (String file : new String[] {"晴天_林夏.mp3", "Don't Look Back_The Lanterns.mp3", "未知_无名.mp3", "readme"}) {
            PlayerTest.write(Util.getMusicDir() + file, "ID3");
        }
        LocalTabActivity local = (LocalTabActivity) Host.tab(mMain, "播放列表");
        Host.setNetwork(false);
        assertTrue(shadowOf(offlineDialog(local)).getMessage().toString().contains("(连接网络失败，无法获取！)"));

        Host.setNetwork(true);
        assertTrue(shadowOf(offlineDialog(local)).getMessage().toString().contains("http://www.songserver.example/karaoke.rar"));
        Host.button(DialogInterface.BUTTON_POSITIVE);
        AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
        TextView count = (TextView) shadowOf(scan).getView().findViewById(R.id.text_songs_count);
        Host.waitFor(() -> count.getText().toString().equals("共扫描到2首歌曲"));
        assertTrue(scan.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        Playlist all = KaraokeApp.getInstance().getPlaylistManager().getPlaylist(-1, "全部歌曲");
        List<String> names = Arrays.asList(all.get(0).toString(), all.get(1).toString());
        assertEquals(2, all.size());
        assertTrue(names.containsAll(Arrays.asList("晴天_林夏", "Don't Look Back_The Lanterns")));
    }
}
