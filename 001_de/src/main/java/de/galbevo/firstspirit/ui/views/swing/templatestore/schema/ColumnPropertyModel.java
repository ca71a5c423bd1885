/*
 * Builds a read-only list of property rows for one simple attribute, shown in the column
 * properties view. createRoots returns table, name, type, an optional length row and an
 * allow-empty toggle, in that order. Each row is an inner ViewOnlyNode that reads the current
 * subject whenever it is asked, so it always reflects the attribute as it is. None of the rows'
 * setters has any effect. Labels come from the localization agent.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesNodeVisitor;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.LinkedList;
import java.util.List;

/**
 * Provides the root entries for the column properties view.
 */
public class ColumnPropertyModel extends AbstractSubjectBasedPropertiesModel<SimpleAttribute<?>> {
  protected ColumnPropertyModel(final SpecialistsBroker broker) {
    super(broker, false);
  }

  private SimpleAttribute<?> getAttribute() {
    return getSubject();
  }

  @Override
  protected List<? extends PropertiesModel.Node> createRoots() {
    final LinkedList<PropertiesModel.Node> nodes = new LinkedList<PropertiesModel.Node>();
    nodes.add(new TableText());
    nodes.add(new NameText());
    nodes.add(new TypeText());

    // The length row appears only when the Java type maps to the string or XML type code. Such an
    // attribute gets five rows; any other type gets four.
    final Class<?> type = getAttribute().getType();
    final Column.TypeCode typeCode = Conversion.mapJavaClassToTypeCode(type);
    if (typeCode == Column.TypeCode.TYPE_STRING || typeCode == Column.TypeCode.TYPE_XML) {
      nodes.add(new LengthText());
    }

    nodes.add(new AllowEmptyToggle());
    return nodes;
  }

  private String getLabelNoMnemonic(final String key) {
    // Removes every '&' mnemonic marker, so a message such as "Col&umn name" is shown as "Column
    // name".
    return _localizationAgent.getMessage(key).replace("&", "");
  }

  private class NameText extends ViewOnlyNode implements PropertiesModel.Text {

    @Override
    public String getLabel() {
      return getLabelNoMnemonic("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.colname");
    }

    @Override
    public int getPreferredHeight() {
      // Each text row asks for a single line of height.
      return 1;
    }

    @Override
    public String getText() {
      return getAttribute().getName();
    }

    @Override
    public void setText(final String text) {
    }

    @Override
    public void visit(PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }

  private class TableText extends ViewOnlyNode implements PropertiesModel.Text {

    @Override
    public String getLabel() {
      // Unlike the other rows, this label is used as returned, so any '&' in it stays visible.
      return _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.name");
    }

    @Override
    public int getPreferredHeight() {
      return 1;
    }

    @Override
    public String getText() {
      // Shows the name of the entity type that owns the attribute.
      return getAttribute().getOwner().getName();
    }

    @Override
    public void setText(final String text) {
    }

    @Override
    public void visit(PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }

  private class TypeText extends ViewOnlyNode implements PropertiesModel.Text {

    @Override
    public String getLabel() {
      return getLabelNoMnemonic("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.type");
    }

    @Override
    public int getPreferredHeight() {
      return 1;
    }

    @Override
    public String getText() {
      // Uses the unqualified class name, for example java.lang.Integer is shown as "Integer".
      return getAttribute().getType().getSimpleName();
    }

    @Override
    public void setText(final String text) {
    }

    @Override
    public void visit(PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }

  private class LengthText extends ViewOnlyNode implements PropertiesModel.Text {

    @Override
    public String getLabel() {
      return getLabelNoMnemonic("fs-resource.gui.ui.views.schema.NewColumnDialog_length");
    }

    @Override
    public int getPreferredHeight() {
      return 1;
    }

    @Override
    public String getText() {
      // The size is turned into its decimal text, so 255 is shown as "255".
      return String.valueOf(getAttribute().getSize());
    }

    @Override
    public void setText(final String text) {
    }

    @Override
    public void visit(PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }

  private class AllowEmptyToggle extends ViewOnlyNode implements PropertiesModel.Toggle {

    @Override
    public String getLabel() {
      return getLabelNoMnemonic("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.nullable");
    }

    @Override
    public boolean isSelected() {
      // The toggle is the inverse of "required": a required attribute shows as unchecked, and an
      // optional one as checked.
      return !getAttribute().isRequired();
    }

    @Override
    public void setSelected(final boolean selected) {
    }

    @Override
    public List<? extends PropertiesModel.Node> getChildren() {
      // A null result marks this toggle as having no nested rows.
      return null;
    }

    @Override
    public void visit(PropertiesNodeVisitor visitor) {
      visitor.visit(this);
    }
  }
}
