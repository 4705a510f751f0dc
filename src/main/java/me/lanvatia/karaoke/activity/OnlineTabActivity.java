/*
 * Hosts the four online tabs, each a separate activity started by intent under a custom indicator
 * view, and provides the shared downloadSong step that the tab activities call with a song and a
 * context for the dialog. Whether a download is confirmed first depends on a saved config flag,
 * and pause and resume are reported to MobclickAgent.
 */
package me.lanvatia.karaoke.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import me.lanvatia.karaoke.ConfigManager;
import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;

/** 隶属在线的TAB主界面 */
public class OnlineTabActivity extends TabActivity {
	private final static String TITLE_RECOMMEND_SONGS = "推荐";
	private final static String TITLE_ALL_SONGS = "全部";
	private final static String TITLE_SINGERS = "歌手";
	private final static String TITLE_SEARCH_SONGS = "搜索";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_main);
		AddTab(TITLE_RECOMMEND_SONGS, OnlineRecommendActivity.class);
		AddTab(TITLE_ALL_SONGS, OnlineSongsActivity.class);
		AddTab(TITLE_SINGERS, OnlineSingersActivity.class);
		AddTab(TITLE_SEARCH_SONGS, OnlineSearchActivity.class);
	}

	/**
	 * Uses the title both as the tab tag and as the text of the inflated indicator, so the titles
	 * need to be distinct.
	 */
	protected void AddTab(String tab_title, Class<?> tab_activity) {
		TabHost tab_host = getTabHost();
		View tab_page = View.inflate(this, R.layout.online_tab_page, null);
		((TextView) tab_page.findViewById(R.id.tab_title)).setText(tab_title);
		TabHost.TabSpec spec = tab_host.newTabSpec(tab_title).setIndicator(tab_page).setContent(new Intent(this, tab_activity));
		tab_host.addTab(spec);
	}

	/**
	 * Does nothing for a null song. When the config asks for confirmation, both dialog buttons
	 * store the inverse of the checkbox, so ticking it turns later prompts off, but only the
	 * positive button starts the download; without the prompt the download begins at once.
	 */
	protected static void downloadSong(final LocalSong song, Context context) {
		if (song != null) {
			final ConfigManager config = KaraokeApp.getInstance().getConfigManager();
			if (config.isShowDownloadDialog()) {
				View download_song_dialog = LayoutInflater.from(context).inflate(R.layout.download_song_dialog, null);
				final CheckBox check = (CheckBox) download_song_dialog.findViewById(R.id.check_not_prompted);
				new AlertDialog.Builder(context).setView(download_song_dialog).setTitle(song.getName()).setIcon(R.drawable.download_song_dialog_icon)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								config.setShowDownloadDialog(!check.isChecked());
								KaraokeApp.getInstance().getDownloadManager().download(song);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								config.setShowDownloadDialog(!check.isChecked());
							}
						}).show();
			} else {
				KaraokeApp.getInstance().getDownloadManager().download(song);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to MobclickAgent, paired with the resume call in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume so MobclickAgent can time the session until the next onPause.
		MobclickAgent.onResume(this);
	}
}
