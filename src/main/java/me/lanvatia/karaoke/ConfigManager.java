package me.lanvatia.karaoke;

import android.content.Context;

public class ConfigManager {
    private static final String CONFIG_NAME = "config.xml";

    private static final String KEY_SHOW_DOWNLOAD_DIALOG = "show_download_dialog";

    private Context mContext;

    private boolean mIsShowDownloadDialog;

    public boolean isShowDownloadDialog() {
        return mIsShowDownloadDialog;
    }

    public void setShowDownloadDialog(boolean bShow) {
        mIsShowDownloadDialog = bShow;
    }

    public ConfigManager(Context context) {
        mContext = context;

        mContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        mIsShowDownloadDialog = true;
    }
}
