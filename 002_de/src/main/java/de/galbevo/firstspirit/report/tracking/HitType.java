package de.galbevo.firstspirit.report.tracking;

import com.google.common.annotations.GwtCompatible;

/**
 * Enumeration HitType. The type of hit indicates which data are held in the hit.
 */
@GwtCompatible
public enum HitType {

  /**
   * Type for simple event tracking.
   */
  EVENT,

  /**
   * Type for exception tracking.
   */
  EXCEPTION,

  /**
   * Type of hit to collect timing information. Timing hits are never equal to each other.
   */
  TIMING,

  /**
   * Type for all kinds of statistics. The related value is the current data value.
   */
  STATS
}
