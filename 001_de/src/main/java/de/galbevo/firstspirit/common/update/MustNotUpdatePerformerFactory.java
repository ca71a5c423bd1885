package de.galbevo.firstspirit.common.update;

import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.IOException;

/**
 * Throws a MustNotUpdateException for files that should not be updated
 */
public class MustNotUpdatePerformerFactory implements UpdatePerformerFactory{

  @Override
  public UpdatePerformer createPerformer(final ManagerProvider host, final String contextPath, final String relativePath)
                                                                  throws MustNotUpdateException, NumberFormatException, IOException {
    // Do not overwrite existing INI and version files
    if (relativePath.endsWith(".ini") || relativePath.endsWith(".version")) {
      throw new MustNotUpdateException();
    }
    // Null means this factory has no opinion and the next factory is asked.
    return null;
  }

}
