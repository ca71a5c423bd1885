/*
 * Tracks whether the current user may edit the data guarded by a DataAccessControlling, and shows
 * that in an AccessRequestView as text, a lock icon and an underlined request link. Access checks
 * go through checkAccess or acquireAccess, which end in unlock or lock. These set the shared
 * fields _text, _icon and _isLocked, refresh the view on the Swing event thread and notify
 * AccessStateChangedListeners when the GRANTED/DENIED state flips. onEvent and clicks on the
 * request link both run checkAndLoadIfLockStateChanged, which runs the optional loader when the
 * locked flag changed.
 */
package de.galbevo.firstspirit.ui.common.accessrequest;

import de.galbevo.common.base.Logging;
import de.galbevo.common.event.Observer;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessControlling;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.ui.common.accessrequest.event.AccessEvent;
import de.galbevo.firstspirit.ui.common.accessrequest.event.AccessRequestDataLoader;
import de.galbevo.firstspirit.ui.common.accessrequest.event.AccessStateChangedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AccessRequest implements Observer {
	private ImageIcon _icon;
	private String _text;
	private String _requestAccessText;

	private final AccessRequestView _accessRequestView;
	private final SpecialistsBroker _specialistsBroker;
	private final DataAccessControlling _dataAccessControlling;

	/**
	 * Drives the view and the loader check. It starts false while _accessState starts DENIED, so
	 * the first unlock still fires a GRANTED event.
	 */
	private boolean _isLocked;
	private AccessEvent.Access _accessState;
	private AccessRequestDataLoader _loader;
	private final List<AccessStateChangedListener> _loadListeners = new CopyOnWriteArrayList<AccessStateChangedListener>();
	/**
	 * True only while onEvent runs; it suppresses listener notifications for state changes made on
	 * that path.
	 */
	private boolean _adjusting;

	public AccessRequest(final AccessRequestView accessRequestView,
	                     final SpecialistsBroker specialistsBroker,
	                     final DataAccessControlling dataAccessControlling) {
		_accessRequestView = accessRequestView;
		_specialistsBroker = specialistsBroker;
		_dataAccessControlling = dataAccessControlling;
		_accessState = AccessEvent.Access.DENIED;

		_accessRequestView.getRequestComponent().addMouseListener(new AccessRequestLinkListener(this));
	}

	/**
	 * Locks the readonly mode with the message of {@code ade}
	 *
	 * @param ade the exception whose message is shown
	 * @param requestAccessText text
	 */
	public void lock(final DataAccessControlling.AccessDeniedException ade, final String requestAccessText) {
		_requestAccessText = requestAccessText;
		setLocked(true, ade.getMessage());
		// Listeners fire only on a real transition to DENIED, so repeated denials just refresh the
		// text and icon.
		if (_accessState != AccessEvent.Access.DENIED) {
			_accessState = AccessEvent.Access.DENIED;
			if (!_adjusting) {
				fireAccessStateChanged();
			}
		}
	}

	public void unlock() {
		setLocked(false, null);
		if (_accessState != AccessEvent.Access.GRANTED) {
			_accessState = AccessEvent.Access.GRANTED;
			if (!_adjusting) {
				fireAccessStateChanged();
			}
		}
	}

	private void setLocked(final boolean isLocked, final String msg) {
		final LocalizationAgent localizationAgent = _specialistsBroker.requireSpecialist(
				LocalizationAgent.TYPE);

		if (isLocked) {
			// A non-empty message wins; a null or empty one falls back to the localized default
			// text.
			_text = msg != null && !msg.isEmpty() ? msg : localizationAgent.getMessage(
					"fs-resource.ui.dataaccess.NotAccessible");
			_icon = IconLibrary.indexGadgetLocked;
		} else {
			_text = msg != null && !msg.isEmpty() ? msg : localizationAgent.getMessage(
					"fs-resource.global_AccessGranted");
			_icon = IconLibrary.indexGadgetUnlocked;
		}
		_isLocked = isLocked;

		// Swing components must be touched on the event thread; off it the refresh is queued and
		// reads the fields when it runs.
		if (SwingUtilities.isEventDispatchThread()) {
			updateView();
		} else {
			javax.swing.SwingUtilities.invokeLater(this::updateView);
		}
	}

	void updateView() {
		_accessRequestView.setText(_text);
		_accessRequestView.setIcon(_icon);
		showRequestAccessComponent(_isLocked);
		final LocalizationAgent localizationAgent = _specialistsBroker.requireSpecialist(
				LocalizationAgent.TYPE);
		// The link keeps the text from the last lock call, or the localized default if lock was
		// never called. It is only visible while locked.
		_accessRequestView.getRequestComponent()
				.setText("<html><u>" + (_requestAccessText != null ? _requestAccessText : localizationAgent.getMessage(
						"fs-resource.fs.client.gadgets.swing.index_RequestAccess")) + "</u></html>");
	}

	public ImageIcon getIcon() {
		return _icon;
	}

	public String getText() {
		return _text;
	}

	public JPanel getComponent() {
		return _accessRequestView.getComponent();
	}

	/**
	 * Defines a loader that will be executed if the state changes from edible to read-only vice versa.
	 *
	 * @param loader loader
	 */
	public void setLoader(final AccessRequestDataLoader loader) {
		_loader = loader;
	}

	private void showRequestAccessComponent(boolean show) {
		_accessRequestView.getRequestComponent().setVisible(show);
	}

	/**
	 * With acquire false, a denial is rethrown without changing the lock state; with acquire true
	 * it escalates to acquireAccess.
	 */
	public void checkAccess(final boolean acquire) throws DataAccessControlling.AccessDeniedException {
		try {
			_dataAccessControlling.verifyAccess();
			unlock();
		} catch (DataAccessControlling.AccessDeniedException ade) {
			if (!acquire) {
				throw ade;
			}
			acquireAccess();
		}
	}

	public void acquireAccess() throws DataAccessControlling.AccessDeniedException {
		try {
			_dataAccessControlling.requireAccess(BaseContextImpl.createContext(_specialistsBroker));
			unlock();
		} catch (DataAccessControlling.AccessDeniedException ade) {
			// On failure the view is locked with the controller's acquire label before the
			// exception reaches the caller.
			lock(ade, _dataAccessControlling.getAcquireAccessLabel());
			throw ade;
		}
	}

	private void fireAccessStateChanged() {
		AccessEvent event = new AccessEvent(this, _accessState);
		for (AccessStateChangedListener l : _loadListeners) {
			// Each listener is isolated: an exception is logged and the remaining listeners are
			// still informed.
			try {
				l.accessStateChanged(event);
			} catch (Exception e) {
				Logging.logWarning("An Exception occured while informing listeners ", e, l.getClass());
			}
		}
	}

	public void addAccessStateChangedListener(AccessStateChangedListener listener) {
		_loadListeners.add(listener);
	}

	public void removeAccessRequestLoadListener(AccessStateChangedListener listener) {
		_loadListeners.remove(listener);
	}

	AccessEvent.Access getAccessState() {
		return _accessState;
	}

	@Override
	public void onEvent() {
		try {
			_adjusting = true;
			// Checks run only while the panel is on screen. A denial is logged and rethrown as
			// AbortException, and the finally block always clears _adjusting.
			if (getComponent().isShowing()) {
				checkAndLoadIfLockStateChanged();
			}
		} catch (DataAccessControlling.AccessDeniedException ade) {
			Logging.logWarning("Access was denied", ade, AccessRequest.class);
			throw new AbortException(ade);
		} finally {
			_adjusting = false;
		}
	}

	protected void checkAndLoadIfLockStateChanged() throws DataAccessControlling.AccessDeniedException {
		final boolean wasLocked = _isLocked;
		try {
			checkAccess(true);
		} finally {
			// This sits in finally so the loader also runs when access was denied. For example, if
			// the view was unlocked and requireAccess fails, lock sets _isLocked to true, the
			// loader reloads, and then the exception propagates.
			if (wasLocked != _isLocked && _loader != null) {
				_loader.load();
			}
		}
	}
}
