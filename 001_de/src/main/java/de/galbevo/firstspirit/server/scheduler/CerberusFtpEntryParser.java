package de.galbevo.firstspirit.server.scheduler;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Implementation of FTPFileEntryParser for Cerberus directory listings.
 *
 */
public class CerberusFtpEntryParser extends AbstractFtpEntryParser {


  protected int getType(final String entry) {
    return entry.charAt(0) == 'd' ? FTPFile.DIRECTORY_TYPE : FTPFile.FILE_TYPE;
  }


  /**
   * Checks, whether we can read the date.
   *
   * @param entry the line to check
   * @return Is the current entry a file aka date available
   */
  boolean isValid(final String entry) {
    // The name starts at column 55, so a line must be longer than 55 characters to carry a name.
    return entry.length() > 55;
  }

  /**
   * Parser method called within  {@link #parseFTPEntry(String) parseFTPEntry}  to determine the name of the currently
   * parsed entry.
   *
   * @param entry a line from a FTP server to be parsed
   * @return the name of the entry
   */
  protected String getName(final String entry) {
    return entry.substring(55);
  }

  /**
   * Parser method called within {@link #parseFTPEntry(String) parseFTPEntry}  to determine the date string of the
   * currently parsed entry.
   *
   * @param entry a line from a FTP server to be parsed
   * @return the date string of the entry
   */
  protected String getTime(final String entry) {
    // The date column moves by two characters. A non-blank character at index 41 means the date
    // starts at 40; otherwise it starts at 42. Either way, 12 characters are taken.
    if (entry.charAt(41) != ' ') {
      return entry.substring(40, 52);
    } else {
      return entry.substring(42, 54);
    }
  }

  /**
   * Parser method called within  {@link #parseFTPEntry(String) parseFTPEntry}  to determine the length of the currently
   * parsed entry.
   *
   * @param entry a line from a FTP server to be parsed
   * @return the size of the entry, in bytes.
   */
  protected long getLength(final String entry) {
    String temp;
    // The size is the last token before column 41. A non-numeric token throws
    // NumberFormatException.
    temp = entry.substring(0, 41);
    final String size = temp.substring(temp.lastIndexOf(' ') + 1);
    return Long.parseLong(size);
  }


}
