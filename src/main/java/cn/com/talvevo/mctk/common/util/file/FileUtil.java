package cn.com.talvevo.mctk.common.util.file;

import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;

import java.io.File;
import java.io.FileFilter;

/**
 * Files of the toolkit's cache directory (PNXConfigConstant.CACHEDIR).
 */
public class FileUtil {

	/**
	 * @return CACHEDIR/name + suffix
	 */
	public static String buildFilePathByChdir(String name, String suffix) {
		return PNXConfigConstant.CACHEDIR + File.separator + name + suffix;
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Makes a Base64 alias usable as a file name: "/" becomes "-".
	 */
	public static String convertBase64Biagonal(String alias) {
		return alias.replaceAll("/", "-");
	}

	/**
	 * @return the files in dir whose names end with ext (none when dir can not be read)
	 */
	public static File[] loadFilesByEXT(String dir, final String ext) {
		File[] files = new File(dir).listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(ext);
			}
		});
		return files == null ? new File[0] : files;
	}

	/**
	 * @return the names, without ext, of the files in dir whose names end with ext
	 */
	public static String[] findFileName(String dir, String ext) {
		File[] files = loadFilesByEXT(dir, ext);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			names[i] = name.substring(0, name.length() - ext.length());
		}
		return names;
	}
}
