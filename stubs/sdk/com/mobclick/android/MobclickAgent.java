/*
 * Stand-in for the analytics SDK's MobclickAgent, which no registry serves. It has only the calls
 * that the app makes, and it sends nothing anywhere: each call does nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
    public static void onError(Context context) {
    }

    public static void update(Context context) {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
