/*
 * Requests an unlock code for the user PIN from a remote server, then checks the code the user
 * types before resetting the PIN through CertSupport. A send call builds a JSON body with the
 * device id and a fresh 32-character apply code. getStringRandom stores that code under
 * "applyCode" in the "remoteKey" settings group, and the server's "data" field is stored in the
 * same group. unLock and unLockforShiYou recompute a hex HMAC from the entered code and compare it
 * with that stored value, so a send call must have succeeded on this device first. A successful
 * PIN reset clears the whole group.
 */
package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 获取解锁信息类
 */
public class UnlockUtil {

    /**
     * Name of the settings group that holds both the apply code and the server token, so
     * deleteToken clears them together.
     */
    private static String PRE_ANME = "remoteKey";
    /**
     * PNX上下文
     */
    private PnxContext context;
    /**
     * 证书支持类
     */
    private CertSupport certSupport;


    /**
     * Takes the device context, used for settings and the device id, and builds a CertSupport from
     * the client context. A failure to create it is rethrown unchanged, so no instance exists
     * without one.
     */
    public UnlockUtil(PNXClientContext pnxClientContext) throws PNXClientException {
        this.context = pnxClientContext.getContext();
        try {
            this.certSupport = PNXCertContext.getInstance(pnxClientContext).createCertSupport();
        } catch (PNXClientException e) {
            throw e;
        }

    }

