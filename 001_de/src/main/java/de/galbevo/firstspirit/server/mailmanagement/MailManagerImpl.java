/*
 * Sends e-mail through SMTP using settings read from the host's ServerManager properties. The
 * public overloads fill in defaults and funnel into the eight-argument sendMail, which builds a
 * text body part plus one part per attachment and a MailHeader. The private instance sendMail then
 * reads host, port, fallback sender and subject charset, and hands everything to a synchronous
 * sender or a thread-based one. Both end in the static sendMail, which builds a JavaMail Session
 * and message, connects the transport with optional login, and sends. Failures surface as
 * SendMailException.
 */
package de.galbevo.firstspirit.server.mailmanagement;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Attachment;
import de.galbevo.firstspirit.access.MailHeader;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.MailManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * Implementation of the {@link MailManager} interface.
 */
public class MailManagerImpl extends AbstractManager implements MailManager
{

  /**
   * Class handed to Logging as the log category for every message written here.
   */
  private static final Class<?> LOGGER = MailManagerImpl.class;
  /**
   * Milliseconds passed to Thread.join by the asynchronous sender, so a caller blocks at most
   * 180000 ms before send() returns, whether or not the mail went out.
   */
  public static final long MAIL_TIMEOUT = 180000; // Mail Timeout (3 minutes)

  /**
   * Set to "true" or "false" in setMailProperties, depending on whether SMTP login credentials are
   * configured.
   */
  public static final String MAIL_SMTP_AUTH = "mail.smtp.auth";


