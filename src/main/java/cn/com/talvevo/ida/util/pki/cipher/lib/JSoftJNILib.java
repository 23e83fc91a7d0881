/*
 * Routes digest, signing, verification and some encryption and decryption requests to the native
 * PKIToolkits instance, and passes selected mechanism types back to the JSoftLib implementation.
 * Each native call fills a fresh HandleResult as an output parameter. The caller then checks
 * isSuccess() and either returns the result data or throws a PKIException that carries the hex
 * error code. The static helpers turn Mechanism type strings into the algorithm names the native
 * layer expects, and turn JKey objects into native key bytes. The only shared state is the toolkit
 * handle that the constructor obtains.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.ECDSAParser;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.OAEPParam;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.util.FidoUtil;
import cn.com.talvevo.platform.pki.Flag;
import cn.com.talvevo.platform.pki.HandleResult;
import cn.com.talvevo.platform.pki.PKIToolkits;

/**
 * Overrides only part of the JSoftLib behaviour; the per-method branches decide whether a
 * mechanism type runs natively or is delegated to super.
 */
public class JSoftJNILib extends JSoftLib
{
    /**
     * Native toolkit handle, set once in the constructor; every native operation in this class
     * reaches it through getJniKits().
     */
    private PKIToolkits jniKits;

    /**
     * Any exception thrown while obtaining the toolkit instance is rethrown as PKIException code
     * 8100, so a failed lookup aborts construction.
     */
    public JSoftJNILib()
        throws PKIException
    {
        try
        {
            this.tag = "JSOFTJNI_LIB";

            this.jniKits = PKIToolkits.getInstance();
        } catch (Exception e) {
            throw new PKIException("8100", e);
        }
    }

    public PKIToolkits getJniKits() throws PKIException {
        return this.jniKits;
    }

    public boolean isSDF() {
        return false;
    }

    /**
     * Hashes data with the native toolkit, except that SM3_RAW is computed by JSoftLib.
     */
    public byte[] digest(Mechanism mechanism, byte[] sourceData)
        throws PKIException
    {
        String mType = mechanism.getMechanismType();
        // SM3_RAW is checked before isDigestabled(), so it reaches the superclass whatever that
        // flag says.
        if (mType.equals("SM3_RAW")) {
            return super.digest(mechanism, sourceData);
        }
        if (!mechanism.isDigestabled()) {
            throw new PKIException("8122", "Digest operation failed This operation does not support this type of mechanism " + mType + "(in " + "JSoftLib).");
        }

        // The native call reports failure through the HandleResult, not by throwing; thrown
        // exceptions and unsuccessful results both end as code 8122.
        HandleResult result = new HandleResult();
        try {
            // getJniDigestAlgo throws for any type it does not map, even when isDigestabled() is
            // true, e.g. a digestable type outside its SHA/MD5/SM3 list.
            getJniKits().digest(getJniDigestAlgo(mechanism), sourceData, result);
        } catch (Exception e) {
            throw new PKIException("8122", e);
        }
        if (!result.isSuccess()) {
            throw new PKIException("8122", "Digest operation failed" + "jni error:" + result.hexErrorCode() + "(in " + "JSoftJNILib).");
        }

        return result.getResultData();
    }

