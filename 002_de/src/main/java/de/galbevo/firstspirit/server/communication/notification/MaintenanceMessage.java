package de.galbevo.firstspirit.server.communication.notification;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Message implementation which can be {@link #getLocalizedMessage(de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle) localized}
 * and thus returns different return values for {@link #getMessage()} on the client side, based on the client locale.
 */
public class MaintenanceMessage extends Message
{
  private static final long serialVersionUID = 1L;

  /**
   * Used both as the sender name and as the fallback user name when no bundle is found.
   */
  private static final String MAINTENANCE_MODE = "Maintenance mode";
  private static final String MAINTENANCE_MESSAGE_PREFIX = "Message:";

  /**
   * Types of supported maintenance messages.
   */
  public enum Type
  {
    /**
     * Notification of a pending downtime caused by a maintenance task.
     */
    WARNING("fs-resource.fs.server.maintenance.WarningMessage",
        "fs-resource.fs.server.maintenance.ProjectWarningMessage",
        "FirstSpirit server maintenance will be performed in ${0} minutes. Planned duration: about ${1} minutes.",
        "Project maintenance will be performed in ${0} minutes. Planned duration: about ${1} minutes."),

    /**
     * Notification of a pending downtime caused by a maintenance task, where the task requested to disable the current session.
     */
    SESSION_WARNING("fs-resource.fs.server.maintenance.SessionWarningMessage",
        "fs-resource.fs.server.maintenance.ProjectSessionWarningMessage",
        "The FirstSpirit server will become unavailable due to maintenance at ${0}. Planned duration: about ${1} minutes. Please end your session.",
        "The project will become unavailable due to maintenance at ${0}. Planned duration: about ${1} minutes. Please end your session."),

    /**
     * Notification of an active downtime caused by a maintenance task.
     */
    MAINTENANCE("fs-resource.fs.server.maintenance.MaintenanceWarningMessage",
        "fs-resource.fs.server.maintenance.ProjectMaintenanceWarningMessage",
        "The FirstSpirit server is in maintenance mode since ${0}. Planned duration: about ${1} minutes.",
        "The project is in maintenance mode since ${0}. Planned duration: about ${1} minutes."),

    /**
     * Notification of a maintenance task being completed.
     */
    END("fs-resource.fs.server.maintenance.EndMessage",
        "fs-resource.fs.server.maintenance.ProjectEndMessage",
        "FirstSpirit server maintenance has ended.",
        "Project maintenance has ended.");

    private final String _serverKey;
    private final String _projectKey;
    private final String _serverMessage;
    private final String _projectMessage;

    Type(final String serverKey, final String projectKey, final String serverMessage, final String projectMessage)
    {
      this._serverKey = serverKey;
      this._projectKey = projectKey;
      this._serverMessage = serverMessage;
      this._projectMessage = projectMessage;
    }

    /**
     * Returns the default (non-localized) maintenance message for this type.
     *
     * @param info the maintenance information source
     * @return the maintenance message
     */
    public String getMessage(final MaintenanceInfo info)
    {
      final String[] parameters = getParameters(Locale.getDefault(), info);
      final StringBuilder message;
      // No project ids means a server-wide maintenance; otherwise the project text is used.
      if (info.getProjectIds().isEmpty())
      {
        message = new StringBuilder(_serverMessage);
      }
      else
      {
        message = new StringBuilder(_projectMessage);
      }
      // Placeholder ${i} takes parameter i. For example, a WARNING starting in 15 minutes and
      // lasting 30 gives "...in 15 minutes... about 30 minutes."
      for (int i = 0; i < parameters.length; i++)
      {
        StringUtil.replaceInStringBuilder(message, "${" + i + '}', parameters[i]);
      }
      // info.getMessage() must not be null. An empty message adds no suffix line.
      if (!info.getMessage().isEmpty())
      {
        message.append('\n').append(MAINTENANCE_MESSAGE_PREFIX).append(' ').append(info.getMessage());
      }
      return message.toString();
    }

    /**
     * Returns the message text for the given <code>bundle</code>.
     * If no bundle or no bundle locale is available, this method falls back to the english message.
     *
     * @param bundle an extended resource bundle to use for localization
     * @param info the maintenance information source
     * @return the maintenance message
     */
    public String getLocalizedMessage(final ExtendedResourceBundle bundle, final MaintenanceInfo info)
    {
      if (bundle != null)
      {
        final Locale locale = bundle.getLocale();
        // A bundle without a locale falls back to the default English text, the same as no bundle.
        if (locale != null)
        {
          final String key;
          if (info.getProjectIds().isEmpty())
          {
            key = _serverKey;
          }
          else
          {
            key = _projectKey;
          }
          // The parameters are formatted with the bundle's locale, so dates follow the client and
          // not the server default.
          final StringBuilder message = new StringBuilder(bundle.getString(key, getParameters(locale, info)));
          if (!info.getMessage().isEmpty())
          {
            message.append('\n').append(bundle.getString("fs-resource.fs.server.maintenance.MessagePrefix")).append(' ').append(info.getMessage());
          }
          return message.toString();
        }
      }
      return getMessage(info);
    }

    /**
     * Returns the date for the given <code>info</code>.
     *
     * @param info the maintenance information source
     * @return the date
     */
    public Date getDate(final MaintenanceInfo info)
    {
      // SESSION_WARNING is dated at the session warning time and MAINTENANCE at the start time.
      // WARNING and END are dated now.
      if (SESSION_WARNING.equals(this))
      {
        return new Date(info.getSessionWarningTime());
      }
      if (MAINTENANCE.equals(this))
      {
        return new Date(info.getStartTime());
      }
      return new Date();
    }

    String[] getParameters(final Locale locale, final MaintenanceInfo info)
    {
      if (WARNING.equals(this))
      {
        // Truncates toward zero. A start 90 seconds ahead shows 1 minute; a start already passed
        // gives a negative or zero count.
        long startMinutes = TimeUnit.MILLISECONDS.toMinutes(info.getStartTime() - System.currentTimeMillis());
        long duration = TimeUnit.MILLISECONDS.toMinutes(info.getEstimatedEndTime() - info.getStartTime());
        return new String[]{ String.valueOf(startMinutes), String.valueOf(duration) };
      }
      else if (SESSION_WARNING.equals(this) || MAINTENANCE.equals(this))
      {
        // The date text is always the maintenance start time, even for SESSION_WARNING, whose
        // getDate uses the session warning time.
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        long duration = TimeUnit.MILLISECONDS.toMinutes(info.getEstimatedEndTime() - info.getStartTime());
        return new String[]{ df.format(new Date(info.getStartTime())), String.valueOf(duration) };
      }
      // END needs no parameters; its texts contain no placeholders.
      return new String[0];
    }
  }

  private final Type _type;
  private final MaintenanceInfo _info;

  /**
   * Creates a maintenance message for the given <code>type</code> and <code>info</code>, to be received by the specified sessions.
   *
   * @param type the maintenance message type
   * @param info the maintenance information source
   * @param recipientSessions the recipients of this message (sessionID). If equal to null, the message will be sent to all registered
   * event receivers on this server.
   */
  public MaintenanceMessage(Type type, MaintenanceInfo info, Long[] recipientSessions)
  {
    // Takes its timestamp from the type, e.g. the maintenance start for MAINTENANCE.
    this(type, info, recipientSessions, type.getDate(info));
  }

  /**
   * Creates a maintenance message for the given <code>type</code> and <code>info</code>, to be received by the specified sessions.
   *
   * @param type the maintenance message type
   * @param info the maintenance information source
   * @param recipientSessions the recipients of this message (sessionID). If equal to null, the message will be sent to all registered
   * event receivers on this server.
   * @param timestamp the date of the message
   */
  public MaintenanceMessage(Type type, MaintenanceInfo info, Long[] recipientSessions, Date timestamp)
  {
    // The base text is the English default, computed once here. Sender session -1 marks a message
    // that comes from no session.
    super(type.getMessage(info), recipientSessions, -1, MAINTENANCE_MODE, timestamp);
    this._type = type;
    this._info = info;
  }

  @Override
  public String getUser()
  {
    final ExtendedResourceBundle bundle = LookUp.get(ExtendedResourceBundle.class);
    if (bundle != null)
    {
      return bundle.getString("fs-resource.fs.admin.gui.schedule.MaintenanceModeTaskDialog_Title");
    }
    return MAINTENANCE_MODE;
  }

  @Override
  public String getMessage()
  {
    ExtendedResourceBundle bundle = LookUp.get(ExtendedResourceBundle.class);
    // The text is built from the info again on every call, so relative minutes reflect the time of
    // the call.
    return _type.getLocalizedMessage(bundle, _info);
  }

  /**
   * Returns the text of this message, using the given <code>bundle</code> to retrieve the maintenance message.
   *
   * @param bundle an extended resource bundle to use for localization
   * @return the text of this message, based on the given resource <code>bundle</code>
   */
  public String getLocalizedMessage(final ExtendedResourceBundle bundle)
  {
    return _type.getLocalizedMessage(bundle, _info);
  }
}
