// Stands in for the Java Web Start API javax.jnlp (gone from the JDK; no registry serves it): looks
// up a Web Start service. No Web Start client runs these programs, so no service is available.
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("Not running under Java Web Start: " + name);
    }
}
