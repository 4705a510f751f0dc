/*
 * Shows the songs of one playlist in a list with a song-count footer, and opens the player or
 * downloads a song when a row is tapped. The playlist is fetched from the application's
 * PlaylistManager by id and name, or it is taken as a serializable extra when no id is given. A
 * long press opens a context menu that can add the song to another playlist or remove it from this
 * one. Each menu item stores the song position in its order value, and onContextItemSelected reads
 * that value back to find the song. The online playlist downloads on tap and shows no context
 * menu.
 */
package me.lanvatia.karaoke.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;

/**
 * Songs List Activity class
 *
 */
public class PlaylistActivity extends Activity {

    private ListView mSongsList;                // songs list component
    private SongsAdapter mSongsAdapter;         // songs adapter
    private Playlist mPlaylist;                 // a songs list
    private TextView mTextSongsCount;           // count of songs
    private PlaylistManager mPlaylistManager;
    /**
     * Maps playlist name to id; used to build the add-to submenu, and looked up by item title to
     * find the target playlist's id.
     */
    private HashMap<String, Integer> mPlaylistList;
    /**
     * Shown instead of the list when the playlist has no songs.
     */
    private ImageView mImagePlaylistEmpty;      // image show if songlist has no song

    // Context menu item ids
    private static final int MENU_ID_REMOVE_FROM_PLAYLIST = 1;
    /**
     * Each add-to item id is this value plus the entry's index, so any id of at least 10 is an
     * add-to item and stays clear of the remove id.
     */
    private static final int MENU_ID_ADD_TO_PLAYLIST_BEGIN = 10;

    /**
     * Extra keys: the first launch sends an id and a name, the second sends the whole playlist.
     */
    private static final String PLAYLIST_ID = "playlist_id";
    private static final String PLAYLIST_NAME = "playlist_name";
    private static final String PLAYLIST = "playlist";    // intent key

    /**
     * Launch from another activity
     * @param context
     * @param playlist_id
     * @param playlist_name
     */
    public static void launch(Context context, int playlist_id,
            String playlist_name) {
        Intent intent = new Intent(context, PlaylistActivity.class);
        // The id and name are resolved through PlaylistManager in onCreate.
        intent.putExtra(PLAYLIST_ID, playlist_id);
        intent.putExtra(PLAYLIST_NAME, playlist_name);
        context.startActivity(intent);
    }

    /**
     * Launch from another activity
     *
     * @param context
     * @param playlist
     */
    public static void launch(Context context, Playlist playlist) {
        Intent intent = new Intent(context, PlaylistActivity.class);
        // Used by onCreate only when no id extra is present.
        intent.putExtra(PLAYLIST, playlist);
        context.startActivity(intent);
    }

