package de.galbevo.firstspirit.parser.impl;

import java.math.BigInteger;
import java.util.AbstractList;

/**
 * Inclusive range of integer numbers. Use {@link #getStart()} and {@link #getEnd()} to access the parameters.
 * The element at index i is start+i; for a descending range it is start-i.
 */
public class Range extends AbstractList implements IsCaseProvider {
  private final int  _start;
  private final int  _end;
  private final int  _size;
  private final boolean _forward;

  /**
   * Both ends must be Numbers and are truncated to int.
   */
  public Range(final Object start, final Object end) {
    this(((Number)start).intValue(), ((Number)end).intValue());
  }

  public Range(final int start, final int end) {
    _start = start;
    _end = end;
    // Equal ends count as forward, giving size 1.
    _forward = _start < _end;
    
    // int arithmetic; very wide ranges can overflow the size.
    if (_forward)
      _size = _end - _start + 1;
    else
      _size = _start - _end + 1;
  }

  public int getStart() {
    return _start;
  }

  public int getEnd() {
    return _end;
  }

  @Override
  public Object get(final int index) {
    // Index is not checked against size; values beyond the range are returned.
    if (_forward)
      return BigInteger.valueOf(_start + index);
    return BigInteger.valueOf(_start - index);
  }

  @Override
  public int size() {
    return _size;
  }

  @Override
  public boolean isCase(final Object o) {
    if (o instanceof Integer) return isCase(((Integer) o).intValue());
    if (o instanceof Number)  return isCase((Number)o);
    return false;
  }
  
  /**
   * Compares against start and end as given, so a descending range matches nothing unless start
   * equals end.
   */
  public boolean isCase(final Number value) {
    final double v = value.doubleValue();
    return _start <= v && v <= _end;
  }

  public boolean isCase(final int value) {
    return _start <= value && value <= _end;
  }

}
