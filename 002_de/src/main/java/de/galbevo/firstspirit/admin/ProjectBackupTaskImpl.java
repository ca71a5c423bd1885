/*
 * Passes revision limits and export flags for a project backup task straight through to a
 * ProjectBackupTaskDTO. Getters return the DTO values, and setters overwrite them without calling
 * checkChangePermission or setChanged on the schedule entry.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ProjectBackupTask;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskDTO;

public class ProjectBackupTaskImpl extends ScheduleTaskImpl<ProjectBackupTaskDTO> implements ProjectBackupTask {
  public ProjectBackupTaskImpl(final ScheduleEntryImpl scheduleEntry, final ProjectBackupTaskDTO dto) {
    super(scheduleEntry, dto);
  }

  @Override
  public long getMaxRevisionCount() {
    return getDto().getMaxRevisionCount();
  }

  @Override
  public void setMaxRevisionCount(final long count) {
    // Any long is stored, including zero or negative values, because this class does no range
    // check.
    getDto().setMaxRevisionCount(count);
  }

  @Override
  public long getMaxRevisionAge() {
    return getDto().getMaxRevisionAge();
  }

  @Override
  public void setMaxRevisionAge(final long age) {
    // Stored unchecked like the revision count. The unit is whatever the DTO and its readers use.
    getDto().setMaxRevisionAge(age);
  }

  @Override
  public boolean getExportDeletedElements() {
    return getDto().getExportDeletedElements();
  }

  @Override
  public void setExportDeletedElements(final boolean exportDeletedElements) {
    getDto().setExportDeletedElements(exportDeletedElements);
  }

  @Override
  public boolean getExportTableData() {
    return getDto().getExportTableData();
  }

  @Override
  public void setExportTableData(final boolean exportTableData) {
    getDto().setExportTableData(exportTableData);
  }

  @Override
  public boolean getExportCachedPictures() {
    return getDto().getExportCachedPictures();
  }

  @Override
  public void setExportCachedPictures(final boolean exportCachedPictures) {
    getDto().setExportCachedPictures(exportCachedPictures);
  }
}
