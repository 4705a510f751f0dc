/*
 * Builds a three-tab screen whose tabs each host a separate activity for the local playlist,
 * online songs and downloads, then starts analytics, update and feedback services. The download
 * tab is the third added, so index 2 refers to it. An intent whose boolean DOWNLOAD_NOTIFICATION
 * extra is true selects that tab, both when the activity starts and when a new intent reaches a
 * running instance.
 */
package me.lanvatia.karaoke.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.mt.airad.AirAD;

import me.lanvatia.karaoke.R;

public class MainActivity extends TabActivity {

	private static final String TITLE_LOACL = "播放列表";
	private static final String TITLE_NETWORK = "网络歌曲";
	private static final String TITLE_DOWNLOAD = "下载管理";

	/**
	 * Starts this activity with a plain intent; no extras are set, so it opens on the first tab.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);
	}
	
	//defined for download notification
	public static final String DOWNLOAD_NOTIFICATION = "download_notification";

	static{
		AirAD.setGlobalParameter("YOUR_AIRAD_APP_ID",false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The order of these calls fixes the tab indices: 0 local, 1 network, 2 download.
		AddTab(R.drawable.local_activity_icon, TITLE_LOACL,
				LocalTabActivity.class);
		AddTab(R.drawable.network_activity_icon, TITLE_NETWORK,
				OnlineTabActivity.class);
		AddTab(R.drawable.download_activity_icon, TITLE_DOWNLOAD,
				DownloadTabActivity.class);

		initUmeng(); //友盟
	}
	
	/**
	 * Inflates a custom indicator with icon and title and uses the title as the tab tag.
	 */
	protected void AddTab(int tab_icon_id, String tab_title,
			Class<?> tab_activity) {
		TabHost tab_host = getTabHost();
		View tab_page = View.inflate(this, R.layout.tab_page, null);
		ImageView tab_icon = (ImageView) tab_page.findViewById(R.id.tab_icon);
		tab_icon.setImageResource(tab_icon_id);
		TextView tab_view = (TextView) tab_page.findViewById(R.id.tab_title);
		tab_view.setText(tab_title);
		TabHost.TabSpec spec = tab_host.newTabSpec(tab_title)
				.setIndicator(tab_page)
				.setContent(new Intent(MainActivity.this, tab_activity));
		tab_host.addTab(spec);
	}
	
	private void initUmeng(){
		MobclickAgent.onError(this);			//统计错误
		MobclickAgent.update(this);				//网络自动升级
		MobclickAgent.setUpdateOnlyWifi(false);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		MobclickAgent.updateOnlineConfig(this);	//网络配置
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The extra is removed after use so a later onStart with the same intent does not force
		// the download tab again.
		if (getIntent().getBooleanExtra(DOWNLOAD_NOTIFICATION, false)) {
			getTabHost().setCurrentTab(2);
			getIntent().removeExtra(DOWNLOAD_NOTIFICATION);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra(DOWNLOAD_NOTIFICATION, false)) {
			getTabHost().setCurrentTab(2);
		}
	}
	

}
