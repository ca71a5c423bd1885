/*
 * Turns a downloaded JRE archive into an unpacked Java home folder next to it and returns that
 * folder's path. process picks the tar.gz or zip reader from the file name. For a freshly
 * downloaded archive it deletes the old folder first; otherwise it compares each entry with what
 * is already on disk and skips entries that match. Every entry path goes through resolveInside so
 * nothing is written outside the folder. The archive is read through EventEmittingInputStream,
 * which reports progress over the archive file's byte size.
 */
package de.galbevo.firstspirit.launcher.resource;

import com.install4j.runtime.installer.helper.content.apache.archivers.tar.TarArchiveEntry;
import com.install4j.runtime.installer.helper.content.apache.archivers.tar.TarArchiveInputStream;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.resource.event.JavaProgressEvent;
import de.galbevo.firstspirit.launcher.utils.FilesUtil;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Unpacks a JRE archive (tar.gz or zip) into a folder next to the archive.
 */
public class ResourceJavaUnpack implements ResourceProcessor {

  private static final Class<ResourceJavaUnpack> LOGGER = ResourceJavaUnpack.class;
  private static final String TGZ = ".tar.gz";
  private static final String ZIP = ".zip";
  private static final String PACK = ".pack";
  private static final String JAR = ".jar";
  private static final String BIN = "bin";

  /**
   * One unpacker is created per processor and reused for every .pack entry found in zip archives.
   */
  private final Pack200.Unpacker _pack200;

  ResourceJavaUnpack() {
    _pack200 = Pack200.newUnpacker();
  }

  @Override
  @NotNull
  public Path process(@NotNull final EventManager events, @NotNull final Resource resource, @NotNull final Path archive,
                      final boolean modified) throws IOException {
    Logging.info("Processing JVM...", LOGGER);

    // Derived from the archive name alone, e.g. "jre-17.tar.gz" gives the sibling folder "jre-17",
    // so repeated calls target the same folder.
    final Path javaHome = getJavaHome(archive);
    // modified means the archive was just downloaded, so leftovers from an older archive are
    // removed; otherwise the existing folder is kept and checked entry by entry.
    if (modified) {
      FilesUtil.delete(javaHome);
    }

    try {
      final String fileName = archive.getFileName().toString();

      // Locale.ROOT makes the suffix check independent of the default locale's case rules.
      if (fileName.toLowerCase(Locale.ROOT).endsWith(TGZ)) {
        processTarGz(events, resource, archive, javaHome, !modified);
      } else if (fileName.toLowerCase(Locale.ROOT).endsWith(ZIP)) {
        processZip(events, resource, archive, javaHome, !modified);
      } else {
        throw new IOException("Unsupported archive format for given JRE archive '" + archive.toString() + "'");
      }
    } catch (final IOException e) {
      // A partly unpacked folder is removed before the error propagates.
      FilesUtil.deleteSilent(javaHome);
      throw e;
    }

    return javaHome;
  }

  private void processTarGz(@NotNull final EventManager events, @NotNull final Resource resource, @NotNull final Path path,
                            @NotNull final Path folder, final boolean verification) throws IOException {
    // The counting stream wraps the raw file, so progress is measured in compressed archive bytes,
    // not in unpacked bytes.
    try (final EventEmittingInputStream in = new EventEmittingInputStream(events, resource, path, verification);
         final GZIPInputStream gzip = new GZIPInputStream(in);
         final TarArchiveInputStream tar = new TarArchiveInputStream(gzip)) {

      TarArchiveEntry entry;
      while ((entry = tar.getNextTarEntry()) != null) {
        final String entryName = entry.getName();
        final Path target = resolveInside(folder, entryName);
        // A symbolic link's target is resolved against the link's own directory and normalized, so
        // a link name like "../../x" that climbs above the unpack folder is rejected even though
        // the link entry itself lies inside.
        if (entry.isSymbolicLink()) {
          final Path base = folder.toAbsolutePath().normalize();
          final Path linkTarget = target.toAbsolutePath().getParent().resolve(Paths.get(entry.getLinkName())).normalize();
          if (!linkTarget.startsWith(base)) {
            throw new IOException("Link target of archive entry '" + entryName + "' points outside of '" + folder.toString() + "'");
          }
        }

        // In verification mode an entry that already matches on disk is skipped; the tar stream
        // moves past its data on the next getNextTarEntry call.
        if (verification) {
          if (matches(entry, target)) {
            continue;
          } else if (!FilesUtil.deleteSilent(target)) {
            continue;
          }
        }

        unpack(tar, entry, folder, target);
      }
    }
  }

