/*
 * Stores one language's label, comment, keywords, visibility and sitemap flag for a folder as
 * attributes of a NODE_LANG_SPEC element. The label and the resolved Language are cached in
 * fields.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.store.access.BasicStoreElement;

import java.util.Map;

/**
 * Language specific data (label, comment, keywords, visibility) of a folder.
 */
public class FolderLangSpecImpl extends BasicStoreElement implements FolderLangSpec {
  static final String TAG_NAME = "NODE_LANG_SPEC";

  static final String ATTRIBUTE_LABEL = "label";
  static final String ATTRIBUTE_COMMENT = "comment";
  static final String ATTRIBUTE_LANGUAGE = "language";
  static final String ATTRIBUTE_KEYWORDS = "keywords";
  static final String ATTRIBUTE_VISIBLE = "visible";
  static final String ATTRIBUTE_INSITEMAP = "insitemap";


  private Language _language;
  private String _label;


  /**
   * Creates a node lang spec
   * @param store SS
   * @param parent the parent
   * @param attributes attributes
   */
  FolderLangSpecImpl(Store store, StoreElement parent, Map<String, String> attributes) {
    super(store, parent, TAG_NAME, attributes);
    // Two attributes are dropped when the element is built; the sitemap flag is read from
    // insitemap instead.
    removeAttribute("showinpagegrp");
    removeAttribute("showinsitemap");
    // Taken straight from the given map and possibly null, in which case getLabel later reads the
    // attribute with "" as its default.
    _label = attributes.get(ATTRIBUTE_LABEL);
  }


  /*
   * Implementation of interface FolderLangSpec
   */

  public String getTagName() {
    return TAG_NAME;
  }

  /**
   * {@inheritDoc}
   */
  public String getLabel() {
    if (_label == null) _label = getAttribute(ATTRIBUTE_LABEL, "");
    return _label;
  }

  /**
   * {@inheritDoc}
   */
  public void setLabel(String value) {
    setAttribute(ATTRIBUTE_LABEL, value, "");
    // Keeps the label cache in step with the attribute so getLabel returns the new value without
    // rereading.
    _label = value;
  }

  /**
   * {@inheritDoc}
   */
  public String getComment() {
    return getAttribute(ATTRIBUTE_COMMENT, "");
  }

  /**
   * {@inheritDoc}
   */
  public void setComment(String comment) {
    setAttribute(ATTRIBUTE_COMMENT, comment, "");
  }

  /**
   * {@inheritDoc}
   */
  public Language getLanguage() {
    // Matches the stored abbreviation against the project's languages. The cache is filled only on
    // a match, so an unknown abbreviation returns null and is rescanned on every call.
    if (_language == null) {
      final String langAbbr = getAttribute(ATTRIBUTE_LANGUAGE);
      for (Language lang : getProject().getLanguages()) {
        if (lang.getAbbreviation().equals(langAbbr)) {
          _language = lang;
          return _language;
        }
      }
    }
    return _language;
  }

  /**
   * {@inheritDoc}
   */
  public String getKeywords() {
    return getAttribute(ATTRIBUTE_KEYWORDS, "");
  }

  /**
   * {@inheritDoc}
   */
  public void setKeywords(String keywords) {
    setAttribute(ATTRIBUTE_KEYWORDS, keywords, "");
  }

  /**
   * {@inheritDoc}
   */
  public boolean isVisible() {
    // An absent attribute counts as visible; only the exact value "1" reads as true.
    return getAttribute(ATTRIBUTE_VISIBLE, "1").equals("1");
  }

  /**
   * {@inheritDoc}
   */
  public void setVisible(boolean value) {
    setAttribute(ATTRIBUTE_VISIBLE, value ? "1" : "0", "1");
  }

  /**
   * {@inheritDoc}
   */
  public boolean getShowInSiteMap() {
    // Follows the same "1" rule as isVisible: an absent insitemap attribute means the folder is
    // shown in the sitemap.
    return getAttribute(ATTRIBUTE_INSITEMAP, "1").equals("1");
  }

  /**
   * {@inheritDoc}
   */
  public void setShowInSiteMap(boolean value) {
    setAttribute(ATTRIBUTE_INSITEMAP, value ? "1" : "0", "1");
  }


  protected void clearCachedAttributes() {
    // Resets only the label cache; the cached Language is kept.
    _label = null;
  }
}
