package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.templatestore.SnippetEvaluator;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Color;

/**
 * A snippet provider used to query elements from a catalog for display.
 */
public class CardSnippetProvider implements SnippetProvider {
  private final SpecialistsBroker _broker;
  private final Catalog.Card _card;
  private final Store.Type _storeType;
  private SnippetEvaluator _snippetEvaluator;
  private Template _template;

  /**
   * Instantiates a new snippet provider.
   *
   * @param broker The specialists broker to create contexts.
   * @param card The card to query snippet information from.
   * @param storeType The element store used for snippet display.
   */
  public CardSnippetProvider(final SpecialistsBroker broker, final Catalog.Card card, final Store.Type storeType) {
    _broker = broker;
    _card = card;
    _storeType = storeType;
    try {
      _template = card.getTemplate();
      // If the template is unavailable, both the template lookup and the evaluator are skipped,
      // leaving _snippetEvaluator null; every getter below checks for that.
      _snippetEvaluator = new SnippetEvaluator(_template.getSnippet(), BaseContextImpl.createContext(broker), null);
    } catch (final ElementUnavailableException e1) {
      // fall through: _snippetEvaluator stays null --> header will be set based on template name
    }
  }

  @Override
  public Image<?> getThumbnail(Language language) {
    return _snippetEvaluator != null ? _snippetEvaluator.getThumbnail(_card.getItem(), ensureLanguage(language), _storeType, false) : null;
  }

  @Override
  public String getHeader(Language language) {
    if(_snippetEvaluator != null) {
      String header = _snippetEvaluator.getHeader(_card.getItem(), ensureLanguage(language), _storeType);
      // An empty snippet header falls back to the link title, then to the template display name.
      if(!header.isEmpty()) {
        return header;
      }
    }
    if (_template instanceof LinkTemplate) {
      String textEditorName = ((LinkTemplate)_template).getTextEditorName();
      if (textEditorName != null) {
        // Uses the raw language here, not ensureLanguage, so a null language is passed on
        // unchanged.
        FormField<?> linkTitle = _card.getItem().get(language, textEditorName);
        String title = (String) linkTitle.get();
        // A null or empty link title falls through to the template-name fallback.
        if (title != null && !title.isEmpty()) {
          return title;
        }
      }
    }
    if (_template != null) {
      String headerContent = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_template);
      String resourceTypeName = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(StoreElements.getFeatures(_template.getClass()).getResourceKey());
      Color disabled = FsColors.Font.STEELGREY;
      // The fallback is an HTML fragment in steel grey italics, e.g. "Type: Name"; the span is
      // left unclosed.
      return "<span style=\"color: " + FsColors.toHexString(disabled) + "\"><i>" + resourceTypeName + ": " + headerContent + "</i>";
    }
    // Reached only when the template could not be loaded, so callers always get a non-null header.
    return "";
  }

  @Override
  public String getExtract(Language language) {
    // Returns an empty extract rather than null when no evaluator exists.
    return (_snippetEvaluator != null) ? _snippetEvaluator.getExtract(_card.getItem(), ensureLanguage(language), _storeType) : "";
  }

  /**
   * Ensures a valid language. If language is null, the specialist context's persistency language will be used.
   */
  private Language ensureLanguage(Language language) {
    return ContextAgent.Util.ensureLanguage(_broker, language);
  }

}
