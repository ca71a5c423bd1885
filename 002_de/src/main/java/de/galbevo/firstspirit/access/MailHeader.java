package de.galbevo.firstspirit.access;

import java.io.Serializable;
import java.net.IDN;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Data object for an email header.
 * <p/>
 * Use the {@link MailHeader.Builder} and the {@link MailHeader#getBuilder()}
 * method to create a <code>MailHeader</code>-instance.
 */
public class MailHeader implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * email recipient(s) separated by ;
	 */
	@Deprecated
	public final String recipients;

	/**
	 * email recipient(s) separated by ;
	 */
	private final String _recipients;

	/**
	 * email sender
	 */
	@Deprecated
	public String sender;

	/**
	 * email sender
	 */
	private final String _sender;

	/**
	 * reply-to address of an email
	 */
	@Deprecated
	public String replyTo;

	/**
	 * reply-to address of an email
	 */
	private final String _replyTo;

	/**
	 * Creates a new mail header for the given recipients.
	 *
	 * @param recipients the mail recipients
	 * @see MailHeader.Builder
	 * @see #getBuilder()
	 * @deprecated use {@link MailHeader.Builder} instead
	 */
	@Deprecated
	public MailHeader(final String recipients) {
		final List<String> singleRecipients = Arrays.asList(recipients.split(";"));
		final Iterator<String> iterator = singleRecipients.iterator();
		final StringBuilder result = new StringBuilder();

		while (iterator.hasNext()) {
			result.append(convertMailAddressToIdn(iterator.next()));

			if (iterator.hasNext()) {
				result.append(';');
			}
		}

		_recipients = result.toString();
		_sender = null;
		_replyTo = null;
		// Only the recipient field is copied to its deprecated public twin; sender and replyTo
		// stay null in both forms.
		this.recipients = _recipients;
	}

	/**
	 * Creates a new mail header based on the given parameters.
	 *
	 * @param recipients the mail recipients
	 * @param sender     the sender address
	 * @param replyTo    the reply-to address
	 * @see MailHeader.Builder
	 * @see #getBuilder()
	 */
	private MailHeader(final String recipients, final String sender, final String replyTo) {
		this.recipients = recipients;
		this.sender = sender;
		this.replyTo = replyTo;
		_recipients = recipients;
		_sender = sender;
		_replyTo = replyTo;
	}

	/**
	 * Returns the mail recipients.
	 *
	 * @return the mail recipients
	 */
	public String getRecipients() {
		return _recipients;
	}

	/**
	 * Returns the mail sender.
	 *
	 * @return the sender
	 */
	public String getSender() {
		// Reads the deprecated public field, not _sender, so a caller that assigned that field
		// directly changes what is returned.
		return sender;
	}

	/**
	 * Returns the replyTo address of the mail.
	 *
	 * @return the replyTo address of the mail
	 */
	public String getReplyTo() {
		// Like getSender, this returns the mutable public field rather than the final private one.
		return replyTo;
	}

	/**
	 * Returns a new instance of {@link MailHeader.Builder}.
	 *
	 * @return the builder
	 * @see MailHeader.Builder
	 */
	public static Builder getBuilder() {
		return new Builder();
	}

	/**
	 * Builder for the {@link MailHeader}-class.
	 */
	public static class Builder {
		private final StringBuilder _recipient;
		private String _sender;
		private final StringBuilder _replyTo;

		private Builder() {
			_recipient = new StringBuilder();
			_replyTo = new StringBuilder();
		}

		/**
		 * Adds a recipient address for the mail. If the address contains a domain name part that contains non-ASCII
		 * characters this definition is replaced by the Punycode equivalent.
		 *
		 * @param recipient the recipient address
		 * @return this builder
		 */
		public Builder recipient(final String recipient) {
			addAddressesToHeader(recipient, _recipient);
			return this;
		}

		/**
		 * Shared by recipient and replyTo. A ';' is put in before new addresses whenever earlier
		 * ones exist, so repeated calls build one list, e.g. "a@x" then "b@y" gives "a@x;b@y".
		 */
		private void addAddressesToHeader(final String recipient, final StringBuilder _recipient) {
			if (_recipient.length() > 0) {
				_recipient.append(';');
			}

			final List<String> singleRecipients = Arrays.asList(recipient.split(";"));
			final Iterator<String> iterator = singleRecipients.iterator();

			while (iterator.hasNext()) {
				_recipient.append(convertMailAddressToIdn(iterator.next()));

				if (iterator.hasNext()) {
					_recipient.append(';');
				}
			}
		}

		/**
		 * Sets the sender address of the mail. If the address contains a domain name part that contains non-ASCII
		 * characters this definition is replaced by the Punycode equivalent.
		 *
		 * @param sender the sender address
		 * @return this builder
		 */
		public Builder sender(final String sender) {
			// Each call replaces the earlier sender; unlike the address lists nothing is appended.
			_sender = convertMailAddressToIdn(sender);
			return this;
		}

		/**
		 * Sets the replyTo address of the mail. If the address contains a domain name part that contains non-ASCII
		 * characters this definition is replaced by the Punycode equivalent.
		 *
		 * @param replyTo the address to reply to.
		 * @return this builder
		 */
		public Builder replyTo(final String replyTo) {
			addAddressesToHeader(replyTo, _replyTo);
			return this;
		}

		/**
		 * Returns a new instance of {@link MailHeader} based on this builder.
		 *
		 * @return a new instance of {@link MailHeader}
		 */
		public MailHeader create() {
			// An empty reply-to list becomes null so that "not set" is told apart from an empty
			// string; recipients stay "" when none were added.
			final String _replyToValue;
			if (_replyTo.length() > 0) {
				_replyToValue = _replyTo.toString();
			} else {
				_replyToValue = null;
			}
			return new MailHeader(_recipient.toString(), _sender, _replyToValue);
		}
	}

	/**
	 * Converts a Unicode email address to a pure ASCII address by converting its domain part
	 * with the Punycode algorithm (see {@link IDN}).
	 *
	 * @param mailAddress the address to be converted
	 * @return the Punycode equivalent.
	 */
	private static String convertMailAddressToIdn(final String mailAddress) {
		// Values with no '@' are passed through unchanged rather than rejected.
		if (!mailAddress.contains("@")) {
			return mailAddress;
		}

		// Only the first two parts are used, so anything after a second '@' is dropped, e.g.
		// "a@b@c" becomes "a@" + IDN.toASCII("b").
		final String[] adressParts = mailAddress.split("@");

		// "user@" splits into a single part, since trailing empty strings are removed, and is
		// returned as it stands.
		if (adressParts.length < 2) {
			return mailAddress;
		}

		final String username = adressParts[0];
		final String domain = adressParts[1];
		return username + '@' + IDN.toASCII(domain);
	}
}
