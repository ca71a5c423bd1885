/*
 * Lays out a Swing menu that spills into a nested overflow submenu instead of growing taller than
 * the screen. Each component added through add(Component) has its preferred height summed into
 * _height. Once that sum plus one menu row would pass the usable screen height, a "…" FsMenu is
 * appended and every later component is passed to it, where the same check can nest a further
 * overflow menu. Inserting at an index, adding with constraints, adding a PopupMenu and removing
 * all throw, so components only ever append and _height keeps matching their summed heights.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A GUI component that provides standard menu object.
 *
 */
public class FsMenu extends JMenu
{
    /**
     * Test identifier of the continuative menu.
     * 
     */
    public static final String GUI_TEST_IDENTIFIER = "FsMenu.continuative";

    /**
     * Row height of one menu entry, taken from a throwaway FsMenu when the class loads; it is the
     * room kept free so the overflow entry itself still fits on screen.
     */
    private static final int MENU_HEIGHT = new FsMenu( "__SAMPLE__" ).getPreferredSize().height;
    /**
     * HTML text whose character reference renders as an ellipsis, used as the caption of the
     * overflow menu.
     */
    private static final String CONTINUATIVE_MENU_TEXT = "<html>&#8230;";

    private FsMenu _continuativeMenu; // the menu for the menu items that exceed the maximum height
    /**
     * Null until getMaximumHeight first runs, after which the usable screen height stays cached
     * for this menu's lifetime.
     */
    private Integer _maximumHeight; // maximum height for the menu
    /**
     * Only ever grows, and keeps growing after overflow starts, but from then on it no longer
     * changes where items go.
     */
    private int _height; // current height of the menu

    /**
     * Creates a new {@code FsMenu} object without a caption.
     */
    public FsMenu()
    {
        this( null );
    }

    /**
     * Creates a new {@code FsMenu} object with the given caption.
     * 
     * @param caption caption
     */
    public FsMenu( String caption )
    {
        super( caption );
    }

    @Override public JMenuItem add( JMenuItem menuItem )
    {
        // Routing through add(Component) applies the height check to menu items too; the cast
        // holds because add(Component) hands back the same component it was given, even through
        // nested overflow menus.
        return ( JMenuItem )add( ( Component )menuItem );
    }

    @Override public Component add( Component c )
    {
        // The component is always added here first; once an overflow menu exists, the later add to
        // it reparents the component, because a Swing component can have only one parent.
        super.add( c );
        _height += c.getPreferredSize().height;
        // check whether the maximum height is exceeded
        if ( _continuativeMenu == null && _height + MENU_HEIGHT > getMaximumHeight() )
        {
            // Overflow starts when the running height plus one more row would not fit, e.g. 1040
            // usable pixels, 20-pixel rows, _height 1030: 1030 + 20 > 1040, so the "…" entry is
            // created and the item that crossed the limit moves into it.
            _continuativeMenu = new FsMenu( CONTINUATIVE_MENU_TEXT );
            GuiUtil.setGuiTestName( _continuativeMenu, GUI_TEST_IDENTIFIER );
            super.add( _continuativeMenu );
        }
        // Every component added after overflow begins lands in the overflow menu, whose own add
        // may overflow again into a deeper "…" menu.
        return ( _continuativeMenu != null ) ? _continuativeMenu.add( c ) : c;
    }

    @Override public void addSeparator()
    {
        // Going through add(Component) makes separators count toward the height limit like any
        // other entry.
        add( new JPopupMenu.Separator() );
    }

    private int getMaximumHeight()
    {
        // Computed lazily on first add; screen size and insets are read only once.
        if ( _maximumHeight == null )
        {
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            final Dimension screenSize = toolkit.getScreenSize();
            int vInsets = 0;

            // Takes the largest top-plus-bottom inset across all screen devices, so space reserved
            // by taskbars on any screen is subtracted.
            for ( GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices() )
            {
                final GraphicsConfiguration graphicsConfiguration = device.getDefaultConfiguration();
                final Insets screenInsets = toolkit.getScreenInsets( graphicsConfiguration );
                vInsets = Math.max( screenInsets.top + screenInsets.bottom, vInsets );
            }

            // Default screen height minus the largest vertical insets, e.g. a 1080-pixel screen
            // with a 40-pixel bottom taskbar gives 1040.
            _maximumHeight = screenSize.height - vInsets;
        }
        return _maximumHeight;
    }

    @Override public Component add( final Component component, final int index )
    {
        // Positional and constrained adds would bypass the append-only height accounting in
        // add(Component), so they are rejected.
        throw new UnsupportedOperationException( "Adding a component to a specific index is not supported." );
    }

    @Override public Component add( final String name, final Component component )
    {
        throw new UnsupportedOperationException( "Adding a component with specific contraints is not supported." );
    }

    @Override public void add( final Component comp, final Object constraints )
    {
        throw new UnsupportedOperationException( "Adding a component with specific contraints is not supported." );
    }

    @Override public void add( final Component comp, final Object constraints, final int index )
    {
        throw new UnsupportedOperationException( "Adding a component with specific contraints is not supported." );
    }

    @Override public void add( final PopupMenu popup )
    {
        throw new UnsupportedOperationException( "Adding a popup menu is not supported." );
    }

    @Override public void remove( final JMenuItem item )
    {
        // Removal is refused because _height is never reduced and an existing overflow menu is
        // never undone.
        throw new UnsupportedOperationException( "Removing components is not permitted." );
    }

    @Override public void remove( final int pos )
    {
        throw new UnsupportedOperationException( "Removing components is not permitted." );
    }

    @Override public void remove( final Component c )
    {
        throw new UnsupportedOperationException( "Removing components is not permitted." );
    }

    @Override public void remove( final MenuComponent popup )
    {
        throw new UnsupportedOperationException( "Removing components is not permitted." );
    }

    /**
     * Test method.
     * 
     */
    public static void main( String[] args )
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                final JFrame frame = new JFrame();
                frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

                final JPopupMenu popupMenu = new JPopupMenu();

                final JButton button = new JButton( "Show popup" );
                button.addMouseListener( new MouseAdapter()
                {
                    @Override
                    public void mouseReleased( final MouseEvent e )
                    {
                        popupMenu.show( button, e.getX(), e.getY() );
                    }
                } );
                final FsMenu menu = new FsMenu( "submenu" );
                popupMenu.add( menu );

                // Adds 256 submenus of 15 items each, alternating with 256 item-and-separator
                // pairs, far more than fits on screen, so the result shows a chain of nested "…"
                // menus.
                for ( int i = 0; i < 512; i++ )
                {
                    if ( i % 2 == 0 )
                    {
                        final FsMenu menuItem = new FsMenu( "submenu" );
                        menu.add( menuItem );

                        for ( int j = 0; j < 15; j++ )
                        {
                            menuItem.add( new JMenuItem( "Menu-" + j ) );
                        }
                    }
                    else
                    {
                        final JMenuItem menuItem = new JMenuItem( "Menu-" + i );
                        menu.add( menuItem );
                        menu.addSeparator();
                    }
                }

                frame.getContentPane().add( button );
                frame.pack();
                frame.setLocationRelativeTo( null );
                frame.setVisible( true );
                frame.toFront();
            }
        } );
    }
}
