package cfca.svs.api;

import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.svs.api.pool.SocketConnection;
import cfca.svs.api.util.IoUtil;
import cfca.svs.api.util.XmlUtil;
import cfca.util.Base64;
import cfca.util.CertUtil;
import cfca.util.HashUtil;
import cfca.x509.certificate.X509Cert;

import java.math.BigInteger;
import java.net.Socket;

/**
 * 证书验证服务类
 */
public class SVBusiness {

    /**
     * 获取sdk版本
     *
     * @return sdk版本
     */
    public static String getVersion() {
        return "2.4.1.1";
    }

    /**
     * 空命令验证
     *
     * @return 响应xml
     * @throws Exception 异常
     */
    public String emptyTest() throws Exception {
        String requsetXml = "<Request><Head><TxCode>0000</TxCode></Head>" + "</Request>";
        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID产生RSA XML格式P1签名原文
     *
     * @param serviceID 密钥ID
     * @param source    待签名原文
     * @param hashAlg   哈希算法
     * @return response
     * @throws Exception 异常
     */
    public String rsaP1Sign(String serviceID, byte[] source, String hashAlg) throws Exception {
        // 产生P1原文，被签名数据源
        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>1001</TxCode></Head><Body>" + "<ServiceID>" + XmlUtil.escape(serviceID)
                + "</ServiceID>" + "<SrcBase64>" + srcBase64 + "</SrcBase64>" + "<HashAlg>" + hashAlg + "</HashAlg>"
                + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 产生RSA XML格式P1签名原文验证结果
     *
     * @param serviceID      密钥ID
     * @param source         原始数据
     * @param signatureBase64   签名结果
     * @param hashAlg        哈希算法
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP1VerifySign(String serviceID, byte[] source, String signatureBase64, String hashAlg,
                                  String verifyCertType) throws Exception {

        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>1002</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                // 业务逻辑，哈希算法
                "<HashAlg>" + hashAlg + "</HashAlg>" + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +
                "</Body></Request>";
        return sendAndGetResponse(requsetXml);
    }

    /**
     * 产生RSA XML格式P1签名原文验证结果
     *
     * @param signCert       签名证书
     * @param source         原始数据
     * @param signatureBase64   签名结果
     * @param hashAlg        哈希算法
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP1VerifySignWithCert(String signCert, byte[] source, String signatureBase64, String hashAlg,
                                          String verifyCertType) throws Exception {

        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>1002</TxCode></Head><Body>" +

                "<SrcBase64>" + srcBase64 + "</SrcBase64>" + "<SignatureBase64>" + signatureBase64 +
                "</SignatureBase64>" +

                "<HashAlg>" + hashAlg + "</HashAlg>" + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "<SignCert>" + signCert + "</SignCert>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 使用证书主体验证RSA P1签名
     *
     * @param certDN         证书主体
     * @param source         原始数据
     * @param signatureBase64   签名结果
     * @param hashAlg        哈希算法
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP1VerifySignByCertDN(String certDN, byte[] source, String signatureBase64, String hashAlg,
                                          String verifyCertType) throws Exception {
        String srcBase64 = new String(Base64.encode(source), "UTF-8");

        String requsetXml = "<Request><Head><TxCode>1002</TxCode></Head><Body>" +

                "<SrcBase64>" + srcBase64 + "</SrcBase64>" + "<SignatureBase64>" + signatureBase64 +
                "</SignatureBase64>" +

                "<CertDN>" + XmlUtil.escape(certDN) + "</CertDN>" +

                "<HashAlg>" + hashAlg + "</HashAlg>" + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +
                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID产生RSA P7格式签名
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据
     * @param hashAlg   哈希算法
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP7Sign(String serviceID, byte[] source, String hashAlg) throws Exception {

        // 产生P7原文，被签名数据源
        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>1003</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID，用于取得给定密钥ID对应的证书、私钥
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" +

                // 业务逻辑，哈希算法
                "<HashAlg>" + hashAlg + "</HashAlg>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 验证RSA PKCS7格式签名
     *
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP7VerifySign(String signatureBase64, String verifyCertType) throws Exception {
        String requsetXml = "<Request><Head><TxCode>1004</TxCode></Head><Body>" +

                // 业务逻辑，被验证的签名数据
                "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>"

                + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 产生RSA P7 Detach签名结果
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据
     * @param hashAlg   哈希算法
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP7DetachSign(String serviceID, byte[] source, String hashAlg) throws Exception {

        // 产生P7 Detach原文，被签名数据源
        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>1005</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" +

                // 业务逻辑，哈希算法
                "<HashAlg>" + hashAlg + "</HashAlg>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * RSA PKCS7 Detach格式验证签名结果
     *
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP7DetachVerifySign(byte[] source, String signatureBase64, String verifyCertType) throws Exception {
        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>1006</TxCode></Head><Body>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>"

                // 业务逻辑，签名结果
                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                // 业务逻辑，验证证书类型
                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID产生SM2 XML格式P1签名结果
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P1Sign(String serviceID, byte[] source) throws Exception {

        // 产生SM2 XML P1格式签名原文
        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>2001</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID验证P1格式签名
     *
     * @param serviceID      密钥ID
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception
     */
    public String sm2P1VerifySign(String serviceID, byte[] source, String signatureBase64, String verifyCertType)
            throws Exception {

        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>2002</TxCode></Head><Body>" +
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被验证签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" +

                // 业务逻辑，被验证签名
                "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 使用签名证书验证SM2 P1格式签名
     *
     * @param signCert       签名证书
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P1VerifySignWithCert(String signCert, byte[] source, String signatureBase64, String verifyCertType)
            throws Exception {

        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>2002</TxCode></Head><Body>" +

                // 业务逻辑，被验证签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" +

                // 业务逻辑，被验证签名
                "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "<SignCert>" + signCert + "</SignCert>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 使用证书主体，验证SM2 P1格式签名
     *
     * @param certDN         证书全称
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P1VerifySignByCertDN(String certDN, byte[] source, String signatureBase64, String verifyCertType)
            throws Exception {

        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>2002</TxCode></Head><Body>" +

                // 业务逻辑，被验证签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" +

                // 业务逻辑，被验证签名
                "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<CertDN>" + XmlUtil.escape(certDN) + "</CertDN>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID产生SM2 PKCS7格式签名结果
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P7Sign(String serviceID, byte[] source) throws Exception {
        // 产生目标原文数据Base64格式
        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>2003</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 产生SM2 PKCS7格式的验证签名结果
     *
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P7VerifySign(String signatureBase64, String verifyCertType) throws Exception {

        String requsetXml = "<Request><Head><TxCode>2004</TxCode></Head><Body>" +

                // 业务逻辑，被验证签名
                "<SignatureBase64>" + signatureBase64 +

                "</SignatureBase64>"

                + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID产生SM2 P7 Detach格式签名结果
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据源
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P7DetachSign(String serviceID, byte[] source) throws Exception {

        // 产生SM2 P7 Detach原文，被签名数据源
        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>2005</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 产生SM2 P7 Detach格式签名验证结果
     *
     * @param source         待签名数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P7DetachVerifySign(byte[] source, String signatureBase64, String verifyCertType) throws Exception {

        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>2006</TxCode></Head><Body>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcBase64>" + srcBase64 + "</SrcBase64>"

                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID产生RSA P1格式HASH签名
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据
     * @param hashAlg   哈希算法
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP1HashSign(String serviceID, byte[] source, String hashAlg) throws Exception {

        // 产生HASH数据
        String srcHashBase64 = srcToHashBASE64RSA(source, hashAlg);
        String requsetXml = "<Request><Head><TxCode>3001</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>" +

                // 业务逻辑，哈希算法
                "<HashAlg>" + hashAlg + "</HashAlg>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * RSA P1格式HASH签名验签
     *
     * @param serviceID      密钥ID
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param hashAlg        哈希算法
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP1HashVerifySign(String serviceID, byte[] source, String signatureBase64, String hashAlg,
                                      String verifyCertType) throws Exception {

        // 产生HASH数据
        String srcHashBase64 = srcToHashBASE64RSA(source, hashAlg);
        String requsetXml = "<Request><Head><TxCode>3002</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>"

                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<HashAlg>" + hashAlg + "</HashAlg>" + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +
                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * RSA P1格式HASH签名验签，使用的是证书
     *
     * @param signCert       签名证书
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param hashAlg        哈希算法
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP1HashVerifySignWithCert(String signCert, byte[] source, String signatureBase64, String hashAlg,
                                              String verifyCertType) throws Exception {

        // 产生HASH数据
        String srcHashBase64 = srcToHashBASE64RSA(source, hashAlg);

        String requsetXml = "<Request><Head><TxCode>3002</TxCode></Head><Body>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>"

                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<HashAlg>" + hashAlg + "</HashAlg>" + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "<SignCert>" + signCert + "</SignCert>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * RSA P1格式HASH签名验签，使用的是证书主体
     *
     * @param certDN         证书全称
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param hashAlg        哈希算法
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     */
    public String rsaP1HashVerifySignByCertDN(String certDN, byte[] source, String signatureBase64, String hashAlg,
                                              String verifyCertType) throws Exception {

        // 产生HASH数据
        String srcHashBase64 = srcToHashBASE64RSA(source, hashAlg);
        String requsetXml = "<Request><Head><TxCode>3002</TxCode></Head><Body>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>"

                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<CertDN>" + XmlUtil.escape(certDN) + "</CertDN>" +

                "<HashAlg>" + hashAlg + "</HashAlg>" + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID产生RSA P7格式Detach HASH签名结果
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据
     * @param hashAlg   哈希算法
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP7HashDetacheSign(String serviceID, byte[] source, String hashAlg) throws Exception {

        // 产生HASH数据
        String srcHashBase64 = srcToHashBASE64RSA(source, hashAlg);
        String requsetXml = "<Request><Head><TxCode>3003</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>" +

                // 业务逻辑，哈希算法
                "<HashAlg>" + hashAlg + "</HashAlg>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * RSA P7格式Detach HASH签名验签
     *
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param hashAlg        哈希算法
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String rsaP7HashDetacheVerifySign(byte[] source, String signatureBase64, String hashAlg,
                                             String verifyCertType) throws Exception {

        // 产生HASH数据
        String srcHashBase64 = srcToHashBASE64RSA(source, hashAlg);
        String requsetXml = "<Request><Head><TxCode>3004</TxCode></Head><Body>" +

                // 业务逻辑，被签名数据源处理后的HASH数据
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>"

                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据密钥ID产生SM2 XML格式HASH签名
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P1HashSign(String serviceID, byte[] source) throws Exception {

        // 选取keyId对应的公钥证书，用于HASH过程的公钥Z值设置。
        String response = getCertByKeyID(serviceID);
        X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());
        // 取得HASH数据
        String srcHashBase64 = srcToHashBASE64SM2(source, (SM2PublicKey) x509Cert.getPublicKey());
        String requsetXml = "<Request><Head><TxCode>4001</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * SM2 XML格式HASH签名验签，使用的是密钥ID
     *
     * @param serviceID      密钥ID
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P1HashVerifySign(String serviceID, byte[] source, String signatureBase64, String verifyCertType)
            throws Exception {

        String response = getCertByKeyID(serviceID);
        X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());
        String srcHashBase64 = srcToHashBASE64SM2(source, (SM2PublicKey) x509Cert.getPublicKey());
        String requsetXml = "<Request><Head><TxCode>4002</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>"

                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * SM2 XML格式HASH签名验签，使用的是证书
     *
     * @param signCert          签名证书
     * @param source            待验证数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType    证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P1HashVerifySignWithCert(String signCert, byte[] source, String signatureBase64,
                                              String verifyCertType) throws Exception {
        X509Cert x509Cert = new X509Cert(signCert.getBytes());
        String srcHashBase64 = srcToHashBASE64SM2(source, (SM2PublicKey) x509Cert.getPublicKey());

        String requsetXml = "<Request><Head><TxCode>4002</TxCode></Head><Body>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>"

                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "<SignCert>" + signCert + "</SignCert>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * SM2 XML格式HASH签名验签，使用的是证书主体
     *
     * @param certDN         证书全称
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception
     */
    public String sm2P1HashVerifySignByCertDN(String certDN, byte[] source, String signatureBase64,
                                              String verifyCertType) throws Exception {
        String response = getCertByCertDN(certDN);
        X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());
        String srcHashBase64 = srcToHashBASE64SM2(source, (SM2PublicKey) x509Cert.getPublicKey());

        String requsetXml = "<Request><Head><TxCode>4002</TxCode></Head><Body>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>"

                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<CertDN>" + XmlUtil.escape(certDN) + "</CertDN>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * SM2 PKCS7格式Detach HASH签名
     *
     * @param serviceID 密钥ID
     * @param source    待签名数据
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P7HashDetacheSign(String serviceID, byte[] source) throws Exception {

        // 选取keyId对应的公钥证书，用于HASH过程的公钥Z值设置。
        String response = getCertByKeyID(serviceID);
        X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());

        // 取得HASH数据
        String srcHashBase64 = srcToHashBASE64SM2(source, (SM2PublicKey) x509Cert.getPublicKey());
        String requsetXml = "<Request><Head><TxCode>4003</TxCode></Head><Body>" +

                // 业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * SM2 PKCS7格式Detach HASH验签
     *
     * @param source         待验证数据源
     * @param signatureBase64   签名结果
     * @param verifyCertType 证书类型（签名证书、加密证书）
     * @return 响应xml
     * @throws Exception 异常
     */
    public String sm2P7HashDetacheVerifySign(byte[] source, String signatureBase64, String verifyCertType)
            throws Exception {

        X509Cert x509Cert = CertUtil.getSignerCertFromP7SignData(signatureBase64.getBytes());
        String srcHashBase64 = srcToHashBASE64SM2(source, (SM2PublicKey) x509Cert.getPublicKey());
        String requsetXml = "<Request><Head><TxCode>4004</TxCode></Head><Body>" +

                // 业务逻辑，被签名数据源(业务系统原始数据)
                "<SrcHashBase64>" + srcHashBase64 + "</SrcHashBase64>"
                + "<SignatureBase64>" + signatureBase64 + "</SignatureBase64>" +

                "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 证书验证
     *
     * @param certBase64     证书
     * @param verifyCertType 证书类型(签名证书、加密证书)
     * @return 响应xml
     * @throws Exception
     */
    public String certVerify(String certBase64, String verifyCertType) throws Exception {
        String requsetXml = "<Request><Head><TxCode>5001</TxCode></Head><Body>" +
                //业务逻辑，证书
                "<CertBase64>" + certBase64 + "</CertBase64>" + "<VerifyCertType>" + verifyCertType + "</VerifyCertType>" + "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据serviceID获取vs中的签名证书
     *
     * @param serviceID 密钥id
     * @return 响应xml
     * @throws Exception 异常
     */
    public String getCertByKeyID(String serviceID) throws Exception {
        String requsetXml = "<Request><Head><TxCode>5002</TxCode></Head><Body>" +

                //业务逻辑，密钥ID
                "<ServiceID>" + XmlUtil.escape(serviceID) + "</ServiceID>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据证书主题从VS获取签名证书
     *
     * @param certDN 证书主题
     * @return 响应xml
     * @throws Exception
     */
    public String getCertByCertDN(String certDN) throws Exception {
        String requsetXml = "<Request><Head><TxCode>5002</TxCode></Head><Body>" +

                //业务逻辑，证书主题
                "<CertDN>" + XmlUtil.escape(certDN) + "</CertDN>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 使用加密证书对数据加密
     *
     * @param certDN             证书主题
     * @param source             输入数据
     * @param symmetricAlgorithm 对称加密算法
     * @return 响应xml
     * @throws Exception 异常
     */
    public String envelopMsgByCertDN(String certDN, byte[] source, String symmetricAlgorithm) throws Exception {

        String srcBase64 = new String(Base64.encode(source), "UTF-8");
        String requsetXml = "<Request><Head><TxCode>5003</TxCode></Head><Body>" +

                //业务逻辑，证书主题
                "<CertDN>" + XmlUtil.escape(certDN) + "</CertDN>"

                //业务逻辑，数据原文
                + "<SrcBase64>" + srcBase64 + "</SrcBase64>" +

                //业务逻辑，对称加密算法
                "<SymmetricAlgorithm>" + symmetricAlgorithm + "</SymmetricAlgorithm>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 解开数字信封数据
     *
     * @param envDataBase64 数字信封数据
     * @return 响应xml
     * @throws Exception 异常
     */
    public String openEnvelopMsg(String envDataBase64) throws Exception {

        String requsetXml = "<Request><Head><TxCode>5004</TxCode></Head><Body>" +

                //业务逻辑，数字信封数据
                "<EnvDataBase64>" + envDataBase64 + "</EnvDataBase64>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 上传用户证书
     *
     * @param certBase64 证书
     * @return 响应xml
     * @throws Exception 异常
     */
    public String uploadUserCert(String certBase64) throws Exception {
        String requsetXml = "<Request><Head><TxCode>5005</TxCode></Head><Body>" +

                //业务逻辑，证书
                "<CertBase64>" + certBase64 + "</CertBase64>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据证书主体下载用户证书
     *
     * @param certDN 证书主体
     * @return 响应xml
     * @throws Exception 异常
     */
    public String downLoadUserCert(String certDN) throws Exception {
        String requsetXml = "<Request><Head><TxCode>5006</TxCode></Head><Body>" +
                //业务逻辑，证书主体
                "<CertDN>" + XmlUtil.escape(certDN) + "</CertDN>" +
                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 替换用户证书
     *
     * @param oldCertDN  旧证书主体
     * @param certBase64 新证书
     * @return 响应xml
     * @throws Exception 异常
     */
    public String replaceUserCert(String oldCertDN, String certBase64) throws Exception {
        String requsetXml = "<Request><Head><TxCode>5007</TxCode></Head><Body>" +

                //业务逻辑，旧证书主体
                "<OldCertDN>" + XmlUtil.escape(oldCertDN) + "</OldCertDN><CertBase64>" +
                certBase64 + "</CertBase64>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    /**
     * 根据证书主体删除一张证书
     *
     * @param certDN 证书主体
     * @return 响应xml
     * @throws Exception 异常
     */
    public String deleteUserCert(String certDN) throws Exception {
        String requsetXml = "<Request><Head><TxCode>5008</TxCode></Head><Body>" +

                //业务逻辑，证书主体
                "<CertDN>" + XmlUtil.escape(certDN) + "</CertDN>" +

                "</Body></Request>";

        return sendAndGetResponse(requsetXml);
    }

    // 从连接池借出连接，以长度-值格式发送请求并读取响应；出错时关闭该连接（不再读到迟到的响应）并返回空串
    private String sendAndGetResponse(String request) throws Exception {
        byte[] send = request.getBytes("UTF-8");
        byte[] resp = "".getBytes();
        SocketConnection sc = ClientEnvironment.connectionStragegy.borrowObject();
        if (sc != null) {
            Socket s = sc.getSocket();
            try {
                IoUtil.sendLengthValue(s.getOutputStream(), send);
                resp = IoUtil.readLengthValue(s.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
                s.close();
            } finally {
                ClientEnvironment.connectionStragegy.returnObject(sc);
            }
        }
        return new String(resp, "UTF-8");
    }

    // 摘要按hashAlg参数指定的算法计算
    private String srcToHashBASE64RSA(byte[] src, String hashAlg) throws Exception {
        Mechanism mechanism = new Mechanism(hashAlg);
        byte[] srcDigest = HashUtil.rsaHashMessage_BC(src, mechanism);
        return new String(Base64.encode(srcDigest), "UTF-8");
    }

    private String srcToHashBASE64SM2(byte[] src, SM2PublicKey sm2PublicKey) throws Exception {
        BigInteger pubX = sm2PublicKey.getPubX_Int();
        BigInteger pubY = sm2PublicKey.getPubY_Int();
        byte[] srcDigest = HashUtil.sm2HashMessageWithZValue_BC(null, src, pubX, pubY);
        return new String(Base64.encode(srcDigest), "UTF-8");
    }

    /**
     * 从P7签名原文获取签名证书
     *
     * @param p7SignData p7签名原文
     * @return 签名证书
     * @throws Exception 异常
     */
    public static X509Cert getCertFromP7SignData(byte[] p7SignData) throws Exception {
        return CertUtil.getSignerCertFromP7SignData(p7SignData);
    }
}
