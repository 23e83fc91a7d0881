/*
 * Builds paths of the form <external storage root>/Android/data/<package>/files from a Context.
 * Both lookup methods return null when the context is null or external storage is not mounted. The
 * one-argument form also creates the directory, while the two-argument form returns a file inside
 * it without touching the disk. All methods are static synchronized, so they share one lock on the
 * class.
 */
package cn.com.talvevo.mctk.net.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public final class StorageUtil {
    private static String TAG = StorageUtil.class.getSimpleName();

    public static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    private static final String DIR_FILES = "files";
    private static final String DIR_CACHE = "cache";

    /**
     * 获取外部存储中应用files目录下的文件
     *
     * @param context
     * @param fileName 文件名
     * @return
     */
    public synchronized static File getExternalStorageAppFilesFile(
            Context context, String fileName) {
        if (context == null) {
            return null;
        }
        if (fileName == null) {
            return null;
        }
        // 判断外部存储是否可用
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 获取外部存储根目录
            String externalStoragePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            // 获取包名
            String packageName = context.getPackageName();
            File dirs_array = buildExternalStorageAppFilesDirs(externalStoragePath,
                    packageName);
            // The directory is not created here, so the returned File may not exist, and neither
            // may its parent.
            File file_array = new File(dirs_array, fileName);
            return file_array;
        }
        return null;
    }

    public synchronized static File getExternalStorageAppFilesFile(
            Context context) {
        if (context == null) {
            return null;
        }
        // 判断外部存储是否可用
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 获取外部存储根目录
            String externalStoragePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            // 获取包名
            String packageName = context.getPackageName();
            File dirs = buildExternalStorageAppFilesDirs(externalStoragePath,
                    packageName);
            if (dirs != null) {
                Log.e(TAG, "dirs_absolutepath:" + dirs.getAbsolutePath()
                        + ",exists:" + dirs.exists());
                if (!dirs.exists()) {
                    Log.e(TAG, "dirs_absolutepath:" + dirs.getAbsolutePath()
                            + ",create success");
                    // The boolean result of mkdirs is not checked; the directory is returned
                    // whether or not creation worked.
                    dirs.mkdirs();
                }
                return dirs;
            }
            return null;
        }
        return null;
    }

    public synchronized static File buildExternalStorageAppFilesDirs(
            String externalStoragePath, String packageName) {
        return buildPath(externalStoragePath, DIR_ANDROID, DIR_DATA, packageName,
                DIR_FILES);
    }

    /**
     * 路径构建
     *
     * @param base
     * @param segments
     * @return
     */
    public synchronized static File buildPath(String base, String... segments) {
        // Appends each segment as a child in order. For example, base /sdcard with Android, data,
        // com.x and files yields /sdcard/Android/data/com.x/files. With no segments, the base
        // alone is returned.
        File cur = new File(base);
        for (String segment : segments) {
            cur = new File(cur, segment);
        }
        return cur;
    }
}
