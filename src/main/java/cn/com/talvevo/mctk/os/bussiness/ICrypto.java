package cn.com.talvevo.mctk.os.bussiness;

import java.io.InputStream;

/**
 * Trust certificates bundled with the app (assets/jitcert).
 */
public interface ICrypto {

	String[] getWebCertList();

	InputStream getInputStreamByName(String name);
}
