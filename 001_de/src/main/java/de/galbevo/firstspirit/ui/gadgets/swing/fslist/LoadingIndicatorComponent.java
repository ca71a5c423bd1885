/*
 * Shows a loading indicator with a fixed preferred size, named so GUI tests can locate it.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.client.common.LoadingIndicator;

import java.awt.Dimension;

public class LoadingIndicatorComponent extends LoadingIndicator
{
    public final static String GUI_TEST_IDENTIFIER = LoadingIndicatorComponent.class.getName();
	private static final long serialVersionUID = 0L;

	/**
	 * the preferred size
	 */
	private final Dimension _dimension = new Dimension(252, 52);

	/**
	 * Builds a new LoadingIndicatorComponent instance
	 */
    LoadingIndicatorComponent()
    {
        super( 32 );
        // Sets both the Swing name and the GUI test name, so tests can find the component by
        // either.
        setName( "LoadingIndicatorComponent" );
        GuiUtil.setGuiTestName( this, GUI_TEST_IDENTIFIER );
    }

    /**
     * Always 252 by 52, whatever the content, and the same Dimension instance on every call.
     */
    @Override
	public Dimension getPreferredSize()
    {
		return _dimension;
	}
}
