package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.common.StringUtil;

import java.io.Serializable;

/**
 * Container class to transfer the memory usage of a memory pool to the client.
 */
public class MemoryPoolInfo implements Serializable {

  private long _max;
  private long _used;
  private long _init;
  private long _committed;
  private String _type;
  private String _name;
  private static final long serialVersionUID = 8291820172790304925L;

  /**
   * Initializes the string members with empty strings.
   */
  public void initAttributes() {
    _type = "";
    _name = "";
  }

  public long getMax() {
    return _max;
  }

  public String getMaxFormatted() {
    return StringUtil.getHumanReadableSize(getMax(), StringUtil.SizeUnit.DYNAMIC, true);
  }

  public void setMax(final long max) {
    this._max = max;
  }

  public long getUsed() {
    return _used;
  }

  public String getUsedFormatted() {
    return StringUtil.getHumanReadableSize(getUsed(), StringUtil.SizeUnit.DYNAMIC, true);
  }

  public void setUsed(final long used) {
    this._used = used;
  }

  public long getInit() {
    return _init;
  }

  public String getInitFormatted() {
    return StringUtil.getHumanReadableSize(getInit(), StringUtil.SizeUnit.DYNAMIC, true);
  }

  public void setInit(final long init) {
    this._init = init;
  }

  public long getCommitted() {
    return _committed;
  }

  public String getCommittedFormatted() {
    return StringUtil.getHumanReadableSize(getCommitted(), StringUtil.SizeUnit.DYNAMIC, true);
  }

  public void setCommitted(final long committed) {
    this._committed = committed;
  }

  public String getType() {
    return _type;
  }

  public void setType(final String type) {
    this._type = type;
  }

  public String getName() {
    return _name;
  }

  public void setName(final String name) {
    this._name = name;
  }

  /**
   * Returns the usage between 0 and 100 as byte value.
   *
   * @return Usage between 0 and 100
   */
  public byte getUsage() {
    // A max of 0 or less, such as an undefined pool limit, gives 0% instead of dividing by zero.
    if (_max > 0) {
      // Multiplying before dividing keeps precision, e.g. used 512 and max 2048 give 51200 / 2048
      // = 25; used above max gives more than 100.
      return (byte) (int) (_used * 100 / _max);
    }

    return 0;
  }

  /**
   * Returns the usage as percent string.
   *
   * @return Current usage as percent string.
   */
  public String getUsageFormatted() {
    return StringUtil.getPercentString(this.getUsage());
  }
}
