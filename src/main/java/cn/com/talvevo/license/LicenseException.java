/*
 * Carries a license-processing failure as a code plus a description. The constants give the
 * predefined pairs, grouped by stage: initialization, decryption, signature checking and XML
 * decoding. Each code constant has a matching _DES text that callers pass alongside it, and the
 * description also becomes the exception message.
 */
package cn.com.talvevo.license;

public class LicenseException extends Exception{

       /**
        * 初始化阶段
        * */
       public static final String LICENCE_INIT = "01";
       public static final String LICENCE_INIT_DES = "初始化阶段";

       /**
        * 初始化阶段，读取期间出错
        * */
       public static final String READLICENCE = "0102";
       /**
        * In the initialization, decryption and decoding groups, a detail code is the two-digit
        * stage code followed by a two-digit sequence, so 0102 falls under 01.
        */
       public static final String READLICENCE_DES = "初始化阶段:读取License文件出错";

       /**
        *  初始化阶段，Licence没有读取或读取错误
        */
       public static final String LICENCEERROR = "0103";
       public static final String LICENCEERROR_DES = "初始化阶段:License没有正确加载";
       /**
         *  初始化阶段，初始化密钥库出错
         */
       public static final String INITKEY = "0104";
       public static final String INITKEY_DES = "初始化阶段:初始化密钥库出错";

       /**
         *  初始化阶段，没有找到值
         */
       public static final String NOKEY = "0105";
       public static final String NOKEY_DES = "初始化阶段:没有找到对应值";

       /**
         *  初始化阶段，初始化需要参数
         */
       public static final String NOPARAMETER = "0101";
       public static final String NOPARAMETER_DES = "初始化阶段:初始化需要参数";

       /**
        * 解密阶段
        * */
       public static final String LICENCE_DECRYPT = "02";
       public static final String LICENCE_DECRYPT_DES = "解密阶段";

       /**
        * 解密阶段，进行摘要算法出错
        * */
       public static final String KEYDIGEST = "0201";
       public static final String KEYDIGEST_DES = "解密阶段:进行摘要算法出错";

       /**
        * 解密阶段，解密License文件出错
        * */
       public static final String DECRYPT = "0202";
       public static final String DECRYPT_DES = "解密阶段:解密License文件出错";

       /**
        * 验签名阶段
        * */
       public static final String LICENCE_VERIFY = "03";
       public static final String LICENCE_VERIFY_DES = "验签名阶段";

       /**
        * 验签名阶段,加载密文
        * */
       public static final String LOADP7B = "验签名阶段01";
       /**
        * Unlike the other groups, the signature-stage detail codes are text with a numeric suffix
        * rather than digits only, so any consumer must compare them as whole strings.
        */
       public static final String LOADP7B_DES = "验签名阶段:加载密文出错";

       /**
        * 验签名阶段,初始化验签证书
        * */
          public static final String GENCERT = "验签名阶段02";
          public static final String GENCERT_DES = "验签名阶段:初始化验签名证书出错";

       /**
        * 在所有证书验证完毕后，还没有通过校验
        * */
       public static final String GETINFO = "验签名阶段03";
       /**
        * Verify throws this only after every built-in certificate has been tried and none yielded
        * the signed content.
        */
       public static final String GETINFO_DES = "验签名阶段:没有通过签名校验";

       /**
        * 解析数据阶段
        * */
       public static final String LICENCE_DECODE = "04";
       public static final String LICENCE_DECODE_DES = "解析数据阶段";

       /**
        * 解析数据阶段,解析XML
        * */
       public static final String DECODEDXML = "0401";
       public static final String DECODEDXML_DES = "解析数据阶段:解析XML出错";

       /**
        * Stays null when the one-argument constructor was used. Both constructors assign errDesc.
        */
       protected String errCode = null;
       protected String errDesc = null;

       /**
        * Both constructors are package-private, so only code in this package can create these
        * exceptions.
        */
       LicenseException(String _errDesc) {
              super(_errDesc);
              this.errDesc = _errDesc;
       }

       LicenseException(String _errCode, String _errDesc) {
              super(_errDesc);
              this.errCode = _errCode;
              this.errDesc = _errDesc;
       }

       public String getErrCode() {
              return this.errCode;
       }

       public String getErrDesc() {
              return this.errDesc;
       }
}
