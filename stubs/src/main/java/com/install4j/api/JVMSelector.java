// Stands in for the installer runtime (no registry serves it): finds the Java runtimes installed
// on this machine.
package com.install4j.api;

import com.install4j.runtime.installer.platform.JVMLocator;
import com.install4j.runtime.util.VersionCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JVMSelector {

    /** A Java runtime found on this machine. */
    public interface JVMLocation {
        File getJavaHome();

        String getVersion();
    }

    /**
     * Lists the runtimes in the given additional locations, JAVA_HOME and the usual install folders
     * whose version lies within minVersion and maxVersion (either may be null).
     */
    public static JVMLocation[] getJVMLocations(String minVersion, String maxVersion, boolean jdkOnly, File[] additionalLocations) {
        final List<File> candidates = new ArrayList<>();
        if (additionalLocations != null) {
            candidates.addAll(Arrays.asList(additionalLocations));
        }
        final String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null) {
            candidates.add(new File(javaHome));
        }
        for (String root : new String[]{"/usr/lib/jvm", "/usr/java", "/opt/java", "/Library/Java/JavaVirtualMachines",
                System.getenv("ProgramFiles") + "\\Java"}) {
            final File[] children = new File(root).listFiles(File::isDirectory);
            if (children != null) {
                for (File child : children) {
                    final File bundleHome = new File(child, "Contents/Home");
                    candidates.add(bundleHome.isDirectory() ? bundleHome : child);
                }
            }
        }

        final Map<String, JVMLocation> result = new LinkedHashMap<>();
        for (File candidate : candidates) {
            final JVMLocator.JVMLocation location = JVMLocator.getJVMLocation(candidate);
            if (location == null || jdkOnly && !location.isJdk()) {
                continue;
            }
            final String version = location.getVersion();
            if (minVersion != null && !VersionCheck.checkCompatible(minVersion, version)
                    || maxVersion != null && version != null && !VersionCheck.checkCompatible(version, maxVersion)) {
                continue;
            }
            result.putIfAbsent(location.getJavaHome().getAbsoluteFile().toPath().normalize().toString(), location);
        }
        return result.values().toArray(new JVMLocation[0]);
    }
}
