/*
 * Draws karaoke lyrics on a transparent SurfaceView that sits on top of other views. A background
 * thread repaints every frame from the player engine's position. The view creates that thread when
 * its surface appears and stops it when the surface goes away. Loading, seeking, reading the begin
 * time and drawing all lock the surface holder, so they never interleave. The song name and singer
 * show briefly, then two lines alternate: the top is left-aligned, the bottom right-aligned, and
 * each turns white word by word as it is timed. Lyric timestamps are in 10 ms units; player
 * positions in milliseconds are divided by 10.
 */
package me.lanvatia.karaoke.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import me.lanvatia.karaoke.activity.PlayerActivity;
import me.lanvatia.karaoke.model.Lyric;
import me.lanvatia.karaoke.model.Lyric.Sentence;
import me.lanvatia.karaoke.model.Lyric.Word;
import me.lanvatia.karaoke.model.PlayerEngine;

public class LyricView extends SurfaceView implements SurfaceHolder.Callback {
    private LyricThread mLyricThread = null;
    private Handler mHandler = null;
    private PlayerEngine mPlayerEngine = null;
    private Context mContext;

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Drawing on top with a translucent format lets the pixels cleared in doDraw show the
        // views below.
        setZOrderOnTop(true);
        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);
    }

    /**
     * Must be set before the surface is created, because surfaceCreated sends the init message
     * through it.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Needed before the first frame with a loaded lyric, since doDraw reads the playback position
     * from it.
     */
    public void setPlayerEngine(PlayerEngine player_engine) {
        mPlayerEngine = player_engine;
    }

    /**
     * Returns false without loading while no surface thread exists; the init message from
     * surfaceCreated marks when loading can succeed.
     */
    public boolean loadLyric(String lyric_path) {
        if (null != mLyricThread) {
            return mLyricThread.loadLyric(lyric_path);
        } else {
            return false;
        }
    }

    public void seek(int time) {
        if (null != mLyricThread) {
            mLyricThread.seek(time);
        }
    }

    /**
     * Converts the 10 ms lyric units back to milliseconds; if neither line holds a sentence the
     * inner value is -1, giving -10.
     */
    public int getCurSentenceBeginTime() {
        if (null != mLyricThread) {
            return mLyricThread.getCurSentenceBeginTime() * 10;
        } else {
            return 0;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A fresh thread with its own Lyric is built for each surface, so a lyric loaded for an
        // earlier surface is not carried over.
        mLyricThread = new LyricThread(holder);
        mLyricThread.setRunning(true);
        mLyricThread.start();
        mHandler.sendEmptyMessage(PlayerActivity.MSG_LYRIC_VIEW_INIT_SUCCEED);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag ends the loop after its current frame, and join is retried after
        // interruptions so this callback returns only once the thread has stopped drawing.
        boolean retry = true;
        mLyricThread.setRunning(false);
        while (retry) {
            try {
                mLyricThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // 不断尝试关闭
            }
        }
    }

    class LyricThread extends Thread {
        /**
         * The title appears once the position passes 200 units, that is 2 s.
         */
        private static final int TITLE_START_TIME = 200;
        /**
         * mTitleEndTime and mLyricStartTime are in 10 ms units and are set by loadLyric.
         */
        private int mTitleEndTime;
        private int mLyricStartTime;
        private String mSongName;
        private String mSinger;

        private SurfaceHolder mSurfaceHolder;
        private Lyric mLyric = new Lyric();
        private Sentence mEmptySentence;
        private Word mEmptyWord;
        private Subtitle mSubtitle1;
        private Subtitle mSubtitle2;
        /**
         * Index of the next sentence to hand to whichever line frees up; loadLyric leaves it at 2
         * and seek sets it just past the pair it shows.
         */
        private int mSentenceIndex = 0;

        private boolean mRun = false;
        private final Paint mTitlePaint = new Paint();

        DisplayMetrics mMetrics = mContext.getResources().getDisplayMetrics();

        public LyricThread(SurfaceHolder holder) {
            mSurfaceHolder = holder;

            mTitlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mTitlePaint.setColor(0xff135e07);

            mEmptySentence = new Sentence();
            // The blank word lasts 200 units, so the trailing sentence can finish and mark its
            // line outdated.
            mEmptyWord = new Word("", 200);
            mEmptySentence.addWord(mEmptyWord);

            mSubtitle1 = new Subtitle();
            mSubtitle2 = new Subtitle();
        }

        public void setRunning(boolean bRun) {
            mRun = bRun;
        }

        public boolean loadLyric(String lyric_path) {
            synchronized (mSurfaceHolder) {
                mLyric.releaseLyric();
                boolean bRes = mLyric.loadLyric(lyric_path);
                if (bRes) {
                    mSubtitle1.clear();
                    mSubtitle2.clear();
                    mSongName = mLyric.getSongName();
                    mSinger = "演唱：" + mLyric.getSinger();
                    mSentenceIndex = 0;

                    // Sentence 0 goes to the top line and sentence 1 to the bottom, leaving
                    // mSentenceIndex at 2.
                    Sentence it = mLyric.getSentence(mSentenceIndex++);
                    // Read before the blank sentence is appended, so pre is the last real line.
                    Sentence pre = mLyric.getSentence(mLyric.size() - 1);
                    // Example: a first line at 1500 gives min(700, 1100) = 700 and lyrics from
                    // 900; a first line at 800 gives 400 and 600; a first line before 600 puts the
                    // end at or below 200, so the title never shows.
                    mTitleEndTime = Math.min(700, it.getBeginTimeStamp() - 400);
                    mLyricStartTime = mTitleEndTime + 200;

                    // trailing blank sentence so the last real line can be replaced
                    mEmptySentence.setBeginTimeStamp(pre.getEndTimeStamp() + 200);
                    mEmptySentence.setEndTimeStamp(mEmptySentence.getBeginTimeStamp() + 200);
                    mLyric.add(mEmptySentence);

                    mSubtitle1.setSubtitle(it);
                    // With only one real sentence this index reaches the blank sentence just
                    // appended.
                    mSubtitle2.setSubtitle(mLyric.getSentence(mSentenceIndex++));
                } else {
                    Toast.makeText(mContext, "歌词加载失败", Toast.LENGTH_SHORT).show();
                }

                return bRes;
            }
        }

        public void seek(int time) {
            synchronized (mSurfaceHolder) {
                // lyric timestamps are in units of 10 ms
                time /= 10;
                int count = mLyric.size();
                Sentence pre = mLyric.getSentence(0);
                int beign_time = 0;
                // Walks consecutive pairs until begin(pre) <= time < begin(it). Example: begins
                // 1000, 1500 and 2100 with a seek to 16000 ms give time 1600; i=1 moves on since
                // 1600 >= 1500, and i=2 matches, so the top gets sentence 2, the bottom sentence
                // 1, and the next index is 3.
                for (int i = 1; i < count; i++) {
                    Sentence it = mLyric.getSentence(i);
                    // A time at or after the last sentence's begin matches nothing and leaves both
                    // lines unchanged.
                    if (time < beign_time || time >= it.getBeginTimeStamp()) {
                        pre = it;
                        beign_time = pre.getBeginTimeStamp();
                        continue;
                    } else {
                        // Even-indexed sentences stay on the top line and odd ones on the bottom,
                        // keeping the alternation that drawLyric continues; each line restarts at
                        // its sentence begin and calculateProgress catches up on the next frame.
                        if (i % 2 == 1) {
                            mSubtitle1.setSubtitle(pre);
                            mSubtitle2.setSubtitle(it);
                        } else {
                            mSubtitle1.setSubtitle(it);
                            mSubtitle2.setSubtitle(pre);
                        }

                        mSentenceIndex = i + 1;
                        break;
                    }
                }
            }
        }

        public int getCurSentenceBeginTime() {
            synchronized (mSurfaceHolder) {
                // Returns the begin of whichever shown line starts first; an empty line reports -1
                // and so wins the minimum.
                return Math.min(mSubtitle1.getBeginTime(), mSubtitle2.getBeginTime());
            }
        }

        @Override
        public void run() {
            while (mRun) {
                Canvas c = null;
                try {
                    // Drawing holds the holder lock, so loadLyric and seek, which take the same
                    // lock, run only between frames.
                    c = mSurfaceHolder.lockCanvas(null);
                    synchronized (mSurfaceHolder) {
                        if (null != c) {
                            doDraw(c);
                        }
                    }
                } finally {
                    // The canvas is posted even if doDraw throws; the 10 ms pause happens only
                    // when a canvas was obtained, so a null canvas is retried at once.
                    if (null != c) {
                        mSurfaceHolder.unlockCanvasAndPost(c);

                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }

        private int dpToPx(int dp){
            return (int) (mMetrics.density * dp);
        }

        private int spToPx(int sp){
            return (int) (mMetrics.scaledDensity * sp);
        }

        private void doDraw(Canvas canvas) {
            // Clears to fully transparent so the views beneath the overlay show through.
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            if (!mLyric.isEmpty()) {
                // Milliseconds to the 10 ms lyric units.
                int pos = mPlayerEngine.getCurrentPosition() / 10;
                drawTitle(canvas, pos);
                drawLyric(canvas, pos);
            }
        }

        private void drawTitle(Canvas canvas, int pos) {
            // Both bounds are exclusive; the two texts are centred horizontally at 35 dp and 65
            // dp.
            if (pos > TITLE_START_TIME && pos < mTitleEndTime) {
                mTitlePaint.setTextSize(spToPx(30));
                int canvas_width = canvas.getWidth();
                float song_width = mTitlePaint.measureText(mSongName);
                canvas.drawText(mSongName, (canvas_width - song_width) / 2, dpToPx(35), mTitlePaint);

                mTitlePaint.setTextSize(spToPx(18));
                float singer_width = mTitlePaint.measureText(mSinger);
                canvas.drawText(mSinger, (canvas_width - singer_width) / 2, dpToPx(65), mTitlePaint);
            }
        }

        private void drawLyric(Canvas canvas, int pos) {
            // A line whose current word is in progress returns true and lets a finished other line
            // take the next sentence, so a line is replaced only after the other has begun.
            if (pos > mLyricStartTime) {
                if (mSubtitle1.calculateProgress(pos)) {
                    if (mSubtitle2.mIsOutdate) {
                        mSubtitle2.setSubtitle(mLyric.getSentence(mSentenceIndex++));
                    }
                }
                mSubtitle1.draw(canvas, dpToPx(30), Subtitle.ALIGN_LEFT);

                if (mSubtitle2.calculateProgress(pos)) {
                    if (mSubtitle1.mIsOutdate) {
                        mSubtitle1.setSubtitle(mLyric.getSentence(mSentenceIndex++));
                    }
                }
                mSubtitle2.draw(canvas, dpToPx(65), Subtitle.ALIGN_RIGHT);
            }
        }

        class Subtitle {
            public static final int ALIGN_LEFT = 1;
            public static final int ALIGN_RIGHT = 2;

            /**
             * mCurWidth is the white, already sung part in pixels; mTotalWidth is the whole line.
             */
            private float mCurWidth;
            private float mTotalWidth;

            /**
             * Begin time of the current word in 10 ms units, advanced by each finished word's
             * duration.
             */
            private int mAddTime;
            private int mCurWordIndex;
            private Lyric.Sentence mSentence = null;
            private Lyric.Word mCurWord;
            private String mSubtitle;
            /**
             * Set when the last word ends; clear resets it, so a line emptied by a null sentence
             * never asks for replacement.
             */
            private boolean mIsOutdate = true;

            private Paint mPaint = new Paint();

            public Subtitle() {
                mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                mPaint.setTextSize(spToPx(20));
            }

            public void setSubtitle(Sentence sentence) {
                clear();
                // A null sentence leaves the line cleared, so draw shows nothing for it.
                if (null != sentence) {
                    mSentence = sentence;
                    mSubtitle = mSentence.getSentence();
                    mCurWord = mSentence.get(mCurWordIndex);
                    mAddTime = mSentence.getBeginTimeStamp();

                    mTotalWidth = mPaint.measureText(mSubtitle);
                }
            }

            public int getBeginTime() {
                return null == mSentence ? -1 : mSentence.getBeginTimeStamp();
            }

            public void clear() {
                mCurWidth = 0;
                mAddTime = 0;
                mIsOutdate = false;
                mCurWordIndex = 0;
                mCurWord = null;
                mSentence = null;
            }

            public void draw(Canvas canvas, float y, int align) {
                if (null != mSentence) {
                    float x;
                    // Left lines start 10 dp from the left edge; right lines end 10 dp from the
                    // right edge.
                    if (ALIGN_LEFT == align) {
                        x = dpToPx(10);
                    } else {
                        x = canvas.getWidth() - mTotalWidth - dpToPx(10);
                    }

                    mPaint.setColor(0xff135e07);
                    canvas.drawText(mSubtitle, x, y, mPaint);

                    // The whole line is first drawn green, then redrawn in white clipped at x +
                    // mCurWidth, so only the sung part turns white; save and restore keep the clip
                    // off later drawing.
                    canvas.save();
                    canvas.clipRect(0, 0, x + mCurWidth, canvas.getHeight());
                    mPaint.setColor(0xffffffff);
                    canvas.drawText(mSubtitle, x, y, mPaint);
                    canvas.restore();
                }

            }

            public boolean calculateProgress(int pos) {
                boolean bRes = false;
                if (null != mCurWord) {
                    // A negative value means the current word has not started, so nothing changes
                    // and false is returned.
                    int cur_duration = pos - mAddTime;
                    if (cur_duration >= 0) {
                        if (cur_duration < mCurWord.getDuration()) {
                            // The sung width is taken as the first mCurWordIndex characters of the
                            // line. Example: 20 units into a 50-unit word adds 40% of that word's
                            // width.
                            float pre_width = mPaint.measureText(mSubtitle, 0, mCurWordIndex);
                            float cur_word_width = mPaint.measureText(mCurWord.get());

                            mCurWidth = pre_width + cur_word_width * cur_duration / mCurWord.getDuration();
                            bRes = true;
                        } else {
                            // The word is over: mAddTime moves to the next word's start and the
                            // recursion skips each word that has also ended by pos, so a seek or
                            // slow frame catches up in one call; the recursive result is not
                            // returned, so a frame that crosses a word boundary reports false.
                            mAddTime += mCurWord.getDuration();
                            mCurWord = mSentence.get(++mCurWordIndex);
                            // Past the last word the whole line is white and the line is marked
                            // outdated.
                            if (null == mCurWord) {
                                mCurWidth = mTotalWidth;
                                mIsOutdate = true;
                            } else {
                                calculateProgress(pos);
                            }
                        }
                    }
                }

                return bRes;
            }

        }
    }
}
