/*
 * Builds the properties sheet for an EntityCell from two roots: a read-only table-name row and a
 * section with one read-only row per column, showing the column's type name. Popup menus add
 * schema actions looked up through the broker's SchemaActionAgent. The name row offers renaming
 * the table and adding a column. Visible column rows offer rename, remove (for simple attributes
 * only) and properties. The column rows are built on the first request, sorted and filtered like
 * the renderer's list, and then reused by that section object.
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
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class EntityCellPropertyModel extends AbstractSubjectBasedPropertiesModel<EntityCell>
{
  public EntityCellPropertyModel( final SpecialistsBroker broker )
  {
    super( broker, true );
  }

  /**
   * The subject is the cell this model describes, and its user object is the table shown in every
   * row.
   */
  private EntityType getTable()
  {
    return getSubject().getUserObject();
  }

  @Override
  protected List<? extends PropertiesModel.Node> createRoots()
  {
    // Root order sets the sheet order: the name row first, then the columns section.
    return ( Arrays.asList( new PropertiesModel.Node[]{ new NameText(), new ColumnsSection() } ) );
  }

  private class NameText implements PropertiesModel.Text, PopupItemAppender
  {
    @Override
    public int getPreferredHeight()
    {
      return 1;
    }

    @Override
    public String getText()
    {
      return getTable().getName();
    }

    /**
     * Ignored; the row reports itself as not editable, so the name is changed only through the
     * rename action in its popup.
     */
    @Override
    public void setText( final String text )
    {
      // nothing
    }

    @Override
    public void visit( final PropertiesNodeVisitor visitor )
    {
      visitor.visit( this );
    }

    @Override
    public String getLabel()
    {
      return _localizationAgent.getMessage( "de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.name" );
    }

    @Override
    public boolean isEditable()
    {
      return false;
    }

    @Override
    public void setEditable( final boolean editable )
    {
      // nothing
    }

    @Override
    public void append( final JPopupMenu popup, final boolean editSelection )
    {
      addMenuItem( popup, EditAction.RENAME_TABLE );
      addMenuItem( popup, EditAction.NEW_COLUMN );
    }
  }

  /**
   * The action comes from the SchemaActionAgent for the given edit action; when the action has a
   * menu icon, it is drawn over the shared popup background icon.
   */
  private void addMenuItem( final JPopupMenu menu, final EditAction editAction )
  {
    Action action = _broker.requireSpecialist( SchemaActionAgent.TYPE ).get( editAction );
    JMenuItem menuItem = menu.add( action );
    ImageIcon icon = editAction.menuIcon();
    if ( icon != null )
    {
      menuItem.setIcon( new OverlayIcon( IconLibrary.popupMenuIconBackground, icon ) );
    }
    menuItem.setContentAreaFilled( false );
  }

  private class AttributeText implements PropertiesModel.Text, PopupItemAppender, AttributeContainer
  {
    private final Attribute<?> _attribute;

    public AttributeText( final Attribute<?> attribute )
    {
      _attribute = attribute;
    }

    @Override
    public Attribute<?> getAttribute()
    {
      return _attribute;
    }

    @Override
    public String getLabel()
    {
      return _attribute.getName();
    }

    @Override
    public String getText()
    {
      // The row shows the column's type display name, while getLabel provides the column name.
      return Attributes.getTypeDisplayName( _attribute );
    }

    @Override
    public void setText( final String text )
    {
      // nothing
    }

    @Override
    public int getPreferredHeight()
    {
      return 0;
    }

    @Override
    public void visit( final PropertiesNodeVisitor visitor )
    {
      visitor.visit( this );
    }

    @Override
    public boolean isEditable()
    {
      return false;
    }

    @Override
    public void setEditable( final boolean editable )
    {

    }

    @Override
    public void append( final JPopupMenu popup, final boolean editSelection )
    {
      // Hidden columns get no popup entries at all.
      if ( _attribute.isVisible() )
      {
        addMenuItem( popup, EditAction.RENAME_COLUMN );
        // Removal is offered only for SimpleAttribute columns; other visible columns can still be
        // renamed and edited.
        if ( _attribute instanceof SimpleAttribute )
        {
          addMenuItem( popup, EditAction.REMOVE_COLUMN );
        }
        popup.addSeparator();
        addMenuItem( popup, EditAction.COLUMN_PROPERTIES );
      }
    }
  }

  private class ColumnsSection implements PropertiesModel.Section
  {
    @Override
    public PropertiesModel.Section.Style getPreferredStyle()
    {
      return PropertiesModel.Section.Style.SHEET;
    }

    private List<AttributeText> _attributes;

    @Override
    public List<? extends PropertiesModel.Node> getChildren()
    {
      // Built on the first call and cached in this section object, so attribute changes made later
      // are not shown until a new section is created.
      if ( _attributes == null )
      {
        // The attributes are copied before sorting so that the table's own list keeps its order.
        List<? extends Attribute<?>> attributes = new ArrayList<>( getTable().getAttributes() );
        Collections.sort( attributes, new EntityCellAttributeComparator() );
        boolean usableAttributesOnly = getSubject().getSchemaSettings().showsUsableAttributesOnly();
        _attributes = new ArrayList<>();
        for ( Attribute<?> attribute : attributes )
        {
          // Uses the same rule as the renderer: when only usable attributes are shown, invisible
          // ones are left out.
          if ( usableAttributesOnly && ! attribute.isVisible() )
          {
            continue;
          }
          _attributes.add( new AttributeText( attribute ) );
        }
      }
      return _attributes;
    }

    @Override
    public void visit( final PropertiesNodeVisitor visitor )
    {
      visitor.visit( this );
    }

    @Override
    public String getLabel()
    {
      return _localizationAgent.getMessage( "fs-resource.gui.ui.views.schema.TableProperty_columnsSection" );
    }

    @Override
    public boolean isEditable()
    {
      return false;
    }

    @Override
    public void setEditable(boolean editable)
    {

    }
  }
}
