/*
 * Describes one file of a global import by its path name, mime type, crc, size and modification
 * time, with the path split into parent segments and the final name. The metadata setters let
 * GlobalFilesImporter fill in values for name-only entries. Instances describe files only:
 * export() always throws, isInternal() is always false, and the comparator orders file infos by
 * their full path name.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

/**
 * A backing file info for global import.
 */
public class GlobalImportFileInfo implements GlobalFileInfo {
  private final String _mime;
  private final String _pathName;
  private final List<String> _path;
  private final String _name;
  private long _crc;
  private long _size;
  private long _lastModified;

  /**
   * crc, size and lastModified may be -1 when the listing gave only mime type and name.
   */
  public GlobalImportFileInfo(final long crc, final long size, final long lastModified, final String mime, final String pathName) {
    _crc = crc;
    _size = size;
    _lastModified = lastModified;
    _mime = mime;
    _pathName = pathName;
    // The last path segment becomes the name, and the segments before it the parent path. For
    // example, "media/img/logo.png" gives path [media, img] and name "logo.png". The parent path
    // is a subList view of the list from ExportUtil.getPath.
    final List<String> path = ExportUtil.getPath(pathName);
    final int i = path.size() - 1;
    _path = path.subList(0, i);
    _name = path.get(i);
  }

  @Override
  public long getCrc() {
    return _crc;
  }

  public void setCrc(final long crc) {
    _crc = crc;
  }

  @Override
  public List<String> getPath() {
    return _path;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public long getSize() {
    return _size;
  }

  public void setSize(final long size) {
    _size = size;
  }

  @Override
  public long getLastModified() {
    return _lastModified;
  }

  public void setLastModified(final long lastModified) {
    _lastModified = lastModified;
  }

  /**
   * Returns true even when the crc is still the -1 placeholder.
   */
  @Override
  public boolean hasCrc() {
    return true;
  }

  @Override
  public String getMimeType() {
    return _mime;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  /**
   * Throws IllegalStateException, because these infos describe files only and have no content to
   * export.
   */
  @Override
  public InputStream export() {
    throw new IllegalStateException("Export method not supported");
  }

  /**
   * Two GlobalImportFileInfo objects are ordered by their stored path name. Any other pair is
   * compared by a path name rebuilt through ExportUtil.getPathName.
   */
  public static class GlobalFileInfoComparator implements Comparator<GlobalFileInfo> {
    @Override
    public int compare(final GlobalFileInfo i1, final GlobalFileInfo i2) {
      if (i1 instanceof GlobalImportFileInfo && i2 instanceof GlobalImportFileInfo) {
        return ((GlobalImportFileInfo) i1)._pathName.compareTo(((GlobalImportFileInfo) i2)._pathName);
      } else {
        final String p1 = ExportUtil.getPathName(i1.getPath(), i1.getName());
        final String p2 = ExportUtil.getPathName(i2.getPath(), i2.getName());
        return p1.compareTo(p2);
      }
    }
  }
}
