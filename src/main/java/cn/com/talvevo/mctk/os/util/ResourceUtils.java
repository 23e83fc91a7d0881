package cn.com.talvevo.mctk.os.util;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lists and opens the trust certificates in the "jitcert" asset folder.
 */
public class ResourceUtils {

	public static final String JIT_CERT = "jitcert";

	private String[] files = null;

	/**
	 * @param isfolder list the "jitcert" folder; otherwise only the name given is kept
	 */
	public ResourceUtils(Resources rs, String proName, boolean isfolder) {
		if (isfolder) {
			try {
				files = rs.getAssets().list(JIT_CERT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			files = new String[] { proName };
		}
	}

	public String[] getFiles() {
		return files;
	}

	/**
	 * The caller closes the stream.
	 */
	public InputStream getDataByFileName(Resources rs, String filename) throws IOException {
		return rs.getAssets().open(filename);
	}
}
