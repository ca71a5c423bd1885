/*
 * Names three sorting modes and gives each an integer code: 0 keeps order, 1 sorts ascending and
 * -1 sorts descending. getOrder and valueOf parse codes back, and an unknown code becomes a
 * default or null.
 */
package de.galbevo.common.util;

import de.galbevo.common.GomDoc;

/**
 * Switch for selecting a sorting mode.
 *
 */
@GomDoc(description = "Switch for selecting a sorting mode.", since = "3.0")
public enum SortOrder {
  /**
   * Keep order defined by definition.
   */
  @GomDoc(description = "Keep order defined by definition.", since = "3.0")
  KEEP_ORDER(0),

  /**
   * Sort in ascending order.
   */
  @GomDoc(description = "Sort in ascending order.", since = "3.0")
  ASCENDING(1),

  /**
   * Sort in descending order.
   */
  @GomDoc(description = "Sort in descending order.", since = "3.0")
  DESCENDING(-1);

  private final int _orderCode;

  SortOrder(int orderCode) {
    this._orderCode = orderCode;
  }


  public int greaterThan() {
    return _orderCode;
  }

  public boolean isLanguageDependent()  {
    if (this == KEEP_ORDER) {
      return false;
    }
    return true;
  }

  /**
   * Null or empty input yields defaultOrder, as does a number that matches no code; "-1" gives
   * DESCENDING, "7" gives defaultOrder, and "abc" throws IllegalArgumentException.
   */
  public static SortOrder getOrder(String s, SortOrder defaultOrder) {
    if (s == null || s.length() == 0) {
      return defaultOrder;
    } else {
      try {
        SortOrder result = valueOf(Integer.valueOf(s));
        return (result == null) ? defaultOrder : result;
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(s);
      }
    }
  }

  /**
   * Linear scan over the constants that returns null for an unmatched code.
   */
  public static SortOrder valueOf(Integer code) {
    for (SortOrder order : SortOrder.values()) {
      if (order._orderCode == code.intValue()) {
        return order;
      }
    }
    return null;
  }
}
