// Stands in for the installer runtime (no registry serves it): checks whether a folder holds a
// Java runtime and reads its version from the runtime's "release" file.
package com.install4j.runtime.installer.platform;

import com.install4j.api.JVMSelector;
import com.install4j.api.Util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

public class JVMLocator {

    public static class JVMLocation implements JVMSelector.JVMLocation {
        private File _javaHome;
        private final String _version;
        private final boolean _jdk;

        JVMLocation(File javaHome, String version, boolean jdk) {
            _javaHome = javaHome;
            _version = version;
            _jdk = jdk;
        }

        @Override
        public File getJavaHome() {
            return _javaHome;
        }

        public void setJavaHome(File javaHome) {
            _javaHome = javaHome;
        }

        @Override
        public String getVersion() {
            return _version;
        }

        public boolean isJdk() {
            return _jdk;
        }
    }

    /** The runtime in javaHome, or null if javaHome holds none. */
    public static JVMLocation getJVMLocation(File javaHome) {
        try {
            return checkJVMLocation(javaHome, Util.isWindows() ? "bin\\java.exe" : "bin/java", new String[]{Util.isWindows() ? "bin\\javac.exe" : "bin/javac"});
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The runtime in dir whose executable lies at the given relative path, or null if there is none.
     * It counts as a JDK when all jdkFiles exist.
     */
    public static JVMLocation checkJVMLocation(File dir, String executable, String[] jdkFiles) throws IOException {
        final File java = new File(dir, executable);
        if (!java.isFile()) {
            return null;
        }
        boolean jdk = true;
        for (String jdkFile : jdkFiles) {
            jdk &= new File(dir, jdkFile).isFile();
        }
        // bin/java lies one folder below the runtime's home, which holds the release file.
        final File release = new File(java.getAbsoluteFile().getParentFile().getParentFile(), "release");
        String version = null;
        if (release.isFile()) {
            final Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(release.toPath())) {
                properties.load(reader);
            }
            version = properties.getProperty("JAVA_VERSION");
            if (version != null) {
                version = version.replace("\"", "").trim();
            }
        }
        return new JVMLocation(dir, version, jdk);
    }
}
