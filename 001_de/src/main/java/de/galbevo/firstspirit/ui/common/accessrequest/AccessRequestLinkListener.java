/*
 * Turns left clicks on the request link into a new access check with acquisition, and shows a hand
 * cursor when the pointer enters the link.
 */
package de.galbevo.firstspirit.ui.common.accessrequest;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessControlling;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class AccessRequestLinkListener extends MouseAdapter {
	
	private final AccessRequest _accessRequest;
	
	private final Cursor _handCursor = new Cursor(Cursor.HAND_CURSOR);
	
	
	AccessRequestLinkListener(final AccessRequest accessRequest) {
		_accessRequest = accessRequest;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// A denial is ignored here because acquireAccess has already locked the view with the
		// denial message.
		if(SwingUtilities.isLeftMouseButton(e)) {
			try {
				_accessRequest.checkAndLoadIfLockStateChanged();
			} catch (DataAccessControlling.AccessDeniedException e1) {
				// ignore
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		((Component) e.getSource()).setCursor(_handCursor);
	}
}
