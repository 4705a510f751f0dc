/*
 * Keeps one user setting, whether to show the download dialog, in a private preferences file and
 * mirrors it in a field, so reads after construction never touch storage.
 */
package me.lanvatia.karaoke;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {
    private static final String CONFIG_NAME = "config.xml";

    private static final String KEY_SHOW_DOWNLOAD_DIALOG = "show_download_dialog";

    private Context mContext;

    private SharedPreferences mPreferences;

    private boolean mIsShowDownloadDialog;

    public boolean isShowDownloadDialog() {
        return mIsShowDownloadDialog;
    }

    public void setShowDownloadDialog(boolean bShow) {
        mIsShowDownloadDialog = bShow;
        // The field is set before the write, so isShowDownloadDialog returns the new value even if
        // commit() fails; commit() writes synchronously.
        mPreferences.edit().putBoolean(KEY_SHOW_DOWNLOAD_DIALOG, bShow).commit();
    }

    public ConfigManager(Context context) {
        mContext = context;

        mPreferences = mContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        // Defaults to true until the setting has been saved once.
        mIsShowDownloadDialog = mPreferences.getBoolean(KEY_SHOW_DOWNLOAD_DIALOG, true);
    }
}
