package de.galbevo.firstspirit.server.scheduler;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Implementation of FTPFileEntryParser for AIX directory listings.
 *
 */
public class AixFtpEntryParser extends AbstractFtpEntryParser {


  /**
   * Any line starting with 'd' counts as a directory; everything else, links included, counts as a
   * file.
   */
  protected int getType(final String entry) {
    return entry.charAt(0) == 'd' ? FTPFile.DIRECTORY_TYPE : FTPFile.FILE_TYPE;
  }


  /**
   * Checks, whether we can read the date.
   *
   * @param entry the line to check
   * @return Is the current entry a file aka date available
   */
  protected boolean isValid(final String entry) {
    // The name starts at column 57, so a line must be longer than 57 characters to have any name
    // at all.
    return (entry.length() > 57);
  }

  /**
   * Parser method called within  {@link #parseFTPEntry(String) parseFTPEntry}  to determine the name of the currently
   * parsed entry.
   *
   * @param entry a line from a FTP server to be parsed
   * @return the name of the entry
   */
  @Override
  protected String getName(final String entry) {
    return entry.substring(57);
  }

  /**
   * Parser method called within {@link #parseFTPEntry(String) parseFTPEntry}  to determine the date string of the
   * currently parsed entry.
   *
   * @param entry a line from a FTP server to be parsed
   * @return the date string of the entry
   */
  @Override
  protected String getTime(final String entry) {
    return entry.substring(44, 57).trim();
  }

  /**
   * Parser method called within {@link #parseFTPEntry(String) parseFTPEntry}  to determine the length of the currently
   * parsed entry.
   *
   * @param entry a line from a FTP server to be parsed
   * @return the size of the entry, in bytes.
   */
  @Override
  protected long getLength(final String entry) {
    // The size is the last space-separated token before column 43. If that token is not numeric,
    // Long.parseLong throws NumberFormatException.
    final String temp = entry.substring(0, 43);
    final String size = temp.substring(temp.lastIndexOf(' ') + 1);
    return Long.parseLong(size);
  }
}
