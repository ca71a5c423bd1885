/*
 * Describes the log of a package import into a subscriber project. The package id, subscriber id,
 * version and an optional repeat number are parsed from the log file name, split on underscores.
 * The full constructor additionally stores the subscriber's name. Instances are ordered by version
 * only.
 */
package de.galbevo.firstspirit.service.ppool.log;

import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageImportLogfile;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.FileHandle;

/**
 * Implementation of a package {@link PackageImportLogfile}.
 * 
 */
public class PackageImportLogFileImpl extends AbstractPPoolLogFile implements PackageImportLogfile
{
  private static final long serialVersionUID = 1L;

  private String _subscriberName;
  private long _subscriberId;
  private int _version;
  private int _nr;

  public PackageImportLogFileImpl(final FileHandle logFile, final Package pck, final Project subscriber)
  {
    super(logFile, pck);
    _subscriberId = subscriber.getId();
    _subscriberName = subscriber.getName();
    // Runs after the subscriber assignment above, so the subscriber id parsed from the file name
    // replaces the one just taken from the project.
    initLogFileName();
  }

  public PackageImportLogFileImpl(final String fileName)
  {
    super(fileName);
    initLogFileName();
  }

  private void initLogFileName()
  {
    // Layout is pkg_subscriber_version.log or pkg_subscriber_version_nr.log; for example
    // "12_34_5_2.log" gives package 12, subscriber 34, version 5 and nr 2, while "12_34_5.log"
    // gives version 5 and nr 0. Fewer than three parts, a missing ".log" or non-numeric parts
    // throw runtime exceptions.
    final String[] parts = getLogfileName().split("_");
    setPackageId(Long.parseLong(parts[0]));
    _subscriberId = Long.parseLong(parts[1]);
    if(parts.length > 3)
    {
      _version = Integer.parseInt(parts[2]);
      final String last = parts[3];
      final String count = last.substring(0,last.indexOf(".log"));
      _nr = Integer.parseInt(count);
    }
    else
    {
      final String last = parts[2];
      final String version = last.substring(0,last.indexOf(".log"));
      _version = Integer.parseInt(version);
    }
  }

  @Override
  public String getSubscriberName()
  {
    return _subscriberName;
  }

  /**
   * the package version taken from the logfile name.
   */
  @Override
  public int getVersion()
  {
    return _version;
  }

  /**
   * count of the logfile, if the same package was imported more than one time, otherwise 0.
   */
  @Override
  public int getNumber()
  {
    return _nr;
  }

  public int getNr()
  {
    return getNumber();
  }


  /**
   * The id of the target - quasi the importer
   */
  @Override
  public long getSubscriberId()
  {
    return _subscriberId;
  }

  @Override
  public int compareTo(final PackageImportLogfile o)
  {
    // Only the version is compared, so two logs of the same version with different numbers compare
    // as equal.
    return Integer.compare(_version, o.getVersion());
  }

}
