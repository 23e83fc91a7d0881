/*
 * Generates short numeric one-time codes from a 12-character time string plus a source string, and
 * registers or removes a guid/deviceId binding on a remote server. The local copy of that binding
 * lives in the context's key-value store. init hands out one shared instance and swaps in the
 * latest context. regInfo and unRegInfo post a form body, read the JSON reply through parseJson,
 * and only on success rewrite or clear the stored pair through spTool. getToken demands that
 * stored pair and matching arguments before deriving a code, while both getTokenNoReg overloads
 * skip that check. Every code path ends in gen, which combines an SM3 digest with SM4 encryption.
 */
package cn.com.talvevo.mctk.auth.utils;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.log.LogConfig;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.connect.HttpURLConnectionClient;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * UIAS 应用用户绑定 动态口令生成接入
 */
public class UiasUtil {
    /**
     * Private, so instances come only through init; mContext must be assigned before loadLog runs
     * because loadLog reads the package name from it.
     */
    private UiasUtil(PnxContext context) {
        mContext = context;
        loadLog();
    }

    /**
     * One instance per process, created by the first init call and kept afterwards.
     */
    private static UiasUtil util;

    /**
     * Each call replaces the stored context, even on an existing instance, so later storage reads
     * and writes use the most recent context; the class lock stops two concurrent first calls from
     * building two instances.
     */
    public synchronized static UiasUtil init(PnxContext mContext) {
        if (util == null) {
            util = new UiasUtil(mContext);
        }
        util.mContext = mContext;
        return util;
    }

    private PnxContext mContext;

    private static final String TAG = "UIAS";


    /**
     * Sets global LogConfig switches (console and file logging at error level, clearing on,
     * DELAY_DATE 10), so it affects every user of LogConfig, not only this class.
     */
    private void loadLog() {
        LogConfig.logSwitch = true;
        LogConfig.fileSwitch = true;
        LogConfig.setLogLevel(LogConfig.ERROR);
        LogConfig.setSaveFileLevel(LogConfig.ERROR);
        LogConfig.CLEAR_SWITCH = true;
        LogConfig.DELAY_DATE = 10;
        LogConfig.apkPackage = mContext.getAppPackage();
    }


    /**
     * Each name serves both as a key in the context's key-value store and as a form field name in
     * the bind and remove requests.
     */
    final private String UAIS_GUID = "guid";
    final private String UIAS_DEVICEID = "deviceId";


    /**
     * 获取防重放密码
     */
    public final String getToken(String guid, String deviceId, String time) throws PNXAuthClientException {

        // An empty default makes a missing entry look the same as never having bound.
        String tmpGuid = mContext.SPUtilget(UAIS_GUID, "");
        String tmpDeviceid = mContext.SPUtilget(UIAS_DEVICEID, "");

        if (TextUtils.isEmpty(tmpGuid) || TextUtils.isEmpty(tmpDeviceid)) {
            MLog.i(TAG, "请先绑定设备");
            throw new PNXAuthClientException("C0200004", "请先绑定设备");
        }
        // Both arguments must exactly equal the stored pair, so a bound device cannot produce
        // codes for a different guid or deviceId.
        if (!TextUtils.equals(guid, tmpGuid) || !TextUtils.equals(deviceId, tmpDeviceid)) {
            MLog.e(TAG, "参数与绑定信息不一致");
            throw new PNXAuthClientException("C0200004", "参数与绑定信息不一致");
        }

        // guid and deviceId are joined with no separator, giving the same bytes as the
        // three-argument getTokenNoReg, so both paths yield the same code for equal inputs.
        String src = guid + deviceId;
        String result = generateTOTP(src.getBytes(), 0, 6,time);
        return result;
    }


    /**
     * 注意参数，本地通过src生成临时口令令牌
     */
    public final String getTokenNoReg(String src, String time) throws PNXAuthClientException {

        if (TextUtils.isEmpty(src)) {
            MLog.e(TAG, "src is empty");
            throw new PNXAuthClientException("C0200004", "src is empty");
        }

        if (TextUtils.isEmpty(time)) {
            MLog.e(TAG, "time is empty");
            throw new PNXAuthClientException("C0200004", "time is empty");
        }

        // No binding check is made here; the caller supplies the whole source string.
        return generateTOTP(src.getBytes(), 0, 6, time);

    }


    /**
     * 注意参数，本地通过guid deviceid生成临时口令令牌，但不注册
     */
    public final String getTokenNoReg(String guid, String deviceId, String time) throws PNXAuthClientException {

        if (TextUtils.isEmpty(guid)) {
            MLog.e(TAG, "guid is empty");
            throw new PNXAuthClientException("C0200004", "guid is empty");
        }
        if (TextUtils.isEmpty(deviceId)) {
            MLog.e(TAG, "deviceId is empty");
            throw new PNXAuthClientException("C0200004", "deviceId is empty");
        }

        // Unlike the src overload, time is not checked for emptiness; a time shorter than 12 bytes
        // fails inside generateTOTP and surfaces as C0200003.
        String src = String.format("%s%s", guid, deviceId);

        String result = generateTOTP(src.getBytes(), 0, 6,time);
        return result;
    }