    /**
     * Signs natively after choosing one of four native entry points from the key type and the SM2
     * variant, or delegates the listed FIDO, RSA and ECDSA types to JSoftLib.
     */
    public byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData)
        throws PKIException
    {
        String mType = mechanism.getMechanismType();
        if (!mechanism.isSignabled()) {
            throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + mechanism.getMechanismType());
        }

        // These raw/der curve types, RSA PSS and RSA raw/der types, SM2 raw and SHAxxxwithECDSA
        // types are signed by JSoftLib; every other signable type continues to the native path
        // below.
        if (("ECDSA_secp384r1_raw".equals(mType)) || ("ECDSA_secp384r1_der".equals(mType)) || ("ECDSA_secp256r1_raw".equals(mType)) || ("ECDSA_secp256r1_der".equals(mType)) || ("ECDSA_secp256k1_raw".equals(mType)) || ("ECDSA_secp256k1_der".equals(mType)) || ("SHA256withRSA/PSS_raw".equals(mType)) || ("SHA256withRSA/PSS_der".equals(mType)) || ("SHA256withRSAEncryption_raw".equals(mType)) || ("SHA256withRSAEncryption_der".equals(mType)) || ("SM3withSM2Encryption_RAW".equals(mType)) || ("SHA1withECDSA".equals(mType)) || ("SHA224withECDSA".equals(mType)) || ("SHA256withECDSA".equals(mType)) || ("SHA384withECDSA".equals(mType)) || ("SHA512withECDSA".equals(mType)))
        {
            return super.sign(mechanism, prvKey, sourceData);
        }
        // The flag object travels with every native call here; its SM2 marker is true only for the
        // three SM2 type strings tested in isSM2.
        Flag flag = new Flag(false);
        flag.setSM2(isSM2(mechanism));
        HandleResult result = new HandleResult();
        // The digest name comes from the type string, e.g. "SHA256withRSAEncryption" gives
        // "SHA256" and "SM3withSM2Encryption" gives "SM3".
        String digstr = getJniDigestAlgo(mechanism);
        if (digstr == null) {
            throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + mType + "(in " + "JSoftJNILib).");
        }

        try
        {
            // ID key types name a key held by the toolkit: only the numeric id (cast to int) and
            // the user id are sent, and no key bytes are converted.
            if ((prvKey.getKeyType().equals("RSA_PrivateID")) || (prvKey.getKeyType().equals("SM2_PrivateID")))
            {
                getJniKits().p1InternalKeySignByID((int)prvKey.getKeyID(), mechanism.getUserId(), digstr, flag.toFlag(), sourceData, result);
            }
            else
            {
                byte[] keyData = JKey2JniKey(prvKey);

                // SM3_SM2_HASH treats sourceData as an already computed digest and signs it
                // directly.
                if (mechanism.equals(Mechanisms.SM3_SM2_HASH))
                    getJniKits().p1DigestSign(keyData, digstr, flag.toFlag(), sourceData, result);
                else if ((mechanism.equals(Mechanisms.SM3_SM2)) && (!mechanism.isSmSignWithZ()))
                {
                    // SM3_SM2 without Z: the data is hashed with plain SM3 through this class's
                    // digest() (native path), and then the digest is signed, so no user id enters
                    // the result.
                    byte[] sourceData1 = digest(Mechanisms.SM3, sourceData);
                    getJniKits().p1DigestSign(keyData, digstr, flag.toFlag(), sourceData1, result);
                }
                else if (mechanism.equals(Mechanisms.SM3_SM2))
                {
                    // SM3_SM2 with Z: the ASN.1 flag is set to 1 and the user id is passed, so the
                    // native layer receives the raw data together with the id instead of a
                    // precomputed digest.
                    flag.setAsn1(1);
                    getJniKits().p1SignByID(keyData, mechanism.getUserId(), digstr, flag.toFlag(), sourceData, result);
                }
                else
                {
                    // Remaining mechanisms, such as SHA1withRSAEncryption, let the native call
                    // hash with digstr and sign in one step.
                    getJniKits().p1Sign(keyData, digstr, flag.toFlag(), sourceData, result);
                }
            }
        } catch (Exception e) {
            throw new PKIException("8125", e);
        }

        if (!result.isSuccess()) {
            throw new PKIException("8125", "signature operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in " + "JSoftJNILib).");
        }

        return result.getResultData();
    }

    /**
     * Verifies a signature natively for every mechanism type. The key and signature are converted
     * to native form first, and then the call branches on the same SM2 variants as sign().
     */
    public boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] sourceData, byte[] signData)
        throws PKIException
    {
        String mType = mechanism.getMechanismType();
        // SM3withSM2Encryption is accepted here even when its mechanism is not marked signable.
        if ((!mechanism.isSignabled()) && (!mType.equals("SM3withSM2Encryption"))) {
            throw new PKIException("8126", "Verify signature failed operation This operation does not support this type of mechanism " + mType);
        }

        // For SHAxxxwithECDSA the local type is replaced by the curve type read from the public
        // key, so the fidoType and key-format branches below follow the key. The mechanism object
        // is unchanged, so the digest name still comes from it, e.g. SHA384withECDSA gives
        // "SHA384".
        if (("SHA1withECDSA".equals(mType)) || ("SHA224withECDSA".equals(mType)) || ("SHA256withECDSA".equals(mType)) || ("SHA384withECDSA".equals(mType)) || ("SHA512withECDSA".equals(mType)))
        {
            mType = ECDSAParser.getECDSAPubKeyType(pubKey);
        }
        Flag flag = new Flag(false);
        flag.setBase64(false);
        flag.setSM2(isSM2(mechanism));
        // Sets fidoType to 2 for RSA PSS, 3 for secp256r1, 4 for secp256k1 and 5 for secp384r1;
        // any other type leaves the flag's default.
        if (("SHA256withRSA/PSS_raw".equals(mType)) || ("SHA256withRSA/PSS_der".equals(mType)))
        {
            flag.setFidoType(2);
        }
        else if (("ECDSA_secp256r1_raw".equals(mType)) || ("ECDSA_secp256r1_der".equals(mType)))
        {
            flag.setFidoType(3);
        }
        else if (("ECDSA_secp256k1_raw".equals(mType)) || ("ECDSA_secp256k1_der".equals(mType)))
        {
            flag.setFidoType(4);
        }
        else if (("ECDSA_secp384r1_raw".equals(mType)) || ("ECDSA_secp384r1_der".equals(mType)))
        {
            flag.setFidoType(5);
        }

        HandleResult result = new HandleResult();
        String digstr = getJniDigestAlgo(mechanism);
        if (digstr == null) {
            throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + mType + "(in " + "JSoftLib).");
        }

        // Key bytes depend on the type. DER curve keys are converted to raw. Raw curve keys,
        // PSS/RSA DER keys and SM2 raw keys pass through unchanged. Raw RSA keys are wrapped in a
        // simple DER structure sized by mechanism.getKeyLength(). Anything else goes through
        // JKey2JniKey.
        byte[] keyData;
        if (("ECDSA_secp384r1_der".equals(mType)) || ("ECDSA_secp256r1_der".equals(mType)) || ("ECDSA_secp256k1_der".equals(mType)) )
        {
            keyData = FidoUtil.derKey2RawKey(pubKey).getKey();
        } else if (("ECDSA_secp384r1_raw".equals(mType)) || ("ECDSA_secp256r1_raw".equals(mType)) || ("ECDSA_secp256k1_raw".equals(mType)) || ("SHA256withRSA/PSS_der".equals(mType)) || ("SHA256withRSAEncryption_der".equals(mType)) || ("SM3withSM2Encryption_RAW".equals(mType))) {
            keyData = pubKey.getKey();
        }
        else if (("SHA256withRSA/PSS_raw".equals(mType)) || ("SHA256withRSAEncryption_raw".equals(mType))) {
            keyData = FidoUtil.rawKey2SimpleDerKey(pubKey, mechanism, mechanism.getKeyLength()).getKey();
        }
        else {
            keyData = JKey2JniKey(pubKey);
        }

        // The signature is converted once, according to the mechanism, before any branch, so all
        // four native verify calls receive the same converted bytes.
        byte[] signData1 = FidoUtil.deConvert2JNI(signData, mechanism);
        try
        {
            if (mechanism.equals(Mechanisms.SM3_SM2_HASH))
                getJniKits().p1DigestVerify(signData1, digstr, keyData, flag.toFlag(), sourceData, result);
            else if ((mechanism.equals(Mechanisms.SM3_SM2)) && (!mechanism.isSmSignWithZ()))
            {
                // Mirrors the SM3_SM2-without-Z signing path: the data is hashed with SM3 here and
                // only its digest is verified.
                byte[] sourceData1 = digest(Mechanisms.SM3, sourceData);
                getJniKits().p1DigestVerify(signData1, digstr, keyData, flag.toFlag(), sourceData1, result);
            }
            else if (mechanism.equals(Mechanisms.SM3_SM2))
            {
                flag.setAsn1(1);
                getJniKits().p1VerifyByID(signData1, digstr, keyData, mechanism.getUserId(), flag.toFlag(), sourceData, result);
            }
            else
            {
                getJniKits().p1Verify(signData1, digstr, keyData, flag.toFlag(), sourceData, result);
            }
        } catch (Exception e) {
            throw new PKIException("8126", e);
        }
        // A verification that the native layer reports as unsuccessful returns false; only
        // exceptions thrown by the call become code 8126.
        boolean ret = true;

        if (!result.isSuccess()) {
            ret = false;
        }

        return ret;
    }

    /**
     * Encrypts natively for RSA OAEP-SHA256 and the two AES-GCM types; every other type is passed
     * to JSoftLib.
     */
    public byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData)
        throws PKIException
    {
        String type = mechanism.getMechanismType();
        if ("RSA/ECB/OAEPWithSHA-256AndMGF1Padding".equals(type))
        {
            HandleResult result = new HandleResult();
            // The OAEP parameter defaults to an empty array when the mechanism has no OAEPParam,
            // so the native call always receives a non-null value.
            byte[] p = new byte[0];
            Object obj = mechanism.getParam();
            if ((obj != null) && ((obj instanceof OAEPParam)))
            {
                p = ((OAEPParam)obj).getP();
            }
            try
            {
                // The key is converted with Util.hardKey2SoftPubKey rather than JKey2JniKey,
                // whatever its key type string says.
                getJniKits().asymmetricEncryptionParam(Util.hardKey2SoftPubKey(enKey), 0, sourceData, getJniEncAlgo(mechanism), p, result);
            }
            catch (Exception e)
            {
                throw new PKIException("8120", e);
            }
            if (!result.isSuccess()) {
                throw new PKIException("8120", "encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in " + "JSoftJNILib).");
            }

            return result.resultData;
        }if (("AES/GCM/PKCS7Padding".equals(type)) || ("AES/GCM/NoPadding".equals(type)))
        {
            Object obj = mechanism.getParam();
            // GCM reads its IV from a CBCParam; a missing or differently typed parameter throws a
            // PKIException with no numeric code.
            if ((obj == null) || (!(obj instanceof CBCParam))) {
                throw new PKIException("CBC参数为空");
            }
            byte[] iv = ((CBCParam)obj).getIv();
            HandleResult result = new HandleResult();
            try
            {
                // getJniEncAlgo maps both GCM types to 256-bit names, and the raw key bytes are
                // passed without a length check here.
                getJniKits().symmetricalEncryption(getJniEncAlgo(mechanism), enKey.getKey(), iv, 0, sourceData, result);
            }
            catch (Exception e)
            {
                throw new PKIException("8120", e);
            }
            if (!result.isSuccess()) {
                throw new PKIException("8120", "encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in " + "JSoftJNILib).");
            }
            return result.resultData;
        }
        return super.encrypt(mechanism, enKey, sourceData);
    }

    /**
     * Decrypts natively for the same three types as encrypt(); every other type goes to JSoftLib.
     */
    public byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData)
        throws PKIException
    {
        String type = mechanism.getMechanismType();
        if ("RSA/ECB/OAEPWithSHA-256AndMGF1Padding".equals(type))
        {
            HandleResult result = new HandleResult();
            byte[] p = new byte[0];
            Object obj = mechanism.getParam();
            if ((obj != null) && ((obj instanceof OAEPParam)))
            {
                p = ((OAEPParam)obj).getP();
            }
            try
            {
                // The private key is converted with the RSA-specific soft-key helper; a failure
                // thrown inside the try block becomes code 8121.
                getJniKits().asymmetricDecryptionParam(Util.hardKey2SoftPrivKey_RSA(deKey), 0, encryptedData, getJniEncAlgo(mechanism), p, result);
            }
            catch (Exception e)
            {
                throw new PKIException("8121", e);
            }
            if (!result.isSuccess()) {
                throw new PKIException("8121", "decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in " + "JSoftJNILib).");
            }
            return result.resultData;
        }if (("AES/GCM/PKCS7Padding".equals(type)) || ("AES/GCM/NoPadding".equals(type)))
        {
            Object obj = mechanism.getParam();
            if ((obj == null) || (!(obj instanceof CBCParam))) {
                throw new PKIException("CBC参数为空");
            }
            byte[] iv = ((CBCParam)obj).getIv();
            HandleResult result = new HandleResult();
            try
            {
                // The argument order differs from symmetricalEncryption: the data comes first,
                // then the algorithm name, the flag, the key and the IV.
                getJniKits().symmetricalDecryption(encryptedData, getJniEncAlgo(mechanism), 0, deKey.getKey(), iv, result);
            }
            catch (Exception e)
            {
                throw new PKIException("8121", e);
            }
            if (!result.isSuccess()) {
                throw new PKIException("8121", "decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in " + "JSoftJNILib).");
            }
            return result.resultData;
        }
        return super.decrypt(mechanism, deKey, encryptedData);
    }

    /**
     * Maps a mechanism type to the native digest name, or throws PKIException when the mechanism,
     * its type or the mapping is missing.
     */
    public static String getJniDigestAlgo(Mechanism mech)
        throws PKIException
    {
        if (mech == null)
        {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        }
        String mechstr = mech.getMechanismType();
        if (mechstr == null) {
            throw new PKIException("812method passed in parameter is empty", "change mech error(in JSoftLib).");
        }

        // Bare hash names and their signature forms share one result, e.g. "SHA1withECDSA" and
        // "SHA1" both give "SHA1".
        if ((mechstr.equals("SHA1")) || (mechstr.equals("SHA1withRSAEncryption")) || (mechstr.equals("SHA1withECDSA"))) {
            return "SHA1";
        }
        if ((mechstr.equals("MD5")) || (mechstr.equals("MD5withRSAEncryption"))) {
            return "MD5";
        }
        if ((mechstr.equals("SM3")) || (mechstr.equals("SM3withSM2Encryption")) || (mechstr.equals("SM3withSM2Encryption_RAW")) || (mechstr.equals("SM3HashWithSM2Encryption")))
        {
            return "SM3";
        }if ((mechstr.equals("SHA256")) || (mechstr.equals("SHA256withRSAEncryption")) || (mechstr.equals("SHA256withECDSA")))
        {
            return "SHA256";
        }if ((mechstr.equals("SHA224")) || (mechstr.equals("SHA224withRSAEncryption")) || (mechstr.equals("SHA224withECDSA")))
        {
            return "SHA224";
        }if ((mechstr.equals("SHA384")) || (mechstr.equals("SHA384withRSAEncryption")) || (mechstr.equals("SHA384withECDSA")))
        {
            return "SHA384";
        }if ((mechstr.equals("SHA512")) || (mechstr.equals("SHA512withRSAEncryption")) || (mechstr.equals("SHA512withECDSA")))
        {
            return "SHA512";
        }if (("ECDSA_secp384r1_raw".equals(mechstr)) || ("ECDSA_secp384r1_der".equals(mechstr)) || ("ECDSA_secp256r1_raw".equals(mechstr)) || ("ECDSA_secp256r1_der".equals(mechstr)) || ("ECDSA_secp256k1_raw".equals(mechstr)) || ("ECDSA_secp256k1_der".equals(mechstr)))
        {
            // Curve types carry no hash name of their own, so the lookup recurses on a new
            // Mechanism built from getSignType(); the result is whatever that sign type maps to.
            Mechanism newMech = new Mechanism(mech.getSignType());
            return getJniDigestAlgo(newMech);
        }

        // All four RSA PSS and RSA raw/der types map to SHA256 regardless of key or padding.
        if (("SHA256withRSA/PSS_raw".equals(mechstr)) || ("SHA256withRSA/PSS_der".equals(mechstr)) || ("SHA256withRSAEncryption_raw".equals(mechstr)) || ("SHA256withRSAEncryption_der".equals(mechstr)))
        {
            return "SHA256";
        }

        throw new PKIException("812method passed in parameter is empty", "unkown mech " + mech.getMechanismType() + "(in JSoftLib).");
    }

    /**
     * Maps the five CMAC mechanism types to native MAC names; any other type throws.
     */
    public static String getJniMacAlgo(Mechanism mech)
        throws PKIException
    {
        if (mech == null)
        {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        }
        String mechstr = mech.getMechanismType();
        if (mechstr == null) {
            throw new PKIException("812method passed in parameter is empty", "change mech error(in JSoftLib).");
        }

        if (mechstr.equals("AESCMAC"))
            return "AES-MAC";
        if (mechstr.equals("DESEDEMAC"))
            return "DES3-MAC";
        if (mechstr.equals("SSF33CMAC"))
            return "SSF33-MAC";
        if (mechstr.equals("SM1CMAC"))
            return "SM1-MAC";
        if (mechstr.equals("SM4CMAC")) {
            return "SM4-MAC";
        }
        throw new PKIException("812method passed in parameter is empty", "unkown mech " + mech.getMechanismType() + "(in JSoftLib).");
    }

    /**
     * Maps a symmetric or OAEP mechanism type to a native cipher name and may append the
     * no-padding suffix described below.
     */
    public static String getJniEncAlgo(Mechanism mech)
        throws PKIException
    {
        if (mech == null)
        {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        }
        String mechstr = mech.getMechanismType();
        if (mechstr == null) {
            throw new PKIException("812method passed in parameter is empty", "change mech error(in JSoftLib).");
        }

        // Matching is exact and case-sensitive, e.g. "DES/ECB/NOPADDING" matches but
        // "DES/ECB/NoPadding" throws. The AES ECB and CBC names are always the 128-bit forms, and
        // GCM is always 256-bit.
        String alg = null;
        if (mechstr.equals("RC4"))
            alg = "RC4";
        else if (mechstr.equals("DESede/ECB/PKCS7Padding"))
            alg = "DES-EDE3";
        else if (mechstr.equals("DESede/CBC/PKCS7Padding"))
            alg = "DES-EDE3-CBC";
        else if (mechstr.equals("DESede/ECB/NoPadding"))
            alg = "DES-EDE3";
        else if (mechstr.equals("DESede/CBC/NoPadding"))
            alg = "DES-EDE3-CBC";
        else if (mechstr.equals("DES/ECB/PKCS7Padding"))
            alg = "DES-ECB";
        else if (mechstr.equals("DES/ECB/NOPADDING"))
            alg = "DES-ECB";
        else if (mechstr.equals("DES/CBC/PKCS7Padding"))
            alg = "DES-CBC";
        else if (mechstr.equals("AES/ECB/PKCS7Padding"))
            alg = "AES-128-ECB";
        else if (mechstr.equals("AES/CBC/PKCS7Padding"))
            alg = "AES-128-CBC";
        else if (mechstr.equals("AES/ECB/NoPadding"))
            alg = "AES-128-ECB";
        else if (mechstr.equals("AES/CBC/NoPadding"))
            alg = "AES-128-CBC";
        else if (mechstr.equals("SM4_ECB"))
            alg = "SM4-ECB";
        else if (mechstr.equals("SM4_CBC"))
            alg = "SM4-CBC";
        else if (mechstr.equals("RC2/CBC/PKCS7Padding"))
            alg = "RC2-CBC";
        else if (mechstr.equals("RSA/ECB/OAEPWithSHA-256AndMGF1Padding"))
            alg = "OAEPWithSHA256AndMGF1Padding";
        else if (mechstr.equals("AES/GCM/PKCS7Padding"))
            alg = "aes-256-gcm";
        else if (mechstr.equals("AES/GCM/NoPadding"))
            alg = "aes-256-gcm/no_padding";
        else if (mechstr.equals("AES/XTS/PKCS7Padding"))
            alg = "AES-XTS";
        else if (mechstr.equals("AES/CTR/PKCS7Padding"))
            alg = "AES-CTR";
        else if (mechstr.equals("SM4_XTS"))
            alg = "SM4-XTS";
        else if (mechstr.equals("SM4_CTR"))
            alg = "SM4-CTR";
        else if (mechstr.equals("SCB2_ECB"))
            alg = "SM1-ECB";
        else if (mechstr.equals("SCB2_CBC"))
            alg = "SM1-CBC";
        else if (mechstr.equals("SF33_ECB"))
            alg = "SSF33-ECB";
        else if (mechstr.equals("SF33_CBC")) {
            alg = "SSF33-CBC";
        }
        else {
            // Unmapped types throw before the suffix step, so alg is never null when it is tested
            // below.
            throw new PKIException("812method passed in parameter is empty", "unkown mech " + mech.getMechanismType() + "(in JSoftLib).");
        }

        // "/NO_PADDING" is added when the mechanism is unpadded or its name ends in NOPADDING, in
        // any case, unless the mapped name already ends in it. Example: "AES/CBC/NoPadding" becomes "AES-128-CBC/NO_PADDING".
        // "AES/CBC/PKCS7Padding" with isPad() false gives the same string.
        if (((!mech.isPad()) || (mechstr.toUpperCase().endsWith("NOPADDING"))) && (!alg.toUpperCase().endsWith("/NO_PADDING"))) {
            alg = alg + "/NO_PADDING";
        }
        return alg;
    }

    /**
     * Maps key-generation mechanisms by equals() against fixed Mechanisms constants rather than by
     * type string. SM4 is compared with Mechanisms.SM4 itself; any other mechanism throws.
     */
    public static String getJniGenKeyAlgo(Mechanism mech)
        throws PKIException
    {
        if (mech == null)
        {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        }
        if (Mechanisms.AES_KEY.equals(mech))
            return "AES-128-ECB";
        if (Mechanisms.DES3_KEY.equals(mech))
            return "DES-EDE3";
        if (Mechanisms.SM1_KEY.equals(mech))
            return "SM1-ECB";
        if (Mechanisms.SM4.equals(mech))
            return "SM4-ECB";
        if (Mechanisms.SF33_KEY.equals(mech)) {
            return "SSF33-ECB";
        }

        throw new PKIException("812method passed in parameter is empty", "unkown mech " + mech.getMechanismType() + "(in JSoftLib).");
    }

    /**
     * True only for the three SM2 signature type strings; a null mechanism or type throws instead
     * of returning false.
     */
    public static boolean isSM2(Mechanism mech)
        throws PKIException
    {
        if (mech == null)
        {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        }
        String mechstr = mech.getMechanismType();
        if (mechstr == null) {
            throw new PKIException("812method passed in parameter is empty", "change mech error(in JSoftLib).");
        }

        return (mechstr.equals("SM3withSM2Encryption")) || (mechstr.equals("SM3withSM2Encryption_RAW")) || (mechstr.equals("SM3HashWithSM2Encryption"));
    }

    /**
     * Converts a JKey to the byte form the native calls take, dispatching on its key type string;
     * a null key or an unknown type throws.
     */
    public static byte[] JKey2JniKey(JKey key)
        throws PKIException
    {
        if (key == null)
        {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        }
        if (key.getKeyType().equals("SM2_Public")) {
            try {
                // Any exception from the SM2 public-key conversion is replaced by a PKIException,
                // so the original cause is not attached.
                return Util.hardKey2SoftPubKey(key);
            } catch (Exception e) {
                throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
            }
        }
        // SM2 and RSA private keys are passed as their stored bytes with no parsing.
        if (key.getKeyType().equals("SM2_Private"))
            return key.getKey();
        if (key.getKeyType().equals("RSA_Private"))
            return key.getKey();
        if (key.getKeyType().equals("RSA_Public")) {
            // RSA public bytes are parsed as a DER sequence with at least two elements. For a
            // SubjectPublicKeyInfo, SEQUENCE {AlgorithmIdentifier, BIT STRING}, the bit string
            // contents are returned.
            ASN1Sequence seq = ASN1Sequence.getInstance(Parser.writeBytes2DERObj(key.getKey()));
            if (seq == null)
            {
                throw new PKIException("812method passed in parameter is empty", "invalid key(in JSoftLib).");
            }
            if (seq.size() < 2)
            {
                throw new PKIException("812method passed in parameter is empty", "invalid key(in JSoftLib).");
            }
            DERBitString bitstr;
            if ((seq.getObjectAt(1) instanceof DERBitString))
            {
                bitstr = DERBitString.getInstance(seq.getObjectAt(1));
                if (bitstr == null)
                {
                    throw new PKIException("812method passed in parameter is empty", "invalid key(in JSoftLib).");
                }
                return bitstr.getBytes();
            }
            // A sequence whose second element is not a bit string, e.g. an RSAPublicKey SEQUENCE
            // {modulus INTEGER, exponent INTEGER}, is returned unchanged.
            return key.getKey();
        }
        throw new PKIException("812method passed in parameter is empty", "unsupport JKey type(in JSoftLib).");
    }
}
