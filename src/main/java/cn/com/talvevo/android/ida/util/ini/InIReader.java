/*
 * Loads an ini file from the app's assets once, in the constructor, into a map from section name
 * to key/value map, and answers later lookups from that map. A missing or unreadable file is only
 * logged, which leaves the map empty, so every get then returns null.
 */
package cn.com.talvevo.android.ida.util.ini;

import android.content.res.Resources;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取应用 assets 中的 ini 文件（默认 SafeModelConfig.ini）：[节] 下的 键=值。
 * 文件不存在时所有值都为 null。
 */
public class InIReader {

	private static final String DEFAULT_FILE = "SafeModelConfig.ini";

	/**
	 * Only the constructor fills this map. A repeated section header puts a fresh map under the
	 * same name, which replaces the earlier section instead of merging into it.
	 */
	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	public InIReader(Resources resources) {
		this(resources, DEFAULT_FILE);
	}

	public InIReader(Resources resources, String fileName) {
		try {
			InputStream in = resources.getAssets().open(fileName);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				Map<String, String> current = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
						continue;
					}
					if (line.startsWith("[") && line.endsWith("]")) {
						current = new HashMap<String, String>();
						sections.put(line.substring(1, line.length() - 1).trim(), current);
					} else if (current != null && line.indexOf('=') > 0) {
						// The line is split at its first '=', so a value may itself contain '='.
						// The test above skips lines that start with '=' and lines that come
						// before any header.
						int i = line.indexOf('=');
						current.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("InIReader", "read assets " + fileName + " failed", e);
		}
	}

	/**
	 * @return 指定节中键的值，不存在时为 null
	 */
	public String get(String section, String key) {
		Map<String, String> s = sections.get(section);
		return s == null ? null : s.get(key);
	}
}
