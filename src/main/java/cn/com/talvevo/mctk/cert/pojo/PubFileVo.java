package cn.com.talvevo.mctk.cert.pojo;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.common.util.file.FileUtil;

/**
 * A P10 waiting for its certificate (file &lt;alias&gt;.softpub or .hardpub in the cache directory:
 * the P10, then its encrypted copy), and the issued certificate once it is found.
 */
public class PubFileVo {

	private String fileName;
	private String path;
	private String p10;
	private String encP10;
	private X509Cert cert;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getP10() {
		return p10;
	}

	public void setP10(String p10) {
		this.p10 = p10;
	}

	public void setEncP10(String encP10) {
		this.encP10 = encP10;
	}

	public X509Cert getCert() {
		return cert;
	}

	public void setCert(X509Cert cert) {
		this.cert = cert;
	}

	/**
	 * @return the key alias: the file name without its suffix
	 */
	public String getAlias() {
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}

	/**
	 * @return the alias as used in file names ("/" made "-")
	 */
	public String getRepacleAlias() {
		return FileUtil.convertBase64Biagonal(getAlias());
	}
}
