package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.communication.notification.MessageFilter;
import de.galbevo.firstspirit.server.communication.notification.MessageReceiver;

import java.io.IOException;
import java.util.Collection;

@PublicManager
public interface MessageManager {
  /**
   * The unique name of the manager.
   */
  String NAME = "MessageManager";

  /**
   * The overloads differ only in their parameters; the type and id arguments of the Long forms are
   * boxed and may be null.
   */
  void postMessage(final Message message);

  void postMessage(String name, String text);

  void postMessage(final String type, final Long id);

  void postMessage(final String type, final Long id, final Long objectId);

  /**
   * A form that passes a collection of task ids with a project id.
   */
  void postMessage(String name, Collection<Long> taskIds, long projectId);

  void postMessage(String name, long taskID, long userID, long projectId);

  /**
   * The filter is passed together with the receiver it belongs to.
   */
  void registerReceiver(MessageFilter filter, MessageReceiver receiver);

  /**
   * Remove a message via server
   *
   * @param projectId id of the project
   * @param messageId identifier of the message
   *
   * @throws CMSException
   */
  void deleteMessage(long projectId, String messageId) throws CMSException;

  /**
   * Adds a new message to the message board of a project
   *
   * @param projectID id of the project
   * @param userID id of the user
   * @param messageID persistent ID this message should use to identify itself
   * @param messageText message body
   * @param messageType type of the message
   *
   * @throws CMSException
   */
  long addMessage(long projectID, long userID, String messageID, String messageText, String messageType) throws CMSException;

  /**
   * Returns the message board of a project for a user.
   *
   * @param projectID id of the project
   * @param userID id of the user
   *
   * @return the selected project-related message board
   *
   * @throws CMSException
   */
  String getMessageBoard(long projectID, long userID) throws CMSException;

  /**
   * Returns all message boards of a project as a string
   *
   * @param projectId ID des betrachteten Projektes
   *
   * @return all message boards of the project
   * @throws IOException
   */
  String getAllMessageBoards(long projectId) throws IOException;

  /**
   * The boxed Long return type allows null.
   */
  public Long getNextPrivSessionID();

}
