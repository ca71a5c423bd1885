/*
 * Holds one collected log record: an optional throwable, a message, a timestamp, session and
 * client details, a log level, back traces read at construction, and an optional screenshot. The
 * constructors chain down to the last one and fill in defaults on the way: session 0, no client
 * info, the global TraceRecorder as trace source, ERROR as level and no image. Three flags
 * (selected, collapsed, info collapsed) hold view state. Equality and hashing add the level to the
 * superclass's rules.
 */
package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.LookUp;
import de.galbevo.common.imaging.ByteNIOBufferedImage;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.recorder.BackTrace;
import de.galbevo.firstspirit.client.recorder.BackTraceProvider;
import de.galbevo.firstspirit.client.recorder.BackTraceUtil;
import de.galbevo.firstspirit.client.recorder.TraceRecorder;
import de.galbevo.firstspirit.report.AbstractCollectorEntry;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * A single log entry to hold an exception including the date of creation.
 */
@SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
public class LogEntry extends AbstractCollectorEntry {
  // Used when a constructor receives no provider.
  private static final BackTraceProvider<BackTrace> DEFAULT_PROVIDER = TraceRecorder.INSTANCE;

  private boolean _selected;
  private boolean _collapsed;
  private boolean _collapsedInfo;
  private final Host _host;
  private final long _sessionId;
  private final String _clientInfo;
  private final LogLevel _logLevel;
  private final List<BackTrace> _backTraces;
  private BufferedImage _bufferedImage;


  public LogEntry(final Throwable throwable, final boolean selected, final long timestamp) {
    this(null, throwable, selected, timestamp);
  }

  public LogEntry(final String message, final Throwable throwable, final boolean selected, final long timestamp) {
    this(0, null, message, throwable, selected, timestamp);
  }

  public LogEntry(final long sessionId,
                  final String clientInfo,
                  final String message, final Throwable throwable,
                  final boolean selected,
                  final long timestamp) {
    this(sessionId, clientInfo, message, throwable, selected, timestamp, null, null);
  }

  public LogEntry(final long sessionId,
                  final String clientInfo,
                  final String message,
                  final Throwable throwable,
                  final boolean selected,
                  final long timestamp,
                  final BufferedImage bufferedImage) {
    this(sessionId, clientInfo, message, throwable, selected, timestamp, null, null, bufferedImage);
  }

  public LogEntry(final long sessionId,
                  final String clientInfo,
                  final String message, final Throwable throwable,
                  final boolean selected,
                  final long timestamp,
                  final BackTraceProvider<BackTrace> provider,
                  final LogLevel logLevel) {
    this(sessionId, clientInfo, message, throwable, selected, timestamp, provider, logLevel, null);
  }

  public LogEntry(final long sessionId,
                  final String clientInfo,
                  final String message,
                  final Throwable throwable,
                  final boolean selected,
                  final long timestamp,
                  final BackTraceProvider<BackTrace> provider,
                  final LogLevel logLevel,
                  final BufferedImage bufferedImage) {
    if (bufferedImage != null) {
      // Stored images are always ByteNIOBufferedImage, so any other kind is converted;
      // setScreenShot stores its argument as given.
      this._bufferedImage = bufferedImage instanceof ByteNIOBufferedImage ? bufferedImage : new ByteNIOBufferedImage(
          bufferedImage);
    }
    // _timestamp and _throwable are inherited fields, and the message goes through the superclass
    // setter.
    this._timestamp = timestamp;
    this._selected = selected;
    this._throwable = throwable;
    setMessage(message);
    this._sessionId = sessionId;
    this._clientInfo = clientInfo;
    this._collapsed = true;
    this._collapsedInfo = true;
    // Looked up once here; getMessage uses it later.
    this._host = LookUp.getNotNull(Host.class);
    // Back traces are read once here, at construction, not on each getBackTraces call.
    this._backTraces = provider == null ? DEFAULT_PROVIDER.getData() : provider.getData();
    this._logLevel = logLevel == null ? LogLevel.ERROR : logLevel;
  }

  public LogLevel getLevel() {
    return _logLevel;
  }

  @Override
  public String getLogLevel() {
    return _logLevel.name();
  }

  @Override
  public String[] getStack() {
    // Needs a throwable. The result holds one string per stack frame, in the trace's order.
    final StackTraceElement[] trace = getThrowable().getStackTrace();
    final String[] buffer = new String[trace.length];
    for (int i = 0; i < trace.length; i++) {
      buffer[i] = trace[i].toString();
    }
    return buffer;
  }

  public boolean isSelected() {
    return _selected;
  }

  public void setSelected(final boolean selected) {
    this._selected = selected;
  }

  public boolean isCollapsed() {
    return _collapsed;
  }

  public void setCollapsed(final boolean collpased) {
    this._collapsed = collpased;
  }

  public boolean isCollapsedInfo() {
    return _collapsedInfo;
  }

  public void setCollapsedInfo(final boolean collapsedInfo) {
    this._collapsedInfo = collapsedInfo;
  }

  /**
   * @return the Clients session in which the message was sent
   */
  @Override
  public long getSessionId() {
    return _sessionId;
  }

  /**
   * @return the synopsis of the clients session in which the message was sent
   */
  @Override
  public String getClientInfo() {
    return _clientInfo;
  }

  @Override
  public void setAdditionalInfo(final String text) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getAdditionalInfo() {
    return null;
  }

  @Override
  public String getMessage() {
    // Built by BackTraceUtil from the host, the throwable and the stored message, not returned
    // exactly as stored.
    return BackTraceUtil.getMessage(_host, getThrowable(), super.getMessage());
  }

  /**
   * @return Screenshot taken at the time of sending the message, or null
   */
  @Override
  public BufferedImage getScreenshot() {
    return _bufferedImage;
  }

  @Override
  public void setScreenShot(final BufferedImage bufferedImage) {
    this._bufferedImage = bufferedImage;
  }

  public List<BackTrace> getBackTraces() {
    return _backTraces;
  }

  public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
  }
  @Override
  public boolean equals(Object o) {
    // Both the superclass check and equalsTo must pass. The level also goes into hashCode, so
    // equal entries get equal hashes.
    return super.equals(o) && equalsTo(o);
  }

  // Different levels rule out equality. When both messages are non-null, the superclass must also
  // agree, and the messages must match, with null equal only to null. Example: same level and both
  // messages null gives true without asking the superclass.
  public boolean equalsTo(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LogEntry)) {
      return false;
    }

    final LogEntry logEntry = (LogEntry)o;

    if (_logLevel != logEntry._logLevel) {
      return false;
    }
    if (getMessage() != null && logEntry.getMessage() != null && !super.equals(o) ) {
      return false;
    }
    if (!Objects.equal(getMessage(), logEntry.getMessage())) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // The constructor never leaves the level null, but a null level would still hash to 0.
    int result = _logLevel != null ? _logLevel.hashCode() : 0;
    result = 31 * result + super.hashCode();
    return result;
  }
}
