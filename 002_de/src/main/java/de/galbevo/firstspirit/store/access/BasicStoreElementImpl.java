/*
 * Concrete basic element that holds its own tag name and changeable text content. The
 * package-private constructor also sets the initial text, while the public one leaves it null,
 * which the writer treats as having no text.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.Map;

/**
 * StoreElementImplementation of type {@link BasicStoreElement}.
 *
 */
public final class BasicStoreElementImpl extends BasicStoreElement {
  /**
   * the text content of this element
   */
  private String _textContent;

  /** the tag name of this element */
  private final String _tagName;

  BasicStoreElementImpl(Store store, StoreElement parent, String tagName, Map<String, String> attributes, String textContent) {
    super(store, parent, attributes);
    _tagName = tagName;
    _textContent = textContent;
  }

  /**
   * The text stays null here, so without children the element is written as a self-closing tag.
   */
  public BasicStoreElementImpl(Store store, StoreElement parent, String tagName, Map<String, String> attributes) {
    super(store, parent, attributes);
    _tagName = tagName;
  }

  @Override
  public String getTagName() {
    return _tagName;
  }

  @Override
  public String getTextContent() {
    return _textContent;
  }

  @Override
  public void setTextContent(String textContent) {
    _textContent = textContent;
  }
}
