package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.BackupType;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A group of backup files for a project. A backup file group consists of
 * one snapshot (maybe an empty one) and a list of zero or more
 * incremental or differential backups, which must be backups for the same
 * project.
 * <p>
 * A backup file group cannot be changed after its creation.
 * <p>
 * For example, the following example parameters for a BackupFileGroup
 * describe a full and within 14 days incremental backups:
 * <pre>
 * 0_HelloWorld_20100601_080000_snap.tar.gz
 * 0_HelloWorld_20100601_080000.ibk
 * 0_HelloWorld_20100602_080000.ibk
 * 0_HelloWorld_20100603_080000.ibk
 * ...
 * 0_HelloWorld_20100615_080000.ibk
 * </pre>
 */
class BackupFileGroup implements Comparable<BackupFileGroup>
{
  private final List<BackupFileInfo> _backups;
  private final long _projectId;
  private final long _size;
  private final LocalDateTime _oldestBackupDate;
  private final LocalDateTime _youngestBackupDate;

  /**
   * Creates a new BackupFileGroup for a project. Snapshot(s) must come before incremental /
   * differential backups, incremental / differential backups must be sorted by age, ascending.
   *
   * @param backups the snapshot and incremental / differential
   * backups
   * @throws NullPointerException if <code>backups</code> is null
   * @throws IllegalArgumentException if <code>backups</code> is empty,
   * <code>backups.get(0)</code> is not a snapshot,
   * or <code>backups</code> contains
   * backups from more than one project.
   */
  BackupFileGroup(List<BackupFileInfo> backups)
  {
    // The rules below check the first entry and the shared project id; the order of later entries
    // is not checked.
    if (backups == null)
    {
      throw new NullPointerException("Backups null");
    }
    if (backups.isEmpty())
    {
      throw new IllegalArgumentException("Empty backups");
    }
    if (backups.get(0).getBackupType() != BackupType.SNAPSHOT)
    {
      throw new IllegalArgumentException("First backup must be a snapshot");
    }

    // Keeps the given list, which may be a view, without copying it.
    _backups = backups;
    _projectId = backups.get(0).getProjectId();

    long size = 0;
    // When no file has a date, the group keeps MAX as oldest and MIN as youngest, so it sorts
    // before any group that has dates.
    LocalDateTime minDate = LocalDateTime.MAX;
    LocalDateTime maxDate = LocalDateTime.MIN;
    for (final BackupFileInfo info : backups)
    {
      if (info.getProjectId() != _projectId)
      {
        throw new IllegalArgumentException("Illegal project: " + info.getProjectId());
      }
      size += info.getExportFile().getLength();
      final Date backupDate = info.getBackupDate();
      if(backupDate != null)
      {
        // Converts with the system time zone, so group dates depend on the server's zone setting.
        final LocalDateTime date = LocalDateTime.ofInstant(backupDate.toInstant(), ZoneId.systemDefault());
        if (date.isBefore(minDate))
        {
          minDate = date;
        }
        if (date.isAfter(maxDate))
        {
          maxDate = date;
        }
      }
    }

    _size = size;
    _oldestBackupDate = minDate;
    _youngestBackupDate = maxDate;
  }

  List<BackupFileInfo> getBackups()
  {
    return _backups;
  }

  LocalDateTime getYoungestBackupDate()
  {
    return _youngestBackupDate;
  }

  public long getSize()
  {
    return _size;
  }

  public long getProjectId()
  {
    return _projectId;
  }

  /**
   * Sorts by youngest date, then oldest date of files and projectId. BackupFileGroup's are equal
   * when they have the same dates, even when they have different files!
   *
   * @param bfg The other object
   *
   * @return Comparison result
   */
  @Override
  public int compareTo(BackupFileGroup bfg)
  {
    // Orders by youngest date first, so a group counts as old only when its newest file is old.
    if(this._youngestBackupDate.isAfter(bfg._youngestBackupDate)) return 1;
    if(this._youngestBackupDate.isBefore(bfg._youngestBackupDate)) return -1;

    if(this._oldestBackupDate.isAfter(bfg._oldestBackupDate)) return 1;
    if(this._oldestBackupDate.isBefore(bfg._oldestBackupDate)) return -1;

    return Long.compare(this._projectId, bfg._projectId);
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof BackupFileGroup))
    {
      return false;
    }

    BackupFileGroup that = (BackupFileGroup) o;

    // Equality uses project, size and dates but not the files themselves, so different groups with
    // the same values are equal.
    return new EqualsBuilder()
            .append(_projectId, that._projectId)
            .append(_size, that._size)
            .append(_oldestBackupDate, that._oldestBackupDate)
            .append(_youngestBackupDate, that._youngestBackupDate)
            .isEquals();
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder(17, 37)
            .append(_projectId)
            .append(_size)
            .append(_oldestBackupDate)
            .append(_youngestBackupDate)
            .toHashCode();
  }
}
