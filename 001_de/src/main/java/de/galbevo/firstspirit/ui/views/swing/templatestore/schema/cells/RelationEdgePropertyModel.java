/*
 * Builds the read-only properties tree for a RelationEdge: a cardinality text, an
 * aggregate-by-value toggle that is left out for many-to-many relations, then source and target
 * sections each holding a table name and a column name. Every node extends ViewOnlyNode, and its
 * setters do nothing. The root nodes read the attribute through getAttribute() from the current
 * subject each time they are asked, while TableText and ColumnText keep the entity type or
 * attribute they were built with. A column node can add a rename-foreign-key item to its popup
 * menu through addMenuItem, which fetches the action from SchemaActionAgent.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.or.util.Attributes;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesNodeVisitor;
import de.galbevo.firstspirit.ui.properties.swing.sheet.PopupItemAppender;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.AttributeContainer;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.EditAction;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.SchemaActionAgent;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * PropertiesModel for RelationEdges
 */
public class RelationEdgePropertyModel extends AbstractSubjectBasedPropertiesModel<RelationEdge> {

	public RelationEdgePropertyModel(final SpecialistsBroker broker) {
		super(broker, true);
	}

	/**
	 * @return the attribute
	 */
	public ComposedAttribute<?> getAttribute() {
		// Requires a subject; the attribute is the edge's user object.
		return getSubject().getUserObject();
	}

	@Override
	protected List<? extends Node> createRoots() {
		// Roots appear in the order added: cardinality, optional toggle, source, target.
		final List<Node> roots = new LinkedList<Node>();

		roots.add(new CardinalityText());
		// Many-to-many relations get no aggregation toggle, matching RelationEdge.update, which
		// never treats them as cascading.
		if (Attributes.getCardinality(getAttribute()) != ComposedAttribute.Relation.MANY2MANY) {
			roots.add(new AggregatingToggle());
		}
		roots.add(new SourceSection());
		roots.add(new TargetSection());

		return roots;
	}

	/**
	 * Additional to the eventHandler an MenuItem has to be created for the ColumnText-popupMenu
	 *
	 * @param popupMenu to add the item
	 * @param action    the action of the item
	 */
	private void addMenuItem(final JPopupMenu popupMenu, final EditAction action) {
		// The Swing Action comes from SchemaActionAgent keyed by the EditAction; its menu icon, if
		// any, is laid over the shared popup background.
		final Action actionListener = _broker.requireSpecialist(SchemaActionAgent.TYPE).get(action);
		final JMenuItem item = popupMenu.add(actionListener);

		final ImageIcon menuIcon = action.menuIcon();
		if (menuIcon != null) {
			item.setIcon(new OverlayIcon(IconLibrary.popupMenuIconBackground, menuIcon));
		}
		item.setContentAreaFilled(false);
	}

	/**
	 * Represents the cardinality of the relation
	 */
	private class CardinalityText extends ViewOnlyNode implements Text {

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.cardinality.title");
		}

		@Override
		public int getPreferredHeight() {
			return 1;
		}

		@Override
		public String getText() {
			// Each call recomputes the cardinality from the current subject; a null result throws
			// NullPointerException at the switch, and any value without a case reaches the
			// IllegalStateException.
			final ComposedAttribute.Relation cardinality = Attributes.getCardinality(getAttribute());
			switch (cardinality) {
				case ONE2ONE:
					return _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.cardinality.1to1");
				case ONE2MANY:
					return _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.cardinality.1toN");
				case MANY2MANY:
					return _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.cardinality.MtoN");
			}
			throw new IllegalStateException("Unknown cardinality '" + cardinality + "'.");
		}

		@Override
		public void setText(final String text) {
		}

		@Override
		public void visit(final PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Represents the unique aggregate-by-value property
	 */
	private class AggregatingToggle extends ViewOnlyNode implements Toggle {

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.fkey.opts" +
					".use_casc_del");
		}

		@Override
		public boolean isSelected() {
			// Shows the attribute's current flag; setSelected ignores input, so the toggle cannot
			// change it.
			return getAttribute().isAggregateByValue();
		}

		@Override
		public void setSelected(final boolean selected) {
		}

		@Override
		public List<? extends Node> getChildren() {
			return null;
		}

		@Override
		public void visit(final PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Represents the connection-section
	 */
	private class SourceSection extends ViewOnlyNode implements Section {

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_source");
		}

		@Override
		public Section.Style getPreferredStyle() {
			return PropertiesModel.Section.Style.SHEET;
		}

		@Override
		public List<? extends Node> getChildren() {
			// The source side pairs the owning type with the edge's own attribute; new child nodes
			// are built on each call.
			final TableText tableText = new TableText(getAttribute().getOwner());
			final ColumnText columnText = new ColumnText(getAttribute());
			return Arrays.asList(tableText, columnText);
		}

		@Override
		public void visit(final PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Represents the connection-section
	 */
	private class TargetSection extends ViewOnlyNode implements Section {

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_target");
		}

		@Override
		public Section.Style getPreferredStyle() {
			return PropertiesModel.Section.Style.SHEET;
		}

		@Override
		public List<? extends Node> getChildren() {
			// The target side pairs the target type with the opposed attribute, which can be null
			// and is then shown through ColumnText's no-key message.
			final TableText tableText = new TableText(getAttribute().getTargetType());
			final ColumnText columnText = new ColumnText(getAttribute().getOpposedAttribute());
			return Arrays.asList(tableText, columnText);
		}

		@Override
		public void visit(final PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Represents the tablename-label
	 */
	private class TableText extends ViewOnlyNode implements Text {
		/**
		 * Must be non-null, because getText dereferences it.
		 */
		private EntityType _entityType;

		private TableText(final EntityType entityType) {
			_entityType = entityType;
		}

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor" +
					".create_table.name");
		}

		@Override
		public int getPreferredHeight() {
			return 1;
		}

		@Override
		public String getText() {
			return _entityType.getName();
		}

		@Override
		public void setText(final String text) {
		}

		@Override
		public void visit(final PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Represents the columnname-label
	 */
	private class ColumnText extends ViewOnlyNode implements Text, PopupItemAppender, AttributeContainer {
		/**
		 * Null for a target column whose relation has no opposed attribute.
		 */
		private ComposedAttribute<?> _attribute;

		private ColumnText(final ComposedAttribute<?> attribute) {
			_attribute = attribute;
		}

		@Override
		public Attribute<?> getAttribute() {
			return _attribute;
		}

		@Override
		public String getLabel() {
			return _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_columnName");
		}

		@Override
		public int getPreferredHeight() {
			return 1;
		}

		@Override
		public String getText() {
			// With no attribute, a localized no-key message replaces the name.
			if (_attribute == null)
				return _localizationAgent.getMessage("fs-resource.gui.ui.views.schema.ForeignKeyProperty_noKey");
			return _attribute.getName();
		}

		@Override
		public void setText(final String text) {
		}

		@Override
		public void visit(final PropertiesNodeVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public void append(final JPopupMenu popupMenu, final boolean editable) {
			// A target-side column without an opposed attribute gets no item. Hidden attributes
			// get no rename item, and the editable flag is not consulted.
			if (_attribute != null && _attribute.isVisible())
				addMenuItem(popupMenu, EditAction.RENAME_FOREIGN_KEY);
		}
	}
}
