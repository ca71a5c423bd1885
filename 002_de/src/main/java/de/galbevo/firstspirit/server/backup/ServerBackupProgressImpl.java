/*
 * Holds the state of one server backup run: the finished flag, counters for exported bytes and
 * files, a failure exception, the resulting backup file, a status text and an appended log. Backup
 * code in the same package updates it through setters and log, and the copy constructor takes a
 * snapshot of another instance.
 */
package de.galbevo.firstspirit.server.backup;

import de.galbevo.firstspirit.access.backup.ServerBackupFile;
import de.galbevo.firstspirit.access.backup.ServerBackupProgress;

/**
 * <p>
 * Ein Element dieser Klasse enthält Fortschrittsinformationen einer Sicherung
 * eines FirstSpirit-Applikationsservers.
 * </p>
 *
 */
class ServerBackupProgressImpl implements ServerBackupProgress
{
	private static final long serialVersionUID = 1L;

	private final StringBuilder _log = new StringBuilder();

	private boolean _finished = false;
	private long _exportedBytes = 0;
	private long _exportedFiles = 0;
	private Exception _exception = null;
	private ServerBackupFile _serverBackupFile = null;
	private String _status = null;


	ServerBackupProgressImpl()
	{
	}

	/**
	 * The copy takes every field except the log, so the new instance starts with an empty log. The
	 * file and exception are shared references, not copies.
	 */
	ServerBackupProgressImpl(ServerBackupProgressImpl progress)
	{
		this();
		_finished = progress.isFinished();
		_exportedBytes = progress.getExportedBytes();
		_exportedFiles = progress.getExportedFiles();
		_exception = progress.getException();
		_serverBackupFile = progress.getServerBackupFile();
		_status = progress.getStatus();
	}

	public long getExportedBytes()
	{
		return _exportedBytes;
	}

	public long getExportedFiles()
	{
		return _exportedFiles;
	}

	public Exception getException()
	{
		return _exception;
	}

	public ServerBackupFile getServerBackupFile()
	{
		return _serverBackupFile;
	}

	/**
	 * Returns -1 whatever the counters or the finished flag hold.
	 */
	public int getProgress()
	{
		return -1;
	}

	public String getStatus()
	{
		return _status;
	}

	public String getLog()
	{
		return _log.toString();
	}

	public boolean isFinished()
	{
		return _finished;
	}

	protected void setFinished(boolean finished)
	{
		this._finished = finished;
	}

	void setExportedBytes(long exportedBytes)
	{
		this._exportedBytes = exportedBytes;
	}

	void setExportedFiles(long exportedFiles)
	{
		_exportedFiles = exportedFiles;
	}

	protected void setException(Exception exception)
	{
		_exception = exception;
	}

	void setServerBackupFile(ServerBackupFile serverBackupFile)
	{
		_serverBackupFile = serverBackupFile;
	}

	protected void setStatus(String status)
	{
		_status = status;
	}

	/**
	 * Messages are appended exactly as given, with no separator, so any line breaks must be part
	 * of the message.
	 */
	protected void log(final String message) {
    _log.append(message);
  }
}
