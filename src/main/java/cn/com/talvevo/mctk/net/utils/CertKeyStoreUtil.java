/*
 * Lazily builds one shared in-memory trust KeyStore from the certificates embedded as Base64 text
 * in CERT_CHAIN. getInstance creates the singleton and runs init whenever its keystore is still
 * null. init parses each string into an X509Cert, hands the list to CertAndroidKeyStoreManager
 * with a null password, and logs every entry. A failed init leaves keystore null, so a later
 * getInstance tries again.
 */
package cn.com.talvevo.mctk.net.utils;

import android.util.Log;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class CertKeyStoreUtil
{
	/**
	 * 单例模式
	 */
	public static CertKeyStoreUtil keyStoreUtils;

	/**
	 * Synchronized so that concurrent first calls create a single instance and never run init at
	 * the same time.
	 */
	public static synchronized CertKeyStoreUtil getInstance()
	{
		if (keyStoreUtils == null)
		{
			keyStoreUtils = new CertKeyStoreUtil();
		}
		// This is checked on every call, not only at creation, so a keystore left null by a failed
		// init is rebuilt on the next call.
		if (keyStoreUtils.getKeystore() == null)
		{
			keyStoreUtils.init();
		}
		return keyStoreUtils;
	}


	private CertKeyStoreUtil()
	{
	}

	private static String CertumTrusted_CERT = "MIIDuzCCAqOgAwIBAgIDBETAMA0GCSqGSIb3DQEBBQUAMH4xCzAJBgNVBAYTAlBMMSIwIAY"
			+ "DVQQKExlVbml6ZXRvIFRlY2hub2xvZ2llcyBTLkEuMScwJQYDVQQLEx5DZXJ0dW0gQ2VydGlmaWNhdGlvbiBBdX"
			+ "Rob3JpdHkxIjAgBgNVBAMTGUNlcnR1bSBUcnVzdGVkIE5ldHdvcmsgQ0EwHhcNMDgxMDIyMTIwNzM3WhcNMjkxMjM"
			+ "xMTIwNzM3WjB+MQswCQYDVQQGEwJQTDEiMCAGA1UEChMZVW5pemV0byBUZWNobm9sb2dpZXMgUy5BLjEnMCUGA1UE"
			+ "CxMeQ2VydHVtIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MSIwIAYDVQQDExlDZXJ0dW0gVHJ1c3RlZCBOZXR3b3JrI"
			+ "ENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4/t9o3K6wvDJFIf1awFO4W5AB7ptJ11/91sts1rHUV"
			+ "+rpDKmYYe2bg+G0jACl/jXaVehGDldamR5xgFZrDwxSjh80gTSSyjoIF87B6LMTXPb865Px1bVWqeWifrzq2jUI4ZZ"
			+ "J88JJ7ysbnKDHDBy3+Ci6dLhdHUZvSqeexVUBBvXQzmtVSjF4hq79MDkrjhJM8x2hZ85RdKknvISjFH4fOQtf/WsX+"
			+ "sWn7Et0brMkUJ3TCXJkDhv2/DM+44el1k+1WBO5gUo7Ul5E0u6SNsv+XLTOcr+H9g0cvW0QM8xAcPs3hEtF10fuFDR"
			+ "Xhmnad4HMyjKUJX5p1TLVIZQRan5SQIDAQABo0IwQDAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBQIds3LB/8k9s"
			+ "XN7buQvOKEN0Z19zAOBgNVHQ8BAf8EBAMCAQYwDQYJKoZIhvcNAQEFBQADggEBAKaorSLOAT2mo/9i0Eidi15ysHhE49"
			+ "wcrwn9I0j6vSrEuVUEtRCjjSfeC4Jj0O7eDDd5QVsisrCaQVymcODU0HfLI9MA4GxWL+FpDQ3Zqr8hgVDZBqWo/5U3"
			+ "0Kr+4rP1mS1FhIrlQgnXdAIv94nYmem8J9RHjboNRhx3zxSkHLmkMcScKHQDNP8zGSal6Q10tz6XxnboJ5ajZt3hrv"
			+ "JBW8qYVoNzcOSGGtIxQbovvi0TWnZvTuhOgQ4/WwMioBK+ZlgRSssDxLQqKi2WF+A5VLxI03YnnZotBqbJ7DnSq9uf" + "mgsnAjUpsUCV5/nonFWIGUbWtzT1fs45mtk48VH3Tyw=";

	// 证书文本数组
	private static String[] CERT_CHAIN = new String[]
	{ CertumTrusted_CERT };
	// 证书KeyStore
	private KeyStore keystore = null;

	public KeyStore getKeystore()
	{
		return keystore;
	}

	// 初始化方法
	private void init()
	{
		try
		{
			List<X509Cert> certs = new ArrayList<X509Cert>();
			for (String cert : CERT_CHAIN)
			{
				// The Base64 text's bytes go to X509Cert as they are, with no decoding step here.
				X509Cert x509cert = new X509Cert(cert.getBytes());
				Log.i("certapp", "CA subject=>"+x509cert.getSubject());
				certs.add(x509cert);
			}

			// An empty list skips store creation and leaves keystore null, which makes every later
			// getInstance call run init again.
			if (certs.size() > 0)
			{
				CertAndroidKeyStoreManager km = new CertAndroidKeyStoreManager();
				keystore = km.getTrustCert(null, certs);
				print(keystore);
			}
		}
		catch (Throwable e)
		{
			// Any failure, errors included, is logged and keystore is reset to null, so
			// getInstance still returns the instance but with no keystore.
			Log.e("certapp", "initKeyStore" , e);
			keystore = null;
		}
	}

	/**
	 * Logs each alias with its certificate's subject and serial number. A null or uninitialised
	 * store throws inside the try, so the failure is only printed and never reaches the caller.
	 */
	public static void print(KeyStore tmpkeystore)
	{

		Log.i("certapp", "tmpkeystore=>" + tmpkeystore);
		try
		{
			for (Enumeration<String> aliases = tmpkeystore.aliases(); aliases
					.hasMoreElements();)
			{
				String alias = aliases.nextElement();
				Log.i("certapp", "alias:" + alias);
				Certificate cert = tmpkeystore.getCertificate(alias);
				X509Cert x509cert = new X509Cert(cert.getEncoded());
				Log.i("certapp", 
						"getKeyStore print subject => " + x509cert.getSubject()
								+ "," + x509cert.getStringSerialNumber());
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
