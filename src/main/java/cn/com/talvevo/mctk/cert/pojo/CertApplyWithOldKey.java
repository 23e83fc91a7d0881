package cn.com.talvevo.mctk.cert.pojo;

/**
 * Request of the MCS cert_apply that renews with the key of an old encryption certificate (JSON):
 * a cert_apply with the old encryption certificate's serial.
 */
public class CertApplyWithOldKey extends CertApply {

	private String oldDoubleCertSn;

	public String getOldDoubleCertSn() {
		return oldDoubleCertSn;
	}

	public void setOldDoubleCertSn(String oldDoubleCertSn) {
		this.oldDoubleCertSn = oldDoubleCertSn;
	}
}
