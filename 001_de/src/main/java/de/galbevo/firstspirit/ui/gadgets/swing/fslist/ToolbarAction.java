/*
 * Toolbar action that passes every invocation on to its registered action listeners. It can carry
 * an action descriptor, whose action command is stored under the command key. Listeners are kept
 * in registration order with duplicates allowed, and adding, removing and notifying all lock the
 * same list.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptor;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class ToolbarAction extends Action
{
    private final ActionDescriptor _descriptor;
    private final List<ActionListener> _delegates;

    /**
     * Package-private constructor without a descriptor; toString then shows null for it.
     */
    ToolbarAction()
    {
        _descriptor = null;
        _delegates = new ArrayList<ActionListener>( 1 );
    }

    public ToolbarAction( ActionDescriptor descriptor )
    {
        putValue( "ActionCommandKey", descriptor.actionCommand() );
        _descriptor = descriptor;
        _delegates = new ArrayList<ActionListener>( 1 );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        notifyActionListener( e );
    }

    @Override
    public void actionPerformed()
    {
        // Listeners get a null event on this path, so they must not rely on having one.
        notifyActionListener( null );
    }

    public void addActionListener( ActionListener listener )
    {
        synchronized( _delegates )
        {
            _delegates.add( listener );
        }

    }

    public void removeActionListener( ActionListener listener )
    {
        synchronized( _delegates )
        {
            _delegates.remove( listener );
        }
    }

    private void notifyActionListener( ActionEvent event )
    {
        // The lock is held while listeners run, so a callback must not add or remove listeners,
        // because the list is being iterated.
        synchronized( _delegates )
        {
            for( ActionListener actionListener : _delegates )
            {
                actionListener.actionPerformed( event );
            }
        }
    }

    void setTooltipText( String toolTipText )
    {
        // A null tooltip is ignored and the earlier values stay; otherwise the same text is stored
        // as both the short and the long description.
        if( toolTipText != null )
        {
            putValue( "ShortDescription", toolTipText );
            putValue( "LongDescription", toolTipText );
        }
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append( "ToolbarAction" );
        sb.append( "{_constant=" ).append( _descriptor );
        sb.append( ", _delegates=" ).append( _delegates );
        sb.append( '}' );
        return sb.toString();
    }

}
