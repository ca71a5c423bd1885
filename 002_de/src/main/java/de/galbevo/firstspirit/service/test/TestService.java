/*
 * Declares test-only server operations: setting the id counter, generating previews or HTML up to
 * a given last id as streams, downloading and clearing logs by id, and reaching the server file
 * system.
 */
package de.galbevo.firstspirit.service.test;

import de.galbevo.firstspirit.io.FileSystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only for testing, not for production use!
 */
public interface TestService
{

  // only for testing
  public void setIdCounter ( long idCounter ) throws IOException;

  public InputStream generateAllPreviews ( long lastId) throws IOException;

  public InputStream generateAllPreviews ( long lastId, boolean throwException, boolean generateDependencies) throws IOException;

  public InputStream generateHtml ( long lastId ) throws IOException;

  public InputStream downloadLogs ( final long id ) throws IOException;

  public void clearLogs ( final long id );

  FileSystem getServerFileSystem();
}
