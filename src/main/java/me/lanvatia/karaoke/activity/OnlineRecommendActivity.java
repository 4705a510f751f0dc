/*
 * Shows recommended songs fetched from the network in the background and starts a download of the
 * tapped song. A failure image is shown when no songs were loaded, and tapping it repeats the
 * fetch. The adapter holds the current playlist, replaced whole on each load.
 */
package me.lanvatia.karaoke.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.view.LoadingDialog;

public class OnlineRecommendActivity extends ListActivity {
	private RecommendAdapter mRecommendAdapter;
	private ImageView mImageConnectFailed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_list_activity);
		mImageConnectFailed = (ImageView) findViewById(R.id.image_connect_failed);
		mImageConnectFailed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry; the loading dialog is built on the activity returned by getParent()
				// rather than on this one.
				new RecommendLoadingDialog(getParent()).execute();
			}
		});
		mRecommendAdapter = new RecommendAdapter();
		setListAdapter(mRecommendAdapter);
		new RecommendLoadingDialog(getParent()).execute();
	}

	/**
	 * Position maps directly to the playlist index because this list adds no header or footer.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		LocalSong song = (LocalSong) mRecommendAdapter.getItem(position);
		OnlineTabActivity.downloadSong(song, getParent());
	}

	/**
	 * A null playlist reads as an empty list, so getView is reached only once a playlist has been
	 * set.
	 */
	class RecommendAdapter extends BaseAdapter {
		Playlist mPlaylist;

		public void setList(Playlist playlist) {
			mPlaylist = playlist;
			notifyDataSetChanged();
		}

		public Playlist getList() {
			return mPlaylist;
		}

		@Override
		public int getCount() {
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(OnlineRecommendActivity.this,
						R.layout.songs_list_item, null);
				holder = new ViewHolder();
				holder.mSongName = (TextView) convertView
						.findViewById(R.id.text_song_name);
				holder.mSingerName = (TextView) convertView
						.findViewById(R.id.text_singer_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LocalSong song = mPlaylist.get(position);
			holder.mSongName.setText(song.getName());
			holder.mSingerName.setText(song.getSinger());
			return convertView;
		}

		class ViewHolder {
			TextView mSongName;
			TextView mSingerName;
		}
	}

	class RecommendLoadingDialog extends LoadingDialog<Void, Playlist> {
		public RecommendLoadingDialog(Activity activity) {
			super(activity);
		}

		@Override
		public Playlist doInBackground(Void... params) {
			return KaraokeApp.getInstance().getNetworkManager()
					.getRecommendSongs();
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			if (mRecommendAdapter.getList() == null) {
				mImageConnectFailed.setVisibility(View.VISIBLE);
			} else {
				mImageConnectFailed.setVisibility(View.GONE);
			}
		}

		@Override
		public void doStuffWithResult(Playlist result) {
			mRecommendAdapter.setList(result);
			if (result == null || result.size() == 0) {
				mImageConnectFailed.setVisibility(View.VISIBLE);
			} else {
				mImageConnectFailed.setVisibility(View.GONE);
			}
		}
	}
}
