package de.galbevo.firstspirit.store.localization;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;

/**
 * A LocalizationContext provides information about the process of a running localization.
 *
 * <p>Among other things, the following information can be read from the context:</p>
 * <ul>
 *   <li>the source language of the localization</li>
 *   <li>the configuration of the localization</li>
 *   <li>the number of errors and warnings logged so far</li>
 * </ul>
 *
 * <p>To find out about the type of the currently running localization, the {@link #is(Env)} method can be called:</p>
 *
 * <pre>
 *   LocalizationContext context = ...;
 *   if(context.is(CLIENT)) { // Running client
 *     ...
 * </pre>
 */
public interface LocalizationContext<C> extends BaseContext {

  /**
   * Returns the configuration of the running localization.
   *
   * @return the configuration
   */
  C getConfiguration();

  /**
   * Returns the source language of the running localization.
   *
   * @return the source language
   */
  Language getSourceLanguage();

  /**
   * Returns the error count which occurred during localization.
   *
   * @return the error count
   */
  int getErrorCount();

  /**
   * Returns the warning count which occurred during localization.
   *
   * @return the warning count
   */
  int getWarningCount();

}
