package cn.com.talvevo.mctk.os.bussiness;

/**
 * Log locations of the toolkit context.
 */
public interface ILog {

	String getLocalPath();

	String getLocalPath(String path);

	void initLog();
}
