/*
 * Parses an ini file from the file system into section and key maps. LinkedHashMap keeps them in
 * file order, so getKeys lists keys in the order they first appear. Each load adds to what earlier
 * loads read: a repeated section merges into the existing one, and a later key overrides an
 * earlier one.
 */
package cn.com.talvevo.ida.util.ini;

import cn.com.talvevo.ida.util.pki.PKIException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ini 配置文件（如 pkitool.ini）读取：[节] 下的 键=值，以 ; 或 # 开头的行为注释。
 */
public class ProFile {

	private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * 读取 ini 文件
	 * @param path 文件路径
	 * @throws PKIException 文件读取失败
	 */
	public void load(String path) throws PKIException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			try {
				Map<String, String> current = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
						continue;
					}
					if (line.startsWith("[") && line.endsWith("]")) {
						String name = line.substring(1, line.length() - 1).trim();
						current = sections.get(name);
						if (current == null) {
							current = new LinkedHashMap<String, String>();
							sections.put(name, current);
						}
					} else if (current != null && line.indexOf('=') > 0) {
						// The line is split at its first '=', so values may contain '='. Lines
						// without '=', lines starting with '=', and lines before any header are
						// ignored.
						int i = line.indexOf('=');
						current.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// A missing file and any read error are both wrapped with code 8190. Sections read
			// before the error stay in the map.
			throw new PKIException("8190", "Read config file failed: " + path, e);
		}
	}

	/**
	 * @return 指定节中键的值，节或键不存在时为 null
	 */
	public String getValue(String section, String key) {
		Map<String, String> s = sections.get(section);
		return s == null ? null : s.get(key);
	}

	/**
	 * @return 指定节中所有的键，节不存在时为 null
	 */
	public String[] getKeys(String section) {
		Map<String, String> s = sections.get(section);
		return s == null ? null : s.keySet().toArray(new String[0]);
	}
}
