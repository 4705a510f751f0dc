/*
 * Plays a Playlist passed in the launching intent and keeps the screen's controls in step with a
 * PlayerEngine. onCreate builds the engine, registers the activity as its listener, and creates a
 * Handler that waits for the LyricView to report it is ready before loading the selected song's
 * lyric and starting playback. The gallery, button and seek-bar handlers drive the engine, and
 * some of them also drive the lyric view. The engine's callbacks (onTrackPlay, onTrackChanged,
 * onTrackProgress and the rest) update the play button, the times, the progress bar and the status
 * text. Playback is paused in onPause and stopped in onDestroy.
 */
package me.lanvatia.karaoke.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.PlayerEngine;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.util.Util;
import me.lanvatia.karaoke.view.LyricView;

/**
 * Player Activity class
 *
 */
public class PlayerActivity extends Activity implements PlayerEngine.PlayerEngineListener {
    // Lyric View's Handler message
    public static final int MSG_LYRIC_VIEW_INIT_SUCCEED = 1;

    /**
     * Created in onCreate from mPlaylist; every control handler and engine callback in this
     * activity goes through it.
     */
    private PlayerEngine mPlayerEngine;     // player engine
    /**
     * Read from the intent extra; the engine, the gallery adapter and the play-mode button all
     * read and change this same object.
     */
    private Playlist mPlaylist;             // play list

    private LyricView mViewLyric;           // lyric view
    /**
     * Handed to the lyric view so it can post MSG_LYRIC_VIEW_INIT_SUCCEED back to this activity.
     */
    private Handler mHandler;               // lyric view's handler
    private Gallery mGalleryPlaylist;       // play list control
    private TextView mTextPlayNow;          // show text "now"
    private ImageView mBtnPlayModeSwitch;   // playlist mode switch button
    private TextView mTextPlayTime;         // text play time
    private TextView mTextTotalTime;        // text total time
    private SeekBar mProgressPlay;          // song progress
    /**
     * Toggles which stereo channel is audible; its label is set in onTrackVolume, not in its click
     * handler.
     */
    private Button mBtnSwitch;              // left/right chorus
    /**
     * Its image switches between pause and play in onTrackPlay, onTrackPause and onTrackStop.
     */
    private ImageView mBtnPlay;

    /**
     * Extra key shared by launch and onCreate.
     */
    private static final String PLAYLIST = "playlist";    // intent key

    /**
     * Launch from another activity
     *
     * @param context
     * @param playlist
     */
    public static void launch(Context context, Playlist playlist) {
        Intent intent = new Intent(context, PlayerActivity.class);
        // Read back in onCreate with getSerializableExtra under the same key.
        intent.putExtra(PLAYLIST, playlist);
        context.startActivity(intent);
    }

