package cn.com.talvevo.ida.util.pki;

/**
 * The library's checked exception: an error code and its description, with an optional cause.
 * A single string is taken as the description; PKI30ExceptionMessage texts carry their code in front.
 */
public class PKIException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errCode;

	private String errDesc;

	public PKIException(String errDesc) {
		this(codeOf(errDesc), errDesc, (Throwable) null);
	}

	public PKIException(String errDesc, Throwable cause) {
		this(codeOf(errDesc), errDesc, cause);
	}

	public PKIException(String errCode, String errDesc) {
		this(errCode, errDesc, (Throwable) null);
	}

	public PKIException(String errCode, String errDesc, Throwable cause) {
		super(errCode == null || errDesc == null || errCode.equals(errDesc) || errDesc.startsWith(errCode) ? errDesc : errCode + ": " + errDesc, cause);
		this.errCode = errCode;
		this.errDesc = errDesc;
	}

	/** The code of a PKI30ExceptionMessage text ("PK30E0201 ..."), else the text itself. */
	private static String codeOf(String desc) {
		if (desc != null && desc.startsWith("PK30E") && desc.indexOf(' ') > 0) {
			return desc.substring(0, desc.indexOf(' '));
		}
		return desc;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrDesc() {
		return errDesc;
	}
}
