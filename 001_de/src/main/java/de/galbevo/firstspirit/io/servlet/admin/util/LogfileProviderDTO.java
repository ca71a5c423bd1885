/*
 * Exposes a scheduled run's log file through LogfileProvider. Only the path is kept: it is
 * resolved once at construction from the schedule entry id and the control id, optionally with a
 * result index. The file is opened or measured on demand.
 */
package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.firstspirit.access.schedule.LogfileProvider;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

public class LogfileProviderDTO implements LogfileProvider, Serializable {
  private static final long serialVersionUID = -7080583598242973091L;

  private final String _logfilePath;

  public LogfileProviderDTO(final ScheduleManager scheduleManager, final ScheduleEntryControl scheduleEntryControl) {
    _logfilePath = scheduleManager.getLogfilePath(scheduleEntryControl.getScheduleEntry().getId(), scheduleEntryControl.getId());
  }

  public LogfileProviderDTO(final ScheduleManager scheduleManager, final ScheduleEntryControl scheduleEntryControl, final int resultIndex) {
    _logfilePath = scheduleManager.getLogfilePath(scheduleEntryControl.getScheduleEntry().getId(), scheduleEntryControl.getId(), resultIndex);
  }

  @Override
  public InputStream getLogfile() throws FileNotFoundException {
    // Each call opens a new stream that the caller must close; a missing file throws
    // FileNotFoundException.
    return new FileInputStream(_logfilePath);
  }

  public long getLogfileSize() throws FileNotFoundException {
    final File file = new File(_logfilePath);
    // The explicit existence check makes a missing file throw, because File.length alone would
    // return 0 for it.
    if (file.exists()) {
      return file.length();
    }
    throw new FileNotFoundException(file.getPath());
  }
}
