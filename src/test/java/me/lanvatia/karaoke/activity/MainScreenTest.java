package me.lanvatia.karaoke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import me.lanvatia.karaoke.Host;
import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void launcherShowsSplashThenMainScreenWithItsTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity welcome = Host.build(launch).setup().get();
        assertTrue(welcome instanceof WelcomeActivity);
        Host.idleFor(1400);
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        Host.idleFor(100);
        assertTrue(welcome.isFinishing());
        MainActivity main = (MainActivity) Host.startNext(welcome);

        TabHost tabs = main.getTabHost();
        assertEquals(0, tabs.getCurrentTab());
        Class<?>[] contents = {LocalTabActivity.class, OnlineTabActivity.class, DownloadTabActivity.class};
        String[] titles = {"播放列表", "网络歌曲", "下载管理"};
        for (int i = 0; i < titles.length; i++) {
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(titles[i]);
            TextView title = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tab_title);
            assertEquals(titles[i], title.getText().toString());
            assertEquals(contents[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }

        Intent notification = new Intent(main, MainActivity.class).putExtra(MainActivity.DOWNLOAD_NOTIFICATION, true);
        assertEquals(2, Robolectric.buildActivity(MainActivity.class, notification).setup().get().getTabHost().getCurrentTab());

        // a rotation during the splash opens the main screen once
        ActivityController<? extends Activity> rotated = Host.build(launch).setup();
        Host.idleFor(700);
        rotated.recreate();
        Host.idleFor(1500);
        assertNotNull(shadowOf(rotated.get()).getNextStartedActivity());
        assertNull(shadowOf(rotated.get()).getNextStartedActivity());
    }

    @Test
    public void localTabListsPlaylistsAndOpensEach() {
        LocalTabActivity local = (LocalTabActivity) Host.tab(Host.start(), "播放列表");
        ListView list = local.getListView();
        assertEquals(Arrays.asList("我的列表", "练习歌曲", "其他", "全部歌曲", "歌手"), Host.rows(list));

        Host.click(list, 0);
        assertNull(shadowOf(local).peekNextStartedActivity());

        Host.click(list, 1);
        Intent practice = shadowOf(local).getNextStartedActivity();
        int practice_id = KaraokeApp.getInstance().getPlaylistManager().getPlaylistList(true).get("练习歌曲");
        assertEquals(PlaylistActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals(practice_id, practice.getIntExtra("playlist_id", 0));

        Host.click(list, 3);
        Intent all = shadowOf(local).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(-1, all.getIntExtra("playlist_id", 0));

        Host.click(list, 4);
        assertEquals(SingerListActivity.class.getName(), shadowOf(local).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPlaylistNeedsANewName() {
        LocalTabActivity local = (LocalTabActivity) Host.tab(Host.start(), "播放列表");
        shadowOf(local).clickMenuItem(Menu.FIRST);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView().findViewById(R.id.edit_new_playlist_name);

        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请输入新建列表名称", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("练习歌曲");
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("列表名称重复，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("周末");
        Host.button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(!dialog.isShowing());
        assertEquals(Arrays.asList("我的列表", "练习歌曲", "周末", "其他", "全部歌曲", "歌手"), Host.rows(local.getListView()));
        assertTrue(KaraokeApp.getInstance().getPlaylistManager().getPlaylistList(true).containsKey("周末"));
    }
}
