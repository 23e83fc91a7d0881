/*
 * Holds client device attributes as plain strings and serializes them through toString into a
 * single Base64 token. Each field is written as a NAME||value line, the lines are joined with
 * newlines, and the whole text is then Base64-encoded using the platform default charset.
 */
package cn.com.talvevo.mctk.common.pojo;

import cn.com.talvevo.ida.util.pki.encoders.Base64;

/**
 * 外设信息
 */
public class DeviceInfo {
	private String cpu;
	private String hd;
	private String mac;
	private String os;
	private String browser;
	private String clientversion;
	private String ip;

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getHd() {
		return hd;
	}

	public void setHd(String hd) {
		this.hd = hd;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getBrowser() {
		return browser;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}

	public String getClientversion() {
		return clientversion;
	}

	public void setClientversion(String clientversion) {
		this.clientversion = clientversion;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String toString() {
		String sep = "||";
		String newLine = "\n";
		StringBuffer sb = new StringBuffer();
		sb.append("CPU");
		sb.append(sep);
		sb.append(cpu == null ? "" : cpu);
		sb.append(newLine);
		sb.append("HD");
		sb.append(sep);
		// The disk value alone is Base64-encoded before the outer encoding, so a reader must
		// decode it twice to get the raw value.
		sb.append(hd == null ? "" : new String(Base64.encode(hd.getBytes())));
		sb.append(newLine);
		sb.append("MAC");
		sb.append(sep);
		sb.append(mac == null ? "" : mac);
		sb.append(newLine);
		sb.append("OS");
		sb.append(sep);
		sb.append(os == null ? "" : os);
		sb.append(newLine);
		sb.append("BROWSER");
		sb.append(sep);
		sb.append(browser == null ? "" : browser);
		sb.append(newLine);
		sb.append("CLIENTVERSION");
		sb.append(sep);
		sb.append(clientversion == null ? "" : clientversion);
		sb.append(newLine);
		sb.append("IP");
		sb.append(sep);
		sb.append(ip != null ? ip : "");
		return new String(Base64.encode(sb.toString().getBytes()));
	}

}
