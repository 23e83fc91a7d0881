/*
 * Accepts a server certificate only if the public key of one of the trusted CA certificates
 * verifies its signature, using a session opened on the JSOFT_LIB crypto device. The constructor
 * stores the list in a static field, so the list from the most recently constructed instance is
 * the one every instance checks against.
 */
package cn.com.talvevo.mctk.net.ssl.checker;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.log.config.MLog;

import java.security.cert.CertificateException;
import java.util.List;

public class SSLServSignChecker implements SSLTrustChecker
{
    /**
     * Static and shared: each construction replaces it for all instances, and check iterates it,
     * so it must be non-null before check runs.
     */
    public static List<X509Cert> trustCertList = null;

    public SSLServSignChecker(List<X509Cert> trustCertList)
    {
        SSLServSignChecker.trustCertList = trustCertList;
    }

    /**
     * 遍历校验服务器证书
     */
    public void check(X509Cert serverCert) throws CertificateException
    {
        Session session = getSession();
        boolean isVerifySign = false;
        // Stops at the first CA whose key verifies the signature; with an empty list the loop is
        // skipped and the still-false flag leads to the exception below.
        for (X509Cert trustcert : trustCertList)
        {
            try
            {
                isVerifySign = serverCert.verify(trustcert.getPublicKey(),
                        session);
                MLog.i("httpclient", "isVerifySign =>" + isVerifySign 
                		+" ,ca cert=>"+trustcert.getSubject()+", serverCert=>"+serverCert.getSubject());
            }
            catch (Throwable e)
            {
                // An exception from verify aborts the whole check at once rather than moving on to
                // the next CA.
                MLog.e("httpclient", "checkServerTrusted cert ="+serverCert.getSubject(), e);
                throw new CertificateException("JIT CA sign serverCert error");
            }
            //校验方法帮助确定CA签名的是否是某一个服务器证书
            if(isVerifySign){
            	return;
            }
        }
        if (!isVerifySign)
        {
            throw new CertificateException("no JIT CA sign serverCert");
        }
       
    }

    /**
     * Initialises and opens a JSOFT_LIB session on every call; on PKIException it logs and returns
     * null, and check then hands that null session to verify.
     */
    private Session getSession()
    {
        JCrypto jcrypto = JCrypto.getInstance();
        try
        {
            jcrypto.initialize("JSOFT_LIB", null);
            Session session = jcrypto.openSession("JSOFT_LIB");
            return session;
        }
        catch (PKIException ex)
        {
            MLog.e("httpclient", "PKIException", ex);
        }
        return null;
    }
}
