package de.galbevo.common.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TarXzUtilTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void packsAndUnpacksAJar() throws Exception {
		final byte[] content = "hello tar.xz".getBytes(StandardCharsets.UTF_8);
		final Path jar = folder.newFile("in.jar").toPath();
		// Resources close in reverse order, so the jar stream writes its directory before the file
		// stream is closed.
		try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
			jarOut.putNextEntry(new JarEntry("a/b.txt"));
			jarOut.write(content);
		}
		final Path txz = folder.getRoot().toPath().resolve("out.txz");
		final Path back = folder.getRoot().toPath().resolve("back.jar");

		// The round trip from jar to tar.xz and back must keep entry names and content.
		TarXzUtil.jarToTarXz(jar, txz);
		TarXzUtil.tarXzToJar(txz, back);

		try (JarFile jarFile = new JarFile(back.toFile())) {
			final ByteArrayOutputStream read = new ByteArrayOutputStream();
			jarFile.getInputStream(jarFile.getEntry("a/b.txt")).transferTo(read);
			assertArrayEquals(content, read.toByteArray());
		}
	}
}
