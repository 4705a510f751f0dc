/*
 * Holds a song's id, name and singer and derives file names from them: the audio file is
 * "name_singer.mp3" and the lyric file is "name_singer.xml". For example, name A and singer B give
 * "A_B.mp3". Each full path is the matching Util directory followed by that file name.
 */
package me.lanvatia.karaoke.model;

import java.io.Serializable;

import me.lanvatia.karaoke.util.Util;

/**
 * Song Entry Class
 */
public class LocalSong implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mID;
    private String mName;
    private String mSinger;

    public LocalSong(int id, String name, String singer) {
        mID = id;
        mName = name;
        mSinger = singer;
    }

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getSinger() {
        return mSinger;
    }

    public String getSongName() {
        return getName() + "_" + getSinger() + ".mp3";
    }

    public String getLyricName() {
        return getName() + "_" + getSinger() + ".xml";
    }

    public String getSongPath() {
        return Util.getMusicDir() + getSongName();
    }

    public String getLyricPath() {
        return Util.getLyricDir() + getLyricName();
    }

    @Override
    public String toString() {
        // Gives the same "name_singer" stem used by the file names, without an extension.
        return mName + "_" + mSinger;
    }
}
