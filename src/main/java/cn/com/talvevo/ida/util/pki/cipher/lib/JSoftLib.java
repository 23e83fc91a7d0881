/*
 * Performs cryptographic operations entirely in software: digests, MACs, signatures, encryption,
 * key generation and key wrapping, chosen by the mechanism type string of each Mechanism. SM2, SM3
 * and SM4 run on the library's own softsm classes, and the ECDSA curve names use Bouncy Castle's
 * low-level ECDSASigner. The other algorithms go through JCA/JCE objects from the Jit* factories
 * with the "BC" provider. Most operations have a byte-array overload and an InputStream overload.
 * The Init/Update/Final methods keep their running state (SM3 digest, Signature, MessageDigest,
 * SM4 context or Cipher) in a JHandle, so each handle must see one Init, then any number of
 * Updates, then one Final. Most failures are wrapped in a PKIException with a numeric code for
 * each family of operations.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.cloud.util.deriveKey.DeriveKeyParam;
import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.ECDSAParser;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERNull;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DEROutputStream;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.DigestInfo;
import cn.com.talvevo.ida.util.pki.asn1Ext.sec.SECNamedCurves;
import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ECParameters;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.CCMParam;
import cn.com.talvevo.ida.util.pki.cipher.param.EnvkeyParam;
import cn.com.talvevo.ida.util.pki.cipher.param.OAEPParam;
import cn.com.talvevo.ida.util.pki.cipher.param.PBEParam;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Cipher;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2Result;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3Digest;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3HMAC;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM4;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Sm4_Context;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.jce.JitCipher;
import cn.com.talvevo.ida.util.pki.jce.JitKeyGenerator;
import cn.com.talvevo.ida.util.pki.jce.JitKeyPairGenerator;
import cn.com.talvevo.ida.util.pki.jce.JitMac;
import cn.com.talvevo.ida.util.pki.jce.JitMessageDigest;
import cn.com.talvevo.ida.util.pki.jce.JitSignature;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;
import cn.com.talvevo.ida.util.pki.util.FidoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.jcajce.spec.AEADParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The instance holds no key material between calls. Its only state is the config object and the
 * tag name; per-operation state lives in Mechanism arguments and JHandle objects.
 */
public class JSoftLib implements Session {
	/**
	 * Provider name passed to each Jit* factory lookup in this class; "BC" names the Bouncy Castle
	 * provider.
	 */
	public static final String PROVIDER = "BC";
	/**
	 * Fixed prefixes, decoded once from Base64. When hash signing is enabled, sign and verifySign
	 * put them in front of a bare RSA hash whose length matches the digest: 20 bytes for SHA1_RSA,
	 * and 28, 32, 48 or 64 bytes for the SHA-224 to SHA-512 mechanisms.
	 */
	private static byte[] sha1Head = Base64.decode("MCEwCQYFKw4DAhoFAAQU");
	private static byte[] sha224Head = Base64
			.decode("MC0wDQYJYIZIAWUDBAIEBQAEHA==");
	private static byte[] sha256Head = Base64
			.decode("MDEwDQYJYIZIAWUDBAIBBQAEIA==");
	private static byte[] sha384Head = Base64
			.decode("MEEwDQYJYIZIAWUDBAICBQAEMA==");
	private static byte[] sha512Head = Base64
			.decode("MFEwDQYJYIZIAWUDBAIDBQAEQA==");

	/**
	 * Set through setCfgTag and returned by getCfgTag; no operation in this class reads it.
	 */
	private PKIToolConfig CfgTag = null;
	/**
	 * Name returned by getCfgTagName; it is protected so a subclass can change it.
	 */
	protected String tag = "JSOFT_LIB";

	/**
	 * Hashes a whole array. SM3 and SM3_RAW are computed by SM3Digest and always give 32 bytes.
	 * Every other type goes to a MessageDigest from the BC provider.
	 */
	public byte[] digest(Mechanism mechanism, byte[] sourceData)
			throws PKIException {
		String mType = mechanism.getMechanismType();
		// The SM3 names pass even when the mechanism is not flagged as digestable, because they
		// are computed locally below rather than by the provider.
		if (!mechanism.isDigestabled()&&!mType.equals("SM3")&&!mType.equals("SM3_RAW")) {
			throw new PKIException("8122", "Digest operation failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}
	
		if (mType.equals("SM3")||mType.equals("SM3_RAW")) {
			SM3Digest sm3 = new SM3Digest();
			byte[] md1 = new byte[32];
			// For SM2-style hashing, the SM2 public key arrives as the mechanism param. Its Z
			// value, built from the user id and the key point, is hashed before the data, giving
			// SM3(Z || data). verifySign relies on this to rebuild the value that sign gets from
			// getDigforSign.
			if(mechanism.isSmSignWithZ()&&mechanism.getParam()!=null&&mechanism.getParam() instanceof JKey){
				JKey key =  (JKey) mechanism.getParam();
				SM2 sm2 = SM2.Instance();
				try {
					byte[] eccsfpubk;
					// SM3_RAW keys already hold an encoded curve point. Other keys are first
					// converted from the hardware layout by Util.hardKey2SoftPubKey.
					if(mType.equals("SM3_RAW")){
						eccsfpubk   =  key.getKey();
					}else{
						eccsfpubk   =   Util.hardKey2SoftPubKey(key);
					}

					// decodePoint throws on bytes that are not a point on the SM2 curve, and the
					// catch turns that into an 8122 error.
					ECPoint softpub  =   sm2.ecc_curve.decodePoint(eccsfpubk);
					byte[] z = sm2.Sm2GetZ(mechanism.getUserId(), softpub);
					sm3.BlockUpdate(z, 0, z.length);
				} catch (Exception e) {
					throw new PKIException("8122", "Digest operation failed", e);
				}
			}
			
			sm3.BlockUpdate(sourceData, 0, sourceData.length);
			sm3.doFinal(md1, 0);
			return md1;
		}
		try {

			// Any other mechanism type is used directly as the JCA algorithm name, so the BC
			// provider must know it; a failed lookup surfaces as 8122.
			MessageDigest m = JitMessageDigest.getInstance(mType,
					PROVIDER);
			m.update(sourceData);
			byte[] digest = m.digest();
			return digest;
		} catch (Exception ex) {
			throw new PKIException("8122", "Digest operation failed", ex);
		}
	}

	/**
	 * HMac-SM3 is computed with the local SM3HMAC. Any other MAC name is looked up in the BC
	 * provider, and an IV is supplied only when the mechanism param is a CBCParam.
	 */
	public byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData)
			throws PKIException {
		if (!mechanism.isMac()) {
			throw new PKIException("8123", "MAC operation failed "
					+ "This operation does not support this type of mechanism "
					+ mechanism.getMechanismType());
		}

		byte[] macData ;
		if ("HMac-SM3".equals(mechanism.getMechanismType())) {
			SM3HMAC sm3Mac = new SM3HMAC();
			sm3Mac.init(key.getKey());
			sm3Mac.update(sourceData);
			// The output size is taken from SM3HMAC rather than written as a fixed number, so the
			// array always matches the MAC the object produces.
			macData = new byte[sm3Mac.getMacSize()];
			sm3Mac.doFinal(macData, 0);
			return macData;
		}
		try {
			Mac mac = JitMac.getInstance(mechanism.getMechanismType(),
					PROVIDER);
			if(mechanism.getParam()!=null&&mechanism.getParam() instanceof CBCParam){
				CBCParam cbcParam = (CBCParam) mechanism.getParam();
				IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
				mac.init(Parser.convertSecretKey(key),iv);
			}else{
				mac.init(Parser.convertSecretKey(key)); 
			}
				
			mac.update(sourceData);
			macData = mac.doFinal();
			return macData;
		} catch (Exception ex) {
			throw new PKIException("8123", "MAC operation failed", ex);
		}
	}

	/**
	 * Recomputes the MAC with mac() and compares it with the given value. An unsupported mechanism
	 * raised inside mac() arrives as the cause of an 8124 error, not as a bare 8123.
	 */
	public boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData,
			byte[] macData) throws PKIException {

		try {
			byte[] tmp = mac(mechanism, key, sourceData);
			return Parser.isEqualArray(tmp, macData);
		} catch (Exception ex) {
			throw new PKIException("8124", "Verify MAC operation failed", ex);
		}
	}

