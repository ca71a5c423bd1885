package de.galbevo.firstspirit.server.communication.notification;

import de.galbevo.common.util.Filter;

/**
 * This internal filter is used to distinguish whether a message is a
 * broadcast (no distinct recipient) or targeted to a fixed set of destinations.
 */
public class MessageFilter implements Filter<Message>
{
  private static final long serialVersionUID = 1L;

  /**
   * With this id only broadcasts pass. The id -1 instead accepts every message.
   */
  public static final long ACCEPT_BROADCAST_ONLY = -2;

  private final long _sessionId;
  private final boolean _acceptChatMessages;

  public MessageFilter(final long sessionId, final boolean acceptChatMessages)
  {
    this._sessionId = sessionId;
    this._acceptChatMessages = acceptChatMessages;
  }

  /**
   * @param message the message to be accepted or not
   * @return true if this message shall be transmitted to the underlying client,
   * false otherwise
   */
  @Override
  public boolean accept(final Message message)
  {
    final Long[] sessions = message.getSessions();
    // When chat is not accepted, a chat message passes only if this session is named as a
    // recipient. Broadcast chat is dropped too.
    if (!_acceptChatMessages && (message instanceof ChatMessage) && !contains(sessions))
    {
      return false;
    }
    if (_sessionId == ACCEPT_BROADCAST_ONLY)
    {
      return allSessions(sessions);
    }
    else
    {
      return _sessionId == -1L|| allSessions(sessions) || contains(sessions);
    }
  }

  @Override
  public String toString()
  {
    final String sId;
    if (_sessionId == ACCEPT_BROADCAST_ONLY)
    {
      sId = "broadcast";
    }
    else if (_sessionId == -1)
    {
      sId = "all";
    }
    else
    {
      sId = "sessionId=" + _sessionId;
    }
    return getClass().getSimpleName() + '[' + sId + ']';
  }

  boolean contains(final Long[] ids)
  {
    if (ids != null)
    {
      for (long id : ids)
      {
        // A null element in the id array throws on unboxing.
        if (_sessionId == id)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Null and empty both count as addressed to all sessions.
   */
  static boolean allSessions(final Long[] ids)
  {
    return ids == null || ids.length == 0;
  }
}
