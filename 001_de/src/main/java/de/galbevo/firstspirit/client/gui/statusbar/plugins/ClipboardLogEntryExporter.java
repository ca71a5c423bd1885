package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.VersionInfo;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * Copies log entries as text to the system clipboard.
 */
public final class ClipboardLogEntryExporter
{
  /**
   * The logger class.
   */
  private static final Class LOGGER = ClipboardLogEntryExporter.class;

  /**
   * Format used for the timestamps of the entries.
   */
  private static final DateFormat DATE_TIME_INSTANCE = SimpleDateFormat.getDateTimeInstance(
      DateFormat.MEDIUM, DateFormat.MEDIUM);

  /**
   * Private constructor to avoid instantiation.
   */
  private ClipboardLogEntryExporter()
  {
  }


  /**
   * @param entries   entries.
   */
  static void export(final Iterable<LogEntry> entries)
  {
    // Any failure while building the text or reaching the clipboard is only logged at info level
    // and never reaches the caller. A headless environment, for example, makes getSystemClipboard
    // throw.
    try
    {
      final StringBuilder buf = new StringBuilder();
      // The version line is written once, before all entries.
      appendVersionAndRevisionString(buf);
      for (final LogEntry entry : entries)
      {
        final long sessionId = entry.getSessionId();
        // A session id of 0 counts as no session, so neither the id nor its separator is written.
        if (sessionId != 0)
        {
          buf.append(sessionId);
          buf.append(" - ");
        }
        final String clientInfo = entry.getClientInfo();
        if (clientInfo != null)
        {
          buf.append(clientInfo);
          buf.append("\n");
        }
        final String detailMessage = entry.getDetailMessage();
        if (detailMessage != null)
        {
          buf.append(detailMessage);
          buf.append("\n");
        }
        // Message, timestamp and stack trace are always written; a null message appears as the
        // text "null".
        buf.append(entry.getMessage());
        buf.append(" - ");
        buf.append(getTimeDateString(entry.getTimestamp()));
        buf.append("\n");
        buf.append(entry.stackTraceToString());
        buf.append("\n");
      }

      final Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      // The owner only logs when another application replaces the contents.
      systemClipboard.setContents(new StringSelection(buf.toString()), new MyClipboardOwner());
      // notify the system clipboard monitor for changes:
      ClipboardAgentImpl.INSTANCE.notifySystemClipboardMonitor();
    }
    catch (final Exception ex)
    {
      Logging.logInfo("Error copying details to system clipboard: " + ex.toString(), ex, LOGGER);
    }
  }

  /**
   * Appends the version information.
   *
   * @param buf buf
   */
  static void appendVersionAndRevisionString(final StringBuilder buf)
  {
    buf.append(VersionInfo.VERSION_INFO_PREFIX);
    buf.append(VersionInfo.getVersionWithLicenseId());
    buf.append("\n");
  }

  /**
   * Formats a timestamp.
   *
   * @param timestamp date as long
   * @return string of date and time
   */
  private static String getTimeDateString(final long timestamp)
  {
    // DateFormat accepts a Number as epoch milliseconds, so the long is boxed and formatted
    // without creating a Date.
    return getDateTimeInstance().format(timestamp);
  }

  /**
   * Returns the shared date format.
   *
   * @return the format
   */
  private static synchronized Format getDateTimeInstance()
  {
    return DATE_TIME_INSTANCE;
  }

  /**
   * ClipboardOwner.
   */
  private static class MyClipboardOwner implements ClipboardOwner
  {
    /**
     * @param clipboard clipboard.
     * @param contents contents.
     */
    @Override
    public void lostOwnership(final Clipboard clipboard, final Transferable contents)
    {
      Logging.logInfo(
          "Lost system clipboard owner ship. maybe another application has concurrently accessed the clipboard.",
          LOGGER);
    }

  }
}
