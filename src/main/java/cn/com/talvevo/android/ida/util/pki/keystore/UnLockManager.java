package cn.com.talvevo.android.ida.util.pki.keystore;

/**
 * 	重置密码
 * 
 */
public class UnLockManager
{
	/**
	 * 获取解锁码
	 * 
	 */
	public static void getResetCode(String userInfo) throws Exception 
	{
		// Both methods only delegate to HardCardManager, and anything it throws passes straight to
		// the caller.
		HardCardManager.GetResetCode(userInfo);
	}

	
	/**
	 * 重置用户PIN
	 * 
	 * @param jresetcode 解锁码
	 * @param jnewpin 新口令
	 */
	public static void resetPinWithCode(String jresetcode, String jnewpin)
		throws Exception
	{
		HardCardManager.ResetPinWithCode(jresetcode, jnewpin);		
	}
}
