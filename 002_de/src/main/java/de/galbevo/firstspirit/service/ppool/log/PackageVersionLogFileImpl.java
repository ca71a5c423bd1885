/*
 * Describes a version log of a package, whose version is supplied by the caller rather than read
 * from the name. A repeat number is taken from the fourth underscore-separated part of the file
 * name, up to ".log". For example, "a_b_c_3.log" gives 3, and names with three or fewer parts give
 * 0.
 */
package de.galbevo.firstspirit.service.ppool.log;

import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageVersionLogfile;
import de.galbevo.firstspirit.io.FileHandle;

/**
 * Implemented from {@link de.galbevo.firstspirit.service.ppool.TransferObject} and {@link de.galbevo.firstspirit.access.packagepool.PackageLogfile}.
 */
public class PackageVersionLogFileImpl extends AbstractPPoolLogFile implements PackageVersionLogfile
{
  private static final long serialVersionUID = 1L;

  private final int _packageVersion;
  private final int _nr;

  public PackageVersionLogFileImpl(final FileHandle logFileHandle, final Package pck, final int packageVersion)
  {
    super(logFileHandle, pck);
    _packageVersion = packageVersion;
    final String[] parts = getLogfileName().split("_");
    if(parts.length > 3)
    {
      final String last = parts[3];
      _nr = Integer.parseInt(last.substring(0, last.indexOf(".log")));
    }
    else
    {
      _nr = 0;
    }
  }

  @Override
  public int getVersion()
  {
    return _packageVersion;
  }

  @Override
  public int getNumber()
  {
    return _nr;
  }

}
