/*
 * Builds java.security KeyStore objects of type sType and derives key aliases. getTrustCert
 * creates an empty in-memory store and adds each library X509Cert as a trusted-certificate entry,
 * after re-parsing its encoded bytes with CertificateFactory. openAndroidKeyStore instead loads a
 * store from a file, creating the file and its parent folders when absent. getAlias names a key by
 * the Base64 text of its SHA1 digest, computed through a JSOFT_LIB session.
 */
package cn.com.talvevo.mctk.net.utils;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.jce.JitJCEInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

public class AndroidKeyStoreManger
{
    /**
     * Public and mutable, so changing it before a call switches the KeyStore type used by every
     * method on this instance.
     */
    public String sType = "BKS";
	
    public KeyStore getTrustCert(String ksPwd, List<X509Cert> certs)
            throws Exception
    {
        KeyStore kestore = openNewAndroidKeyStore(ksPwd);
        for (X509Cert cert : certs)
        {
            // The alias is the key type, then the current millis, then "_" and the current entry
            // count. With millis 1000, two certificates added in the same millisecond become
            // "<keyType>1000_0" and "<keyType>1000_1"; the count keeps them apart.
            String alias = cert.getPublicKey().getKeyType()
                    + String.valueOf(System.currentTimeMillis())
                    + "_" + kestore.size();
            Certificate javaCert = convert2JavaCert(cert);
            kestore.setCertificateEntry(alias, javaCert);
        }
        return kestore;
    }

    public KeyStore openAndroidKeyStore(String fileName, String keyStorePW)
            throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance(sType);
        File ksFile = new File(fileName);
        if(!ksFile.getParentFile().exists()){
        	ksFile.getParentFile().mkdirs();
        }
        // A missing file is created empty and the store is loaded with no stream, so the returned
        // store is empty, keyStorePW is not consulted, and nothing is written back to the file
        // here.
        if (!ksFile.exists())
        {
        	ksFile.createNewFile();
            keyStore.load(null, null);
        }
        else
        {
            FileInputStream fin = new FileInputStream(fileName);
            try
            {
                // For an existing file the password must match the one the store was saved with,
                // or load throws and the stream is still closed by finally.
                keyStore.load(fin, keyStorePW.toCharArray());
            }
            finally
            {
                fin.close();
            }
        }
        return keyStore;
    }

    public KeyStore openNewAndroidKeyStore(String keyStorePW) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance(sType);
        keyStore.load(null, keyStorePW.toCharArray());
        return keyStore;
    }

    private Certificate convert2JavaCert(X509Cert jitCert) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(jitCert.getEncoded());
        CertificateFactory certFac = null;
        // On Android the default provider's X.509 factory is used; elsewhere the "BC" provider is
        // requested, which must be registered or getInstance throws.
        if (JitJCEInterface.isAndroid)
        {
            certFac = CertificateFactory.getInstance("X.509");
        }
        else
        {
            certFac = CertificateFactory.getInstance("X.509", "BC");
        }
        Certificate javaCert = certFac.generateCertificate(in);
        return javaCert;
    }

    public String getAlias(X509Cert keyCert) throws Exception
    {
        JKey jpubkey = keyCert.getPublicKey();
        return getAlias(jpubkey);
    }

    /**
     * The same key always yields the same alias: SHA1 gives 20 bytes, which encode to 28 Base64
     * characters.
     */
    public String getAlias(JKey jkey) throws Exception
    {
        Session session = openSession("JSOFT_LIB");
        Mechanism mech = new Mechanism("SHA1");
        byte[] dig = session.digest(mech, jkey.getKey());
        String alias = new String(Base64.encode(dig));
        return alias;
    }

    private Session openSession(String deviceType) throws Exception
    {
        JCrypto jcrypto = JCrypto.getInstance();
        jcrypto.initialize(deviceType, null);
        Session session = jcrypto.openSession(deviceType);
        return session;
    }
}
