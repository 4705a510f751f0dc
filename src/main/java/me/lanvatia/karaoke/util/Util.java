/*
 * Builds the app's external-storage paths for the music and lyric folders, checks that storage is
 * mounted, and formats playback times.
 */
package me.lanvatia.karaoke.util;

import android.os.Environment;

public class Util {
	public final static String KARAOKE_DIR = "karaoke";
	
	public final static String LYRIC_DIR = "/" + KARAOKE_DIR + "/lyric/";
	
	public final static String MUSIC_DIR = "/" + KARAOKE_DIR + "/music/";
	
	
	
	public static String getSDDir() {
		return Environment.getExternalStorageDirectory().toString();
	}

	public static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static String getMusicDir() {
		return getSDDir() + MUSIC_DIR;
	}
	
	public static String getLyricDir() {
		return getSDDir() + LYRIC_DIR;
	}
	
	public static String secondsToString(int seconds) {
		int min = seconds / 60;
		int sec = seconds % 60;
		// Splits into minutes and zero-padded seconds, so 125 gives "2:05" and 600 gives "10:00";
		// minutes are not capped at 59.
		return min + ":" + (sec < 10 ? ("0" + sec) : sec);
	}
	
}
