package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

/**
 * Extension interface to allow detection of "empty" values of type <code>T</code>.
 * I.e. to allow GUI components to grey out values that indicate the absence of a "real" value.
 * 
 * @param <T>
 */
@GwtCompatible
public interface EmptySupporting<T> {

  /**
   * True when the value stands for the absence of a real value and may be shown greyed out.
   */
  boolean isEmpty(final T value);

}
