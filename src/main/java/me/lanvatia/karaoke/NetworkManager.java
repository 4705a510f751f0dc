/*
 * Fetches song data from a web server. Each request method first checks connectivity, sends the
 * fixed admin name and password plus an optional condition, and parses the JSON reply, turning any
 * failure into a sentinel return instead of throwing. The sentinel differs by method: null for the
 * recommended playlist, -1 for the count and ID queries, Integer.MAX_VALUE for the song and singer
 * lists, and a message string for the offline address. Song and singer lists are appended to a
 * container the caller supplies, and on success the method returns the reply's last_id field.
 */
package me.lanvatia.karaoke;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import me.lanvatia.karaoke.model.LocalSong;
import me.lanvatia.karaoke.model.Playlist;
import me.lanvatia.karaoke.network.HttpRequest;
import me.lanvatia.karaoke.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    private static final String CERTIFICATION_NAME = "YOUR_ADMIN_NAME";
    private static final String CERTIFICATION_PASSWORD = "YOUR_ADMIN_PASSWORD";

    private static final String URL_REQUEST_GET_SINGERS_LIST = "http://www.songserver.example/getsingerslist.php";
    private static final String URL_REQUEST_GET_SONGS_LIST = "http://www.songserver.example/getsongslist.php";
    private static final String URL_REQUEST_GET_SONG_ID = "http://www.songserver.example/getsongid.php";
    private static final String URL_REQUEST_GET_SONGS_COUNT = "http://www.songserver.example/getsongscount.php";
    private static final String URL_REQUEST_GET_OFFLINE_URL = "http://www.songserver.example/getofflineurl.php";
    private static final String URL_REQUEST_GET_RECOMMEND_LIST = "http://www.songserver.example/getrecommend.php";

    private Context mContext;

    public NetworkManager(Context context) {
        this.mContext = context;
    }

    public Playlist getRecommendSongs() {
        Log.v("----->>getRecommendSongs");
        Playlist playlist;

        if (!isConnected())
            return null;

        HttpRequest request = new HttpRequest(URL_REQUEST_GET_RECOMMEND_LIST);
        request.addStringParm("admin", CERTIFICATION_NAME);
        request.addStringParm("pswd", CERTIFICATION_PASSWORD);

        JSONObject json = request.excuteForJson();
        if (json == null)
            return null;

        // The result is built in memory under PlaylistManager's reserved online ID rather than a
        // database ID.
        int id = PlaylistManager.PLAYLIST_ONLINE_ID;  // online list id
        String name = "推荐";
        playlist = new Playlist(id, name);

        try {
            // add song
            JSONArray songs_list = json.getJSONArray("songs");
            int count = songs_list.length();
            for (int i = 0; i < count; i++) {
                JSONObject song_data = songs_list.getJSONObject(i);
                // Reassigning these locals does not affect the playlist, which received its ID and
                // name by value above.
                id = song_data.getInt("id");
                name = song_data.getString("name");
                String singer = song_data.getString("singer");
                LocalSong lSong = new LocalSong(id, name, singer);
                playlist.add(lSong);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("parse song error.");
            // A missing key or wrong type anywhere discards the whole playlist, including songs
            // already parsed.
            return null;
        }
        return playlist;
    }

    public int getSongsCount(String condition) {
        Log.v("----->>getSongsCount");
        if (!isConnected()) //无网络
            return -1;

        HttpRequest request = new HttpRequest(URL_REQUEST_GET_SONGS_COUNT, HttpRequest.HTTP_METHOD_POST);
        request.addStringParm("admin", CERTIFICATION_NAME);
        request.addStringParm("pswd", CERTIFICATION_PASSWORD);
        request.addStringParm("condition", condition);

        JSONObject json = request.excuteForJson();
        if (json == null)
            return -1;

        try {
            // -1 covers no network, no reply and a reply without an integer count alike.
            return json.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getSongID(String condition) {
        Log.v("----->>getSongID");
        if (!isConnected()) //无网络
            return -1;

        HttpRequest request = new HttpRequest(URL_REQUEST_GET_SONG_ID, HttpRequest.HTTP_METHOD_POST);
        request.addStringParm("admin", CERTIFICATION_NAME);
        request.addStringParm("pswd", CERTIFICATION_PASSWORD);
        request.addStringParm("condition", condition);

        JSONObject json = request.excuteForJson();
        if (json == null)
            return -1;

        try {
            // Same -1 convention as getSongsCount, read from the id field.
            return json.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getSongs(String condition, Playlist playlist) {
        Log.v("----->>getSongs");

        // Integer.MAX_VALUE marks failure here because a successful call returns the reply's
        // last_id.
        if (!isConnected()) //无网络
            return Integer.MAX_VALUE;

        HttpRequest request = new HttpRequest(URL_REQUEST_GET_SONGS_LIST, HttpRequest.HTTP_METHOD_POST);
        request.addStringParm("admin", CERTIFICATION_NAME);
        request.addStringParm("pswd", CERTIFICATION_PASSWORD);
        request.addStringParm("condition", condition);
        Log.d("condition=" + condition);
        JSONObject json = request.excuteForJson();
        if (json == null)
            return Integer.MAX_VALUE;

        try {
            // add song
            JSONArray songs_list = json.getJSONArray("songs");
            int count = songs_list.length();
            // Songs go into the caller's playlist one at a time, so if a later entry fails to
            // parse, the earlier ones stay while the method still reports failure. For example, a
            // reply of three songs whose third lacks singer leaves two songs added and returns
            // Integer.MAX_VALUE.
            for (int i = 0; i < count; i++) {
                JSONObject song_data = songs_list.getJSONObject(i);
                int id = song_data.getInt("id");
                String name = song_data.getString("name");
                String singer = song_data.getString("singer");
                LocalSong lSong = new LocalSong(id, name, singer);
                playlist.add(lSong);
            }
            // last_id is read only after every song was added, so a reply without it keeps all
            // songs in the playlist but returns the failure value.
            return json.getInt("last_id");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("parse song error.");
            return Integer.MAX_VALUE;
        }
    }

    public int getSingers(String condition, ArrayList<String> singers) {
        Log.v("----->>getSingers");

        if (!isConnected()) //无网络
            return Integer.MAX_VALUE;

        HttpRequest request = new HttpRequest(URL_REQUEST_GET_SINGERS_LIST, HttpRequest.HTTP_METHOD_POST);
        request.addStringParm("admin", CERTIFICATION_NAME);
        request.addStringParm("pswd", CERTIFICATION_PASSWORD);
        request.addStringParm("condition", condition);

        JSONObject json = request.excuteForJson();
        if (json == null)
            return Integer.MAX_VALUE;

        try {
            // add singers
            JSONArray singers_list = json.getJSONArray("singers");
            int count = singers_list.length();
            for (int i = 0; i < count; i++) {
                // Each entry is an object whose singer field is taken as the name; entries already
                // added stay in singers if a later one fails, as in getSongs.
                String singer = (String) singers_list.getJSONObject(i).get("singer");
                singers.add(singer);
            }
            return json.getInt("last_id");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("parse singer error.");
            return Integer.MAX_VALUE;
        }
    }

    //---------------------------------------------------------
    //获取离线曲库地址
    //---------------------------------------------------------
    public String getOfflinURL() {
        Log.v("----->>getOfflinURL");
        if (!isConnected())
            return "(连接网络失败，无法获取！)";

        HttpRequest request = new HttpRequest(URL_REQUEST_GET_OFFLINE_URL, HttpRequest.HTTP_METHOD_POST);
        request.addStringParm("admin", CERTIFICATION_NAME);
        request.addStringParm("pswd", CERTIFICATION_PASSWORD);

        String result = request.excuteForString();

        // On failure the caller gets a readable message saying the network connection failed
        // instead of null, so the result can be shown directly but is not always an address.
        return (result == null) ? "(连接网络失败，无法获取！)" : result;
    }
    //--------------------------------
    //-------检查当前网络是否可用--------
    //--------------------------------
    public boolean isConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // All three checks must pass; a missing ConnectivityManager, no active network, or
                // any exception while asking yields false.
                if (networkInfo != null
                        && networkInfo.isConnected()
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("error to check net is connected");
        }
        return false;
    }

}
