/*
 * Turns an encrypted, signed license blob into a table of values in three stages run by
 * getLicenseInfo: RC4 decryption with a key derived from a fixed passphrase, PKCS#7 signature
 * checking against a built-in list of certificates, and XML parsing by LicenseParser. The
 * constructor opens one crypto session, and both the decryption step and the signature step use
 * it, so an instance is only usable if construction succeeded. A failure in any stage is reported
 * as a LicenseException whose code names that stage. A later stage never runs once an earlier one
 * has thrown.
 */
package cn.com.talvevo.license;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7SignedData;

import java.util.Hashtable;

public class License {

	/**
	 * Holds seven Base64 certificates, indexed 0 to 6, which Verify tries in index order. The
	 * order in which the static block fills the slots makes no difference; only the indices
	 * matter. getJITLicenseCert stops after index 6, so adding a certificate needs a larger array
	 * and a larger count there.
	 */
	private static String[] certstring = new String[7];
	static {
		certstring[6] = "MIIB5jCCAVGgAwIBAgIIXJTZ7hbCa+gwCwYJKoZIhvcNAQEFMC0xEDAOBgNVBAMTB0lEQURlbW8x"
				+ "DDAKBgNVBAoTA0lEQTELMAkGA1UEBhMCQ04wHhcNMDQxMjEzMDM1MjExWhcNMTQxMjExMDM1MjEx"
				+ "WjBCMSUwIwYDVQQDExxKSVQgTGljZW5zZSBTaWduaW5nQ2VydCBOby4xMQwwCgYDVQQKEwNpZGEx"
				+ "CzAJBgNVBAYTAmNuMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCj4iN0ugKiWzwET4j85eEv"
				+ "gjAFwN5/vZXf3fsFCPwQxhHCGhoHbBRCVTNJ1JjdZA9iGz3bK5qgp5I3LtEGXvUqOaRkmAljYjCl"
				+ "CgUscly2roL76osHc1lEuhlmGo7f1ZFSLFHa+Zh2fDY3Q6zmVPa9TeUVpjg1OjNHdkohLhPH1wID"
				+ "AQABMAsGCSqGSIb3DQEBBQOBgQAu0eKjOMy0fg9ToQ6eYbTCEgM2qelKZdtowZg7pxzSBOfePB4W"
				+ "e2JpMeqfb4fRaQ+2S5nxgvx++C+kUbb/4JWs2SFecSkIP0WmLat5n40VW9H6qyn8ngTH+id/dT+H"
				+ "7eCSViKGL/337K4HgC7EKzcapVWENgUSmSyJypWXfo2bUg==";

		certstring[5] = "MIIB5jCCAVGgAwIBAgIIZVt5domqwGYwCwYJKoZIhvcNAQEFMC0xEDAOBgNVBAMTB0lEQURlbW8x"
				+ "DDAKBgNVBAoTA0lEQTELMAkGA1UEBhMCQ04wHhcNMDQxMjEzMDM1MDM5WhcNMTQxMjExMDM1MDM5"
				+ "WjBCMSUwIwYDVQQDExxKSVQgTGljZW5zZSBTaWduaW5nQ2VydCBOby4yMQwwCgYDVQQKEwNpZGEx"
				+ "CzAJBgNVBAYTAmNuMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCki0G1oVkxuzcQp6H7AsjA"
				+ "hw6/mjQWJvB/89yF6x2cxf/B4/UBHj/BU+K3473bhwdBsKaQAqafYoqpWBSPxzB2dLQpiLkzEUq+"
				+ "JHB82ewZcygxyxWfzNkuJNcNYtEyvhSCR9/6Q1Zcw8pysUDsBWLBmwrBYgHaVEhNuz+aN+IUsQID"
				+ "AQABMAsGCSqGSIb3DQEBBQOBgQCMg8N7JwJzbIpMnx41co3PNpGC2G0layL7UWJfl5QEeZD2LKk8"
				+ "4MHB2sxUcF1B1sS7ENF3BU6H8zp6HEjFIZourJpuf5RfcmoZSrUa4bqGpLW5AvKWzwIS3lXSFT6x"
				+ "L7LCXsgBKtmKqkOVF3zkZKFhzKyvpXzAjFnoc1JUAVEMHQ==";

		certstring[4] = "MIIB5jCCAVGgAwIBAgIIZgFq0ewJuYgwCwYJKoZIhvcNAQEFMC0xEDAOBgNVBAMTB0lEQURlbW8x"
				+ "DDAKBgNVBAoTA0lEQTELMAkGA1UEBhMCQ04wHhcNMDQxMjEzMDM0OTU2WhcNMTQxMjExMDM0OTU2"
				+ "WjBCMSUwIwYDVQQDExxKSVQgTGljZW5zZSBTaWduaW5nQ2VydCBOby4zMQwwCgYDVQQKEwNpZGEx"
				+ "CzAJBgNVBAYTAmNuMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDbUKpz8OMc6G8weP0ROrXc"
				+ "YtiE2HTw1EPEFvhmQPkRRimXAPKKGa5+5T47mi+5zUQ5aWo2xiBKX9InmHHVM1F7rUH2+PtLnKvA"
				+ "M6FfQakVH08ipu9zgLXltcjwq64xHLbl20lhtN3lUX9Ym3tbZylhpxv8b+g3U3ktqK/2dcZH1QID"
				+ "AQABMAsGCSqGSIb3DQEBBQOBgQAin5SUORU5A4KlqUFR+6phSL456R9EFhM4niWHM1AEDppbhVvf"
				+ "xY/e4JbZHnfQzjdOkgH5HDs7nK5WO9fqNc5QTnR4NU1yVAbdM4gC+xtwBXcPjXa06a4ek+pXQfvH"
				+ "5EMzIrXubsYNrYGi5BthTbFGgpFlg9/tehdMR8wpo4Dvuw==";

		certstring[0] = "MIICXTCCAcagAwIBAgIIQofSQAVULFQwDQYJKoZIhvcNAQEFBQAwLDEPMA0GA1UEAxMGRGVtb0NB"
				+ "MQwwCgYDVQQKEwNKSVQxCzAJBgNVBAYTAkNOMB4XDTA1MDUxMDAzMzM1OFoXDTA2MDUxMDAzMzM1"
				+ "OFowNTEYMBYGA1UEAxMPSURBX0xpY2Vuc2VfVVNFMQwwCgYDVQQKEwNqaXQxCzAJBgNVBAYTAmNu"
				+ "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCxiT+8zARTOx8BUC23xaMHA+VyX8mT1QoEe81C"
				+ "y21Dy8CRUZuneCFrxYuOXQjuhWzjyjmMA55Kb8UgUoYABlpA1dw3PjeuQqJgzX6Xa6Dl4UGAxAvv"
				+ "Co3V2KIwk4R5nGsjD5AOT5xJfGVhr0hnmKTcX+oDDRKyaz7ynwfKJXlNOQIDAQABo38wfTAfBgNV"
				+ "HSMEGDAWgBSzetjV97ERFPeCATkJ/ubfIMNipTAuBgNVHR8EJzAlMCOgIaAfhh1odHRwOi8vMTky"
				+ "LjE2OC45LjE0NS9jcmwxLmNybDALBgNVHQ8EBAMCBPAwHQYDVR0OBBYEFLwQR6bVQN/boUZ5OYgl"
				+ "lrT7sUE2MA0GCSqGSIb3DQEBBQUAA4GBAC41aZqQQ5EG2VjSuKP7SWU24BR0NOEvAPcBFJUchyyv"
				+ "t2EA220AVQdKk/LmJDDvZvCPF0yD10aaXcj5G7VIYCLx5ARFOrbyMYkCwFwMd8+krrYoClfYwec4"
				+ "KH9TAWv47wfE2uX0kkGC3zGgWniyQXwbZAojuZCF8t+2RHtRbLeo";

        certstring[1] = "MIICXDCCAcWgAwIBAgIBATANBgkqhkiG9w0BAQUFADAvMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDaml0MRIwEAYDVQQDEwlMaWNlbnNlQ0EwHhcNMDgxMjEwMDUxNTIzWhcNMTgxMjA4MDUxNTIzWjAwMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDaml0MRMwEQYDVQQDEwpqaXRsaWNlbnNlMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC3duznWQMKBisQTHGxGsvE/jMq8kZgMsIhbRWJS3A1g4MCrmf8RVE0SI/XxaLXZ4pyuzfWLDw9GXrTek3ivPsfxSAQZTto9Jiqzcmo2YVYYwmhSllUpwkh/WIPLio6Qg4AiAFVA+xj8wJdlJyf97iPKlmg+Kue3x85aYfnb8qYjQIDAQABo4GGMIGDMAkGA1UdEwQCMAAwHQYDVR0OBBYEFBvw87O7uILKElx2Em7JbTbjQ1p9MFcGA1UdIwRQME6AFCcyoPsjmgYSb+O+wi6mUQSb2BkeoTOkMTAvMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDaml0MRIwEAYDVQQDEwlMaWNlbnNlQ0GCAQAwDQYJKoZIhvcNAQEFBQADgYEAW0m5JNqvMfME+txxhaRTR3nlzDunp9xrMVgm3IPnjPj7JIJzPhVmLanfMhu1n6TVTO8+xTcqByA+Rb6DrauuyBH8c1bCU8WrB/AJwaB8SYL2WoDl9MG4CAWdaeHMgH7/J7KK5Z4msazOxjDA1nI1BXpSipe58+ch1by++lDYBgU=";
        
        certstring[2] = "MIICmTCCAgKgAwIBAgIIOFD+JWbree0wDQYJKoZIhvcNAQEFBQAwRTELMAkGA1UEBhMCQ04xDDAKBgNVBAoTA0pJVDEXMBUGA1UECxMOd3d3LmppdC5jb20uY24xDzANBgNVBAMTBkpJVCBDQTAeFw0xNDExMTIwMDU1MTRaFw0yNDExMDkwMDU1MTRaMFIxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxIjAgBgkqhkiG9w0BCQEWE3poZV9jaGVuQGppdC5jb20uY24xETAPBgNVBAMMCHpoZV9jaGVuMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCpQzeIM263B9vO7dNm/ia9meoq4hQgPasI0aM1QVjUUv5yKGulR14P8fiX23Fx1l0p7aLvO4ofbLIEsNyD1Ccl/HV4m03uXkk57nKADHbpvDNL/YfBkNR19vyPRyqdy5Rvx94zYuB07ioPYX7HmzbRBouOQNVovRAW3W/N/FnT5QIDAQABo4GEMIGBMB8GA1UdIwQYMBaAFM9WtbT/16v2W6Ri0i6bi6EfLNAHMB0GA1UdDgQWBBQzXbCp1hx4Nxe18NxOknvWgOaWsTALBgNVHQ8EBAMCBPAwMgYDVR0fBCswKTAnoCWgI4YhaHR0cDovL2ppdGNybC5qaXQuY29tLmNuL2NybDUuY3JsMA0GCSqGSIb3DQEBBQUAA4GBAJnIM+9kdU61EAmh/oxMoR9ir4XYGTA51sL/B6x3HuZvyp6WRjFGMtUxs38DC/agtHa1BLGlmSrJ0RDPolmgPs2TQDUNW3fBe0mYCVSaQuTPL7vODrBxpdxrHZRV2Xihm8taYBQK8MSMCRNxVMvn3IdoAYzkZxvsjAY6ICJJl4D1";
        
        certstring[3] = "MIIDMjCCAhqgAwIBAgIIPRmthb4CrygwDQYJKoZIhvcNAQEFBQAwIzELMAkGA1UEBhMCY24xFDAS"
                + "BgNVBAMMC1JPT1QgUlNBIENBMB4XDTE2MDIyNzE2MDAwMFoXDTM2MDIyNzE2MDAwMFowMDELMAkG"
                + "A1UEBhMCY24xDDAKBgNVBAoMA2ppdDETMBEGA1UEAwwKaml0bGljZW5zZTCCASIwDQYJKoZIhvcN"
                + "AQEBBQADggEPADCCAQoCggEBALRjPUb8M9Sx2BSTp/UC0E05TktYkR2jhjyYnp8al+s2z3Nq4sug"
                + "qKT8nvEvIeApRLXZRSwU1EuEuEfvz3Yl0abJIadc4kWgYtoIko/YXzSeJ6NL20drflo2aWLEONgO"
                + "Mwi8MLkPlIOq1f5OTGeAzSoDd6s3PwD50hZJtJJPTi9/8n1il7gw7HSRPfA+s2gGZNsdnbJPrX2O"
                + "v78fLxQr7MGZ3MG40PTdmGrSu9j9ZnnSVyeG1eukSem/UCuKkjhnFARQ2Q9/YqA/NRSZsCfSTZZj"
                + "Mb9d215HDtALSKrFD4KMzfKRqp3QOG0kr6Fja8PRpOhKVt3I/smB/O5HrjTmt7sCAwEAAaNdMFsw"
                + "DAYDVR0TBAUwAwEBADALBgNVHQ8EBAMCBPAwHQYDVR0OBBYEFI0cE1JiGH9SVhWnWQCHRo1P0+Pf"
                + "MB8GA1UdIwQYMBaAFPY8oIuZ70JvebGFYyFeDycw8exHMA0GCSqGSIb3DQEBBQUAA4IBAQBIvNKa"
                + "fcNM9XIc7ZagBrleUnP0AKSwBbDKNGV7xEABttvVvxM3TNmiRe7KkK9kDOOg3+ovFDsbQW0LPNU5"
                + "BoRspXvnCUocL8pVu3qhfFA/Kzr15jAgy1s31c/DKAE5OPOCzAiDwFHuxeCS16Lp3vWNl5xwod5N"
                + "ktwJkrCadVNyiYtsi3xjY+3kT1IBH1CEJU6TIeZ1Y0EoW3sJ7miziPU+ruVo52HboRlUzQF2eWbz"
                + "UCIlEd95UlFtkX/fksSMyH7hgFKoF9tUknxus/ArStwmf4abbcP+OAdcjThCHHZ12iF0T/uDsqju"
                + "BsTOrTUBfm3FYTdrUt/Jna9wzYegHu2z";
                
    }

