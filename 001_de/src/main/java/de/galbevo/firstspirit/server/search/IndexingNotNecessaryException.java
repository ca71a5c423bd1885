package de.galbevo.firstspirit.server.search;

/**
 * This exception is thrown if indexing is not necessary.
 */
public class IndexingNotNecessaryException extends IndexException {

  public IndexingNotNecessaryException() {
    super();
  }

  public IndexingNotNecessaryException(final String message) {
    super(message);
  }

  // no stack trace is recorded for this exception
  @Override
  public Throwable fillInStackTrace() {
    return this;
  }

}
