/*
 * Adapts a Commons Compress TarArchiveEntry to TarEntry. It either wraps an entry read from an
 * archive or builds a new entry from a name and byte length for writing.
 */
package de.galbevo.common.io.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TarEntryImpl implements TarEntry {
  
  private final TarArchiveEntry _archiveEntry;
  
  public TarEntryImpl(TarArchiveEntry archiveEntry) {
    _archiveEntry = archiveEntry;
  }
  
  public TarEntryImpl(String name, long length) {
    _archiveEntry = new TarArchiveEntry(name);
    _archiveEntry.setSize(length);
    // Headers written for newly built entries carry empty owner user and group names.
    _archiveEntry.setUserName("");
    _archiveEntry.setGroupName("");
  }
  
  @Override
  public String getName() {
    return _archiveEntry.getName();
  }
  
  @Override
  public long getSize() {
    return _archiveEntry.getSize();
  }
  
  @Override
  public boolean isDirectory() {
    return _archiveEntry.isDirectory();
  }
  
  /**
   * Package-private so that TarOutputStreamImpl can pass the wrapped entry to the library.
   */
  TarArchiveEntry getArchiveEntry() {
    return _archiveEntry;
  }
}
