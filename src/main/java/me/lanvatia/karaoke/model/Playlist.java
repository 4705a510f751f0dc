package me.lanvatia.karaoke.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named list of songs with a selected song and a play mode. It travels in Intents, so it is
 * Serializable.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum PlaylistMode {
        SINGLE_REPEAT, ORDER_REPEAT, RANDOM
    }

    private int mID;
    private String mName;
    private ArrayList<LocalSong> mSongs = new ArrayList<LocalSong>();
    /**
     * Starts at 0 even for an empty list, where getSelected then gives null.
     */
    private int mSelectedIndex = 0;
    private PlaylistMode mPlayMode = PlaylistMode.ORDER_REPEAT;

    public Playlist(int id, String name) {
        mID = id;
        mName = name;
    }

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public void add(LocalSong song) {
        mSongs.add(song);
    }

    public void remove(LocalSong song) {
        // The selected index is not adjusted, so it may then name another song or lie past the
        // end.
        mSongs.remove(song);
    }

    /**
     * Returns null for an index outside 0..size-1, such as a list footer's position.
     */
    public LocalSong get(int index) {
        if (index >= 0 && index < mSongs.size()) {
            return mSongs.get(index);
        }
        return null;
    }

    public int size() {
        return mSongs.size();
    }

    public boolean isEmpty() {
        return mSongs.isEmpty();
    }

    public void select(int index) {
        // Not range-checked; an index outside the list makes getSelected return null.
        mSelectedIndex = index;
    }

    public LocalSong getSelected() {
        return get(mSelectedIndex);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public PlaylistMode getPlayMode() {
        return mPlayMode;
    }

    public void setPlayMode(PlaylistMode mode) {
        mPlayMode = mode;
    }
}
