/*
 * Converts elliptic-curve keys and signatures between DER structures and raw or flat byte forms.
 * Raw x||y public coordinates are wrapped into a SubjectPublicKeyInfo tagged with a curve OID
 * chosen by name, and are unwrapped back to hex. Private scalars are wrapped into PKCS#8, while
 * PKCS#8 keys and simple EC private-key sequences are unpacked into a layout of an ASCII tag,
 * decimal length slots and hex fields. Raw r||s signatures become a DER SEQUENCE of two INTEGERs.
 * The static curve OIDs are the only shared state and are never reassigned here.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.pkcs.PrivateKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1Ext.sec.ECPrivateKeyStructure;
import cn.com.talvevo.ida.util.pki.asn1Ext.sec.SECNamedCurves;
import cn.com.talvevo.ida.util.pki.asn1Ext.sec.SECObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1Ext.teletrust.TeleTrusTObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ECParameters;
import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class ECDSAParser {
    /**
     * SM2 OID. It is the fallback for unmatched names in both by-name builders and for a null OID
     * in customData2SoftPublicKey.
     */
    private static DERObjectIdentifier sm2OID = new DERObjectIdentifier("1.2.156.10197.1.301");
    private static DERObjectIdentifier secp256r1OID = SECObjectIdentifiers.secp256r1;
    private static DERObjectIdentifier secp256k1OID = SECObjectIdentifiers.secp256k1;
    private static DERObjectIdentifier secp384r1OID = SECObjectIdentifiers.secp384r1;
    private static DERObjectIdentifier secp521r1OID = SECObjectIdentifiers.secp521r1;
    private static DERObjectIdentifier brainpoolP256r1OID = TeleTrusTObjectIdentifiers.brainpoolP256r1;
    private static DERObjectIdentifier brainpoolP384r1OID = TeleTrusTObjectIdentifiers.brainpoolP384r1;

  /**
   * The expected raw size is x||y: 64 bytes for the 256-bit curves and SM2, and 96 for secp384r1.
   * secp521r1 and the brainpool curves are passed on without a length check. Any name not listed
   * here, null included, is treated as SM2.
   */
  public static byte[] customData2SoftPublicKeybyKeyType(byte[] eccPublicKey, String keyType) throws PKIException {
    if ("secp256r1".equals(keyType)) {
      if (eccPublicKey.length != 64) {
        throw new PKIException("8137", "Key type is not right");
      }
      return customData2SoftPublicKey(eccPublicKey, secp256r1OID);
    } else if ("secp256k1".equals(keyType)) {
      if (eccPublicKey.length != 64) {
        throw new PKIException("8137", "Key type is not right");
      }
      return customData2SoftPublicKey(eccPublicKey, secp256k1OID);
    } else if ("secp384r1".equals(keyType)) {
      if (eccPublicKey.length != 96) {
        throw new PKIException("8137", "Key type is not right");
      }
      return customData2SoftPublicKey(eccPublicKey, secp384r1OID);
    } else if ("secp521r1".equals(keyType)) {
      return customData2SoftPublicKey(eccPublicKey, secp521r1OID);
    } else if ("brainpoolP256r1".equals(keyType)) {
      return customData2SoftPublicKey(eccPublicKey, brainpoolP256r1OID);
    } else if ("brainpoolP384r1".equals(keyType)) {
      return customData2SoftPublicKey(eccPublicKey, brainpoolP384r1OID);
    } else if ("ED25519".equals(keyType)) {
      // ED25519 input of exactly 35 bytes is handed to EDDSAParser rather than being wrapped here.
      if (eccPublicKey.length != 35) {
        throw new PKIException("8137", "Key type is not right");
      }
      return EDDSAParser.createED25519PubKey(eccPublicKey);
    } else {
      if (eccPublicKey.length != 64) {
        throw new PKIException("8137", "Key type is not right");
      }
      return customData2SoftPublicKey(eccPublicKey, sm2OID);
    }
  }

    public static byte[] customData2SoftPublicKey(byte[] eccPublicKey, DERObjectIdentifier objectIdentifier) throws PKIException {
    // Prepends 0x04, the uncompressed-point marker, so a 64-byte x||y becomes a 65-byte bit
    // string. The curve OID goes into the algorithm parameters.
    byte[] pubKey = new byte[eccPublicKey.length + 1];
    pubKey[0] = 4;
    System.arraycopy(eccPublicKey, 0, pubKey, 1, eccPublicKey.length);
    DERObjectIdentifier identifier = objectIdentifier == null ? sm2OID : objectIdentifier;
    AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, identifier);
    SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(algorithmIdentifier, pubKey);
    byte[] publicKey = info.getDEREncoded();
    return publicKey;
  }

  /**
   * Only the three secp names are mapped. Every other name, including secp521r1 and the brainpool
   * curves, gets the SM2 OID.
   */
  public static byte[] customData2SoftSECPPrivateKeybyKeyType(BigInteger d, String keyType) {
    if ("secp256r1".equals(keyType)) {
      return customData2SoftSECPPrivateKey(d, secp256r1OID);
    } else if ("secp256k1".equals(keyType)) {
      return customData2SoftSECPPrivateKey(d, secp256k1OID);
    } else if ("secp384r1".equals(keyType)) {
      return customData2SoftSECPPrivateKey(d, secp384r1OID);
    } else {
      return customData2SoftSECPPrivateKey(d, sm2OID);
    }
  }

    public static byte[] customData2SoftSECPPrivateKey(BigInteger d, DERObjectIdentifier objectIdentifier) {

    // PKCS#8 form: id_ecPublicKey with the curve OID as its parameters, and the EC private key
    // structure built from d as the private key.
    AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, objectIdentifier);
    PrivateKeyInfo info = new PrivateKeyInfo(algorithmIdentifier, new ECPrivateKeyStructure(d).getDERObject());
    return info.getDEREncoded();
  }

  /**
   * Inverse of customData2SoftPublicKey. The first byte of the bit string, which is the 0x04 that
   * method adds, is dropped and the rest is hex-encoded, so a 65-byte point yields 128 hex bytes.
   */
  public static byte[] softKey2HardCustomKey(byte[] softKey) throws PKIException {

    byte[] pubKey = null;

    ByteArrayInputStream bis = new ByteArrayInputStream(softKey);
    ASN1InputStream dis = new ASN1InputStream(bis);
    DERObject derObj;
    try {
      derObj = dis.readObject();
    } catch (Exception ex) {
      throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
    } finally {
      try {
        dis.close();
      } catch (IOException ex) {
      }
    }
    SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) derObj);
    byte[] pubKeyData = spki.getPublicKeyData().getBytes();

    byte[] pubKeyDataResult = new byte[pubKeyData.length - 1];
    System.arraycopy(pubKeyData, 1, pubKeyDataResult, 0, pubKeyDataResult.length);

    pubKey = Hex.encode(pubKeyDataResult);
    return pubKey;
  }

  public static byte[] customData2SoftSignData(byte[] hardSignData) throws PKIException {
    // Input is r||s in equal halves. For example, 64 bytes give r from bytes 0-31 and s from bytes
    // 32-63. With an odd length, the last byte is not used.
    int signDataLen = hardSignData.length / 2;

    byte[] b_r = new byte[signDataLen];
    byte[] b_s = new byte[signDataLen];

    System.arraycopy(hardSignData, 0, b_r, 0, signDataLen);
    System.arraycopy(hardSignData, signDataLen, b_s, 0, signDataLen);

    // r 和 s 为无符号大端整数
    BigInteger r = new BigInteger(1, b_r);
    BigInteger s = new BigInteger(1, b_s);

    DERInteger d_r = new DERInteger(r);
    DERInteger d_s = new DERInteger(s);

    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(d_r);
    v.add(d_s);
    // SEQUENCE { INTEGER r, INTEGER s }, the DER shape of an ECDSA signature.
    DERObject sign = new DERSequence(v);

    return sign.getDEREncoded();

  }

  /**
   * Builds SEQUENCE { INTEGER 1, OCTET STRING ecValue, BIT STRING EcPoint }, where the OCTET
   * STRING is present only when ecValue is non-null. This two- or three-element form is what
   * sm2_softKey2HardCustomKey reads back.
   */
  public static byte[] customData2SoftECPrivKey(byte[] EcPoint, byte[] ecValue) throws PKIException {

    byte[] key;

    DERBitString pubkey = new DERBitString(EcPoint);
    DERInteger version = new DERInteger(1);
    DERSequence derseq;
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(version);
    if (ecValue != null) {
      v.add(new DEROctetString(ecValue));
    }
    v.add(pubkey);
    derseq = new DERSequence(v);
    key = derseq.getDEREncoded();
    return key;
  }

  public static byte[] sm2_softKey2HardCustomKey(byte[] softKey) throws PKIException {

    byte[] key = null;
    ByteArrayInputStream bis = new ByteArrayInputStream(softKey);
    ASN1InputStream dis = new ASN1InputStream(bis);
    DERObject derObj;
    try {
      derObj = dis.readObject();
    } catch (Exception ex) {
      throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
    } finally {
      try {
        dis.close();
      } catch (IOException ex) {
      }
    }
    ASN1Sequence asn1 = DERSequence.getInstance(derObj);
    int size = asn1.size();
    byte[] derecpoint;
    byte[] derprvkey = null;
    // Two elements means only version and point, with no private value. Otherwise index 1 is the
    // private value and index 2 is the point, matching customData2SoftECPrivKey.
    if (2 == size) {
      derecpoint = ((DERBitString) asn1.getObjectAt(1)).getBytes();
    } else {
      derprvkey = ((DEROctetString) asn1.getObjectAt(1)).getOctets();
      derecpoint = ((DERBitString) asn1.getObjectAt(2)).getBytes();
    }

    derecpoint = Hex.encode(derecpoint);
    if (derprvkey != null) {
      derprvkey = Hex.encode(derprvkey);
    }

    // Tag "2" layout: the tag at byte 0 and a five-byte slot at byte 2 holding the private-value
    // hex length as decimal digits. The private hex starts at 7, followed by the point's length
    // slot and then the point hex. For example, a 32-byte value and a 65-byte point give 64 and
    // 130 hex bytes, for a 206-byte result.
    if (derprvkey != null) {
      key = new byte[derprvkey.length + 12 + derecpoint.length];
      System.arraycopy("2".getBytes(), 0, key, 0, "2".getBytes().length);

      byte[] derprvkeyLen = Integer.toString(derprvkey.length).getBytes();
      byte[] derecpointLen = Integer.toString(derecpoint.length).getBytes();

      System.arraycopy(derprvkeyLen, 0, key, 2, derprvkeyLen.length);
      System.arraycopy(derprvkey, 0, key, 7, derprvkey.length);
      System.arraycopy(derecpointLen, 0, key, derprvkey.length + 7, derecpointLen.length);
      System.arraycopy(derecpoint, 0, key, derprvkey.length + 12, derecpoint.length);
    } else {
      // Tag "1" holds only the point: its length slot at byte 2 and its hex from byte 7. The array
      // is sized with 12 extra bytes, so it ends with five zero bytes.
      key = new byte[derecpoint.length + 12];
      System.arraycopy("1".getBytes(), 0, key, 0, "1".getBytes().length);

      byte[] derecpointLen = Integer.toString(derecpoint.length).getBytes();

      System.arraycopy(derecpointLen, 0, key, 2, derecpointLen.length);
      System.arraycopy(derecpoint, 0, key, 7, derecpoint.length);
    }

    return key;
  }

  /**
   * 将P8私钥转为硬件密钥结构：私钥值转为32或48字节，公钥点由私钥计算得到.
   */
  public static byte[] convertECDSAPriKey2HardKey(byte[] priKey) throws PKIException {
    ASN1InputStream dis;
    byte[] key = null;
    byte[] privateKey;
    String secpType;
    BigInteger d;
    byte[] publicKey;

    dis = new ASN1InputStream(priKey);
      DERObject derObj;
      try {
        derObj = dis.readObject();
      } catch (Exception ex) {
        throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
      } finally {
        try {
          dis.close();
        } catch (IOException ex) {
        }
      }
      PrivateKeyInfo info = new PrivateKeyInfo((ASN1Sequence) derObj);

    ECPrivateKeyStructure eckey = new ECPrivateKeyStructure((ASN1Sequence) info.getPrivateKey());

    d = eckey.getKey();

    // The curve is taken from the OID in the algorithm parameters. Only secp256r1, secp256k1 and
    // secp384r1 are accepted; anything else raises PKIException.
    DERObjectIdentifier type = (DERObjectIdentifier) info.getAlgorithmId().getParameters();
    if (SECObjectIdentifiers.secp256r1.getId().equals(type.getId())) {
      secpType = "secp256r1";
      privateKey = Util.byteconvert32(d);
    } else if (SECObjectIdentifiers.secp256k1.getId().equals(type.getId())) {
      secpType = "secp256k1";
      privateKey = Util.byteconvert32(d);
    } else if (SECObjectIdentifiers.secp384r1.getId().equals(type.getId())) {
      secpType = "secp384r1";
      privateKey = Util.byteconvert48(d);
    } else {
      throw new PKIException("8137", "Key type is not legal");
    }

    X9ECParameters params = SECNamedCurves.getByName(secpType);

    // The public point is recomputed as G·d and encoded uncompressed as 0x04||x||y. The hex below
    // therefore skips its first byte: 65 bytes on a 256-bit curve give 128 hex bytes.
    publicKey = params.getG().multiply(d).getEncoded(false);

    byte[] derecpoint = Hex.encode(publicKey, 1, publicKey.length - 1);
    byte[] derprvkey = Hex.encode(privateKey);
    // Same tag "2" layout as sm2_softKey2HardCustomKey. For secp256r1 that comes to 64 + 12 + 128
    // = 204 bytes.
    key = new byte[derprvkey.length + 12 + derecpoint.length];
    System.arraycopy("2".getBytes(), 0, key, 0, "2".getBytes().length);

    byte[] derprvkeyLen = Integer.toString(derprvkey.length).getBytes();
    byte[] derecpointLen = Integer.toString(derecpoint.length).getBytes();

    System.arraycopy(derprvkeyLen, 0, key, 2, derprvkeyLen.length);
    System.arraycopy(derprvkey, 0, key, 7, derprvkey.length);
    System.arraycopy(derecpointLen, 0, key, derprvkey.length + 7, derecpointLen.length);
    System.arraycopy(derecpoint, 0, key, derprvkey.length + 12, derecpoint.length);

    return key;
  }

  /**
   * 从P8私钥中获取私钥值(BigInteger型)
   */
  public static BigInteger convertECDSAPriKey2BigInteger(JKey priKey) throws PKIException {
    ASN1InputStream dis;
    BigInteger d;

    dis = new ASN1InputStream(priKey.getKey());
      DERObject derObj;
      try {
        derObj = dis.readObject();
      } catch (Exception ex) {
        throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
      } finally {
        try {
          dis.close();
        } catch (IOException ex) {
        }
      }
      // Parsed the same way as in convertECDSAPriKey2HardKey, except that the curve OID is not
      // checked here, so d is returned whatever the curve.
      PrivateKeyInfo info = new PrivateKeyInfo((ASN1Sequence) derObj);

    ECPrivateKeyStructure eckey = new ECPrivateKeyStructure((ASN1Sequence) info.getPrivateKey());

    d = eckey.getKey();
    return d;
  }

  public static String getECDSAPriKeyType(JKey priKey) throws PKIException {
    String type;
    // The curve is read from the DER key bytes when they exist. The name stored on the JKey is
    // used only when those bytes are null. Either way, only the three secp names map to a type
    // string, and anything else throws.
    if (priKey.getKey() != null) {
      type = Parser.getPrivateType(priKey.getKey());
    } else {
      type = priKey.getEcdsaType();
    }

    if ("secp256r1".equals(type)) {
      return "ECDSA_secp256r1_der";
    } else if ("secp256k1".equals(type)) {
      return "ECDSA_secp256k1_der";
    } else if ("secp384r1".equals(type)) {
      return "ECDSA_secp384r1_der";
    } else {
      throw new PKIException("8137", "Key type is not legal");
    }

  }

  public static String getECDSAPubKeyType(JKey pubKey) throws PKIException {
    // Unlike getECDSAPriKeyType, this always reads the DER key bytes and never falls back to a
    // stored name.
    String type = Parser.getPublicKeyType(pubKey.getKey());
    if ("secp256r1".equals(type)) {
      return "ECDSA_secp256r1_der";
    } else if ("secp256k1".equals(type)) {
      return "ECDSA_secp256k1_der";
    } else if ("secp384r1".equals(type)) {
      return "ECDSA_secp384r1_der";
    } else {
      throw new PKIException("8137", "Key type is not legal");
    }
  }

  /**
   * 从公钥中获取公钥数据（BIT STRING 的内容）
   */
  public static byte[] convertECDSAPubKey2Bytes(JKey pubKey) throws PKIException {
    ASN1InputStream dis;
    byte[] pubKeyData;

    // 解析bit string

    dis = new ASN1InputStream(pubKey.getKey());
      DERObject derObj;
      try {
        derObj = dis.readObject();
      } catch (Exception ex) {
        throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
      } finally {
        try {
          dis.close();
        } catch (IOException ex) {
        }
      }
      SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) derObj);
      // Returns the bit string contents unchanged. It keeps the first byte that
      // softKey2HardCustomKey drops and applies no hex encoding.
      pubKeyData = spki.getPublicKeyData().getBytes();

    return pubKeyData;
  }

}
