/*
 * Maps error code names to description text; getDec throws IllegalArgumentException for unknown
 * codes.
 */
package cn.com.talvevo.mctk.os.constant;

public enum ExceptionCodeDec {

	C0000116("无 sd存储，无法设置路径");

	private String DEC;

	private ExceptionCodeDec(String dec) {
		this.DEC = dec;
	}
	
	public static String getDec(String code) {
		return ExceptionCodeDec.valueOf(code).DEC;
	}
}
