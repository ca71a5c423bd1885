/*
 * Holds a named select parameter with a default value and a list of label/value items; the nested
 * SelectItemImpl is the item type that Parameter.Factory.createSelectItem returns.
 */
package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation for {@link ParameterSelect}.
 */
@GwtCompatible
public class ParameterSelectImpl implements ParameterSelect {

  private static final long serialVersionUID = 1L;

  private String _name;
  private ArrayList<SelectItem> _items;
  private String _defaultValue;

  @HideJavaDoc
  private ParameterSelectImpl() {
  }

  /**
   * Items are copied into a new list, so later changes to the caller's list are not seen here; a
   * null list yields an empty item list.
   */
  public ParameterSelectImpl(final String name, final List<SelectItem> items, final String defaultValue) {
    _name = name;
    _items = new ArrayList<SelectItem>();
    if (items != null) {
      _items.addAll(items);
    }
    _defaultValue = defaultValue;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getDefaultValue() {
    return _defaultValue;
  }

  /**
   * Each call returns a fresh copy, so callers may modify the result without changing the stored
   * items.
   */
  @Override
  public List<SelectItem> getItems() {
    return new ArrayList<SelectItem>(_items);
  }


  /**
   * Package-private, so code outside this package obtains items through
   * Parameter.Factory.createSelectItem.
   */
  static class SelectItemImpl implements SelectItem {

    private static final long serialVersionUID = 1L;

    private String _label;
    private String _value;

    @HideJavaDoc
    protected SelectItemImpl() {
    }

    SelectItemImpl(final String label, final String value) {
      _label = label;
      _value = value;
    }

    @Override
    public String getLabel() {
      return _label;
    }

    @Override
    public String getValue() {
      return _value;
    }

  }

}
