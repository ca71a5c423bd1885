/*
 * Static helpers that open dialogs for content settings: a filter selector, a search dialog, and
 * an attribute chooser that returns a dot-joined reference. The filter and search dialogs close
 * through a close handler that hides and disposes them. Dialog owners come from getActiveWindow,
 * which prefers the invoker's window and falls back to the active frame.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.RefChooserDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.SwingUtilities;

public enum ContentSettingsUtil
{; // utility enum

    /**
     * Places the filter dialog directly beside an always-on-top invoker window, or centres it on
     * its owner otherwise, then shows it.
     */
    public static void selectFilter( final ViewContext context, final ContentSettingsAgent.ContentSettings settings, final Component invoker )
    {

        // create filter selection dialog
        final Window w = getActiveWindow( invoker );
        final SelfDisposingDialog dialog = new SelfDisposingDialog( w, true );
        dialog.setTitle( context.requireSpecialist( LocalizationAgent.TYPE )
                .getMessage( "fs-resource.fs.client.gui.tree.store.contentstore.GuiContent_SetFilter" ) );

        final TemporaryFilterSelector selector = new TemporaryFilterSelector( context, settings );

        // register close handler
        selector.setCloseHandler( new SignalListener()
        {
            public void onEvent()
            {
                dialog.setVisible( false );
                dialog.dispose();
            }
        } );
        dialog.add( selector.getComponent() );
        dialog.pack();
        // make sure it is wide enough
        final int width = ( int ) ( dialog.getWidth() * 1.5 );
        dialog.setSize( width, dialog.getHeight() );

        final Window windowAncestor = SwingUtilities.getWindowAncestor( invoker );

        if ( windowAncestor != null && windowAncestor.isAlwaysOnTop() )
        {
            // Puts the dialog just left of the always-on-top window with the top edges aligned,
            // using the widened width.
            dialog.setLocation( windowAncestor.getLocation().x - width, windowAncestor.getLocation().y );
        }
        else
        {
            Logging.logDebug( "No windowAncestor found fo invoker=" + invoker, ContentSettingsUtil.class );
            GuiUtil.centerWindow( dialog, dialog.getOwner() );
        }

        dialog.setVisible( true );
    }

    public static void search( final Window owner, final ContentSettingsAgent.ContentSettings settings, final SpecialistsBroker broker )
    {
        final SelfDisposingDialog dialog = new SelfDisposingDialog( owner, true );
        final LocalizationAgent localizationAgent = broker.requireSpecialist( LocalizationAgent.TYPE );
        // The title names the content if one is set, and otherwise the template.
        IDProvider settingsOwner = settings.getContent();
        if ( settingsOwner == null )
        {
            settingsOwner = settings.getTemplate();
        }
        dialog.setTitle( localizationAgent.getMessage( "de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.title" ) + " "
                + broker.requireSpecialist( UIAgent.TYPE ).getDisplayName( settingsOwner ) );

        final SearchSelector searchSelector = new SearchSelector( settings, broker );

        // register close handler
        searchSelector.setCloseHandler( new SignalListener()
        {
            public void onEvent()
            {
                dialog.setVisible( false );
                dialog.dispose();
            }
        } );

        dialog.setContentPane( searchSelector.getComponent() );

        dialog.pack();
        // Keeps the packed width but cuts the height to 70 percent; for example, 500 becomes 350.
        dialog.setSize( dialog.getWidth(), ( int ) ( dialog.getHeight() * 0.7 ) );
        GuiUtil.centerWindow( dialog, dialog.getOwner() );
        dialog.toFront();

        dialog.setVisible( true );
    }

    /**
     * Lets the user pick an attribute reference starting at entityType, where aggregate attributes
     * are hidden and only simple attributes are valid choices. Returns the reference parts joined
     * with ".", such as "a.b" for {"a", "b"}, or null when the dialog is not confirmed or the
     * reference is empty.
     */
    public static String selectAttribute( final EntityType entityType )
    {
        final Window w = getActiveWindow( null );
        final RefChooserDialog dlg = new RefChooserDialog( w, new RefChooserDialog.DefaultAttributeFilter()
        {
            @Override
            public boolean isAvailable( final EntityType table, final String symNameForAttrib, final RefChooserDialog dialog )
            {
                // no 1:n attribute
                return super.isAvailable( table, symNameForAttrib, dialog ) && !( table.getAttribute( symNameForAttrib ) instanceof AggregateAttribute );
            }

            @Override
            public boolean isValidChoice( final EntityType table, final String symNameForAttrib, final RefChooserDialog dialog )
            {
                // only valid choice if it is a simple attribute
                return super.isValidChoice( table, symNameForAttrib, dialog ) && table.getAttribute( symNameForAttrib ) instanceof SimpleAttribute;
            }
        } );

        final int status = dlg.show( entityType );
        // status 1: a reference was chosen
        if ( status == RefChooserDialog.STATUS_OK )
        {
            final String[] reference = dlg.getReference();
            if ( reference != null && reference.length > 0 )
            {
                return StringUtil.implode( Arrays.asList( reference ), "." );
            }
        }

        return null;
    }

    /**
     * A null invoker skips the invoker lookup and goes straight to the active frame, whose result
     * is then passed to GuiUtil.getActiveWindow.
     */
    private static Window getActiveWindow( final Component invoker )
    {
        // try finding the active window, checking the invoker first if set
        Window w = null;
        if ( invoker != null )
        {
            w = GuiUtil.getWindow( invoker );
        }
        if ( w == null )
        {
            w = GuiUtil.getActiveFrame();
        }
        return GuiUtil.getActiveWindow( w );
    }
}
