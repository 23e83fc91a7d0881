/*
 * Builds the Apache HttpClient SSL socket factory from two process-wide static switches. When
 * checked is false, a plain HttpSSLSocketFactory is built; when it is true, a
 * HttpSecuritySSLSocketFactory is built from trustCerts. Each call reads both statics afresh, so
 * callers must set them before asking for a factory.
 */
package cn.com.talvevo.mctk.net.ssl;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.log.config.MLog;

import java.util.List;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class JitSSLSocketFactory
{
    public static List<X509Cert> trustCerts = null;
    public static boolean checked = false;
    public static SSLSocketFactory getHttpSSLSocketFactory()
    {
        SSLSocketFactory sslFactory = null;
        try
        {
            if (checked)
            {
                // With checking on but no trust certificates, nothing is built and the method logs
                // and returns null.
                if (trustCerts != null && trustCerts.size() > 0)
                {
                    MLog.i("httpclient", "HttpSecuritySSLSocketFactory create.");
                    sslFactory = new HttpSecuritySSLSocketFactory(null, trustCerts);
                }
                else
                {
                    MLog.e("httpclient", "No HttpSecuritySSLSocketFactory create.");
                }
            }
            else
            {
                MLog.i("httpclient", "HttpSSLSocketFactory create.");
                sslFactory = new HttpSSLSocketFactory(null);
            }
            return sslFactory;
        }
        catch (Throwable e)
        {
            // Any construction failure, errors included, is logged and turned into a null return,
            // so callers must handle null.
            MLog.e("httpclient", "getHttpSSLSocketFactory", e);
            return null;
        }
    }

}
