/*
 * Represents one language entry of a store element and keeps its display name, language
 * abbreviation and description as attributes of the element. getLanguage resolves the abbreviation
 * to a project language the first time it is asked and caches the result, while the getters and
 * setters for the display name and description read and write the attributes directly.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.Map;

/**
 * Concrete implementation of {@link LanguageInfo}.
 */
public final class LanguageInfoImpl extends BasicStoreElement implements LanguageInfo {

  /**
   * The tag name for this node type.
   */
  public static final String TAG_NAME = "LANG";

  /**
   * The attribute for the display name of this language.
   */
  public static final String ATTRIBUTE_DISPLAY_NAME = "displayname";

  /**
   * The language attribute.
   */
  public static final String ATTRIBUTE_LANGUAGE = "language";

  /**
   * The description attribute.
   */
  public static final String ATTRIBUTE_DESCRIPTION = "description";

  /**
   * Cached result of getLanguage. It stays null when the attribute is missing or no project
   * language matches, so the lookup and its warning repeat on every call in that case.
   */
  private Language _language;

  /**
   * Creates a new language info.
   *
   * @param store                 Reference to the store this element is associated with.
   * @param parent                Parent node.
   * @param convertedAttributeMap Attributes of this element as name-&gt;value pairs.
   */
  public LanguageInfoImpl(final Store store, final StoreElement parent, final Map<String, String> convertedAttributeMap) {
    super(store, parent, convertedAttributeMap);
  }

  @Override
  public String getTagName() {
    return TAG_NAME;
  }

  @Override
  public Language getLanguage() {
    if (_language == null) {
      final String langAbbr = getAttribute(ATTRIBUTE_LANGUAGE);
      if (langAbbr != null) {
        _language = getProject().getLanguage(langAbbr);

        // Fallback when the project lookup by abbreviation gives null: scan the editorial
        // languages for an exact, case-sensitive abbreviation match and take the first one.
        if (_language == null) {
          for (final Language lang : getProject().getEditorialLanguages()) {
            if (lang.getAbbreviation().equals(langAbbr)) {
              _language = lang;
              break;
            }
          }
        }

        if (_language == null) {
          Logging.logWarning("No matching language '" + langAbbr + "' found in project '" + getProject().getId() + "', parent node:" + AccessImplUtil.getElementLogString(getParent()) + '!', LanguageInfoImpl.class);
        }
      }
    }

    return _language;
  }

  /**
   * Does not trigger resolution. It uses the cached language only if getLanguage already found
   * one, and otherwise returns the raw attribute, which may be null.
   */
  public String getLanguageAbbreviation() {
    if (_language != null) {
      return _language.getAbbreviation();
    } else {
      return getAttribute(ATTRIBUTE_LANGUAGE);
    }
  }

  @Override
  public String getDisplayName() {
    return getAttribute(ATTRIBUTE_DISPLAY_NAME);
  }

  @Override
  public void setDisplayName(String displayName) {
    checkAccess(Permission.CAN_CHANGE);

    // Writes only when hasAttributeChanged reports a difference. A null name removes the attribute
    // instead of storing null.
    if (hasAttributeChanged(getDisplayName(), displayName)) {
      if (displayName == null) {
        removeAttribute(ATTRIBUTE_DISPLAY_NAME);
      } else {
        setAttribute(ATTRIBUTE_DISPLAY_NAME, displayName);
      }
    }
  }

  @Override
  public String getDescription() {
    // Unlike getDisplayName, reading the description requires CAN_READ permission.
    checkAccess(Permission.CAN_READ);

    return getAttribute(ATTRIBUTE_DESCRIPTION);
  }

  @Override
  public void setDescription(final String description) {
    checkAccess(Permission.CAN_CHANGE);

    // No change check here, so a non-null description is always written, even when it is
    // unchanged.
    if (description != null) {
      setAttribute(ATTRIBUTE_DESCRIPTION, description);
    } else {
      removeAttribute(ATTRIBUTE_DESCRIPTION);
    }
  }

}
