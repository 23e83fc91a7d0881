package cn.com.talvevo.mctk.auth.constant;

/**
 * Results of the token check that are not the server's own code.
 */
public enum CheckTokenExceptionDec {
	/** no token given */
	C0100000,
	/** the reply could not be parsed */
	NE100,
	/** unsupported encoding */
	NE101,
	/** no reply */
	NE102,
	/** any other failure */
	NE103;

	/**
	 * @return the code itself (the constant name)
	 */
	public String getCode() {
		return name();
	}
}