    /**
     * 绑定关系 注册
     */
    public final void regInfo(String ip, int port, String guid, String deviceId) throws PNXAuthClientException, NetException {
        StringBuffer url = new StringBuffer();
        url.append("https://");
        url.append(ip);
        url.append(":");
        url.append(port);
        url.append("/uias/uias/custom/bindDevice.do");
        Map<String, String> param = new HashMap<String, String>();
        param.put(UAIS_GUID, guid);
        param.put(UIAS_DEVICEID, deviceId);
        StringBuilder out = new StringBuilder();
        // Builds key=value pairs joined by "&"; HashMap iteration fixes no field order, and values
        // are appended exactly as given.
        for (String key : param.keySet()) {
            if (out.length() != 0) out.append("&");
            out.append(key);
            out.append("=");
            out.append(param.get(key));
        }
        MLog.i(TAG, "url=>" + url.toString());
        MLog.i(TAG, "ouT =>" + out.toString());
        // The reply must be JSON with a boolean "success" and a string "message"; parseJson turns
        // any other reply into C0200005.
        String result = HttpURLConnectionClient.getInstance().httpsPost(url.toString(), null, out.toString());
        Response response = parseJson(result);
        // On failure the server's message becomes the exception text, and local storage is left
        // untouched.
        if (!response.isSuccess()) {
            throw new PNXAuthClientException("C0200004", response.getRetMsg());
        }
        // Only after confirmed success does remove2save replace the stored pair, so from then on
        // getToken accepts exactly these values.
        MLog.i(TAG, guid + "," + deviceId + ",reg success");

        get().remove2save(guid,deviceId);
    }

/**
 * 绑定关系 注销
 */
    public final void unRegInfo(String ip,int port,String guid,String deviceId) throws PNXAuthClientException, NetException {
        StringBuffer url=new StringBuffer();
        url.append("httpS://");
        url.append(ip);
        url.append(":");
        url.append(port);
        // Same form body and reply handling as regInfo, sent to the removal endpoint.
        url.append("/uias/uias/custom/removeDevice.do");
        Map<String,String> param=new HashMap<String,String>();
        param.put(UAIS_GUID, guid);
        param.put(UIAS_DEVICEID, deviceId);
        StringBuilder out=new StringBuilder();
        for(String key:param.keySet()){
            if(out.length()!=0)out.append("&");
            out.append(key);
            out.append("=");
            out.append(param.get(key));
        }
        MLog.i(TAG, "unRegInfo url=>" + url.toString());
        MLog.i(TAG, "unRegInfo ouT =>" + out.toString());
        String result= HttpURLConnectionClient.getInstance().httpsPost(url.toString(),null,out.toString());
        Response response=parseJson(result);
        if(!response.isSuccess()) throw new PNXAuthClientException("C0200004", response.getRetMsg());

            // The local pair is cleared only after the server confirms; remove swallows its own
            // errors, so nothing fails after a successful reply.
            MLog.e(TAG, guid + "," + deviceId + ",unReg success");

        get().remove();
    }


    /**
     * 生成防重放密码
     *
     * @param original 口令源数据
     * @param timeDrift 时间偏移（此处未使用）
     * @param codeDigits 口令位数
     * @param time 时间串，取前12位
     * @return 口令
     * @throws PNXAuthClientException 异常错误
     */
    private String generateTOTP(byte[] original, int timeDrift,int codeDigits,String time) throws PNXAuthClientException {
        try {
            byte[] cal;
            // Layout is 12 time bytes followed by the source bytes; for example, a 10-byte source
            // gives 22 bytes. A longer time string contributes only its first 12 bytes, and a
            // shorter one makes arraycopy throw, which the catch below reports as C0200003.
            cal = new byte[original.length + 12];
            System.arraycopy(time.getBytes(), 0, cal, 0, 12);
            System.arraycopy(original, 0, cal, 12, original.length);
            MLog.i("generateTOTP", "cal length:" + cal.length);
            return gen(cal,codeDigits);
        } catch (Throwable e) {
            MLog.e("generateTOTP", "generateTOTP", e);
            throw new PNXAuthClientException("C0200003", e);
        }
    }

