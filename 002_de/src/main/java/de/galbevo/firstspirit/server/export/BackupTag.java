/*
 * Holds the statistics of one backup: file name, byte and file counts, revision count and range,
 * and start and end revision. These are stored in a storage tag's comment as key=value lines.
 * toString writes that text and the Tag constructor reads it back, while the tag's own name gives
 * the backup type and its revision supplies the end revision. Package-private constructors let
 * ExportTag reuse the same format under its own tag names without the name check.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.storage.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.SortedSet;

public class BackupTag {
  public static final String SNAPSHOT_TAG_NAME = "SnapshotBackup"; //$NON-NLS-1$
  public static final String INCREMENTAL_TAG_NAME = "IncrementalBackup"; //$NON-NLS-1$
  public static final String DIFFERENTIAL_TAG_NAME = "DifferentialBackup"; //$NON-NLS-1$


  private final long _endRevision;

  private final String _tagname;

  private String _filename;

  private long _bytes;

  private long _files;

  private int _revisions;

  private long _minRevision, _maxRevision;

  private long _startRevision;


  /**
   * Names must equal one of the three constants exactly.
   */
  public static boolean isBackupTag(Tag tag) {
    return tag.getName().equals(SNAPSHOT_TAG_NAME) || tag.getName().equals(INCREMENTAL_TAG_NAME) || tag.getName().equals(DIFFERENTIAL_TAG_NAME);
  }

  /**
   * Create backup tag data.
   *
   * @param filename      the filename of the backup file.
   * @param bytes         exported byte count
   * @param files         exported file count
   */
  public BackupTag(String filename, BackupType type, long bytes, long files, SortedSet<Long> revisions,
                      long startRevision, long endRevision) {
    _filename = filename;
    // A null or SNAPSHOT type both give the snapshot tag name.
    if (BackupType.INCREMENTAL.equals(type)) {
      _tagname = INCREMENTAL_TAG_NAME;
    } else if (BackupType.DIFFERENTIAL.equals(type)) {
      _tagname = DIFFERENTIAL_TAG_NAME;
    } else {
      _tagname = SNAPSHOT_TAG_NAME;
    }
    _bytes = bytes;
    _files = files;
    // Only the count and the bounds of the set are kept; an empty set leaves min and max at 0.
    _revisions = revisions.size();
    if (revisions.size() > 0) {
      _minRevision = revisions.first();
      _maxRevision = revisions.last();
    }
    _startRevision = startRevision;
    _endRevision = endRevision;
  }

  /**
   * Create backup tag data.
   *
   * @param filename      the filename of the backup file.
   * @param bytes         exported byte count
   * @param files         exported file count
   */
  BackupTag(String tagname, String filename, long bytes, long files, SortedSet<Long> revisions,
            long startRevision, long endRevision) {
    _filename = filename;
    _tagname = tagname;
    _bytes = bytes;
    _files = files;
    _revisions = revisions.size();
    if (revisions.size() > 0) {
      _minRevision = revisions.first();
      _maxRevision = revisions.last();
    }
    _startRevision = startRevision;
    _endRevision = endRevision;
  }


  /**
   * Create backup tag data from existing tag.
   *
   * @throws IllegalArgumentException if the given tag is no backup tag.
   */
  public BackupTag(Tag tag) {
    this(tag, true);
  }

  /**
   * Create backup tag data from existing tag.
   *
   * @param checkTag if the tag data should be checked.
   * @throws IllegalArgumentException if the given tag is no backup tag.
   */
  BackupTag(Tag tag, boolean checkTag) {
    if (checkTag && !isBackupTag(tag)) {
      throw new IllegalArgumentException("Tag is not a backup tag: " + tag.getName());
    }

    _tagname = tag.getName();
    // The end revision comes from the tag's revision, not from the comment; toString never writes
    // it into the comment.
    _endRevision = tag.getRevision().getId();
    // Parses the format toString writes. Keys absent from the comment leave their fields at 0 or
    // null, lines with other keys are skipped, and a non-numeric value throws
    // NumberFormatException.
    BufferedReader reader = new BufferedReader(new StringReader(tag.getComment()));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("bytes=")) {
          // Offset 6 is the length of "bytes="; each substring offset below is likewise the length
          // of its key.
          _bytes = Long.parseLong(line.substring(6));
        } else if (line.startsWith("files=")) {
          _files = Long.parseLong(line.substring(6));
        } else if (line.startsWith("startRevision=")) {
          _startRevision = Long.parseLong(line.substring(14));
        } else if (line.startsWith("revisions=")) {
          _revisions = Integer.parseInt(line.substring(10));
        } else if (line.startsWith("minRevision=")) {
          _minRevision = Long.parseLong(line.substring(12));
        } else if (line.startsWith("maxRevision=")) {
          _maxRevision = Long.parseLong(line.substring(12));
        } else if (line.startsWith("filename=")) {
          _filename = line.substring(9);
        }
      }
    } catch (IOException e) {
      // readLine declares IOException, so it is rethrown unchecked with the cause kept.
      throw new IllegalStateException("Error reading tag - " + e, e); //$NON-NLS-1$
    }
  }


  public String getFilename() {
    return _filename;
  }


  public String getTagname() {
    return _tagname;
  }


  public long getBytes() {
    return _bytes;
  }


  public long getFiles() {
    return _files;
  }


  public int getRevisions() {
    return _revisions;
  }


  public long getMinRevision() {
    return _minRevision;
  }


  public long getMaxRevision() {
    return _maxRevision;
  }


  public long getStartRevision() {
    return _startRevision;
  }

  public long getEndRevision() {
    return _endRevision;
  }

  public BackupType getBackupType() {
    // Any name other than the incremental or differential one maps to SNAPSHOT.
    if (_tagname.equals(INCREMENTAL_TAG_NAME)) {
      return BackupType.INCREMENTAL;
    }

    if (_tagname.equals(DIFFERENTIAL_TAG_NAME)) {
      return BackupType.DIFFERENTIAL;
    }

    return BackupType.SNAPSHOT;

  }

  @Override
  public String toString() {
    // The output is the comment text that the Tag constructor parses; tag name and end revision
    // are not part of it.
    StringBuilder sb = new StringBuilder();
    sb.append("bytes=").append(_bytes);
    sb.append('\n').append("files=").append(_files);
    sb.append('\n').append("startRevision=").append(_startRevision);
    sb.append('\n').append("revisions=").append(_revisions);
    sb.append('\n').append("minRevision=").append(_minRevision);
    sb.append('\n').append("maxRevision=").append(_maxRevision);
    sb.append('\n').append("filename=").append(_filename);
    return sb.toString();
  }

}
