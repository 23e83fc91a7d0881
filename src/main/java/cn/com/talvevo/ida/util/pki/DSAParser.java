/*
 * Converts DSA public keys between a DER SubjectPublicKeyInfo and a flat byte layout made of
 * hex-encoded fields, each preceded by its decimal length. softKey2HardCustomKey parses the DER
 * key, reads P, Q and G from the algorithm parameters along with the public key bits, and packs
 * them into that layout. customData2SoftPublicKey builds the DER structure from raw P, Q and G
 * arrays and key bytes. Neither method keeps state.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.DSAParameter;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

public class DSAParser {

  /**
   * Result layout by offset: ASCII "4" at byte 0 and a zero byte at 1. Then, for P, Q, G and the
   * public key in turn, comes a five-byte slot holding the hex length as decimal digits, followed
   * by the hex text. Unused slot bytes stay zero. Example: a 128-byte P becomes 256 hex bytes, so
   * "256" fills bytes 2-4 and P's hex starts at byte 7.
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
    }
    SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) derObj);
    byte[] pubParams = spki.getAlgorithmId().getParameters().getDERObject().getDEREncoded();// 公钥算法参数（pqg)
    byte[] pubKeyData = spki.getPublicKeyData().getBytes();// 公钥数据

    // The parameters' DER is parsed a second time so it can be read as a P, Q, G sequence.
    bis = new ByteArrayInputStream(pubParams);
    dis = new ASN1InputStream(bis);
    try {
      derObj = dis.readObject();
    } catch (Exception ex) {
      throw new PKIException("8137", "Constructing a DER object with a byte failed", ex);
    }
    DSAParameter dsaParams = new DSAParameter((ASN1Sequence) derObj);
    byte[] P = dsaParams.getP().toByteArray();
    byte[] Q = dsaParams.getQ().toByteArray();
    byte[] G = dsaParams.getG().toByteArray();

    byte[] P1;
    // toByteArray adds a leading zero sign byte when the top bit of the value is set. That byte is
    // dropped so the hex holds only the magnitude; for example, a 129-byte array that starts with
    // 0x00 becomes 128 bytes. Q and G are handled the same way below.
    if (P[0] == 0) {
      byte P11[] = new byte[P.length - 1];
      P11[0] = 0;
      System.arraycopy(P, 1, P11, 0, P.length - 1);
      P1 = Hex.encode(P11);
    } else {
      P1 = Hex.encode(P);
    }

    byte[] Q1;
    if (Q[0] == 0) {
      byte Q11[] = new byte[Q.length - 1];
      Q11[0] = 0;
      System.arraycopy(Q, 1, Q11, 0, Q.length - 1);
      Q1 = Hex.encode(Q11);
    } else {
      Q1 = Hex.encode(Q);
    }
    byte[] G1;
    if (G[0] == 0) {
      byte G11[] = new byte[G.length - 1];
      G11[0] = 0;
      System.arraycopy(G, 1, G11, 0, G.length - 1);
      G1 = Hex.encode(G11);
    } else {
      G1 = Hex.encode(G);
    }

    byte[] pubKeyData1 = Hex.encode(pubKeyData);

    // The 22 fixed bytes are the two-byte tag slot plus four five-byte length slots.
    pubKey = new byte[P1.length + 22 + Q1.length + G1.length + pubKeyData1.length];
    System.arraycopy("4".getBytes(), 0, pubKey, 0, "4".getBytes().length);

    byte[] PLen = Integer.toString(P1.length).getBytes();
    byte[] QLen = Integer.toString(Q1.length).getBytes();
    byte[] GLen = Integer.toString(G1.length).getBytes();
    byte[] pubKeyDataLen = Integer.toString(pubKeyData1.length).getBytes();

    System.arraycopy(PLen, 0, pubKey, 2, PLen.length);
    System.arraycopy(P1, 0, pubKey, 7, P1.length);
    System.arraycopy(QLen, 0, pubKey, P1.length + 7, QLen.length);
    System.arraycopy(Q1, 0, pubKey, P1.length + 12, Q1.length);
    System.arraycopy(GLen, 0, pubKey, P1.length + 12 + Q1.length, GLen.length);
    System.arraycopy(G1, 0, pubKey, P1.length + 17 + Q1.length, G1.length);
    System.arraycopy(pubKeyDataLen, 0, pubKey, P1.length + 17 + Q1.length + G1.length, pubKeyDataLen.length);
    System.arraycopy(pubKeyData1, 0, pubKey, P1.length + 22 + Q1.length + G1.length, pubKeyData1.length);

    return pubKey;
  }

  public static byte[] customData2SoftPublicKey(byte[] DSA_P, byte[] DSA_Q, byte[] DSA_G, byte[] softKey)
          throws PKIException {

    BigInteger b_DSA_P;
    // With its top bit set, the array would be read by BigInteger as negative, so a zero byte is
    // prepended. For example, 0x80 0x01 becomes 0x00 0x80 0x01, which is 32769 rather than a
    // negative number. Q and G follow the same rule.
    if (DSA_P[0] < 0) {
      byte P[] = new byte[DSA_P.length + 1];
      P[0] = 0;
      System.arraycopy(DSA_P, 0, P, 1, DSA_P.length);
      b_DSA_P = new BigInteger(P);
    } else {
      b_DSA_P = new BigInteger(DSA_P);
    }

    BigInteger b_DSA_Q;
    if (DSA_Q[0] < 0) {
      byte Q[] = new byte[DSA_Q.length + 1];
      Q[0] = 0;
      System.arraycopy(DSA_Q, 0, Q, 1, DSA_Q.length);
      b_DSA_Q = new BigInteger(Q);
    } else {
      b_DSA_Q = new BigInteger(DSA_Q);
    }

    BigInteger b_DSA_G;
    if (DSA_G[0] < 0) {
      byte G[] = new byte[DSA_G.length + 1];
      G[0] = 0;
      System.arraycopy(DSA_G, 0, G, 1, DSA_G.length);
      b_DSA_G = new BigInteger(G);

    } else {
      b_DSA_G = new BigInteger(DSA_G);
    }

    DSAParameterSpec dsaSpec = new DSAParameterSpec(b_DSA_P, b_DSA_Q, b_DSA_G);

    // softKey is used unchanged as the bit string contents, under id_dsa with the P, Q, G
    // parameters.
    SubjectPublicKeyInfo DSAPubkey = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
            new DSAParameter(dsaSpec.getP(), dsaSpec.getQ(), dsaSpec.getG()).getDERObject()), softKey);
    return DSAPubkey.getDEREncoded();

  }

  public static void main(String[] args) {

  }

}
