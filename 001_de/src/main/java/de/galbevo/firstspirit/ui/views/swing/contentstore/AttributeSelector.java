/*
 * Builds a popup menu of table attributes that a user can pick as a sorting criterion, and passes
 * the chosen attribute path to a callback. appendMenuItems first collects single-valued template
 * mappings that have both a form editor and a database attribute, labelled with their form label.
 * It then adds the entity type's other displayable attributes, of which only two names receive
 * localized labels. The menu lists labelled entries sorted by label, then a release or change date
 * item for temporal schemas, then unlabelled entries sorted by name. appendMenuItem turns composed
 * attributes into submenus that are filled on activation, recursing with a copied path chain,
 * while AttributeFilter decides what is shown and what may be chosen.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.ui.common.popup.PopupMenu;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuContainer;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Define simple sorting of tables based on their properties.
 */
public enum AttributeSelector
{; // utility enum without instances


    /**
     * Two separate checks: acceptDisplay decides whether an attribute appears in the menu, and
     * acceptSelection decides whether choosing it reaches the callback, so an entry can be visible
     * but inert.
     */
    public interface AttributeFilter
    {
        boolean acceptDisplay( Attribute<?> attribute );

        boolean acceptSelection( Attribute<?> attribute );
    }

    /**
     * Shared stateless comparator that orders attributes by name, ignoring case; it is used for
     * the unlabelled top-level section and for every submenu.
     */
    private static final AttributeComparator ATTRIBUTE_COMPARATOR = new AttributeComparator();

    private static class AttributeComparator implements Comparator<Attribute<?>>
    {
        public int compare( final Attribute<?> o1, final Attribute<?> o2 )
        {
            return o1.getName().compareToIgnoreCase( o2.getName() );
        }
    }

