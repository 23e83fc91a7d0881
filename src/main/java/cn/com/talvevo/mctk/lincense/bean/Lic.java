package cn.com.talvevo.mctk.lincense.bean;

import cn.com.talvevo.ida.util.pki.cipher.JKey;
import java.util.List;

/**
 * A licence as the licence server returns it or the cache file keeps it: result, device id (hardId), signature, and the keys that may verify it.
 */
public class Lic {

	private String version;
	private String serviceType;
	private String result;
	private String errorMessage;
	private String hardId;
	private String signature;
	private List<JKey> pubkeyList;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getHardId() {
		return hardId;
	}

	public void setHardId(String hardId) {
		this.hardId = hardId;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public List<JKey> getPubkeyList() {
		return pubkeyList;
	}

	public void setPubkeyList(List<JKey> pubkeyList) {
		this.pubkeyList = pubkeyList;
	}
}