    /**
     * The raw license bytes passed to the constructor; getLicenseInfo reads them on every call and
     * never reassigns them.
     */
    private byte[] slicense = null;
    /**
     * Opened once by the constructor and shared by the digest, RC4 decrypt and PKCS#7 steps.
     */
    private Session session = null;

    /**
     * Stores the bytes without checking them, so an empty or malformed blob is only detected later
     * by getLicenseInfo. Library initialization and session opening must both succeed here. Either
     * failure is printed and rethrown with the key-digest code, the same code Decrypt uses for a
     * failed digest.
     */
    License(byte[] bytes) throws LicenseException {
        slicense = bytes;
        try {
            JCrypto jcrypto = JCrypto.getInstance();
            jcrypto.initialize("JSOFT_LIB", null);
            session = jcrypto.openSession("JSOFT_LIB");
        }
        catch (PKIException ex) {
            ex.printStackTrace();
            throw new LicenseException(LicenseException.KEYDIGEST,
                                       LicenseException.KEYDIGEST_DES);
        }
    }

    /**
     * Runs the stages in the only order that works: the signed data exists only after decryption,
     * and the XML exists only after a built-in certificate has accepted the signature. Each call
     * repeats all three stages on the stored bytes.
     */
    Hashtable getLicenseInfo() throws LicenseException {

        byte[] decrypted = Decrypt(slicense);

        byte[] verified = Verify(decrypted);

        Hashtable hashTable = XMLDecoded(verified);

        return hashTable;
    }

