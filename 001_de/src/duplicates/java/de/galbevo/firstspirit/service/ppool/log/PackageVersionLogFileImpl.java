package de.galbevo.firstspirit.service.ppool.log;

import de.galbevo.firstspirit.access.packagepool.PackageVersionLogfile;
import de.galbevo.firstspirit.io.FileHandle;

public class PackageVersionLogFileImpl extends AbstractPPoolLogFile implements PackageVersionLogfile
{
  private static final long serialVersionUID = 1L;

  private final int _packageVersion;
  private final int _nr;

  /**
   * Logfile per version. The number is taken from the fourth underscore-separated part
   * of the logfile name, if present.
   * 
   * @param logFileHandle The logfile handle
   * @param pck The {@link de.galbevo.firstspirit.access.packagepool.Package}
   * @param packageVersion The version
   */
  public PackageVersionLogFileImpl(final FileHandle logFileHandle, final de.galbevo.firstspirit.access.packagepool.Package pck, final int packageVersion)
  {
    super(logFileHandle, pck, null);
    this._packageVersion = packageVersion;
    // Only a fourth underscore-separated part sets the number; with three parts or fewer the
    // number stays 0. Example: a name split into "a", "b", "c", "7.log" gives 7.
    final String[] parts = getLogfileName().split("_");
    if (parts.length > 3)
    {
      final String last = parts[3];
      // Takes the text before ".log" in the fourth part. If ".log" is absent, indexOf returns -1
      // and substring throws; a non-numeric prefix makes parseInt throw.
      _nr = Integer.parseInt(last.substring(0, last.indexOf(".log")));
    }
    else
    {
      _nr = 0;
    }
  }

  /**
   * Returns the version of the package (not the logfile version itself!)
   * 
   * @return the package version.
   */
  @Override
  public int getVersion()
  {
    return _packageVersion;
  }

  /**
   * Number parsed from the logfile name in the constructor, 0 when the name has no fourth part.
   */
  @Override
  public int getNumber()
  {
    return _nr;
  }
}
