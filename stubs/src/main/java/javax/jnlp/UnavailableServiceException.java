// Stands in for the Java Web Start API javax.jnlp (gone from the JDK; no registry serves it): the
// service asked for is not available.
package javax.jnlp;

public class UnavailableServiceException extends Exception {

    public UnavailableServiceException(String message) {
        super(message);
    }
}
