package de.galbevo.firstspirit.client.io.crc;

/**
 * Represents the data connection established by the CRC.
 */
public interface CRCSession {
  /**
   * Returns session creation time
   * 
   * @return session creation time (in milliseconds since epoch)
   */
  long getCreationTime();

  /**
   * Returns last usage time
   *
   * @return last usage time (in milliseconds since epoch)
   */
  long getLastUsageTime();

  /**
   * Returns address (IP / Hostname) of remote client in session
   *
   * @return hostname of remote client in session
   */
  String getLastRemoteAddr();

  /**
   * FirstSpirit user associated with this session
   *
   * @return associated user in session
   */
  String getUser();
}