    /**
     * Override method onCreate, Call when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        // Makes the hardware volume keys change music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Avoid screen lock.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // start playing
        mPlaylist = (Playlist) getIntent().getSerializableExtra(PLAYLIST);
        // The engine must exist before initResBind, because the click listeners and the lyric view
        // use it.
        mPlayerEngine = new PlayerEngine(mPlaylist);
        mPlayerEngine.setListener(this);

        // Created in onCreate on the main thread, so handleMessage runs there; it must be set
        // before initResBind passes it to the lyric view.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LYRIC_VIEW_INIT_SUCCEED:
                        // Playback starts only once the lyric view is ready, so the lyric and the
                        // audio begin together; an empty playlist loads and plays nothing.
                        if (!mPlaylist.isEmpty()) {
                            mViewLyric.loadLyric(mPlaylist.getSelected()
                                    .getLyricPath());
                            mPlayerEngine.play();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Must run after mPlaylist, mPlayerEngine and mHandler are set, because the views it binds
        // read all three.
        initResBind();
    }

    /**
     * Init view source
     */
    private void initResBind() {
        // Gallery, show play list
        mGalleryPlaylist = (Gallery) findViewById(R.id.gallery_play_list);
        PlaylistAdapter play_list_adapter = new PlaylistAdapter();
        play_list_adapter.setGallery(mPlaylist);
        mGalleryPlaylist.setAdapter(play_list_adapter);
        // Scrolls the gallery to the song that was selected before launch.
        mGalleryPlaylist.setSelection(mPlaylist.getSelectedIndex(), true);
        mGalleryPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The gallery position is passed straight to the engine as a playlist index; the
                // lyric for the new song is loaded in onTrackChanged.
                mPlayerEngine.play(position);
            }
        });

        // LyricView, scroll lyric
        mViewLyric = (LyricView) findViewById(R.id.view_lyric);
        mViewLyric.setHandler(mHandler);
        // The lyric view is given the engine as well as the handler.
        mViewLyric.setPlayerEngine(mPlayerEngine);

        // Text play now, show current play state
        mTextPlayNow = (TextView) findViewById(R.id.text_play_now);

        // Button play mode switch
        mBtnPlayModeSwitch = (ImageView) findViewById(R.id.btn_play_mode_switch);
        // Syncs the icon with the playlist's stored mode; setPlayMode also writes that mode back
        // into the playlist.
        setPlayMode(mPlaylist.getPlayMode());
        mBtnPlayModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles SINGLE_REPEAT to ORDER_REPEAT to RANDOM and back to SINGLE_REPEAT; any
                // other mode falls back to ORDER_REPEAT, and the prompt names the mode being
                // switched to.
                Playlist.PlaylistMode cur_mode = mPlaylist.getPlayMode(), next_mode;
                StringBuffer prompt = new StringBuffer();
                switch (cur_mode) {
                    case SINGLE_REPEAT:
                        next_mode = Playlist.PlaylistMode.ORDER_REPEAT;
                        prompt.append("列表循环");
                        break;
                    case ORDER_REPEAT:
                        next_mode = Playlist.PlaylistMode.RANDOM;
                        prompt.append("随机播放");
                        break;
                    case RANDOM:
                        next_mode = Playlist.PlaylistMode.SINGLE_REPEAT;
                        prompt.append("单曲循环");
                        break;
                    default:
                        next_mode = Playlist.PlaylistMode.ORDER_REPEAT;
                        prompt.append("列表循环");
                }
                // Stores the new mode in the shared playlist and swaps the icon, then a centered
                // toast shows the prompt.
                setPlayMode(next_mode);
                Toast toast = Toast.makeText(PlayerActivity.this,
                        prompt.toString(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        // Button restart
        findViewById(R.id.btn_restart).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restart only works during playback; otherwise a toast asks the user to
                        // start playing first.
                        if (!mPlayerEngine.isPlaying()) {
                            Toast.makeText(PlayerActivity.this, "需先播放音乐",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The lyric view and the engine are both sent to 0 so the highlighted line
                        // and the audio stay aligned.
                        mViewLyric.seek(0);
                        mPlayerEngine.seek(0);
                    }
                });

        // Button repeat
        findViewById(R.id.btn_repeat).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mPlayerEngine.isPlaying()) {
                            Toast.makeText(PlayerActivity.this, "需先播放音乐",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Jumps back to the begin time of the lyric line now shown, so that line
                        // can be sung again; both the lyric view and the engine get the same time.
                        int repeat_time = mViewLyric.getCurSentenceBeginTime();
                        mViewLyric.seek(repeat_time);
                        mPlayerEngine.seek(repeat_time);
                    }
                });

        // TextView, show time
        mTextPlayTime = (TextView) findViewById(R.id.text_play_time);
        mTextTotalTime = (TextView) findViewById(R.id.text_total_time);

        // Progress Bar, show play progress and seek
        mProgressPlay = (SeekBar) findViewById(R.id.progress_play);
        mProgressPlay
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Nothing happens while dragging; seeking waits until the finger lifts in
                    // onStopTrackingTouch.
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek bar counts whole seconds, because onTrackPlay sets its max to
                        // the duration divided by 1000, so the value is scaled back to
                        // milliseconds; for example, progress 95 seeks to 95000.
                        int progress = seekBar.getProgress() * 1000;
                        mPlayerEngine.seek(progress);
                        mViewLyric.seek(progress);
                    }
                });

        // Button previous track
        findViewById(R.id.btn_play_prev).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPlayerEngine.prev();
                    }
                });

        // Button play | pause
        mBtnPlay = (ImageView) findViewById(R.id.btn_play);
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles the engine: pause while playing, play otherwise; the icon
                // changes only when the engine calls back.
                if (mPlayerEngine.isPlaying())
                    mPlayerEngine.pause();
                else
                    mPlayerEngine.play();
            }
        });

        // Button next track
        findViewById(R.id.btn_play_next).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPlayerEngine.next();
                    }
                });

        // Button left | right
        mBtnSwitch = (Button) findViewById(R.id.btn_switch);
        mBtnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching channels only works during playback, like restart and repeat.
                if (!mPlayerEngine.isPlaying()) {
                    Toast.makeText(PlayerActivity.this, "需先播放音乐",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // If isLeftVolume reports true, only the right channel is left audible (0, 1);
                // otherwise only the left (1, 0).
                if (mPlayerEngine.isLeftVolume())
                    mPlayerEngine.setVolume(0f, 1f);
                else
                    mPlayerEngine.setVolume(1f, 0f);
            }
        });
    }

    /**
     * Set current play list mode
     */
    private void setPlayMode(Playlist.PlaylistMode mode) {
        // Writes the mode into the playlist first, then picks the matching icon; any mode not
        // listed shows the order-repeat icon.
        mPlaylist.setPlayMode(mode);
        switch (mode) {
            case SINGLE_REPEAT:
                mBtnPlayModeSwitch.setImageResource(R.drawable.single_repeat_btn_selector);
                break;
            case ORDER_REPEAT:
                mBtnPlayModeSwitch.setImageResource(R.drawable.order_repeat_btn_selector);
                break;
            case RANDOM:
                mBtnPlayModeSwitch.setImageResource(R.drawable.random_btn_selector);
                break;
            default:
                mBtnPlayModeSwitch.setImageResource(R.drawable.order_repeat_btn_selector);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio stops when the screen is left; onResume does not restart it, so the user presses
        // play again.
        mPlayerEngine.pause();
        // Analytics session calls are paired between onPause and onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the engine when the activity is destroyed.
        mPlayerEngine.stop();
    }

    /**
     * Handle the callbacks from player engine
     */
    @Override
    public void onTrackPlay(int duration) {
        mBtnPlay.setImageResource(R.drawable.pause_btn_selector);
        // The duration arrives in milliseconds and is cut down to whole seconds; for example,
        // 215500 gives a seek-bar max of 215, and the total time is formatted from 215 seconds.
        duration /= 1000;
        mProgressPlay.setMax(duration);
        mTextTotalTime.setText(Util.secondsToString(duration));
        mTextPlayNow.setText("正在播放");
    }

    @Override
    public void onTrackChanged(LocalSong song) {
        // Clears the times and the progress until onTrackPlay reports the new duration, and loads
        // the new song's lyric.
        mTextPlayTime.setText(Util.secondsToString(0));
        mTextTotalTime.setText(Util.secondsToString(0));
        mProgressPlay.setProgress(0);
        mProgressPlay.setMax(0);
        mViewLyric.loadLyric(song.getLyricPath());
    }

    @Override
    public void onTrackProgress(int seconds) {
        // The seconds value matches the seek bar's unit set in onTrackPlay.
        mTextPlayTime.setText(Util.secondsToString(seconds));
        mProgressPlay.setProgress(seconds);
    }

    @Override
    public void onTrackStop() {
        mBtnPlay.setImageResource(R.drawable.play_btn_selector);
        mTextPlayNow.setText("停止播放");
    }

    @Override
    public void onTrackPause() {
        mBtnPlay.setImageResource(R.drawable.play_btn_selector);
        mTextPlayNow.setText("暂停播放");
    }

    @Override
    public void onTrackVolume() {
        // The label follows whichever channel isLeftVolume reports as active.
        if (mPlayerEngine.isLeftVolume()) {
            mBtnSwitch.setText("伴奏");
        } else {
            mBtnSwitch.setText("原唱");
        }
    }

    @Override
    public void onTrackStreamError() {
        // A long toast reports that the track could not be played.
        Toast.makeText(PlayerActivity.this, "播放音乐失败！", Toast.LENGTH_LONG).show();
    }

    /**
     * My customized Adapter class for Gallery component.
     */
    class PlaylistAdapter extends BaseAdapter {
        // the gallery songs list to display
        private Playlist mPlaylist = null;

        /**
         * Set the Gallery's list
         *
         * @param play_list
         */
        public void setGallery(Playlist play_list) {
            // Keeps a reference to the activity's playlist and redraws the gallery.
            mPlaylist = play_list;
            notifyDataSetChanged();
        }

        /**
         * Get count
         */
        @Override
        public int getCount() {
            // Without a playlist the gallery shows no items.
            return mPlaylist == null ? 0 : mPlaylist.size();
        }

        /**
         * Get item by position
         */
        @Override
        public Object getItem(int position) {
            return mPlaylist == null ? null : mPlaylist.get(position);
        }

        /**
         * Get item id by position
         */
        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        /**
         * Get view by position
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new item is inflated only when the gallery has no view to reuse; reused views keep
            // their holder in the tag.
            if (view == null) {
                view = View.inflate(PlayerActivity.this,
                        R.layout.playlist_gallery_item, null);
                // Every gallery cell gets a fixed 80 by 80 layout size.
                view.setLayoutParams(new Gallery.LayoutParams(80, 80));
                holder = new ViewHolder();
                holder.mSongName = (TextView) view
                        .findViewById(R.id.text_song_name);
                holder.mSinger = (TextView) view.findViewById(R.id.text_singer);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Positions come from the gallery and stay below getCount.
            LocalSong song = mPlaylist.get(position);
            holder.mSongName.setText(song.getName());
            holder.mSinger.setText(song.getSinger());
            return view;
        }

        /**
         * Holder class for every view.
         */
        class ViewHolder {
            /**
             * Caches the two text views so findViewById runs once per inflated item.
             */
            TextView mSongName;
            TextView mSinger;
        }
    }
}