    /**
     * Override method onCreate, Call when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_activity);

        Intent intent = getIntent();
        mPlaylistManager = KaraokeApp.getInstance().getPlaylistManager();
        // Loaded once, so the add-to submenu lists the playlists that existed when this screen was
        // created.
        mPlaylistList = mPlaylistManager.getPlaylistList(false);

        // PLAYLIST_INVALID means no playlist id was passed; the playlist itself is in the intent
        int playlist_id = intent.getIntExtra(PLAYLIST_ID, PlaylistManager.PLAYLIST_INVALID);
        // A real id means the playlist is fetched from the manager; otherwise it is read from the
        // serializable extra.
        if (playlist_id != PlaylistManager.PLAYLIST_INVALID) {
            String playlist_name = intent.getStringExtra(PLAYLIST_NAME);
            mPlaylist = mPlaylistManager.getPlaylist(playlist_id, playlist_name);
        } else {
            mPlaylist = (Playlist) getIntent().getSerializableExtra(PLAYLIST);
        }
        // Runs after mPlaylist is set, because binding reads its name and songs.
        initResBind();
    }

    /**
     * Init view source
     */
    private void initResBind() {
        TextView title = (TextView) findViewById(R.id.text_header);
        // The header shows the playlist's name.
        title.setText(mPlaylist.getName());

        // get LayoutInflater service
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.songs_list_footer, null);
        mTextSongsCount = (TextView) footer.findViewById(R.id.text_songs_count);
        mSongsList = (ListView) findViewById(R.id.list_songs);
        mImagePlaylistEmpty = (ImageView) findViewById(R.id.image_playlist_empty);
        mSongsAdapter = new SongsAdapter();
        // The footer is added before setAdapter, since ListView on older Android versions accepts
        // footers only before an adapter is set.
        mSongsList.addFooterView(footer);
        // setList also updates the footer count and the empty image, so those views must be bound
        // first.
        mSongsAdapter.setList(mPlaylist);
        mSongsList.setAdapter(mSongsAdapter);
        mSongsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Songs in the online list are downloaded rather than played.
                if (mPlaylist.getID() == PlaylistManager.PLAYLIST_ONLINE_ID) {
                    OnlineTabActivity.downloadSong(mPlaylist.get(position), PlaylistActivity.this);
                } else {
                    // Only a row that has a song selects it and passes the whole playlist to the
                    // player, which starts from the selected index.
                    if (mSongsAdapter.getItem(position) != null) {
                        mPlaylist.select(position);
                        PlayerActivity.launch(PlaylistActivity.this, mPlaylist);
                    }
                }
            }
        });
        mSongsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The online list gets no context menu.
                if (mPlaylist.getID() == PlaylistManager.PLAYLIST_ONLINE_ID) {
                    return;
                }
                final AdapterView.AdapterContextMenuInfo item_info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The adapter returns positions as ids, so the row id is the song's position.
                final int song_position = (int) item_info.id;
                final LocalSong song = (LocalSong) mSongsAdapter.getItem(song_position);
                if (song == null) {
                    return;
                }
                menu.setHeaderTitle(song.toString());
                menu.setHeaderIcon(R.drawable.pop_menu_title_icon);

                // add song to other playlist
                SubMenu addSongToSubmenu = menu.addSubMenu(0, 0,
                        song_position, "添加至我的列表");
                // Items get ids 10, 11, 12 and so on in HashMap iteration order, which is not
                // fixed; the name, not the id, identifies the target.
                Iterator<Map.Entry<String, Integer>> iter = mPlaylistList.entrySet().iterator();
                int count = 0;
                while (iter.hasNext()) {
                    Map.Entry<String, Integer> entry = iter.next();
                    String playlist_name = entry.getKey();
                    MenuItem item = addSongToSubmenu.add(0, MENU_ID_ADD_TO_PLAYLIST_BEGIN + count,
                            song_position, playlist_name);
                    // The current playlist can't be the target, so its entry is greyed out.
                    if (playlist_name.equals(mPlaylist.getName())) {
                        item.setEnabled(false);
                    }
                    count++;
                }

                // remove the song from current playlist (disabled for the built-in lists)
                MenuItem item = menu.add(0,
                        MENU_ID_REMOVE_FROM_PLAYLIST,
                        song_position, "从当前列表中移除");
                int id = mPlaylist.getID();
                // Removing songs is disabled for the temporary list and the all-songs list.
                if (id == PlaylistManager.PLAYLIST_TEMP_ID || id == PlaylistManager.PLAYLIST_ALL_SONGS_ID) {
                    item.setEnabled(false);
                }
            }
        });

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The order value carries the song position set when the menu was built.
        int song_position = item.getOrder();
        LocalSong song = (LocalSong) mSongsAdapter.getItem(song_position);
        switch (id) {
        case MENU_ID_REMOVE_FROM_PLAYLIST:
            // After removal, setList refreshes the rows, the count and the empty image.
            mPlaylistManager.removeSongFromPlaylist(mPlaylist, song);
            mSongsAdapter.setList(mPlaylist);
            break;
        default:
            if (id >= MENU_ID_ADD_TO_PLAYLIST_BEGIN) {
                // The item title maps back to an id through mPlaylistList; for example, the entry
                // that got id 12 is found by its name, not by 12.
                String playlist_name = item.getTitle().toString();
                int playlist_id = mPlaylistList.get(playlist_name);
                mPlaylistManager.addSongToPlaylist(playlist_id, song.getID());
            }
            break;
        }
        // Returns the base class result even after handling the item.
        return super.onContextItemSelected(item);
    }

    /**
     * My customized Adapter class for ListView component.
     *
     */
    class SongsAdapter extends BaseAdapter {
        // the list this adapter to display
        Playlist mPlaylist;

        /**
         * Set the adapter's List
         *
         * @param playlist
         */
        public void setList(Playlist playlist) {
            // Keeps a reference, not a copy, so a later call with the same playlist shows its
            // changes.
            mPlaylist = playlist;
            // The footer count comes from getCount; for example, a list of 3 songs shows the
            // number 3 in the footer text.
            mTextSongsCount.setText("共计：" + getCount() + "首歌曲");
            notifyDataSetChanged();
            // With no songs the list is hidden and the empty-playlist image is shown; otherwise
            // the reverse.
            if (getCount() == 0) {
                mImagePlaylistEmpty.setVisibility(View.VISIBLE);
                mSongsList.setVisibility(View.GONE);
            } else {
                mSongsList.setVisibility(View.VISIBLE);
                mImagePlaylistEmpty.setVisibility(View.GONE);
            }
        }

        /**
         * Get count
         */
        @Override
        public int getCount() {
            // Without a playlist the list shows no rows.
            return mPlaylist == null ? 0 : mPlaylist.size();
        }

        /**
         * Get item by position
         */
        @Override
        public Object getItem(int position) {
            return mPlaylist == null ? null : mPlaylist.get(position);
        }

        /**
         * Get item id by position
         */
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which the context menu relies on.
            return position;
        }

        /**
         * Get view by position
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row is inflated only when the list has no view to reuse; reused rows keep
            // their holder in the tag.
            if (view == null) {
                view = View.inflate(PlaylistActivity.this,
                        R.layout.songs_list_item, null);
                holder = new ViewHolder();
                holder.mSongName = (TextView) view
                        .findViewById(R.id.text_song_name);
                holder.mSingerName = (TextView) view
                        .findViewById(R.id.text_singer_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            LocalSong song = mPlaylist.get(position);
            holder.mSongName.setText(song.getName());
            holder.mSingerName.setText(song.getSinger());
            return view;
        }

        /**
         * Holder class for every view.
         */
        class ViewHolder {
            /**
             * Caches the two text views so findViewById runs once per inflated row.
             */
            TextView mSongName;
            TextView mSingerName;
        }
    }
}
