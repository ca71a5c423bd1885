package de.galbevo.firstspirit.access.packagepool;

import java.util.Calendar;

/**
 * A <code>PackageImportLogfile</code> holds information about a package import to a target project. 
 * It is possible to get the complete import log file
 * which was recorded during the package import.
 */
public interface PackageImportLogfile extends PackageLogfile, Comparable<PackageImportLogfile> {

  /**
   * retrieves the name of the subscriber of this logfile
   * @return the name of the subscriber
   */
  String getSubscriberName();

  /**
   * retrieves the version of the import
   * @return the version of the import
   */
  int getVersion();

  /**
   * retrieves the number of the import
   * @return the number of the import
   */
  int getNumber();
  
  /**
   * retrieves the id of the subscriber of this logfile
   * @return the id of the subscriber
   */
  long getSubscriberId();

  /**
   * retrieves the date of creation of this logfile which should be the point of time
   * of the package import
   * @return the date of the package import
   */
  @Override
  Calendar getCreationDate();
}
