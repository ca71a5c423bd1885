/*
 * Implements the view agent by caching one labeled identifier per Identity, created lazily from a
 * localization key, while channel and language identifiers are built new on each call. The default
 * label width is measured once from a JLabel holding a row of 'M' characters, whose count depends
 * on the locale, and is then cached. Focus objects pair an identifier with a descriptor and
 * compare by both.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ChannelIdentifier;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;
import de.galbevo.firstspirit.ui.views.swing.LabeledViewIdentifier;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.JLabel;

public class UIViewAgentImpl implements UIViewAgent {

  /**
   * Prototype string lengths per locale; only English is set, and it is also the fallback for
   * every other locale, so getLength relies on this entry being present.
   */
  private static final Map<Locale, Integer> LENGTHS = new HashMap<Locale, Integer>();
  
  static {
    LENGTHS.put(Locale.ENGLISH, 16);
  }

  private final ConcurrentMap<UIViewAgent.Identity, LabeledViewIdentifier> _identifiers;
  private final LocalizationAgent _localizationAgent;
  private final LanguageAgent _languageAgent;
  /**
   * -1 marks the width as not yet computed.
   */
  private int _defaultLabelWidth;

  public UIViewAgentImpl(final SpecialistsBroker broker) {
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    // Requested rather than required, so it may be null; in that case getIdentifier(Language)
    // marks no language as the meta language.
    _languageAgent = broker.requestSpecialist(LanguageAgent.TYPE);
    _identifiers = new ConcurrentHashMap<Identity, LabeledViewIdentifier>();
    _defaultLabelWidth = -1;
  }

  @Override
  public View.Identifier getIdentifier(final UIViewAgent.Identity identity) {
    LabeledViewIdentifier labeledViewIdentifier = _identifiers.get(identity);
    // Check, then putIfAbsent, then re-read: if two threads race, both may build an identifier,
    // but only the first one stored is returned to either.
    if (labeledViewIdentifier == null) {
      _identifiers.putIfAbsent(identity, new LabeledViewIdentifier(getKey(identity), _localizationAgent));
    }
    return _identifiers.get(identity);
  }

  @Override
  public ChannelIdentifier getIdentifier(TemplateSet templateSet) {
    // Built anew on each call, unlike the cached Identity-based identifiers.
    return new ChannelIdentifier(templateSet);
  }

  @Override
  public LanguageIdentifier getIdentifier(Language language) {
    // The flag is true only when a language agent exists and its meta language equals the given
    // language.
    return new LanguageIdentifier(language, _languageAgent != null && _languageAgent.getMetaLanguage().equals(language));
  }

  @Override
  public ViewFocus createFocus(View.Identifier identifier, final Object focusDescriptor) {
    return ViewFocusImpl.from(identifier, focusDescriptor);
  }

  /**
   * Maps each Identity to its localization key; the default branch serves only constants without a
   * case, so a constant FOO_BAR would get the key "foo_bar".
   */
  private String getKey(final UIViewAgent.Identity identity) {
    switch (identity) {
      case PROPERTIES:
        return "de.galbevo.firstspirit.client.template.globalTab_Properties";
      case GENERAL_PROPERTIES:
        return "fs-resource.gui.ui.views.PropertiesView_generalProperties";
      case FORM:
        return "de.galbevo.firstspirit.client.template.globalTab_GUI";
      case RULES:
        return "de.galbevo.firstspirit.client.template.globalTab_Rules";
      case SNIPPETS:
        return "de.galbevo.firstspirit.client.template.globalTab_Snippet";
      case MAPPING:
        return "fs-resource.fs.client.gui.tree.store.templatestore.TSTableTemplateView_Mapping";
      case WORKFLOW:
        return "fs-resource.gui.ui.views.WorkflowDesignerView";
      case ADMIN_WORKFLOWS:
        return "fs-resource.fs.stores.templatestore_Workflows";
      case SCHEMA:
        return "fs-resource.fs.store.access.templatestore.Schema_Name";
      case LANGUAGE_INDEPENDENT_FILE:
        return "de.galbevo.firstspirit.client_FileTypeString";
      case LANGUAGE_INDEPENDENT_PICTURE:
        return "de.galbevo.firstspirit.client_PictureTypeString";
      case CONTENT_PARAMS:
        return "de.galbevo.firstspirit.client_ContentTabTitle";
      case DATASETS_CURRENT:
        return "fs.client.gui.tree.store.contentstore.CSContentView_current";
      case DATASETS_RELEASE:
        return "fs.client.gui.tree.store.contentstore.CSContentView_release";
      case SEO_URLS:
        return "fs-resource.fs.stores.globalstore_URLSettings.SEOUrls";
      case SHORT_URLS:
        return "fs-resource.fs.stores.globalstore_URLSettings.ShortUrls";
      case MEDIA_OVERVIEW:
        return "global_Overview";
      case DOCUMENT_GROUP:
        return "fs-resource.fs.client.gui.tree.store.sitestore.SSDocumentGroupView_DocumentGroupTab";
      case MENU_ORDERING:
        return "de.galbevo.firstspirit.client_MenuOrderMsg";
      case PAGE_GROUPS:
        return "de.galbevo.firstspirit.client_PageGroupsMsg";
      case VARIABLES:
        return "de.galbevo.firstspirit.client_VariableMsg";
      case QUERY:
        return "de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.conditionstab";
      case QUERY_PARAMS:
        return "de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.paramtab";
      case QUERY_RESULT_CURRENT:
        return "de.galbevo.firstspirit.client.views.ContentView.SearchContent.Result";
      case QUERY_RESULT_RELEASE:
        return "de.galbevo.firstspirit.client.views.ContentView.SearchContent.ResultRelease";
      case BODY_SETTINGS:
        return "fs-resource.fs.client.gui.views.TemplateView.PageProperties.Bodies";
      case MESSAGE_BOARD:
        return "de.galbevo.firstspirit.client_AnnotationsMsg";
      default:
        return identity.name().toLowerCase(Locale.ENGLISH);
    }
  }

  @Override
  public int getDefaultLabelWidth() {
    // Computed on the first call from the locale at that moment; later locale changes do not
    // update the cached value.
    if (_defaultLabelWidth == -1) {
      _defaultLabelWidth = computeWidth(_localizationAgent.getLocale());
    }
    return _defaultLabelWidth;
  }

  /**
   * For Locale.US there is no entry, so the English value 16 is used and the label shows sixteen
   * 'M' characters; its preferred width in the default JLabel font is the result.
   */
  private static int computeWidth(final Locale locale) {
    final int length = getLength(locale);
    final char[] chars = new char[length];
    Arrays.fill(chars, 'M');
    String prototype = new String(chars);
    JLabel label = new JLabel(prototype);

    Dimension preferredSize = label.getPreferredSize();
    return preferredSize.width;
  }

  private static int getLength(Locale locale) {
    final Integer length = LENGTHS.get(locale);
    return length == null ? LENGTHS.get(Locale.ENGLISH) : length;
  }

  /**
   * Value object pairing a view identifier with an arbitrary focus descriptor, which may be null.
   */
  private static class ViewFocusImpl implements ViewFocus {

    private final View.Identifier _identifier;
    private final Object _focusDescriptor;

    private ViewFocusImpl(final View.Identifier identifier, final Object focusDescriptor) {
      _identifier = identifier;
      _focusDescriptor = focusDescriptor;
    }

    static ViewFocusImpl from(final View.Identifier identifier, final Object focusDescriptor) {
      return new ViewFocusImpl(identifier, focusDescriptor);
    }

    @Override
    public View.Identifier getViewIdentifier() {
      return _identifier;
    }

    @Override
    public Object getFocus() {
      return _focusDescriptor;
    }

    @Override
    public int hashCode() {
      // The hash mixes only the identifier with a constant, which stays consistent with equals
      // because equal foci have equal identifiers; foci differing only in descriptor share a hash.
      return 0x12ddacd ^ _identifier.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof ViewFocusImpl) {
        final ViewFocusImpl focus = (ViewFocusImpl) o;
        // Descriptors are compared null-safely, so two foci with equal identifiers and null
        // descriptors are equal; the identifier itself must be non-null.
        return _identifier.equals(focus.getViewIdentifier()) && NullSafe.equal(_focusDescriptor, focus.getFocus());
      }
      return false;
    }

    @Override
    public String toString() {
      // Appends Object.toString of this instance, which shows the class name and the overridden
      // hash code.
      return "ViewFocusImpl{" +
             "_identifier=" + _identifier +
             ", _focusDescriptor=" + _focusDescriptor +
             "} " + super.toString();
    }
  }
}
