/*
 * Reads key-value settings from an asset into a map, or lists certificate asset names, for Android
 * Resources. The two-argument constructor checks that the named file sits in the assets root, then
 * loads it and copies each entry into the map; isReader records whether that worked. The
 * three-argument constructor fills only the files array, either from the jitcert asset folder or
 * with the single given name. getSuffixMap picks entries sharing a keyName.action. marker, and
 * getDataByFileName opens any asset as a stream.
 */
package cn.com.talvevo.mctk.net.utils;

import android.content.res.Resources;

import cn.com.talvevo.mctk.log.config.MLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ResourceUtils {

    public static final String JIT_CERT = "jitcert";

    /**
     * Filled only by the two-argument constructor and by add; the folder constructor leaves it
     * null, which getSuffixMap tolerates by returning an empty map.
     */
    private Map<String, String> map = null;

    private boolean isReader = false;

    private String[] files = null;

    public ResourceUtils(Resources rs) {
        this(rs, "keyalg.properties");
    }

    /**
     *
     * @param rs
     * @param proName 要读取的配置文件名
     */
    public ResourceUtils(Resources rs, String proName) {
        map = new HashMap<String, String>();
        try {
            // Opening the file only when its name is listed keeps a missing file away from open,
            // so isReader stays false and the map stays empty.
            setIsRead(rs, proName);
            if(isReader){
                Properties pro = new Properties();
                InputStream is = rs.getAssets().open(proName);
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(is));

                try {
                    pro.load(bufferedReader);
                } finally {
                    bufferedReader.close();
                }
                Set<Object> keys = pro.keySet();
                for (Object k : keys) {
                    String key = (String) k;
                    String value = (String) pro.get(k);
                    map.put(key, value);
                }
            }
        } catch (IOException e) {
            MLog.e("ProReader", "strut method =>"+e.toString());
            // A read failure after the name check resets the flag, so isReader ends true only when
            // the load finished.
            isReader = false;
        }finally{
            printReader(proName);
        }
    }

    /**
     * 读取证书资源文件 目录下的所有资源文件
     *
     * @param isfolder 是否读取证书资源目录
     */
    public ResourceUtils(Resources rs, String proName, boolean isfolder) {
        // When isfolder is true, proName is ignored; if listing fails, files stays null.
        if (isfolder) {
            try {
                files = rs.getAssets().list(JIT_CERT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            files = new String[1];
            files[0] = proName;
        }
    }

    private void printReader(String proName) {
        if (isReader) {
            System.out.println("file:" + proName + " is exist and read....");
        } else {
            System.out.println("file:" + proName + " is not exist and read....");
        }
    }

    /**
     * Lists the assets root and sets isReader on an exact name match; it only ever sets the flag
     * to true, never back to false.
     */
    public void setIsRead(Resources rs, String proName) throws IOException {
        String[] files = rs.getAssets().list("");
        for (String file : files) {
            if (file.equals(proName)) {
                isReader = true;
                break;
            }
        }
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void add(String key, String value) {
        map.put(key, value);
    }

    public Map<String, String> getSuffixMap(String keyName, String action) {
        if (keyName == null || action == null)
            return null;
        Map<String, String> keyNameMap = new HashMap<String, String>();
        // Example: keyName sm2 and action sign give the marker sm2.sign., so an entry
        // sm2.sign.alg=X becomes alg=X in the result. The marker may appear anywhere in a key, and
        // every occurrence is removed.
        String keyAction = new StringBuffer().append(keyName).append(".")
				.append(action).append(".").toString();
        if (map != null) {
            Set<Map.Entry<String, String>> entrySet = map.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                if (entry.getKey().indexOf(keyAction) != -1) {
                    keyNameMap.put(entry.getKey().replace(keyAction, ""),
                            entry.getValue());
                }
            }
        }

        return keyNameMap;
    }

    public boolean isReader() {
        return isReader;
    }

    /**
     * 读取JIT 目录下所有的证书文件名称
     *
     * @return
     */
    public String[] getFiles() {
        return files;
    }

    /**
     * 读取证书
     *
     * @param rs 平台资源控制工具
     * @param filename 证书文件名称
     * @return
     * @throws IOException
     */
    public InputStream getDataByFileName(Resources rs, String filename)
            throws IOException {
        MLog.e("getDataByFileName", "getDataByFileName filename = > "+filename);
        return rs.getAssets().open(filename);
    }
}
