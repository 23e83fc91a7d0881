/*
 * Static helpers for the client: empty checks, string joining, certificate subject parsing, SD
 * card serial lookup through sysfs, password hashing with an optional device binding, and a
 * self-checking unique code built from a timestamp plus a digit tail.
 */
package cn.com.talvevo.mctk.common.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Random;

public class CommonUtil {

	private static final Calendar validity = Calendar.getInstance();
	public static boolean isEmpty(String str) {
		return (str == null || str.length() == 0) ? true : false;
	}

	public static boolean isEmpty(byte[] data) {
		return (data == null || data.length == 0) ? true : false;
	}
	
	public static boolean isEmpty(Object[] data){
		return  (data == null || data.length == 0) ? true : false;
	}
	
	
	/**
	 * Splits on commas and returns the text after "CN=" in the first part that contains it,
	 * matching case-insensitively, or null when none does; for "O=Org, CN=Test" the part "
	 * CN=Test" yields "Test".
	 */
	public static String extractCN(String subject) {
		String[] strTemps = subject.split(",");  
		for (int x=0; x<strTemps.length; x++) {
			int pos;
			if ((pos = (strTemps[x].toUpperCase().indexOf("CN="))) != -1) {
				return strTemps[x].substring(pos+3);
			}
		}
		return null;
	}
	
	/**
	 * Returns null on any read failure; when no SD device is found the path becomes "nullserial",
	 * opening it fails, and null is returned.
	 */
	public static String fetchSDSerialNum() {
		String sd_serial = null;
		BufferedReader br = null;
		try {
			String sdblockpath = checkDevicePath();
			br = new BufferedReader(new FileReader(sdblockpath+"serial"));
			sd_serial = br.readLine();
			MLog.d("serial: ", sd_serial);
		} catch (Exception e1) {
			MLog.e("fetchSDSerialNum Exception", e1.getMessage());
		} finally {
			if (br != null) try { br.close(); } catch (Exception e2) {}
		}
		return sd_serial;
	}
	
	private static String checkDevicePath() {
		String devicePath = null;
		// Probes mmcblk0 through mmcblk2; a later match overwrites an earlier one, and the first
		// unreadable device stops the search.
		for(int i=0;i<3;i++){
			BufferedReader br = null;
			try {
				String filePath = "/sys/block/mmcblk"+i+"/device/";
				br = new BufferedReader(new FileReader(filePath+"type"));
				if(br.readLine().toLowerCase().contentEquals("sd")){
					devicePath = filePath;
				}
			} catch (Exception e) {
				MLog.e("checkDevicePath Exception", e.getMessage());
				break;
			} finally {
				if (br != null) try { br.close(); } catch (Exception e2) {}
			}
		}
		return devicePath;
	}
	
	/**
	 * 判断国密算法（证书）
	 * @param cert
	 * @return
	 */
	public static boolean isSM2Cert(X509Cert cert) throws PKIException{
		return cert.getPublicKey().getKeyType().startsWith("SM2");
	}
	
	public static String buildString(String ...  str) {
		StringBuilder build = new StringBuilder();
		if(!CommonUtil.isEmpty(str)) {
			for(int i=0; i <str.length; i++) {
				build.append(str[i]);
			}
		}
		return build.toString();
	}
	
	/**
	 * 生成唯一码
	 * @return
	 */
	public static String genOriginal() {
		// For a 13-digit timestamp shortth is 5: "5" is prefixed and five random digits, each from
		// 0 to 4, are appended, giving 19 characters that verifyOriginal accepts.
		StringBuilder original = new StringBuilder("" + System.currentTimeMillis());
		int shortth = 18 - original.length();
		if(shortth >= 0) {
			original.insert(0, shortth);
			Random random = new Random();
			for(int i=0; i <shortth;i++ ) {
				original.append(random.nextInt(shortth));
			}
		}
		return original.toString();
	} 
	
	/**
	 * 验证唯一码是否有效
	 * @return
	 */
	public static boolean verifyOriginal(String original) {
		if(original == null)
			return false;
		if(original.length() != 19)
			return false;
		String ct = "" + System.currentTimeMillis();
		if(original.length() <= ct.length())
			return false;
		char firstC = original.charAt(0);
		if(!Character.isDigit(firstC))
			return false;
		
		// The leading digit gives how many trailing characters to check, and each must be a digit
		// below it; "5" followed by 13 digits and "30142" passes, while a tail containing 7 fails.
		int feth = firstC - '0';
		String tmpstr = original.substring(original.length() - feth);
		char[] tmparr = tmpstr.toCharArray();
		for(int i=0; i < feth; i++) {
			char c = tmparr[i];
			if(!Character.isDigit(c))
				return false;
			if((c - '0') >= feth)
				return false;
		}
		return true;
	}
	
	/**
	 * 验证有效期，失效时返回false
	 * @return
	 */
	public static final boolean verifyValidity() {
		validity.set(2011, 6, 1, 0, 0);
		return validity.after(Calendar.getInstance());
	}
	
	/**
	 * 获取参与运算的密码原文
	 * @param context
	 * @param oldPwd
	 * @param bind
	 * @return
	 * @throws PNXClientException
	 */
	public static String genPassWord(PnxContext context,String oldPwd, String bind)throws PNXClientException{
		// With bind "1" the filtered device ID is appended to the password before hashing, so the
		// result only matches when computed on the same device.
		if(TextUtils.equals("1", bind)){
			String imei = context.getDevIDFilter();
			return hashPwd(oldPwd+imei);
		}
		return hashPwd(oldPwd);
	}
	
	/**
	 * Returns the Base64 of the SHA1 digest of the password bytes in the platform default charset,
	 * and rethrows crypto failures as C0000117.
	 */
	private static String hashPwd(String pwd) throws PNXClientException{
		try {
			//计算密码的SHA1摘要
			JCrypto jcrypto =JCrypto.getInstance();
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB", null);
			Mechanism mech = new Mechanism("SHA1");
			byte[] dig = session.digest(mech, pwd.getBytes());
			return new String(Base64.encode(dig));
		} catch (PKIException e) {
			MLog.e("PKIException","generate P10 pubkey digest error",e);
			throw new PNXClientException("C0000117",e);
		}
	}
	
	/**
	 * 字符串拼接
	 * @param str
	 * @return
	 */
	public static String appendStrings(String ... str) {
		StringBuilder build = new StringBuilder();
		if(!CommonUtil.isEmpty(str)) {
			for(int i=0; i <str.length; i++) {
				build.append(str[i]);
			}
		}
		return build.toString();
	}
}
