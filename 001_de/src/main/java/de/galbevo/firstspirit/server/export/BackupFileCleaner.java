package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Chooses backups to delete, oldest first, until the total size of all backups reaches a target
 * size.
 */
class BackupFileCleaner
{
  private long _sizeOfAllBackups = 0;
  private final List<ExpirableBackup> _expirableBackups = new LinkedList<>();

  BackupFileCleaner(final List<ExportFile> enterpriseBackups, final List<ExportFile> projectExports)
  {
    // convert list of ExportFile's to map of backups per project id
    final Map<Long, List<BackupFileInfo>> enterpriseBackupsForProject = new HashMap<>();
    for (final ExportFile export : enterpriseBackups)
    {
      final BackupFileInfo info = new BackupFileInfo(export);

      // Names that cannot be parsed give project id -1, so they are grouped together under that
      // key.
      List<BackupFileInfo> backupList = enterpriseBackupsForProject.get(info.getProjectId());
      if (backupList == null)
      {
        backupList = new ArrayList<>();
        enterpriseBackupsForProject.put(info.getProjectId(), backupList);
      }
      backupList.add(info);
    }
    // sort by date, with null dates first
    for(final List<BackupFileInfo> infoList : enterpriseBackupsForProject.values())
    {
      // Sorting puts files with no date before dated ones, so files with unparsed names come first
      // within their project.
      // On equal dates, a snapshot goes before incrementals so that it starts their group.
      Collections.sort(infoList, (a, b) -> {
        final int byDate = a.compareTo(b);
        if (byDate != 0)
        {
          return byDate;
        }
        return Boolean.compare(b.getBackupType() == BackupType.SNAPSHOT,
                               a.getBackupType() == BackupType.SNAPSHOT);
      });
    }

    // split up snapshots and incrementals
    for (final Long pid : enterpriseBackupsForProject.keySet())
    {
      final List<BackupFileInfo> infoList = enterpriseBackupsForProject.get(pid);
      final List<Integer> snapshots = new ArrayList<>();
      for (int i=0; i<infoList.size(); i++)
      {
        final BackupFileInfo info = infoList.get(i);
        if (info.getBackupType() == BackupType.SNAPSHOT)
        {
          // Each snapshot starts a group that runs until the next snapshot. Files before the first
          // snapshot belong to no group, are never deleted and are not counted in the size.
          snapshots.add(i);
        }
      }
      for (int i=0; i < snapshots.size(); i++)
      {
        final BackupFileGroup group;
        if(i < snapshots.size() - 1)
        {
          // subList returns a view of infoList, so that list must not change structurally
          // afterwards.
          group = new BackupFileGroup(infoList.subList(snapshots.get(i), snapshots.get(i+1)));
        }
        else
        {
          group = new BackupFileGroup(infoList.subList(snapshots.get(i), infoList.size()));
        }
        _expirableBackups.add(new ExpirableBackup(group));

        _sizeOfAllBackups += group.getSize();
      }
    }

    // project file exports
    for (final ExportFile projectExport : projectExports)
    {
      _expirableBackups.add(new ExpirableBackup(projectExport));
      // Each project export is its own unit, counted by its file length.
      _sizeOfAllBackups += projectExport.getLength();
    }

    // sort backups by age
    Collections.sort(_expirableBackups);
  }

  List<ExportFile> backupsToDelete(final long projectId, final LocalDateTime maxAge, final long targetSize)
  {
    final List<ExportFile> filesToDelete = new ArrayList<>();

    // Returns at once when the total is already within the target.
    if (_sizeOfAllBackups <= targetSize)
    {
      return filesToDelete;
    }

    // iterate backups, oldest first
    // do not mind snapshots, start with oldest snapshot and all backups belonging to it
    for(final Iterator<ExpirableBackup> iterator = _expirableBackups.iterator();iterator.hasNext();)
    {
      final ExpirableBackup expirableBackup = iterator.next();
      // A project id of -1 means every project. A unit is dropped only when its date is before
      // maxAge, and whole units are dropped, so the total can fall below the target.
      if((projectId == -1 || expirableBackup.getProjectId() == projectId)
              && expirableBackup.getBackupDate().isBefore(maxAge))
      {
        filesToDelete.addAll(expirableBackup.getFiles());
        // Each removal lowers the total and takes the unit out of the list, so a later call
        // continues from what is left.
        _sizeOfAllBackups -= expirableBackup.getSize();
        iterator.remove();
      }

      // stop, if goal size is reached
      if (_sizeOfAllBackups <= targetSize)
      {
        return filesToDelete;
      }
    }

    return filesToDelete;
  }

  long getSizeOfAllBackups()
  {
    return _sizeOfAllBackups;
  }

}
