/*
 * Writes messages to the Android log at a given priority, printing a null message as "null" and
 * appending any throwable's stack trace after a newline.
 */
package cn.com.talvevo.mctk.os.log;

/**
 * Console output of the toolkit's log, through android.util.Log.
 */
public class LogPrint {

	public static void println(int level, String tag, String msg) {
		android.util.Log.println(level, tag, msg == null ? "null" : msg);
	}

	public static void println(int level, String tag, String msg, Throwable t) {
		android.util.Log.println(level, tag, (msg == null ? "null" : msg) + '\n'
				+ android.util.Log.getStackTraceString(t));
	}
}
