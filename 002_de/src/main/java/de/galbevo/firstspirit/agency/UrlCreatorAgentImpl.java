/*
 * Gives access to URL-creator specifications, all fetched through the connection's ModuleManager.
 * getVisibleSpecifications and getSpecificationByName both start from a fresh getSpecifications
 * result. The first filters that list in place, and the second scans it for a name match.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.generate.UrlCreatorSpecification;
import de.galbevo.firstspirit.generate.UrlCreatorSpecificationImpl;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.util.Iterator;
import java.util.List;

/**
 * Implementation class of {@link UrlCreatorAgent}.
 * <p>
 * This agent provides access to the {@link UrlCreatorSpecification}.
 */
public class UrlCreatorAgentImpl implements UrlCreatorAgent {

  private final ModuleManager _moduleManager;

  UrlCreatorAgentImpl(final Connection connection) {
    // The connection must also be a ManagerProvider; otherwise this cast throws
    // ClassCastException.
    _moduleManager = ((ManagerProvider) connection).getManager(ModuleManager.class);
  }

  @Override
  public List<UrlCreatorSpecification> getSpecifications() {
    return UrlCreatorSpecificationImpl.getSpecifications(_moduleManager);
  }

  @Override
  public List<UrlCreatorSpecification> getVisibleSpecifications() {
    // Filters the list in place with the iterator's remove, so the list from getSpecifications
    // must support removal.
    final List<UrlCreatorSpecification> result = getSpecifications();
    final Iterator<UrlCreatorSpecification> it = result.iterator();
    while (it.hasNext()) {
      final UrlCreatorSpecification item = it.next();
      if (!item.isVisible()) {
        it.remove();
      }
    }
    return result;
  }

  @Override
  public UrlCreatorSpecification getSpecificationByName(final String name) {
    // Each specification is checked first by name and then by legacy class name, so the first
    // specification in list order to match either wins; a null name throws NullPointerException.
    for (UrlCreatorSpecification specification : getSpecifications()) {
      if (name.equals(specification.getName())) {
        return specification;
      }
      if (name.equals(specification.getLegacyClassName())) {
        return specification;
      }
    }
    // Null when no specification matches either name.
    return null;
  }
}
