/*
 * Mutable record of an export run's state: status text, byte count, progress value, finished flag,
 * error, produced files and an accumulated log. Public methods only read it. Protected setters and
 * adders let package code or subclasses update it while the run goes on. The copy constructor
 * builds a new instance from any ExportProgress.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExportProgressImpl implements ExportProgress {


  private List<ExportFile> _exportFiles;

  private boolean _finished;

  private String _status;

  /**
   * log appends messages verbatim with no separator, so callers must add their own line breaks.
   */
  private StringBuffer _log;

  private Exception _exception;

  private long _exportedBytes;

  private int _operationProgress;


  public ExportProgressImpl() {
    // Defaults are an empty status, no bytes, progress -1, not finished, and a null file list that
    // the add methods create on demand.
    this("", 0, -1, false, null); //$NON-NLS-1$
  }

  public ExportProgressImpl(final ExportProgress progress) {
    // Copies the five readable values only; the new instance starts with an empty log and no
    // exception.
    this(progress.getStatus(), progress.getExportedBytes(), progress.getProgress(), progress.isFinished(), progress.getExportFiles());
  }

  public ExportProgressImpl(final String status, long exportedBytes, int operationProgress, boolean finished, final List<ExportFile> exportFiles) {
    _status = status;
    _finished = finished;
    _log = new StringBuffer();
    _exportedBytes = exportedBytes;
    // The given list is stored as is, so later adds go into the caller's list.
    _exportFiles = exportFiles;
    _operationProgress = operationProgress;
  }


  @Override
  public long getExportedBytes() {
    return _exportedBytes;
  }


  protected void setExportedBytes(long exportedBytes) {
    _exportedBytes = exportedBytes;
  }


  @Override
  public boolean isFinished() {
    return _finished;
  }


  protected void setFinished(boolean finished) {
    _finished = finished;
  }


  @Override
  public String getStatus() {
    return _status;
  }


  protected void setStatus(String status) {
    _status = status;
  }


  @Override
  public Exception getException() {
    return _exception;
  }


  protected void setException(Exception exception) {
    _exception = exception;
  }


  @Override
  public String getLog() {
    return _log.toString();
  }


  protected void addExportFile(ExportFile exportFile) {
    // Lazy creation covers the null list left by the default constructor or by
    // setExportFiles(null).
    if (_exportFiles == null) {
      _exportFiles = new ArrayList<ExportFile>();
    }
    _exportFiles.add(exportFile);
  }


  protected void addExportFiles(Collection<ExportFile> exportFiles) {
    if (_exportFiles == null) {
      _exportFiles = new ArrayList<ExportFile>();
    }
    _exportFiles.addAll(exportFiles);
  }


  protected void setExportFiles(List<ExportFile> exportFiles) {
    _exportFiles = exportFiles;
  }


  @Override
  public List<ExportFile> getExportFiles() {
    return _exportFiles;
  }


  protected void log(String message) {
    _log.append(message);
  }


  @Override
  public int getProgress() {
    return _operationProgress;
  }


  protected void setProgress(int operationProgress) {
    _operationProgress = operationProgress;
  }


  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(getClass().getName() + "@" + Integer.toHexString(hashCode())); //$NON-NLS-1$
    result.append("\n\tstatus: ").append(_status); //$NON-NLS-1$
    result.append("\n\tfinished: ").append(_finished); //$NON-NLS-1$
    result.append("\n\texported bytes: ").append(_exportedBytes); //$NON-NLS-1$
    result.append("\n\toperation progress: ").append(_operationProgress); //$NON-NLS-1$
    return result.toString();
  }

}
