package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;

/**
 * Provides the file nearest to a requested version timestamp.
 */
public interface NearestFileProvider {
  /**
   * Looks up a stored file of the given element and type nearest to inquiredTime. The lookup can
   * fail with an IOException.
   */
  File getNearestFile(long userId, long id, Type type, long inquiredTime) throws IOException;
}
