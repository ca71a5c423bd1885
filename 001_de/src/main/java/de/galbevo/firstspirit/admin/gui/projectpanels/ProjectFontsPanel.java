/*
 * Edits which fonts of the server's font management belong to a project. initPanel loads the
 * project's custom property map "Fonts" into _projectFonts, using a new empty map if the project
 * has none, and shows its keys in a single-selection list. The add button offers every managed
 * font not yet in the map, and the delete button removes the selected one; both then redraw the
 * list through updateList. List entries read "name (file name)", and getFontName strips that
 * suffix to recover the map key. getFonts hands out the edited map itself.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ListInputDialog;
import de.galbevo.firstspirit.manager.FontManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.fontmanagement.CMSFont;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Panel zur Verwaltung der in einem Projekt bekannten Fonts.
 */
public class ProjectFontsPanel extends PanelProvider
{
    // Project
    private JList fontList;
    /**
     * Source of the FontManager, which getFontManager fetches anew on each use.
     */
    private ManagerProvider _provider;
    /**
     * Keys are font names. Values are not read here, and added fonts get an empty string.
     */
    private Map<String, String> _projectFonts;
    private Project _project;

    // Gui
    private Window _parent;
    // Server
    private final GuiHost _host;
    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    /**
     * Konstruktor.
     *
     * @param parent   {@link java.awt.Window}
     * @param host     {@link de.galbevo.firstspirit.access.GuiHost}
     * @param provider {@link ManagerProvider}
     * @param project  {@link Project}
     */
    public ProjectFontsPanel( Window parent, GuiHost host, ManagerProvider provider, Project project )
    {
        _host = host;
        _parent = parent;
        _provider = provider;

        _project = project;
    }

    @Override
    protected void initPanel()
    {
        // Must be set before updateList runs, since updateList iterates this map.
        _projectFonts = _project.getCustomProperties( "Fonts" );
        if ( _projectFonts == null )
        {
            _projectFonts = new HashMap<>( );
        }

        _component = new JPanel();
        _component.setOpaque( false );

        final GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints gbc = new GridBagConstraints();

        // create layout with panel as root
        _component.setLayout( new BorderLayout() );

        final JPanel panel = new JPanel( gbl );
        panel.setOpaque( false );

        // The selected value is cast back to String in the delete handler.
        fontList = new JList<>( );
        updateList();
        fontList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        final JScrollPane scrollPane = new JScrollPane( fontList );
        scrollPane.setOpaque( false );

        gbc.gridx = 0;
        gbc.gridy = 0;
        // REMAINDER makes the list span the whole first row. Because gbc is reused, the setting
        // also carries over to the buttons cell below.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.weightx = 100;
        gbc.weighty = 100;
        gbc.insets = new Insets( 2, 2, 2, 2 );
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints( scrollPane, gbc );
        panel.add( scrollPane );

        final JPanel Buttons = new JPanel();
        Buttons.setOpaque( false );

        final JButton add = new FsButton( _host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_FontsAddButton" ) );
        add.setOpaque( false );
        // adds the fonts chosen in a selection dialog to the project
        add.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // collect all fonts of the font management that are not yet part of the project
                List<String> list = new ArrayList<>();
                // Fonts whose name is already a key are skipped, so a font already in the project
                // is not offered again.
                for (CMSFont font : getFontManager().getFontData())
                {
                    if (!_projectFonts.containsKey(font.getName()))
                    {
                        // Entries use the same "name (file)" form as the list, which getFontName
                        // relies on to recover the name.
                        list.add( font.getName() + " (" + font.getFileName() + ")" );
                    }
                }
                // selection dialog shows the font names followed by the font file names
                final ListInputDialog inputDialog = new ListInputDialog( _parent, list,
                        _host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_FontsTxt" ),
                        _host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_FontsAddButton" ), true );
                // The result holds indexes into list, so the chosen names are read back from list
                // by position.
                final int[] result = inputDialog.getResults();

                // An empty result leaves both the map and the list untouched.
                if ( result.length > 0 )
                {
                    for ( int index : result )
                    {
                        final String selectedFont = list.get( index );
                        final String fontName = getFontName( selectedFont );
                        // an already present key is overwritten
                        _projectFonts.put( fontName, "" );
                    }
                    // The list is redrawn once, after all chosen fonts are added.
                    updateList();
                }
            }
        } );
        Buttons.add( add );

        final JButton delete = new FsButton( _host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_FontsDeleteButton" ) );
        delete.setOpaque( false );
        delete.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // A negative index means nothing is selected, so the button does nothing.
                if ( fontList.getSelectedIndex() >= 0 )
                {
                    final String selectedFont = (String) fontList.getSelectedValue();

                    final String fontName = getFontName( selectedFont );
                    _projectFonts.remove( fontName );
                    updateList();
                }
            }
        } );
        Buttons.add( delete );

        gbc.gridx = 1;
        gbc.gridy = 1;
        // The buttons cell keeps its preferred size and takes no extra space, leaving all of it to
        // the scroll pane.
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints( Buttons, gbc );
        panel.add( Buttons );

        _component.add( panel, BorderLayout.CENTER );

        updateList();
    }

    /**
     * Cuts the entry at its last "(" and drops the space before it. For example, in "Arial Bold
     * (arialbd.ttf)" the last "(" is at index 11, so substring(0, 10) gives "Arial Bold". Using
     * the last "(" keeps names that contain parentheses themselves intact.
     */
    private String getFontName( String selectedFont )
    {
        return selectedFont.substring( 0, selectedFont.lastIndexOf( "(" ) - 1 );
    }

    /**
     * Returns the map the buttons edit in place, not a copy, so callers see every later add and
     * delete.
     */
    public Map<String, String> getFonts()
    {
        return _projectFonts;
    }

    /**
     * Rebuilds the whole list from the map's keys, in the map's iteration order.
     */
    private void updateList()
    {
        final Vector<String> names = new Vector<>( _projectFonts.size() );
        for ( String fontName : _projectFonts.keySet() )
        {
            try
            {
                // Looks up each key in the font manager to show the font's current name and file
                // name.
                final CMSFont font = getFontManager().getCMSFont( fontName );
                names.add( font.getName() + " (" + font.getFileName() + ")" );
            } catch ( NullPointerException npe )
            {
                // If the lookup throws a NullPointerException, the stored key is listed with a
                // localized renamed-or-deleted note in place of the file name, so the entry stays
                // in the list.
                names.add( fontName + " (" +
                        CMSResourceBundle.getResourceBundle().getString( "fs.admin.gui.projectpanels.ProjectFontsPanel_RenamedDeleted" )
                        + ")" );
            }
        }
        fontList.setListData( names );
    }

    private FontManager getFontManager()
    {
        // Looks up the manager by the name "FontManager" and casts the result to FontManager.
        return (FontManager) _provider.getManager( "FontManager" );
    }

}
