/*
 * Stand-in for the feedback SDK's UMFeedbackService, which no registry serves. It has only the
 * calls that the app makes and sends nothing anywhere: opening the feedback screen only logs that
 * it was asked.
 */
package com.feedback;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
    private static final String TAG = "UMFeedbackService";

    public static void enableNewReplyNotification(Context context, NotificationType type) {
    }

    public static void openUmengFeedbackSDK(Context context) {
        Log.i(TAG, "feedback screen asked for; this stand-in has none");
    }
}
