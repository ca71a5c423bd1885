package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;
import java.util.Date;

/**
 * Agent that gives read and write access to a message board per store element.
 */
public interface MessageBoardAgent {

	/**
	 * Anonymous subclass, so the type token keeps the MessageBoardAgent generic argument at
	 * runtime.
	 */
	SpecialistType<MessageBoardAgent> TYPE = new SpecialistType<MessageBoardAgent>() {
	};

	/**
	 * Returns a message board for the given entity.
	 *
	 * @param uid The entity
	 *
	 * @return The message board for the entity {@code uid}
	 */
	MessageBoard getMessageBoard(IDProvider uid);

	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Represents a message board which allows reading and writing of messages.
	 */
	interface MessageBoard {

		/**
		 * @return a collection of all messages on this MessageBoard
		 */
		Collection<Message> getMessages();

		/**
		 * Post a new message to the message board.
		 *
		 * @param title the messages title
		 * @param text  the messages content
		 *
		 * @return the new posted message
		 */
		Message postMessage(String title, String text);
	}

	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Represents a message which can be retrieved from a MessageBoard or replied to a previous Message.
	 */
	interface Message {

		/**
		 * @return get the date on which this message was posted
		 */
		Date getDate();

		/**
		 * @return the name of the user who posted this message
		 */
		String getAuthor();

		/**
		 * @return the title of this message
		 */
		String getTitle();

		/**
		 * @return the content of this message
		 */
		String getText();

		/**
		 * @return a collection of all replies to this message
		 */
		Collection<Message> getReplies();

		/**
		 * Posts a new reply to this message.
		 *
		 * @param title the replys title
		 * @param text  the replys content
		 *
		 * @return the new posted message
		 */
		Message postReply(String title, String text);

		/**
		 * Deletes this message.
		 *
		 * @return true if a message was removed, false if the message could not be removed
		 */
		boolean delete();
	}
}
