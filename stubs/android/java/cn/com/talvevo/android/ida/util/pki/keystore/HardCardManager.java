// Stand-in for the hardware card's store manager (an external crypto card or key and its driver, a
// native library no registry serves). No card is present: every call reports it.
package cn.com.talvevo.android.ida.util.pki.keystore;

import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * 硬件卡（外接密码卡/Key）存储管理。本构建中没有硬件卡，也没有其驱动库：
 * 打开、查询序列号、获取解锁码和重置PIN都以 PKIException 报告未插入硬件卡。
 */
public class HardCardManager extends StorageManager {

	private static final String NO_CARD_CODE = "8180";

	private static final String NO_CARD_DESC = "No hardware card is present";

	/**
	 * 打开硬件卡
	 * @throws PKIException 未插入硬件卡
	 */
	public HardCardManager() throws PKIException {
		throw noCard();
	}

	/**
	 * 关闭硬件卡
	 */
	public void Finalize() {
	}

	/**
	 * 获取硬件卡序列号
	 * @throws PKIException 未插入硬件卡
	 */
	public String getDeviceSN() throws PKIException {
		throw noCard();
	}

	/**
	 * 获取解锁码
	 * @throws PKIException 未插入硬件卡
	 */
	public static void GetResetCode(String userInfo) throws PKIException {
		throw noCard();
	}

	/**
	 * 用解锁码重置用户PIN
	 * @throws PKIException 未插入硬件卡
	 */
	public static void ResetPinWithCode(String resetCode, String newPin) throws PKIException {
		throw noCard();
	}

	private static PKIException noCard() {
		return new PKIException(NO_CARD_CODE, NO_CARD_DESC);
	}
}
