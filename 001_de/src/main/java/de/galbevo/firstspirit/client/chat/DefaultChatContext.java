/*
 * Implements a chat conversation that hands regular incoming messages to its handler and applies
 * action messages (user added, user removed, user list init) itself. Outgoing text becomes a
 * message through the shared chat manager and is posted through the MessageManager on the Swing
 * event thread. The constructor binds the handler back to this context and gives it the parser, so
 * the handler passed in must not be null.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

public class DefaultChatContext implements ChatContext {

    /**
     * Null for the main chat; otherwise the ID of a private chat session.
     */
    protected Long chatSessionID;

    protected ContextCallbackController callbackController;

    protected ChatMessageHandler _msgHandler;

    protected ChatUserList userlist;

    protected final MessageManager _messageManager;

    public DefaultChatContext(MessageManager messageManager, Long id, ChatMessageHandler msgHandler,
            ChatUserList userlist, ContextCallbackController controller, 
            ChatMessageParser parser) {
        _messageManager = messageManager;
        // The handler is set before the parser is passed to it, since the parser is handed over
        // through getMessageHandler.
        setChatSessionID(id);
        setMessageHandler(msgHandler);
        getMessageHandler().setParser(parser);
        setCallbackController(controller);
        setUserList(userlist);
    }

    public ChatUserList getUserList() {
        return userlist;
    }

    public void setUserList(ChatUserList list) {
        userlist = list;
    }

    /**
     * Opens a private chat with the given sessions under a new private session ID from the server.
     */
    public void initPrivSession(List<Session> sessions) throws CMSException {
        // The server supplies a fresh private ID; the participants travel as session refs in the
        // message handed to the callback controller.
        Long privID = _messageManager.getNextPrivSessionID();
        Session[] sessionArray = new Session[sessions.size()];
        sessionArray = sessions.toArray(sessionArray);
        ChatMessage msgAdd = new ChatMessage(0, privID, sessionArray, null, null, null);
        callbackController.openChatSessionAction(msgAdd);
    }

    public void insert(ChatMessage msg, Session s) throws CMSException {
        if (!msg.isActionMessage()) {
            getMessageHandler().insert(msg, s);
        } else {
            executeActionMessage(msg);
        }
    }

    public Long getChatSessionID() {
        return chatSessionID;
    }

    public void setChatSessionID(Long id) {
        chatSessionID = id;
    }

    public ChatMessageHandler getMessageHandler() {
        return _msgHandler;
    }

    public void setMessageHandler(ChatMessageHandler handler) {
        _msgHandler = handler;
        // Binds the handler back to this context, so a handler instance serves one context at a
        // time.
        _msgHandler.setContext(this);
    }

    public void post(final ChatMessage message) {
        // Posting is deferred to the Swing event thread, so post returns before the message is
        // sent and failures there do not reach the caller.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _messageManager.postMessage(message);
            }
        });

    }

    public void post(String txt) throws CMSException {
        ChatMessage msg = DefaultCMSChatManager.getInstance().createChatMessage(txt, this);
        // A private-chat message without target sessions is not sent.
        if (msg._chatroomid != null && msg.getSessions() == null) return;
        post(msg);
    }

    protected void executeRemoveSessionMessage(Message msg) throws CMSException {
        _msgHandler.userRemovedAction((ChatMessage) msg);
    }

    private void executeAddSessionMessage(ChatMessage msg) {
        _msgHandler.userAddedAction(msg);
    }

    private void executeActionMessage(ChatMessage msg) throws CMSException {
        // Other action types are ignored. User list init replaces the list with the message's
        // session refs, copied into a modifiable list.
        if (msg.type() == ChatMessage.UPDATE_USER_ADD_ACTION) executeAddSessionMessage(msg);
        else if (msg.type() == ChatMessage.UPDATE_USER_REMOVE_ACTION) executeRemoveSessionMessage(msg);
        else if(msg.type() == ChatMessage.USER_LIST_INIT_ACTION) getUserList().update(new ArrayList(Arrays.asList(msg.getSessionsRefs())));
    }

    public ContextCallbackController getCallbackController() {
        return callbackController;
    }

    public void setCallbackController(ContextCallbackController controller) {
        callbackController = controller;
    }

}