    /**
     * @param sInfo byte[]
     * @throws LicenseException
     * @return byte[]
     */
    private byte[] Decrypt(byte[] sInfo) throws LicenseException {

        byte[] bPassWord = null;
        byte[] bDigest = null;

       // The passphrase text is hashed rather than used directly, so the RC4 key is always the
       // 16-byte MD5 digest whatever the passphrase length.
       String sPassWord = new String("REPLACE_WITH_LICENSE_PASSPHRASE"); 

        bPassWord = sPassWord.getBytes();

        Mechanism digestMechanism = new Mechanism("MD5");

        try {
            bDigest = this.session.digest(digestMechanism, bPassWord);
        }
        catch (PKIException ex) {
            ex.printStackTrace();
            throw new LicenseException(LicenseException.KEYDIGEST,
                                       LicenseException.KEYDIGEST_DES);
        }

        // RC4 is a stream cipher, so the output has the same length as the input. A wrong key
        // gives unreadable bytes rather than an error here, and that usually shows up only when
        // Verify cannot load them as PKCS#7.
        JKey jKey = new JKey("RC4", bDigest);
        Mechanism decryptMechanism = new Mechanism("RC4");
        try {
            byte[] bDecryptedInfo = session.decrypt(decryptMechanism, jKey,
                    sInfo);
            return bDecryptedInfo;
        }
        catch (PKIException e) {
            // The PKI cause is not printed here, unlike the digest failure above; only the decrypt
            // code reaches the caller.
            throw new LicenseException(LicenseException.DECRYPT,
                                       LicenseException.DECRYPT_DES);
        }
    }

