// Stands in for the installer runtime (no registry serves it): reads the installation's variables.
// The installation folder is the system property "install4j.installationDir", else the working
// folder. Installer variables come from ".install4j/response.varfile" there (properties format),
// besides sys.installationDir, sys.contentDir and sys.javaHome; compiler variables come from
// ".install4j/compiler.varfile".
package com.install4j.api.launcher;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Variables {

    /** The value of the installer variable, or null if it is not set. */
    public static Object getInstallerVariable(String name) {
        switch (name) {
            case "sys.installationDir":
            case "sys.contentDir":
                return installationDir().toString();
            case "sys.javaHome":
                return System.getProperty("java.home");
            default:
                try {
                    return load("response.varfile").getProperty(name);
                } catch (IOException e) {
                    return null;
                }
        }
    }

    /** The value of the compiler variable; IOException if the variables cannot be read. */
    public static String getCompilerVariable(String name) throws IOException {
        return load("compiler.varfile").getProperty(name);
    }

    static Properties load(String fileName) throws IOException {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(installationDir().resolve(".install4j").resolve(fileName))) {
            properties.load(reader);
        }
        return properties;
    }

    private static Path installationDir() {
        return Paths.get(System.getProperty("install4j.installationDir", System.getProperty("user.dir"))).toAbsolutePath();
    }
}