	/**
	 * Signs a whole array. The path depends on the mechanism type: raw PKCS#1 RSA encryption, SM2
	 * with DER or RAW output, the six ECDSA curve names, RSA over a caller-supplied hash, or a JCA
	 * Signature for everything else.
	 */
	public byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData)
			throws PKIException {
		if (!mechanism.isSignabled()) {
			throw new PKIException("8125", "signature operation failed "
					+ "This operation does not support this type of mechanism "
					+ mechanism.getMechanismType());
		}
		// Works on a private copy of the input. Later steps read or replace this copy, and the
		// caller's array is never handed on.
		byte[] sourceDataTmp = new byte[sourceData.length];
		System.arraycopy(sourceData, 0, sourceDataTmp, 0, sourceData.length);
		byte[] signData ;
		String mType = mechanism.getMechanismType();
		// For this type the signature is simply the data encrypted with the private key under
		// RSA/ECB/PKCS1PADDING. verifySign undoes it by decrypting with the public key and
		// comparing the bytes.
		if (mType.equals("RSA/ECB/PKCS1PADDING")){
			try {
				return doCipher(mechanism,prvKey,true,sourceDataTmp);
			}catch(Exception ex){
				throw new PKIException("8125", "signature operation failed", ex);
			}
		}
		if (mType.equals("SM3withSM2Encryption")||mType.equals("SM3withSM2Encryption_RAW")) {
			SM2 sm2 = SM2.Instance();
			try {
				// The SM2 private scalar d is recovered from the key, and the matching public
				// point is derived as G·d, because both Z and Sm2Sign need the public key.
				BigInteger sftd   =   Util.hardKey2SoftPrivKey(prvKey);
				ECPoint softpub  =   sm2.ecc_point_g.multiply(sftd);
				byte[] md;
				// With isVerifyHash, the caller passes the 32-byte SM3 value itself, and any other
				// length is rejected with PK30E0300. Otherwise the hash is SM3 over Z followed by
				// the data, or over the data alone when isSmSignWithZ is false.
				if(mechanism.isVerifyHash()){
					if(sourceDataTmp.length!=32){
						throw new PKIException(PKI30ExceptionMessage.PK30E0300);
					}
					md = sourceDataTmp;
				}else{
					md = this.getDigforSign(sourceDataTmp, softpub, mechanism.getUserId(),mechanism.isSmSignWithZ());
				}
			
				SM2Result sm2Ret = new SM2Result();
				sm2.Sm2Sign(md, sftd, softpub, sm2Ret);
				// RAW output is packed by FidoUtil.convertSECP according to the mechanism. The
				// plain type uses the library's hardware signature encoding from
				// Util.soft2HardSignData.
				if(mType.equals("SM3withSM2Encryption_RAW")){
					signData=FidoUtil.convertSECP(sm2Ret.r, sm2Ret.s,mechanism);
				}else{
					signData=Util.soft2HardSignData(sm2Ret.r, sm2Ret.s);
				}

			} catch (Exception e) {
				throw new PKIException("8125", "signature operation failed", e);
			}
		} else if ("ECDSA_secp384r1_raw".equals(mType) || "ECDSA_secp384r1_der".equals(mType)
				|| "ECDSA_secp256r1_raw".equals(mType) || "ECDSA_secp256r1_der".equals(mType)
				|| "ECDSA_secp256k1_raw".equals(mType) || "ECDSA_secp256k1_der".equals(mType)
		) {

			try {
				// The hash algorithm comes from getSignType. If it names a digestable mechanism,
				// the data is hashed first; otherwise the input is signed as given, so callers may
				// pass a precomputed hash.
				Mechanism digestMech = new Mechanism(mechanism.getSignType());
				if(digestMech.isDigestabled()){
					sourceDataTmp = this.digest(digestMech, sourceDataTmp);
				}
				// getNativeMechanismType must yield a SEC curve name known to SECNamedCurves. The
				// domain parameters are rebuilt from that name on every call.
				X9ECParameters params = SECNamedCurves.getByName(mechanism.getNativeMechanismType());
				ECDomainParameters ecParams = new ECDomainParameters(params.getCurve(),
						params.getG(), params.getN(), params.getH());
				ECDSASigner signer = new ECDSASigner();
				ECPrivateKeyParameters privKey = new ECPrivateKeyParameters(ECDSAParser.convertECDSAPriKey2BigInteger(prvKey), ecParams);
				signer.init(true,privKey);
				BigInteger[] sigs = signer.generateSignature(sourceDataTmp);
				BigInteger r = sigs[0];
				BigInteger s = sigs[1];
				// FidoUtil.convertSECP packs r and s into the raw or DER form named by the
				// mechanism.
				signData = FidoUtil.convertSECP(r,s,mechanism);
			} catch (Exception e) {
				throw new PKIException("8125", "signature operation failed", e);
			}
		} else {
			// Hash-sign mode treats the input as a finished hash. If its length matches the
			// mechanism's digest, the fixed prefix is put in front; with any other length the
			// bytes are encrypted unchanged.
			if (mechanism.isEnableHashSign()) {

				if (mechanism.equals(Mechanisms.SHA1_RSA)
						&& (sourceDataTmp.length == 20)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha1Head.length];
					System.arraycopy(JSoftLib.sha1Head, 0, tmp, 0,
							JSoftLib.sha1Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha1Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				} else if (mechanism.equals(Mechanisms.SHA224_RSA)
						&& (sourceDataTmp.length == 28)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha224Head.length];
					System.arraycopy(JSoftLib.sha224Head, 0, tmp, 0,
							JSoftLib.sha224Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha224Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				} else if (mechanism.equals(Mechanisms.SHA256_RSA)
						&& (sourceDataTmp.length == 32)) {
					// Example for SHA256_RSA: a 32-byte hash becomes the prefix followed by those
					// 32 bytes, and the whole block is then PKCS#1-encrypted with the private key
					// below.
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha256Head.length];
					System.arraycopy(JSoftLib.sha256Head, 0, tmp, 0,
							JSoftLib.sha256Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha256Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				} else if (mechanism.equals(Mechanisms.SHA384_RSA)
						&& (sourceDataTmp.length == 48)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha384Head.length];
					System.arraycopy(JSoftLib.sha384Head, 0, tmp, 0,
							JSoftLib.sha384Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha384Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				} else if (mechanism.equals(Mechanisms.SHA512_RSA)
						&& (sourceDataTmp.length == 64)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha512Head.length];
					System.arraycopy(JSoftLib.sha512Head, 0, tmp, 0,
							JSoftLib.sha512Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha512Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				}
				// Encrypting with the private key under PKCS#1 padding produces the signature;
				// encrypt() routes this type to doCipher.
				signData = this.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
						prvKey, sourceDataTmp);

			} else {

				try {
					Signature signature = JitSignature.getInstance(
							mechanism.getNativeMechanismType(), PROVIDER);
					// PSS is fixed to SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field
					// 1. verifySign sets the same values, and the two must agree for verification
					// to pass.
					if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSA/PSS_der".equals(mType)){//RSA
						signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
					}
					signature.initSign(Parser.convertPrivateKey(prvKey));
					signature.update(sourceDataTmp);
					signData = signature.sign();
					// For the FIDO RSA variants, FidoUtil.convertRSA re-encodes the provider's
					// signature. verifySign reverses this with deConvertRSA before it verifies.
					if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSA/PSS_der".equals(mType) || "SHA256withRSAEncryption_raw".equals(mType) || "SHA256withRSAEncryption_der".equals(mType)){//RSA
						signData = FidoUtil.convertRSA(signData,mechanism);
					}
				} catch (Exception ex) {
					throw new PKIException("8125", "signature operation failed",
							ex);
				}
			}
		}
		return signData;
	}

	/**
	 * Mirror of sign: each branch rebuilds what sign produced and checks it. It returns false on a
	 * mismatch and throws (8126, or 8125 in the PKCS#1 branch) when the data cannot be processed.
	 */
	public boolean verifySign(Mechanism mechanism, JKey pubKey,
			byte[] sourceData, byte[] signData) throws PKIException {
		if (!mechanism.isSignabled()) {
			throw new PKIException("8126",
					"Verify signature failed operation "
							+ "This operation does not support this type of mechanism "
							+ mechanism.getMechanismType());
		}
		byte[] sourceDataTmp = new byte[sourceData.length];
		System.arraycopy(sourceData, 0, sourceDataTmp, 0, sourceData.length);
		String mType = mechanism.getMechanismType();
		if (mType.equals("RSA/ECB/PKCS1PADDING")){
			try {
				// The signature is decrypted with the public key, and the result must equal the
				// original data byte for byte.
				byte[] decData =doCipher(mechanism, pubKey, false,signData);
				return Arrays.equals(decData,sourceDataTmp);
			}catch(Exception ex){
				throw new PKIException("8125", "signature operation failed", ex);
			}
		}
		if (mType.equals("SM3withSM2Encryption")||mType.equals("SM3withSM2Encryption_RAW")) {
			try {
				SM2 sm2 = SM2.Instance();
				byte[] eccsfpubk;	
				// RAW keys already hold an encoded point; other keys are converted from the
				// hardware layout, matching how sign derived the point.
				if(mType.equals("SM3withSM2Encryption_RAW")){
					eccsfpubk   =   pubKey.getKey();
				}else{
					eccsfpubk   =   Util.hardKey2SoftPubKey(pubKey);
				}
				ECPoint softpub = sm2.ecc_curve.decodePoint(eccsfpubk);
				byte[] md;
				if(mechanism.isVerifyHash()){
					if(sourceDataTmp.length!=32){
						throw new PKIException(PKI30ExceptionMessage.PK30E0300);
					}
					md = sourceDataTmp;
				}else{
					// The hash is rebuilt through digest() with the public key as param, so it
					// yields the same SM3(Z || data) that sign computed with getDigforSign. The
					// _RAW variant selects SM3_RAW so the key bytes are decoded directly.
					Mechanism digMech = new Mechanism("SM3");
					if(mType.equals("SM3withSM2Encryption_RAW")){
						digMech = new Mechanism("SM3_RAW");
					}
					digMech.setParam(pubKey);
					digMech.setUserId(mechanism.getUserId());
					digMech.setSmSignWithZ(mechanism.isSmSignWithZ());
					md = digest(digMech,sourceDataTmp);
				}

				SM2Result sm2Ret;
				if(mType.equals("SM3withSM2Encryption_RAW")){
					sm2Ret=FidoUtil.deConvertSM2(signData);
				}else{
					sm2Ret = Util.JitHard2softSignData(signData);
				}
				// Sm2Verify stores its recomputed value in sm2Ret.R, and the signature holds
				// exactly when that value equals r.
				sm2.Sm2Verify(md, softpub, sm2Ret.r, sm2Ret.s, sm2Ret);
				return sm2Ret.r.equals(sm2Ret.R);

			} catch (Exception ex) {
				throw new PKIException("8126",
						"Verify signature failed operation", ex);
			}
		} else if ("ECDSA_secp384r1_raw".equals(mType) || "ECDSA_secp384r1_der".equals(mType)
				|| "ECDSA_secp256r1_raw".equals(mType) || "ECDSA_secp256r1_der".equals(mType)
				|| "ECDSA_secp256k1_raw".equals(mType) || "ECDSA_secp256k1_der".equals(mType)
		) {

			try {
				Mechanism digestMech = new Mechanism(mechanism.getSignType());
				if(digestMech.isDigestabled()){
					sourceDataTmp = this.digest(digestMech, sourceDataTmp);
				}
				// DER-encoded public keys are reduced to raw point bytes, because decodePoint
				// below expects only the encoded point.
				if("ECDSA_secp384r1_der".equals(mType) || "ECDSA_secp256r1_der".equals(mType) || "ECDSA_secp256k1_der".equals(mType)) {
					pubKey = FidoUtil.derKey2RawKey(pubKey);
				}
				ECDSASigner signer = new ECDSASigner();
				X9ECParameters params = SECNamedCurves.getByName(mechanism.getNativeMechanismType());
				ECDomainParameters ecParams = new ECDomainParameters(params.getCurve(),
						params.getG(), params.getN(), params.getH());
				ECPublicKeyParameters pubKeyParams = new ECPublicKeyParameters(ecParams
						.getCurve().decodePoint(pubKey.getKey()), ecParams);
				signer.init(false,pubKeyParams);
				// The signature is split back into r and s according to the raw or DER form that
				// the mechanism names.
				BigInteger[] sigs = FidoUtil.deConvertSECP(signData,mechanism);
				BigInteger r = sigs[0];
				BigInteger s = sigs[1];
				boolean res = signer.verifySignature(sourceDataTmp, r, s);
				return res;
			} catch (Exception e) {
				throw new PKIException("8126", "Verify signature failed operation", e);
			}
		} else {
			// Hash-verify mode applies the same prefix rule as sign to the expected value. The
			// signature is then decrypted with the public key and compared byte for byte with that
			// value.
			if (mechanism.isEnableHashSign()) {
				if (mechanism.equals(Mechanisms.SHA1_RSA)
						&& (sourceDataTmp.length == 20)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha1Head.length];
					System.arraycopy(JSoftLib.sha1Head, 0, tmp, 0,
							JSoftLib.sha1Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha1Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				} else if (mechanism.equals(Mechanisms.SHA224_RSA)
						&& (sourceDataTmp.length == 28)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha224Head.length];
					System.arraycopy(JSoftLib.sha224Head, 0, tmp, 0,
							JSoftLib.sha224Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha224Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				} else if (mechanism.equals(Mechanisms.SHA256_RSA)
						&& (sourceDataTmp.length == 32)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha256Head.length];
					System.arraycopy(JSoftLib.sha256Head, 0, tmp, 0,
							JSoftLib.sha256Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha256Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				} else if (mechanism.equals(Mechanisms.SHA384_RSA)
						&& (sourceDataTmp.length == 48)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha384Head.length];
					System.arraycopy(JSoftLib.sha384Head, 0, tmp, 0,
							JSoftLib.sha384Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha384Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				} else if (mechanism.equals(Mechanisms.SHA512_RSA)
						&& (sourceDataTmp.length == 64)) {
					byte[] tmp = new byte[sourceDataTmp.length + JSoftLib.sha512Head.length];
					System.arraycopy(JSoftLib.sha512Head, 0, tmp, 0,
							JSoftLib.sha512Head.length);
					System.arraycopy(sourceDataTmp, 0, tmp,
							JSoftLib.sha512Head.length, sourceDataTmp.length);
					sourceDataTmp = tmp;
				}
				byte[] signData1 = decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
						pubKey, signData);
				return Arrays.equals(signData1, sourceDataTmp);
			} else {
				try {
					Signature signature = JitSignature.getInstance(
							mechanism.getNativeMechanismType(), PROVIDER);
					if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSA/PSS_der".equals(mType)){//RSA
						signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1));
					}
					// FIDO RSA public keys arrive in raw or simplified DER form and are turned
					// into a standard DER key before conversion. The raw form also needs the key
					// length from the mechanism.
					if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSAEncryption_raw".equals(mType) ) {
						pubKey = FidoUtil.rawKey2DerKey(pubKey,mechanism,mechanism.getKeyLength());
					}else if("SHA256withRSA/PSS_der".equals(mType) || "SHA256withRSAEncryption_der".equals(mType)) {
						pubKey =FidoUtil.simpleDerKey2StandardDerKey4RSA(pubKey,mechanism);
					}
					signature.initVerify(Parser.convertPublicKey(pubKey));
					signature.update(sourceDataTmp);
					if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSA/PSS_der".equals(mType) || "SHA256withRSAEncryption_raw".equals(mType) ||"SHA256withRSAEncryption_der".equals(mType) ) {//RSA
						signData = FidoUtil.deConvertRSA(signData,mechanism);
					}
					return signature.verify(signData);
				} catch (Exception ex) {
					throw new PKIException("8126",
							"Verify signature failed operation", ex);
				}
			}
		}
	}

	/**
	 * Encrypts a whole array: SM2_RAW with the local SM2 Cipher, SM4_ECB and SM4_CBC with the
	 * local SM4, and anything else through doCipher and the BC provider. Every failure is reported
	 * as 8120.
	 */
	public byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData)
			throws PKIException {
		byte[] enc;
		String mType = mechanism.getMechanismType();
		if (mType.equals("SM2_RAW")) {
			byte[] source = new byte[sourceData.length];
			System.arraycopy(sourceData, 0, source, 0, sourceData.length);
			// Only a key typed exactly SM2_Public is accepted, and any other key fails before any
			// work is done.
			if (!enKey.getKeyType().equals("SM2_Public")) {
				throw new PKIException("8120", "encryption failed");
			}
			try {
				Cipher cipher = new Cipher();
				SM2 sm2 = SM2.Instance();

				byte[] eccsfpubk = Util.hardKey2SoftPubKey(enKey);
				ECPoint softpub = sm2.ecc_curve.decodePoint(eccsfpubk);
				// Init_enc yields the point C1 from the public key. The copied data, not
				// sourceData, is then handed to Encrypt and encoded with C1 and the 32-byte check
				// value C3 from Dofinal.
				ECPoint c1 = cipher.Init_enc(sm2, softpub);
				cipher.Encrypt(source);

				byte[] c3 = new byte[32];
				cipher.Dofinal(c3);

				enc = Util.encedDataEncode(c1, c3, source);
				return enc;
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
		} else if(mType.equals("SM4_ECB")||mType.equals("SM4_CBC")){
			Sm4_Context ctx = new Sm4_Context();
			  SM4 sm4 = new SM4();
			  // Padding follows the mechanism's isPad flag. Without padding, the caller must
			  // supply whole 16-byte SM4 blocks.
			  ctx.isPadding = mechanism.isPad();
				
				try {
					sm4.sm4_setkey_enc(ctx, enKey.getKey());
					byte[]output ;
					if(mType.equals("SM4_ECB")){
						output = sm4.sm4_crypt_ecb(ctx, sourceData);
					}else{
						 byte[]iv = null;
						 // A missing CBCParam leaves iv null, and that null is passed to
						 // sm4_crypt_cbc unchanged.
						 CBCParam cbc = (CBCParam) mechanism.getParam();
						 if(cbc!=null){
							 iv = cbc.getIv();
						 }
						 output = sm4.sm4_crypt_cbc(ctx, iv, sourceData);
					}
					
					return output;
				} catch (Exception ex) {
					throw new PKIException("8120", "encryption failed", ex);
				}
			  
		}else {
			try {
				byte[] res = doCipher(mechanism, enKey, true, sourceData);
				return res;
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
		}
	}

	/**
	 * Reverses encrypt along the same three paths; every failure is reported as 8121.
	 */
	public byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData)
			throws PKIException {
		byte[] dec;
		String mType = mechanism.getMechanismType();
		if (mType.equals("SM2_RAW")) {

			// Only a key typed exactly SM2_Private is accepted.
			if (!deKey.getKeyType().equals("SM2_Private")) {
				throw new PKIException("8121", "decryption operation failed");
			}

			try {
				byte[] enc = new byte[encryptedData.length];
				System.arraycopy(encryptedData, 0, enc, 0, encryptedData.length);

				Cipher cipher = new Cipher();
				SM2 sm2 = SM2.Instance();

				// Util helpers split the ciphertext into C1 (rebuilt as a curve point from its x
				// and y), the encrypted body and the stored hash.
				BigInteger prv = Util.getPrivKeyD(deKey);
				List<BigInteger> ls = Util.getXY(enc);
				ECPoint c1 = sm2.ecc_curve.createPoint(ls.get(0), ls.get(1));

				cipher.Init_dec(prv, c1);
				byte[] res = Util.getEnc(enc);
				cipher.Decrypt(res);

				byte[] c3_ = new byte[32];
				cipher.Dofinal(c3_);
				// The check value computed while decrypting must equal the stored hash. A mismatch
				// throws 8127, which the catch below wraps as the cause of an 8121 error.
				if (!MessageDigest.isEqual(c3_, Util.getHash(enc)))
					throw new PKIException("8127",
							"decryption operation failed,hash value not equal");
				dec = res;

			
				return dec;
			} catch (Exception ex) {
				throw new PKIException("8121", "decryption operation failed", ex);
			}
		}else if(mType.equals("SM4_ECB")||mType.equals("SM4_CBC")){
			Sm4_Context ctx = new Sm4_Context();
			  SM4 sm4 = new SM4();
			  ctx.isPadding = mechanism.isPad();
				
				try {
					sm4.sm4_setkey_dec(ctx, deKey.getKey());
					byte[]output;
					if(mType.equals("SM4_ECB")){
						output = sm4.sm4_crypt_ecb(ctx, encryptedData);
					}else{
						 byte[]iv = null;
						 CBCParam cbc = (CBCParam) mechanism.getParam();
						 if(cbc!=null){
							 iv = cbc.getIv();
						 }
						 output = sm4.sm4_crypt_cbc(ctx, iv, encryptedData);
					}
					return output;
				} catch (Exception ex) {
					throw new PKIException("8121", "decryption operation failed", ex);
				}
			  
		}else {
			try {
				byte[] res = doCipher(mechanism, deKey, false, encryptedData);
				return res;
			} catch (Exception ex) {
				throw new PKIException("8121", "decryption operation failed", ex);
			}
		}
	}

	/**
	 * Creates a symmetric key for the eight listed algorithms. SM4 keys are always 16 random bytes
	 * from generateRandom, and keyLength is ignored for them. The others use the BC KeyGenerator
	 * initialised with keyLength in bits, such as 128 for AES or 192 for DESede, as getSysKeyLen
	 * requests.
	 */
	public JKey generateKey(Mechanism mechanism, int keyLength)
			throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mType.equals("DES") && !mType.equals("DESede")
				&& !mType.equals("RC2") && !mType.equals("RC4")
				&& !mType.equals("CAST5") && !mType.equals("IDEA")&&!mType.equals("SM4")&&!mType.equals("AES")) {
			throw new PKIException("8110",
					"A symmetric key operation failed "
							+ "This operation does not support this type of mechanism "
							+ mType);
		}

		try {
			if(mType.equals("SM4")){
				byte [] data = this.generateRandom(new Mechanism("Random"), 16);
				return new JKey("SM4", data);
			}
			KeyGenerator keyGen = JitKeyGenerator.getInstance(mechanism
					.getMechanismType(), PROVIDER);
			keyGen.init(keyLength);
			SecretKey key = keyGen.generateKey();
			// The JKey type is the algorithm name of the generated key as reported by the
			// provider, not the mechanism string.
			return new JKey(key.getAlgorithm(), key.getEncoded());
		} catch (Exception ex) {
			throw new PKIException("8110", "A symmetric key operation failed", ex);
		}
	}

	/**
	 * Builds a key pair. SM2 uses the generator of the SM2 singleton and Util.getSM2Key for the
	 * library's own key layout. Other types come from a BC KeyPairGenerator and are stored as
	 * their standard getEncoded bytes under a type label such as RSA_Public or RSA_Private.
	 */
	public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength)
			throws PKIException {

		String mType = mechanism.getMechanismType();
		if (!mechanism.isGenerateKeyPairabled()) {
			throw new PKIException("8111", "An asymmetric key pair failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}

		try {
			JKey jPubKey = null;
			JKey jPrvKey = null;
			if (mType.equals("SM2")) {
				AsymmetricCipherKeyPair keypair = SM2.Instance()
						.ecc_key_pair_generator.generateKeyPair();
				ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) keypair
						.getPrivate();
				ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keypair
						.getPublic();
				return Util.getSM2Key(ecpub, ecpriv);
			} else{
				KeyPairGenerator keyPairGen= null;
				// For special EC mechanisms, the mechanism type itself is the curve name given to
				// ECGenParameterSpec, the generator is always ECDSA, and keyLength is not used.
				if(mechanism.isSpecialEC()){
					keyPairGen =  JitKeyPairGenerator.getInstance("ECDSA",PROVIDER);
					keyPairGen.initialize(new ECGenParameterSpec(mType), new SecureRandom());
				}else if(mType.equals("ED25519")||mType.equals("X25519")||mType.equals("ED448")||mType.equals("X448") ){//other ec
					keyPairGen =  JitKeyPairGenerator.getInstance(mType,PROVIDER);
				}else{
					keyPairGen = JitKeyPairGenerator.getInstance(mType, PROVIDER);
					keyPairGen.initialize(keyLength, new SecureRandom());
				}
				KeyPair keyPair = keyPairGen.generateKeyPair();
				PublicKey pubKey = keyPair.getPublic();
				PrivateKey prvKey = keyPair.getPrivate();
				byte[] pubKeyEncoded = pubKey.getEncoded();
				byte[] prvKeyEncoded = prvKey.getEncoded();
				// If the type matches none of these labels, both keys stay null and a JKeyPair of
				// two nulls is returned.
				if(mechanism.getMechanismType().equals("RSA")){
					jPubKey = new JKey(("RSA_Public"),pubKeyEncoded);
					jPrvKey = new JKey(("RSA_Private"),prvKeyEncoded);
				}else if(mechanism.getMechanismType().equals("DSA")){
					jPubKey = new JKey(("DSA_Public"),pubKeyEncoded);
					jPrvKey = new JKey(("DSA_Private"),prvKeyEncoded);
				}else if(mechanism.isSpecialEC()||mechanism.getMechanismType().equals("ECDSA")){
					jPubKey = new JKey(("ECDSA_Public"),pubKeyEncoded);
					jPrvKey = new JKey(("ECDSA_Private"),prvKeyEncoded);
				}else if(mechanism.getMechanismType().equals("ECIES")){
					jPubKey = new JKey(("ECIES_Public"),pubKeyEncoded);
					jPrvKey = new JKey(("ECIES_Private"),prvKeyEncoded);
				}else if(mechanism.getMechanismType().equals("X25519")){
					jPubKey = new JKey(("X25519_Public"),pubKeyEncoded);
					jPrvKey = new JKey(("X25519_Private"),prvKeyEncoded);
				}else if(mechanism.getMechanismType().equals("ED25519")){
					jPubKey = new JKey(("ED25519_Public"),pubKeyEncoded);
					jPrvKey = new JKey(("ED25519_Private"),prvKeyEncoded);
				}else if(mechanism.getMechanismType().equals("X448")){
					jPubKey = new JKey(("X448_Public"),pubKeyEncoded);
					jPrvKey = new JKey(("X448_Private"),prvKeyEncoded);
				}else if(mechanism.getMechanismType().equals("ED448")){
					jPubKey = new JKey(("ED448_Public"),pubKeyEncoded);
					jPrvKey = new JKey(("ED448_Private"),prvKeyEncoded);
				}

			}
			return (new JKeyPair(jPubKey, jPrvKey));
		} catch (Exception ex) {
			throw new PKIException("8111", "An asymmetric key pair failed", ex);
		}

	}

	/**
	 * Always throws UnsupportedOperationException, which is unchecked and therefore not wrapped in
	 * a PKIException.
	 */
	public boolean DestroyKeyPair(Mechanism mechanism) throws PKIException {
		// soft key lib can't be support this kind of operation
		throw new UnsupportedOperationException(
				"Method DestroyKeyPair() not yet implemented in JSOFT_LIB.");
	}

	/**
	 * Stores the password itself as the key for three PBE cipher names; no derivation happens
	 * here. The salt and iteration count are applied later, from PBEParam, in doCipher.
	 */
	public JKey generatePBEKey(Mechanism mechanism, char[] password)
			throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mType.equals("PBEWithMD5AndDES")
				&& !mType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")
				&& !mType.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")) {
			// PBE/PKCS5 in any letter case is treated as PBEWithMD5AndDES.
			if(mType.equalsIgnoreCase("PBE/PKCS5")){
				mType = "PBEWithMD5AndDES";
			}else{
				throw new PKIException("8112", "Failed to generate PBE key "
						+ "This operation does not support this type of mechanism "
						+ mType);
			}

		}

		try {
			// The characters are turned into bytes with the platform default charset, so a
			// non-ASCII password can give different key bytes on different platforms.
			byte[] keyData = new String(password).getBytes();
			if (mType.equals("PBEWithMD5AndDES")) {
				return new JKey("PBEWithMD5AndDES", keyData);
			}else if (mType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")) {
				return new JKey("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", keyData);
			} else {
				return new JKey("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", keyData);
			}
		} catch (Exception ex) {
			throw new PKIException("8112", "Failed to generate PBE key", ex);
		}
	}

	/**
	 * Only the "Random" mechanism is accepted. A new SecureRandom fills length bytes, so a length
	 * of 0 gives an empty array and a negative length throws NegativeArraySizeException without
	 * wrapping.
	 */
	public byte[] generateRandom(Mechanism mechanism, int length)
			throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mechanism.getMechanismType().equals("Random")) {
			throw new PKIException("8113",
					"Failed to generate random number "
							+ "This operation does not support this type of mechanism "
							+ mType);
		}

		SecureRandom sRandom = new SecureRandom();
	    byte[] data = new byte[length];
	    sRandom.nextBytes(data);
		return data;
	}

	/**
	 * Runs one JCE Cipher, looked up by the mechanism's native type, over a whole array.
	 * Parameters are chosen by substrings of the mechanism type in a fixed order: PBE, then
	 * CCM/GCM, then CBC/CTR, then OAEP or none. Because PBE is tested first, a name such as
	 * PBEWITHSHAAND3-KEYTRIPLEDES-CBC gets a PBEParameterSpec, not an IV.
	 */
	private byte[] doCipher(Mechanism mechanism, JKey jkey,
			boolean isEncrypt, byte[] data) throws Exception {
		String mType = mechanism.getMechanismType();
		 javax.crypto.Cipher cipher = JitCipher.getInstance(mechanism.
				 getNativeMechanismType(), JSoftLib.PROVIDER);
		 int cipherMode ;
		 if(isEncrypt){
			 cipherMode  =  javax.crypto.Cipher.ENCRYPT_MODE;
		 }else{
			 cipherMode  =  javax.crypto.Cipher.DECRYPT_MODE;
		 }


		if(mType.indexOf("PBE")!=-1){
			PBEParam pbeParam = (PBEParam)mechanism.getParam();
			if(pbeParam ==null)
				throw new PKIException("PBE parameter is empty");
			PBEParameterSpec pbeSpec = new PBEParameterSpec(
						pbeParam.getSalt(), pbeParam.getIterations());
			cipher.init(cipherMode,Parser.convertKey(jkey),pbeSpec);
		}else if(mType.indexOf("CCM")!=-1||mType.indexOf("GCM")!=-1){
			CCMParam ccmParam = (CCMParam)mechanism.getParam();
			if(ccmParam ==null)
				throw new PKIException("CCM parameter is empty");
			// CCMParam gives the tag size in bytes, while AEADParameterSpec expects bits, so a MAC
			// size of 16 becomes 128. The associated data from CCMParam is bound into the tag.
			AEADParameterSpec aead = new AEADParameterSpec(ccmParam.getNonce(), ccmParam.getMacSize()*8, ccmParam.getAData());
			cipher.init(cipherMode, Parser.convertKey(jkey), aead);
		}else if(mType.indexOf("CBC")!=-1||mType.indexOf("CTR")!=-1){
			CBCParam cbcParam = (CBCParam)mechanism.getParam();
			if(cbcParam ==null)
				throw new PKIException("CBC parameter is empty");
			IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
			cipher.init(cipherMode,Parser.convertKey(jkey),iv);
		}else{
			// OAEP is fixed to SHA-256 with MGF1 and SHA-256. The label is the OAEPParam's P when
			// one is given, otherwise the default empty label.
			if("RSA/ECB/OAEPWithSHA-256AndMGF1Padding".equals(mType)){//RSA
				PSource p = PSource.PSpecified.DEFAULT;
				Object obj = mechanism.getParam();
				if(obj!=null&obj instanceof OAEPParam){
					p = new PSource.PSpecified(((OAEPParam)obj).getP());
				}
				cipher.init(cipherMode,Parser.convertKey(jkey),new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, p));
			}else{
				cipher.init(cipherMode,Parser.convertKey(jkey));
			}
		}
		// For the two AES PBOC types, the plain data is padded to whole 16-byte blocks before
		// encryption, and that padding is stripped after decryption.
		byte[] res = cipher.doFinal(("AES/CBC/PBOC".equals(mType) || "AES/ECB/PBOC".equals(mType)) && isEncrypt ? addPaddingData(data) : data);
		if(("AES/CBC/PBOC".equals(mType) || "AES/ECB/PBOC".equals(mType)) && !isEncrypt){
			res = delPaddingData(res);
		}
		return  res;
	}

	/**
	 *  aes PBOC模式 不对齐方式
	 */
	private byte[] addPaddingData(byte[] msg) {
		// Always adds between 1 and 16 bytes: 0x80 followed by zeros. Example: 20 bytes give
		// padLen 12 and a 32-byte result with 0x80 at index 20; 32 bytes give padLen 16, a whole
		// extra block.
		int padLen = 16 - msg.length % 16;
		byte[] padData = new byte[msg.length + padLen];
		padData[msg.length] = (byte) 0x80;
		// Setting the marker before the copy is harmless, because the marker sits just past the
		// last byte of msg and the copy does not overwrite it.
		System.arraycopy(msg, 0, padData, 0, msg.length);
		return padData;
	}

	/**
	 * aes PBOC方式 去对齐方式
	 */
	private byte[] delPaddingData(byte[] response) {
		// Everything from the last 0x80 onward is dropped. If no 0x80 is found, index stays 0 and
		// an empty array is returned.
		int index = 0;
		// search backwards for the 0x80 padding marker
		for (int j = response.length - 1; j >= 0; j--) {
			if (response[j] == (byte) 0x80) {
				index = j;
				break;
			}
		}
		byte[] resp = ArraysUtil.copyOfRange(response, 0, index);
		return resp;
	}

	/**
	 * Collects the whole stream in memory, 1024 bytes at a time, until read returns -1. The stream
	 * is not closed.
	 */
	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int i;
		while ((i = in.read(buffer)) != -1) {
			bout.write(buffer, 0, i);
		}
		return bout.toByteArray();
	}

	// raw RSA operation on an already padded block
	private byte[] doCipher_RSA_ext(Mechanism mechanism, JKey jkey,
						   boolean isEncrypt, byte[] data) throws Exception {
		RSAKeyParameters keyParams;
		AsymmetricBlockCipher eng = new RSAEngine();
		// The key is rebuilt as Bouncy Castle RSA parameters: a public key when the type is
		// exactly RSA_Public, otherwise a CRT private key. The converted private key must
		// therefore be a BCRSAPrivateCrtKey, or the cast throws.
		if(jkey.getKeyType().equals("RSA_Public")){
			BCRSAPublicKey pubKey = (BCRSAPublicKey)Parser.convertPublicKey(jkey);
			keyParams = new RSAKeyParameters(false,pubKey.getModulus(),pubKey.getPublicExponent());
		}else{
			BCRSAPrivateCrtKey prvKey = (BCRSAPrivateCrtKey)Parser.convertPrivateKey(jkey);
			keyParams = new RSAPrivateCrtKeyParameters(prvKey.getModulus(),prvKey.getPublicExponent(),prvKey.getPrivateExponent(),
					prvKey.getPrimeP(),prvKey.getPrimeQ(),prvKey.getPrimeExponentP(),prvKey.getPrimeExponentQ(),prvKey.getCrtCoefficient());
		}
		eng.init(isEncrypt,keyParams);
		// processBlock treats the whole array as one block, so data must fit within the modulus;
		// signHash builds its block one byte shorter than the modulus.
		return eng.processBlock(data, 0, data.length);



	}
	/**
	 * Streaming digest. Unlike the array overload, only SM3 (not SM3_RAW) is computed locally, and
	 * every type must pass isDigestabled. Z is prepended whenever the param is set, without
	 * checking isSmSignWithZ. The param must then be a JKey, or the cast fails inside the try and
	 * gives 8122.
	 */
	public byte[] digest(Mechanism mechanism, InputStream sourceData)
			throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mechanism.isDigestabled()) {
			throw new PKIException("8122", "Digest operation failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}
	
		if (mType.equals("SM3")) {
			try{
			SM3Digest sm3 = new SM3Digest();
			byte[] md1 = new byte[32];
			int i;
			byte[] buffer = new byte[1024];
			JKey key =  (JKey) mechanism.getParam();
			if(key!=null){
				SM2 sm2 = SM2.Instance();
				byte[] eccsfpubk   =   Util.hardKey2SoftPubKey(key);

				ECPoint softpub  =   sm2.ecc_curve.decodePoint(eccsfpubk);
				byte[] z = sm2.Sm2GetZ(mechanism.getUserId(), softpub);
				sm3.BlockUpdate(z, 0, z.length);
			}
			// Reading stops at the first read that returns 0 or -1.
			while ((i = sourceData.read(buffer)) > 0) {
				sm3.BlockUpdate(buffer, 0, i);
			}
			sm3.doFinal(md1, 0);
			return md1;
			}catch(Exception ex){
				throw new PKIException("8122", "Digest operation failed", ex);
			}
		}
		try {

			MessageDigest m = JitMessageDigest.getInstance(mType,
					PROVIDER);
			int i;
			byte[] buffer = new byte[1024];
			while ((i = sourceData.read(buffer)) > 0) {
				m.update(buffer, 0, i);
			}
			byte[] digest = m.digest();
			return digest;
		} catch (Exception ex) {
			throw new PKIException("8122", "Digest operation failed", ex);
		}
	}

	/**
	 * Only HMac-MD2, HMac-MD5 and HMac-SHA1 are accepted here, and no IV is ever set.
	 */
	public byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData)
			throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mType.equals("HMac-MD2") && !mType.equals("HMac-MD5")
				&& !mType.equals("HMac-SHA1")) {
			throw new PKIException("8123", "MAC operation failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}

		try {
			Mac mac = JitMac.getInstance(mechanism.getMechanismType(),
					PROVIDER);
			mac.init(Parser.convertSecretKey(key));
			int i;
			byte[] buffer = new byte[1024];
			while ((i = sourceData.read(buffer)) > 0) {
				mac.update(buffer, 0, i);
			}
			byte[] macData = mac.doFinal();
			return macData;
		} catch (Exception ex) {
			throw new PKIException("8123", "MAC operation failed", ex);
		}
	}

	/**
	 * Applies the same three-name check as mac(InputStream) up front, so an unsupported type fails
	 * with 8124 directly.
	 */
	public boolean verifyMac(Mechanism mechanism, JKey key,
			InputStream sourceData, byte[] macData) throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mType.equals("HMac-MD2") && !mType.equals("HMac-MD5")
				&& !mType.equals("HMac-SHA1")) {
			throw new PKIException("8124",
					"Verify MAC operation failed "
							+ "This operation does not support this type of mechanism "
							+ mType);
		}
		try {
			byte[] tmp = mac(mechanism, key, sourceData);
			return Parser.isEqualArray(tmp, macData);
		} catch (Exception ex) {
			throw new PKIException("8124", "Verify MAC operation failed", ex);
		}
	}

	/**
	 * Streaming variant of sign. SM2 hashes the stream through getDigforSign and has no
	 * isVerifyHash option. The ECDSA names read the whole stream into memory first. All other
	 * types, including RSA hash-sign and raw PKCS#1, go straight to a JCA Signature fed in
	 * 1024-byte pieces.
	 */
	public byte[] sign(Mechanism mechanism, JKey prvKey, InputStream sourceData)
			throws PKIException {
		if (!mechanism.isSignabled()) {
			throw new PKIException("8125", "signature operation failed "
					+ "This operation does not support this type of mechanism "
					+ mechanism.getMechanismType());
		}

		byte[] signData;
		String mType = mechanism.getMechanismType();
			if (mType.equals("SM3withSM2Encryption")||mType.equals("SM3withSM2Encryption_RAW")) {
				SM2 sm2 = SM2.Instance();
				try {
					BigInteger sftd = Util.hardKey2SoftPrivKey(prvKey);
					ECPoint softpub  =   sm2.ecc_point_g.multiply(sftd);
					byte[] md = this.getDigforSign(sourceData, softpub, mechanism.getUserId(), mechanism.isSmSignWithZ());
					SM2Result sm2Ret = new SM2Result();
					sm2.Sm2Sign(md, sftd, softpub, sm2Ret);
					if(mType.equals("SM3withSM2Encryption_RAW")){
						signData=FidoUtil.convertSECP(sm2Ret.r, sm2Ret.s,mechanism);
					}else{
						signData=Util.soft2HardSignData(sm2Ret.r, sm2Ret.s);
					}
					return signData;
				} catch (Exception e) {
					throw new PKIException("8125", "signature operation failed", e);
				}
		} else if ("ECDSA_secp384r1_raw".equals(mType) || "ECDSA_secp384r1_der".equals(mType)
				|| "ECDSA_secp256r1_raw".equals(mType) || "ECDSA_secp256r1_der".equals(mType)
				|| "ECDSA_secp256k1_raw".equals(mType) || "ECDSA_secp256k1_der".equals(mType)
		) {

			try {
				// ECDSASigner needs the whole message, or its hash, in one array, so the stream is
				// buffered first.
				byte[] input = readFully(sourceData);
				Mechanism digestMech = new Mechanism(mechanism.getSignType());
				if(digestMech.isDigestabled()){
					input = this.digest(digestMech, input);
				}
				X9ECParameters params = SECNamedCurves.getByName(mechanism.getNativeMechanismType());
				ECDomainParameters ecParams = new ECDomainParameters(params.getCurve(),
						params.getG(), params.getN(), params.getH());
				ECDSASigner signer = new ECDSASigner();
				ECPrivateKeyParameters privKey = new ECPrivateKeyParameters(ECDSAParser.convertECDSAPriKey2BigInteger(prvKey), ecParams);
				signer.init(true,privKey);
				BigInteger[] sigs = signer.generateSignature(input);
				BigInteger r = sigs[0];
				BigInteger s = sigs[1];
				signData = FidoUtil.convertSECP(r,s,mechanism);
				return signData;
			} catch (Exception e) {
				throw new PKIException("8125", "signature operation failed", e);
			}
		} else
					
		try {
			Signature signature = JitSignature.getInstance(
					mechanism.getNativeMechanismType(),PROVIDER);
			if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSA/PSS_der".equals(mType)){//RSA
				signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1));
			}
			signature.initSign(Parser.convertPrivateKey(prvKey));
			int i;
			byte[] buffer = new byte[1024];
			while ((i = sourceData.read(buffer)) > 0) {
				signature.update(buffer, 0, i);
			}
			signData = signature.sign();

			if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSA/PSS_der".equals(mType) || "SHA256withRSAEncryption_raw".equals(mType) ||"SHA256withRSAEncryption_der".equals(mType) ) {//RSA
				signData = FidoUtil.convertRSA(signData,mechanism);
			}
			return signData;
		} catch (Exception ex) {
			throw new PKIException("8125", "signature operation failed", ex);
		}
	}

	/**
	 * Streaming counterpart of verifySign, with the same three branches as sign(InputStream).
	 * ECDSA input is buffered in full; the other types are hashed or verified piece by piece.
	 */
	public boolean verifySign(Mechanism mechanism, JKey pubKey,
			InputStream sourceData, byte[] signData) throws PKIException {
		if (!mechanism.isSignabled()) {
			throw new PKIException("8126",
					"Verify signature failed operation "
							+ "This operation does not support this type of mechanism "
							+ mechanism.getMechanismType());
		}
		String mType = mechanism.getMechanismType();
		if (mType.equals("SM3withSM2Encryption")||mType.equals("SM3withSM2Encryption_RAW")) {
			try {
				SM2 sm2 = SM2.Instance();
				byte[] eccsfpubk ;
				if(mType.equals("SM3withSM2Encryption_RAW")){
					eccsfpubk = pubKey.getKey();
				}else{
					eccsfpubk   =   Util.hardKey2SoftPubKey(pubKey);
				}
				ECPoint softpub = sm2.ecc_curve.decodePoint(eccsfpubk);
				byte[] md = this.getDigforSign(sourceData, softpub, mechanism.getUserId(), mechanism.isSmSignWithZ());
				SM2Result sm2Ret;
				if(mType.equals("SM3withSM2Encryption_RAW")){
					sm2Ret=FidoUtil.deConvertSM2(signData);
				}else{
					sm2Ret = Util.Hard2softSignData(signData);
				}
				sm2.Sm2Verify(md, softpub, sm2Ret.r, sm2Ret.s, sm2Ret);
				return sm2Ret.r.equals(sm2Ret.R);

			} catch (Exception ex) {
				throw new PKIException("8126",
						"Verify signature failed operation", ex);
			}
		} else if ("ECDSA_secp384r1_raw".equals(mType) || "ECDSA_secp384r1_der".equals(mType)
				|| "ECDSA_secp256r1_raw".equals(mType) || "ECDSA_secp256r1_der".equals(mType)
				|| "ECDSA_secp256k1_raw".equals(mType) || "ECDSA_secp256k1_der".equals(mType)
		) {

			try {
				byte[] input = readFully(sourceData);
				Mechanism digestMech = new Mechanism(mechanism.getSignType());
				if(digestMech.isDigestabled()){
					input = this.digest(digestMech,input);
				}
				if("ECDSA_secp384r1_der".equals(mType) || "ECDSA_secp256r1_der".equals(mType) || "ECDSA_secp256k1_der".equals(mType)) {
					pubKey = FidoUtil.derKey2RawKey(pubKey);
				}
				ECDSASigner signer = new ECDSASigner();
				X9ECParameters params = SECNamedCurves.getByName(mechanism.getNativeMechanismType());
				ECDomainParameters ecParams = new ECDomainParameters(params.getCurve(),
						params.getG(), params.getN(), params.getH());
				ECPublicKeyParameters pubKeyParams = new ECPublicKeyParameters(ecParams
						.getCurve().decodePoint(pubKey.getKey()), ecParams);
				signer.init(false,pubKeyParams);
				BigInteger[] sigs = FidoUtil.deConvertSECP(signData,mechanism);
				BigInteger r = sigs[0];
				BigInteger s = sigs[1];
				boolean res = signer.verifySignature(input, r, s);
				return res;
			} catch (Exception e) {
				throw new PKIException("8126", "Verify signature failed operation", e);
			}
		} else {
			try {
				Signature signature = JitSignature.getInstance(
						mechanism.getNativeMechanismType(), PROVIDER);
				if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSA/PSS_der".equals(mType)){//RSA
					signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1));
				}
				if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSAEncryption_raw".equals(mType) ) {
					pubKey = FidoUtil.rawKey2DerKey(pubKey,mechanism,mechanism.getKeyLength());
				}else if("SHA256withRSA/PSS_der".equals(mType) || "SHA256withRSAEncryption_der".equals(mType)) {
					pubKey =FidoUtil.simpleDerKey2StandardDerKey4RSA(pubKey,mechanism);
				}
				signature.initVerify(Parser.convertPublicKey(pubKey));
				int i;
				byte[] buffer = new byte[1024];
				while ((i = sourceData.read(buffer)) > 0) {
					signature.update(buffer, 0, i);
				}
				if("SHA256withRSA/PSS_raw".equals(mType) || "SHA256withRSA/PSS_der".equals(mType) || "SHA256withRSAEncryption_raw".equals(mType) ||"SHA256withRSAEncryption_der".equals(mType) ) {//RSA
						signData = FidoUtil.deConvertRSA(signData,mechanism);
				}
				return signature.verify(signData);
			} catch (Exception ex) {

				throw new PKIException("8126",
						"Verify signature failed operation", ex);
			}
		}
	}

	/**
	 * SM2_RAW and the SM4 types have no streaming form here, so the stream is read fully and
	 * passed to the array overload. Other types use the streaming doCipher.
	 */
	public byte[] encrypt(Mechanism mechanism, JKey enKey,
			InputStream sourceData) throws PKIException {
		String mType = mechanism.getMechanismType();
		if (mType.equals("SM2_RAW")||mType.equals("SM4_ECB")||mType.equals("SM4_CBC")) {
			try {
				byte[] data = readFully(sourceData);
				return encrypt(mechanism, enKey, data);
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
		} else {
			try {
				byte[] res = doCipher(mechanism, enKey, true, sourceData);
				return res;
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
		}
	}

	/**
	 * Uses the same split as encrypt(InputStream): the local SM types are buffered in full, and
	 * the rest are streamed through doCipher.
	 */
	public byte[] decrypt(Mechanism mechanism, JKey deKey,
			InputStream encryptedData) throws PKIException {
		String mType = mechanism.getMechanismType();
		if (mType.equals("SM2_RAW")||mType.equals("SM4_ECB")||mType.equals("SM4_CBC")) {
			try {
				byte[] data = readFully(encryptedData);
				return decrypt(mechanism, deKey, data);
			} catch (Exception ex) {
				throw new PKIException("8121", "decryption operation failed", ex);
			}
		} else {
			try {
				byte[] res = doCipher(mechanism, deKey, false, encryptedData);
				return res;
			} catch (Exception ex) {
				throw new PKIException("8121", "decryption operation failed", ex);
			}
		}
	}

	/**
	 * Encrypts from stream to stream and returns the number of bytes written. For SM2_RAW and SM4,
	 * each read of up to 1024 bytes is encrypted as a separate message, so the output is a series
	 * of independent ciphertexts. decrypt(InputStream, OutputStream) walks them back by these
	 * piece sizes, so the two must stay in step.
	 */
	public long encrypt(Mechanism mechanism, JKey enKey,
			InputStream sourceData, OutputStream out) throws PKIException {
		int len = 0;
		String mType = mechanism.getMechanismType();
		if (mType.equals("SM2_RAW")||mType.equals("SM4_ECB")||mType.equals("SM4_CBC")) {
			try {
				int i;
				byte[] buffer = new byte[1024];
				while ((i = sourceData.read(buffer)) > 0) {
					byte[] data = new byte[i];
					System.arraycopy(buffer, 0, data, 0, i);
					// Each piece is copied into an exact-length array because encrypt treats its
					// whole array argument as the message.
					byte[] enc = encrypt(mechanism, enKey, data);
					out.write(enc);
					len += enc.length;
				}
				return len;
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
		} else {
			try {
				len = doCipher(mechanism, enKey, true, sourceData, out);
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
			return len;
		}
	}

	/**
	 * Decrypts from stream to stream and returns the number of plaintext bytes written. SM2 and
	 * SM4 input is split into the pieces that encrypt(InputStream, OutputStream) wrote; other
	 * types stream through doCipher.
	 */
	public long decrypt(Mechanism mechanism, JKey deKey,
			InputStream encryptedData, OutputStream out) throws PKIException {
		int len = 0;
		String mType = mechanism.getMechanismType();
		if (mType.equals("SM2_RAW")||mType.equals("SM4_ECB")||mType.equals("SM4_CBC")) {
			try {
				if (mType.equals("SM2_RAW")) {
					// encrypt wrote each 1024-byte piece as one SM2 cipher, a DER sequence of its own length
					ASN1InputStream pieces = new ASN1InputStream(encryptedData);
					for (DERObject piece; (piece = pieces.readObject()) != null; ) {
						byte[] dec = decrypt(mechanism, deKey, piece.getDEREncoded());
						out.write(dec);
						len += dec.length;
					}
					return len;
				}
				int i;
				// a padded SM4 piece of 1024 bytes is 1040 bytes long
				byte[] buffer = new byte[mechanism.isPad() ? 1040 : 1024];
				while ((i = encryptedData.read(buffer)) > 0) {
					byte[] data = new byte[i];
					System.arraycopy(buffer, 0, data, 0, i);
					byte[] dec = decrypt(mechanism, deKey, data);
					out.write(dec);
					len += dec.length;
				}
				return len;
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
		} else {
			try {
				len = doCipher(mechanism, deKey, false, encryptedData, out);
			} catch (Exception ex) {
				throw new PKIException("8121", "decryption operation failed", ex);
			}
			return len;
		}
	}

	/**
	 * Collects the whole output in memory. Unlike the array overload, it looks up the JCE cipher
	 * by the mechanism type rather than the native type, and it tests CBC before PBE, so a name
	 * containing both gets an IV from CBCParam. No CCM, GCM, CTR or OAEP parameters are set here.
	 */
	private byte[] doCipher(Mechanism mechanism, JKey jkey,
			boolean isEncrypt, InputStream data) throws Exception {
		String mType = mechanism.getMechanismType();
		javax.crypto.Cipher cipher = JitCipher.getInstance(mType, PROVIDER);
		int cipherMode;
		if (isEncrypt) {
			cipherMode = javax.crypto.Cipher.ENCRYPT_MODE;
		} else {
			cipherMode = javax.crypto.Cipher.DECRYPT_MODE;
		}
		if (mType.indexOf("CBC") != -1) {
			CBCParam cbcParam = (CBCParam) mechanism.getParam();
			if (cbcParam == null)
				throw new PKIException("CBC parameter is empty");
			IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
			cipher.init(cipherMode, Parser.convertKey(jkey), iv);
		} else if (mType.indexOf("PBE") != -1) {
			PBEParam pbeParam = (PBEParam) mechanism.getParam();
			if (pbeParam == null)
				throw new PKIException("PBE parameter is empty");
			PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(),
					pbeParam.getIterations());
			cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);
		} else {
			cipher.init(cipherMode, Parser.convertKey(jkey));
		}
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		int i;
		byte[] buffer = new byte[1024];
		while ((i = data.read(buffer)) > 0) {
			// update may return null while the cipher holds back a partial block. Only non-null
			// output is kept, and doFinal flushes the rest.
			byte[] temp = cipher.update(buffer, 0, i);
			if (temp != null) {
				bin.write(temp);
			}
		}
		byte[] res = cipher.doFinal();
		bin.write(res);
		return bin.toByteArray();
	}

	/**
	 * Sets up the cipher the same way as the previous overload, but writes the output straight to
	 * out. It returns how many bytes it wrote, including the doFinal tail, and neither flushes nor
	 * closes out.
	 */
	private int doCipher(Mechanism mechanism, JKey jkey,
			boolean isEncrypt, InputStream data, OutputStream out)
			throws Exception {
		int cipherMode;
		String mType = mechanism.getMechanismType();
		javax.crypto.Cipher cipher = JitCipher.getInstance(mType, PROVIDER);
		if (isEncrypt) {
			cipherMode = javax.crypto.Cipher.ENCRYPT_MODE;
		} else {
			cipherMode = javax.crypto.Cipher.DECRYPT_MODE;
		}
		if (mType.indexOf("CBC") != -1) {
			CBCParam cbcParam = (CBCParam) mechanism.getParam();
			if (cbcParam == null)
				throw new PKIException("CBC parameter is empty");
			IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
			cipher.init(cipherMode, Parser.convertKey(jkey), iv);
		} else if (mType.indexOf("PBE") != -1) {
			PBEParam pbeParam = (PBEParam) mechanism.getParam();
			if (pbeParam == null)
				throw new PKIException("PBE parameter is empty");
			PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(),
					pbeParam.getIterations());
			cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);
		} else {
			cipher.init(cipherMode, Parser.convertKey(jkey));
		}
		int datalen = 0;
		int i;
		byte[] buffer = new byte[1024];
		while ((i = data.read(buffer)) > 0) {
			byte[] chunk = cipher.update(buffer, 0, i);

			if (chunk != null) {
				out.write(chunk);
				datalen += chunk.length;
			}
		}
		byte last[] = cipher.doFinal();
		out.write(last);
		datalen += last.length;
		return datalen;
	}

	/**
	 * Not supported in software; always throws a PKIException.
	 */
	public boolean updateKeyPair(Mechanism mechanism, JKey pubKey, JKey prvKey,
			int hardPos) throws PKIException {
		throw new PKIException("8128195",
				"PKIERRORNO updateKeyPair() JSoftLib didn't support Stream-Operation yet. ");
	}

	public String getCfgTagName() throws PKIException {
		return tag;
	}

	public void setCfgTag(PKIToolConfig cfg) throws PKIException {
		CfgTag = cfg;
	}

	public PKIToolConfig getCfgTag() throws PKIException {
		return CfgTag;
	}

	/**
	 * The certificate-object methods do nothing in software: create and destroy report false, and
	 * getCertObject returns null.
	 */
	public boolean destroyCertObject(byte[] dn, byte[] keyId)
			throws PKIException {
		return false;
	}

	public boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId)
			throws PKIException {
		return false;
	}

	public byte[] getCertObject(byte[] keyId) throws PKIException {
		return null;
	}

	
	/**
	 * Envelope encryption: the data is encrypted under a symmetric key, and that key's bytes are
	 * encrypted under the public key. Only the listed DES, DESede, AES and SM4 modes, with RSA
	 * PKCS#1 or SM2_RAW, are accepted. Returns a two-element list with the encrypted data first
	 * and the encrypted key second.
	 */
	public List<byte[]> WrapKeyEnc(JKey pubKey, JKey sysKey,
			Mechanism pubEncMech, Mechanism sysEncMech, byte[] data)
			throws PKIException {
		
		String pubEncType = pubEncMech.getMechanismType();
		String sysEnctype = sysEncMech.getMechanismType();
		if(!sysEnctype.equals("DES/CBC/PKCS7Padding")&&!sysEnctype.equals("DES/ECB/PKCS7Padding")
				&&!sysEnctype.equals("DESede/ECB/PKCS7Padding")&&!sysEnctype.equals("DESede/CBC/PKCS7Padding")
				&&!sysEnctype.equals("AES/ECB/PKCS7Padding")&&!sysEnctype.equals("AES/CBC/PKCS7Padding")
				&&!sysEnctype.equals("SM4_CBC")&&!sysEnctype.equals("SM4_ECB")){
			throw new PKIException("8190", "encryption failed "
					+ "This operation does not support this type of mechanism "
					+ sysEnctype);
		}
		if(!pubEncType.equals("RSA/ECB/PKCS1PADDING")&&!pubEncType.equals("SM2_RAW")){
			throw new PKIException("8190", "encryption failed "
					+ "This operation does not support this type of mechanism "
					+ pubEncType);
		}
		// Without a caller key, a fresh one is made: the mode is mapped to its key algorithm and
		// bit length, for example AES/CBC/PKCS7Padding to AES with 128 bits. For SM4, generateKey
		// ignores the length and makes 16 bytes.
		if(sysKey==null){
			Mechanism mech = this.encMech2genMech(sysEncMech);
			int sysKeyLen = getSysKeyLen(sysEncMech);
			sysKey  =   generateKey(mech, sysKeyLen);
		}
		byte[] encData = encrypt(sysEncMech, sysKey, data);
		byte[] encedKey = encrypt(pubEncMech, pubKey, sysKey.getKey());
		List<byte[]> ls = new ArrayList<byte[]>();
		ls.add(encData);
		ls.add(encedKey);
		return ls;
	}
	/**
	 * Computes the SM2 signing hash: SM3 over Z (from the user id and public point) followed by
	 * the data when withZ is set, or over the data alone. It always returns 32 bytes. The stream
	 * overload below does the same in 1024-byte pieces and stops at the first read returning 0 or
	 * -1.
	 */
	private byte[] getDigforSign(byte[] source,ECPoint pub,byte[]userId,boolean withZ) throws PKIException
	{
		SM3Digest sm3 = new SM3Digest();
		if(withZ){
			SM2 sm2       = SM2.Instance();
			byte[] z = sm2.Sm2GetZ(userId, pub);
			sm3.BlockUpdate(z, 0, z.length);
		}
		
		sm3.BlockUpdate(source, 0, source.length);
		byte[] md = new byte[32];
		sm3.doFinal(md,0);
		return md;
	}

	private byte[] getDigforSign(InputStream source,ECPoint pub,byte[]userId,boolean withZ) throws PKIException, IOException
	{
		SM3Digest sm3 = new SM3Digest();
		if(withZ){
			SM2 sm2       = SM2.Instance();
			byte[] z = sm2.Sm2GetZ(userId, pub);
			sm3.BlockUpdate(z, 0, z.length);
		}
		int i;
		byte[] buffer = new byte[1024];
		while ((i = source.read(buffer)) > 0) {
			sm3.BlockUpdate(buffer, 0, i);
		}
		byte[] md = new byte[32];
		sm3.doFinal(md,0);
		return md;
	}
	
	/**
	 * Maps an encryption mode to the mechanism that generates its key, for example SM4_CBC to SM4
	 * and SM2_RAW to SM2. Unknown or null input gives null.
	 */
	public Mechanism encMech2genMech(Mechanism encMech) throws PKIException
	{
		if(encMech==null){
			return null;
		}
		String mech = encMech.getMechanismType();
		if(mech.equals("SF33_ECB")||mech.equals("SF33_CBC")){
			return new Mechanism("SF33");
		}else if(mech.equals("DES/ECB/PKCS7Padding")||mech.equals("DES/CBC/PKCS7Padding")){
			return new Mechanism("DES");
		}else if(mech.equals("DESede/ECB/PKCS7Padding")||mech.equals("DESede/CBC/PKCS7Padding")){
			return new Mechanism("DESede");
		}else if(mech.equals("AES/ECB/PKCS7Padding")||mech.equals("AES/CBC/PKCS7Padding")){
			return new Mechanism("AES");
		}else if(mech.equals("SCB2_ECB")||mech.equals("SCB2_CBC")){
			return new Mechanism("SCB2");
		}else if(mech.equals("SM4_ECB")||mech.equals("SM4_CBC")){
			return new Mechanism("SM4");
		}else if(mech.equals("RSA/ECB/PKCS1PADDING")){
			return new Mechanism("RSA");
		}else if(mech.equals("SM2_RAW")){
			return new Mechanism("SM2");
		}else{
			return null;
		}
	}
	
	/**
	 * Key length in bits for each symmetric mode: 64 for DES, 192 for DESede, and 128 for AES, SM4
	 * and the SF33 and SCB2 names. Anything else, or null, gives 0.
	 */
	private int getSysKeyLen(Mechanism encMech) throws PKIException
	{
		
		if(encMech==null){
			return 0;
		}
		String mech = encMech.getMechanismType();
		
		if(mech.equals("SF33_ECB")||mech.equals("SF33_CBC")){
			return 128;
		}else if(mech.equals("DES/ECB/PKCS7Padding")||mech.equals("DES/CBC/PKCS7Padding")){
			return 64;
		}else if(mech.equals("DESede/ECB/PKCS7Padding")||mech.equals("DESede/CBC/PKCS7Padding")){
			return 192;
		}else if(mech.equals("AES/ECB/PKCS7Padding")||mech.equals("AES/CBC/PKCS7Padding")){
			return 128;
		}else if(mech.equals("SCB2_ECB")||mech.equals("SCB2_CBC")){
			return 128; 
		}else if(mech.equals("SM4_ECB")||mech.equals("SM4_CBC")){
			return 128;
		}else{
			return 0;
		}	
		
		
	}
	
	/**
	 * Only SM4_ECB produces an envelope; any other mode returns null. The result is a BER SEQUENCE
	 * holding, in order: the SM4 algorithm identifier with NULL parameters, the encrypted
	 * symmetric key parsed as an ASN.1 SEQUENCE, the public key as a BIT STRING, and the encrypted
	 * private key as a BIT STRING.
	 */
	private byte[] getSM2EnvedKey(Mechanism sysEncMech,byte[] encedSysKey,byte[] pubkey,byte[] encedPriKey) throws PKIException
	{
		String mech =sysEncMech.getMechanismType(); 
		if(mech.equals("SM4_ECB")){
			DERObjectIdentifier oid = PKCSObjectIdentifiers.gm_SM4;
			AlgorithmIdentifier algo = new AlgorithmIdentifier(oid, new DERNull());
			
			ByteArrayInputStream bis = new ByteArrayInputStream(encedSysKey);
			ASN1InputStream stream = new ASN1InputStream(bis);
			ASN1Sequence sysKey;
			
			try {
				// encedSysKey must be encoded bytes that parse to a SEQUENCE, such as the SM2
				// ciphertext from encrypt. IO errors become 8120.
				sysKey = (ASN1Sequence)stream.readObject();
				
				DERBitString bitPriKey = new DERBitString(encedPriKey);
				DERBitString bitPubKey = new DERBitString(pubkey);
				
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(algo);
				v.add(sysKey);
				v.add(bitPubKey);
				v.add(bitPriKey);
				return Parser.writeDERObj2Bytes(new BERSequence(v));
			} catch (IOException e) {
				throw new PKIException("8120", "encryption failed", e);
			}
		}
		
		return null;
	}
	/**
	 * Wraps the SM2 private key with a symmetric key that is itself encrypted under pubKey.
	 */
	public byte[] WrapPriKey(JKey pubKey, JKey sysKey, Mechanism pubEncMech,
			Mechanism sysEncMech, JKey priKey) throws PKIException {
		BigInteger sftd;
		try {
			// The public key is converted only so that a bad key fails here with 8120; the result
			// is not kept.
			Util.hardKey2SoftPubKey(pubKey);
			sftd = Util.hardKey2SoftPrivKey(priKey);
		}catch(Exception ex){
			throw new PKIException("8120", ex.getMessage());
		}
		// The output of Util.byteconvert32 is copied as 32 bytes behind 32 zero bytes, giving a
		// 64-byte block. Padding is switched off on the caller's sysEncMech, and the change stays
		// on that object, so SM4 encrypts exactly four 16-byte blocks.
		byte[] priData = Util.byteconvert32(sftd);
		byte[] data = new byte[priData.length + 32];
		for (int i = 0; i < 32; i++) {
			data[i] = 0;
		}
		System.arraycopy(priData, 0, data, 32, 32);
		sysEncMech.setPad(false);
		List<byte[]> ls = WrapKeyEnc(pubKey, sysKey, pubEncMech, sysEncMech,
				data);
		byte[] encedPriKey = ls.get(0);
		byte[] encedSysKey = ls.get(1);
		
		// The envelope's public key is G·d in uncompressed point encoding, recomputed from the
		// private scalar. pubKey serves only as the wrapping key.
		return getSM2EnvedKey(sysEncMech,encedSysKey,SM2.Instance().ecc_point_g.multiply(sftd).getEncoded(false),encedPriKey);
	}

	/**
	 * Same as above, but the envelope carries the given encPubKey as the public key.
	 */
	public byte[] WrapPriKey(JKey pubKey, JKey sysKey, Mechanism pubEncMech,
			Mechanism sysEncMech, JKey priKey,JKey encPubKey) throws PKIException {
		BigInteger sftd;
		try {
			sftd = Util.hardKey2SoftPrivKey(priKey);
		}catch(Exception ex){
			throw new PKIException("8120", ex.getMessage());
		}
		byte[] priData = Util.byteconvert32(sftd);
		byte[] data = new byte[priData.length + 32];
		for (int i = 0; i < 32; i++) {
			data[i] = 0;
		}
		System.arraycopy(priData, 0, data, 32, 32);
		sysEncMech.setPad(false);
		List<byte[]> ls = WrapKeyEnc(pubKey, sysKey, pubEncMech, sysEncMech,
				data);
		byte[] encedPriKey = ls.get(0);
		byte[] encedSysKey = ls.get(1);
		
		// Here the public-key field is encPubKey converted to the soft point layout, while pubKey
		// still only encrypts the symmetric key.
		return getSM2EnvedKey(sysEncMech,encedSysKey,Util.hardKey2SoftPubKey(encPubKey),encedPriKey);
	}

	/**
	 * Starts a multi-part signature. For SM3withSM2Encryption (not the _RAW form), the handle gets
	 * an SM3 digest already fed with Z, built from the fixed user id 1234567812345678 whatever the
	 * mechanism's user id is. Other types get a JCA Signature looked up by the mechanism type and
	 * initialised with the private key.
	 */
	public JHandle SignInit(Mechanism mechanism, JKey prvKey)
			throws PKIException {
		if (mechanism == null || prvKey == null) {
			throw new PKIException("8125", "null == mechanism || null == prvKey");
		}
		String mType = mechanism.getMechanismType();
		if (!mechanism.isSignabled()) {
			throw new PKIException("8125", "signature operation failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}
		// The handle keeps the key and the mechanism because SignFinal needs the private key again
		// on the SM2 path.
		JHandle hd = new JHandle();
		hd.setKey(prvKey);
		hd.setMech(mechanism);
		if (mType.equals("SM3withSM2Encryption")) {
			SM2 sm2 = SM2.Instance();
			try {
				BigInteger sftd = Util.hardKey2SoftPrivKey(prvKey);
				ECPoint softpub  =   sm2.ecc_point_g.multiply(sftd);
				SM3Digest sm3 = new SM3Digest();
				byte[] z = sm2.Sm2GetZ("1234567812345678".getBytes(), softpub);
				sm3.BlockUpdate(z, 0, z.length);
				hd.setSm3(sm3);
				return hd;
			} catch (Exception e) {
				throw new PKIException("8125", "signature operation failed", e);
			}
		}
		try {
			Signature signature = JitSignature.getInstance(mType, PROVIDER);
			signature.initSign(Parser.convertPrivateKey(prvKey));
			hd.setSignature(signature);
			return hd;
		} catch (Exception ex) {
			throw new PKIException("8125", "signature operation failed", ex);
		}
	}

	/**
	 * Feeds data to whichever state SignInit stored. A handle without a mechanism fails with 8125.
	 */
	public void SignUpdate(JHandle handle, byte[] sourceData)
			throws PKIException {
		Mechanism mechanism = handle.getMech();
		if (mechanism == null) {
			throw new PKIException("8125", "null == mechanism");
		}

		if (mechanism.getMechanismType().equals("SM3withSM2Encryption")) {
			SM3Digest sm3 = handle.getSm3();
			if (sm3 == null) {
				throw new PKIException("8125", "null == sm3");
			}
			sm3.BlockUpdate(sourceData, 0, sourceData.length);
		} else {
			try {
				Signature signature = handle.getSignature();
				signature.update(sourceData, 0, sourceData.length);
			} catch (Exception ex) {
			
				throw new PKIException("8125", "signature operation failed", ex);
			}
		}
	}
	/**
	 * A length of 0 means any signature length is accepted.
	 */
	public byte[] SignFinal(JHandle handle) throws PKIException
	{
		return SignFinal(handle,0);
	}
	/**
	 * On the SM2 path, it finishes the SM3 value, recomputes d and G·d from the stored key, and
	 * signs. Other types call sign() on the stored Signature.
	 */
	public byte[] SignFinal(JHandle handle,int signDataLen) throws PKIException {
		Mechanism mechanism = handle.getMech();
		if (mechanism == null) {
			throw new PKIException("8125", "null == mechanism");
		}
		if (mechanism.getMechanismType().equals("SM3withSM2Encryption")) {
			SM3Digest sm3 = handle.getSm3();
			JKey prvKey  = handle.getKey();
			if (sm3 == null||prvKey==null) {
				throw new PKIException("8125", "null == sm3 || null == prvKey");
			}
			try {
				byte[] md = new byte[32];
				sm3.doFinal(md, 0);
				BigInteger sftd = Util.hardKey2SoftPrivKey(prvKey);
				SM2 sm2 = SM2.Instance();
				 ECPoint softpub  =   sm2.ecc_point_g.multiply(sftd);
				SM2Result sm2Ret = new SM2Result();
				sm2.Sm2Sign(md, sftd, softpub, sm2Ret);
				byte[] signData = Util.soft2HardSignData(sm2Ret.r, sm2Ret.s);
				// A requested length outside 70 to 72 skips the loop below. Example: asking for 71
				// when the first encoding is 72 bytes signs again. The loop relies on each Sm2Sign
				// call yielding a fresh signature and sets no limit on attempts.
				if(signDataLen>72||signDataLen<70){
					return signData;
				}else{
					// re-sign until the encoded signature has the requested length
					while(signDataLen!=signData.length){
						sm2Ret = new SM2Result();
						sm2.Sm2Sign(md, sftd, softpub, sm2Ret);
						signData = Util.soft2HardSignData(sm2Ret.r, sm2Ret.s);
					}
				}
				return signData;

			} catch (Exception e) {
				throw new PKIException("8125", "signature operation failed", e);
			}
		}
		try {
			Signature signature = handle.getSignature();
			if (signature == null) {
				throw new PKIException("8125", "null == signature");
			}
			byte[] signData = signature.sign();
			return signData;
		} catch (Exception ex) {
			throw new PKIException("8125", "signature operation failed", ex);
		}
	}

	/**
	 * Verification counterpart of SignInit. The SM2 path uses the same fixed user id for Z; other
	 * types get a JCA Signature initialised with the public key.
	 */
	public JHandle VerifyInit(Mechanism mechanism, JKey key)
			throws PKIException {
		if (mechanism == null || key == null) {
			throw new PKIException("8126", "null == mechanism || null == prvKey");
		}
		String mType = mechanism.getMechanismType();
		if (!mechanism.isSignabled()) {
			throw new PKIException("8126", "signature operation failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}
		JHandle hd = new JHandle();
		hd.setKey(key);
		hd.setMech(mechanism);
		if (mType.equals("SM3withSM2Encryption")) {
			try {
				SM2 sm2 = SM2.Instance();
				byte[] eccsfpubk = Util.hardKey2SoftPubKey(key);
				ECPoint softpub = sm2.ecc_curve.decodePoint(eccsfpubk);
				SM3Digest sm3 = new SM3Digest();
				byte[] z = sm2.Sm2GetZ("1234567812345678".getBytes(), softpub);
				sm3.BlockUpdate(z, 0, z.length);
				hd.setSm3(sm3);
				return hd;
			} catch (Exception e) {
				throw new PKIException("8126", "signature operation failed", e);
			}
		}
		try {
			Signature signature = JitSignature.getInstance(mechanism
					.getMechanismType(), PROVIDER);
			signature.initVerify(Parser.convertPublicKey(key));
			hd.setSignature(signature);
			return hd;
		} catch (Exception ex) {
			
			throw new PKIException("8126", "signature operation failed", ex);
		}
	}

	public void VerifyUpdate(JHandle handle, byte[] sourceData)
			throws PKIException {
		Mechanism mechanism = handle.getMech();
		if (mechanism == null) {
			throw new PKIException("8126", "null == mechanism");
		}
		if (mechanism.getMechanismType().equals("SM3withSM2Encryption")) {
			SM3Digest sm3 = handle.getSm3();
			if (sm3 == null) {
				throw new PKIException("8126", "null == sm3");
			}
			sm3.BlockUpdate(sourceData, 0, sourceData.length);
		} else {
			try {
				Signature signature = handle.getSignature();
				signature.update(sourceData, 0, sourceData.length);
			} catch (Exception ex) {
				throw new PKIException("8126", "signature operation failed", ex);
			}
		}
	}

	/**
	 * The SM2 path decodes the signature with Util.Hard2softSignData, completes the SM3 value, and
	 * accepts only when the R recomputed by Sm2Verify equals r.
	 */
	public boolean VerifyFinal(JHandle handle, byte[] signData)
			throws PKIException {
		if (handle == null || signData == null) {
			throw new PKIException("8126", "null == handle || null == signData");
		}
		Mechanism mechanism = handle.getMech();
		if (mechanism == null) {
			throw new PKIException("8126", "null == mechanism");
		}
		if (mechanism.getMechanismType().equals("SM3withSM2Encryption")) {
			SM3Digest sm3 = handle.getSm3();
			JKey pubKey = handle.getKey();
			if (sm3 == null || pubKey == null) {
				throw new PKIException("8126", "null == sm3 || null == pubKey");
			}
			try {
				SM2 sm2 = SM2.Instance();
				byte[] eccsfpubk = Util.hardKey2SoftPubKey(pubKey);
				ECPoint softpub = sm2.ecc_curve.decodePoint(eccsfpubk);
				Mechanism digMech = new Mechanism("SM3");
				SM2Result sm2Ret = Util.Hard2softSignData(signData);
				byte[] md = new byte[32];
				sm3.doFinal(md, 0);
				sm2.Sm2Verify(md, softpub, sm2Ret.r, sm2Ret.s, sm2Ret);
				return sm2Ret.r.equals(sm2Ret.R);
			} catch (Exception e) {
				throw new PKIException("8126", "signature operation failed", e);
			}

		}
		try {
			Signature signature = handle.getSignature();
			if (signature == null) {
				throw new PKIException("8126", "null == signature");
			}
			return signature.verify(signData);
		} catch (Exception ex) {
			throw new PKIException("8126", "signature operation failed", ex);
		}
	}

	/**
	 * Starts a multi-part digest. SM3 gets a local SM3Digest, prefixed with Z from the fixed user
	 * id when the mechanism param holds a public key; other types get a BC MessageDigest.
	 */
	public JHandle DigestInit(Mechanism mechanism) throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mechanism.isDigestabled()) {
			throw new PKIException("8122", "Digest operation failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}
		JHandle hd = new JHandle();
		hd.setMech(mechanism);
		if (mType.equals("SM3")) {
			try{
			SM3Digest sm3 = new SM3Digest();
			JKey key =  (JKey) mechanism.getParam();
			if(key!=null){
				SM2 sm2 = SM2.Instance();
				byte[] eccsfpubk   =   Util.hardKey2SoftPubKey(key);
				ECPoint softpub  =   sm2.ecc_curve.decodePoint(eccsfpubk);
				byte[] z = sm2.Sm2GetZ("1234567812345678".getBytes(), softpub);
				sm3.BlockUpdate(z, 0, z.length);
			}
			hd.setSm3(sm3);
			return hd;
			}catch(Exception ex){
				throw new PKIException("8122", "Digest operation failed", ex);
			}
		}

		try {

			MessageDigest m = JitMessageDigest.getInstance(mType, PROVIDER);
			hd.setDig(m);
			return hd;
		} catch (Exception ex) {
			throw new PKIException("8122", "Digest operation failed", ex);
		}

	}

	/**
	 * Adds data to the SM3 or MessageDigest state that DigestInit stored. A handle from a
	 * different Init fails here, because the object it expects is null.
	 */
	public void DigestUpdate(JHandle handle, byte[] sourceData)
			throws PKIException {
		Mechanism mechanism = handle.getMech();
		if (mechanism == null) {
			throw new PKIException("8126", "null == mechanism");
		}
		if (mechanism.getMechanismType().equals("SM3")) {
			SM3Digest sm3 = handle.getSm3();
			if (sm3 == null) {
				throw new PKIException("8126", "null == sm3");
			}
			sm3.BlockUpdate(sourceData, 0, sourceData.length);
		} else {
			try {
				MessageDigest m = handle.getDig();
				if (m == null) {
					throw new PKIException("8126", "null == m");
				}
				m.update(sourceData, 0, sourceData.length);
			} catch (Exception ex) {
				throw new PKIException("8126", "signature operation failed", ex);
			}
		}

	}

	/**
	 * SM3 returns 32 bytes; other types return whatever the stored MessageDigest yields.
	 */
	public byte[] DigestFinal(JHandle handle) throws PKIException {
		Mechanism mechanism = handle.getMech();
		if (mechanism == null) {
			throw new PKIException("8126", "null == mechanism");
		}
		if (mechanism.getMechanismType().equals("SM3")) {
			SM3Digest sm3 = handle.getSm3();
			if (sm3 == null) {
				throw new PKIException("8126", "null == sm3");
			}
			byte[] md = new byte[32];
			sm3.doFinal(md, 0);
			return md;
		}
		try {
			MessageDigest m = handle.getDig();
			if (m == null) {
				throw new PKIException("8126", "null == m");
			}
			return m.digest();
		} catch (Exception ex) {
			throw new PKIException("8126", "signature operation failed", ex);
		}

	
	}
	/********************************RSA工具方法 hashSign用********************************/
	/**
	 * Writes in into out with PKCS#1 padding; only block type 1 is supported.
	 */
	public void addPacs1Padding(byte[] in, byte[] out, int type)
			throws PKIException {
		if(out.length<in.length+11){
			throw new PKIException("input padding data length too small.");
		}else{
			// Example: a 35-byte input into a 128-byte out gives paddingLengh 90, so out[0] is
			// 0x00, out[1] is the type, bytes 2 to 91 are 0xFF, byte 92 is 0x00, and the input
			// fills bytes 93 to 127.
			int paddingLengh = out.length - 3 - in.length;
			if(1==type||2==type){
				if(paddingLengh<8){
					throw new PKIException("input padding data length invalid.");
				}
			}
			out[0]=(byte) 0x00;
			out[1]=(byte) type;
			if(1==type){
				int i = 2;
				while(i<paddingLengh+2){
					out[i++]=(byte) 0xFF;
				}

				out[i++]=(byte) 0x00;
				System.arraycopy(in, 0, out, i, in.length);

			}else if (2==type){
				throw new PKIException("padding type invalid.");
			}else{
				throw new PKIException("padding type invalid.");
			}
		}

	}

	/**
	 * 将产生的杂凑值进行derdigest编码
	 */
	private byte[] Digest2DerEncode(byte[] hash,AlgorithmIdentifier algId) throws IOException {

		// The output is the DER DigestInfo SEQUENCE of algId and hash, which is the block that
		// PKCS#1 type 1 signing wraps.
		ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
		DEROutputStream         dOut = new DEROutputStream(bOut);
		DigestInfo digestInfo = new DigestInfo(algId, hash);
		dOut.writeObject(digestInfo);
		return bOut.toByteArray();
	}

	/**
	 * DER-encodes the hash as DigestInfo, applies PKCS#1 type 1 padding and
	 * signs the block with the raw RSA private key.
	 */
	public byte[] signHash(Mechanism mechanism, JKey prvKey, byte[] digest)
			throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mechanism.isSignabled()) {
			throw new PKIException("8125", "signature operation failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}
		if(mType.equals("SM3withSM2Encryption")){
			throw new PKIException("8125", "signature operation failed "
					+ "This operation does not support this type of mechanism "
					+ mType);
		}
		try{
			byte[] derDigest;
			AlgorithmIdentifier algoDig = null;
			// Sign2DigOid maps the signature mechanism to its hash OID. A null result stops
			// signing with 8125.
			DERObjectIdentifier digOid = Mechanism.Sign2DigOid(mechanism);
			if(null==digOid){
				throw new PKIException("8125", "signature operation failed,Sign2DigOid error.");
			}
			algoDig = new AlgorithmIdentifier(digOid, DERNull.instance);
			derDigest = this.Digest2DerEncode(digest, algoDig);

			RSAPrivateKey prvKeyParams = (RSAPrivateKey) Parser.convertPrivateKey(prvKey);
			int bitSize = prvKeyParams .getModulus().bitLength();
			// The block is one byte shorter than the modulus; the missing byte takes the place of
			// PKCS#1's leading 0x00 and keeps the value below the modulus. Example: a 2048-bit
			// modulus gives 255 bytes. With a D-byte DigestInfo, bytes 1 to 253-D are 0xFF, byte
			// 254-D is 0x00, and the DigestInfo fills the last D bytes.
			final int size = (bitSize + 7) / 8 - 1;
			byte[] block = new byte[size];
			block[0] = 0x01;                       // type code 1
			for (int i = 1; i != block.length - derDigest.length - 1; i++) {
				block[i] = (byte)0xFF;
			}
			block[block.length - derDigest.length - 1] = 0x00;        // mark the end of the padding
			System.arraycopy(derDigest, 0, block, block.length - derDigest.length, derDigest.length);
			Mechanism mech = new Mechanism("RSA/ECB/PKCS1PADDING");
			// Raw RSA is applied to the hand-built block, because the padding is already in place
			// and must not be added again.
			byte[] signData = doCipher_RSA_ext(mech, prvKey, true, block);
			return signData;
		}catch(Exception ex) {
			throw new PKIException("8125", "signature operation failed", ex);
		}
	}

	/**
	 * Decrypts the signature with the RSA public key and compares it with the
	 * DER-encoded DigestInfo of the hash.
	 */
	public boolean verifySignHash(Mechanism mechanism, JKey pubKey, byte[] digest,
			byte[] signedData) throws PKIException {
		String mType = mechanism.getMechanismType();
		if (!mechanism.isSignabled()) {
			throw new PKIException("8126",
					"Verify signature failed operation "
							+ "This operation does not support this type of mechanism "
							+ mType);
		}
		if(mType.equals("SM3withSM2Encryption")){
			throw new PKIException("8126",
					"Verify signature failed operation "
							+ "This operation does not support this type of mechanism "
							+ mType);
		}
		try{
			AlgorithmIdentifier algoDig = null;
			byte[] derDigest;
			byte[] decData;
			DERObjectIdentifier digOid = Mechanism.Sign2DigOid(mechanism);
			if(null==digOid){
				throw new PKIException("8126",
						"Verify signature failed operation,Sign2DigOid error.");
			}
			algoDig = new AlgorithmIdentifier(digOid, DERNull.instance);
			derDigest = Digest2DerEncode(digest, algoDig);

			Mechanism mech = new Mechanism("RSA/ECB/PKCS1PADDING");
			// Decrypting with the public key under PKCS#1 padding strips the type 1 padding and
			// leaves the DigestInfo. That must match the DigestInfo built from digest byte for
			// byte.
			decData = doCipher(mech,pubKey, false, signedData);
			return Arrays.equals(decData, derDigest);

		}catch(Exception ex) {
			throw new PKIException("8125", "signature operation failed", ex);
		}
	}

	/**
	 * The software library has no implementation of this; it always returns null.
	 */
	@Override
	public EnvkeyParam generateKeyPair_ex(JKey pubKey, Mechanism mechanism,
			int keyLength, String prvid, String pubid) throws PKIException {
		return null;
	}

	/**
	 * Opens an SM2 key envelope: a two-element SEQUENCE holding the SM4-encrypted private key as
	 * an OCTET STRING and the SM2-encrypted SM4 key. The SM4 key is recovered with prvKey through
	 * SM2_RAW. The private key block is then decrypted with SM4_ECB and turned into a JKey by
	 * Util.getPrvKey. Bad input gives 8191.
	 */
	@Override
	public JKey decryptPrvEnv(JKey prvKey, byte[] envKeyData)
			throws PKIException {
		if(prvKey==null||envKeyData==null){
			throw new PKIException("8191", "decryption operation failed"
					+ "invalid param");
		}
		ASN1Sequence seq = DERSequence
				.getInstance(Parser.writeBytes2DERObj(envKeyData));
		
		if (2 != seq.size())
			throw new PKIException("8191", "decryption operation failed"
					+ "invalid param");
		
		DEROctetString octPrvData = DEROctetString.
				getInstance(seq.getObjectAt(0));
		
		new DERSequence(seq.getObjectAt(1));
		if(octPrvData == null){
			throw new PKIException("8191", "decryption operation failed"
					+ "invalid param");
		}
		
		byte[] encSysKeyData = Parser.writeDERObj2Bytes(seq.getObjectAt(1));
		byte[] encryptedData = octPrvData.getOctets();
		Mechanism mech = new Mechanism("SM2_RAW");
		
		byte[] sysData = decrypt(mech, prvKey, encSysKeyData);
		if(sysData==null){
			throw new PKIException("8191", "decryption operation failed"
					+ "decrypt syskey error.");
		}
		
		Mechanism mech1 = new Mechanism("SM4_ECB");
		JKey syskey = new JKey("SM4", sysData);
		byte[] encData = new byte[48];
		// A 48-byte payload is used as it is. Any other length has its first 3 bytes skipped and
		// the rest copied into 48 bytes, so a 51-byte payload contributes bytes 3 to 50. A shorter
		// payload leaves trailing zeros, and a longer one makes the copy throw.
		if(48!=encryptedData.length){
			System.arraycopy(encryptedData, 3, encData, 0, encryptedData.length-3);
		}else{
			encData = encryptedData;
		}
		
		byte[] prvKeyData = decrypt(mech1, syskey, encData);
		
		byte[] rvData = new byte[32];
		// The first 4 bytes of the decrypted block are dropped, and the rest must fit in 32 bytes.
		// For example, 36 decrypted bytes give a full 32-byte value for Util.getPrvKey.
		System.arraycopy(prvKeyData, 4, rvData, 0, prvKeyData.length-4);
		try {
			JKey key = Util.getPrvKey(rvData);
			return key;
		} catch (Exception e) {
			throw new PKIException("8191", "decryption operation failed"
					+ "convert key data to JKey error", e);
		}
	}
	/**
	 * Derives a key by chained encryption. Only SM4_ECB and AES_ECB are accepted. The
	 * DeriveKeyParam in extParam supplies userId and deriveTime, and userId must hold at least
	 * deriveTime slices of 16 bytes. Each round takes the next slice, inverts its second half, and
	 * encrypts it under the current key; the result, cut to the key size, becomes the next key.
	 */
	public JKey deriveKey(JKey sourceKey, Mechanism mechanism, int keyLength) throws PKIException{
		if(!Mechanisms.SM4_ECB.equals(mechanism) && !Mechanisms.AES_ECB.equals(mechanism)){
			throw new PKIException(PKI30ExceptionMessage.PK30E0404,mechanism.getMechanismType());
		}
		Object obj = mechanism.getExtParam();
		int len;
		if(Mechanisms.DES_ECB.equals(mechanism) || Mechanisms.DES3_ECB.equals(mechanism)){
			len=8;
		}else {
			len=16;
		}
		if(obj==null || !(obj instanceof DeriveKeyParam)){
			throw new PKIException(PKI30ExceptionMessage.PK30E0400);
		}
		DeriveKeyParam dkp = (DeriveKeyParam)obj;
		byte[] userId = dkp.getUserId();
		if(userId==null){
			throw new PKIException(PKI30ExceptionMessage.PK30E0401);
		}
		int deriveTime = dkp.getDeriveTime();
		if(deriveTime<=0){
			throw new PKIException(PKI30ExceptionMessage.PK30E0402);
		}
		if(userId.length < deriveTime * len){
			throw new PKIException(PKI30ExceptionMessage.PK30E0403);
		}
		// Example with deriveTime 2 and a 32-byte userId: round 0 encrypts bytes 0 to 15, with
		// bytes 8 to 15 XORed with 0xFF, under sourceKey.clone() and gives K1. Round 1 does the
		// same with bytes 16 to 31 under K1, and the resulting K2 is returned.
		JKey tmp = sourceKey.clone();
		for(int i=0; i<deriveTime; i++){
			byte[] sourceData = ArraysUtil.copyOfRange(userId, len*i, (i+1)*len);
			for(int j=len/2;j<len; j++){
				sourceData[j]^=0xFF;
			}
			byte[] nextKey = encrypt(mechanism.clone(),tmp,sourceData);
			if(Mechanisms.SM4_ECB.equals(mechanism)){
				tmp = new JKey(tmp.getKeyType(),ArraysUtil.copyOfRange(nextKey, 0, 16));
			}else{
				// For AES, the length of the next key follows keyLength: 256 keeps the whole
				// encryption output, 192 keeps the first 24 bytes, and anything else keeps the
				// first 16. SM4 always keeps 16.
				if(keyLength==256){
					tmp = new JKey(tmp.getKeyType(),nextKey);
				}else if (keyLength==192){
					tmp = new JKey(tmp.getKeyType(),ArraysUtil.copyOfRange(nextKey, 0, 24));
				}else{
					tmp = new JKey(tmp.getKeyType(),ArraysUtil.copyOfRange(nextKey, 0, 16));
				}
			}
		}
		return tmp;
	}
	
	
	/**
	 * The software library has no implementation of this; it always returns null.
	 */
	@Override
	public byte[] exportSymmetricKey(JKey symmKey,JKey aysmmPubKey) throws PKIException {
		
		return null;
	}
	/**
	 * Ends a multi-part decryption. For SM4, the bytes still buffered in the handle plus
	 * sourceData are decrypted at once, with the padding setting from decryptInit. Other types
	 * finish the JCE cipher that decryptInit stored.
	 */
	@Override
	public byte[] decryptFinal(JHandle handle, Mechanism mechanism,
			byte[] sourceData) throws PKIException {
		String mType = mechanism.getMechanismType();
		if(mType.equals("SM4_ECB")||mType.equals("SM4_CBC")){
			try{
				// The handle's buffer holds whatever decryptUpdate left over, and getAll returns
				// it together with this last piece.
				handle.getBuffer().put(sourceData);
				byte[]all = handle.getBuffer().getAll();
				byte[]out;
				SM4 sm4 = handle.getSm4();
				Sm4_Context ctx = handle.getCtx();
				// Ciphertext always comes in whole blocks, so a total that is not a multiple of 16
				// is rejected whatever the padding setting is.
				if(all.length%16!=0){
					throw new PKIException("8120", "encryption failed" + "sourceData lens error.");
				}
				if(mType.equals("SM4_ECB")){
					out = sm4.sm4_crypt_ecb(ctx, all);  				
				}else{
					CBCParam cbcParam = (CBCParam) mechanism.getParam();
					if (cbcParam == null)
						throw new PKIException("CBC parameter is empty");
					out = sm4.sm4_crypt_cbc(ctx, cbcParam.getIv(), all);	
				}		
				return out;
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
		}	
		if(mType.equals("SM2_RAW")){
			throw new PKIException("8120", "encryption failed" + "unsupport sm2 init");
		}
		try {
			// JCE doFinal processes sourceData plus any bytes the cipher held back from earlier
			// update calls.
			byte [] res = handle.getSoftLibHandle().doFinal(sourceData);
			return res;
		}catch(Exception ex){
			throw new PKIException("8121", "decryption operation failed", ex);
		}
	}
	/**
	 * Prepares a decryption handle. SM4 types keep an SM4 key schedule and context in the handle,
	 * and SM2_RAW is refused. Other types get a JCE Cipher initialised with PBE or CBC parameters,
	 * as the name requires.
	 */
	@Override
	public JHandle decryptInit(Mechanism mechanism, JKey deKey)
			throws PKIException {
		try{
			String mType = mechanism.getMechanismType();
			JHandle handle = null;
			if(mType.equals("SM4_ECB")||mType.equals("SM4_CBC")){
				try {					
					Sm4_Context ctx = new Sm4_Context();
					 SM4 sm4 = new SM4();
					 ctx.isPadding = mechanism.isPad();
					 sm4.sm4_setkey_dec(ctx, deKey.getKey());	
					handle = new JHandle();
					handle.setSm4(sm4);
					handle.setMech(mechanism);
					handle.setCtx(ctx);
					return handle;
				} catch (Exception ex) {
					throw new PKIException("8120", "encryption failed", ex);
				}
			}			
			if (mType.equals("SM2_RAW")) {
				throw new PKIException("8120", "encryption failed" + "unsupport sm2 init");
			}
			javax.crypto.Cipher largeDataCipher = JitCipher.getInstance(mType, PROVIDER);
			int cipherMode = javax.crypto.Cipher.DECRYPT_MODE;
			if(mType.indexOf("PBE")!=-1){
				PBEParam pbeParam = (PBEParam)mechanism.getParam();
				if(pbeParam == null)
					throw new PKIException("PBE parameter is empty");
				PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations());
				largeDataCipher.init(cipherMode, Parser.convertKey(deKey), pbeSpec);
			}else if(mType.indexOf("CBC")!=-1){
				CBCParam cbcParam = (CBCParam)mechanism.getParam();
				if(cbcParam == null)
					throw new PKIException("CBC parameter is empty");
				IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
				largeDataCipher.init(cipherMode, Parser.convertKey(deKey), iv);
			}else{
				largeDataCipher.init(cipherMode, Parser.convertKey(deKey));
			}
			handle = new JHandle(0L, largeDataCipher);
			return handle;
		}catch(Exception ex){
			throw new PKIException("8120", "decryption operation failed", ex);
		}
	}
	/**
	 * For SM4, data is collected in the handle's buffer, and only the whole blocks that getBlock
	 * hands back are decrypted; null means nothing is ready yet.
	 */
	@Override
	public byte[] decryptUpdate(JHandle handle, Mechanism mechanism,
			byte[] sourceData) throws PKIException {
		String mType = mechanism.getMechanismType();
		if(mType.equals("SM4_ECB")||mType.equals("SM4_CBC")){
			try{
				handle.getBuffer().put(sourceData);
				byte[]block = handle.getBuffer().getBlock();
				if(block==null){
					return null;
				}
				byte[]out;
				SM4 sm4 = handle.getSm4();
				Sm4_Context ctx = handle.getCtx();
				boolean isPadding = ctx.isPadding;			
				// Padding is switched off for intermediate blocks and restored afterwards, so only
				// decryptFinal removes padding from the last block.
				ctx.isPadding = false;
				if(mType.equals("SM4_ECB")){
				    out = sm4.sm4_crypt_ecb(ctx, block);  				
				}else{
					CBCParam cbcParam = (CBCParam) mechanism.getParam();
					if (cbcParam == null)
						throw new PKIException("CBC parameter is empty");
					out = sm4.sm4_crypt_cbc(ctx, cbcParam.getIv(), block);	
				}	
				ctx.isPadding = isPadding;
				return out;
			} catch (Exception ex) {
				throw new PKIException("8120", "encryption failed", ex);
			}
		}			
		if (mType.equals("SM2_RAW")) {
			throw new PKIException("8120", "encryption failed" + "unsupport sm2 init");
		}
		try {
			byte [] res = handle.getSoftLibHandle().update(sourceData);
			return res;
		}catch(Exception ex){
			throw new PKIException("8121", "decryption operation failed", ex);
		}
	}
	/**
	 * Ends a multi-part encryption, and the handle must carry the mechanism set by encryptInit. In
	 * the SM4 branch, the buffered tail is encrypted with padding if it is enabled, so without
	 * padding its length must be a multiple of 16. Other types finish the stored JCE cipher.
	 */
	@Override
	public byte[] encryptFinal(JHandle handle, Mechanism mechanism,
			byte[] sourceData) throws PKIException {
			Mechanism mType = handle.getMech();
			if(mType== null){
				throw new PKIException("8120", "encryption failed" + " mech is null");
			}
			if(mType.equals("SM4_ECB")||mType.equals("SM4_CBC")){
				try{
					handle.getBuffer().put(sourceData);
					byte[]sourceData1 = handle.getBuffer().getAll();
					byte[]out;
					SM4 sm4 = handle.getSm4();
					Sm4_Context ctx = handle.getCtx();					
					if(sourceData1.length%16!=0&&!ctx.isPadding){
						throw new PKIException("8120", "encryption failed" + "sourceData lens error.");
					}
					if(mType.equals("SM4_ECB")){
					    out = sm4.sm4_crypt_ecb(ctx, sourceData1);  				
					}else{
						CBCParam cbcParam = (CBCParam) mechanism.getParam();
						if (cbcParam == null)
							throw new PKIException("CBC parameter is empty");
						out = sm4.sm4_crypt_cbc(ctx, cbcParam.getIv(), sourceData1);	
					}		
					return out;
				} catch (Exception ex) {
					throw new PKIException("8120", "encryption failed", ex);
				}
			}
			
			if (mType.equals("SM2_RAW")) {
				throw new PKIException("8120", "encryption failed" + "unsupport sm2 init");
			}
			try {
				byte [] res = handle.getSoftLibHandle().doFinal(sourceData);
				return res;
			}catch(Exception ex){
				throw new PKIException("8121", "decryption operation failed", ex);
			}
		
	}
	/**
	 * Encryption counterpart of decryptInit. Unlike decryptInit, the JCE path also records the
	 * mechanism in the handle, which encryptUpdate and encryptFinal require.
	 */
	@Override
	public JHandle encryptInit(Mechanism mechanism, JKey enKey)
			throws PKIException {
		try{
			String mType = mechanism.getMechanismType();
			JHandle handle = null;
			if(mType.equals("SM4_ECB")||mType.equals("SM4_CBC")){
				try {
					Sm4_Context ctx = new Sm4_Context();
					 SM4 sm4 = new SM4();
					 ctx.isPadding = mechanism.isPad();
					
					
					 sm4.sm4_setkey_enc(ctx, enKey.getKey());	
					 handle = new JHandle();
					 handle.setSm4(sm4);
					 handle.setMech(mechanism);
					 handle.setCtx(ctx);
					 return handle;
				} catch (Exception ex) {
					throw new PKIException("8120", "encryption failed", ex);
				}
			
			}
			if (mType.equals("SM2_RAW")) {
				throw new PKIException("8120", "encryption failed" + "unsupport sm2 init");
			}
			javax.crypto.Cipher largeDataCipher = JitCipher.getInstance(mType, PROVIDER);
			int cipherMode = javax.crypto.Cipher.ENCRYPT_MODE;
			if(mType.indexOf("PBE")!=-1){
				PBEParam pbeParam = (PBEParam)mechanism.getParam();
				if(pbeParam == null)
					throw new PKIException("PBE parameter is empty");
				PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations());
				largeDataCipher.init(cipherMode, Parser.convertKey(enKey), pbeSpec);
			}else if(mType.indexOf("CBC")!=-1){
				CBCParam cbcParam = (CBCParam)mechanism.getParam();
				if(cbcParam == null)
					throw new PKIException("CBC parameter is empty");
				IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
				largeDataCipher.init(cipherMode, Parser.convertKey(enKey), iv);
			}else{
				largeDataCipher.init(cipherMode, Parser.convertKey(enKey));
			}
			 handle =new JHandle(0L, largeDataCipher);
			 handle.setMech(mechanism);
			 return handle;		
		}catch(Exception ex){
			throw new PKIException("8120", "decryption operation failed", ex);
		}
	}
	/**
	 * Mirrors decryptUpdate but reads the mechanism from the handle; a handle without one fails
	 * with 8120.
	 */
	@Override
	public byte[] encryptUpdate(JHandle handle, Mechanism mechanism,
			byte[] sourceData) throws PKIException {
			Mechanism mType = handle.getMech();
			if(mType== null){
				throw new PKIException("8120", "encryption failed" + " mech is null");
			}
			if(mType.equals("SM4_ECB")||mType.equals("SM4_CBC")){
				try{
					handle.getBuffer().put(sourceData);
					byte[]block = handle.getBuffer().getBlock();
					if(block==null){
						return null;
					}
					byte[]out;
					SM4 sm4 = handle.getSm4();
					Sm4_Context ctx = handle.getCtx();
					boolean isPadding = ctx.isPadding;			
					// As in decryptUpdate, padding is held off for intermediate blocks, so only
					// encryptFinal pads.
					ctx.isPadding = false;
					if(mType.equals("SM4_ECB")){
					    out = sm4.sm4_crypt_ecb(ctx, block);  				
					}else{
						CBCParam cbcParam = (CBCParam) mechanism.getParam();
						if (cbcParam == null)
							throw new PKIException("CBC parameter is empty");
						out = sm4.sm4_crypt_cbc(ctx, cbcParam.getIv(), block);	
					}	
					ctx.isPadding = isPadding;
					return out;
				} catch (Exception ex) {
					throw new PKIException("8120", "encryption failed", ex);
				}
			}
			if (mType.equals("SM2_RAW")) {
				throw new PKIException("8120", "encryption failed" + "unsupport sm2 init");
			}
			try {
				byte [] res = handle.getSoftLibHandle().update(sourceData);
				return res;
			}catch(Exception ex){
				throw new PKIException("8121", "decryption operation failed", ex);
			}
			
	
	}
	
}
