package de.galbevo.firstspirit.report;

import java.awt.image.BufferedImage;

/**
 * One collected exception with its stack, timing, session and attachment data.
 */
public interface ExceptionCollectorEntry {

  public String getLogLevel();

  public Throwable getThrowable();

  public String[] getStack();

  public long getTimestamp();

  public String getMessage();

  public String getDetailMessage();

  public String stackTraceToString();

  public boolean equals(Object obj);

  public int hashCode();

  public long getSessionId();

  public String getClientInfo();

  public void setAdditionalInfo(String additionalInfo);

  public String getAdditionalInfo();

  /**
   * Checksum value; exported reports map these to timestamps in the trace file.
   */
  public long getCrc();

  public BufferedImage getScreenshot();

  /**
   * Note the capital S here, unlike getScreenshot.
   */
  public void setScreenShot(BufferedImage screenshot);

  /**
   * Gets the description of the ExceptionCollectorEntry.
   *
   * @return The description of the ExceptionCollectorEntry.
   */
  public String getDescription();

  /**
   * Sets the text which describes the ExceptionCollectorEntry.
   *
   * @param description the text of the description
   */
  public void setDescription(String description);

  public boolean hasDogFood();
}
