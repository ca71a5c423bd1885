/*
 * Represents a template body node whose state lives in string attributes: a hidden flag stored as
 * "1", an optional name that overrides the inherited name, and an optional numeric template id.
 * Per-language info nodes are kept as LanguageInfoImpl children and are created on first request,
 * after the language has been checked against the project. Equality and hash code both rest on the
 * resolved name and the parent, so they stay consistent with each other.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.store.access.BasicStoreElement;
import de.galbevo.firstspirit.store.access.LanguageInfoImpl;

import java.util.HashMap;
import java.util.Map;

public class TemplateBodyImpl extends BasicStoreElement implements TemplateBody {

  public static final String TAG_NAME = "TEMPLATEBODY";

  private static final Class<?> LOGGER = TemplateBodyImpl.class;

  static final String ATTRIBUTE_HIDDEN = "hidden";
  static final String ATTRIBUTE_NAME = "name";
  static final String ATTRIBUTE_TEMPLATE_ID = "templateid";

  public TemplateBodyImpl(Store store, StoreElement parent,
    Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  @Override
  public String getTagName() {
    return TemplateBodyImpl.TAG_NAME;
  }

  // --------------
  // getter setter
  // --------------

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isHidden() {
    // Only the exact string "1" counts as hidden; a missing attribute or any other value reads as
    // false.
    return "1".equals(getAttribute(ATTRIBUTE_HIDDEN));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHidden(boolean hidden) {
    if (hidden) {
      setAttribute(ATTRIBUTE_HIDDEN, "1");
    } else {
      // Clearing removes the attribute instead of writing "0", so a body that is not hidden
      // carries no hidden attribute at all.
      removeAttribute(ATTRIBUTE_HIDDEN);
    }
  }

  @Override
  public String getName() {
    String name = getAttribute(ATTRIBUTE_NAME);
    if (name != null) {
      return name;
    }
    // Falls back to the inherited name when no name attribute is set.
    return super.getName();
  }

  @Override
  public void setName(String name) {
    setAttribute(ATTRIBUTE_NAME, name);
  }

  public boolean hasTemplateId() {
    return hasAttribute(ATTRIBUTE_TEMPLATE_ID);
  }

  public long getTemplateId() {
    String templateId = getAttribute(ATTRIBUTE_TEMPLATE_ID);
    if (templateId != null) {
      // Long.parseLong throws NumberFormatException if the stored attribute is not a decimal long.
      return Long.parseLong(templateId);
    } else {
      // -1 means no template id here, the same value setTemplateId uses to remove the attribute.
      return -1;
    }
  }

  public void setTemplateId(long templateId) {
    // Example: setTemplateId(7) stores "7" and getTemplateId then returns 7; setTemplateId(-1)
    // removes the attribute, so hasTemplateId then returns false.
    if (templateId != -1) {
      setAttribute(ATTRIBUTE_TEMPLATE_ID, String.valueOf(templateId));
    } else {
      removeAttribute(ATTRIBUTE_TEMPLATE_ID);
    }
  }

  @Override
  public LanguageInfo getLanguageInfo(Language language) {
    // Reuses an existing child whose language abbreviation matches, so repeated calls for one
    // language return the same node.
    for (LanguageInfoImpl langInfo : getChildren(LanguageInfoImpl.class, false)) {
      if (language.getAbbreviation().equals(langInfo.getLanguageAbbreviation())) {
        return langInfo;
      }
    }
    boolean langValid = false;
    // A node may only be created for an editorial language or, with a debug log carrying a stack
    // trace, for another project language; any other language throws IllegalArgumentException.
    if (getProject().getEditorialLanguages().contains(language)) {
      langValid = true;
    } else if (getProject().getLanguages().contains(language)) {
      langValid = true;
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("create language info node with language '" + language
          + "' which is no editorial language", new Exception(), LOGGER);
      }
    }
    if (!langValid) {
      throw new IllegalArgumentException("language '" + language + "' invalid for project '" + getProject().getName() + '\'');
    }
    // Creating and appending the child runs under privileged access, and the finally block returns
    // that access even when construction or appendChild throws.
    requestPrivilegedAccess();
    try {
      Map<String, String> attributes = new HashMap<>();
      attributes.put("language",
        language.getAbbreviation());
      LanguageInfoImpl result = new LanguageInfoImpl(getStore(), this,
        attributes);
      appendChild(result);
      return result;
    } finally {
      returnPrivilegedAccess();
    }
  }

  @Override
  public int hashCode() {
    // Combines the same name and parent that equals compares, using a fixed constant in place of
    // the hash of a missing parent.
    return getName().hashCode() ^ (getParent() != null ? getParent().hashCode() : 0x2a);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TemplateBodyImpl) {
      final TemplateBodyImpl body = (TemplateBodyImpl) obj;
      return getName().equals(body.getName()) && Objects.equal(getParent(), body.getParent());
    }
    return false;
  }
}
