/*
 * Serves license settings read lazily from the classpath resource /assets/mctk.properties, and the
 * license file bytes from /assets/lic/mctk-license.lce. Every getter goes through getProperties,
 * which loads the file once. A failed load leaves an empty set in place, so each getter then
 * returns its default.
 */
package cn.com.talvevo.mctk.os.bussiness.lic;

import cn.com.talvevo.mctk.log.config.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

    /****
     *  资源文件
     */
    private static Properties properties = null;

    //lic文件
    private static final String LIC = "mctk-license.lce";

    private static void readProperties() {
        try {
            InputStream input = PropertiesUtil.class.getResourceAsStream("/assets/mctk.properties");
            properties = new Properties();
            properties.load(input);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static Properties getProperties() {
        if (null == properties) {
            readProperties();
        }
        return properties;
    }


    /****
     * 是否包含 L
     * @return
     */
    public static final boolean isL() {
        // A missing isL key counts as true; otherwise Boolean.parseBoolean applies, so TRUE gives
        // true while yes or 1 gives false.
        return Boolean.parseBoolean((String) getProperties().get("isL") != null ? (String) getProperties().get("isL") : "true");
    }


    /***
     * 判断证书是否是 P 环境使用
     * @return
     */
    public static final boolean isPlatForm() {
       // Same rule as isL, applied to the isp key: absent means true.
       return Boolean.parseBoolean((String) getProperties().get("isp") != null ? (String) getProperties().get("isp") : "true");

    }

    /**
     * 解析server-ip 属性
     *
     * @return
     */
    public static final String getIP() {
        return getProperties().get("lic.servip") != null ? getProperties().getProperty("lic.servip", "") : "";
    }

    /***
     * 获取port 属性
     *
     * @return
     */
    public static final String getPort() {
        // Unlike the other string getters, a missing port yields "0" rather than the empty string.
        return getProperties().get("lic.servport") != null ? getProperties().getProperty("lic.servport", "") : "0";
    }

    /***
     * 获取signature
     *
     * @return
     */
    public static final String getSignature() {
        return getProperties().get("lic.signature") != null ? getProperties().getProperty("lic.signature", "") : "";
    }

    /***
     * 获取vaildnate
     *
     * @return
     */
    public static final String getvalidDate() {
        return getProperties().get("lic.validDate") != null ? getProperties().getProperty("lic.validDate", "") : "";
    }


    /***
     * 获取license Data
     *
     * @return
     */
    public static final byte[] getLicData() {

        try {
            InputStream is = PropertiesUtil.class.getResourceAsStream("/assets/lic/" + LIC);
            // Returns null when the resource is absent, because toByteArray gets a null stream, or
            // when reading throws, in which case the error is logged.
            return toByteArray(is);
        } catch (Throwable e) {
            MLog.e("MCTK_LOG_OS", "getLicData", e);
        }

        return null;
    }

    private static byte[] toByteArray(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Copies in chunks of up to 4096 bytes until read returns -1. For example, a 10000-byte
        // file takes reads of 4096, 4096 and 1808 bytes.
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

}
