package de.galbevo.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Command executor
 *
 */
public class ExecuteCommand {

  /**
   * Logging category for the executor's own messages.
   */
  private static final Class<?>  LOGGER       = ExecuteCommand.class;

  /**
   * Process output goes to DEBUG unless another logger is given.
   */
  private static final Logger   DEFAULT_LOGGER = new LoggingLogger(LOGGER, false);
  static final Logger CONSOLE_LOGGER = new ConsoleLogger();

  /**
   * Executes Command with default logger.
   *
   * @param cmd Command with parameters
   * @return Return code of application
   */
  public static int execute(final String[] cmd) {
    return execute(cmd, DEFAULT_LOGGER, null);
  }

  /**
   * Executes Command with specified logger.
   *
   * @param cmd      Command with parameters
   * @param logger   Logger implementation
   * @return Return code of application
   */
  public static int execute(final String[] cmd, final Class<?> logger) {
    return execute(cmd, logger, false);
  }

  /**
   * Executes Command with specified logger.
   *
   * @param cmd      Command with parameters
   * @param logger   Logger implementation
   * @param logOutputAsInfo Whether output lines should be logged as INFO instead of DEBUG
   * @return Return code of application
   */
  public static int execute(final String[] cmd, final Class<?> logger, final boolean logOutputAsInfo) {
    return execute(cmd, new LoggingLogger(logger, logOutputAsInfo), null);
  }

  /**
   * Executes Command.
   *
   * @param cmd      Command with parameters
   * @param logger   Logger implementation
   * @return Return code of application
   */
  public static int execute(final String[] cmd, final Logger logger) {
    return execute(cmd, logger, null);
  }

  /**
   * Executes Command.
   *
   * @param cmd      Command with parameters
   * @param logger   Logger implementation
   * @param workingDirectory The working directory of the command, or <code>null</code> to inherit the working directory of the current process.
   * @return Return code of application
   */
  public static int execute(final String[] cmd, final Logger logger, final File workingDirectory) {
    // cmd must hold at least one element. cmd[0] names the reader threads, with spaces turned into
    // underscores, so "my tool" gives "my_tool".
    final String cmdstr = StringUtil.toStringWithDelimiter(" ", cmd);
    final String name = cmd[0].replace(' ', '_');

    try {
      Logging.logDebug("Command started: " + cmdstr, LOGGER);
      final ProcessBuilder processBuilder = new ProcessBuilder(cmd);
      // A null directory makes the process inherit the working directory of the current process.
      processBuilder.directory(workingDirectory);
      final Process process = processBuilder.start();
      // The command gets no input, so its standard input is closed and it sees end of stream.
      process.getOutputStream().close();

      // Both streams are drained on their own threads. If either pipe fills up unread, the child
      // process can block and waitFor would never return.
      final Thread errorThread = new Thread(
          new Redirector(process.getErrorStream(), logger, "Cannot read error output for '" + cmdstr + "': ", OutputType.ERROR_OUTPUT),
          "ExecuteCommand.error_reader." + name
      );
      // Daemon, so a reader stuck on a stream cannot keep the JVM alive.
      errorThread.setDaemon(true);
      errorThread.start();

      final Thread outputThread = new Thread(
          new Redirector(process.getInputStream(), logger, "Cannot read output for '" + cmdstr + "': ", OutputType.STANDARD_OUTPUT),
          "ExecuteCommand.output_reader." + name
      );
      outputThread.setDaemon(true);
      outputThread.start();

      // Wait for the process to exit
      final int ret = process.waitFor();

      // join redirector to prevent missing some output messages
      errorThread.join();
      outputThread.join();

      logger.logOutput("Finished '" + cmdstr + "' with return code " + ret);
      return ret;
    } catch (final IOException e) {
      // Start failures and interrupts are reported through the logger and end in -1 instead of an
      // exception.
      logger.logError("Cannot start process for '" + cmdstr + "': " + e);
    } catch (final InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
      logger.logError("Interrupted during processing '" + cmdstr + '\'');
    } catch (final RuntimeException | Error e) {
      logger.logError("Unexpected exception during processing '" + cmdstr + "': " + e);
      throw e;
    }
    // Reached only after an IOException or an interrupt.
    return -1;
  }

