/*
 * Loads the trust certificates named by the context's web certificate list, reading each by name
 * through the context and parsing it into an X509Cert. Any failure, such as a missing entry or a
 * parse error, is logged and the call returns null instead of a partial list. An empty name list
 * yields an empty list.
 */
package cn.com.talvevo.mctk.net.utils;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class KeyStoreUtils
{
    public static final String TAG = "keystore";

    public static final List<X509Cert> getTrustCerts(PnxContext pnxcontext)
    {
        try
        {
            String[] filenames = pnxcontext.getWebCertList();
            new AndroidKeyStoreManger();
            List<X509Cert> certs = new ArrayList<X509Cert>();
            for (String f : filenames)
            {
                InputStream keyCert = pnxcontext.getInputStreamByName(f);
                X509Cert cert = new X509Cert(keyCert);
                MLog.i(TAG, "getTrustCerts cert subject => "
                        + cert.getSubject());
                certs.add(cert);
            }
            return certs;
        }
        catch (Throwable ex)
        {
            MLog.e(TAG, "getTrustCerts", ex);
        }
        return null;
    }

}
