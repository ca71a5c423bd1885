package de.galbevo.firstspirit.webedit.plugin.status;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * The {@link ElementStatusContext} represents the operational context of a {@link ElementStatusItem}.
 * It provides useful information to an {@link ElementStatusItem} to correctly represent its status.
 */
public interface ElementStatusContext extends BaseContext {
  /**
   * The element whose status is involved in this context.
   *
   * @return the element
   */
  IDProvider getElement();

  /**
   * Determines whether the status is displayed for the historical rendering (revisions) or not.
   *
   * @return <code>true</code>, if the status is displayed in the context of the historical view rendering (preview of revision), <code>false</code>, otherwise.
   */
  boolean isHistorical();

  /**
   * The language whose status is involved in this context.
   *
   * @return the language
   */
  Language getLanguage();
}
