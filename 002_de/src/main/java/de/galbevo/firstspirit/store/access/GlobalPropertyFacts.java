package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.FactBase;
import de.galbevo.firstspirit.forms.rules.GlobalProperty;

import java.util.Locale;

/**
 * Provides <em>global</em> fact environment for element custom properties.
 *
 */
public class GlobalPropertyFacts {

  private final SpecialistsBroker _broker;
  private final Language _language;
  private final StoreElement _element;
  private final boolean _isWebEnvironment;
  private final boolean _isDefaultsMode;
  private final ContainerType _containerType;

  /**
   * Creates a new fact source for the <code>#global</code> fact owner.
   *
   * @param broker           The <code>SpecialistsBroker</code> of the related project or module to query other services.
   * @param language         The fact's language.
   * @param element          The node the rules are applied on.
   * @param containerType    The type of the container.
   * @param isWebEnvironment Indicates whether the editor is used in a web or GUI environment.
   * @param isDefaultsMode   Indicates whether the editor is used to modify form default data or not.
   */
  public GlobalPropertyFacts(final SpecialistsBroker broker, final Language language, final StoreElement element, final ContainerType containerType, final boolean isWebEnvironment, final boolean isDefaultsMode) {
    _broker = broker;
    _language = language;
    _element = element;
    _isWebEnvironment = isWebEnvironment;
    _isDefaultsMode = isDefaultsMode;
    // A null container type is stored as NONE, so CONTAINERTYPE never fails on it.
    _containerType = containerType == null ? ContainerType.NONE : containerType;
  }


  /**
   * Returns the underlying element instance.
   *
   * @return The underlying element.
   */
  public StoreElement getElement() {
    return _element;
  }

  /**
   * Resolves the given global property for this fact base's values.
   *
   * @param property The property to resolve.
   * @return The global property value.
   */
  public Object getFact(final GlobalProperty property) {

    // Cases that cannot resolve for the current element break out of the switch and end in
    // NoSuchFactException, as do properties not listed here.
    switch (property) {
      case INCLUDED:
        if (_element instanceof Section) {
          // Only sections have a per-language include flag; section templates always count as
          // included.
          return ((Section) _element).isInOutputIncluded(_language);
        } else if (_element instanceof SectionTemplate) {
          return true;
        }
        break;

      case LANG:
        // Requires a non-null language; with no language this throws instead of reporting a
        // missing fact.
        return _language.getAbbreviation();

      case MASTER:
        return _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage().getAbbreviation();

      case TRANSLATED:
        // templates always count as translated
        StoreElement node = _element;
        if (_element instanceof SectionTemplate || _element instanceof PageTemplate) {
          return true;
        } else {
          // For a section the page is looked up two levels up (section, then its body, then the
          // page); if either parent is missing the value is not a Page and the fact is missing.
          if (node instanceof Section) {
            node = _element.getParent();
            if (node != null) {
              node = node.getParent();
            }
          }
          if (node instanceof Page) {
            return ((Page) node).isTranslated(_language);
          }
        }
        break;

      case STORETYPE:
        if (_element != null) {
          return _element.getStore().getType().getName();
        }
        break;

      case ELEMENTTYPE:
        if (_element != null) {
          final Class<? extends StoreElement> defType = StoreElements.findDefinitionType(_element.getClass());
          if (defType == null) {
            throw new IllegalStateException("Unknown element type '" + _element.getClass() + "'.");
          }

          // Media types 0 and 1 get their own names; any other type falls back to the lower-cased
          // definition class name, for example "media".
          if (defType == Media.class) {
            final Media media = Media.class.cast(_element);
            switch (media.getType()) {
              case Media.FILE:
                return "file";
              case Media.PICTURE:
                return "picture";
            }
          }

          // The English locale keeps the lower-casing independent of the default locale, for
          // example "Page" becomes "page".
          return defType.getSimpleName().toLowerCase(Locale.ENGLISH);
        }
        break;

      case CONTAINERTYPE:
        return _containerType.asFact();

      case BODY:
        if (_element instanceof Section) {
          // For a section the parent's name is used as the body name.
          final StoreElement body = _element.getParent();
          if (body != null) {
            return body.getName();
          }
        } else if (_element instanceof SectionTemplate) {
          return "body";
        }
        break;

      case WEB:
        return _isWebEnvironment;

      case PRESET:
        return _isDefaultsMode;

    }

    throw new FactBase.NoSuchFactException("#global", property.name());
  }

}