  /**
   * Standard output lines go to logOutput, and error output lines plus executor failures go to
   * logError. Both reader threads call the same instance concurrently.
   */
  public static interface Logger {
    void logError(String message);

    void logOutput(String message);
  }

  /**
   * A null stream drops that kind of message without output.
   */
  public static class StreamLogger implements Logger {
    final PrintStream _output;
    final PrintStream _error;

    StreamLogger(final PrintStream output, final PrintStream error) {
      _output = output;
      _error = error;
    }

    /** {@inheritDoc} */
    @Override
    public void logError(final String message) {
      if (_error != null) {
       _error.println(message);
      }
    }

    /** {@inheritDoc} */
    @Override
    public void logOutput(final String message) {
      if (_output != null) {
       _output.println(message);
      }
    }
  }

  /**
   * Errors always go to ERROR. Output goes to INFO or DEBUG depending on useInfo.
   */
  public static class LoggingLogger implements Logger {
    private final Class<?> _logger;
    private final boolean _useInfo;

    LoggingLogger(final Class<?> logger, final boolean useInfo) {
      _logger = logger;
      _useInfo = useInfo;
    }

    /** {@inheritDoc} */
    @Override
    public void logError(final String message) {
      Logging.logError(message, _logger);
    }

    /** {@inheritDoc} */
    @Override
    public void logOutput(final String message) {
      if (_useInfo) {
        Logging.logInfo(message, _logger);
      } else {
        Logging.logDebug(message, _logger);
      }
    }
  }

  /**
   * Keeps output and errors apart, each message as one line ending in '\n'.
   */
  public static class StringLogger implements Logger{
    final StringBuilder _out = new StringBuilder();
    final StringBuilder _err = new StringBuilder();

    StringLogger() { }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logError(final String message) {
     _err.append(message);
     _err.append('\n');
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logOutput(final String message) {
      _out.append(message);
      _out.append('\n');
    }

    public String getOut() {
      return _out.toString();
    }

    public String getErr() {
      return _err.toString();
    }
  }

  private static class ConsoleLogger extends StreamLogger {

    ConsoleLogger() {
      super(System.out, System.err);
    }
  }

  private enum OutputType {
    STANDARD_OUTPUT,
    ERROR_OUTPUT
  }

  /**
   * Reads one stream line by line until end of stream, using the platform default charset, and
   * routes each line by output type.
   */
  private static class Redirector implements Runnable {
    private final BufferedReader _reader;
    private final Logger _logger;
    private final String _prefix;
    private final OutputType _outputType;

    Redirector(final InputStream stream, final Logger logger, final   String prefix, final OutputType outputType) {
      _reader = new BufferedReader(new InputStreamReader(stream));
      _logger = logger;
      _prefix = prefix;
      _outputType = outputType;
    }

    @Override
    public void run() {
      try {
        try {
          String line;
          while ((line = _reader.readLine()) != null) {
            if(_outputType == OutputType.STANDARD_OUTPUT) {
              _logger.logOutput(line);
            } else {
              _logger.logError(line);
            }
          }
        } finally {
          // The reader is closed even when reading fails.
          IoUtil.safeClose(_reader);
        }
      } catch (final IOException e) {
        // A LoggingLogger already writes its errors to the log. The stack trace is logged
        // separately only for other loggers, so the log gets no duplicate entry.
        if (!(_logger instanceof LoggingLogger)) {
          Logging.logError(_prefix + e, e, LOGGER);
        }
        _logger.logError(_prefix + e);
      }
    }
  }

  /**
   * Executes the given command and exits with its return code.
   *
   * @param args Name of command to be executed plus its arguments
   */
  public static void main(final String[] args) {
    // Uses the default logger, so command output shows only at DEBUG. The command's exit code, or
    // -1 on failure, becomes this JVM's exit code.
    System.exit(ExecuteCommand.execute(args));
  }

}
