package de.galbevo.firstspirit.server.communication.mail;

/**
 * Utility class for sending mails.
 * @deprecated no longer functional
 */
@Deprecated
public class MailSender
{
    /**
     * Sends a message to the designated mail server (currently defunct).
     *
     * @deprecated no longer functional
     * @param smtpHost The mail server
     * @param from The mail originator
     * @param recipient The mail recipients (multiple recipients are separated by a comma)
     * @param subject The mail subject
     * @param message The mail message
     * @return <code>false</code>
     */
    @Deprecated
    public static boolean sendServerMessage( String smtpHost, String from, String recipient, String subject, String message )
    {
      // Always reports failure and sends nothing; no argument is looked at.
      return false;
    }
}