  private static final int DEFAULT_SMTP_PORT = 25;


  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return "MailManager";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getManagerInterface()
  {
    return MailManager.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void sendMail(String recipient, String subject, String message)
  {
    // A null sender later triggers the configured fallback sender, and a null subType becomes
    // "plain".
    sendMail(null, recipient, subject, message, null);
  }

  public void sendMail(String sender, String recipient, String subject, String message)
  {
    sendMail(sender, recipient, subject, message, null);
  }

  public void sendMail(String sender, String recipient, String subject, String message, String subType)
  {
    // The cast selects the varargs overload; null attachments mean the mail carries only the text
    // part.
    sendMail(sender, recipient, subject, message, subType, false, (Attachment[]) null);
  }

  public void sendMail(String recipient, String subject, String message, Attachment... attachments)
  {
    // Casting null to String resolves the ambiguity with the MailHeader overload of the same
    // arity; false means the mail goes through the thread-based sender.
    sendMail((String) null, recipient, subject, message, false, attachments);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void sendMail(String sender, String recipient, String subject, String message, boolean synchronous, Attachment... attachments)
  {
    sendMail(sender, recipient, subject, message, null, synchronous, attachments);
  }

  public void sendMail(String sender, String recipient, String subject, String message, String subType, boolean synchronous, Attachment... attachments) throws SendMailException
  {
    sendMail(sender, recipient, null, subject, message, subType, synchronous, attachments);
  }

  public void sendMail(MailHeader mailHeader, String subject, String message, Attachment... attachments) throws SendMailException
  {
    sendMail(mailHeader, subject, message, null, false, attachments);
  }

  public void sendMail(MailHeader mailHeader, String subject, String message, String subType, boolean synchronous, Attachment... attachments) throws SendMailException
  {
    // The header's recipients string is passed on as is, so a semicolon-separated list is split
    // later by getReceivers.
    sendMail(mailHeader.getSender(), mailHeader.getRecipients(), mailHeader.getReplyTo(), subject, message, subType, synchronous, attachments);
  }

  public void sendMail(String sender, String recipient, String replyTo, String subject, String message, String subType, boolean synchronous, Attachment... attachments) throws SendMailException
  {
    // The subtype becomes the second half of the text content type, e.g. "plain" gives text/plain
    // and "html" gives text/html.
    if (subType == null) {
      subType = "plain";
    }

    try {
      // Create list which will get filled below and will be used as body parts
      List<MimeBodyPart> parts = new ArrayList<MimeBodyPart>();

      // add main message part (with subtype, for plain, html etc.)
      parts.add(getMessagePart(message, subType));

      // add attachments
      if (attachments != null && attachments.length > 0) {
        // Null entries are skipped; each other attachment's stream is read into a
        // ByteArrayDataSource with the attachment's MIME type and file name.
        for (Attachment attachment : attachments) {
          if (attachment != null) {
            final MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getStream(), attachment.getType())));
            bodyPart.setFileName(attachment.getName());
            parts.add(bodyPart);
          }
        }
      }

      // Sender and reply-to are set only when non-null, so the private sendMail can see a missing
      // sender and apply the fallback.
      MailHeader.Builder mailHeaderBuilder = MailHeader.getBuilder().recipient(recipient);
      if (sender != null) {
        mailHeaderBuilder.sender(sender);
      }
      if (replyTo != null) {
        mailHeaderBuilder.replyTo(replyTo);
      }
      sendMail(mailHeaderBuilder.create(), subject, synchronous, parts.toArray(new MimeBodyPart[parts.size()]));
    }
    catch (RuntimeException e) {
      // Unchecked exceptions, including SendMailException from the sending path and the
      // NullPointerException for a missing recipient, pass through without being wrapped again.
      throw e;
    }
    catch (Exception e) {
      // Checked failures, such as a MessagingException while building parts or an I/O error
      // reading an attachment stream, are logged and wrapped.
      Logging.logError("Could not send mail with subject '" + subject + "': " + e.getMessage(), e, LOGGER);
      throw new SendMailException(e);
    }
  }

  private void sendMail(final MailHeader mailHeader, final String subject, final boolean synchronous, final MimeBodyPart... parts) {
    // Only a null recipient string is rejected here; an empty or malformed one fails later when
    // addresses are parsed.
    if (mailHeader.getRecipients() == null) {
      throw new NullPointerException("No recipient for message with subject '" + subject + "'!");
    }
    final ServerManager manager = getHost().getManager(ServerManager.class);
    final String smtpHost = manager.getProperty("mail.smtp");
    // Zero stands for "no port configured": the static sendMail then leaves mail.smtp.port unset
    // and connectTransport falls back to 25.
    int smtpPort = 0;
    try {
      final String pSmtpPort = manager.getProperty("mail.smtp.port");
      // NumberFormatException extends IllegalArgumentException, so an empty or non-numeric value
      // such as "" leaves smtpPort at 0.
      smtpPort = Integer.parseInt(pSmtpPort);
    } catch (IllegalArgumentException ignore) {
      // manager.getProperty should never return null, they return just the default empty string
    }

    MailHeader mailHeaderForSending = mailHeader;

    // if no sender is set, use the configured sender
    if (mailHeader.getSender() == null) {
      // Fallback order is the mail.sender property, then "cmsserver@" plus the local host name,
      // then a fixed address. The header is rebuilt with the same recipients and reply-to.
      String fallbackSender = manager.getProperty("mail.sender");
      if (fallbackSender.isEmpty()) {
        try {
          fallbackSender = "cmsserver@" + InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
          Logging.logError("Could not read local host address!", e, MailManager.class);
          fallbackSender = "cmsserver@unknown.com";
        }
      }
      MailHeader.Builder mailHeaderBulder = MailHeader.getBuilder().recipient(mailHeader.getRecipients()).sender(fallbackSender);
      if (mailHeader.getReplyTo() != null) {
        mailHeaderBulder.replyTo(mailHeader.getReplyTo());
      }
      mailHeaderForSending = mailHeaderBulder.create();
    }

    // The synchronous path sends in the caller's thread, so SendMailException reaches the caller.
    // The other path runs the send in a new thread, where a thrown exception ends that thread
    // instead of reaching the caller.
    if (synchronous) {
      final ServerMessageSender serverMessageSender = new ServerMessageSender(manager,
          smtpHost, smtpPort, mailHeaderForSending, subject, manager.getProperty("mail.subject.charset"), parts);
      serverMessageSender.send();
    } else {
      final AsynchronousServerMessageSender asynchronousServerMessageSender = new AsynchronousServerMessageSender(manager,
          smtpHost, smtpPort, mailHeaderForSending, subject, manager.getProperty("mail.subject.charset"), parts);
      asynchronousServerMessageSender.send();
    }
  }

  /**
   * Creates the body part for the actual message contents.
   *
   * @param message The message (may be plain or html or whatever is set in subType). Must not be <code>null</code>.
   * @param subType The subtype of the message (plain, html, ...).
   * @return The created message body part.
   */
  private MimeBodyPart getMessagePart(String message, String subType) {
    // The charset comes from the mail.mime.charset property. If setText fails, the error is logged
    // and the part is returned without text.
    final ServerManager serverManager = getHost().getManager(ServerManager.class);
    final MimeBodyPart messagePart = new MimeBodyPart();
    try {
      messagePart.setText(message, serverManager.getProperty("mail.mime.charset"), subType);
    }
    catch (MessagingException e) {
      Logging.logError("Could not take message as body: " + e.getMessage(), e, LOGGER);
    }
    return messagePart;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<? extends ManagerCallHandler> getClientHandler()
  {
    // Names the class used for calls on the client side, whereas _getServerHandler builds a
    // handler instance bound to this host and manager.
    return MailClientHandler.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ManagerCallHandler _getServerHandler()
  {
    return new MailServerHandler(getHost(), this);
  }

  static Pair<String, String> getLoginPassword(ServerManager serverManager) {
    // The null defaults let a missing property be told apart. Credentials count only when the
    // login is non-empty and the password is non-null; an empty password is accepted.
    final String login = serverManager.getProperty("mail.smtp.login", null);
    final String password = serverManager.getProperty("mail.smtp.password", null);
    if (!StringUtil.isEmpty(login) && password != null) {
      return new Pair<String, String>(login, password);
    }
    return null;
  }

  static void setMailProperties(ServerManager serverManager, Properties properties) {
    final Pair<String, String> loginPassword = getLoginPassword(serverManager);
    if (loginPassword != null) {
      properties.setProperty(MAIL_SMTP_AUTH, "true");
    } else {
      properties.setProperty(MAIL_SMTP_AUTH, "false");
    }

    // Each property with the prefix "javamail." is copied with the prefix stripped, e.g.
    // "javamail.mail.smtp.starttls.enable" becomes "mail.smtp.starttls.enable". Because this runs
    // last, such entries can override host, port and auth.
    final Set<String> propertyNames = serverManager.getPropertyNames("javamail.");
    for (String name : propertyNames) {
      String value = serverManager.getProperty(name);
      properties.setProperty(name.substring("javamail.".length()), value);
    }
  }

  static void connectTransport(ServerManager serverManager, Transport transport, String host, int port) throws MessagingException {
    final Pair<String, String> loginPassword = getLoginPassword(serverManager);

    // Any port of zero or below falls back to the standard SMTP port 25.
    int smtpPort = port > 0 ? port : 25;
    if (loginPassword != null) {
      transport.connect(host, smtpPort, loginPassword.getKey(), loginPassword.getValue());
    } else {
      // Without credentials, null user and password are passed and the transport connects without
      // logging in.
      transport.connect(host, smtpPort, null, null);
    }
  }

  /**
   * Helper class for synchronous email interaction.
   */
  private static final class ServerMessageSender {
    private final ServerManager _serverManager;
    private final String _smtpHost;
    private final int _smtpPort;
    private final MailHeader _header;
    private final String _subject;
    private final String _subjectCharset;
    /**
     * Always holds at least one part, so the static sendMail can read parts[0].
     */
    private final MimeBodyPart[] _parts;

    private ServerMessageSender(final ServerManager serverManager, final String smtpHost, int smtpPort, final MailHeader header, final String subject, String subjectCharset, final MimeBodyPart... parts) {
      _serverManager = serverManager;
      _smtpHost = smtpHost;
      _smtpPort = smtpPort;
      _header = header;
      // A null subject becomes "" before it is passed to MimeUtility.encodeText.
      if (subject == null) {
        _subject = "";
      } else {
        _subject = subject;
      }
      _subjectCharset = subjectCharset;
      if (parts == null || parts.length == 0) {
        // Empty or null parts are replaced by a single empty body part.
        _parts = new MimeBodyPart[]{new MimeBodyPart()};
      } else {
        _parts = parts;
      }
    }

    public final void send() {
      MailManagerImpl.sendMail(_serverManager, _smtpHost, _smtpPort, _header, _subject, _subjectCharset, _parts);
    }
  }

  /**
   * Helper class for asynchronous email interaction.
   */
  private static final class AsynchronousServerMessageSender extends Thread {

    /**
     * The synchronous sender that this thread runs; all sending work is delegated to it.
     */
    private ServerMessageSender _serverMessageSender;

    private AsynchronousServerMessageSender(final ServerManager serverManager, final String smtpHost, int smtpPort, final MailHeader header, final String subject, String subjectCharset, final MimeBodyPart... parts) {
      // The thread name carries the subject, so a hanging send can be identified in thread dumps.
      super("send mail '" + subject + '\'');
      _serverMessageSender = new ServerMessageSender(serverManager, smtpHost, smtpPort, header, subject, subjectCharset, parts);
    }

    public final void send() {
      // As a daemon thread, a send that hangs past the timeout does not keep the JVM from exiting.
      setDaemon(true);
      start();
      try {
        // The caller waits here, so "asynchronous" still blocks for up to MAIL_TIMEOUT; an
        // interrupt ends the wait early and is only logged.
        join(MAIL_TIMEOUT);
      } catch (InterruptedException e) {
        Logging.logError("Error during mail join: " + e, AsynchronousServerMessageSender.class);
      }
      // The worker thread is not stopped after a timeout; it keeps running while the caller
      // returns.
      if (isAlive()) {
        Logging.logWarning("Timeout sending email!", LOGGER);
      }
    }

    @Override
    public final void run() {
      _serverMessageSender.send();
    }
  }

  private static void sendMail(ServerManager serverManager, String smtpHost, int smtpPort, final MailHeader header, final String subject, String subjectCharset, final MimeBodyPart... parts) {
    // A missing host is only logged, and the method returns without an exception, so the caller
    // cannot tell that nothing was sent.
    if (smtpHost == null || smtpHost.isEmpty()) {
      Logging.logError("no smtp host is configured. could not send mail...", LOGGER);
      return;
    }

    final Properties props = new Properties();
    props.setProperty("mail.transport.protocol", "smtp");
    props.setProperty("mail.smtp.host", smtpHost);
    // A port of zero is left out, so JavaMail uses its own default.
    if (smtpPort > 0) {
      props.setProperty("mail.smtp.port", String.valueOf(smtpPort));
    }
    // Called after host and port are set, so javamail.* properties can replace them.
    setMailProperties(serverManager, props);

    // A new Session is created per mail from these properties; no session is shared between sends.
    final Session session = Session.getInstance(props);
    session.setDebug(false);

    Logging.logInfo("Sending email from " + header.getSender() + " to " + header.getRecipients() +
        " with subject " + subject, LOGGER);
    try {
      final Message msg = new MimeMessage(session);
      msg.setFrom(new InternetAddress(header.getSender()));

      // An empty reply-to string is skipped rather than parsed as an address.
      if (header.getReplyTo() != null && !header.getReplyTo().isEmpty()) {
        msg.setReplyTo(getReceivers(header.getReplyTo()));
      }

      msg.setRecipients(Message.RecipientType.TO, getReceivers(header.getRecipients()));
      // Passing null as the encoding lets MimeUtility pick B or Q encoding; a pure-ASCII subject
      // is left unchanged.
      msg.setSubject(MimeUtility.encodeText(subject, subjectCharset, null));
      msg.setSentDate(new Date());

      // A single part's content and content type are copied onto the message itself, so a
      // text-only mail is sent as e.g. text/plain. Two or more parts are wrapped in a
      // MimeMultipart, whose default subtype is mixed.
      if (parts.length == 1) {
        msg.setContent(parts[0].getContent(), parts[0].getDataHandler().getContentType());
      } else {
        final MimeMultipart multipart = new MimeMultipart();
        for (MimeBodyPart part : parts) {
          multipart.addBodyPart(part);
        }
        msg.setContent(multipart);
      }

      Transport transport = session.getTransport("smtp");
      connectTransport(serverManager, transport, smtpHost, smtpPort);
      // getAllRecipients returns only the TO addresses here, since no CC or BCC are set. close is
      // reached only when sending succeeds.
      transport.sendMessage(msg, msg.getAllRecipients());
      transport.close();
    }
    catch (final AddressException e) {
      // Raised by InternetAddress for a malformed sender, reply-to or recipient address.
      Logging.logError("One or more recipients addresses are invalid.\n" + e.getLocalizedMessage(), e, LOGGER);
      throw new SendMailException(e);
    } catch (Exception e) {
      Logging.logError("Could not send mail with subject '" + subject + "'!", e, LOGGER);
      throw new SendMailException(e);
    }
  }

  private static InternetAddress[] getReceivers(String value) throws AddressException {
    final List<InternetAddress> receivers = new ArrayList<InternetAddress>();
    if (value.indexOf(';') > 0) {
      for (String recipient : value.split(";")) {
        recipient = recipient.trim();
        if (recipient.length() > 0) {
          receivers.add(new InternetAddress(recipient));
        }
      }
    } else {
      receivers.add(new InternetAddress(value.trim()));
    }
    return receivers.toArray(new InternetAddress[receivers.size()]);
  }

}
