/*
 * Provides the shared state and identity of a collected exception entry, leaving the additional
 * info to subclasses. The entry's identity is a CRC computed once from its stack trace, or from
 * its message when neither a throwable nor a stack trace string is present; equality and hash code
 * both use that CRC, so entries with the same trace compare equal.
 */
package de.galbevo.firstspirit.report;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.report.stacktrace.crc.ComputingType;
import de.galbevo.firstspirit.report.stacktrace.crc.CrcComputing;

import java.awt.image.BufferedImage;

public abstract class AbstractCollectorEntry implements ExceptionCollectorEntry
{
  private Long _crc;
  private String _stackTraceString;
  protected long _timestamp;
  protected Throwable _throwable;
  private String _message;
  private String _description;
  private boolean _dogFood;

  @Override
  public abstract void setAdditionalInfo(String additionalInfo);

  @Override
  public abstract String getAdditionalInfo();

  @Override
  public long getCrc()
  {
    // The CRC is cached on first use, so setting the message or stack trace string afterwards no
    // longer changes it, nor this entry's equality or hash code.
    if (_crc == null)
    {
      String str = getThrowable() == null && _stackTraceString == null ? getMessage() : stackTraceToString();
      // A null message with no trace gives an empty string, so such entries all share one CRC.
      str = str == null ? "" : str;
      _crc = CrcComputing.compute(str, ComputingType.IDENTITY);
    }
    return _crc;
  }

  /**
   * Sets stack trace string.
   *
   * @param stackTraceString the stack trace
   */
  public void setStackTraceString(String stackTraceString)
  {
    _stackTraceString = stackTraceString;
  }

  public void setMessage(String message)
  {
    _message = message;
  }

  @Override
  public String stackTraceToString()
  {
    // A string given through setStackTraceString beforehand takes priority; otherwise the text
    // built from the throwable and timestamp is cached here.
    if (_stackTraceString == null)
    {
      _stackTraceString = ReportUtil.stackTraceToString(getThrowable(), _timestamp);
    }
    return _stackTraceString;
  }

  @Override
  public long getTimestamp()
  {
    return _timestamp;
  }

  @Override
  public Throwable getThrowable()
  {
    return _throwable;
  }

  @Override
  public String getMessage()
  {
    return _message;
  }

  @Override
  public String getDetailMessage()
  {
    return _message;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Any ExceptionCollectorEntry with the same CRC counts as equal, even one of a different
    // class.
    if (!(o instanceof ExceptionCollectorEntry)) return false;
    ExceptionCollectorEntry that = (ExceptionCollectorEntry) o;
    return Objects.equal(getCrc(), that.getCrc());
  }

  @Override
  public int hashCode()
  {
    return Long.valueOf(getCrc()).hashCode();
  }

  @Override
  public BufferedImage getScreenshot()
  {
    return null;
  }

  @Override
  public void setScreenShot(BufferedImage bufferedImage)
  {
    // NOOP
  }

  @Override
  public void setDescription(String description)
  {
    _description = description;
    // Giving a description also marks the entry as dog food, and clearing it does not unmark it.
    setDogFood(true);
  }

  @Override
  public String getDescription()
  {
    return _description;
  }

  /**
   * Marks entry as dog food test.
   *
   * @param dogFood if true entry is marked as dog food test
   */
  protected void setDogFood(final boolean dogFood)
  {
    _dogFood = dogFood;
  }

  @Override
  public boolean hasDogFood()
  {
    return _dogFood;
  }
}
