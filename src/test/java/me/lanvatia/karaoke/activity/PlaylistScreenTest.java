package me.lanvatia.karaoke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.lanvatia.karaoke.Host;
import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private PlaylistManager mPlaylistManager;
    private int mPracticeID;
    private LocalTabActivity mLocal;

    @Before
    public void addSongs() {
        mPlaylistManager = KaraokeApp.getInstance().getPlaylistManager();
        mPlaylistManager.addSong(new LocalSong(11, "海边", "陈雨"));
        mPlaylistManager.addSong(new LocalSong(12, "梦里", "陈雨"));
        mPlaylistManager.addSong(new LocalSong(13, "远方", "王晨"));
        mPracticeID = mPlaylistManager.getPlaylistList(true).get("练习歌曲");
        mPlaylistManager.addSongToPlaylist(mPracticeID, 11);
        mPlaylistManager.addSongToPlaylist(mPracticeID, 13);
        mLocal = (LocalTabActivity) Host.tab(Host.start(), "播放列表");
    }

    /** Opens a row of the local tab: 1 练习歌曲, 3 全部歌曲, 4 歌手 (with no list of one's own). */
    private <T> T open(int position) {
        Host.click(mLocal.getListView(), position);
        @SuppressWarnings("unchecked")
        T screen = (T) Host.startNext(mLocal);
        return screen;
    }

    static Playlist launchedPlaylist(android.app.Activity from) {
        Intent player = shadowOf(from).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        return (Playlist) player.getSerializableExtra("playlist");
    }

    @Test
    public void playlistShowsItsSongsAndPlaysTheOneTapped() {
        PlaylistActivity practice = open(1);
        ListView list = (ListView) practice.findViewById(R.id.list_songs);
        assertEquals("练习歌曲", ((TextView) practice.findViewById(R.id.text_header)).getText().toString());
        assertEquals(Arrays.asList("海边/陈雨", "远方/王晨", "共计：2首歌曲"), Host.rows(list));

        Host.click(list, 2);
        assertNull(shadowOf(practice).peekNextStartedActivity());
        Host.click(list, 1);
        Playlist played = launchedPlaylist(practice);
        assertEquals(1, played.getSelectedIndex());
        assertEquals("远方", played.getSelected().getName());

        mPlaylistManager.createPlaylist("空列表");
        PlaylistActivity.launch(practice, mPlaylistManager.getPlaylistList(false).get("空列表"), "空列表");
        PlaylistActivity empty = (PlaylistActivity) Host.startNext(practice);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.image_playlist_empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.list_songs).getVisibility());
    }

    @Test
    public void contextMenuAddsASongToAnotherListAndRemovesItFromItsOwn() {
        PlaylistActivity all = open(3);
        ListView list = (ListView) all.findViewById(R.id.list_songs);
        Host.contextMenu(list, 1);
        assertFalse(Host.menuItem("从当前列表中移除").isEnabled());
        Host.pick("添加至我的列表");
        Host.pick("练习歌曲");
        assertEquals(3, mPlaylistManager.getPlaylist(mPracticeID, "练习歌曲").size());

        PlaylistActivity practice = open(1);
        list = (ListView) practice.findViewById(R.id.list_songs);
        Host.contextMenu(list, 0);
        Host.pick("添加至我的列表");
        assertFalse(Host.menuItem("练习歌曲").isEnabled());
        Host.contextMenu(list, 0);
        assertTrue(Host.menuItem("从当前列表中移除").isEnabled());
        Host.pick("从当前列表中移除");
        assertEquals(Arrays.asList("远方/王晨", "梦里/陈雨", "共计：2首歌曲"), Host.rows(list));
        assertEquals(2, mPlaylistManager.getPlaylist(mPracticeID, "练习歌曲").size());
    }

    @Test
    public void singerListGroupsAllSongsBySinger() {
        SingerListActivity singers = open(4);
        ListView list = (ListView) singers.findViewById(R.id.list_singers);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(2, names.size());
        assertTrue(names.containsAll(Arrays.asList("陈雨", "王晨")));

        Host.click(list, names.indexOf("陈雨"));
        PlaylistActivity songs = (PlaylistActivity) Host.startNext(singers);
        assertEquals(Arrays.asList("海边/陈雨", "梦里/陈雨", "共计：2首歌曲"), Host.rows((ListView) songs.findViewById(R.id.list_songs)));

        Host.contextMenu(list, names.indexOf("王晨"));
        Host.pick("播放全部");
        Playlist played = launchedPlaylist(singers);
        assertEquals(1, played.size());
        assertEquals("远方", played.get(0).getName());
    }
}
