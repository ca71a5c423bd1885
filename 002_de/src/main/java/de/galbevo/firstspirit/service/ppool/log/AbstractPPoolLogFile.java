/*
 * Holds the metadata of one package-pool log file: its name, the owning package's name and id, its
 * size, its last-modified time and a creation date. The FileHandle constructor copies these values
 * from the handle and the package. It then reads the file's first line and parses the timestamp
 * that follows the creation-date prefix. Wherever no usable date is found, the last-modified time
 * stands in for it. The log content itself is not kept here; getLogfile asks the package manager
 * for it each time.
 */
package de.galbevo.firstspirit.service.ppool.log;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageLogfile;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.service.ppool.TransferObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implementation of a package {@link PackageLogfile}.
 *
 */
public abstract class AbstractPPoolLogFile extends TransferObject implements PackageLogfile
{
  private static final long serialVersionUID = 1L;

  /**
   * The logfile date pattern.
   */
  public static final String LOG_FILE_DATE_PATTERN = "yyyy.MM.dd HH:mm:ss";

  /**
   * The logfile date prefix
   */
  public static final String CREATION_DATE_PREFIX = "creation date:";

  private final String _logFileName;
  private String _packageName;
  private Calendar _creationDate;
  private long _lastModified;
  private long _packageId;
  private long _fileSize;
  private static final Class LOGGER = AbstractPPoolLogFile.class;

  AbstractPPoolLogFile(final String logFileName)
  {
    _logFileName = logFileName;
  }

  AbstractPPoolLogFile(final FileHandle logFileHandle, final Package pck)
  {
    // The name-only constructor runs first so that _logFileName can stay final; subclasses then
    // parse ids and numbers from this name.
    this(logFileHandle.getName());
    // Must be set before initCreationDate, because setDateString falls back to _lastModified when
    // the date text cannot be parsed.
    _lastModified = logFileHandle.getLastModified();
    _packageName = pck.getName();
    _packageId = pck.getId();
    _fileSize = logFileHandle.getSize();
    initCreationDate(logFileHandle);
  }

  /**
   * Package-private so that subclasses built from a file name alone can store the package id they
   * parse from that name.
   */
  void setPackageId(final long packageId)
  {
    _packageId = packageId;
  }

  private void initCreationDate(final FileHandle logFileHandle)
  {
    InputStream in = null;
    try
    {
      in = logFileHandle.load();
      final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      final String firstLine = reader.readLine();
      if (firstLine != null)
      {
        // The prefix may sit anywhere in the first line; everything after it, including any
        // leading space, is passed to setDateString as the date text.
        final int index = firstLine.indexOf(CREATION_DATE_PREFIX);
        if(index > -1)
        {
          setDateString(firstLine.substring(index + CREATION_DATE_PREFIX.length()));
        }
      }
    }
    catch (final Exception ex)
    {
      // Any read or parse failure is logged and swallowed, so construction still succeeds and
      // getCreationDate falls back to the last-modified time.
      Logging.logError("error getting date from logfile '" + logFileHandle.getName() + '\'', ex, LOGGER);
    }
    finally
    {
      IoUtil.safeClose(in);
    }

  }

  @Override
  public Calendar getCreationDate()
  {
    // A date parsed from the file, or one built earlier, is cached and returned as is.
    if (_creationDate != null)
    {
      return _creationDate;
    }
    else if (_lastModified > 0)
    {
      _creationDate = new GregorianCalendar();
      _creationDate.setTimeInMillis(_lastModified);
      return _creationDate;
    }
    return null;
  }

  private void setDateString(final String dateString)
  {
    try
    {
      _creationDate = new GregorianCalendar();
      // The pattern is parsed in the default time zone with a new formatter on each call; a string
      // that does not match throws ParseException.
      _creationDate.setTime(new SimpleDateFormat(LOG_FILE_DATE_PATTERN).parse(dateString));
    }
    catch (final ParseException e)
    {
      if (_lastModified > 0)
      {
        _creationDate = new GregorianCalendar();
        _creationDate.setTimeInMillis(_lastModified);
      }
    }
  }

  @Override
  public InputStream getLogfile() throws IOException
  {
    // The stream is fetched on demand by handing this object to the package manager, so the caller
    // is responsible for closing it.
    return getPackageManager().getLogFile(this);
  }

  @Override
  public String getPackageName()
  {
    return _packageName;
  }

  @Override
  public String getLogfileName()
  {
    return _logFileName;
  }

  @Override
  public long getLogfileSize()
  {
    return _fileSize;
  }

  @Override
  public long getPackageId()
  {
    return _packageId;
  }

  @Override
  public String toString()
  {
    return _logFileName;
  }
}
