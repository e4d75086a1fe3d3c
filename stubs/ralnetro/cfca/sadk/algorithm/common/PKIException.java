package ralnetro.cfca.sadk.algorithm.common;

/** Stand-in for the outside engine's exception: an error description and the cause, if any. */
public class PKIException extends Exception {

    public PKIException(String errDesc, Throwable cause) {
        super(errDesc, cause);
    }

    public String getErrDesc() {
        return getMessage();
    }
}
