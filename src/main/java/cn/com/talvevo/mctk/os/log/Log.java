package cn.com.talvevo.mctk.os.log;

/**
 * Direct console log of the toolkit, used before its own logger is set up.
 */
public class Log {

	public static void error(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
