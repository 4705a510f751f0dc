/*
 * Shows the download manager's jobs as a list with per-row progress, and lets finished songs be
 * played or any job be removed. The activity registers as a download observer while resumed, and
 * each change notice posts one shared Runnable to a Handler that calls updateListView.
 * updateListView either refreshes the current adapter or swaps in a new one holding the manager's
 * job list. A row click or the context menu reads the job at a position and either opens the
 * player with a one-song repeating playlist or asks the manager to drop the job.
 */
package me.lanvatia.karaoke.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

import me.lanvatia.karaoke.DownloadManager;
import me.lanvatia.karaoke.KaraokeApp;
import me.lanvatia.karaoke.PlaylistManager;
import me.lanvatia.karaoke.R;
import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.network.DownloadJob;

public class DownloadTabActivity extends ListActivity implements DownloadManager.DownloadObserver {
    private DownloadManager mDownloadManager;
    private Handler mHandler;
    /**
     * Single Runnable reused for every refresh, so removeCallbacks in onPause can cancel any
     * refresh still queued.
     */
    private Runnable mUpdateTimeTask;
    /**
     * Item ids for the long-press menu; only the id is compared in onContextItemSelected, while
     * the row position travels in the item's order.
     */
    private static final int MENU_ID_PLAY = Menu.FIRST; // 播放
    private static final int MENU_ID_REMOVE = Menu.FIRST + 1; // 移除

    public static void launch(Context c) {
        Intent intent  = new Intent(c, DownloadTabActivity.class);
        c.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);
        mDownloadManager = KaraokeApp.getInstance().getDownloadManager();
        mHandler = new Handler();
        mUpdateTimeTask = new Runnable() {
            public void run() {
                updateListView();
            }
        };
        setListAdapter(new DownloadJobAdapter());
        updateListView();

        getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo item_info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The adapter's getItemId returns the position, so the menu info's id is the row
                // index, e.g. the third row gives id 2 and getItem(2).
                int pos = (int) item_info.id;
                DownloadJob job = (DownloadJob) getListAdapter().getItem(pos);
                if (job != null) {
                    menu.setHeaderTitle(job.getSong().toString());
                    menu.setHeaderIcon(R.drawable.pop_menu_title_icon);
                    if (job.getProgress() == 100) {
                        // The row position is passed as the menu order so onContextItemSelected
                        // can recover which job was pressed; "play" is offered only when progress
                        // has reached 100.
                        menu.add(Menu.NONE, MENU_ID_PLAY, pos, "播放");
                    }
                    menu.add(Menu.NONE, MENU_ID_REMOVE, pos, "移除");
                }
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DownloadJob job = (DownloadJob) getListAdapter().getItem(position);
        // Rows still downloading ignore plain clicks; only a job at 100 percent starts playback.
        if (job.getProgress() == 100) {
            playSong(job.getSong());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Reads back the row position stored as the order when the menu was built, e.g. order 2
        // selects the third job.
        int pos = item.getOrder();
        DownloadJob job = (DownloadJob) getListAdapter().getItem(pos);
        if (id == MENU_ID_PLAY) {
            playSong(job.getSong());
        } else if (id == MENU_ID_REMOVE) {
            mDownloadManager.removeDownload(job);
        }

        return super.onContextItemSelected(item);
    }

    protected void playSong(LocalSong song) {
        // Wraps the song in a temporary playlist under the manager's temp id, set to repeat that
        // one song, and hands it to the player.
        Playlist playlist = new Playlist(PlaylistManager.PLAYLIST_TEMP_ID, "单曲");
        playlist.add(song);
        playlist.setPlayMode(Playlist.PlaylistMode.SINGLE_REPEAT);
        PlayerActivity.launch(this, playlist);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Cancels any queued refresh and stops change notices while the screen is hidden, so no
        // list updates run in the background.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mDownloadManager.deregisterDownloadObserver(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        mDownloadManager.registerDownloadObserver(this);
        // Re-registers for notices and posts an immediate refresh so changes made while paused are
        // shown on return.
        mHandler.post(mUpdateTimeTask);
    }

    void updateListView() {
        ArrayList<DownloadJob> jobs = mDownloadManager.getAllDownloads();
        DownloadJobAdapter adapter = (DownloadJobAdapter) getListAdapter();
        // Same size means only progress changed, so the rows are redrawn from the list already
        // held; a different size, e.g. 3 jobs against 2 rows, builds a fresh adapter with the new
        // list. At start the adapter has no list and reports 0, so an empty manager stays on the
        // first branch.
        if (jobs.size() == adapter.getCount()) {
            adapter.notifyDataSetChanged();
        } else {
        	DownloadJobAdapter new_adapter = new DownloadJobAdapter();
            new_adapter.setList(jobs);
            setListAdapter(new_adapter);
        }
    }

    @Override
    public void onDownloadChanged(DownloadManager manager) {
        // Routes every notice through the Handler made in onCreate, so updateListView runs on that
        // Handler's thread whatever thread calls this.
        mHandler.post(mUpdateTimeTask);
    }

    class DownloadJobAdapter extends BaseAdapter {
        private ArrayList<DownloadJob> mList;

        public void setList(ArrayList<DownloadJob> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list, as in the first adapter set in onCreate, counts as an empty list.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which the context menu relies on to find the job.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A recycled row keeps its holder in the tag, so the child lookups run only when a row
            // is first inflated.
            if (convertView == null) {
                view = View.inflate(DownloadTabActivity.this,R.layout.download_list_item, null);
                holder = new ViewHolder();
                holder.mSongName = (TextView) view.findViewById(R.id.text_song_name);
                holder.mSingerName = (TextView) view.findViewById(R.id.text_singer_name);
                holder.mTextDownloadProgress = (TextView) view.findViewById(R.id.text_progress_download);
                holder.mDownloadProgress = (ProgressBar) view.findViewById(R.id.progress_download);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            DownloadJob job = mList.get(position);
            LocalSong song = job.getSong();
            holder.mSongName.setText(song.getName());
            holder.mSingerName.setText(song.getSinger());

            int progress = job.getProgress();
            // At 100 the bar is hidden and "完成" shown; below that the text shows the percent and
            // the bar is made visible again, since a recycled row may have had it hidden.
            if (progress == 100) {
                holder.mTextDownloadProgress.setText("完成");
                holder.mDownloadProgress.setVisibility(View.GONE);
            } else {
                holder.mTextDownloadProgress.setText(progress + "%");
                holder.mDownloadProgress.setVisibility(View.VISIBLE);
                holder.mDownloadProgress.setProgress(progress);
            }

            return view;
        }

        class ViewHolder {
            ProgressBar mDownloadProgress;
            TextView mSongName;
            TextView mSingerName;
            TextView mTextDownloadProgress;
        }
    }
}
