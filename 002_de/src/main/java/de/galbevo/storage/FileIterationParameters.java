package de.galbevo.storage;

import java.io.Serializable;

/**
 * A utility class for customizing the iteration of files.
 * It allows:
 * <ul>
 * <li> to process only files starting from a given file id (excluding this id!)
 * <li> to break on id changes
 * <li> to provide a maximum result count
 * <li> to filter files
 * </ul>
 */
public class FileIterationParameters implements Serializable
{
	/**
	 * Fluent builder; every setter returns this so calls can be chained.
	 */
	private static final long serialVersionUID = 1;

	private Long _startId = null;
	private boolean _breakOnIdChange = false;
	private Long _maxResultCount = null;
	private FileFilter _fileFilter = null;

	private FileIterationParameters()
	{
		// Use create() instead
	}

	/**
	 * @return The id of the file from which on the results are listed. The given id is not included
	 */
	public Long startId()
	{
		return _startId;
	}

	/**
	 * Sets the id of the file from which on the results are listed.
	 *
	 * @param startId The id of the last file that the client has processed before, may be null
	 */
	public FileIterationParameters startId(Long startId)
	{
		_startId = startId;
		return this;
	}

	/**
	 * Breaks the iteration on every id change. Defaults to false
	 *
	 * @return If true, the iteration will break on every id change
	 */
	public boolean breakOnIdChange()
	{
		return _breakOnIdChange;
	}

	/**
	 * Sets if the iteration should break on every id change.
	 *
	 * @param breakOnIdChange true to break on every id change
	 */
	public FileIterationParameters breakOnIdChange(boolean breakOnIdChange)
	{
		_breakOnIdChange = breakOnIdChange;
		return this;
	}

	/**
	 * Indicates the maximum count of results. Null indicates no limit.
	 */
	public Long maxResultCount()
	{
		return _maxResultCount;
	}

	/**
	 * Sets the maximum count of results. Null indicates no limit, which is also the default value.
	 * @param maxResultCount A max count of results or null
	 */
	public FileIterationParameters maxResultCount(Long maxResultCount)
	{
		_maxResultCount = maxResultCount;
		return this;
	}

	/**
	 * Null means every file is accepted.
	 */
	public FileFilter fileFilter()
	{
		return _fileFilter;
	}

	/**
	 * Sets an optional file filter.
	 * @param fileFilter A file filter or null
	 */
	public FileIterationParameters fileFilter(final FileFilter fileFilter)
	{
		_fileFilter = fileFilter;
		return this;
	}

	/**
	 * Creates new iteration parameters with default values.
	 */
	public static FileIterationParameters create()
	{
		return new FileIterationParameters();
	}
}
