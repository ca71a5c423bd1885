package de.galbevo.firstspirit.server.logging;

/**
 * Host that gets FSAppender instances registered via {@link FSAppenderRegistry}.
 */
public interface FSAppenderHost {

  /**
   * Gets called when an FSAppender handles its first log event.
   *
   * @param appender log4j FSAppender instance
   */
  @SuppressWarnings("UnusedDeclaration")
  void register(FSAppender appender);
}
