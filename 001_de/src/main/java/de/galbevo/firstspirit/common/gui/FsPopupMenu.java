/*
 * Defers building a popup menu's entries until it is first shown. Before the first show, every add
 * and addSeparator call only records its argument in _lazyEntries and returns null. The first show
 * replays those entries in their original order through the protected _add methods, which call the
 * plain JPopupMenu versions, and from then on adds go straight to JPopupMenu. On every show, items
 * that carry an Action have their enabled state copied from that Action before the menu appears.
 */
package de.galbevo.firstspirit.common.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Allows dynamic popup menu initialization.
 *
 */
public class FsPopupMenu extends JPopupMenu
{
    /**
     * Pending entries in call order: an Action, String, JMenuItem or other Component, with null
     * standing for a separator.
     */
    private final List<Object> _lazyEntries = new ArrayList<Object>();
    /**
     * True until the first show; it never becomes true again.
     */
    private boolean _lazy = true;

    /**
     * Creates a new {@code FsPopupMenu} object without a title.
     */
    public FsPopupMenu()
    {
        this( null );
    }

    /**
     * Creates a new {@code FsPopupMenu} object with the given title.
     * 
     * @param title menu's title
     */
    public FsPopupMenu( final String title )
    {
        super( title );
    }

    @Override public void show( final Component invoker, final int x, final int y )
    {
        if ( _lazy )
        {
            // initialize menu entries
            _lazy = false;
            for ( final Object entry : _lazyEntries )
            {
                // Action and String are checked before the Component types, and JMenuItem before
                // Component, because a JMenuItem is also a Component and must be replayed through
                // the menu-item overload.
                if ( entry instanceof Action )
                {
                    _add( ( Action )entry );
                }
                else if ( entry instanceof String )
                {
                    _add( ( String )entry );
                }
                else if ( entry instanceof JMenuItem )
                {
                    _add( ( JMenuItem )entry );
                }
                else if ( entry instanceof Component )
                {
                    _add( ( Component )entry );
                }
                else if ( entry == null )
                {
                    // A null entry is the placeholder that addSeparator recorded while the menu
                    // was still lazy.
                    _addSeparator();
                }
            }
            // Emptied after replay, since later adds no longer buffer and the entries now live in
            // the menu.
            _lazyEntries.clear();
        }

        // update enabled attribute
        for ( final Component component : getComponents() )
        {
            // Runs on every show, not just the first, so items follow Actions whose enabled state
            // changed since the last showing.
            if ( component instanceof JMenuItem )
            {
                final Action action = ( ( JMenuItem )component ).getAction();
                if ( action != null )
                {
                    component.setEnabled( action.isEnabled() );
                }
            }
        }

        super.show( invoker, x, y );
        repaint();
    }

    /**
     * Adds an (FS) {@code FsMenu} with no text to this menu popup.
     * @return added menu object
     */
    public FsMenu addMenu()
    {
        return addMenu( null );
    }

    /**
     * Adds an (FS) {@code FsMenu} with the given text to this menu popup.
     * @param text menu's text
     * @return added menu object
     */
    public FsMenu addMenu( final String text )
    {
        final FsMenu menu = new FsMenu( text );
        // An FsMenu is a JMenuItem, so this resolves to add(JMenuItem) and is buffered while lazy;
        // the returned menu can still be filled at once because the caller holds the reference.
        add( menu );
        return menu;
    }

    @Override public JMenuItem add( final JMenuItem menuItem )
    {
        if ( _lazy )
        {
            _lazyEntries.add( menuItem );
            // Callers get null instead of an item while the menu is lazy, because no item is
            // created until the first show.
            return null;
        }
        else
        {
            return _add( menuItem );
        }
    }

    protected JMenuItem _add( JMenuItem menuItem )
    {
        return super.add( menuItem );
    }

    @Override public JMenuItem add( final String s )
    {
        if ( _lazy )
        {
            _lazyEntries.add( s );
            return null;
        }
        else
        {
            return _add( s );
        }
    }

    protected JMenuItem _add( final String s )
    {
        return super.add( s );
    }

    @Override public JMenuItem add( final Action a )
    {
        if ( _lazy )
        {
            _lazyEntries.add( a );
            return null;
        }
        else
        {
            return _add( a );
        }
    }

    protected JMenuItem _add( final Action a )
    {
        return super.add( a );
    }

    @Override public void addSeparator()
    {
        if ( _lazy )
        {
            _lazyEntries.add( null );
        }
        else
        {
            _addSeparator();
        }
    }

    protected void _addSeparator()
    {
        super.addSeparator();
    }

    @Override public Component add( final Component comp )
    {
        if ( _lazy )
        {
            _lazyEntries.add( comp );
            return null;
        }
        else
        {
            return _add( comp );
        }
    }

    protected Component _add( final Component comp )
    {
        return super.add( comp );
    }
}