    /**
     * Verify 验证签名
     * 
     * @param sInfo
     *            byte[]
     * @throws LicenseException
     * @return byte[]
     */
    private byte[] Verify(byte[] sInfo) throws LicenseException {

        byte[] bVerified = null;
        // The signed data is loaded once, and every candidate certificate below is then tried
        // against this same loaded object.
        PKCS7SignedData p7data = new PKCS7SignedData(session);

        try {
            p7data.load(sInfo);
        }
        catch (PKIException e) {
            throw new LicenseException(LicenseException.LOADP7B,
                                       LicenseException.LOADP7B_DES);
        }

        // bSuccess is reset to true at the top of each pass and cleared by any failure, so after
        // the loop it is true only when some certificate both parsed and yielded the content.
        // Trace: if certificates 0 and 1 fail and 2 verifies, the loop ends after three passes
        // with bVerified holding the signed content. If all seven fail, index 7 returns null and
        // the break leaves bSuccess false.
        boolean bSuccess = false;
        int verifytimes = 0;

        while (!bSuccess) {
            X509Cert cert = null;
            bSuccess = true;

            try {
                cert = getJITLicenseCert(verifytimes);
            }
            catch (LicenseException e) {
                // A certificate that cannot be parsed is skipped rather than ending the search;
                // verifytimes still advances below.
                bSuccess = false;
            }

            // 判断是否至到文件尾都没有验证通过
            if (bSuccess) {
                // Null means every index up to 6 has been tried. Without this break, bSuccess
                // would stay false and the loop would keep asking for higher indices forever.
                if (cert == null) {
                    bSuccess = false;
                    break;
                }
                try {
                    // A PKIException from getContent counts as a mismatch for this certificate and
                    // moves the search to the next index.
                    bVerified = p7data.getContent(cert);
                }
                catch (PKIException e) {
                    bSuccess = false;
                }
            }
            verifytimes++;
        }

        if (!bSuccess) {
            throw new LicenseException(LicenseException.GETINFO,
                                       LicenseException.GETINFO_DES);
        }

        return bVerified;
    }

