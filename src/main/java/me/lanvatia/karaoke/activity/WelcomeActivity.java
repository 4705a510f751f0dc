package me.lanvatia.karaoke.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import me.lanvatia.karaoke.R;

public class WelcomeActivity extends Activity {
    /**
     * Message code that marks the end of the splash delay.
     */
    private static final int WELCOME_OVER = 100;
    private Handler mWelcomeHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        mWelcomeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WelcomeActivity.WELCOME_OVER) {
                    MainActivity.launch(WelcomeActivity.this);
                    WelcomeActivity.this.finish();
                }
            }
        };
        // After 1500 ms the handler opens MainActivity and finishes this screen, so Back does not
        // return to the splash.
        mWelcomeHandler.sendEmptyMessageDelayed(WELCOME_OVER, 1500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation or Back during the splash drops its pending message, so MainActivity opens
        // once, or not at all after the user left.
        mWelcomeHandler.removeMessages(WELCOME_OVER);
    }
}
