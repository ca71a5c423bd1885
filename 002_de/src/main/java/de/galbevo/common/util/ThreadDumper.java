package de.galbevo.common.util;

import java.io.IOException;

/**
 * Thread dump utility.
 *
 */
public interface ThreadDumper {

  /**
   * Shared default implementation; it holds no state.
   */
  public static ThreadDumper INSTANCE = new ThreadDumperImpl();

  /**
   * Creates and Appends the application's thread stack traces to the given stringbuilder.
   *
   * @param stringBuilder the {@link StringBuilder} to append stacktraces to
   * @param addNewLines   Add new lines to the given {@link StringBuilder}.
   */
  public void dumpStackTraces(StringBuilder stringBuilder, boolean addNewLines);

  /**
   * Creates and appends the application's thread stack traces to the given appendable.
   *
   * @param appendable  The Appendable data is written to.
   * @param addNewLines Add new lines to the given {@link Appendable}.
   * @throws IOException Thrown when the {@link Appendable} threw io exception on write.
   */
  public void dumpStackTraces(Appendable appendable, boolean addNewLines) throws IOException;

}
