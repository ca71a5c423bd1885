package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.IOException;

/**
 * Interface for TemplateStore elements that allows to get root elements in which the 
 * edit components for this element should be opened.
 * 
 * @see IDProvider
 */
public interface TemplateStoreElement
  extends IDProvider
{
  /**
   * The sub-root depends on the user service and the versioned flag. Resolving it can fail with
   * IOException.
   */
  IDProvider getSubRootInStore(UserService service, boolean versioned) throws IOException;
}
