/*
 * Shows the local library as a categorized list: one section of the user's playlists and one fixed
 * section with all songs and singers. Each row is a PlaylistItem carrying an icon, name, optional
 * tag and its own click listener, and onListItemClick simply runs that listener. The options menu
 * adds new playlists through a dialog, fetches an offline-download URL in the background and then
 * offers a scan of the music folder, opens feedback or exits the process. The scan parses each
 * file name into song and singer, asks the network manager for a matching song id and stores every
 * match through the playlist manager.
 */
package me.lanvatia.karaoke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.NetworkManager;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.util.Log;
import me.lanvatia.karaoke.util.Util;
import me.lanvatia.karaoke.view.CategoryAdapter;
import me.lanvatia.karaoke.view.LoadingDialog;

public class LocalTabActivity extends ListActivity {
    PlaylistAdapter mPlaylistAdapter;
    PlaylistAdapter mOtherListAdapter;
    CategoryAdapter mCategoryAdapter;
    /**
     * Playlist names mapped to playlist ids, read once in onCreate; each entry becomes one row in
     * the first section.
     */
    HashMap<String, Integer> mPlaylistList;
    private PlaylistManager mPlaylistManager;

    private static final int MENU_NEW_PLAYLIST = Menu.FIRST;
    private static final int MENU_OFFLINE = Menu.FIRST + 1;
    private static final int MENU_SETTING = Menu.FIRST + 2;
    private static final int MENU_FEEDBACK = Menu.FIRST + 3;
    private static final int MENU_EXIT = Menu.FIRST + 4;

    /**
     * Lets every row carry its own action, so the shared click handler need not know what kind of
     * row it is.
     */
    interface ListItemClickListener {
        public void onItemClick(PlaylistItem item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);
        mPlaylistAdapter = new PlaylistAdapter();
        mOtherListAdapter = new PlaylistAdapter();
        mCategoryAdapter = new CategoryAdapter(this);
        mPlaylistManager = KaraokeApp.getInstance().getPlaylistManager();
        mPlaylistList = mPlaylistManager.getPlaylistList(true);
        fillSongsList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Builds the two row lists, gives them to the two PlaylistAdapters and registers both with the
     * category adapter, which becomes the list's adapter; it runs once from onCreate.
     */
    private void fillSongsList() {
        ArrayList<PlaylistItem> playlist_list = new ArrayList<PlaylistItem>();
        ArrayList<PlaylistItem> other_list = new ArrayList<PlaylistItem>();

        /* 我的列表 */
        Iterator<Map.Entry<String, Integer>> iter = mPlaylistList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            PlaylistItem item = new PlaylistItem(R.drawable.playlist_icon, entry.getKey(), true);
            // The tag holds the playlist id as an Integer, which the listener casts back when
            // opening the playlist.
            item.setTag(entry.getValue());
            item.setListener(new ListItemClickListener() {
                public void onItemClick(PlaylistItem item) {
                    PlaylistActivity.launch(LocalTabActivity.this, (Integer) item.getTag(), item.getName());
                }
            });
            playlist_list.add(item);
        }

        /* 其他 */
        PlaylistItem item = new PlaylistItem(R.drawable.all_songs_icon, "全部歌曲", true);
        // Fixed rows carry no tag; their listeners use the all-songs id or open the singer list
        // directly.
        item.setListener(new ListItemClickListener() {
            public void onItemClick(PlaylistItem item) {
                PlaylistActivity.launch(LocalTabActivity.this, PlaylistManager.PLAYLIST_ALL_SONGS_ID, item.getName());
            }
        });
        other_list.add(item);
        item = new PlaylistItem(R.drawable.singer_icon, "歌手", true);
        item.setListener(new ListItemClickListener() {
            public void onItemClick(PlaylistItem item) {
            	SingerListActivity.launch(LocalTabActivity.this);
            }
        });
        other_list.add(item);

        mPlaylistAdapter.setList(playlist_list);
        mOtherListAdapter.setList(other_list);

