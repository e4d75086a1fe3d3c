/*
 * Wraps a signing and envelope engine of the same simple name from another package and passes each
 * call straight to it. Each instance holds one inner engine in core, built by a constructor. Every
 * inner PKIException is caught and rethrown as this package's PKIException, with the inner error
 * description as the message and the original as the cause. Callers therefore only handle one
 * exception type, and every result is returned exactly as the inner engine gives it.
 */
package ralnetro.com.cfca.toolkit;

import ralnetro.cfca.sm2rsa.common.PKIException;

/**
 * Castle 引擎
 */
public final class Castle {
    /**
     * Holds the inner engine that every method calls. It is only assigned in the constructors, and
     * a constructor that fails throws, so a created instance never keeps a null core.
     */
    ralnetro.cfca.sadk.cgb.toolkit.Castle core = null;

    /**
     * 构造方法
     */
    public Castle() throws PKIException {
        // Calls a static setter, so the setting applies to the inner class as a whole rather than
        // to this instance. It runs before the inner engine is built, on every construction.
        ralnetro.cfca.sadk.cgb.toolkit.Castle.setCompatibleSM2WithoutZ(true);
        try {
            core = new ralnetro.cfca.sadk.cgb.toolkit.Castle();
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            // Rewrapping keeps the inner error description as the message and chains the original
            // exception as the cause, so its stack trace is kept.
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 构造方法
     *
     * @param providerName 引擎名称
     */
    public Castle(String providerName) throws PKIException {
        // Applies the same class-level setting as the no-argument constructor before the named
        // engine is built.
        ralnetro.cfca.sadk.cgb.toolkit.Castle.setCompatibleSM2WithoutZ(true);
        try {
            // The provider name goes through unchanged; any check on it happens inside the inner
            // constructor.
            core = new ralnetro.cfca.sadk.cgb.toolkit.Castle(providerName);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 初始化证书
     *
     * @param pfxCertPath pfx格式的证书路径
     * @param pfxPassword pfx证书密码
     * @param sm2FilePath sm2证书路径
     * @param sm2FilePassword sm2证书密码
     * @throws PKIException
     */
    public void initCertAppContext(String pfxCertPath, String pfxPassword, String sm2FilePath, String sm2FilePassword) throws PKIException {
        try {
            // All four paths and passwords are passed through unchanged, in the same order;
            // reading and checking the files is left to the inner engine.
            core.initCertAppContext(pfxCertPath, pfxPassword, sm2FilePath, sm2FilePassword);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 数字签名Attach
     *
     * @param srcMessage 原文
     * @return 签名结果
     */
    public String signData(String srcMessage) throws PKIException {
        try {
            // With no algorithm argument, the inner engine chooses the signature algorithm.
            return core.signData(srcMessage);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 数字签名Attach(可选择算法)
     *
     * @param algorithm  签名算法
     * @param srcMessage 原文
     * @return 签名结果
     */
    public String signData(String algorithm, String srcMessage) throws PKIException {
        try {
            // The algorithm string is passed through unchanged; this wrapper does not check it.
            return core.signData(algorithm, srcMessage);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 数字签名Detach
     *
     * @param srcMessage 原文
     * @return 签名结果
     */
    public String signDataDetached(String srcMessage) throws PKIException {
        try {
            // Detached form of the call above; the returned string comes straight from the inner
            // engine.
            return core.signDataDetached(srcMessage);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    /**
     * 数字签名Detach(可选择算法)
     *
     * @param algorithm  签名算法
     * @param srcMessage 原文
     * @return 签名结果
     */
    public String signDataDetached(String algorithm, String srcMessage) throws PKIException {
        try {
            return core.signDataDetached(algorithm, srcMessage);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public String signFile(String srcFilePath) throws PKIException {
        try {
            // Takes a file path rather than message text; the file is opened and read by the inner
            // engine.
            return core.signFile(srcFilePath);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public String signFile(String algorithm, String srcFilePath) throws PKIException {
        try {
            // Same as the file signing above, but the algorithm string is passed through
            // unchanged.
            return core.signFile(algorithm, srcFilePath);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public String signFileDetached(String srcFilePath) throws PKIException {
        try {
            // Detached signing of a file path, passed straight to the inner engine.
            return core.signFileDetached(srcFilePath);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public String signFileDetached(String algorithm, String srcFilePath) throws PKIException {
        try {
            // Algorithm string and file path are both passed through unchanged.
            return core.signFileDetached(algorithm, srcFilePath);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public byte[] getCertificate(String signedData) throws PKIException {
        try {
            // Returns the byte array the inner engine extracts from the signed data, without
            // copying or checking it.
            return core.getCertificate(signedData);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public String verifySignedData(String signedData) throws PKIException {
        try {
            return core.verifySignedData(signedData);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public boolean verifyDetachedSignedData(String detachedSignedData, String srcMessage) throws PKIException {
        try {
            // A false result is returned as it is; only thrown inner exceptions are rewrapped.
            return core.verifyDetachedSignedData(detachedSignedData, srcMessage);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public boolean verifyDetachedSignedDataAU(String detachedSignedData, String srcMessage) throws PKIException {
        try {
            // Delegates to the inner method of the same name; arguments and result go through
            // unchanged.
            return core.verifyDetachedSignedDataAU(detachedSignedData, srcMessage);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public boolean verifySignedFile(String signedFilePath, String srcFilePath) throws PKIException {
        try {
            return core.verifySignedFile(signedFilePath, srcFilePath);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public boolean verifyDetachedSignedFile(String detachedSignedData, String filePath) throws PKIException {
        try {
            // The detached signature string and the file path go to the inner engine in the same
            // order.
            return core.verifyDetachedSignedFile(detachedSignedData, filePath);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public String generateEnvelope(String srcMessage, String algorithm, byte[] destCertBytes) throws PKIException {
        try {
            // Arguments are passed in the same order as given: message, algorithm, then recipient
            // certificate bytes.
            return core.generateEnvelope(srcMessage, algorithm, destCertBytes);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

    public String decodeEnvelope(String envelopedData) throws PKIException {
        try {
            // The decoded string comes straight from the inner engine.
            return core.decodeEnvelope(envelopedData);
        } catch (ralnetro.cfca.sadk.algorithm.common.PKIException e) {
            throw new PKIException(e.getErrDesc(), e);
        }
    }

}
