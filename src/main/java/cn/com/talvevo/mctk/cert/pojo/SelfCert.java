package cn.com.talvevo.mctk.cert.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * A gateway request the caller sends itself (asynchronous flows): service type, headers and XML
 * body made by the toolkit, and the reply the caller puts back for the toolkit to parse.
 */
public class SelfCert {

	private String serviceType;
	private Map<String, String> headers = new HashMap<String, String>();
	private String request;
	private String reponse;

	public SelfCert(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getServiceType() {
		return serviceType;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaderByKey(String key, String value) {
		headers.put(key, value);
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getReponse() {
		return reponse;
	}

	public void setReponse(String reponse) {
		this.reponse = reponse;
	}
}
