/*
 * Produces PKCS#7 signatures over an original text with a key found through a pluggable
 * IAuthHandler, and turns failures into error codes. setHandler must run before any signing,
 * because getP7SignData calls the handler directly. The signing mechanism is picked per call: the
 * RSA default, unless the handler's certificate is SM2. Error codes recorded with setErrorCode are
 * later turned into text by getErrorDesc.
 */
package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.HardCardHandler;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.IOException;

/**
 * 校验管理实现<br/>
 */
public class AuthenticationManager extends BaseManager {
    private String TAG = this.getClass().getSimpleName();

    /**
     * The handler receives this manager's bind and context, so call this after those are set up; a
     * null handler throws here.
     */
    public void setHandler(IAuthHandler handler) {
        this.authHandler = handler;
        this.authHandler.setBind(bind);
        this.authHandler.setContext(context);
    }

    IAuthHandler authHandler;

    protected PNXClientSignMechanism rsaSignType = PNXClientSignMechanism.SHA256_RSA;
    protected PNXClientSignMechanism sm2SignType = PNXClientSignMechanism.SM3_SM2;

    /**
     * 入口处设置RSA与国密签名算法
     *
     * @param rsaSignType
     * @param sm2SignType
     */
    public void setSignMechanism(PNXClientSignMechanism rsaSignType, PNXClientSignMechanism sm2SignType) {
        // A mechanism is accepted only into its matching slot, so a null or wrong-family value
        // leaves the SHA256_RSA or SM3_SM2 default in place.
        if (rsaSignType != null && "RSA".equals(rsaSignType.getEncrptyMechanism())) {
            this.rsaSignType = rsaSignType;
        }
        if (sm2SignType != null && "SM2".equals(sm2SignType.getEncrptyMechanism())) {
            this.sm2SignType = sm2SignType;
        }
    }

    /**
     * 使用随机生成的原文进行P7签名
     *
     * @param certAlias 证书别称
     * @param certPin   证书保护密码
     * @return P7签名值
     * @throws PNXAuthClientException
     */
    protected byte[] getCertSignData(String certAlias, String certPin) throws PNXAuthClientException {
        return getCertSignData(certAlias, certPin, null);
    }

    /**
     * getCertSignData
     * 使用原文进行签名，原文为空时随机生成
     */

    protected byte[] getCertSignData(String certAlias, String certPin, String original) throws PNXAuthClientException {
        // A null or empty original is replaced by a freshly generated one, but only the signature
        // is returned to the caller, not the generated text.
        return getP7SignData(certAlias, TextUtils.isEmpty(original) ? CommonUtil.genOriginal() : original, certPin);
    }

    protected byte[] getP7SignData(String certAlias, String original, String certPin) throws PNXAuthClientException {
        String defaultErrorCode = "C0200701";

        reset();
        KeyEntry keyEntry = null;
        // Starts with the RSA mechanism and switches to the SM2 one only when the queried
        // certificate is SM2. The same flag also marks the PKCS7 as SM-style.
        String mechanismType = rsaSignType.getSignMechanism();

        boolean IsSM2 = false;
        try {
            keyEntry = authHandler.queryKeyEntry(certAlias, certPin);
            if (CommonUtil.isSM2Cert(keyEntry.getCert())) {
                mechanismType = sm2SignType.getSignMechanism();
                IsSM2 = true;
            }

            Session session = authHandler.getSession();
            Mechanism cryptoM = new Mechanism(mechanismType);
            PKCS7 p7 = new PKCS7(session);
            p7.setIsSMP7(IsSM2);
            P7Param _p7Param = new P7Param();
            _p7Param.SetSignParam(keyEntry.getKey(), cryptoM, new X509Cert[]{keyEntry.getCert()}, null,
                    null, null);
            // getBytes() encodes with the platform default charset, so the signed bytes for
            // non-ASCII text depend on the runtime.
            return p7.genP7_Sign(original.getBytes(), new P7Param[]{_p7Param}, true);
        } catch (PNXAuthClientException e) {
            MLog.e("getP7SignData", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (IOException e) {
            MLog.e(TAG, "CertSign IOException", e);
            throw new PNXAuthClientException("C0200001", e);
        } catch (PKIException e) {
            MLog.e(TAG, "CertSign PKIException", e);
            e.printStackTrace();
            throw new PNXAuthClientException("C0200002", e);
        } catch (PNXClientException e) {
            MLog.e(TAG, "CertSign PNXClientException", e);
            // Falls back to C0200701 when the wrapped exception has no code.
            throw new PNXAuthClientException(!TextUtils.isEmpty(e.getErrorCode()) ? e.getErrorCode() : defaultErrorCode, e.getErrorDesc(), e);
        } catch (Exception e) {
            MLog.e(TAG, "CertSign Exception", e);
            // Any other failure reports C0200701 with a HardCardHandler and C0200202 with any
            // other handler.
            if (!isHardCard()) {
                defaultErrorCode = "C0200202";
            }
            throw new PNXAuthClientException(defaultErrorCode, e);
        }
    }


    protected boolean isHardCard() {
        if (authHandler instanceof HardCardHandler) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" when no error code is recorded; otherwise it looks up the description for that
     * code.
     */
    public String getErrorDesc() {
        String ecode = getErrorCode();
        if (ecode != null && ecode.length() > 0) {
            return MessageCodeDesc.getDesc(ecode);
        }
        return "";
    }
}
