/*
 * Reads the Java version of a JRE packed as a .zip or .tar.gz archive by streaming its entries. It
 * looks for a file named release at the root or in any folder and takes the quoted JAVA_VERSION
 * value from it. readJavaVersion picks the reader by the lowercased file name, and both readers
 * share parseReleaseFile. An unreadable path, another extension, no matching entry or a logged I/O
 * error all end in null.
 */
package de.galbevo.firstspirit.server.jnlp;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.tar.TarEntry;
import de.galbevo.common.io.tar.TarInputStreamImpl;
import de.galbevo.common.tools.Streams;
import de.galbevo.firstspirit.server.LauncherResourceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JreVersionExtracting {

	/**
	 * Group 1 captures what lies between the quotes. The greedy .* stops at the last quote on that
	 * line, since '.' does not cross line breaks.
	 */
	private static final Pattern JAVA_VERSION = Pattern.compile("JAVA_VERSION\\s*=\\s*\"(.*)\"");
	private static final String RELEASE_FILE = "release";

	public static String readJavaVersion(Path path) {
		if (Files.isReadable(path)) {
			// Lowercased so that "JRE.ZIP" or "jre.TAR.GZ" are accepted; other names such as
			// ".tgz" fall through to null.
			final String packedFilename = path.getFileName().toString().toLowerCase(Locale.ROOT);
			if (packedFilename.endsWith(".zip")) {
				return readJavaVersionZip(path);
			} else if (packedFilename.endsWith(".tar.gz")) {
				return readJavaVersionTarGz(path);
			}
		}

		return null;
	}

	private static String readJavaVersionTarGz(final Path path) {
		try (final GZIPInputStream gzis = new GZIPInputStream(Files.newInputStream(path));
			 final TarInputStreamImpl tis = new TarInputStreamImpl(gzis)) {
			TarEntry entry;
			while ((entry = tis.getNextEntry()) != null) {
				final String name = entry.getName();
				if (entry.isDirectory()) {
					//do nothing
				} else if (RELEASE_FILE.equals(name) || name.endsWith('/' + RELEASE_FILE)) {
					final String javaVersion = parseReleaseFile(tis);
					if (javaVersion != null) {
						return javaVersion;
					}
				}
			}
		} catch (final IOException ioe) {
			Logging.logError("Could not read JAVA_VERSION from JRE archive " + path.toString(), ioe, LauncherResourceInfo.class);
		}

		return null;
	}

	private static String readJavaVersionZip(final Path path) {
		try (final ZipInputStream zis = new ZipInputStream(Files.newInputStream(path))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				final String name = entry.getName();
				if (entry.isDirectory()) {
					//do nothing
				} else if (RELEASE_FILE.equals(name) || name.endsWith('/' + RELEASE_FILE)) {
					final String javaVersion = parseReleaseFile(zis);
					if (javaVersion != null) {
						return javaVersion;
					}
				}
			}
		} catch (final IOException ioe) {
			Logging.logError("Could not read JAVA_VERSION from JRE archive " + path.toString(), ioe, LauncherResourceInfo.class);
		}

		return null;
	}

	private static String parseReleaseFile(final InputStream inputStream) throws IOException {
		// Reads the current entry's remaining bytes as UTF-8 text, since the archive stream is
		// positioned at that entry.
		final String releaseFileContent = Streams.toString(inputStream, StandardCharsets.UTF_8.name());
		final Matcher matcher = JAVA_VERSION.matcher(releaseFileContent);
		if (matcher.find()) {
			// Surrounding spaces inside the quotes are trimmed: JAVA_VERSION = " 17.0.2 " yields
			// "17.0.2".
			return matcher.group(1).trim();
		}

		return null;

	}
}
