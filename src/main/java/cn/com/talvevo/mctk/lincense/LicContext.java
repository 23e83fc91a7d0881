/*
 * Concrete license handler, kept as a single shared instance. With a stored license, verifyLic
 * parses the local file through AsniUtil and checks its signature. Without one, downLoadLic posts
 * a request body built by LicUtil to the license service, checks the reply, attaches the
 * certificate key from AsniUtil, verifies the signature, and caches the license locally.
 * verifySign is the common gate: the license's hardware ID must equal the context's device ID and
 * must be signed by one of the attached public keys.
 */
package cn.com.talvevo.mctk.lincense;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.config.LicExceptionCodeDec;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.signure.CheckerFactory;
import cn.com.talvevo.mctk.lincense.signure.CheckerInf;
import cn.com.talvevo.mctk.lincense.util.AsniUtil;
import cn.com.talvevo.mctk.lincense.util.JsonUtil;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicContext extends BaseLic {
	private static final String GATEWAY_LIC_SERVNAME = "mctkService";
	private static final String PLATFORM_LIC_SERVNAME = "api/JabQueryService/v1/jab/mctkService";
	private static final String RESULT_SUCESS_CODE = "true";
	private static final String licName = "mctk.lic";
	/**
	 * The shared instance, created only inside the synchronized getLincenseContext.
	 */
	private static LicContext lincenseContext;
	private String TAG = LicUtil.TAG;
	
	private LicContext() {
		
	}
	
	private LicContext(PnxContext ctx) {
		mContext = ctx;
		// The starting isL comes from the context, so if licISL() returns false, check(ip, port)
		// does nothing.
		this.isL = mContext.licISL();
	}
	
	public static synchronized LicContext getLincenseContext(PnxContext ctx) {
		if (ctx == null) {
			throw new NullPointerException("ctx is null");
		}
		
		// Later calls reuse the existing instance but swap in the newest context. isL is not
		// re-read, so an instance that has already passed stays passed.
		if (lincenseContext != null) {
			if (ctx != null) {
				lincenseContext.mContext = ctx;
			}
			
			return lincenseContext;
		}
		
		lincenseContext = new LicContext(ctx);
		return lincenseContext;
	}
	
	@Override
	boolean isExistLic() {
		try {
			// A license counts as existing when isExistAsniFile does not throw; any
			// PNXLicException is logged and read as "no license".
			LicUtil.isExistAsniFile(mContext);
			return true;
		} catch (PNXLicException e) {
			MLog.e(TAG, "isExistLic", e);
			return false;
		}
	}

	@Override
	void verifyLic() throws PNXLicException {
		// 解析asni
		Lic lic = AsniUtil.parseAsni(mContext);
		// verifySign needs the parsed license to supply a signature, public keys and a hardware
		// ID, failing with C0400007, C0400008 or C0400009 when one is missing.
		verifySign(lic);
	}

	@Override
	void verifyParam(String ip ,int port)
			throws PNXLicException {
		// These two codes are the ones servCheck turns into C0400016.
		if(TextUtils.isEmpty(ip)){
			throw new PNXLicException(LicExceptionCodeDec.C0400000.name());
		}
		
		if(port <= 0){
			throw new PNXLicException(LicExceptionCodeDec.C0400001.name());
		}
	}

	/**
	 * 1.创建请求业务正文 2.联网获得返回报文 3.验证应答业务不为空 4.根据返回码判断成功还是失败 5.验证lic的签名
	 * 6.创建AsniFile
	 * 
	 * @param ip
	 * @param port
	 * @throws NetException
	 * @throws PNXLicException
	 */
	@Override
	void downLoadLic(String ip, int port)
			throws NetException, PNXLicException {
		
		// 创建业务正文
		String req = LicUtil.requestXml(mContext);
		// 联网获得返回报文
		Map<String, String> headerParams = new HashMap<String, String>();
		// 固定值
		headerParams.put("User-Agent", "Sample Institute Http Client/Android");
		StringBuffer urlBuf = new StringBuffer("https://");
		urlBuf.append(ip).append(":").append(port).append("/").append(PLATFORM_LIC_SERVNAME);
		headerParams.put("Content-Type", "application/xml;charset=UTF-8");
		String serv = PLATFORM_LIC_SERVNAME;
		
		// The request targets ip and port, with PLATFORM_LIC_SERVNAME as the service path; the
		// headers and body are set on it next.
		ConnectParam param = new ConnectParam(ip, port, serv, 1);
		// 设置请求头
		param.setHeaderParams(headerParams);
		// 设置请求正文
		param.setBodyParams(req);
		// 该链接返回的报文
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		// 验证应答业务不为空
		JsonUtil.parseJson(retxml);
		// 解析xml
		Lic lic = LicUtil.parseXml(retxml); 
		// 4.根据返回码判断成功还是失败
		isAuthPass(lic);
		// 5.设置验签公钥
		List<JKey> pubKeyList = new ArrayList<JKey>();
		// The key list is set here, so a downloaded license is verified against the certificate
		// key from AsniUtil alone.
		pubKeyList.add(AsniUtil.getCert());
		lic.setPubkeyList(pubKeyList);
		// 5.验证lic的签名
		verifySign(lic);
		// 6.创建AsniFile
		createAsniFile(lic);
	}

	/**
	 * 依次执行本地校验器
	 * 
	 * @throws PNXLicException
	 */
	@Override
	 boolean verifyLicSingure2Date() throws PNXLicException {
		// Runs each checker from CheckerFactory in order, and the first failing check() throws and
		// stops the rest. It returns false after all checkers pass, and true only when the factory
		// returns null.
		List<CheckerInf> checkerList = CheckerFactory.getCheckerList(mContext);
		if(checkerList != null){
			for (CheckerInf checker : checkerList) {
				checker.check();
			}
			
			return false;
		}
		
		return true;
		
	}

		/**
		 * A null parsed reply fails with C0400002, and any result other than the string "true"
		 * fails with C0400004 carrying the server's error message; otherwise it returns true.
		 */
		private final boolean isAuthPass(Lic lic) throws PNXLicException {
		boolean isPass = true;
		
		if(lic == null){
			throw new PNXLicException(LicExceptionCodeDec.C0400002.name());
		}
		
		String result = lic.getResult();
		if(!RESULT_SUCESS_CODE.equals(result)){
			throw new PNXLicException(LicExceptionCodeDec.C0400004.name(), lic.getErrorMessage());
		}
		
		return isPass;
	}
			
	private void verifySign(final Lic lic) throws PNXLicException {
		Session session;
		// 被签名的数据(硬件指纹)
		byte[] dataValue;
		// The field checks run before any crypto setup: signature present, at least one key,
		// hardware ID present, and that ID equal to the context's device ID.
		if(TextUtils.isEmpty(lic.getSignature())){
			throw new PNXLicException(LicExceptionCodeDec.C0400007.name());
		}
		
		if (lic.getPubkeyList() == null || lic.getPubkeyList().size() == 0) {
			throw new PNXLicException(LicExceptionCodeDec.C0400008.name());
		}

		if(TextUtils.isEmpty(lic.getHardId())){
			throw new PNXLicException(LicExceptionCodeDec.C0400009.name());
		}
		
		if(!TextUtils.equals(mContext.getDevIDFilter(), lic.getHardId())){
			throw new PNXLicException(LicExceptionCodeDec.C0400011.name());
		}
		
		JCrypto jcrypto = JCrypto.getInstance();
		try {
			// A failure to initialize the library or open the session is reported as C0400006,
			// separate from a bad signature.
			jcrypto.initialize("JSOFT_LIB", null);
			session = jcrypto.openSession("JSOFT_LIB");
		} catch (PKIException e) {
			MLog.e(TAG, "verifySign", e);
			throw new PNXLicException(LicExceptionCodeDec.C0400006.name());
		}
		
		// The signed data is the hardware ID string encoded in the platform default charset.
		dataValue = lic.getHardId().getBytes();
		boolean rv = false;
		for (JKey key : lic.getPubkeyList()) {
			try {
				// The key type picks the scheme: RSA_Public keys (compared case-insensitively) use
				// SHA1 with RSA, and every other key uses SM3 with SM2. The Base64 signature is
				// decoded again on each attempt.
				if ("RSA_Public".equalsIgnoreCase(key.getKeyType())) {
					rv = session.verifySign(
							new Mechanism("SHA1withRSAEncryption"), key,
							dataValue, Base64.decode(lic.getSignature()));
				} else {
					rv = session.verifySign(
							new Mechanism("SM3withSM2Encryption"), key,
							dataValue, Base64.decode(lic.getSignature()));
				}
			} catch (PKIException e) {
				// An exception from one key is logged and rv stays false, so the loop moves on to
				// the next key.
				MLog.e(TAG, String.format("verifySign[%s]", key.getKeyType()), e);
			}
			// The first key that verifies ends the loop. For example, with keys [RSA, SM2] where
			// only SM2 matches, the RSA attempt logs a failure and the SM2 attempt succeeds.
			if (rv) {
				MLog.e(TAG, String.format("verifySign is success[%s]", key.getKeyType()));
				break;
			}

			MLog.e(TAG, String.format("verifySign is fail[%s]", key.getKeyType()));
		}
		// It throws C0400005 only when no key verified.
		if (!rv) {
			MLog.e(TAG, "all verifySign is fail =>C0400005");
			throw new PNXLicException(LicExceptionCodeDec.C0400005.name());
		}
	}
				
	/**
	 * Called only after verifySign passes in downLoadLic, so only verified licenses are cached for
	 * later verifyLic runs.
	 */
	private void createAsniFile(Lic lic) {
		// 缓存lic数据到本地！
		AsniUtil.createAsniFile(lic, mContext);
	}
}
