/*
 * Specialist type that hands out view identifiers: fixed ones named by the Identity enum, and ones
 * built for a template set's channel or for a language. It also pairs an identifier with a focus
 * object and reports a default label width in pixels.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ChannelIdentifier;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

public interface UIViewAgent {

  /**
   * Named views with a localized label; the implementation's getKey maps each constant to a key,
   * and a constant without a case falls back to its lowercase name.
   */
  enum Identity {
    PROPERTIES,
    GENERAL_PROPERTIES,
    FORM,
    RULES,
    SNIPPETS,
    MAPPING,
    WORKFLOW,
    ADMIN_WORKFLOWS,
    SCHEMA,
    MESSAGE_BOARD,
    LANGUAGE_INDEPENDENT_FILE,
    LANGUAGE_INDEPENDENT_PICTURE,
    CONTENT_PARAMS,
    DATASETS_CURRENT,
    DATASETS_RELEASE,
    SEO_URLS,
    SHORT_URLS,
    MEDIA_OVERVIEW,
    DOCUMENT_GROUP,
    MENU_ORDERING,
    PAGE_GROUPS,
    VARIABLES,
    QUERY,
    QUERY_PARAMS,
    QUERY_RESULT_CURRENT,
    QUERY_RESULT_RELEASE,
    BODY_SETTINGS,
  }

  SpecialistType<UIViewAgent> TYPE = new SpecialistType<UIViewAgent>(null) {};

  View.Identifier getIdentifier(UIViewAgent.Identity identity);
  ChannelIdentifier getIdentifier(TemplateSet templateSet);
  LanguageIdentifier getIdentifier(Language language);
  ViewFocus createFocus(View.Identifier identifier, Object focusDescriptor);

  int getDefaultLabelWidth();
}