    /**
     * Create an attribute-sort menu by obtaining the metadata for the attributes of the
     * specified table template and adding them as menu items to the given container.
     *
     * @param popupMenuContainer The menu into which sorting items will be added.
     * @param broker             For getting the internationalized attribute names.
     * @param template           The table mapping the data retrieved by the GOM.
     * @param release            <b>true</b> if the released data is to be displayed.
     * @param callback           Takes the attribute path as its only parameter.
     * @param filter             Restricts the attributes that can be selected.
     */
    public static void appendMenuItems(
            final PopupMenuContainer popupMenuContainer,
            final SpecialistsBroker broker,
            final TableTemplate template,
            final boolean release,
            final UnaryProcedure<String> callback,
            final AttributeFilter filter
    )
    {
        // create sorted list of human-readable column names
        final List<Attribute<?>> attributes = new ArrayList<Attribute<?>>();
        // Only attributes with a key in this map count as labelled and go into the first,
        // label-sorted section; whatever remains in attributes later forms the unlabelled section.
        final Map<Attribute<?>, String> attributeLabels = new HashMap<Attribute<?>, String>();
        // Mapping attributes and form labels are both resolved in the UI's current display
        // language, so labels and columns match.
        final String displayLanguage = broker.requireSpecialist( UIAgent.TYPE ).getDisplayLanguage().getAbbreviation();
        final GomEditorProvider form = template.getGomProvider();

        for ( final TableTemplate.Mapping mapping : template.getMappings() )
        {
            // skip mappings that take many values
            if ( !mapping.takesMany() )
            {
                final GomFormElement formElement = form.findEditor( mapping.getName() );
                final Attribute<?> attribute = mapping.getDBAttribute( displayLanguage );

                // A mapping that lacks a form editor or a database attribute is not added here,
                // but its attribute may still be picked up unlabelled by the entity-type loop
                // below.
                if ( formElement != null && attribute != null )
                {
                    // accept selection in the given filter or display in either case
                    if ( filter == null ||
                            ( attribute instanceof SimpleAttribute && filter.acceptSelection( attribute ) ) ||
                            filter.acceptDisplay( attribute ) )
                    {
                        // Every attribute accepted here gets a map entry, which places it in the
                        // labelled section.
                        attributes.add( attribute );
                        attributeLabels.put( attribute, formElement.label( displayLanguage ) );
                    }
                }
            }
        }

        final LocalizationAgent localizationAgent = broker.requireSpecialist( LocalizationAgent.TYPE );
        final EntityType entityType = template.getEntityType();

        // Adds each displayable entity-type attribute not already taken from a mapping; contains
        // relies on the attributes' equals to detect duplicates.
        for ( final Attribute<?> attribute : entityType.getAttributes() )
        {
            // skip attributes the filter doesn't display
            if ( filter == null || filter.acceptDisplay( attribute ) )
            {
                if ( !attributes.contains( attribute ) )
                {
                    attributes.add( attribute );

                    // The name match ignores case, and only these two names get a label, so every
                    // other attribute added in this loop stays unlabelled.
                    if ( "fs_id".equalsIgnoreCase( attribute.getName() ) )
                    {
                        attributeLabels.put( attribute, localizationAgent.getMessage( "global_Id" ) );
                    }
                    else if ( "wf col".equalsIgnoreCase( attribute.getName() ) )
                    {
                        attributeLabels.put( attribute, localizationAgent.getMessage( "de.galbevo.firstspirit.client_StatusHeading" ) );
                    }
                }
            }
        }

        // Copies the key set so it can be sorted, and the comparator looks labels up in the map;
        // for example, labels "b" and "A" are ordered "A", then "b".
        final List<Attribute<?>> labeledAttributes = new ArrayList<Attribute<?>>( attributeLabels.keySet() );
        Collections.sort( labeledAttributes, new Comparator<Attribute<?>>()
        {
            public int compare( final Attribute<?> o1, final Attribute<?> o2 )
            {
                final String l1 = attributeLabels.get( o1 );
                final String l2 = attributeLabels.get( o2 );

                return l1.compareToIgnoreCase( l2 );
            }
        } );

        for ( final Attribute<?> attribute : labeledAttributes )
        {
            final String displayName = attributeLabels.get( attribute );

            // Each top-level attribute starts with a fresh chain, so its path begins with itself.
            appendMenuItem( popupMenuContainer, attribute, displayName, callback, filter, new ArrayList<Attribute<?>>() );
        }

        // What remains are the unlabelled attributes, since the labelled ones are already in the
        // menu.
        attributes.removeAll( labeledAttributes );

        if ( !attributes.isEmpty() )
        {
            // These are sorted now but added only after the optional date item below.
            Collections.sort( attributes, ATTRIBUTE_COMPARATOR );

            // add separator if there are any unlabeled attributes
            popupMenuContainer.addSeparator();
        }

        // add FS_VALID_FROM menu item for temporal schemas
        final Schema schema = template.getSchema().getOrSchema();
        // The date item needs the FS_VALID_FROM column name from SchemaImpl, so it appears only
        // when the schema is temporal and of that type, followed by its own separator.
        if ( schema.isTemporal() && schema instanceof SchemaImpl )
        {
            final String fsValidFrom = ( ( SchemaImpl ) schema ).getFSVALIDFROM();
            popupMenuContainer.addItem( new ChangedItemModel( release, broker, callback, fsValidFrom ) );
            popupMenuContainer.addSeparator();
        }

        // add the unlabeled attributes
        for ( final Attribute<?> attribute : attributes )
        {
            // A null display name makes the entry show the raw attribute name.
            appendMenuItem( popupMenuContainer, attribute, null, callback, filter, new ArrayList<Attribute<?>>() );
        }
    }

