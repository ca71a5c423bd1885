/*
 * Stateless helpers for file handles, kept in an enum with no constants so that it cannot be
 * instantiated. filter copies the accepted handles into a new list. compress writes a gzip copy of
 * a file next to it.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.io.FileUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Filter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

/**
 * Static utility methods dealing with file handles.
 *
 * @see #filter(java.util.List, Filter)
 *
 */
public enum FileHandles {
  ;

  /**
   * The input list is left unchanged, and the result keeps the input order.
   */
  public static List<FileHandle> filter(final List<FileHandle> fileHandles, final Filter<FileHandle> filter) {
    final List<FileHandle> filteredHandles = new LinkedList<FileHandle>();

    for (final FileHandle fileHandle : fileHandles) {
      if (filter.accept(fileHandle)) {
        filteredHandles.add(fileHandle);
      }
    }

    return filteredHandles;
  }

  public static void compress(final FileHandle handle) throws IOException {
    InputStream in = null;
    try {
      in = new BufferedInputStream(handle.load());

      // The root has no parent, so compressing the root handle fails here with
      // NullPointerException.
      final FileHandle parent = Objects.requireNonNull(handle.getParent());
      // The compressed copy goes beside the source as "<name>.gz", for example "/a/b.txt" is
      // written to "/a/b.txt.gz".
      final FileHandle compressed = parent.getChild(handle.getName() + ".gz");
      FileUtilities.copyStream(in, new BufferedOutputStream(new GZIPOutputStream(compressed.getOutputStream())));
    } finally {
      IoUtil.safeClose(in);
    }
  }
}
