/*
 * Base for table cell renderers and editors that map a cell value to an IDProvider, either through
 * the supplied function or by a plain cast. A sticky lookup, made when a cell starts editing,
 * caches the element and value so action handlers can read them later through getElement().
 * stopCellEditing clears that cache.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.access.store.IDProvider;

public abstract class ElementRenderer extends HoverRenderer {
  // MISC
  private IDProvider _element;

  // CONTENT
  private Object _value;

  private final UnaryFunction<IDProvider, Object> _elementProvider;

  public ElementRenderer(UnaryFunction<IDProvider, Object> elementProvider) {
    _elementProvider = elementProvider;
  }

  protected IDProvider getElement(Object value, boolean sticky) {
    // The cache matches only the same value instance, so an equal but distinct object is resolved
    // again.
    if (_value != null && _value == value && _element != null) {
      return _element;
    }

    final IDProvider element;
    if (_elementProvider != null) {
      element = _elementProvider.invoke(value);
    } else {
      element = (value instanceof IDProvider) ? (IDProvider) value : null;
    }

    // Only sticky lookups store their result, and a null result never replaces an earlier cached
    // element.
    if (element != null && sticky) {
      _element = element;
      _value = value;
    }

    return element;
  }

  public IDProvider getElement() {
    return _element;
  }

  public Object getValue() {
    return _value;
  }

  @Override
  public boolean stopCellEditing() {
    _element = null;
    _value = null;
    return super.stopCellEditing();
  }
}
