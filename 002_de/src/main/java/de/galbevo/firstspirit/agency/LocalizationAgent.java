package de.galbevo.firstspirit.agency;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.gui.Localizer;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.common.locale.Localizable;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Specialist for request information about localization.
 */
public interface LocalizationAgent extends Localizer {
  /**
   * The specialist type for localization.
   */
  SpecialistType<LocalizationAgent> TYPE = new SpecialistType<LocalizationAgent>() {};

  /**
   * Returns the current localization's locale.
   *
   * @return the locale
   */
  Locale getLocale();

  /**
   * Evaluates a message and replaces all expressions with local translations.<br>
   *
   * @param message the message (locale key)
   * @param context the context containing variables that can be used within the message template.
   * @return the evaluated message.
   */
  String parseMessage(String message, Map<String, ?> context) throws MissingResourceException;

  /**
   * Returns the localized string of the given revision comment.
   *
   * @param comment the comment text
   * @return the localized comment, or the given comment
   */
  String getRevisionComment(String comment);

  /**
   * Returns the localization of the message with the defined placeholders in its template certainly replaced.
   *
   * @param localizableError the localizable error
   * @return the localized message
   * @see LocalizableError
   */
  String getLocalizedMessage(LocalizableError localizableError);

  /**
   * Returns the localization of the message with the defined placeholders in its template certainly replaced.
   *
   * @param localizable the localizable
   * @return the localized message
   * @see Localizable
   */
  String getLocalizedMessage(Localizable localizable);

  /**
   * Returns the localized string for the given resource key (if there is one), otherwise the display name of the
   * provided {@link IDProvider}.
   *
   * @param idProvider an {@link IDProvider}
   * @param language the {@link Language} to localize the resource messgage to, if necessary
   * @return the localized name or display name of the given <tt>idProvider</tt>
   */
  String getLocalizedName(IDProvider idProvider, Language language);
}
