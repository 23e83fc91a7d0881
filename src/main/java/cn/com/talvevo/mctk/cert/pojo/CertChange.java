package cn.com.talvevo.mctk.cert.pojo;

/**
 * Values of a certificate status change (cert_status_update): the new status and the reason.
 */
public class CertChange {

	/**
	 * New status of the certificate; getStatus() is the value sent as "type".
	 */
	public enum Status {
		REVOKE("Revoke");

		private String status;

		private Status(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}
	}

	/**
	 * Reason of the change, as the CRL reason codes of RFC 5280; getCause() is the value sent.
	 */
	public enum Reason {
		CAUSE0("0");

		private String cause;

		private Reason(String cause) {
			this.cause = cause;
		}

		public String getCause() {
			return cause;
		}
	}
}
