package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.MessageService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation for interface MessageService
 * @see de.galbevo.firstspirit.access.MessageService
 */
public class MessageServiceImpl implements MessageService {

  private final ManagerProvider _managerProvider;
  private final UserImpl _senderUser;

  public MessageServiceImpl(final ManagerProvider managerProvider, final UserImpl sender) {
    _managerProvider = managerProvider;
    _senderUser = sender;
  }

  /**
   * Send a message to all users with sender information.
   *
   * @param body The body of the message
   */
  @Override
  public void sendMessage(final String body) {
    // Broadcasts pass the sender by name, while the targeted variants below pass the sender id.
    getManager().postMessage(body, _senderUser.getName());
  }

  /**
   * Send a message to a list of users with sender information.
   *
   * @param body The body of the message
   * @param users The users that should receive the message
   */
  @Override
  public void sendMessage(final String body, final List<User> users) {
    // Only ids are sent; an empty list yields an empty id list, and a null list fails here.
    final ArrayList<Long> userIds = new ArrayList<Long>(users.size());
    for (final User user : users) {
      userIds.add(user.getId());
    }
    getManager().postMessage(body, userIds, _senderUser.getId());
  }

  /**
   * Send a message to all users of a given group with sender information.
   *
   * @param body The body of the message
   * @param group The group that should receive the message
   */
  @Override
  public void sendMessage(final String body, final Group group) {
    // A group is addressed by project id together with group id.
    getManager().postMessage(body, group.getProjectID(), group.getId(), _senderUser.getId());
  }

  private MessageManager getManager() {
    return _managerProvider.getManager(MessageManager.class);
  }
}
