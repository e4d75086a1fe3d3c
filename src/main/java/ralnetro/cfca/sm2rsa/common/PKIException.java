/*
 * A checked exception built only from a message and a cause, both handed unchanged to Exception.
 */
package ralnetro.cfca.sm2rsa.common;

/** The library's exception: the wrapped engine's error description, and its exception as cause. */
public class PKIException extends Exception {

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
