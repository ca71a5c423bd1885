package de.galbevo.firstspirit.agency;

import java.util.Locale;

/**
 * The agent providing basic settings of the application.
 *
 * @see SpecialistsBroker
 * @see SpecialistType
 */
public interface ApplicationAgent {

  /**
   * the type definition for this agent
   */
  SpecialistType<ApplicationAgent> TYPE = new SpecialistType<ApplicationAgent>() {};

  /**
   * Returns the locale of the application's user interface.
   *
   * @return the application's locale
   */
  Locale getLocale();
}
