package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;
import java.util.Date;

/**
 * Manage a message board to display server side information or dialog with the user.
 */
public interface MessageBoardAgent {

    /**
     * Type information for Message board actions.
     */
    SpecialistType<MessageBoardAgent> TYPE = new SpecialistType<MessageBoardAgent>(null) { };

    /**
     * Get a message board for a specific element identified by the given {@code idProvider}.
     * @param idProvider the element to get a message board for.
     * @return The message board of the element.
     */
    MessageBoard getMessageBoard(IDProvider idProvider);

    /**
     * A message on a board; replies form a tree of messages under it.
     */
    interface Message {
        Date getDate();

        String getAuthor();

        String getTitle();

        String getText();

        Collection<Message> getReplies();

        /**
         * Returns the newly posted reply.
         */
        Message postReply(String title, String text);

        /**
         * Returns false when the deletion fails.
         */
        boolean delete();
    }

    interface MessageBoard {
        Collection<Message> getMessages();

        /**
         * Posts a top-level message and returns it.
         */
        Message postMessage(String title, String text);
    }
}