    /**
     * Adds one entry for attribute and appends it to attributeChain, which is therefore mutated;
     * callers pass a new or copied list. The path sent to the callback joins the chain's elements
     * with ".".
     */
    private static void appendMenuItem(
            final PopupMenuContainer popupMenuContainer,
            final Attribute<?> attribute,
            final String displayName,
            final UnaryProcedure<String> callback,
            final AttributeFilter filter,
            final List<Attribute<?>> attributeChain
    )
    {
        // get attribute path
        attributeChain.add( attribute );
        if ( attribute instanceof ComposedAttribute )
        {
            // A raw cast is enough here, because only getTargetType is used from it.
            final ComposedAttribute<?> composedAttribute = ( ComposedAttribute ) attribute;
            popupMenuContainer.addMenu( new PopupMenu.Model()
            {
                public void setTool( final PopupMenu menu )
                {
                    menu.setText( displayName != null ? displayName : attribute.getName() );
                }

                // Entries for the target type are built only when the submenu opens, so nested
                // types are walked on demand; each child gets a copy of the chain so that siblings
                // never share a path.
                public void onActivation( final PopupMenu menu )
                {
                    // create sortable list of target attributes
                    final EntityType entityType = composedAttribute.getTargetType();
                    final List<Attribute<?>> targetAttributes = new ArrayList<Attribute<?>>( entityType.getAttributes() );
                    Collections.sort( targetAttributes, ATTRIBUTE_COMPARATOR );

                    // add filtered target attribute menu items
                    for ( final Attribute<?> targetAttribute : targetAttributes )
                    {
                        // Only display is checked here, and selection is checked when an entry is
                        // chosen.
                        if ( filter == null || filter.acceptDisplay( targetAttribute ) )
                        {
                            appendMenuItem( menu, targetAttribute, null, callback, filter, new ArrayList<Attribute<?>>( attributeChain ) );
                        }
                    }
                }

                // Choosing the composed attribute itself sends its own path; returning false when
                // the filter rejects it skips the callback.
                public boolean onSelection()
                {
                    if ( filter != null && !filter.acceptSelection( attribute ) )
                    {
                        return false;
                    }

                    callback.invoke( StringUtil.implode( attributeChain, "." ) );
                    return true;
                }
            } );
        }
        else
        {
            // just create an item for the current attribute
            popupMenuContainer.addItem( new PopupMenuItem.Model()
            {
                public void setTool( final PopupMenuItem item )
                {
                    item.setText( displayName != null ? displayName : attribute.getName() );
                }

                public void onSelection()
                {
                    // A rejected attribute is still listed, but choosing it does nothing.
                    if ( filter == null || filter.acceptSelection( attribute ) )
                    {
                        final String attributePath = StringUtil.implode( attributeChain, "." );
                        callback.invoke( attributePath );
                    }
                }
            } );
        }
    }

    /**
     * Menu item model selecting the release or change date as sorting criterion.
     */
    private static class ChangedItemModel implements PopupMenuItem.Model
    {

        /**
         * Chooses between the release date and change date label, and is also sent with the
         * tracking hit.
         */
        private final boolean _release;
        private final SpecialistsBroker _broker;
        private final LocalizationAgent _localizationAgent;
        private final UnaryProcedure<String> _callback;
        private final String _fsValidFrom;

        ChangedItemModel( final boolean release, final SpecialistsBroker broker, final UnaryProcedure<String> callback, final String fsValidFrom )
        {
            _release = release;
            _broker = broker;
            // Resolved once here and reused by every setTool call.
            _localizationAgent = _broker.requireSpecialist( LocalizationAgent.TYPE );
            _callback = callback;
            _fsValidFrom = fsValidFrom;
        }

        public void setTool( final PopupMenuItem item )
        {
            if ( _release )
            {
                item.setText( _localizationAgent.getMessage( "fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_releaseDate" ) );
            }
            else
            {
                item.setText( _localizationAgent.getMessage( "fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_changeDate" ) );
            }
        }

        public void onSelection()
        {
            // Records the usage hit before handing the FS_VALID_FROM column name to the callback,
            // which is the same value whichever label is shown.
            TrackingUtil.track( _broker, UsageTrackingPoint.SA_CS_SORTING_CRITERION_CHANGED_ITEM, HitCategory.SA, String.valueOf( _release ) );
            _callback.invoke( _fsValidFrom );
        }
    }
}
