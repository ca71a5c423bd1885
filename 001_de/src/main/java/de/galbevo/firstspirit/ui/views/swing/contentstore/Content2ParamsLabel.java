/*
 * Underlined label that shows the current content query. apply renders an italic,
 * inactive-coloured placeholder when there is no query, or else the query's display name in
 * brackets in plain, normal-coloured text; the stored broker resolves the agents on each call.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Displays the current template filter.
 */
public class Content2ParamsLabel extends UnderlinedLabel
{
    private final SpecialistsBroker _broker;

    public Content2ParamsLabel( final SpecialistsBroker broker )
    {
        super( "" );
        _broker = broker;

        setToolTipText(
                broker.requireSpecialist( LocalizationAgent.TYPE )
                        .getMessage( "fs-resource.fs.client.gui.tree.store.contentstore.GuiContent_SetFilter" )
        );
    }

    /**
     * Null params and params without a query are treated alike. The hover colour is always the
     * normal text colour, so the placeholder also highlights on hover.
     */
    void apply( final Content2Params params )
    {
        setForeground( params == null || !params.hasQuery()
                ? UIManager.getColor( "textInactiveText" )
                : UIManager.getColor( "textText" )
        );
        setForegroundHover( UIManager.getColor( "textText" ) );

        if ( params == null || !params.hasQuery() )
        {
            setText( _broker.requireSpecialist( LocalizationAgent.TYPE )
                    .getMessage( "de.galbevo.firstspirit.ss.content.noQuery" ) );
            setFont( getFont().deriveFont( Font.ITALIC ) );
        }
        else
        {
            // For example, a query whose display name is Products is shown as [Products].
            setText( '[' + _broker.requireSpecialist( UIAgent.TYPE ).getDisplayName( params.getQuery() ) + ']' );
            setFont( getFont().deriveFont( Font.PLAIN ) );
        }
    }
}
