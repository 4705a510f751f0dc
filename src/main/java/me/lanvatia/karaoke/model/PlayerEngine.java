package me.lanvatia.karaoke.model;

import android.media.MediaPlayer;
import android.os.Handler;

import java.util.Random;

import me.lanvatia.karaoke.util.Log;

/**
 * Plays the songs of a playlist with MediaPlayer. The playlist object is kept as given, so a mode
 * or selection change made on it by the caller is followed here.
 */
public class PlayerEngine implements MediaPlayer.OnCompletionListener {
    public interface PlayerEngineListener {
        public void onTrackPlay(int duration);

        public void onTrackChanged(LocalSong song);

        public void onTrackProgress(int seconds);

        public void onTrackStop();

        public void onTrackPause();

        public void onTrackVolume();

        public void onTrackStreamError();
    }

    // onTrackProgress comes about once a second while a song plays
    private static final int PROGRESS_INTERVAL_MSEC = 1000;

    private Playlist mPlaylist;
    private PlayerEngineListener mListener;
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsPaused = false;
    // The songs hold the voice on one channel and the backing on the other; one is heard at a time.
    private float mLeftVolume = 1f;
    private float mRightVolume = 0f;
    private Random mRandom = new Random();
    private Handler mHandler = new Handler();
    /**
     * Reposts itself only while a song plays, so a pause, a stop or a finished song ends the chain
     * by itself.
     */
    private Runnable mProgressTask = new Runnable() {
        public void run() {
            if (isPlaying()) {
                // Milliseconds to whole seconds, rounded down: 61500 ms gives 61.
                mListener.onTrackProgress(mMediaPlayer.getCurrentPosition() / 1000);
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MSEC);
            }
        }
    };

    public PlayerEngine(Playlist playlist) {
        mPlaylist = playlist;
    }

    public void setListener(PlayerEngineListener listener) {
        mListener = listener;
    }

    /**
     * Resumes a paused song, else opens the playlist's selected song and starts it.
     */
    public void play() {
        // A paused song resumes where it stopped; otherwise the selected song opens from the
        // start.
        if (mMediaPlayer != null && mIsPaused) {
            mMediaPlayer.start();
            mIsPaused = false;
            onStarted();
        } else {
            open(mPlaylist.getSelected());
        }
    }

    public void play(int index) {
        mPlaylist.select(index);
        LocalSong song = mPlaylist.getSelected();
        if (song != null) {
            // The listener hears of the change before open, even if the song then fails to load.
            mListener.onTrackChanged(song);
            open(song);
        }
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            mIsPaused = true;
            mHandler.removeCallbacks(mProgressTask);
            mListener.onTrackPause();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            release();
            mListener.onTrackStop();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * ORDER_REPEAT and SINGLE_REPEAT move on in order and wrap round; RANDOM picks any song.
     */
    public void next() {
        move(1);
    }

    public void prev() {
        move(-1);
    }

    public void seek(int msec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(msec);
        }
    }

    /**
     * Read by the lyric thread every frame; 0 while no song is open.
     */
    public int getCurrentPosition() {
        // Read once, so the null check and the call see the same player.
        MediaPlayer player = mMediaPlayer;
        return player == null ? 0 : player.getCurrentPosition();
    }

    public void setVolume(float left, float right) {
        mLeftVolume = left;
        mRightVolume = right;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
        mListener.onTrackVolume();
    }

    public boolean isLeftVolume() {
        // Equal volumes count as the right channel.
        return mLeftVolume > mRightVolume;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // SINGLE_REPEAT plays the same song again; the other modes go on as next() does.
        if (mPlaylist.getPlayMode() == Playlist.PlaylistMode.SINGLE_REPEAT) {
            play(mPlaylist.getSelectedIndex());
        } else {
            next();
        }
    }

    private void move(int step) {
        int size = mPlaylist.size();
        // An empty playlist does nothing; this also keeps nextInt and the modulo below from a size
        // of zero.
        if (size == 0) {
            return;
        }
        if (mPlaylist.getPlayMode() == Playlist.PlaylistMode.RANDOM) {
            // RANDOM may pick the current song again.
            play(mRandom.nextInt(size));
        } else {
            // Adding size keeps the sum non-negative when stepping back from 0: with 3 songs, (0 -
            // 1 + 3) % 3 = 2.
            play((mPlaylist.getSelectedIndex() + step + size) % size);
        }
    }

    private void open(LocalSong song) {
        // Only one MediaPlayer is held at a time; this also clears the paused flag.
        release();
        if (song == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(song.getSongPath());
            player.prepare();
        } catch (Exception e) {
            Log.e("cannot play " + song.getSongPath() + ": " + e);
            player.release();
            mListener.onTrackStreamError();
            return;
        }
        player.setOnCompletionListener(this);
        // Set before start so the song begins on the chosen channel.
        player.setVolume(mLeftVolume, mRightVolume);
        player.start();
        // Stored only after a successful prepare, so a song that fails to load leaves no player.
        mMediaPlayer = player;
        onStarted();
    }

    private void onStarted() {
        mListener.onTrackPlay(mMediaPlayer.getDuration());
        // Removing first keeps a single progress chain running when play is called twice.
        mHandler.removeCallbacks(mProgressTask);
        mHandler.post(mProgressTask);
    }

    private void release() {
        mHandler.removeCallbacks(mProgressTask);
        mIsPaused = false;
        if (mMediaPlayer != null) {
            MediaPlayer player = mMediaPlayer;
            mMediaPlayer = null;
            player.release();
        }
    }
}