    /**
     * @param xmlinfo byte[]
     * @return Hashtable
     */
    private Hashtable XMLDecoded(byte[] xmlinfo) throws LicenseException {
        // Any exception from init, not only PKI errors, is printed and reported with the
        // XML-decoding code. getNodesValue is reached only after init has succeeded.
        LicenseParser licenseParser = new LicenseParser();
        try {
            licenseParser.init(xmlinfo);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new LicenseException(LicenseException.DECODEDXML,
                                       LicenseException.DECODEDXML_DES);
        }
        Hashtable hashTable = licenseParser.getNodesValue();
        return hashTable;
    }

    /**
     * Returns null for any index above 6, which is how Verify detects the end of the list. The
     * check comes before the array access, so index 7 never reaches certstring. Parse failures are
     * thrown with the decrypt code, but Verify discards that code and moves on to the next index.
     */
    private X509Cert getJITLicenseCert(int index) throws LicenseException {

    	int certcount = 6;
        if (index > certcount)
            return null;

        byte[] certbyte = Base64.decode(certstring[index]);

        try {
            X509Cert jitCert = new X509Cert(certbyte);
            return jitCert;
        }
        catch (PKIException e) {
            throw new LicenseException(LicenseException.DECRYPT,
                                       LicenseException.DECRYPT_DES);
        }
    }

}
