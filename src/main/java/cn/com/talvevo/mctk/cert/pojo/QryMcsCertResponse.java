/*
 * Holds a query reply's result code, message and list of QryMcsCert entries, each wrapping one
 * CertInfo. A null or empty list is kept as given.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.List;

/**
 * Reply of the MCS cert_query_by_uniqueSign: errCode, message, the certificates.
 */
public class QryMcsCertResponse {

	private String errCode;
	private String message;
	private List<QryMcsCert> data;

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<QryMcsCert> getData() {
		return data;
	}

	public void setData(List<QryMcsCert> data) {
		this.data = data;
	}
}
