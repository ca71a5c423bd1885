/*
 * Applies chat events to the bound context's user list and passes them to that context's callback
 * controller. Regular messages go straight to the controller. A removal notifies it only when a
 * session was actually removed, and an addition uses the first session ref. validateUserList makes
 * sure a sender is listed: it takes the session from the main chat's user list or, failing that,
 * from the server's session and user managers, and adds it through a user-add message built on the
 * spot.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

public class DefaultChatMessageHandler implements ChatMessageHandler {
    
    /**
     * Set by DefaultChatContext.setMessageHandler; all event methods need it.
     */
    ChatContext context;
    
    private GuiHost _host;
    
    private ChatMessageParser parser;
    
    public DefaultChatMessageHandler(GuiHost host) {
        _host = host;
    }
    
    public void setContext(ChatContext context) {
        this.context = context;
    }
    
    public ChatContext getContext() {
        return context;
    }
    
    public void userRemovedAction(ChatMessage msg) {
        // An unknown ID removes nothing and raises no callback.
        Session s = getContext().getUserList().removeSession(msg.getUserSessionID());
        if (s != null) getContext().getCallbackController().messageInsertAction(msg, s);
    }
    
    public void userAddedAction(ChatMessage msg) {
        userAddedAction(msg, true);
    }
    
    public void userAddedAction(ChatMessage msg, boolean informCallback) {
        // Only the first session ref is added; a missing or empty array adds nothing.
        Session s = (msg.getSessionsRefs() != null && msg.getSessionsRefs().length > 0) ? msg.getSessionsRefs()[0] : null;
        if (s != null) {
            getContext().getUserList().addSession(s);
            // With informCallback false the user is added silently, as the chat manager does for a
            // freshly opened private chat.
            if (informCallback) getContext().getCallbackController().messageInsertAction(msg, s);
        }
    }
    
    public void insert(ChatMessage msg, Session s) {
        getContext().getCallbackController().messageInsertAction(msg, s);
    }
    
    /**
     * Adds the session with the given ID to the user list if it is not contained yet.
     */
    public void validateUserList(Long id, boolean informGui) throws CMSException {
        if (!getContext().getUserList().containsSessionWithID(id)) {
            // Tries the main chat's user list first.
            Session s = DefaultCMSChatManager.getInstance().getSession(id);
            if (s != null) {
                ChatMessage msg = new ChatMessage(ChatMessage.UPDATE_USER_ADD_ACTION, new Session[] {s}, 
                        id, s.getUser().getLoginName());
                userAddedAction(msg, informGui);
            } else {
                // Not found there: the session and its user's login name are fetched through the
                // server's session and user managers.
                ServerConnection serverConnection = (ServerConnection) _host.getUserService().getConnection();
                final SessionManager sessionManager = serverConnection.getManager(SessionManager.class);
                long userId = sessionManager.getUserID(id);
                Session session = sessionManager.getSession(id);
                final UserManager userManager = serverConnection.getManager(UserManager.class);
                UserDTO dto = userManager.getUserByID(userId);
                ChatMessage msg = new ChatMessage(ChatMessage.UPDATE_USER_ADD_ACTION, new Session[] {session}, id, 
                                                  dto.getLoginName());
                userAddedAction(msg, informGui);
            }
        } 
    }

    public void setParser(ChatMessageParser parser) {
        this.parser = parser;
    }
    
    public ChatMessageParser getParser() {
        return parser;
    }

}
