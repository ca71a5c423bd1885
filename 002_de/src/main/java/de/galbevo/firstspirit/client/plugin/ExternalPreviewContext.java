package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Declares the execution environment of an external preview item.
 */
public interface ExternalPreviewContext extends BaseContext {
  /**
   * Store type of the element the preview is opened for.
   */
  Store.Type getStoreType();

  IDProvider getElement();

  /**
   * Language in which the element is to be previewed.
   */
  Language getLanguage();
}
