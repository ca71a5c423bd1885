/*
 * Combo box model that lists an entity type's visible simple attributes and tracks one selected
 * attribute. The list is built on first access and then cached, so later changes to the entity
 * type are not reflected. The selection is stored separately and is not checked against the list.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

class AttributeModel extends AbstractListModel implements ComboBoxModel {

  private static final long serialVersionUID = 1L;

  private final EntityType _entityType;
  private Attribute<?> _selection;

  private List<Attribute<?>> _data;

  public AttributeModel(EntityType entityType) {
    _entityType = entityType;
  }

  @Override
  public int getSize() {
    return getData().size();
  }

  @Override
  public Object getElementAt(int index) {
    return getData().get(index);
  }

  @Override
  public void setSelectedItem(Object selection) {
    _selection = (Attribute<?>) selection;
    // Passing -1 for both indexes signals a selection change rather than a change to the list. A
    // non-Attribute argument fails on the cast above, while null clears the selection.
    fireContentsChanged(this, -1, -1);
  }

  @Override
  public Attribute<?> getSelectedItem() {
    return _selection;
  }

  public List<Attribute<?>> getData() {
    // Lazy creation means size and element queries both see one fixed snapshot.
    if (_data == null) {
      _data = createData();
    }
    return _data;
  }

  private List<Attribute<?>> createData() {
    List<Attribute<?>> data = new ArrayList<Attribute<?>>();
    for (Attribute<?> attribute : _entityType.getAttributes()) {
      // Hidden attributes and non-simple attributes (for example relation-type attributes) are
      // dropped, so indexes here do not match getAttributes().
      if (attribute.isVisible() && attribute instanceof SimpleAttribute) {
        data.add(attribute);
      }
    }
    return data;
  }
}
