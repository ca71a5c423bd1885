package de.galbevo.firstspirit.server.communication.notification;

import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.util.Date;

/**
 * Chat text or chat control event; the action code decides which, and TEXT_ACTION (0) is the plain
 * text case.
 */
public class ChatMessage extends Message
{

  public final static int TEXT_ACTION = 0;
  public final static int UPDATE_USER_ADD_ACTION = 1;
  public final static int UPDATE_USER_REMOVE_ACTION = 2;
  public final static int USER_LIST_INIT_ACTION = 3;

  /**
   * Public and final but may be null, as the session-array constructor passes no room.
   */
  public final Long _chatroomid;

  private int _action;
  private Session[] _chat_sessions;
  private boolean _sendToCreator;

  /**
   * Creates a chat message.
   *
   * @param chatRoomID     the chat room identifier
   * @param text           the chat text
   * @param senderSession  the chat message sender
   * @param senderName     the chat message name
   */
  public ChatMessage(Long chatRoomID, String text, Long senderSession, String senderName)
  {
    // Plain text message with no session list; the recipient array of the base message is always
    // null here.
    this(TEXT_ACTION, chatRoomID, null, senderSession, senderName, text);
  }

  /**
   * Creates a chat message.
   *
   * @param action         the action
   * @param chatRoomID     the chat room identifier
   * @param session        the session
   * @param msgSenderID    the chat message sender
   */
  public ChatMessage(int action, Long chatRoomID, Session session, Long msgSenderID, String msgSenderLogin)
  {
    // Wraps the one session in an array, so a null session becomes a one-element array holding
    // null rather than a null array.
    this(action, chatRoomID, new Session[]{session}, msgSenderID, msgSenderLogin, null);
  }

  /**
   * Creates a chat message.
   *
   * @param action        the action
   * @param sessions      the sessions
   * @param msgSenderID   the chat message sender
   */
  public ChatMessage(int action, Session[] sessions, Long msgSenderID, String msgSenderLogin)
  {
    this(action, null, sessions, msgSenderID, msgSenderLogin, null);
  }

  /**
   * Creates a chat message.
   *
   * @param action         the action
   * @param chatRoomID     the chat room identifier
   * @param sessions       the sessions
   * @param senderSessionID the chat message sender
   * @param senderName     the chat message name
   * @param text           the chat text
   */
  public ChatMessage(int action, Long chatRoomID, Session[] sessions, Long senderSessionID, String senderName, String text)
  {
    // A null sender is stored as 0 because the base class keeps a primitive long. Recipients are
    // always null, and the timestamp is the time of construction.
    super(text, null, senderSessionID==null?0:senderSessionID, senderName, new Date());
    _action = action;
    _chat_sessions = sessions;
    _chatroomid = chatRoomID;
  }

  public Session[] getSessionsRefs(){
    return _chat_sessions;
  }

  public int type(){
    return _action;
  }

  public boolean isActionMessage(){
    return _action != TEXT_ACTION;
  }

  public boolean sendToCreator(){
    return _sendToCreator;
  }

  /**
   * Returns the previous value so a caller can restore it afterwards.
   */
  public boolean sendToCreator(boolean enable){
    boolean tmp = _sendToCreator;
    _sendToCreator = enable;
    return tmp;
  }

}
