/*
 * A plain holder that pairs a BASE64 PKCS#10 request with the CKID of its key. Both fields start
 * as null and are set independently.
 */
package cn.com.talvevo.android.ida.util.pki.keystore;

/**
 * P10证书请求数据：请求（BASE64）与所对应密钥的标识（CKID）。
 */
public class P10RequestData {

	private String CKID;

	private String p10Request;

	public String getCKID() {
		return CKID;
	}

	public void setCKID(String CKID) {
		this.CKID = CKID;
	}

	public String getP10Request() {
		return p10Request;
	}

	public void setP10Request(String p10Request) {
		this.p10Request = p10Request;
	}
}
