package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * How a device makes a key: exportable, or kept inside under a key number.
 */
public class GenKeyAttribute {

	private boolean isExport = true;

	private int keyNum;

	public boolean getIsExport() {
		return isExport;
	}

	public void setIsExport(boolean isExport) {
		this.isExport = isExport;
	}

	public int getKeyNum() {
		return keyNum;
	}

	public void setKeyNum(int keyNum) {
		this.keyNum = keyNum;
	}
}
