/*
 * Shows one row per distinct singer found in the all-songs playlist and lets the user play or open
 * that singer's songs. onCreate loads the all-songs playlist once into mAllSongs, and initResBind
 * then reads it to build the singer rows. A tap opens the singer's songs. A long press builds a
 * context menu whose item order carries the row position, and onContextItemSelected reads that
 * position back. Both paths go through getPlaylist, which scans mAllSongs again for songs by that
 * singer.
 */
package me.lanvatia.karaoke.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;

import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;

public class SingerListActivity extends Activity {
    /**
     * Ids of the two context menu items, compared in onContextItemSelected; they must differ so
     * the two actions can be told apart.
     */
    private final static int MENU_ID_PLAY_SONGS = 1;
    private final static int MENU_ID_OPEN_SONGS = 2;

    private ListView mSingersList = null;
    private SingersAdapter mSingersAdapter;
    private ImageView mImageSingerListEmpty;
    private Playlist mAllSongs;

    /**
     * Uses an explicit intent with no extras, since everything the screen shows is reloaded in
     * onCreate.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, SingerListActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.singer_list_activity);
        // PLAYLIST_ALL_SONGS_ID makes DBHelper.getPlaylist select every row of all_songs instead of
        // joining playlist_map.
        mAllSongs = KaraokeApp.getInstance().getPlaylistManager().getPlaylist(PlaylistManager.PLAYLIST_ALL_SONGS_ID,
                "全部歌曲");
        // Must run after mAllSongs is loaded, because initResBind reads it to build the singer
        // set.
        initResBind();
    }

    private void initResBind() {
        ((TextView)findViewById(R.id.text_header)).setText("歌手");
        mImageSingerListEmpty = (ImageView)findViewById(R.id.image_playlist_empty);

        // The set collapses repeated names, so a singer with five songs gets one row; its toArray
        // order is unspecified and need not follow song order.
        HashSet<String> singers = new HashSet<String>();
        for (int i = 0, size = mAllSongs.size(); i < size; i++) {
            singers.add(mAllSongs.get(i).getSinger());
        }

        mSingersList = (ListView)findViewById(R.id.list_singers);
        mSingersAdapter = new SingersAdapter();
        // setList also shows or hides the empty image, so mImageSingerListEmpty has to be bound
        // before this call.
        mSingersAdapter.setList(singers.toArray());
        mSingersList.setAdapter(mSingersAdapter);
        mSingersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // 点击查看该歌手的所有歌曲列表
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSingerSongs(position);
            }
        });
        mSingersList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo item_info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                // The adapter's getItemId returns the position, so this row id is the row
                // position.
                int singer_position = (int)item_info.id;
                String title = (String)mSingersAdapter.getItem(singer_position);
                menu.setHeaderTitle(title); // 以歌手名字为title
                menu.setHeaderIcon(R.drawable.pop_menu_title_icon);
                // The third argument, the menu order, carries the singer position to
                // onContextItemSelected, which reads it back with getOrder; both items get the
                // same value.
                menu.add(0, MENU_ID_PLAY_SONGS, singer_position, "播放全部");
                menu.add(0, MENU_ID_OPEN_SONGS, singer_position, "打开");
            }
        });
    }

    private void playSingerSongs(int position) {
        Playlist playlist = getPlaylist(position);
        PlayerActivity.launch(this, playlist);
    }

    private void openSingerSongs(int position) {
        Playlist playlist = getPlaylist(position);
        PlaylistActivity.launch(this, playlist);
    }

    /**
     * Builds a temporary list by scanning every song and keeping those whose singer equals the
     * row's name, in all-songs order; for songs by A, B and A, row A yields a two-song list.
     */
    private Playlist getPlaylist(int position) {
        String singer = (String)mSingersAdapter.getItem(position);
        // PLAYLIST_TEMP_ID marks a transient per-singer list that is built in memory and has no
        // row in playlist_dir.
        Playlist playlist = new Playlist(PlaylistManager.PLAYLIST_TEMP_ID, singer);
        for (int i = 0, size = mAllSongs.size(); i < size; i++) {
            LocalSong song = mAllSongs.get(i);
            if (singer.equals(song.getSinger())) {
                playlist.add(song);
            }
        }
        return playlist;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        int singer_position = item.getOrder();
        if (id == MENU_ID_PLAY_SONGS) {
            playSingerSongs(singer_position);
        } else if (id == MENU_ID_OPEN_SONGS) {
            openSingerSongs(singer_position);
        }
        // Ids other than the two menu ids are left to the superclass, and its result is returned
        // even after one of the two actions has run.
        return super.onContextItemSelected(item);
    }

    class SingersAdapter extends BaseAdapter {
        Object[] mSingers = null;

        /**
         * Replaces the array and refreshes the list, then shows the empty image when there are
         * zero singers and hides it otherwise.
         */
        public void setList(Object[] singers) {
            mSingers = singers;
            this.notifyDataSetChanged();
            if (this.getCount() == 0) {
                mImageSingerListEmpty.setVisibility(View.VISIBLE);
            } else {
                mImageSingerListEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount() {
            return (mSingers == null) ? 0 : mSingers.length;
        }

        @Override
        public Object getItem(int position) {
            // There is no bounds check, so position must be from 0 to getCount() - 1.
            return (mSingers == null) ? null : mSingers[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, and the context menu listener relies on this.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row is inflated only when no recycled view is passed in; the holder stored in
            // the tag saves a findViewById on each reuse.
            if (view == null) {
                view = View.inflate(SingerListActivity.this, R.layout.singer_list_item, null);
                holder = new ViewHolder();
                holder.mSingerName = (TextView)view.findViewById(R.id.text_singer_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            holder.mSingerName.setText((String)mSingers[position]);

            return view;
        }

        class ViewHolder {
            TextView mSingerName;
        }
    }
}