        mCategoryAdapter.addCategory("我的列表", mPlaylistAdapter);
        mCategoryAdapter.addCategory("其他", mOtherListAdapter);
        setListAdapter(mCategoryAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // The list's adapter is the category adapter, so positions count across both sections;
            // any object that is not a PlaylistItem raises ClassCastException and the click is
            // only logged.
            PlaylistItem item = (PlaylistItem) l.getAdapter().getItem(position);
            if (item != null) {
                item.getListener().onItemClick(item);
            }
        } catch (ClassCastException e) {
            Log.w("Unexpected position number was occurred");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_NEW_PLAYLIST, 0, "新建列表").setIcon(android.R.drawable.ic_menu_add);
        menu.add(Menu.NONE, MENU_OFFLINE, 0, "离线下载").setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(Menu.NONE, MENU_FEEDBACK, 0, "缺歌登记").setIcon(android.R.drawable.ic_menu_search);
        menu.add(Menu.NONE, MENU_EXIT, 0, "退出").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else falls to the superclass and returns its answer.
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_NEW_PLAYLIST:
                menuNewPlaylist();
                break;
            case MENU_OFFLINE:
                menuOffline();
                break;
            case MENU_FEEDBACK:
                menuFeedback();
                break;
            case MENU_EXIT:
                menuExit();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void menuNewPlaylist() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View new_playlist_dialog = factory.inflate(R.layout.new_playlist_dialog, null);
        final EditText edit_new_playlist_name = (EditText) new_playlist_dialog.findViewById(R.id.edit_new_playlist_name);
        new AlertDialog.Builder(this)
            .setView(new_playlist_dialog)
            .setTitle("新建列表")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Reaches the dialog's private mShowing flag through its superclass by
                        // reflection; setting it false makes the button's automatic dismiss treat
                        // the dialog as hidden so it stays open for another try, and setting it
                        // true lets it close.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        String new_playlist_name = edit_new_playlist_name.getText().toString();
                        // An empty name keeps the dialog open with a prompt instead of creating a
                        // list.
                        if (new_playlist_name.equals("")) {
                            Toast.makeText(LocalTabActivity.this, "请输入新建列表名称", Toast.LENGTH_SHORT).show();
                            field.set(dialog, false);
                        } else {
                            Playlist new_playlist = mPlaylistManager.createPlaylist(new_playlist_name);
                            // createPlaylist returning null is treated as a name already in use,
                            // and the dialog stays open.
                            if (new_playlist == null) {
                                Toast.makeText(LocalTabActivity.this, "列表名称重复，请重新输入", Toast.LENGTH_SHORT).show();
                                field.set(dialog, false);
                            } else {
                                // getList returns the adapter's own list, so adding the new row to
                                // it and notifying the category adapter shows it at the end of
                                // "我的列表" without rebuilding the sections.
                                ArrayList<PlaylistItem> playlist_list = mPlaylistAdapter.getList();
                                PlaylistItem item = new PlaylistItem(R.drawable.playlist_icon, new_playlist_name, true);
                                item.setTag(new_playlist.getID());
                                item.setListener(new ListItemClickListener() {
                                    public void onItemClick(PlaylistItem item) {
                                        PlaylistActivity.launch(LocalTabActivity.this, (Integer) item.getTag(), item.getName());
                                    }
                                });
                                playlist_list.add(item);
                                mCategoryAdapter.notifyDataSetChanged();
                                field.set(dialog, true);
                            }
                        }
                    } catch (Exception e) {}
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
    }

    private void menuOffline() {
        // The loading task is built on the parent activity; when it finishes it calls
        // showOfflineDialog with the fetched URL.
        new OfflineURLLoadingDialog(getParent()).execute();
    }

    class OfflineURLLoadingDialog extends LoadingDialog<Void, String> {

        public OfflineURLLoadingDialog(Activity activity) {
            super(activity);
        }

        @Override
        public String doInBackground(Void... params) {
            // Runs off the UI thread; the returned URL is passed on to doStuffWithResult.
            return KaraokeApp.getInstance().getNetworkManager().getOfflinURL();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void doStuffWithResult(String result) {
            showOfflineDialog(result);
        }
    }

    /**
     * Shows the three offline steps with the URL inserted; "扫描" starts scanSongs.
     */
    private void showOfflineDialog(String url) {
        new android.app.AlertDialog.Builder(LocalTabActivity.this)
        .setTitle("离线下载")
        .setPositiveButton("扫描", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                scanSongs();
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .setMessage("第一步，下载离线歌曲，地址：" + url + "。\n\n" +
                "第二步，将karaoke.rar文件解压，存放到存储卡根目录下。\n\n" +
                "第三步，点击“扫描”按钮，扫描本地音乐。")
        .show();
    }

    private void scanSongs() {
        LayoutInflater factory = LayoutInflater.from(LocalTabActivity.this);
        final View scan_songs_dialog =  factory.inflate(R.layout.scan_songs_dialog, null);
        final TextView text_songs_count = (TextView) scan_songs_dialog.findViewById(R.id.text_songs_count);
        AlertDialog dlg = new AlertDialog.Builder(LocalTabActivity.this)
        .setView(scan_songs_dialog)
        .setTitle("扫描音乐")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        })
        .show();
        // The OK button exists only after show(), and stays disabled until the scan's
        // onPostExecute so the dialog cannot be closed mid-scan.
        final Button btn_ok = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        btn_ok.setEnabled(false);

        final NetworkManager network_manager = KaraokeApp.getInstance().getNetworkManager();
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int index = 0;
                File music_dir = new File(Util.getMusicDir());
                File[] music_files = music_dir.listFiles();
                // listFiles gives null when the music folder is missing or unreadable, in which
                // case the scan reports 0 songs.
                if (music_files != null) {
                    for (File file : music_files) {
                        if (!file.isDirectory()) {
                            try {
                                // Splits on both '_' and '.', so "Name_Singer.mp3" gives name
                                // "Name" and singer "Singer"; a name with no separators, such as
                                // "Name", leaves no second token and the NoSuchElementException
                                // below skips that file.
                                StringTokenizer tokenizer = new StringTokenizer(file.getName(), "_.");
                                if (tokenizer.hasMoreTokens()) {
                                    String name = tokenizer.nextToken();
                                    String singer = tokenizer.nextToken();
                                    // quotes are doubled so that names with apostrophes stay inside the literals
                                    String condition = "where _singer='" + singer.replace("'", "''")
                                            + "' and _name='" + name.replace("'", "''") + "'";
                                    int id = network_manager.getSongID(condition);
                                    // An id of -1 means no match was found, so the file is skipped
                                    // and not counted.
                                    if (id != -1) {
                                        LocalSong song = new LocalSong(id, name, singer);
                                        Log.d(song.toString());
                                        mPlaylistManager.addSong(song);
                                        // index counts only matched songs; each match pushes the
                                        // running count to the dialog text, e.g. the third match
                                        // shows 已扫描到3首歌曲.
                                        publishProgress(++index);
                                    }
                                }
                            } catch (NoSuchElementException e) {}
                        }
                    }
                }

                // The final count is passed to onPostExecute, which replaces the running text and
                // enables OK.
                return index;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                text_songs_count.setText("已扫描到" + values[0] + "首歌曲");
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                text_songs_count.setText("共扫描到" + result + "首歌曲");
                btn_ok.setEnabled(true);
            }
        }.execute();
    }

    private void menuFeedback() {
        UMFeedbackService.openUmengFeedbackSDK(LocalTabActivity.this);
    }

    private void menuExit() {
        // go to the home launcher, then end the process
        Intent i= new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The home screen is started first so the launcher is in front before System.exit ends the
        // process.
        startActivity(i);

        System.exit(0);
    }

    class PlaylistAdapter extends BaseAdapter{
        private ArrayList<PlaylistItem> mList = null;

        public void setList(ArrayList<PlaylistItem> list) {
            mList = list;
            notifyDataSetChanged();
        }

        /**
         * Returns the live list, not a copy, so callers that add to it must notify an adapter
         * afterwards.
         */
        public ArrayList<PlaylistItem> getList() {
            return mList;
        }

        @Override
        public int getCount() {
            // A list never set counts as empty.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;

            // New rows are inflated and their child views cached in a ViewHolder tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                view = View.inflate(LocalTabActivity.this, R.layout.playlist_list_item, null);
                holder = new ViewHolder();
                holder.mIcon = (ImageView) view.findViewById(R.id.image_icon);
                holder.mName = (TextView) view.findViewById(R.id.text_name);
                holder.mEnter = (ImageView) view.findViewById(R.id.image_enter);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            PlaylistItem item = mList.get(position);
            holder.mIcon.setImageResource(item.getIconID());
            holder.mName.setText(item.getName());
            // The arrow is shown or hidden on every bind, since a recycled row may carry the other
            // state.
            holder.mEnter.setVisibility(item.isShowRightArrow() ? View.VISIBLE : View.GONE);

            return view;
        }

        class ViewHolder {
            ImageView mIcon;
            TextView mName;
            ImageView mEnter;
        }
    }

    class PlaylistItem {
        private int mIconID;
        private String mName;
        private boolean mIsShowRightArrow;
        private ListItemClickListener mListener;
        /**
         * Free-form payload for the listener; playlist rows store their Integer id here, fixed
         * rows leave it null.
         */
        private Object mTag;

        public PlaylistItem(int icon_id, String name, boolean bShowRightArrow) {
            mIconID = icon_id;
            mName = name;
            mIsShowRightArrow = bShowRightArrow;
        }

        public int getIconID() {
            return mIconID;
        }

        public String getName() {
            return mName;
        }

        public boolean isShowRightArrow() {
            return mIsShowRightArrow;
        }

        public void setListener(ListItemClickListener listener) {
            mListener = listener;
        }

        public ListItemClickListener getListener() {
            return mListener;
        }

        public void setTag(Object tag) {
            mTag = tag;
        }

        public Object getTag() {
            return mTag;
        }
    }
}