    /**
     * 向服务器请求解锁信息
     *
     * @param ip
     * @param port
     * @param name
     * @param email
     * @param phone
     * @param isPhone
     * @return
     * @throws Exception
     */
    public boolean sendRequestForUnLock(String ip, int port, String name, String email,String phone, String applyDesc, boolean isPhone) throws Exception {
        // Either contact may be empty as long as one is present; isPhone then picks which one goes
        // into the body.
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(name) || (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone))) {
            throw new NullPointerException("参数为空");
        }
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Content-Type", "application/json");
        ConnectParam param = new ConnectParam(ip, port, "api/JabQueryService/v1/jab/unlockApply", 1);
        param.setHeaderParams(headerParams);
        JSONObject bodyParam = new JSONObject();
        bodyParam.put("deviceId", context.getDevIDFilter());
        MLog.e("jitcheckToken", (String) bodyParam.get("deviceId"));
        // getStringRandom also saves this value under "applyCode", so the code sent here is the
        // same string checkToken reads back later.
        bodyParam.put("applyCode", getStringRandom(32));
        MLog.e("jitcheckToken", (String) bodyParam.get("applyCode"));
        bodyParam.put("name", name);
        if(isPhone) {
            bodyParam.put("phone", phone);
        } else {
            bodyParam.put("email", email);
        }
        bodyParam.put("applyDesc", applyDesc);
        param.setBodyParams(bodyParam.toString());

        // A null reply is treated as a transport failure and reported with code C0100802.
        byte[] data = NetExecutors.getHttpExecutor().execute(param);
        if(data == null) {
            throw new Exception("[C0100802]获取解锁信息失败");
        }
        JSONObject jsonObject = new JSONObject(new String(data));
        String code = jsonObject.getString("code");
        // Only the string "0" means success; any other code becomes an exception with message
        // "[code]message", e.g. code "5" with message "busy" gives "[5]busy".
        if (!"0".equals(code)) {
            String msg = jsonObject.getString("message");
            msg = "[" + code + "]" + msg;
            throw new Exception(msg);
        }
        // Stores the server's "data" string, which checkToken later compares against the
        // recomputed HMAC.
        saveToken("data", jsonObject.getString("data"));
        return true;
    }
    /**
     * 向服务器请求解锁信息
     *
     * @param ip
     * @param port
     * @param name
     * @param phone
     * @param applyDesc
     * @return
     * @throws Exception
     */
    public boolean sendRequestForUnLock(String ip, int port, String name, String phone, String applyDesc) throws Exception {
        // Phone-only variant, where ip, name and phone are all required and the body always
        // carries phone.
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)) {
            throw new NullPointerException("参数为空");
        }
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Content-Type", "application/json");
        ConnectParam param = new ConnectParam(ip, port, "/api/JabQueryService/v1/jab/unlockApply", 1);
        param.setHeaderParams(headerParams);
        JSONObject bodyParam = new JSONObject();
        bodyParam.put("deviceId", context.getDevIDFilter());
        MLog.e("jitcheckToken", "deviceid=>"+bodyParam.get("deviceId"));
        bodyParam.put("applyCode", getStringRandom(32));
        MLog.e("jitcheckToken", "applyCode=>"+bodyParam.get("applyCode"));
        bodyParam.put("name", name);
        bodyParam.put("phone", phone);
        bodyParam.put("applyDesc", applyDesc);
        param.setBodyParams(bodyParam.toString());

        byte[] data = NetExecutors.getHttpExecutor().execute(param);
        if(data == null) {
            throw new Exception("[C0100802]获取解锁信息失败");
        }
        JSONObject jsonObject = new JSONObject(new String(data));
        String code = jsonObject.getString("code");
        if (!"0".equals(code)) {
            String msg = jsonObject.getString("message");
            msg = "[" + code + "]" + msg;
            throw new Exception(msg);
        }
        // Uses the same storage as the other overload, so either send method prepares for unLock.
        saveToken("data", jsonObject.getString("data"));
        return true;
    }

    /**
     * 校验是否为正确的邮箱地址
     *
     * @param email
     * @return
     */
    private boolean isEmail(String email) {
        // The local part is runs of letters or digits, each optionally followed by '-', '|' or
        // '.', ending in a letter or digit. Domain labels may hold single inner hyphens, and the
        // last label needs at least two letters.
        String REGEX_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.matches(REGEX_EMAIL, email);
    }

    /**
     * 校验token
     *
     * @param code 输入的解锁码
     * @return
     */
    private boolean checkToken(String code) {
        try {
            // Reads back the server token and apply code saved by a send call, then recomputes the
            // expected value from the device id and the entered code.
            String token = getToken("data");
            String deviceID = context.getDevIDFilter();
            String applyCode = getToken("applyCode");
            MLog.e("jitcheckToken", "deviceID=>"+deviceID);
            MLog.e("jitcheckToken", "applyCode=>"+applyCode);
            // Argument order matters: calculateHmac keys the MAC with the SM3 digest of its third
            // argument (the entered code) and MACs its first (the device id).
            byte[] userToken = calculateHmac(deviceID.getBytes(), applyCode.getBytes(), code.getBytes());
            return token.equals(new String(userToken));
        } catch (PKIException e) {
             MLog.e("jitcheckToken", "checkToken",e);
            return false;
        }
    }

    /**
     * 更改密码
     *
     * @param code       输入的解锁码
     * @param newUserPin 想要修改成的用户密码
     * @return
     * @throws Exception
     */
    public boolean unLock(String code, String newUserPin)
            throws Exception {
        // A failed check throws before the PIN is touched and leaves the stored tokens in place,
        // so the user can retry against the same request.
        if (!checkToken(code)) {
            throw new Exception("[C0100801]解锁码校验失败。");
        }
        boolean isUnlock = certSupport.unLockUserPin(newUserPin);
        if(isUnlock){
            // The group is cleared only after a successful reset, so a failed unLockUserPin keeps
            // the code usable; after success a new request is needed.
            deleteToken();
        }
        return isUnlock;
    }
    /**
     * 更改密码
     *
     * @param code       输入的解锁码
     * @param newUserPin 想要修改成的用户密码
     * @return
     * @throws PNXCertException
     */
    public boolean unLockforShiYou(String code, String newUserPin)
            throws PNXCertException, Exception {
        // Same flow as unLock, but failure raises PNXCertException with C0100801 as a separate
        // code field.
        if (!checkToken(code)) {
            throw new PNXCertException("C0100801","解锁码校验失败。");
        }
        boolean isUnlock = certSupport.unLockUserPin(newUserPin);
        if(isUnlock){
            deleteToken();
        }
        return isUnlock;
    }
    
    /**
     * 
     * 解锁
     *
     * @param newUserPin
     * @throws Exception
     */
    public boolean unlock( String newUserPin)
            throws Exception {
        // Resets the PIN without any code check and leaves the stored tokens untouched.
        return certSupport.unLockUserPin(newUserPin);
    }

    private void saveToken(String key, String token) {
        context.setSettingsParam(key, token, PRE_ANME);
    }

    private void deleteToken() {
        context.clearSettingsParam(PRE_ANME);
    }

    private String getToken(String key) {
        return context.getSettingsParam(key, PRE_ANME);
    }


    /**
     * Returns the hex-encoded HMAC-SHA256 of deviceId, keyed with the SM3 digest of speed through
     * a JSoft session opened on each call.
     */
    private byte[] calculateHmac(byte[] deviceId, byte[] code, byte[] speed) throws PKIException {
        byte[] src = new byte[deviceId.length + code.length + speed.length + 2];
        System.arraycopy(deviceId, 0, src, 0, deviceId.length);
        src[deviceId.length] = '|';
        System.arraycopy(code, 0, src, deviceId.length + 1, code.length);
        src[deviceId.length + code.length + 1] = '|';
        System.arraycopy(speed, 0, src, deviceId.length + code.length + 2, speed.length);
        JCrypto jCrypto = JCrypto.getInstance();
        jCrypto.initialize("JSOFT_LIB", null);
        Session session = jCrypto.openSession("JSOFT_LIB");
        // Key material is the SM3 digest of the third argument, e.g. the entered "123456" becomes
        // a 32-byte key.
        byte[] digestValue = session.digest(new Mechanism("SM3"), speed);
        JKey key = new JKey("DES", digestValue);
        // A 32-byte HMAC-SHA256 result is hex-encoded into 64 characters before being returned.
        byte[] hMac = session.mac(new Mechanism("HMac-SHA256"), key, deviceId);
        return Hex.encode(hMac);
    }

    //生成随机校验码
    private String getStringRandom(int length) {

        String val = "";
        Random random = new SecureRandom();

        //参数length，表示生成几位随机数
        for (int i = 0; i < length; i++) {

            // Each position is a letter or a digit with equal odds; letters start at 65 ('A') or
            // 97 ('a'), so output is drawn from A–Z, a–z and 0–9.
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
            //输出字母还是数字
            if ("char".equalsIgnoreCase(charOrNum)) {
                //输出是大写字母还是小写字母
                int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;
                val += (char) (random.nextInt(26) + temp);
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                val += String.valueOf(random.nextInt(10));
            }
        }
        // Saving here ties the sent apply code to the later check, and each call overwrites the
        // previous one.
        saveToken("applyCode", val);

        try {
            // Pauses 100 ms before returning; an interruption is printed and ignored.
            Thread.sleep(100);
        } catch (Exception e){
            e.printStackTrace();
        }
        return val;
    }

}
