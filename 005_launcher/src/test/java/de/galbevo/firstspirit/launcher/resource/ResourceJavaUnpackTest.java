package de.galbevo.firstspirit.launcher.resource;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventManagerImpl;
import de.galbevo.firstspirit.launcher.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * A JRE zip holding a .pack file (as the Windows and macOS bundles do) unpacks to the jar beside it.
 */
public class ResourceJavaUnpackTest {

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    @BeforeClass
    public static void initializeLogging() throws Exception {
        final PrintStream err = System.err;
        Logging.initialize(new LauncherContext(TEMP.newFolder("home").toPath()), new Logging.LoggingConfiguration() {
            @Override
            public void preProcess(Logging logging) {
            }

            @Override
            public void setupHandlers(Logging logging) {
            }
        });
        System.setErr(err);
    }

    @Test
    public void packFileOfZipUnpacksToJar() throws Exception {
        final ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            out.putNextEntry(new JarEntry("extra.txt"));
            out.write("extra".getBytes(StandardCharsets.UTF_8));
        }
        final ByteArrayOutputStream pack = new ByteArrayOutputStream();
        Pack200.newPacker().pack(new JarInputStream(new ByteArrayInputStream(jar.toByteArray())), pack);
        final Path archive = TEMP.newFolder("jre").toPath().resolve("jre.zip");
        try (OutputStream file = Files.newOutputStream(archive); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("lib/ext/extra.pack"));
            zip.write(pack.toByteArray());
        }

        final Path javaHome = new ResourceJavaUnpack().process(new EventManagerImpl(), new Resource(), archive, true);

        try (JarInputStream unpacked = new JarInputStream(Files.newInputStream(javaHome.resolve("lib/ext/extra.jar")))) {
            assertEquals("extra.txt", unpacked.getNextJarEntry().getName());
        }
    }
}
