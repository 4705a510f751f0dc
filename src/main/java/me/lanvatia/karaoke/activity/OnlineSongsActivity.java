/*
 * Shows the whole online song catalogue as a paged list inside a tab host, loading it through
 * SongsLoadingDialog hosted by the parent activity. A load started with true first refreshes the
 * total count, then every load copies the adapter's playlist, appends the next page fetched after
 * mLastID and hands the copy to doStuffWithResult, which installs it and updates the footer.
 * Clicking the enabled footer loads the next page with false, clicking a song row passes it to
 * OnlineTabActivity.downloadSong, and tapping the failure image retries a full load.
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

import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.view.LoadingDialog;

/** 全部活动 */
public class OnlineSongsActivity extends ListActivity {
	/**
	 * Holds the paged playlist; doInBackground appends each new page of up to 20 songs to a copy
	 * of it, which doStuffWithResult sets on the main thread.
	 */
	private SongsAdapter mSongsAdapter;
	private ImageView mImageConnectFailed;
	/**
	 * Total song count from the network manager; refreshed only on loads started with true and
	 * compared with the playlist size to decide whether more pages exist.
	 */
	private int mSongsCount;
	/**
	 * Paging cursor: starts at 0 and is replaced by the value getSongs returns, so each page's
	 * condition asks for ids above it.
	 */
	private int mLastID;
	private View mListFooter; // 列表底部项：显示已加载曲目的
	private TextView mTextSongsCount; // 已加载曲目数目
	private TextView mTextSongsMore; // 显示点击查看更多

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_list_activity);

		mImageConnectFailed = (ImageView) findViewById(R.id.image_connect_failed);
		// Tapping the failure image retries a full load, including the count.
		mImageConnectFailed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SongsLoadingDialog(OnlineSongsActivity.this.getParent()).execute(true);
			}
		});
		// The list stays hidden until a load returns at least one song.
		getListView().setVisibility(View.GONE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mListFooter = inflater.inflate(R.layout.online_songs_list_footer, null);
		mTextSongsMore = (TextView) mListFooter.findViewById(R.id.text_songs_more);
		mTextSongsCount = (TextView) mListFooter.findViewById(R.id.text_songs_count);
		// The footer is added before setListAdapter, as ListView requires on older platform
		// versions for a footer to appear.
		getListView().addFooterView(mListFooter);

		mSongsAdapter = new SongsAdapter();
		// Starts with an empty playlist so the first doInBackground has an ID, name and size to
		// copy.
		mSongsAdapter.setList(new Playlist(PlaylistManager.PLAYLIST_ONLINE_ID, "全部"));
		setListAdapter(mSongsAdapter);

		new SongsLoadingDialog(getParent()).execute(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The footer, once enabled by doStuffWithResult, asks for the next page without refreshing
		// the count.
		if (v == mListFooter && mListFooter.isEnabled()) {
			new SongsLoadingDialog(getParent()).execute(false);
		} else {
			LocalSong item = (LocalSong) mSongsAdapter.getItem(position);
			OnlineTabActivity.downloadSong(item, getParent());
		}
	}

	/** 对话框用于显示从互联网加载歌曲数据过程 */
	class SongsLoadingDialog extends LoadingDialog<Boolean, Playlist> {
		public SongsLoadingDialog(Activity host) {
			super(host);
		}

		@Override
		public Playlist doInBackground(Boolean... params) {
			// Only the first load and retries refetch the total; footer loads keep the earlier
			// count.
			if (params[0]) {
				mSongsCount = KaraokeApp.getInstance().getNetworkManager().getSongsCount("");
			}

			// Builds a copy instead of adding to the adapter's list in place, so the shown list
			// changes only when doStuffWithResult calls setList.
			Playlist loaded = mSongsAdapter.getList();
			Playlist playlist = new Playlist(loaded.getID(), loaded.getName());
			for (int i = 0; i < loaded.size(); i++) {
				playlist.add(loaded.get(i));
			}
			// Example: with a total of 45 and nothing loaded yet, mLastID 0 gives 'where _id>0
			// limit 20'; once the size reaches the total, no request is made and the copy is
			// returned unchanged.
			if (playlist.size() < mSongsCount) {
				String condition = "where _id>" + mLastID + " limit 20";
				mLastID = KaraokeApp.getInstance().getNetworkManager().getSongs(condition, playlist);
			}
			return playlist;
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			// On cancel the failure image shows only if nothing has been loaded yet, so an already
			// loaded list stays usable.
			if (mSongsAdapter.getCount() == 0) {
				mImageConnectFailed.setVisibility(View.VISIBLE);
			} else {
				mImageConnectFailed.setVisibility(View.GONE);
			}

		}

		@Override
		public void doStuffWithResult(Playlist result) {
			// Example: with 45 songs in total, 20 loaded shows '已显示20首,共45首歌曲' and a clickable
			// footer; at 45 the footer shows only the total, is disabled and gets the plain
			// background.
			if (result.size() >= mSongsCount) {
				mTextSongsMore.setVisibility(View.GONE);
				mTextSongsCount.setText("共计:" + mSongsCount + "首歌曲");
				mListFooter.setEnabled(false);
				mListFooter.setBackgroundResource(R.drawable.songs_list_item_bkgnd_normal);
			} else {
				mTextSongsMore.setVisibility(View.VISIBLE);
				mTextSongsCount.setText("已显示" + result.size() + "首,共" + mSongsCount + "首歌曲");
				mListFooter.setEnabled(true);
				mListFooter.setBackgroundResource(R.drawable.songs_list_item_bkgnd_selector);
			}

			// Sets the longer copy; the call triggers notifyDataSetChanged so new rows appear.
			mSongsAdapter.setList(result);
			// An empty result, including a total of 0, hides the list and shows the tap-to-retry
			// image.
			if (result.size() == 0) {
				getListView().setVisibility(View.GONE);
				mImageConnectFailed.setVisibility(View.VISIBLE);
			} else {
				mImageConnectFailed.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
		}
	}

	class SongsAdapter extends BaseAdapter {
		Playlist mPlaylist;

		/**
		 * Replaces the whole list rather than merging, so callers pass every song to show.
		 */
		public void setList(Playlist list) {
			mPlaylist = list;
			notifyDataSetChanged();
		}

		public Playlist getList() {
			return mPlaylist;
		}

		@Override
		public int getCount() {
			// Counts 0 while no playlist is set; the footer is not counted here because ListView
			// adds it separately.
			return mPlaylist == null ? 0 : mPlaylist.size();
		}

		@Override
		public Object getItem(int position) {
			return mPlaylist == null ? null : mPlaylist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// Inflates a row and caches its two text views in a ViewHolder only when no recycled
			// view is given; recycled rows reuse the holder from their tag.
			if (view == null) {
				view = View.inflate(OnlineSongsActivity.this, R.layout.songs_list_item, null);
				holder = new ViewHolder();
				holder.mSongName = (TextView) view.findViewById(R.id.text_song_name);
				holder.mSingerName = (TextView) view.findViewById(R.id.text_singer_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			LocalSong song = mPlaylist.get(position);
			holder.mSongName.setText(song.getName());
			holder.mSingerName.setText(song.getSinger());
			return view;
		}

		class ViewHolder {
			TextView mSongName;
			TextView mSingerName;
		}
	}
}
