/*
 * Pages through singer names from the network 20 at a time and, when a singer is tapped, loads
 * that singer's songs into a playlist screen. The paging position mLastID is shared by background
 * loads and the UI: each load copies the adapter's current list, appends the next page after
 * mLastID and stores the position getSingers returns. Integer.MAX_VALUE is read as the end,
 * turning the footer into a disabled count line. An empty list hides the list view and shows a
 * tappable failure image for retry.
 */
package me.lanvatia.karaoke.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.view.LoadingDialog;

public class OnlineSingersActivity extends ListActivity {
	private SingersAdapter mSingersAdapter;
	private View mListFooter;
	private TextView mTextSongsMore;
	private ImageView mImageConnectFailed;
	/**
	 * Last singer id loaded; starts at 0, and the value Integer.MAX_VALUE means no more pages.
	 */
	private int mLastID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_list_activity);

		mImageConnectFailed = (ImageView) findViewById(R.id.image_connect_failed);
		mImageConnectFailed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new SingersLoadingDialog(getParent()).execute();
			}
		});
		// Hidden until a load returns names, so on an empty start only the failure image is shown.
		getListView().setVisibility(View.GONE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mListFooter = inflater.inflate(R.layout.online_songs_list_footer, null);
		// The footer's count line is hidden; its more-text line serves both as the load-more
		// prompt and as the final total.
		mListFooter.findViewById(R.id.text_songs_count).setVisibility(
				View.GONE);
		mTextSongsMore = (TextView) mListFooter
				.findViewById(R.id.text_songs_more);
		getListView().addFooterView(mListFooter);

		mSingersAdapter = new SingersAdapter();
		mSingersAdapter.setList(new ArrayList<String>());
		setListAdapter(mSingersAdapter);
		new SingersLoadingDialog(getParent()).execute();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The footer is also a list item, so it is told apart by view identity; once disabled
		// after the last page, taps on it do nothing.
		if (v == mListFooter) {
			if (mListFooter.isEnabled()) {
				new SingersLoadingDialog(getParent()).execute();
			}
		} else {
			// Read through the ListView's adapter, which accounts for the added footer, rather
			// than from mSingersAdapter.
			String singer = (String) l.getAdapter().getItem(position);
			new SongsLoadingDialog(getParent()).execute(singer);
		}
	}

	class SingersAdapter extends BaseAdapter {
		ArrayList<String> mSingers = null;

		public void setList(ArrayList<String> singers) {
			mSingers = singers;
			notifyDataSetChanged();
		}

		public ArrayList<String> getList() {
			return mSingers;
		}

		@Override
		public int getCount() {
			return mSingers == null ? 0 : mSingers.size();
		}

		@Override
		public Object getItem(int position) {
			return mSingers == null ? null : mSingers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(OnlineSingersActivity.this,
						R.layout.singer_list_item, null);
				holder = new ViewHolder();
				holder.mSingerName = (TextView) convertView
						.findViewById(R.id.text_singer_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String singer = mSingers.get(position);
			holder.mSingerName.setText(singer);
			return convertView;
		}

		class ViewHolder {
			TextView mSingerName;
		}
	}

	class SingersLoadingDialog extends LoadingDialog<Void, ArrayList<String>> {
		public SingersLoadingDialog(Activity activity) {
			super(activity);
		}

		@Override
		public ArrayList<String> doInBackground(Void... params) {
			// Works on a copy so the displayed list is not changed off the UI thread; with mLastID
			// 0 the first condition is where _id>0 limit 20.
			ArrayList<String> result = new ArrayList<String>(mSingersAdapter.getList());
			String condition = "where _id>" + mLastID + " limit 20";
			mLastID = KaraokeApp.getInstance().getNetworkManager()
					.getSingers(condition, result);
			return result;
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			// The adapter always holds a list, starting empty, so emptiness is tested with
			// getCount.
			if (mSingersAdapter.getCount() == 0) {
				mImageConnectFailed.setVisibility(View.VISIBLE);
			} else {
				mImageConnectFailed.setVisibility(View.GONE);
			}
		}

		@Override
		public void doStuffWithResult(ArrayList<String> result) {
			// End reached: the footer shows the total number of singers and is disabled, so
			// onListItemClick ignores it.
			if (mLastID == Integer.MAX_VALUE) {
				mTextSongsMore.setText("共计" + result.size() + "个歌手");
				mListFooter
						.setBackgroundResource(R.drawable.songs_list_item_bkgnd_normal);
				mListFooter.setEnabled(false);
			} else {
				mTextSongsMore.setText("查看更多...");
				mListFooter
						.setBackgroundResource(R.drawable.songs_list_item_bkgnd_selector);
				mListFooter.setEnabled(true);
			}
			mSingersAdapter.setList(result);

			if (result.size() == 0) {
				getListView().setVisibility(View.GONE);
				mImageConnectFailed.setVisibility(View.VISIBLE);
			} else {
				mImageConnectFailed.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
		}
	}

	class SongsLoadingDialog extends LoadingDialog<String, Playlist> {

		public SongsLoadingDialog(Activity activity) {
			super(activity);
		}

		@Override
		public Playlist doInBackground(String... params) {
			String singer = params[0];
			Playlist result = new Playlist(PlaylistManager.PLAYLIST_ONLINE_ID, singer);
			// escape single quotes for the SQL string literal
			String condition = "where _singer='" + singer.replace("'", "''") + "'";
			KaraokeApp.getInstance().getNetworkManager()
					.getSongs(condition, result);
			return result;
		}

		@Override
		public void doStuffWithResult(Playlist result) {
			// An empty playlist is treated as a connection problem and only raises a toast;
			// otherwise the filled playlist opens a new screen.
			if (result.size() == 0) {
				Toast.makeText(OnlineSingersActivity.this, "网络连接异常，请重试...",
						Toast.LENGTH_SHORT).show();
			} else {
				PlaylistActivity.launch(OnlineSingersActivity.this, result);
			}
		}
	}
}
