package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.Configurable;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.FTPTimestampParserImpl;

/**
 * This class is meant to provide an implementation of the FTPFileEntryParser interface.
 */
public abstract class AbstractFtpEntryParser implements FTPFileEntryParser, Configurable {


  private static final Class<AbstractFtpEntryParser> LOGGER = AbstractFtpEntryParser.class;
  /**
   * Matches runs of two or more whitespace characters. Padded listing columns such as "Jan  5
   * 2020" become "Jan 5 2020" before the date is parsed.
   */
  private static final Pattern DATE_TIME_CLEANUP = Pattern.compile("\\s{2,}");
  /**
   * Default implementation of FTPClientConfiguration
   */
  protected static final FTPClientConfig DEFAULT = new FTPClientConfig();

  static {
    DEFAULT.setDefaultDateFormatStr("MMM dd yyyy");
    DEFAULT.setRecentDateFormatStr("MMM dd HH:mm");
    //Use US locale only in case not otherwise specified
    DEFAULT.setServerLanguageCode("en_US");
    DEFAULT.setServerTimeZoneId("UTC");
    DEFAULT.setShortMonthNames("Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec");
  }

  /**
   * Constructor for a subclass to call.
   */
  protected AbstractFtpEntryParser() {
    _timestampParser = new FTPTimestampParserImpl();
  }

  /**
   * Implement the  {@link FTPFileEntryParser FTPFileEntryParser}  method readNextEntry.
   *
   * @param reader buffered reader from where the listings are read
   * @return The next raw listing line
   * @throws java.io.IOException Thrown on file reading errors.
   */
  public String readNextEntry(final BufferedReader reader) throws IOException {
    return reader.readLine();
  }

  /**
   * Implement the  {@link FTPFileEntryParser FTPFileEntryParser}  method preParse.
   *
   * @param listing Preparse the given directory listing to find start and end of actual text listing.
   * @return The list without leading invalid, "." and ".." entries (at most two are removed)
   */
  public List preParse(final List listing) {
    // Start parsing the array list for the first entry.
    if (listing.size() > 1) {
      for (int i = 0; i < 2; i++) {
        final String test = (String) listing.get(0);
        final String name = isValid(test) ? getName(test) : null;
        if (name == null || ".".equals(name) || "..".equals(name)) {
          //Remove first entries
          listing.remove(0);
        } else {
          break;
        }
      }
    }
    return listing;
  }

  /**
   * Parses a line of an FTP listing in order to obtain a FTPFile object.
   *
   * @param entry a line from a FTP server to be parsed
   * @return The parsed file information
   * @see FTPFileEntryParser#parseFTPEntry(String)
   */
  public FTPFile parseFTPEntry(final String entry) {
    if (isValid(entry)) {
      // Subclasses cut the time text out of fixed columns, so it may carry padding. Extra spaces
      // are squeezed out first so the timestamp parser sees single spaces.
      final String timestamp = cleanUpTime(getTime(entry));

      try {
        /*
          * Let's parse the time listed for this entry.
          */
        final Calendar calendar = _timestampParser.parseTimestamp(timestamp);

        /*
          * Creates the FTPFile object
          */
        final FTPFile file = new FTPFile();
        file.setName(getName(entry));
        file.setTimestamp(calendar);
        file.setRawListing(entry);
        file.setType(getType(entry));
        if (file.getType() == FTPFile.FILE_TYPE) {
          file.setSize(getLength(entry));
        }

        return file;
      } catch (final ParseException e) {
        Logging.logError("unrecognized date in directory entry: '" + timestamp + "'", LOGGER);
      }
    }

    return null;
  }


  private String cleanUpTime(final String time) {
    return DATE_TIME_CLEANUP.matcher(time).replaceAll(" ");
  }

  /**
   * Validation method called within {@link #parseFTPEntry(String) parseFTPEntry} to determine whether the current
   * directory entry matches the expected entry or not.
   *
   * @param directoryLine a line from a FTP server to be parsed
   * @return whether the line can be parsed
   */
  abstract boolean isValid(final String directoryLine);

  /**
   * Parser method called within {@link #parseFTPEntry(String) parseFTPEntry} to determine the type of the currently
   * parsed entry.
   *
   * @param currentDirLine a line from a FTP server to be parsed
   * @return the type of the entry
   */
  protected abstract int getType(final String currentDirLine);

  /**
   * Parser method called within {@link #parseFTPEntry(String) parseFTPEntry} to determine the name of the currently
   * parsed entry.
   *
   * @param currentDirLine a line from a FTP server to be parsed
   * @return the name of the entry
   */
  protected abstract String getName(final String currentDirLine);

  /**
   * Parser method called within {@link #parseFTPEntry(String) parseFTPEntry} to determine the date string of the
   * currently parsed entry.
   *
   * @param currentDirLine a line from a FTP server to be parsed
   * @return the date string of the entry
   */
  protected abstract String getTime(final String currentDirLine);

  /**
   * Parser method called within {@link #parseFTPEntry(String) parseFTPEntry} to determine the length of the currently
   * parsed entry.
   *
   * @param currentDirLine a line from a FTP server to be parsed
   * @return the size of the entry, in bytes.
   */
  protected abstract long getLength(final String currentDirLine);


  /**
   * Implementation of Configurable interface.
   *
   * @param config the client configuration, or {@code null} to use the default configuration
   * @see Configurable#configure(FTPClientConfig)
   */
  public void configure(final FTPClientConfig config) {
    if (config != null) {
      if (null == config.getDefaultDateFormatStr()) {
        config.setDefaultDateFormatStr(getDefaultConfig().getDefaultDateFormatStr());
      }
      if (null == config.getRecentDateFormatStr()) {
        config.setRecentDateFormatStr(getDefaultConfig().getRecentDateFormatStr());
      }
      _timestampParser.configure(config);
    } else {
      _timestampParser.configure(getDefaultConfig());
    }
  }


  /**
   * Returns a default configuration object for all extensions of  {@link FTPFileEntryParser FTPFileEntryParser} .
   *
   * @return Default configuration.
   */
  protected FTPClientConfig getDefaultConfig() {
    return DEFAULT;
  }


  private FTPTimestampParserImpl _timestampParser;

}
