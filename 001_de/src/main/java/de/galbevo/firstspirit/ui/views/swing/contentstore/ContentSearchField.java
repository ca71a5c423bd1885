/*
 * Search text field with a search icon painted in its right border; a click that falls within the
 * right inset calls the enhanced-search handler with this field. apply loads the content settings
 * and underlines the text when there is no filter name or the filter is not simple. It also marks
 * non-simple filter text to be cleared on the next focus. Any edit removes the underline, and
 * focus selects all text. The underline is applied in the overridden setFont, which setUnderlined
 * calls again with the current font.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field which shows a search icon opening the enhanced search.
 */
public class ContentSearchField extends FsTextField
{
    private final LocalizationAgent _localizationAgent;
    private final UnaryProcedure<Component> _enhancedSearchHandler;

    /**
     * Read by setFont, so a change takes effect only through a setFont call, which setUnderlined
     * makes.
     */
    private boolean _underlined;
    /**
     * Set by apply for non-simple filters so that the shown filter name is cleared once, when the
     * user next focuses the field.
     */
    private boolean _clearOnFocus;

    public ContentSearchField( final LocalizationAgent localizationAgent, final UnaryProcedure<Component> enhancedSearchHandler )
    {
        super( false );
        _localizationAgent = localizationAgent;
        _enhancedSearchHandler = enhancedSearchHandler;

        // The extra border reserves room for the icon and paints it, and isOverSearchIcon relies
        // on the right inset this produces.
        setBorder( BorderFactory.createCompoundBorder( getBorder(), new SearchFieldBorder() ) );
        setColumns( 30 );
        // Allows the field to shrink to 50 pixels wide despite the 30 columns, keeping the default
        // height.
        setMinimumSize( new Dimension( 50, getMinimumSize().height ) );
        addMouseListener( new EnhancedSearchListener() );
        addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusGained( final FocusEvent e )
            {
                if ( _clearOnFocus )
                {
                    _clearOnFocus = false;
                    // The flag is reset first, so a later focus keeps whatever the user typed.
                    ContentSearchField.this.setText( "" );
                }
            }
        } );

        setPlaceholder( localizationAgent.getMessage( "de.galbevo.firstspirit.ss.content.noQuery" ) );

        // turn tooltip on
        setToolTipText( "" );

        // make text font less emphasized when modified
        getDocument().addDocumentListener( new ModificationListener() );
        // Selecting all text on focus lets typing replace the current filter at once.
        addFocusListener( new FieldFocusListener() );
    }

    void apply( final ContentSettingsAgent.ContentSettings settings )
    {
        final String searchFilterDisplayName = settings.getSearchFilterDisplayName();
        // A null display name gives an empty field, which shows the placeholder instead.
        setText( searchFilterDisplayName != null ? searchFilterDisplayName : "" );
        // This must follow setText, because the text change fires ModificationListener, which
        // clears the underline.
        setUnderlined( searchFilterDisplayName == null || !settings.isSimpleSearchFilter() );
        _clearOnFocus = !settings.isSimpleSearchFilter();
    }

    public void setUnderlined( final boolean underlined )
    {
        // Skips the font refresh when the value is unchanged.
        if ( _underlined != underlined )
        {
            _underlined = underlined;
            setFont( getFont() );
        }
    }

    @Override
    public void setFont( final Font font )
    {
        Font effectiveFont = font;
        // The attribute map is changed in place; put returns the previous UNDERLINE value, so the
        // font is derived again only when that value differs.
        final Map<TextAttribute, Object> map = ( Map<TextAttribute, Object> ) effectiveFont.getAttributes();

        // special underline handling
        final Integer value = _underlined ? TextAttribute.UNDERLINE_ON.intValue() : -1;
        // changed is also true when the font had no UNDERLINE entry before, because equals(null)
        // is false.
        final boolean changed = !value.equals( map.put( TextAttribute.UNDERLINE, value ) );

        if ( changed )
        {
            effectiveFont = effectiveFont.deriveFont( map );
        }
        super.setFont( effectiveFont );
    }

    @Override
    public String getToolTipText( final MouseEvent e )
    {
        // Returning null outside the icon area shows no tooltip there.
        if ( isOverSearchIcon( e ) )
        {
            return _localizationAgent.getMessage( "de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.extended" );
        }
        else
        {
            return null;
        }
    }

    private static boolean isOverSearchIcon( final MouseEvent e )
    {
        final Component component = e.getComponent();
        // The whole right inset, which includes the search border's icon width plus 3 pixels,
        // counts as the icon area; Swing components are Containers, so the cast holds.
        return e.getX() >= component.getWidth() - ( ( Container ) component ).getInsets().right;
    }

    private static class SearchFieldBorder extends EmptyBorder
    {
        // small search icon
        private static final ImageIcon SEARCH_ICON = IconLibrary.searchTiny;

        SearchFieldBorder()
        {
            // The right inset is the icon width plus 3 pixels; paintBorder draws the icon 2 pixels
            // from the edge, which leaves 1 pixel on its left.
            super( 0, 0, 0, SEARCH_ICON.getIconWidth() + 3 );
        }

        @findbugs.SuppressWarnings( "BC_UNCONFIRMED_CAST" )
        @Override
        public void paintBorder( final Component c, final Graphics g, final int x, final int y, final int width, final int height )
        {
            final Graphics2D g2 = ( Graphics2D ) g;
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            final int searchX = x + width - SEARCH_ICON.getIconWidth() - 2;
            // Centres the icon vertically, for example at y + 4 for a height of 24 and an icon
            // height of 16.
            final int searchY = y + ( height - SEARCH_ICON.getIconHeight() ) / 2;
            SEARCH_ICON.paintIcon( c, g2, searchX, searchY );
        }
    }

    private class EnhancedSearchListener extends MouseAdapter
    {
        @Override
        public void mouseClicked( final MouseEvent e )
        {
            if ( isOverSearchIcon( e ) )
            {
                _enhancedSearchHandler.invoke( e.getComponent() );
            }
        }
    }

    private class ModificationListener implements DocumentListener
    {
        public void insertUpdate( final DocumentEvent e )
        {
            changedUpdate( e );
        }

        public void removeUpdate( final DocumentEvent e )
        {
            changedUpdate( e );
        }

        public void changedUpdate( final DocumentEvent e )
        {
            // Every insert, remove or attribute change clears the underline, so text the user
            // edits appears plain.
            setUnderlined( false );
        }
    }

    private class FieldFocusListener extends FocusAdapter
    {
        @Override
        public void focusGained( final FocusEvent e )
        {
            selectAll();
        }
    }
}
