package me.lanvatia.karaoke.util;

/**
 * Logging entry points used throughout the application.
 * The calls currently do nothing.
 */
public class Log {
	
	/** TAG for android log system */
	public static final String LOG_TAG = "karaoke";
	
	/** Log hook for level V */
	public static void v(String msg){
	}
	
	/** Log hook for level E */
	public static void e(String msg){
	}
	
	/** Log hook for level D */
	public static void d(String msg){
	}

	/** Log hook for level W */
	public static void w(String msg){
	}
}
