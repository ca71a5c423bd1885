// Stands in for the Java Web Start API javax.jnlp (gone from the JDK; no registry serves it): the
// Web Start service that shows documents in the browser.
package javax.jnlp;

import java.net.URL;

public interface BasicService {

    boolean isWebBrowserSupported();

    boolean showDocument(URL url);
}
