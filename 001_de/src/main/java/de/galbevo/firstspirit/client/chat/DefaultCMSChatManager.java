/*
 * Keeps one process-wide chat manager that routes incoming chat messages to the matching context
 * and builds outgoing messages for a context. init or getInstance(host) creates the instance,
 * which resolves the client's own session through the host's connection; getInstance() without a
 * host only works after that. Creating the main context, with a null ID, registers its controller,
 * which is then used to resolve sender sessions, to find private chats in a shared child table and
 * to open a chat when a message arrives for an unknown one. So the main context must be created
 * before insert or getChat are used.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.dialog.DefaultChatWindow;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.communication.notification.DefaultStyledChatMessage;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DefaultCMSChatManager implements ClientChatManager {

    /**
     * Replaced by init, cleared by dropInstance, and created lazily by getInstance(host).
     */
    private static ClientChatManager _instance;
    private ContextCallbackController _mainChatController;
    /**
     * Lock for lookups in the child chat table in getChat.
     */
    private final Object sync = new Object();
    private Session _mySession;
    private final MessageManager _messageManager;
    private GuiHost _host;

    /**
     * Class passed to Logging as the source of logged errors.
     */
    private static final Class<DefaultCMSChatManager> LOGGER = DefaultCMSChatManager.class;

    /**
     * A null message manager clears the instance instead of creating one, so a later
     * getInstance(host) tries again.
     */
    public static synchronized void init(MessageManager messageManager, GuiHost host) {
        if (messageManager != null) {
            _instance = new DefaultCMSChatManager(messageManager, host);
        } else {
            _instance = null;
        }
    }

    /**
     * Resolves the own session once, from the session manager of the host's user service
     * connection and that connection's session ID.
     */
    private DefaultCMSChatManager(MessageManager messageManager, final GuiHost host) {
        _messageManager = messageManager;
        _host = host;
        ServerConnection serverConnection = (ServerConnection) _host.getUserService().getConnection();
        final SessionManager manager = serverConnection.getManager(SessionManager.class);
        _mySession = manager.getSession(serverConnection.getSessionId());
    }

    /**
     * On first use, creates the instance from the MessageManager of the host's connection; once an
     * instance exists the host argument is ignored. With no instance and no host it throws
     * IllegalStateException.
     */
    public static synchronized ClientChatManager getInstance(GuiHost host) {
        if (_instance == null) {
            if (host == null) {
                throw new IllegalStateException("not initialized");
            }
            init(((ServerConnection) host.getConnection()).getManager(MessageManager.class), host);
        }
        return _instance;
    }

    public static synchronized void dropInstance() {
        _instance = null;
    }

    /**
     * Only returns an existing instance; before initialization it throws IllegalStateException.
     */
    public static ClientChatManager getInstance() {
        return getInstance(null);
    }

    public ChatContext createChatContext(Long id, ChatUserList userlist, ContextCallbackController controller,
                                         ChatMessageParser parser) {
        // A null ID means the main chat: its controller is remembered for session lookups, chat
        // lookups and opening new chats, and each such call replaces it. Other IDs get a
        // DefaultChatContext. Each context gets its own new handler.
        if (id == null) {
            _mainChatController = controller;
            return new MainChatContext(_messageManager, id, new DefaultChatMessageHandler(_host), userlist, controller,
                                       parser);
        } else {
            return new DefaultChatContext(_messageManager, id, new DefaultChatMessageHandler(_host), userlist,
                                          controller, parser);
        }
    }

    public Session getSession(Long id) {
        // Sender sessions are looked up in the main chat's user list only.
        return _mainChatController.getContext().getUserList().getSession(id);
    }

    public Session mySession() {
        return _mySession;
    }

    /**
     * Table of child chats keyed by chat session ID, created on first request in getChilds.
     */
    Hashtable _childs;

    public Map getChilds(ChatContext chat) {
        // Only a null context or one without a chat session ID gets the table; a context with an
        // ID gets null.
        if (chat != null && chat.getChatSessionID() != null) return null;
        if (_childs == null) {
            _childs = new Hashtable<Long, ChatContext>();
        }
        return _childs;
    }

    public ChatContext getChat(Long id) {
        if (id == null) {
            return _mainChatController.getContext();
        } else {
            // Entries are cast to DefaultChatWindow and their context is returned; an unknown ID
            // yields null.
            synchronized (sync) {
                if (getChilds(_mainChatController.getContext()).containsKey(id)) {
                    return ((DefaultChatWindow)getChilds(_mainChatController.getContext()).get(id)).getContext();
                }
                return null;
            }
        }
    }

    /**
     * Routes one incoming message; a CMSException is logged and ends handling of this message
     * only.
     */
    public void insert(final ChatMessage _msg) {
        try {
            Session s = null;
            // Action messages are inserted without a sender session.
            if(!_msg.isActionMessage()){
                s = getSession(_msg.getUserSessionID()); 
            }
            ChatContext chat = getChat(_msg._chatroomid);
            // No chat for this chatroom ID: a regular message makes the main controller open one,
            // while an action message for an unknown chat is dropped.
            if (chat == null && !_msg.isActionMessage()) {
                chat = _mainChatController.openChatSessionAction(_msg);
                // For a newly opened private chat the sender is added to its user list without
                // informing the GUI before the message is inserted.
                if(chat != null && chat.getChatSessionID() != null){
                    try {
                        chat.getMessageHandler().validateUserList(_msg.getUserSessionID(), false);
                    } catch (CMSException e) {
                        Logging.logError(e.getMessage(), e, LOGGER);
                        return;
                    }
                }
                if (chat != null) chat.insert(_msg, s);
            } else {
                if (chat != null) {
                    // An existing private or main chat gets a missing sender added with GUI
                    // notification; if that fails the message is not inserted.
                    if (chat.getChatSessionID() != null || chat instanceof MainChatContext) {
                        try {
                            chat.getMessageHandler().validateUserList(_msg.getUserSessionID(), true);
                        } catch (CMSException e) {
                            Logging.logError(e.getMessage(), e, LOGGER);
                            return;
                        }
                    }
                    chat.insert(_msg, s);
                }
            }
        } catch (CMSException e) {
            Logging.logError(e.getMessage(), e, LOGGER);
            return;
        }
    }

    /**
     * Messages are routed one by one in list order; an exception other than CMSException stops the
     * rest.
     */
    public void insert(List<ChatMessage> msgs) {
        for (ChatMessage message : msgs) {
            insert(message);
        }
    }

    /**
     * Builds an outgoing message using the chat window's interpreter mode, asks for it to reach
     * its creator as well, and sets the target sessions from the chat's user list. If no targets
     * were found but the message has a chatroom ID, only the sender's session is targeted.
     */
    public ChatMessage createChatMessage(String txt, ChatContext chat) {
        int interpreterMode = ((DefaultChatWindow) chat.getCallbackController()).getInterpreterMode();
        ChatMessage message = createChatMessage(txt, chat, interpreterMode);
        message.sendToCreator(true);
        Long[] sessions = getTargetSessionIDs(chat, message);
        if (sessions == null && message._chatroomid != null) sessions = new Long[]{message.getUserSessionID()};
        message.setSessions(sessions);
        if (!message.sendToCreator()) {
            // if not requested to send message to creator client
            Session s = chat.getUserList().getSession(message.getUserSessionID());
            chat.getCallbackController().messageInsertAction(message, s);
        }
        return message;
    }

    private ChatMessage createChatMessage(String msg, ChatContext bean, int interpreterMode) {
        ServerConnection connection = (ServerConnection) _host.getUserService().getConnection();
        // Interpreter mode yields a styled message filled by the context's parser; any other mode
        // yields a plain message.
        if (interpreterMode == DefaultChatWindow.INTERPRETER_MODE) {
            DefaultStyledChatMessage m = new DefaultStyledChatMessage(bean.getChatSessionID(), msg, connection.getSessionId(),
                                                              connection.getUser().getLoginName());
            bean.getMessageHandler().getParser().parse(m, msg);
            return m;
        } else {
            return new ChatMessage(bean.getChatSessionID(), msg, Long.valueOf(connection.getSessionId()),
                                   connection.getUser().getLoginName());
        }
    }

    private Long[] getTargetSessionIDs(ChatContext bean, ChatMessage msg) {
        // The main chat gets null, meaning no explicit target list. Otherwise nothing is excluded
        // when the creator should receive the message, and the own session ID is excluded when
        // not.
        if (bean.getChatSessionID() == null) return null;
        Long id = msg.sendToCreator() ? null : Long.valueOf(((ServerConnection) _host.getUserService().getConnection()).getSessionId());
        List<Long> list = bean.getUserList().getIds(id);
        return list.toArray(new Long[list.size()]);
    }
}
