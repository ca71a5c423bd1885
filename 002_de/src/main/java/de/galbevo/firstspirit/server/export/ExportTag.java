/*
 * Builds and reads export tags, whose names are one of three type prefixes followed by a free name
 * extension. All counts and revisions are delegated to a wrapped BackupTag using the same
 * key=value comment format. Existing tags are checked by prefix, then parsed with BackupTag's
 * exact-name check turned off.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.storage.Tag;

import java.util.SortedSet;

public class ExportTag {
  public static final String SNAPSHOT_TAG_NAME = "SnapshotExport_"; //$NON-NLS-1$

  public static final String INCREMENTAL_TAG_NAME = "IncrementalExport_"; //$NON-NLS-1$

  public static final String DIFFERENTIAL_TAG_NAME = "DifferentialExport_"; //$NON-NLS-1$


  private final BackupTag _backupTag;


  public static boolean isExportTag(Tag tag) {
    return tag.getName().startsWith(SNAPSHOT_TAG_NAME) || tag.getName().startsWith(INCREMENTAL_TAG_NAME)
        || tag.getName().startsWith(DIFFERENTIAL_TAG_NAME);
  }

  /**
   * Create export tag data.
   *
   * @param filename      the filename of the backup file.
   * @param bytes         exported byte count
   * @param files         exported file count
   */
  public ExportTag(String nameExtension, String filename, BackupType type, long bytes, long files, SortedSet<Long> revisions,
                      long startRevision, long endRevision) {
    String tagname;
    // A null or SNAPSHOT type gets the snapshot prefix.
    if (BackupType.INCREMENTAL.equals(type)) {
      tagname = INCREMENTAL_TAG_NAME + nameExtension;
    } else if (BackupType.DIFFERENTIAL.equals(type)) {
      tagname = DIFFERENTIAL_TAG_NAME + nameExtension;
    } else {
      tagname = SNAPSHOT_TAG_NAME + nameExtension;
    }
    _backupTag = new BackupTag(tagname, filename, bytes, files, revisions, startRevision, endRevision);
  }


  /**
   * Create export tag data from existing tag.
   *
   * @throws IllegalArgumentException if the given tag is no export tag.
   */
  public ExportTag(Tag tag) {
    if (!isExportTag(tag)) {
      throw new IllegalArgumentException("Tag is not a export tag: " + tag.getName());
    }

    // false skips BackupTag's exact-name check, which export tag names would fail.
    _backupTag = new BackupTag(tag, false);
  }


  public String getFilename() {
    return _backupTag.getFilename();
  }


  public String getTagname() {
    return _backupTag.getTagname();
  }


  public long getBytes() {
    return _backupTag.getBytes();
  }


  public long getFiles() {
    return _backupTag.getFiles();
  }


  public int getRevisions() {
    return _backupTag.getRevisions();
  }


  public long getMinRevision() {
    return _backupTag.getMinRevision();
  }


  public long getMaxRevision() {
    return _backupTag.getMaxRevision();
  }


  public long getStartRevision() {
    return _backupTag.getStartRevision();
  }

  public long getEndRevision() {
    return _backupTag.getEndRevision();
  }

  public String getNameExtension() {
    String tagname = _backupTag.getTagname();
    // Each prefix has one underscore, at its end, so this returns everything after the prefix;
    // "IncrementalExport_a_b" gives "a_b", since an extension may itself contain underscores.
    return tagname.substring(tagname.indexOf('_') + 1);
  }

  public BackupType getBackupType() {
    String tagname = _backupTag.getTagname();
    // Matched by prefix, since the name also carries the extension.
    if (tagname.startsWith(INCREMENTAL_TAG_NAME)) {
      return BackupType.INCREMENTAL;
    }

    if (tagname.startsWith(DIFFERENTIAL_TAG_NAME)) {
      return BackupType.DIFFERENTIAL;
    }

    return BackupType.SNAPSHOT;
  }

  @Override
  public String toString() {
    return _backupTag.toString();
  }

}
