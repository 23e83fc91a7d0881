/*
 * Builds the JSON request bodies that the certificate client sends for apply, apply-and-download,
 * SMS or verification code, query, random-number, status change, revoke and update calls. Each
 * static method fills either one request object or a HashMap, serializes it with fastjson and
 * returns the string, and no state is kept between calls. Only makeCertEncRequest routes the user
 * attribute map through getEncMap, which encrypts each value and Base64-encodes it before
 * serialization.
 */
package cn.com.talvevo.mctk.cert.net;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.pojo.ApplyCodeRequest;
import cn.com.talvevo.mctk.cert.pojo.CertApply;
import cn.com.talvevo.mctk.cert.pojo.CertApplyAndDown;
import cn.com.talvevo.mctk.cert.pojo.CertApplyWithOldKey;
import cn.com.talvevo.mctk.cert.pojo.CertRequest;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCertRequest;
import cn.com.talvevo.mctk.cert.pojo.SmsRequest;
import cn.com.talvevo.mctk.cert.util.EncUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MakeRequest {
	/**
	 * 生成证书申请的请求信息
	 * @param applyTyp 证书类型
	 * @param PhoneNo 手机号
	 * @param uniqueSign
	 * @param deviceId
	 * @param androidAttrMap
	 * @return
	 */
	public static String makeCertApply(String applyTyp, String PhoneNo,
			String uniqueSign, String deviceId,
			Map<String, String> androidAttrMap) {
		// Certificate type and uniqueSign are always set, even when null. The phone number and
		// device id are set only when TextUtils reports them non-empty, and the attribute map only
		// when it is non-null, so a skipped setter leaves whatever value a new CertApply starts
		// with in the output.
		CertApply certApply = new CertApply();
		certApply.setCertType(applyTyp);
		certApply.setUniqueSign(uniqueSign);
		if (!TextUtils.isEmpty(PhoneNo)) {
			certApply.setTelNumber(PhoneNo);
		}
		if (!TextUtils.isEmpty(deviceId)) {
			certApply.setDeviceId(deviceId);
		}
		if (androidAttrMap != null) {
			certApply.setUserMap(androidAttrMap);
		}
		String applyStr = JSON.toJSONString(certApply);
		return applyStr;
	}
	
	/**
	 	生成CertRequest
	 * @param userID
	 * @param p10
	 * @param dp10
	 * @param androidAttrMap
	 */
	public static String makeCertRequest(String userID, String p10,
			String dp10, Map<String, String> androidAttrMap) {
		// Same shape as makeCertEncRequest, but here the attribute map is sent as given, without
		// encryption; p10 and dp10 are passed unchanged to the P10 and DoubleP10 setters.
		CertRequest certreq = new CertRequest();
		certreq.setIdentifier(userID);
		certreq.setP10(p10);
		certreq.setDoubleP10(dp10);
		if (androidAttrMap != null) {
			certreq.setUserMap(androidAttrMap);
		}

		String certReqStr = JSON.toJSONString(certreq);
		return certReqStr;
	}
    
	/**
	 * 生成申请验证码时的请求信息
	 * @param certType 证书类型
	 * @param uniqueSign
	 * @param userMap
	 * @return
	 */
	public static String makeApplyCodeRequest(String certType,String uniqueSign,HashMap<String,String> userMap){
		
		// Same pattern as makeSmsCodeRequest and qryMcsCertRequest: only certType, uniqueSign and
		// an optional user map are set, and the three differ only in the request class that gets
		// serialized.
		ApplyCodeRequest applyCodeRequest = new ApplyCodeRequest();
		applyCodeRequest.setCertType(certType);
		applyCodeRequest.setUniqueSign(uniqueSign);
		if(userMap!=null){
			applyCodeRequest.setUserMap(userMap);
		}
		String body = JSON.toJSONString(applyCodeRequest);
		return body;
	}
	
	/**
	 * Unlike makeCertRequest, each attribute value is replaced by its encrypted Base64 form via
	 * getEncMap while the keys stay readable. An encryption failure surfaces as IOException or
	 * PKIException, and no string is returned.
	 */
	public static String makeCertEncRequest(String userID, String p10,
			String dp10, Map<String, String> androidAttrMap)
			throws IOException, PKIException {
		CertRequest certreq = new CertRequest();
		certreq.setIdentifier(userID);
		certreq.setP10(p10);
		certreq.setDoubleP10(dp10);
		if (androidAttrMap != null) {
			certreq.setUserMap(getEncMap(androidAttrMap));
		}

		String certReqStr = JSON.toJSONString(certreq);
		return certReqStr;
	}

	/**
	 * 用户信息逐项加密后以Base64编码
	 * 
	 * @param userMap
	 * @return
	 * @throws IOException
	 * @throws PKIException
	 */
	public static Map<String, String> getEncMap(Map<String, String> userMap)
			throws IOException, PKIException {
		// A null input returns null, so the caller's null check decides whether the map is sent;
		// an empty map gives an empty HashMap.
		Map<String, String> userEMap = null;
		if (userMap != null) {
			userEMap = new HashMap<String, String>();
			Iterator<Map.Entry<String, String>> iter = userMap.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// Each value's bytes come from the platform default charset, are encrypted by
				// EncUtil.encData and are then Base64-encoded. Keys are copied unchanged, and a
				// null value throws NullPointerException at getBytes.
				userEMap.put(entry.getKey(), Base64.encodeToString(EncUtil
						.encData(entry.getValue().getBytes())));
			}
		}

		return userEMap;
	}

	/**
	 * 生成申请并下载证书的请求信息
	 */
	public static String makeApplyAndDownRequest(String applyTyp,
			String uniqueSign, String PhoneNo, String p10, String dp10,
			String deviceId, Map<String, String> androidAttrMap) {
		// Unlike makeCertApply, the device id is set even when it is empty or null; only the phone
		// number is filtered by TextUtils.isEmpty.
		CertApplyAndDown certAppAndDown = new CertApplyAndDown();
		certAppAndDown.setCertType(applyTyp);
		certAppAndDown.setP10(p10);
		certAppAndDown.setDoubleP10(dp10);
		certAppAndDown.setUniqueSign(uniqueSign);
		certAppAndDown.setDeviceID(deviceId);
		if (androidAttrMap != null) {
			certAppAndDown.setUserMap(androidAttrMap);
		}
		if (!TextUtils.isEmpty(PhoneNo)) {
			certAppAndDown.setTelNumber(PhoneNo);
		}
		String certApplyDownStr = JSON.toJSONString(certAppAndDown);
		return certApplyDownStr;
	}

	/**
	 * 利用证书序列号生成获取随机数的请求信息
	 * 
	 * @param certSN
	 *            证书序列号
	 * @return
	 */
	public static String makeRandomRequest(String certSN) {
		// Produces a one-key object; for example, certSN "01AB" gives {"certSn":"01AB"}. Since
		// fastjson leaves out null map values by default, a null serial yields {}.
		Map<String, String> sendObject = new HashMap<String, String>();
		sendObject.put("certSn", certSN);
		String sendMsg = JSON.toJSONString(sendObject);
		return sendMsg;
	}

	/**
	 * 证书状态变更
	 * 
	 * @param signData
	 *            签名数据
	 * @param certType
	 *            证书类型
	 * @param description
	 *            描述
	 * @param reason
	 *            申请理由
	 * @return
	 */
	public static String makeCertStatusChange(String signData, String certType,
			String description, String reason) {
		// Uses the same type, reason and desc keys as makeCertRevoke. The only difference is that
		// the signed data goes under signData where revoke puts the serial number under certSn.
		Map<String, String> sendObject = new HashMap<String, String>();
		sendObject.put("signData", signData);
		sendObject.put("type", certType);
		sendObject.put("reason", reason);
		sendObject.put("desc", description);
		String sendMsg = JSON.toJSONString(sendObject);
		return sendMsg;
	}

	/**
	 * 证书注销
	 * 
	 * @param certSN
	 *            证书序列号
	 * @param certType
	 *            证书类型
	 * @param description
	 *            描述
	 * @param reason
	 *            注销原因
	 * @return
	 */
	public static String makeCertRevoke(String certSN, String certType,
			String description, String reason) {
		Map<String, String> sendObject = new HashMap<String, String>();
		sendObject.put("certSn", certSN);
		sendObject.put("type", certType);
		sendObject.put("reason", reason);
		sendObject.put("desc", description);
		String sendMsg = JSON.toJSONString(sendObject);
		return sendMsg;
	}

	/**
	 * 组成证书更新请求
	 * 
	 * @param sign
	 *            signData
	 * @param p10
	 * @param dp10
	 * @param updateType
	 * @return
	 */
	public static String makeUdCertCABodyRequest(String sign, String p10,
			String dp10, String updateType) {
		// The parameters arrive as sign, p10, dp10, updateType; dp10 is sent under the doubleP10
		// key, and sign is sent under signData.
		Map<String, String> sendObject = new HashMap<String, String>();
		sendObject.put("signData", sign);
		sendObject.put("updateType", updateType);
		sendObject.put("p10", p10);
		sendObject.put("doubleP10", dp10);
		String sendMsg = JSON.toJSONString(sendObject);
		return sendMsg;
	}
	
	/**
	 * 生成获取手机验证码的请求报文
	 * @param certType
	 * @param uniqueSign
	 * @param userMap
	 * @return
	 */
	public static String makeSmsCodeRequest(String certType,String uniqueSign,Map<String,String> userMap){
		// Accepts any Map, whereas makeApplyCodeRequest and qryMcsCertRequest require a HashMap;
		// otherwise the fields set are the same.
		SmsRequest req = new SmsRequest();
		req.setCertType(certType);
		req.setUniqueSign(uniqueSign);
		if(userMap!=null){
			req.setUserMap(userMap);
		}
		String sendMsg = JSON.toJSONString(req);
		return sendMsg;
	}
	
	/**
	 * 生成查询证书的请求信息
	 * @param certType 证书类型
	 * @param uniqueSign
	 * @param userMap
	 * @return
	 */
	public static String qryMcsCertRequest(String certType,String uniqueSign,HashMap<String,String> userMap){
		
		QryMcsCertRequest qryMcsCertRequest = new QryMcsCertRequest();
		qryMcsCertRequest.setCertType(certType);
		qryMcsCertRequest.setUniqueSign(uniqueSign);
		if(userMap!=null){
			qryMcsCertRequest.setUserMap(userMap);
		}
		String body = JSON.toJSONString(qryMcsCertRequest);
		return body;
	}
	
	/**
	 * 生成带原双证序列号的证书申请请求信息
	 * @param applyTyp 证书类型 
	 * @param PhoneNo  手机号
	 * @param uniqueSign
	 * @param deviceId
	 * @param duicertSN  证书序列号
	 * @param androidAttrMap
	 * @return
	 */
	public static String makeCertApplyWithOldKey(String applyTyp, String PhoneNo,
			String uniqueSign, String deviceId,String duicertSN,
			Map<String, String> androidAttrMap) {
		// Identical to makeCertApply apart from the extra old double-certificate serial. Like the
		// phone number and device id, that serial is set only when it is non-empty.
		CertApplyWithOldKey certApply = new CertApplyWithOldKey();
		certApply.setCertType(applyTyp);
		certApply.setUniqueSign(uniqueSign);
		if (!TextUtils.isEmpty(PhoneNo)) {
			certApply.setTelNumber(PhoneNo);
		}
		if (!TextUtils.isEmpty(deviceId)) {
			certApply.setDeviceId(deviceId);
		}
		if (androidAttrMap != null) {
			certApply.setUserMap(androidAttrMap);
		}
		
		if (!TextUtils.isEmpty(duicertSN)) {
			certApply.setOldDoubleCertSn(duicertSN);
		}
		
		String applyStr = JSON.toJSONString(certApply);
		return applyStr;
	}

}
