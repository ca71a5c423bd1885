/*
 * Attribute filter for the content view's sort menu, bound to one entity type and to whether
 * released data is shown. Unsortable simple attributes are never displayed. This entity type's own
 * FS_VALID_FROM and "wf col" attributes follow the release flag in opposite ways. Other attributes
 * are displayed only if they are non-aggregate and are keys or visible. Only sortable simple
 * attributes and the two named columns can be selected.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

public class ContentViewAttributeFilter implements AttributeSelector.AttributeFilter
{
    private final EntityType _entityType;
    private final boolean _release;

    public ContentViewAttributeFilter( final ContentSettingsAgent.ContentSettings settings )
    {
        // Takes the entity type from the settings' template and the release flag from the
        // settings.
        this( settings.getTemplate().getEntityType(), settings.isRelease() );
    }

    public ContentViewAttributeFilter( final EntityType entityType, final boolean release )
    {
        _entityType = entityType;
        _release = release;
    }

    /**
     * The checks run in order: an unsortable simple attribute is hidden even if it is one of the
     * named columns, and the name checks apply only to attributes owned by this entity type. Names
     * are compared case-sensitively.
     */
    public boolean acceptDisplay( final Attribute<?> attribute )
    {
        // don't show simple attributes that can't be sorted
        if ( attribute instanceof SimpleAttribute && !ContentUtil.isSortable( ( SimpleAttribute ) attribute ) )
        {
            return false;
        }

        // accept FS_VALID_FROM only for released data, the workflow column only otherwise
        if ( "FS_VALID_FROM".equals( attribute.getName() ) && _entityType.equals( attribute.getOwner() ) )
        {
            return _release;
        }
        else if ( "wf col".equals( attribute.getName() ) && _entityType.equals( attribute.getOwner() ) )
        {
            return !_release;
        }

        // show only 'real' attributes here
        return !( attribute instanceof AggregateAttribute )
                && ( attribute.isKey() || attribute.isVisible() );
    }

    /**
     * Unlike acceptDisplay, a sortable simple attribute returns true before the name checks run,
     * whatever _release is, so the release flag decides only for named columns that are not
     * sortable simple attributes.
     */
    public boolean acceptSelection( final Attribute<?> attribute )
    {
        if ( attribute instanceof SimpleAttribute && ContentUtil.isSortable( ( SimpleAttribute ) attribute ) )
        {
            return true;
        }
        else if ( "FS_VALID_FROM".equals( attribute.getName() ) && _entityType.equals( attribute.getOwner() ) )
        {
            return _release;
        }
        else if ( "wf col".equals( attribute.getName() ) && _entityType.equals( attribute.getOwner() ) )
        {
            return !_release;
        }
        else
        {
            // Any other attribute, including every composed one, can be shown but not selected.
            return false;
        }
    }
}