    /**
     * This variant formats the current time shifted by timeDrift minutes as yyyyMMddHHmm, always
     * 12 characters (timeDrift 2 adds 120000 ms). It then passes the buffer to JExtCardLib instead
     * of gen and returns the first codeDigits characters of the result decoded as a string.
     */
    private String generateTOTP(byte[] original, int timeDrift,int codeDigits) throws PNXAuthClientException {
        try {
            long currentTime = System.currentTimeMillis() + timeDrift * 60 * 1000;
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
            String time = df.format(new java.util.Date(currentTime));

            byte[] cal;
            cal = new byte[original.length + 12];
            System.arraycopy(time.getBytes(), 0, cal, 0, 12);
            System.arraycopy(original, 0, cal, 12, original.length);

            JCrypto.getInstance().initialize("JHARD_ANDROID", null);
            JExtCardLib lib = new JExtCardLib();
            MLog.i("generateTOTP", "cal length:" + cal.length);
            byte[] resultData = lib.safeModelCal(cal);
            MLog.i("generateTOTP", "resultData length:" + resultData.length);
            return new String(resultData).substring(0, codeDigits);
        } catch (Throwable e) {
            MLog.e("generateTOTP", "generateTOTP", e);
            throw new PNXAuthClientException("C0200003", e);
        }
    }


    /**
     * Digests the buffer with SM3, encrypts the digest with SM4-ECB under a key made from the time
     * prefix, and turns the first 8 ciphertext bytes into decimal digits.
     */
    private final static String gen(byte[] src,int codeDigits) throws PKIException {
        byte[] data = src.clone();
        JCrypto jCrypto = JCrypto.getInstance();
        jCrypto.initialize("JSOFT_LIB", null);
        Session session = jCrypto.openSession("JSOFT_LIB");
        // 密钥取数据前12字节（时间串），其余补零
        byte[] sysKey = new byte[16];
        // SM4 needs a 16-byte key, so the 12 time bytes fill the front and the last 4 bytes stay
        // zero.
        System.arraycopy(data, 0, sysKey, 0, 12);
        // SM3 yields 32 bytes, which SM4-ECB encrypts as two 16-byte blocks; only the first
        // block's first 8 bytes are used.
        byte[] dig = session.digest(new Mechanism("SM3"), data);
        byte[] enc = session.encrypt(new Mechanism("SM4_ECB"),
                new JKey("SM4", sysKey), dig);
        byte[] res = new byte[8];
        System.arraycopy(enc, 0, res, 0, 8);
        // Signum 1 reads the 8 bytes as non-negative, giving a value from 0 to 2^64-1 with up to
        // 20 digits; the code is its leading codeDigits digits. A value with fewer digits, such as
        // 12345 with codeDigits 6, makes substring throw, and generateTOTP reports that as
        // C0200003.
        BigInteger big = new BigInteger(1, res);
        return big.toString().substring(0, codeDigits);
    }


    /**
     * A missing field, a wrongly typed field or a null or malformed string all become C0200005,
     * wrapping the original cause.
     */
    private final Response parseJson(String json) throws PNXAuthClientException {
        try {
            Response response = new Response();
            JSONObject jsonObject = new JSONObject(json);
            response.setSuccessFlag(jsonObject.getBoolean("success"));
            response.setRetMsg(jsonObject.getString("message"));
            return response;
        } catch (Throwable e) {
            throw new PNXAuthClientException("C0200005", e);
        }
    }

    /**
     * isSuccess and isSuccessFlag read the same field.
     */
    private final class Response {
        private boolean successFlag;
        private String retMsg;

        public boolean isSuccessFlag() {
            return successFlag;
        }

        public void setSuccessFlag(boolean successFlag) {
            this.successFlag = successFlag;
        }

        public String getRetMsg() {
            return retMsg;
        }

        public void setRetMsg(String retMsg) {
            this.retMsg = retMsg;
        }

        public boolean isSuccess() {
            return successFlag;
        }
    }

    private spTool tool;

    /**
     * Created lazily on first use and reused afterwards.
     */
    final private spTool get() {
        if (tool == null) {
            tool = new spTool();
        }
        return tool;
    }

    /**
     * 保存到本地存储
     */
    private final class spTool {

        /**
         * Failures from either put are reported as C0200004; if the first put succeeds and the
         * second fails, the guid stays written.
         */
        public void save(String guid, String deviceId) throws PNXAuthClientException{
            try{
                    mContext.SPUtilPut(UAIS_GUID, guid);
                    mContext.SPUtilPut(UIAS_DEVICEID, deviceId);
                    MLog.i(TAG, guid + "," + deviceId + ",save success");
                    MLog.e(TAG, "save success");
            }catch (Throwable ex) {
                MLog.e(TAG, "regInfo", ex);
                throw new PNXAuthClientException("C0200004", "save param error");
            }
        }

        /**
         * Errors are logged and swallowed, so callers such as unRegInfo continue after a storage
         * failure.
         */
        public void remove(){
            try{
                    mContext.SpUtilRemve(UAIS_GUID);
                    mContext.SpUtilRemve(UIAS_DEVICEID);
                    MLog.e(TAG, "remove success");

            }catch (Throwable ex) {
                MLog.e(TAG, "unRegInfo", ex);
            }
        }

        /**
         * Removing first clears any previous pair before the new one is written.
         */
        public void remove2save(String guid, String deviceId) throws PNXAuthClientException{
            remove();
            save(guid, deviceId);
        }
    }



}