  private void unpack(@NotNull final TarArchiveInputStream tar, @NotNull final TarArchiveEntry entry, @NotNull final Path folder,
                      @NotNull final Path target) throws IOException {
    if (entry.isDirectory()) {
      Files.createDirectories(target);
    } else {
      Files.createDirectories(target.getParent());
      // createSymbolicLink, createLink and copy without REPLACE_EXISTING all fail when the target
      // exists, so any previous file is removed first.
      Files.deleteIfExists(target);
      if (entry.isSymbolicLink()) {
        // The link is created with the raw link name, which the check in processTarGz has already
        // confined to the folder.
        Files.createSymbolicLink(target, Paths.get(entry.getLinkName()));
      } else if (entry.isLink()) {
        // Hard link names are relative to the archive root, which is the unpack folder
        Files.createLink(target, resolveInside(folder, entry.getLinkName()));
      } else {
        // The tar stream only yields the current entry's bytes, so copy stops at the entry
        // boundary.
        Files.copy(tar, target);
        Files.setPosixFilePermissions(target, FilesUtil.permissionsFromMode(entry.getMode()));
      }
    }
  }

  /**
   * A regular file matches if it has at least the permissions from the entry's mode; extra
   * permissions on disk are accepted.
   */
  private boolean matches(@NotNull final TarArchiveEntry entry, @NotNull final Path target) throws IOException {
    if (entry.isDirectory()) {
      return Files.isDirectory(target);
    } else if (entry.isSymbolicLink()) {
      return Files.isSymbolicLink(target);
    } else if (entry.isLink()) {
      // Ignore permissions on link entries
      return true;
    } else {
      // Reading POSIX permissions ties this check to file systems that support them.
      return Files.isRegularFile(target) && Files.getPosixFilePermissions(target).containsAll(FilesUtil.permissionsFromMode(entry.getMode()));
    }
  }

