package de.galbevo.firstspirit.webedit.plugin.translation;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * Data object passed by the server to a translator plugin during execution.
 */
public interface TranslationContext {

  /**
   * Returns a {@link SpecialistsBroker} to get specialists, which are required for the translation.
   *
   * @return {@link SpecialistsBroker} that can be used to access specialists required for the translation like the {@link de.galbevo.firstspirit.access.script.Script} or {@link de.galbevo.firstspirit.access.macro.Macro}
   */
  SpecialistsBroker getBroker();

  /**
   * The source language of the text.
   *
   * @return the source language
   */
  Language getSourceLanguage();

  /**
   * The target language of the translation.
   *
   * @return the target language
   */
  Language getTargetLanguage();

  /**
   * The elements {@link GomFormElement}, if translation is executed in the form context, elsewhere <code>null</code>.
   *
   * @return the originated leader note element
   */
  GomFormElement getGomElement();
}
