/*
 * A Message for a single recipient session whose text is taken from a resource bundle key and its
 * parameters each time it is read. The plain text given at construction is used only when no
 * bundle is available.
 */
package de.galbevo.firstspirit.server.communication.notification;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;

import java.util.Date;

public class LocalizedMessage extends Message {

	private static final long serialVersionUID = 1L;

	private final String _bundleKey;
	private final String[] _parameters;

	public LocalizedMessage(final long recipientSession, final long senderSession, final String senderName, final String message, final String bundleKey, final String... parameters) {
		// The single recipient is wrapped in a one-element array, and the time stamp is taken at
		// construction.
		super(message, new Long[] { recipientSession }, senderSession, senderName, new Date());
		_bundleKey = bundleKey;
		_parameters = parameters;
	}

	@Override
	public String getMessage() {
		// The bundle is looked up anew on each call, so the text follows whatever bundle is
		// registered at read time.
		return getLocalizedMessage(LookUp.get(ExtendedResourceBundle.class));
	}

	/**
	 * A null bundle returns the plain message text given at construction.
	 */
	public String getLocalizedMessage(final ExtendedResourceBundle bundle) {
		if (bundle != null) {
			return bundle.getMessage(_bundleKey, _parameters);
		} else {
			return super.getMessage();
		}
	}
}
