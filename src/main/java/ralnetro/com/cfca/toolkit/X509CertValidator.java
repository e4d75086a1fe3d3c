/*
 * Passes certificate checks and trust-chain map updates to static methods of an inner class of the
 * same simple name. Each inner PKIException is rethrown as this package's PKIException with the
 * same message and cause. Because every call is static, any trust-map state the inner class keeps
 * is shared by the whole process, not held per object.
 */
package ralnetro.com.cfca.toolkit;

import java.util.ArrayList;

import ralnetro.cfca.sm2rsa.common.PKIException;

/**
 * x509证书校验操作
 *
 */
public final class X509CertValidator {

    /**
     * 更新信任链Map
     * @param certPathList 证书路径列表
     * @throws PKIException
     */
    public static void updateTrustCertsMap(ArrayList certPathList) throws PKIException {
        // The raw ArrayList goes through unchanged, so its element type is not checked here.
        try {
            ralnetro.cfca.sadk.cgb.toolkit.X509CertValidator.updateTrustCertsMap(certPathList);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 更新信任链Map
     * @param certPath 证书路径
     * @throws PKIException
     */
    public static void updateTrustCertsMap(String certPath) throws PKIException {
        try {
            ralnetro.cfca.sadk.cgb.toolkit.X509CertValidator.updateTrustCertsMap(certPath);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 清空信任链
     */
    public static void clearTrustCertsMap() {
        // No try block is needed because the inner call declares no checked PKIException.
        ralnetro.cfca.sadk.cgb.toolkit.X509CertValidator.clearTrustCertsMap();
    }

    /**
     * 验证证书合法性
     * @param certBytes 证书字节数组
     * @return 证书验证结果
     * @throws PKIException
     */
    public static int verifyCertificate(byte[] certBytes) throws PKIException {
        try {
            // The int code is returned unchanged; what each value means is defined by the inner
            // class.
            return ralnetro.cfca.sadk.cgb.toolkit.X509CertValidator.verifyCertificate(certBytes);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 校验证书合法性（签名校验）
     * @param certBytes 证书字节数组
     * @return 是否验证通过
     * @throws PKIException
     */
    public static boolean validateCertSignature(byte[] certBytes) throws PKIException {
        try {
            return ralnetro.cfca.sadk.cgb.toolkit.X509CertValidator.validateCertSignature(certBytes);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 证书吊销列表判断
     * @param certBytes 证书字节数组
     * @param crlPath 证书吊销列表路径
     * @return 是否验证通过
     * @throws PKIException
     */
    public static boolean verifyCertByCRL(byte[] certBytes, String crlPath) throws PKIException {
        try {
            // The certificate bytes and CRL path go through unchanged; reading the CRL is left to
            // the inner class.
            return ralnetro.cfca.sadk.cgb.toolkit.X509CertValidator.verifyCertByCRL(certBytes, crlPath);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

}
