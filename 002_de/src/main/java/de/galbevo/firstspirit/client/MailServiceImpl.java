package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.Attachment;
import de.galbevo.firstspirit.access.MailHeader;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.manager.MailManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.mailmanagement.SendMailException;

/**
 * Implementation for interface MailService
 */
public class MailServiceImpl implements MailService {

  /**
   * The mail manager is looked up on every call rather than cached, so each send uses whatever the
   * provider currently returns.
   */
  private final ManagerProvider _managerProvider;

  public MailServiceImpl(final ManagerProvider managerProvider) {
    _managerProvider = managerProvider;
  }

  private MailManager getManager() {
    return _managerProvider.getManager(MailManager.class);
  }

  /**
   * Use the MailManager for sending a mail message with the given attributes
   * to the given recipient.
   *
   * @param recipient The recipient of the mail message
   * @param subject The subject of the mail message
   * @param body The body of the mail message
   */
  @Override
  public void sendMail(final String recipient, final String subject, final String body) {
    // Every overload delegates unchanged to the mail manager; sending behaviour and failures come
    // from there.
    getManager().sendMail(recipient, subject, body);
  }

  /**
   * Use the MailManager for sending a mail message with the given attributes
   * to the given recipient.
   *
   * @param sender The sender of the mail message
   * @param recipient The single recipient of the mail message
   * @param subject The subject of the mail message
   * @param body The body of the mail message
   */
  @Override
  public void sendMail(final String sender, final String recipient, final String subject, final String body) {
    getManager().sendMail(sender, recipient, subject, body);
  }

  /**
   * Use the MailManager for sending a mail message with the given attributes
   * to the given recipient.
   *
   * @param sender The sender of the mail message
   * @param recipient The recipient of the mail message
   * @param subject The subject of the mail message
   * @param body The body of the mail message
   * @param subType the content sub type of the mail body
   */
  @Override
  public void sendMail(final String sender, final String recipient, final String subject, final String body,
                       final String subType) {
    getManager().sendMail(sender, recipient, subject, body, subType);
  }

  /**
   * Use the MailManager for sending a mail message with the given attributes.
   *
   * @param recipient The recipient of the mail message
   * @param subject The subject of the mail message
   * @param body The body of the mail message
   * @param attachments Any attachments that should be sent along with the mail message
   */
  @Override
  public void sendMail(final String recipient, final String subject, final String body,
                       final Attachment... attachments) {
    getManager().sendMail(recipient, subject, body, attachments);
  }

  /**
   * Use the MailManager for sending a mail message with the given attributes
   * to the given recipient.
   *
   * @param sender The sender of the mail message
   * @param recipient The single recipient of the mail message
   * @param subject The subject of the mail message
   * @param body The body of the mail message
   * @param synchronous the synchronous flag passed on to the MailManager
   * @param attachments Any attachments that should be sent along with the mail message
   */
  @Override
  public void sendMail(final String sender, final String recipient, final String subject, final String body,
                       final boolean synchronous, final Attachment... attachments) {
    getManager().sendMail(sender, recipient, subject, body, synchronous, attachments);
  }

  /**
   * Use the MailManager for sending a mail message with the given attributes
   * to the given recipient.
   *
   * @param sender The sender of the mail message
   * @param recipient The recipient of the mail message
   * @param subject The subject of the mail message
   * @param body The body of the mail message
   * @param subType the content sub type of the mail body
   * @param synchronous the synchronous flag passed on to the MailManager
   * @param attachments Any attachments that should be sent along with the mail message
   */
  @Override
  public void sendMail(final String sender, final String recipient, final String subject, final String body, final String subType,
                       final boolean synchronous, final Attachment... attachments) {
    getManager().sendMail(sender, recipient, subject, body, subType, synchronous, attachments);
  }

  /**
   * Use the properties of the given MailHeader for sending a mail message with the given attributes.
   *
   * @param mailHeader The MailHeader with the recipients and sender
   * @param subject The subject of the mail message
   * @param body The body of the mail message
   * @param attachments Any attachments that should be sent along with the mail message
   * @throws SendMailException if the MailManager fails to send the mail
   */
  @Override
  public void sendMail(final MailHeader mailHeader, final String subject, final String body,
                       final Attachment... attachments) throws SendMailException {
    getManager().sendMail(mailHeader, subject, body, attachments);
  }

  /**
   * Use the properties of the given MailHeader for sending a mail message with the given attributes.
   *
   * @param mailHeader The MailHeader with the recipients and sender
   * @param subject The subject of the mail message
   * @param body The body of the mail message
   * @param subType the content sub type of the mail body
   * @param synchronous the synchronous flag passed on to the MailManager
   * @param attachments Any attachments that should be sent along with the mail message
   * @throws SendMailException if the MailManager fails to send the mail
   */
  @Override
  public void sendMail(final MailHeader mailHeader, final String subject, final String body,
                       final String subType, final boolean synchronous, final Attachment... attachments)
      throws SendMailException {
    getManager().sendMail(mailHeader, subject, body, subType, synchronous, attachments);
  }

  /**
   * These single attachment overloads carry no override annotation and are not part of the
   * interface contract shown.
   */
  public void sendMail(final String recipient, final String subject, final String body, final Attachment attachment) {
    getManager().sendMail(recipient, subject, body, attachment);
  }

  public void sendMail(final String sender, final String recipient, final String subject, final String body, final Attachment attachment) {
    // Always sends asynchronously: synchronous is fixed to false and the attachment is wrapped in
    // a one element array, which holds null if attachment is null.
    getManager().sendMail(sender, recipient, subject, body, false, new Attachment[]{attachment});
  }

  public void sendMail(final String sender, final String recipient, final String subject, final String body, final String subType, final Attachment attachment) {
    // Same as the overload above, but with a content sub type; synchronous is again fixed to
    // false.
    getManager().sendMail(sender, recipient, subject, body, subType, false, new Attachment[]{attachment});
  }
}
