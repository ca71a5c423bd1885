package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.Group;

import java.util.List;

/**
 * A service to send messages to the workspace clients.
 *
 */
public interface MessageService {

	/**
	 * Sends the given message to all users that are currently logged in to
	 * this project.
	 *
	 * @param message the message to send
	 */
	void sendMessage(String message);

	/**
	 * Sends the given message to the given users.
	 *
	 * @param message the message to send
	 * @param users the recipients of this message
	 */
	void sendMessage(String message, List<User> users);

	/**
	 * Sends the given message to all users that are currently a member of this group.
	 *
	 * @param message the message to send
	 * @param group the group to send a message to
	 */
	void sendMessage(String message, Group group);
}
