/*
 * Lazily loads the classpath resource /assets/data_mctk.properties into a static field, and
 * returns a settable tag that reads as empty when unset.
 */
package cn.com.talvevo.mctk.net.utils;

import android.text.TextUtils;

import cn.com.talvevo.mctk.log.config.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NetPropertiesUtil {

    public static String ENC_TAG = "";

    private static Properties properties = null;


    private static void readProperties() {
        InputStream input = null;
        try {
            input = NetPropertiesUtil.class.getResourceAsStream("/assets/data_mctk.properties");
            // The empty Properties is assigned before loading. If the resource is missing, load
            // throws on the null stream and the error is logged, but a non-null empty set remains,
            // so getProperties never tries to read the file again.
            properties = new Properties();
            properties.load(input);
        } catch (Throwable throwable) {
            MLog.e("jrequest", "properties not exist.");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Properties getProperties() {
        if (properties == null) {
            readProperties();
        }
        return properties;
    }


    /****
     * 获取tag
     * @return
     */
    public static final String getTag() {
        if (TextUtils.isEmpty(ENC_TAG)) {
            return "";
        }
        return ENC_TAG;
    }
}
