package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.server.mailmanagement.SendMailException;

/**
 * The MailService can be used to send mails.
 */
public interface MailService {
	/**
	 * subtype for the message body
	 */
	public static String SUBTYPE_PLAIN = "plain";

	/**
	 * subtype for the message body
	 */
	public static String SUBTYPE_HTML = "html";

	/**
	 * Sends a mail.
	 * @param from email address of the sender
	 * @param to email address of the recipient
	 * @param subject  subject line of the email
	 */
	public void sendMail(String from, String to, String subject);

	/**
	 * Sends a mail.
	 * @param from email address of the sender
	 * @param recipients email address of the recipient or an array of email addresses if there is more
	 *        than one recipient
	 * @param subject  subject line of the email
	 * @param text the text of the mail
	 */
	public void sendMail(String from, String recipients, String subject, String text);

	/**
	 * Sends a mail.
	 * @param from email address of the sender
	 * @param recipients email address of the recipient or an array of email addresses if there is more
	 *      than one recipient
	 * @param subject  subject line of the email
	 * @param text the text of the mail
	 * @param subtype of the message, possible values are {@link #SUBTYPE_PLAIN} or {@link #SUBTYPE_HTML}
	 */
	public void sendMail(String from, String recipients, String subject, String text, String subtype);

	/**
	 * Sends a mail.
	 * @param from email address of the sender
	 * @param recipients email address of the recipient or an array of email addresses if there is more
	 *        than one recipient
	 * @param subject  subject line of the email
	 * @param attachments array of {@link Attachment}-objects (can be empty)
	 */
	public void sendMail(String from, String recipients, String subject, final Attachment... attachments);

	/**
	 * Sends a mail.
	 * @param from email address of the sender
	 * @param recipients email address of the recipient or an array of email addresses if there is more
	 *        than one recipient
	 * @param subject  subject line of the email
	 * @param text the text of the mail
	 * @param useHTML if set to true the text will recieve a "text/html" subtype
	 * @param attachments array of {@link Attachment}-objects (can be empty)
	 */
	public void sendMail(String from, String recipients, String subject, String text, boolean useHTML, final Attachment... attachments);

	/**
	 * Sends a mail.
	 * @param from email address of the sender
	 * @param recipients email address of the recipient or an array of email addresses if there is more
	 *        than one recipient
	 * @param subject  subject line of the email
	 * @param text the text of the mail
	 * @param subtype of the message body, possible values are {@link #SUBTYPE_PLAIN} or {@link #SUBTYPE_HTML}
	 * @param useSSL if set to true the mail connection will be started in SSL mode
	 * @param attachments array of {@link Attachment}-objects (can be empty)
	 */
	public void sendMail(String from, String recipients, String subject, String text, String subtype,
	                     boolean useSSL, final Attachment... attachments) throws SendMailException;

	/**
	 * Sends a mail.
	 * @param header the mail header containing information about sender and recipient(s)
	 * @param subject  subject line of the email
	 * @param text the text of the mail
	 * @param attachments array of {@link Attachment}-objects (can be empty)
	 */
	public void sendMail(MailHeader header, String subject, String text, Attachment... attachments)
			throws SendMailException;

	/**
	 * Sends a mail.
	 * @param header the mail header containing information about sender and recipient(s)
	 * @param subject  subject line of the email
	 * @param text the text of the mail
	 * @param subtype of the message body, possible values are {@link #SUBTYPE_PLAIN} or {@link #SUBTYPE_HTML}
	 * @param useSSL if set to true the mail connection will be started in SSL mode
	 * @param attachments array of {@link Attachment}-objects (can be empty)
	 */
	public void sendMail(MailHeader header, String subject, String text, String subtype, boolean useSSL,
	                     Attachment... attachments) throws SendMailException;
}
