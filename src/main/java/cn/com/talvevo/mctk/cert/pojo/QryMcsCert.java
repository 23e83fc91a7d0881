package cn.com.talvevo.mctk.cert.pojo;

/**
 * One certificate the MCS keeps for a user (cert_query_by_uniqueSign).
 */
public class QryMcsCert {

	private CertInfo certInfo;

	public CertInfo getCertInfo() {
		return certInfo;
	}

	public void setCertInfo(CertInfo certInfo) {
		this.certInfo = certInfo;
	}

	/**
	 * State of the certificate: status (Use, Revoke, Hold...), serial numbers of the signing and the
	 * encryption certificate.
	 */
	public static class CertInfo {

		private String certStatus;
		private String certSN;
		private String doublecertsn;

		public String getCertStatus() {
			return certStatus;
		}

		public void setCertStatus(String certStatus) {
			this.certStatus = certStatus;
		}

		public String getCertSN() {
			return certSN;
		}

		public void setCertSN(String certSN) {
			this.certSN = certSN;
		}

		public String getDoublecertsn() {
			return doublecertsn;
		}

		public void setDoublecertsn(String doublecertsn) {
			this.doublecertsn = doublecertsn;
		}
	}
}
