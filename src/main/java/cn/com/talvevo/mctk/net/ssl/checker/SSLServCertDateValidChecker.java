/*
 * Rejects a server certificate whose validity period does not cover the current time, as one
 * SSLTrustChecker step.
 */
package cn.com.talvevo.mctk.net.ssl.checker;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.log.config.MLog;

import java.security.cert.CertificateException;
import java.util.Date;

public class SSLServCertDateValidChecker implements SSLTrustChecker
{

    public void check(X509Cert serverCert) throws CertificateException
    {
    	boolean isValidity=false;
			// A PKIException during the check and a plain false result both end in
			// CertificateException, so check returns normally only for a certificate that is valid
			// now.
			try {
				isValidity = serverCert.checkValidity(new Date());
			} catch (PKIException e) {
				MLog.e("httpclient", "checkValidity serverCert ="+serverCert.getSubject(),e);
				throw new CertificateException("checkValidity error",e);
			}
        	if(!isValidity){
        		MLog.e("httpclient", "checkValidity error serverCert ="+serverCert.getSubject());
        		throw new CertificateException("serverCert checkValidity error");
        	}
        
    }

}
