package de.galbevo.firstspirit.client.jnlp;

import de.galbevo.common.base.Logging;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Under Web Start the signers of the downloaded jars may be dropped from memory while the client runs, after
 * which classes loaded later count as unsigned. {@link #go()} keeps hard references to the signer certificates
 * of all jars the client was started from.
 */
public final class JarSignersHardLinker {

  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  /** The hard references. */
  private static final List<Object> LINKS = new ArrayList<Object>();

  private JarSignersHardLinker() {
  }

  /**
   * Links the signers in a background thread; does nothing unless running under Web Start.
   */
  public static void go() {
    // With neither property set this is not Web Start, so nothing is linked.
    if (System.getProperty("javawebstart.version") == null && System.getProperty("jnlpx.home") == null) {
      return;
    }
    final Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          makeHardSignersRef();
        } catch (Exception e) {
          Logging.logWarning("Linking the jar signers failed", e, JarSignersHardLinker.class);
        }
      }
    }, JarSignersHardLinker.class.getSimpleName());
    // Daemon, so the scan never keeps the JVM from exiting.
    thread.setDaemon(true);
    thread.start();
  }

  private static void makeHardSignersRef() throws IOException {
    // Every manifest visible to the class loader, one per jar or directory on the class path.
    final Enumeration<URL> manifests = JarSignersHardLinker.class.getClassLoader().getResources(MANIFEST);
    while (manifests.hasMoreElements()) {
      final URLConnection connection = manifests.nextElement().openConnection();
      // Manifests outside jars, e.g. in class directories, have no signers and are skipped.
      if (connection instanceof JarURLConnection) {
        final JarFile jarFile = ((JarURLConnection) connection).getJarFile();
        final List<Certificate> certificates = new ArrayList<Certificate>();
        final Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
          final JarEntry entry = entries.nextElement();
          if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
            // the signers are known only after the entry was read
            jarFile.getInputStream(entry).readAllBytes();
            final Certificate[] entryCertificates = entry.getCertificates();
            if (entryCertificates != null) {
              for (final Certificate certificate : entryCertificates) {
                // Each certificate is kept once per jar, compared by equals.
                if (!certificates.contains(certificate)) {
                  certificates.add(certificate);
                }
              }
            }
          }
        }
        // The jar and its certificates stay referenced for the lifetime of the JVM, as LINKS is
        // never cleared.
        synchronized (LINKS) {
          LINKS.add(jarFile);
          LINKS.add(certificates);
        }
      }
    }
  }
}