  private void processZip(@NotNull final EventManager events, @NotNull final Resource resource, @NotNull final Path path,
                          @NotNull final Path folder, final boolean verification) throws IOException {
    try (final EventEmittingInputStream in = new EventEmittingInputStream(events, resource, path, verification);
         final ZipInputStream zip = new ZipInputStream(in)) {

      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        final String entryName = entry.getName();
        final Path target = resolveInside(folder, entryName);

        if (verification) {
          if (matches(entry, target)) {
            continue;
          } else if (!FilesUtil.deleteSilent(target)) {
            continue;
          }
        }

        unpack(zip, entry, target);
      }
    }
  }

  /**
   * Zip entries carry no Unix mode here, so execute permission is only granted to files whose
   * parent folder is named "bin" (any case).
   */
  private void unpack(@NotNull final ZipInputStream zip, @NotNull final ZipEntry entry, @NotNull final Path target) throws IOException {
    if (entry.isDirectory()) {
      Files.createDirectories(target);
    } else {
      Files.createDirectories(target.getParent());
      Files.deleteIfExists(target);
      Files.copy(zip, target);
      if (BIN.equalsIgnoreCase(target.getParent().getFileName().toString()) && !Files.isExecutable(target)) {
        final Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(target);
        permissions.add(PosixFilePermission.OWNER_EXECUTE);
        Files.setPosixFilePermissions(target, permissions);
      }
      final String fileName = target.getFileName().toString();
      // A .pack entry is also expanded into a sibling jar, e.g. "rt.pack" becomes "rt.jar"; the
      // .pack file itself stays in place.
      if (fileName.endsWith(PACK)) {
        try (final InputStream pack = Files.newInputStream(target)) { // no FilterInputStream: the unpacker cannot look into one on Java 17
          final String fileNameUnpacked = fileName.substring(0, fileName.lastIndexOf('.')) + JAR;
          final Path targetUnpacked = target.getParent().resolve(fileNameUnpacked);
          try (final OutputStream unpack = Files.newOutputStream(targetUnpacked);
               final JarOutputStream out = new JarOutputStream(unpack)) {
            _pack200.unpack(pack, out);
          }
        }
      }
    }
  }

  /**
   * Mirrors the zip unpack rules: a bin file must be executable and a .pack file only matches if
   * its unpacked .jar sibling exists.
   */
  private boolean matches(@NotNull final ZipEntry entry, @NotNull final Path target) {
    if (entry.isDirectory()) {
      return Files.isDirectory(target);
    } else {
      if (Files.isRegularFile(target)) {
        // Checks the same "bin" parent rule as unpack, so a file missing execute permission is
        // treated as not matching.
        if (BIN.equalsIgnoreCase(target.getParent().getFileName().toString()) && !Files.isExecutable(target)) {
          // Bin files have to be executable, everything else is fine
          return false;
        }
        final String fileName = target.getFileName().toString();
        if (fileName.endsWith(PACK)) {
          final String fileNameUnpacked = fileName.substring(0, fileName.lastIndexOf('.')) + JAR;
          final Path targetUnpacked = target.getParent().resolve(fileNameUnpacked);
          return Files.isRegularFile(targetUnpacked);
        } else {
          return true;
        }
      } else {
        return false;
      }
    }
  }

  @NotNull
  private static Path resolveInside(@NotNull final Path folder, @NotNull final String entryName) throws IOException {
    // Normalizing both sides catches names such as "../outside" or absolute paths, which would
    // otherwise resolve beyond the folder.
    final Path target = folder.resolve(Paths.get(entryName));
    if (!target.toAbsolutePath().normalize().startsWith(folder.toAbsolutePath().normalize())) {
      throw new IOException("Archive entry '" + entryName + "' points outside of '" + folder.toString() + "'");
    }
    return target;
  }

  @NotNull
  private static Path getJavaHome(@NotNull final Path archive) {
    // For ".tar.gz" two extensions are stripped: "jdk-17.0.2.tar.gz" becomes "jdk-17.0.2.tar" and
    // then "jdk-17.0.2".
    String folderName = archive.getFileName().toString();
    if (folderName.toLowerCase(Locale.ROOT).endsWith(TGZ)) {
      folderName = folderName.substring(0, folderName.lastIndexOf('.'));
    }
    final int index = folderName.lastIndexOf('.');
    if (index > -1) {
      folderName = folderName.substring(0, index);
    } else {
      // A name with no dot gets a suffix so the folder never has the same path as the archive,
      // e.g. "jre" becomes "jre_unpacked".
      folderName = folderName + "_unpacked";
    }
    return archive.getParent().resolve(folderName);
  }

  /**
   * Reads the archive file and fires throttled progress events while reading.
   */
  private static class EventEmittingInputStream extends FilterInputStream {

    /**
     * Progress events are throttled to at most one per 50 ms, apart from the first and the final
     * one.
     */
    private static final long NANO_EVENT_DELAY = TimeUnit.MILLISECONDS.toNanos(50);

    private final EventManager _events;
    private final Resource _resource;
    private final Path _path;
    private final long _size;
    private final boolean _verification;

    /**
     * Zero means no event has been fired yet, so the first emitEvent call always fires.
     */
    private long _nanoEventLast = 0L;
    private long _read;

    EventEmittingInputStream(@NotNull final EventManager events, @NotNull final Resource resource, @NotNull final Path path,
                             final boolean verification) throws IOException {
      super(new BufferedInputStream(Files.newInputStream(path)));
      _resource = resource;
      _path = path;
      _events = events;
      // The file size on disk is the total reported in every progress event.
      _size = Files.size(path);
      _verification = verification;
      _read = 0;
      // Fires an initial event with zero bytes read before any reading happens.
      emitEvent();
    }

    @Override
    public int read() throws IOException {
      final int read = super.read();
      if (read >= 0) {
        _read++;
      } else {
        // At end of stream the count is set to the full size so the last event reports completion
        // and bypasses the throttle.
        _read = _size;
      }
      emitEvent();
      return read;
    }

    @Override
    public int read(@NotNull final byte[] b, final int off, final int len) throws IOException {
      final int read = super.read(b, off, len);
      if (read >= 0) {
        _read += read;
      } else {
        // Same end-of-stream rule as the single-byte read: the count jumps to the file size.
        _read = _size;
      }
      emitEvent();
      return read;
    }

    private void emitEvent() {
      final long now = System.nanoTime();
      // Fires on the first call, when everything is read, or once more than 50 ms have passed
      // since the last event.
      if (_nanoEventLast == 0L || _read == _size || _nanoEventLast + NANO_EVENT_DELAY < now) {
        _nanoEventLast = now;
        _events.fireEvent(new JavaProgressEvent(_resource, _path, _verification, _read, _size));
      }
    }
  }
}
