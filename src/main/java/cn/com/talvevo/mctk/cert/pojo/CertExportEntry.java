package cn.com.talvevo.mctk.cert.pojo;

/**
 * An exported certificate: its data and the file suffix it is meant for.
 */
public class CertExportEntry {

	private byte[] data;
	private String suffix;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
