package de.galbevo.firstspirit.common.update;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates and returns the appropriate UpdatePerformer for a certain type of a file
 */
public abstract class UpdateProvider {

  /**
   * Registration order is lookup order, and the first non-null performer wins.
   */
  private static final List<UpdatePerformerFactory> _factories = new ArrayList<UpdatePerformerFactory>();

  static {
    // WebUpdateFactory goes first so web.xml is matched before the blocking factory sees it.
    register(new WebUpdateFactory());
    register(new MustNotUpdatePerformerFactory());
  }
  
  /**
   * This is a utility class!
   * All constructors are private.
   */
  private UpdateProvider() {
    // intentionally empty
  }
  
  /**
   * Registers a new PerformerFactory to the list of available ones.
   * @param factory the factory to register.
   */
  protected static void register(final UpdatePerformerFactory factory) {
    _factories.add(factory);
  }
  
  /**
   * Creates the appropriate updatePerformer for the specified file.
   *
   * @param host An object to retrieve information about the host system.
   * @param contextPath The context directory of the runtime.
   * @param relativePath The path from the runtime's context directory to the file to update.
   * @return the updatePerformer for the specified file.
   * @throws MustNotUpdateException If the file must not be updated
   */
  public static UpdatePerformer getPerformer(final ManagerProvider host, final String contextPath, final String relativePath) throws MustNotUpdateException {
    
    final String trimmedRelativePath;
    // Factories match paths with '/' suffixes, so Windows separators are normalised first.
    if (File.separatorChar != '/') {
      trimmedRelativePath = relativePath.replace(File.separatorChar, '/');
    } else {
      trimmedRelativePath = relativePath;
    }
    
    for (UpdatePerformerFactory factory : _factories) {
      UpdatePerformer performer = null;
      try {
        // MustNotUpdateException is not caught and ends the search immediately, propagating to the
        // caller.
        performer = factory.createPerformer(host, contextPath, trimmedRelativePath);
        if (performer != null) {
          Logging.logDebug("Created Performer for " + contextPath + File.separator + relativePath, UpdateProvider.class);
          return performer;
        }
      } catch (NumberFormatException e) {
        // A bad or unreadable version file is only logged, and the loop goes on to the next
        // factory.
        Logging.logError("Invalid version for '" + contextPath + File.separator + relativePath + "'!", e, UpdateProvider.class);
      } catch (IOException e) {
        Logging.logError("Error reading version for '" + contextPath + File.separator + relativePath + "'!", e, UpdateProvider.class);
      }
    }
    // When no factory applies, the default performer is the fallback.
    return new DefaultUpdatePerformer();
  }
}
