/*
 * Runs a search typed by the user against the network song source and lists the matches; tapping a
 * row starts a download through the online tab. A non-empty query becomes a where clause matching
 * singer or song name exactly. The result replaces the adapter's list, which also shows or hides
 * an empty-results image.
 */
package me.lanvatia.karaoke.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.view.LoadingDialog;

public class OnlineSearchActivity extends ListActivity {
	private SongsAdapter mSongsAdapter;
	private EditText mEditSearch;
	private View mImageSearchEmpty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_search_activity);
		mEditSearch = (EditText)findViewById(R.id.edit_online_search);
		findViewById(R.id.btn_online_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the exact empty string is rejected; input is not trimmed, so a query of
				// spaces is sent as typed.
				String input = mEditSearch.getText().toString();
				if (input.equals(""))
				{
					Toast toast = Toast.makeText(OnlineSearchActivity.this, "请输入歌手名或歌曲名", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else 
					new SongsLoadingDialog(getParent()).execute(input);			
			}
		});


		mImageSearchEmpty = findViewById(R.id.image_search_empty);

		mSongsAdapter = new SongsAdapter();
		setListAdapter(mSongsAdapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		LocalSong song = (LocalSong) mSongsAdapter.getItem(position);
		OnlineTabActivity.downloadSong(song, getParent());
	}

	class SongsAdapter extends BaseAdapter {
		Playlist mPlaylist;

		/**
		 * Reads size directly, so the playlist must be non-null; the search dialog always passes
		 * one. An empty result shows the empty-search image.
		 */
		public void setList(Playlist playlist) {
			mPlaylist = playlist;
			notifyDataSetChanged();
			if (playlist.size() == 0) {
				mImageSearchEmpty.setVisibility(View.VISIBLE);
			} else {
				mImageSearchEmpty.setVisibility(View.GONE);
			}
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
				convertView = View.inflate(OnlineSearchActivity.this,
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
			// getView runs only for positions below getCount, which is zero until a list is set.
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

	class SongsLoadingDialog extends LoadingDialog<String, Playlist> {
		public SongsLoadingDialog(Activity activity) {
			super(activity);
		}

		@Override
		public Playlist doInBackground(String... params) {
			// escape single quotes for the SQL string literal
			String condition = params[0].replace("'", "''");
			// The playlist is created here and filled in place by getSongs, so the returned value
			// is never null even when nothing matches.
			Playlist result = new Playlist(PlaylistManager.PLAYLIST_ONLINE_ID, "搜索");
			// Example: input O'Neil gives where _singer='O''Neil' or _name='O''Neil', an exact
			// match on either column rather than a substring search.
			String match_condition = "where _singer='"+ condition +"' or _name='"+ condition + "'";
			KaraokeApp.getInstance().getNetworkManager()
					.getSongs(match_condition, result);
			return result;
		}

		@Override
		public void doStuffWithResult(Playlist result) {
			// Replacing the list clears earlier results even when this search found nothing.
			mSongsAdapter.setList(result);
		}
	}
}
