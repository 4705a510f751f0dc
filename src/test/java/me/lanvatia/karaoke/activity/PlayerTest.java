package me.lanvatia.karaoke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.lanvatia.karaoke.Host;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Lyric;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.view.LyricView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private PlayerActivity mPlayer;
    private LyricView mLyricView;

    static void write(String path, String text) throws IOException {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A song whose lyric has two lines, at begin and begin + 700 (in 10 ms), and that plays 2:05. */
    static LocalSong song(int id, String name, int begin) throws IOException {
        LocalSong song = new LocalSong(id, name, "陈雨");
        write(song.getSongPath(), "ID3");
        write(song.getLyricPath(), "<lyric name=\"" + name + "\" singer=\"陈雨\">"
                + "<l b=\"" + begin + "\" e=\"" + (begin + 80) + "\"><w w=\"" + name + "\" d=\"40\"/><w w=\"b\" d=\"40\"/></l>"
                + "<l b=\"" + (begin + 700) + "\" e=\"" + (begin + 780) + "\"><w w=\"x\" d=\"80\"/></l></lyric>");
        // the host decodes no audio: the file's duration is told to its MediaPlayer
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getSongPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        return song;
    }

    static Playlist playlist(LocalSong... songs) {
        Playlist playlist = new Playlist(PlaylistManager.PLAYLIST_TEMP_ID, "测试");
        for (LocalSong song : songs) {
            playlist.add(song);
        }
        return playlist;
    }

    private void launch(Playlist playlist) {
        Activity from = Robolectric.buildActivity(Activity.class).get();
        PlayerActivity.launch(from, playlist);
        mPlayer = (PlayerActivity) Host.startNext(from);
        mLyricView = (LyricView) mPlayer.findViewById(R.id.view_lyric);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mLyricView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Host.idleFor(0);
    }

    @After
    public void stopLyricThread() {
        if (mLyricView != null) {
            mLyricView.surfaceDestroyed(null);
        }
    }

    private String text(int id) {
        return ((TextView) mPlayer.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) mPlayer.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        mPlayer.findViewById(id).performClick();
        Host.idleFor(0);
    }

    @Test
    public void playsThePlaylistFromItsSelectedSong() throws IOException {
        Playlist playlist = playlist(song(1, "海边", 800), song(2, "梦里", 900));
        playlist.select(1);
        launch(playlist);
        assertEquals("正在播放", text(R.id.text_play_now));
        assertEquals("2:05", text(R.id.text_total_time));
        assertEquals(R.drawable.pause_btn_selector, image(R.id.btn_play));
        assertEquals(1, ((Gallery) mPlayer.findViewById(R.id.gallery_play_list)).getSelectedItemPosition());
        assertEquals(9000, mLyricView.getCurSentenceBeginTime());

        Host.idleFor(3500);
        SeekBar bar = (SeekBar) mPlayer.findViewById(R.id.progress_play);
        assertEquals("0:03", text(R.id.text_play_time));
        assertEquals(3, bar.getProgress());
        assertEquals(125, bar.getMax());
    }

    @Test
    public void controlsPauseChangeSongAndMode() throws IOException {
        launch(playlist(song(1, "海边", 800), song(2, "梦里", 900), song(3, "远方", 1000)));
        click(R.id.btn_play);
        assertEquals("暂停播放", text(R.id.text_play_now));
        assertEquals(R.drawable.play_btn_selector, image(R.id.btn_play));
        for (int id : new int[] {R.id.btn_restart, R.id.btn_repeat, R.id.btn_switch}) {
            ShadowToast.reset();
            click(id);
            assertEquals("需先播放音乐", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("伴奏", text(R.id.btn_switch));
        click(R.id.btn_play);
        assertEquals("正在播放", text(R.id.text_play_now));
        assertEquals(R.drawable.pause_btn_selector, image(R.id.btn_play));

        Host.idleFor(2000);
        click(R.id.btn_play_next);
        assertEquals(9000, mLyricView.getCurSentenceBeginTime());
        assertEquals("0:00", text(R.id.text_play_time));
        click(R.id.btn_play_prev);
        click(R.id.btn_play_prev);
        assertEquals(10000, mLyricView.getCurSentenceBeginTime());

        assertEquals(R.drawable.order_repeat_btn_selector, image(R.id.btn_play_mode_switch));
        click(R.id.btn_play_mode_switch);
        assertEquals("随机播放", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.random_btn_selector, image(R.id.btn_play_mode_switch));
        click(R.id.btn_play_mode_switch);
        assertEquals("单曲循环", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.single_repeat_btn_selector, image(R.id.btn_play_mode_switch));
        // at its end a song in 单曲循环 starts again
        Host.idleFor(126500);
        assertEquals("0:01", text(R.id.text_play_time));
        assertEquals(10000, mLyricView.getCurSentenceBeginTime());

        click(R.id.btn_play_mode_switch);
        assertEquals("列表循环", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.order_repeat_btn_selector, image(R.id.btn_play_mode_switch));
        // the last song's end goes round to the first
        Host.idleFor(125000);
        assertEquals(8000, mLyricView.getCurSentenceBeginTime());
    }

    @Test
    public void seekBarRestartRepeatAndSwitchMoveThePlayer() throws IOException {
        launch(playlist(song(1, "海边", 800)));
        SeekBar bar = (SeekBar) mPlayer.findViewById(R.id.progress_play);
        bar.setProgress(16);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(15000, mLyricView.getCurSentenceBeginTime());
        Host.idleFor(1000);
        assertEquals("0:17", text(R.id.text_play_time));

        click(R.id.btn_repeat);
        assertEquals(15000, mLyricView.getCurSentenceBeginTime());
        Host.idleFor(1000);
        assertEquals("0:16", text(R.id.text_play_time));

        click(R.id.btn_restart);
        assertEquals(8000, mLyricView.getCurSentenceBeginTime());
        Host.idleFor(1000);
        assertEquals("0:01", text(R.id.text_play_time));

        click(R.id.btn_switch);
        assertEquals("原唱", ((Button) mPlayer.findViewById(R.id.btn_switch)).getText().toString());
        click(R.id.btn_switch);
        assertEquals("伴奏", ((Button) mPlayer.findViewById(R.id.btn_switch)).getText().toString());
    }

    @Test
    public void songWithoutFileOrLyricToastsAndDoesNotPlay() throws IOException {
        LocalSong song = new LocalSong(9, "无声", "无名");
        write(song.getLyricPath(), "not a lyric");
        launch(playlist(song));
        assertTrue(ShadowToast.showedToast("歌词加载失败"));
        assertEquals("播放音乐失败！", ShadowToast.getTextOfLatestToast());
        assertFalse("正在播放".equals(text(R.id.text_play_now)));
    }

    @Test
    public void lyricKeepsEachWordsFirstCharacterAndItsTimes() throws IOException {
        LocalSong song = song(1, "海边", 800);
        Lyric lyric = new Lyric();
        assertTrue(lyric.loadLyric(song.getLyricPath()));
        assertEquals("海边", lyric.getSongName());
        assertEquals("陈雨", lyric.getSinger());
        assertEquals(2, lyric.size());
        // a longer word is cut to its first character and followed by a space
        assertEquals("海 b", lyric.getSentence(0).getSentence());
        assertEquals(800, lyric.getSentence(0).getBeginTimeStamp());
        assertEquals(880, lyric.getSentence(0).getEndTimeStamp());
        assertEquals(80, lyric.getSentence(1).get(0).getDuration());

        write(song.getLyricPath(), "<lyric><l b=\"x\" e=\"1\"/></lyric>");
        assertFalse(new Lyric().loadLyric(song.getLyricPath()));
    }
}
