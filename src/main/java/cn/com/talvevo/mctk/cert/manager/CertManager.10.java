package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.constant.CertAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CertManager extends BaseManager {

	private String TAG = this.getClass().getSimpleName();
	ICertHandler certHandler = null;

    // this is for hardware SE
    private String ckID = "";
    /**
     * Both IDs stay "" until a P10 generation succeeds and are cleared again at the start of each
     * attempt.
     */
    private String rsaCkID = "";

    protected String getSM2P10WitchCredential(String credential, String pwd) throws PNXCertException {
        reset();
        this.ckID = "";
        int certSize = 0;
        P10RequestData p10Data = null;
        String alias = null;
        String p10 = null;
        boolean flag = false;

        try {
            p10Data = genSM2P10(credential, certSize, pwd);
            p10 = p10Data.getP10Request();
            alias = genP10Alias(p10);
            MLog.i("getSM2P10WitchCredential p10alias before",alias);
            // Hardware handlers key everything by the CKID returned with the P10. Soft handlers
            // use the alias derived from the P10 text, with "/" swapped for "-".
            if (this.certHandler instanceof HardHandler) {
                alias = p10Data.getCKID();
                MLog.i("getSM2P10WitchCredential p10alias after",alias);
            } else {
                // Soft aliases become file names, so "/" would be read as a directory separator.
                alias = alias.replaceAll("/", "-"); // no need to replace for
                // HardHandler ckid
                MLog.i("getSM2P10WitchCredential p10alias after",alias);
            }
            // Set only after every step succeeds. The field was cleared above, so a failed call
            // leaves getCKID returning "".
            this.ckID = alias;
            flag = true;
        } catch (PNXCertException e) {
            MLog.e("getSM2P10WitchCredential", "getSM2P10WitchCredential SM2 p10 PNXCertException", e);
            this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            MLog.e("getSM2P10WitchCredential", "getSM2P10WitchCredential SM2 p10 Exception", e);
            this.setErrorCode("C0100108");
            throw new PNXCertException("C0100108", e);
        } finally {
            // Cleanup depends on outcome. On failure, the hardware key is deleted only if the P10
            // was produced, and this alias's temp files are removed. On success, this alias's
            // files are kept and every other cached alias is purged instead.
            if (!flag) {
                if (this.certHandler instanceof HardHandler && null != p10Data
                        && !TextUtils.isEmpty(alias)) {
                    deleteExistCert(alias);
                }
                if (!TextUtils.isEmpty(alias)) {
                    this.delTmpFile(alias);
                }

            } else {
                if (!TextUtils.isEmpty(alias)) {
                    this.delAllTmpFile(alias);
                }
            }
        }
        return p10;
    }
	
	/**
     * 获取CKID
     * @return
     */
    public String getCKID() {
		return ckID;
	}
    
    /**
     * 获取RSA的CKID
     * @return
     */
	public String getRsaCKID() {
		return rsaCkID;
	}

    /**
     * Removes every cached public-key file of the active handler's type except the one for the
     * alias just created. For hardware, it also deletes device keys that have no certificate under
     * the same alias. A failure on one alias is logged and the loop goes on to the next.
     */
    private void delAllTmpFile(String alias) {
        String filesuffix;
        if (this.certHandler instanceof HardHandler) {
            filesuffix = ".hardpub";
        } else {
            filesuffix = ".softpub";
        }
        String[] alisNameArry = FileUtil.findFileName(PNXConfigConstant.CACHEDIR,filesuffix);
        for (String aliasname : alisNameArry) {
            if (!alias.equals(aliasname)) {
                this.delTmpFile(aliasname);
                if (this.certHandler instanceof HardHandler) {
                    try {
                        if (!hasKeyCertByAlias(aliasname)) {
                            deleteExistCert(aliasname);
                        }
                    } catch (Exception e) {
                        MLog.e("delAllTmpFile", "Exception", e);
                    }
                }
            }
        }
    }

	protected String getRsaP10WitchCredential(String credential, String pwd,
                                              int keySize) throws PNXCertException {
        reset();
        String p10_str = null;
        this.rsaCkID = "";
        boolean flag = false;
        P10RequestData p10req = null;
        String alias = null;

        try {

            MLog.i("getRsaP10WitchCredential CertSize", "keySize:" + keySize);

            p10req = genRSAP10(credential, keySize, pwd);
            p10_str = p10req.getP10Request();

            alias = genP10Alias(p10_str);
            MLog.e("getRsaP10WitchCredential p10alias before",alias);
            if (this.certHandler instanceof HardHandler) {
                alias = p10req.getCKID();
                MLog.i("getRsaP10WitchCredential p10alias after",alias);
            } else {
                alias = alias.replaceAll("/", "-");// no need to replace for
                // HardHandler ckid
                MLog.i("getRsaP10WitchCredential p10alias after",alias);
            }
            // As with ckID, getRsaCKID returns "" after a failed call.
            this.rsaCkID = alias;

            flag = true;

        } catch (PNXCertException e) {
            MLog.e("getRsaP10WitchCredential", "getRsaP10WitchCredential RSA p10 PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("getRsaP10WitchCredential", "getRsaP10WitchCredential RSA cert p10 Exception", e);
            throw new PNXCertException("C0100108", e);
        } finally {
            // Same cleanup as the SM2 path. A failure before the alias is known leaves alias null,
            // so nothing is deleted.
            if (!flag) {
                if (this.certHandler instanceof HardHandler && null != p10req
                        && !TextUtils.isEmpty(alias)) {
                    deleteExistCert(alias);
                }
                if (!TextUtils.isEmpty(alias)) {
                    this.delTmpFile(alias);
                }

            } else {
                if (!TextUtils.isEmpty(alias)) {
                    this.delAllTmpFile(alias);
                }
            }
        }
        return p10_str;
    }

    private void delTmpFile(String alias) {
        if (this.certHandler instanceof HardHandler) {
            // Hardware keeps only a public-key cache file, while the soft path has both public and
            // private files.
            String pubfilePath = FileUtil.buildFilePathByChdir(alias,".hardpub");
            FileUtil.deleteFile(pubfilePath);
        } else {
            String pubfilePath = FileUtil.buildFilePathByChdir(alias,".softpub");
            FileUtil.deleteFile(pubfilePath);
            String prifilePath = FileUtil.buildFilePathByChdir(alias,".softpri");
            FileUtil.deleteFile(prifilePath);
        }

    }

    /**
     * check cache key and cert sync
     * @param alias
     * @return
     */
	private boolean hasKeyCertByAlias(String alias) {
		// Returns false both when no entry matches and when the list cannot be read. Callers
		// therefore treat a lookup error as "no certificate".
		List<CertEntry> certList;
		try {

			certList = getCertList();
			for (int i = 0; i < certList.size(); i++) {
				CertEntry cert = certList.get(i);
				if (alias.equals(cert.getAilas().trim())) {  // because with space behind alias
					System.out.println("alias:" + alias
							+ " ismatch success in key exists ");
					return true;
				}
			}

		} catch (PNXCertException e) {
			MLog.e("hasKeyCertByAlias", "PNXClientException", e);
		}
		return false;
	}

	public CertResponse getCertResponse(String credential, String p10,
                                        String gatewayIp, int gatewayPort, int certType) throws Exception {
        reset();
        CertResponse certRep;
        // Type 0 sends the P10 in the first slot only. Any other value sends it in both slots.
        if (certType == 0) {
            try {
                // 请求CA服务器获取证书数据
                certRep = requestCertsFromCA(credential, p10, null, gatewayIp, gatewayPort, null);
                return certRep;
            } catch (PNXCertException e) {
                MLog.e("getCertResponse", "request RSA cert error", e);
                this.setErrorCode(e.getErrorCode());
                throw e;
            }
        }
        try {
            // 请求CA服务器获取证书数据
            certRep = requestCertsFromCA(credential, p10, p10, gatewayIp, gatewayPort, null);
            return certRep;
        } catch (PNXCertException e) {
            MLog.e("getCertResponse", "request RSA cert error", e);
            this.setErrorCode(e.getErrorCode());
            throw e;
        }
    }

    /**
     * 使用P7b导入证书
     * @param certType 证书类型（RSA/SM2）
     * @param pwd 证书密码
     * @param p7b     单证：P7b
     * @param doublep7b   双证：P7b/编码证书
     * @param doubleEncryptedPrivateKey  双证：加密密钥
     * @param sessionKeyAlg        双证：会话密钥算法
     * @param doubleEncryptedSessionKey  双证：加密后的会话密钥
     * @return
     * @throws PNXCertException
     */
    public boolean importCertWithP7b(String certType, String pwd, String p7b, String doublep7b, String doubleEncryptedPrivateKey, String sessionKeyAlg, String doubleEncryptedSessionKey) throws PNXCertException {
		boolean isSuccess = false;
		CertResponse response = new CertResponse();
		response.setP7b(p7b); //单证
		response.setDoubleP7b(doublep7b);
		response.setDoubleEncryptedPrivateKey(doubleEncryptedPrivateKey);
		response.setDoubleEncryptedSessionKey(doubleEncryptedSessionKey);
		response.setSessionKeyAlg(sessionKeyAlg);
		// A true result rejects the response with C0100124 before any P7b parsing or file writes.
		boolean is_RSA = verfiyCertResponseFail(response, certType, true);
		if (is_RSA) {
            throw new PNXCertException("C0100124");
		}
		X509Cert[] certs;
		try {
			certs = getP7bCert(response, false);
		} catch (PKIException e) {
            throw new PNXCertException("C0100111", "P7b解析失败");
		}
		PubFileVo savePubFileVo = certHandler.getPubCertFileWithP7b(certs, pwd);
		// The private-key path is the public one with its suffix swapped, e.g. "abc.softpub"
		// becomes "abc.softpri". The pattern is a regex, so "." matches any character.
		String priPath = savePubFileVo.getPath().replaceAll(".softpub", ".softpri");
		// Only the exact string "RSA" selects RSA. Any other value, including null, is imported as
		// SM2.
		if ("RSA".equals(certType)) {
			isSuccess = importRsaCertWithP7b(priPath, savePubFileVo, response,
					pwd);
		} else {
			isSuccess = importSm2CertWithP7b(priPath, savePubFileVo, response,
					pwd);
		}
		return isSuccess;
	}

	/**
	 * Imports a single certificate
	 * 
	 * @param pwd
	 *            certPwd
	 * @param certType
	 *            certType RSA/SM2
	 * @param cert
	 *            certificate content
	 * @return
	 * @throws PNXCertException
	 */
	public boolean importCertWithP7b(String pwd,
			String certType, String cert) throws PNXCertException {
		boolean isSuccess = false;
		X509Cert[] certs = new X509Cert[1];
		try {
			// The certificate text is converted to bytes with the platform default charset.
			X509Cert x509Cert = new X509Cert(cert.getBytes());
			certs[0] = x509Cert;
		} catch (PKIException e) {
			MLog.e(TAG, "importCertByBtk", e);
            throw new PNXCertException("C0100001");
		}
		PubFileVo savePubFileVo = certHandler.getPubCertFileWithP7b(certs, pwd);
		// Same suffix swap as the P7b import.
		String priPath = savePubFileVo.getPath().replaceAll(".softpub", ".softpri");
		// Only the exact string "RSA" selects RSA; anything else goes to SM2.
		if ("RSA".equals(certType)) {
			isSuccess = importRsaCertWithP7b(priPath, savePubFileVo, pwd);
		} else {
			isSuccess = importSm2CertWithP7b(priPath, savePubFileVo, pwd);
		}
		return isSuccess;
	}

	private boolean importRsaCertWithP7b(String priPath,PubFileVo savePubFileVo,CertResponse response, String pwd) throws PNXCertException {
		boolean isSuccess = false;
		boolean isDouble;
		String path = priPath;
		// Hardware handlers store by alias, not by file path.
		if (certHandler instanceof HardHandler) {
			path = savePubFileVo.getAlias();
		}
		try {
			if (!TextUtils.isEmpty(response.getDoubleP7b())) {
				// The double P7b must contain a certificate whose subject equals the signing
				// certificate's subject. Otherwise the import fails with C0100111.
				isDouble = false;
				X509Cert[] doubleP7b = getP7bCert(response, true);
				for (X509Cert x509Cert : doubleP7b) {
					if (savePubFileVo.getCert().getSubject().equals(x509Cert.getSubject())) {
						certHandler.saveRsaDoubleWithP7b(savePubFileVo.getCert(), x509Cert, response, pwd, path);
                        isDouble = true;
						break;
					}
				}
				if (!isDouble) {
                    throw new PNXCertException("C0100111", "导入双证失败");
				}
			} else {
				certHandler.saveRsaSignleWithP7b(path, savePubFileVo.getCert(), pwd);
			}
			isSuccess = true;
		} catch (Exception ce) {
            MLog.e("importRsaCertWithP7b","Exception",ce);
            throw new PNXCertException("C0100111", "导入rsa证书失败",ce);

		} finally {
			// On failure, the hardware path deletes only when a certificate entry with this alias
			// is listed, while the soft path deletes unconditionally. On success, only the temp
			// pub/pri files are removed.
			if (!isSuccess) {
				if (certHandler instanceof HardHandler) {
					// check hard rsa on dev key
					if (hasKeyCertByAlias(savePubFileVo.getRepacleAlias())) {
						deleteExistCert(savePubFileVo.getRepacleAlias());
					}
				} else {
					deleteExistCert(savePubFileVo.getRepacleAlias());
				}
			} else {
				delTmpFile(savePubFileVo.getRepacleAlias());
			}
		}
		return isSuccess;
	}

	private boolean importRsaCertWithP7b(String priPath,
			PubFileVo savePubFileVo, String pwd) throws PNXCertException {
		boolean isSuccess = false;
		String path = priPath;
		// Hardware handlers take the alias in place of a file path.
		if (certHandler instanceof HardHandler) {
			path = savePubFileVo.getAlias();
		}
		try {
			certHandler.saveRsaSignleWithP7b(path, savePubFileVo.getCert(), pwd);
			isSuccess = true;
		} catch (Exception ce) {

			MLog.e("importRsaCertWithP7b","Exception",ce);

            throw new PNXCertException("C0100111", "导入rsa证书失败",ce);

		} finally {
			// Same failure and success cleanup as the double-certificate RSA import.
			if (!isSuccess) {
				if (certHandler instanceof HardHandler) {
					// check hard rsa on dev key
					if (hasKeyCertByAlias(savePubFileVo.getRepacleAlias())) {
						deleteExistCert(savePubFileVo.getRepacleAlias());
					}
				} else {
					deleteExistCert(savePubFileVo.getRepacleAlias());
				}
			} else {
				delTmpFile(savePubFileVo.getRepacleAlias());
			}
		}
		return isSuccess;
	}

    private boolean importSm2CertWithP7b(String priPath,PubFileVo savePubFileVo,CertResponse response, String pwd) throws PNXCertException {
		boolean isSuccess = false;
		try {
			boolean isDouble = false;
			if (TextUtils.isEmpty(response.getDoubleP7b())) {
				certHandler.saveSm2SignleWithP7b(savePubFileVo.getRepacleAlias(),priPath, savePubFileVo.getCert(), pwd);
			} else {
				X509Cert[] doubleP7b = getP7bCert(response, true);
				for (X509Cert x509Cert : doubleP7b) {
					if (savePubFileVo.getCert().getSubject().equals(x509Cert.getSubject())) {
						certHandler.saveSm2DoubleWithP7b(savePubFileVo.getRepacleAlias(), pwd,savePubFileVo.getCert(), x509Cert, response,priPath);
						isDouble = true;
						break;
					}
				}
				if (!isDouble) {
                    throw new PNXCertException("C0100111", "导入双证失败");
				}
			}
            isSuccess = true;
		}catch (Exception ce) {
			MLog.e("importSm2CertWithP7b","Exception",ce);
            throw new PNXCertException("C0100111", "导入sm2证书失败",ce);
		}finally {
			// Same cleanup rule as the RSA import: the hardware delete is guarded by the
			// certificate list, and the soft delete is not.
			if (!isSuccess) {
				if (certHandler instanceof HardHandler) {
					// check hard sm2 on dev key
					if (hasKeyCertByAlias(savePubFileVo.getRepacleAlias())) {
						deleteExistCert(savePubFileVo.getRepacleAlias());
					}
				} else {
					deleteExistCert(savePubFileVo.getRepacleAlias());
				}
			} else {
				delTmpFile(savePubFileVo.getRepacleAlias());
			}
		}
		return isSuccess;
	}

    private boolean importSm2CertWithP7b(String priPath,PubFileVo savePubFileVo, String pwd) throws PNXCertException {
        boolean isSuccess = false;
        try {
            certHandler.saveSm2SignleWithP7b(savePubFileVo.getRepacleAlias(),priPath, savePubFileVo.getCert(), pwd);
            isSuccess = true;
        } catch (Exception ce) {
            MLog.e("importSm2CertWithP7b","Exception",ce);
            throw new PNXCertException("C0100111", "导入sm2证书失败",ce);
        } finally {
            // Same cleanup rule as the double-certificate SM2 import.
            if (!isSuccess) {
                if (certHandler instanceof HardHandler) {
                    // check hard sm2 on dev key
                    if (hasKeyCertByAlias(savePubFileVo.getRepacleAlias())) {
                        deleteExistCert(savePubFileVo.getRepacleAlias());
                    }
                } else {
                    deleteExistCert(savePubFileVo.getRepacleAlias());
                }
            } else {
                delTmpFile(savePubFileVo.getRepacleAlias());
            }
        }
        return isSuccess;
    }


	/**
	 * deal with android self map attr
	 */
	private Map<String, String> getAndroidAttrMap(
			Map<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException {
		// Null input yields null. The map must contain deviceType or C0100125 is thrown. deviceID
		// is always overwritten with the context value, or "" if that lookup fails.
		if (null != androidAttrMap) {
			Map<String, String> mcsCertMap = new HashMap<String, String>();
			Set<Entry<CertAndroidAttrEnum, String>> entrySet = androidAttrMap
					.entrySet();
			Iterator<Entry<CertAndroidAttrEnum, String>> iterator = entrySet
					.iterator();
			while (iterator.hasNext()) {
				Entry<CertAndroidAttrEnum, String> next = iterator.next();
				mcsCertMap.put(next.getKey().getAttr(), next.getValue());
			}
			if (!mcsCertMap.containsKey("deviceType")) {
                throw new PNXCertException("C0100125");
			}
			try {
				mcsCertMap.put("deviceID", this.context.getDevIDFilter());
			} catch (Exception e) {
				MLog.e("getAndroidAttrMap", "getAndroidAttrMap exception", e);
				mcsCertMap.put("deviceID", "");
			}
			return mcsCertMap;
		}
		return null;
	}
	
	/**
	 * 通用方式的证书属性
	 * @param androidAttrMap
	 * @return
	 */
	public Map<String, String> getCertAttrMap(
			Map<CertAttrEnum, String> androidAttrMap){
		if (null != androidAttrMap) {
			Map<String, String> mcsCertMap = new HashMap<String, String>();
			Set<Entry<CertAttrEnum, String>> entrySet = androidAttrMap
					.entrySet();
			Iterator<Entry<CertAttrEnum, String>> iterator = entrySet
					.iterator();
			while (iterator.hasNext()) {
				Entry<CertAttrEnum, String> next = iterator.next();
				// Keys are the enum's attr strings, so two constants with the same attr collapse
				// to one entry. Which value survives depends on HashMap iteration order.
				mcsCertMap.put(next.getKey().getAttr(), next.getValue());
			}
			return mcsCertMap;
		}
		return null;
		
	}

	/**
	 * 导入SM2格式的证书
	 * @param data
	 * @param pwd
	 */
	public void importSm2P12(byte[] data, String pwd) throws PNXCertException {
		try {
			// The getters take no arguments, so they return what this parse produced and must
			// follow it.
			SMFileTool.parseSMFile(data, pwd);
			JKey priKey = SMFileTool.getPrvKey();
			X509Cert cert = SMFileTool.getCert();
			// The alias comes from the public key. The .jit and .cer files share the converted
			// name, so importing the same key again targets the same files.
			String alias = getAlias(cert.getPublicKey());
			String filename=FileUtil.convertBase64Biagonal(alias);
			String p12_filePath = FileUtil.buildFilePathByChdir(filename, ".jit");
			String cer_filePath = FileUtil.buildFilePathByChdir(filename, ".cer");
			generateSmFile(priKey, cert, pwd, p12_filePath);
			generateCertFile(cer_filePath, cert.getEncoded());
			return;
		} catch (Exception e) {
			// Every failure, whether parsing, a wrong password or a file write, is reported as
			// C0100111.
			this.setErrorCode("C0100111");
			MLog.e("importSm2P12", CommonUtil.buildString("import P12 exception[", "C0100111", "]"),e);
            throw new PNXCertException("C0100111",e);
		}
	}
}
