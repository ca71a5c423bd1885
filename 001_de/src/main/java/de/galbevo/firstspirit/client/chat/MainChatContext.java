/*
 * Handles the removal of a user session in the main chat. It first runs the inherited handling,
 * then passes the same message to every child chat of this context whose user list contains the
 * removed session ID, so those private chats also show that the user left.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.communication.notification.Message;

import java.util.Map;

public class MainChatContext extends DefaultChatContext {

    public MainChatContext(final MessageManager messageManager,
                           final Long id,
                           final ChatMessageHandler msgHandler,
                           final ChatUserList userlist,
                           final ContextCallbackController controller,
                           final ChatMessageParser parser) {
        super(messageManager, id, msgHandler, userlist, controller, parser);
    }

    @Override
    protected void executeRemoveSessionMessage(final Message msg) throws CMSException {
        super.executeRemoveSessionMessage(msg);
        final Long userID = msg.getUserSessionID();
        // The values of the child map are cast to ContextCallbackController, and the message is
        // cast to ChatMessage before insert; any other type there raises ClassCastException.
        final Map chats = DefaultCMSChatManager.getInstance().getChilds(this);
        for (final Object value : chats.values()) {
            final ContextCallbackController callback = (ContextCallbackController) value;
            if (callback.getContext().getUserList().containsSessionWithID(userID)) {
                callback.getContext().insert((ChatMessage) msg, null);
            }
        }
    }
}
