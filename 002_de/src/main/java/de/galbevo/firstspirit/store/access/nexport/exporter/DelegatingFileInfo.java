/*
 * Presents an existing stored file, reached through a FileHandle, as an export file. Content,
 * size, CRC and last-modified time come from the handle. The internal flag and MIME type come from
 * the wrapped FileInfo, while the element, the ignore flag and the source of the CRLF length and
 * CRC are passed in. The public constructor takes those three from an ExportFileInfo and asks it
 * for the CRLF length and CRC only when they are first needed.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.function.Generator;
import de.galbevo.common.io.IoError;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingFileInfo implements ExportFileInfo {

  private final FileInfo _exportFile;
  private final IDProvider _element;
  private final boolean _ignoreContentChanges;
  private final Generator<long[]> _lengthAndCrcGenerator;
  private final FileHandle _handle;
  private final String _name;

  /**
   * Filled on the first getCRLFLengthAndCrc call and returned unchanged afterwards.
   */
  private long[] _lengthAndCrc;

  public DelegatingFileInfo(final ExportFileInfo exportFile, final FileHandle handle) {
    this(exportFile, handle, exportFile.getElement(), exportFile.ignoreContentChanges(),
         new Generator<long[]>() {
           @Override
           public long[] invoke() {
             return exportFile.getCRLFLengthAndCrc();
           }
         });
  }

  DelegatingFileInfo(
          final FileInfo exportFile,
          final FileHandle handle,
          final IDProvider element,
          final boolean ignoreContentChanges,
          final Generator<long[]> lengthAndCrcGenerator
  ) {
    _exportFile = exportFile;
    _element = element;
    _ignoreContentChanges = ignoreContentChanges;
    _lengthAndCrcGenerator = lengthAndCrcGenerator;

    _handle = handle;
    String name = handle.getName();
    // Internal files carry an "FS_" prefix in the handle name that the exposed name drops, e.g.
    // "FS_data.xml" becomes "data.xml"; non-internal names stay as they are even if they start
    // with "FS_".
    if (exportFile.isInternal() && name.startsWith("FS_")) {
      _name = name.substring("FS_".length());
    } else {
      _name = name;
    }
  }

  public FileHandle getDelegate() {
    return _handle;
  }

  @Override
  public InputStream export() {
    try {
      return _handle.load();
    } catch (IOException e) {
      // The checked IOException from the handle is rethrown unchecked, since export declares no
      // checked exceptions.
      throw new IoError(e);
    }
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public long getSize() {
    return _handle.getSize();
  }

  @Override
  public boolean hasCrc() {
    return _handle.hasCrc();
  }

  @Override
  public long getCrc() {
    try {
      return _handle.getCrc();
    } catch (IOException e) {
      throw new IoError(e);
    }
  }

  @Override
  public long getLastModified() {
    return _handle.getLastModified();
  }

  @Override
  public IDProvider getElement() {
    return _element;
  }

  @Override
  public boolean isInternal() {
    return _exportFile.isInternal();
  }

  @Override
  public boolean ignoreContentChanges() {
    return _ignoreContentChanges;
  }

  @Override
  public String getMimeType() {
    return _exportFile.getMimeType();
  }

  @Override
  public long[] getCRLFLengthAndCrc() {
    // The generator runs only while nothing is cached; if it returns null it is invoked again on
    // the next call.
    if (_lengthAndCrc == null) {
      _lengthAndCrc = _lengthAndCrcGenerator.invoke();
    }
    return _lengthAndCrc;
  }
}
