/*
 * Records how an element should be opened. configureFrom reads a triggering UI event to learn
 * whether a new tab is forced and whether opening in the background is inverted.
 * setDisplayEditable marks that the element should be locked. The public getters report these
 * three flags to the code that performs the display.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.JavaClientOpenElementDataFormConfigurator;
import de.galbevo.firstspirit.ui.operations.JavaClientOpenElementMetaFormConfigurator;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

public class JavaClientDisplayElementConfiguratorImpl implements JavaClientDisplayElementConfigurator,
    JavaClientOpenElementDataFormConfigurator, JavaClientOpenElementMetaFormConfigurator
{
    private boolean _forceNewTab;
    private boolean _invertOpenInBackground;
	private boolean _wantsToLock = false;

    /**
     * Each overload derives both flags through ClientUtil helpers for its own event type, and the
     * public configureFrom chooses between them by runtime type.
     */
    private void configureFrom(final ActionEvent event)
    {
        _forceNewTab = ClientUtil.newTab(event);
        _invertOpenInBackground = ClientUtil.invertOpenInBackground(event);
    }
    
    private void configureFrom(final MouseEvent event)
    {
        _forceNewTab = ClientUtil.newTab(event);
        _invertOpenInBackground = ClientUtil.invertOpenInBackground(event);
    }

    public boolean enforcesNewTab()
    {
        return _forceNewTab;
    }

    public boolean invertsOpenInBackground()
    {
        return _invertOpenInBackground;
    }

    @Override
    public void configureFrom(final EventObject event)
    {
        // Only action and mouse events are read. Any other event, including null, leaves both
        // flags at their previous values, which start as false.
        if (event instanceof ActionEvent) {
            configureFrom((ActionEvent) event);
        } else if (event instanceof MouseEvent) {
            configureFrom((MouseEvent) event);
        }
    }

	@Override
	public void setDisplayEditable() {
		// Once set, the lock request stays true, because nothing in this class resets it.
		_wantsToLock  = true;
	}

	/**
	 * @return <strong>true</strong> if display element should be locked, otherwise <strong>false</strong>.
	 */
	public boolean wantsToLock() {
		return _wantsToLock ;
	}
}
