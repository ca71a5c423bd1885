package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.chat.ContextCallbackController;
import de.galbevo.firstspirit.client.chat.DefaultCMSChatManager;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Chat Window for CMS Server messages.
 */
public class CMSChatWindow
        extends DefaultChatWindow {
    /**
     * Logger class.
     */
    private static final Class LOGGER = CMSChatWindow.class;

    /**
     * Instance.
     */
    private static CMSChatWindow _instance = null;

    /**
     * Message Queue.
     */
    private final ConcurrentLinkedDeque<Message> _queue = new ConcurrentLinkedDeque<Message>();

    /**
     * Update thread.
     */
    private ChatUpdater _chatUpdater;

    /**
     * Constructor.
     *
     * @param host gui host
     */
    protected CMSChatWindow(final GuiHost host) {
        // Neither a parent window nor a context is passed up; the superclass builds this top-level
        // chat without them.
        super(null, null, host);
        setInterpreterMode(INTERPRETER_MODE);
    }

    /**
     * Gets or creates a CMSChatWindow instance.
     *
     * @param host gui host
     * @return chat window
     */
    public static synchronized CMSChatWindow getInstance(final GuiHost host) {
        // Lazy singleton; the host is used only on the first call, and later calls return the
        // existing window whatever host they pass.
        if (_instance == null) {
            _instance = new CMSChatWindow(host);
        }
        return _instance;
    }

    /**
     * @return <code>true</code> if the instance is not <code>null</code>
     */
    public static boolean isRunning() {
        return _instance != null;
    }

    /**
     * Perform the close action of this instance.
     */
    protected void closeButtonAction() {
        exit();
    }

    /**
     * Starts the chat.
     */
    public void start() {
        // exit() clears _instance, so start() on a window that has been exited fails here until
        // getInstance creates a new one.
        if (_instance == null) {
            throw new IllegalArgumentException("cms_chat is not initialized !!!");
        }

        GuiUtil.centerWindowOnScreen(this);

        setVisible(true);

        _split.setDividerLocation(0.7);
        _inputField.grabFocus();
    }

    /**
     * Exits the instance.
     */
    public void exit() {
        // The session-closed notice is sent only while an updater thread exists, which happens
        // once update() has received at least one message.
        if (_chatUpdater != null) {
            chatSessionClosed(this);
            _chatUpdater._exit();
            _chatUpdater = null;
        }

        // Child chat windows are hidden but not removed from the manager's map here.
        final Map chats = DefaultCMSChatManager.getInstance().getChilds(getContext());

        if (!chats.isEmpty()) {
            for (Object o : chats.values()) {
                DefaultChatWindow chat = (DefaultChatWindow) o;
                chat.setVisible(false);
            }
        }

        setVisible(false);
        // Clearing the singleton makes isRunning() false and lets the next getInstance build a new
        // window.
        _instance = null;
    }

    /**
     * Notification on session closing.
     *
     * @param _chat chat window
     */
    public void chatSessionClosed(final DefaultChatWindow _chat) {
        final List<Long> v = new ArrayList<Long>();
        final List<Long> all = _chat.getContext().getUserList().getIds();
        String user = "";

        // Only sessions other than our own are notified; our own entry supplies the login name
        // sent as the sender.
        if ((all != null) && (!all.isEmpty())) {
            final long sessionId = ((ServerConnection) getHost().getConnection()).getSessionId();

            for (Long sid : all) {
                if (!sid.equals(sessionId)) {
                    v.add(sid);
                } else {
                    user = _chat.getContext().getUserList().getSession(sid).getUser().getLoginName();
                }
            }

            // If we are the only participant, no message is posted, but the chat is still removed
            // from the child map below.
            if (!v.isEmpty()) {
                Long[] sessionIDs = new Long[v.size()];
                sessionIDs = v.toArray(sessionIDs);
                final ChatMessage msg = new ChatMessage(2, _chat.getContext()
                        .getChatSessionID(), null, sessionId, user);
                msg.setSessions(sessionIDs);

                try {
                    getContext().post(msg);
                } catch (CMSException e) {
                    Logging.logError("could not post chat message", e, LOGGER);
                }
            }
        }

        if (_chat.getContext().getChatSessionID() != null) {
            // Removal is keyed by chat session id; a null id would leave nothing to match, so it
            // is skipped.
            DefaultCMSChatManager.getInstance().getChilds(getContext()).remove(_chat.getContext().getChatSessionID());
            Logging.logDebug("chats : " + DefaultCMSChatManager.getInstance().getChilds(getContext())
                    .size(), LOGGER);
        }
    }

    /**
     * Sets the interpreter mode as specified for all childs of this instance.
     *
     * @param mode interpreter mode
     */
    public void setInterpreterMode(final int mode) {
        // The constructor calls this before any children exist, so at that point only the
        // superclass mode changes.
        super.setInterpreterMode(mode);

        final Map map = DefaultCMSChatManager.getInstance().getChilds(getContext());

        if ((map != null) && (!map.isEmpty())) {
            for (Object o : map.values()) {
                final ContextCallbackController c = (ContextCallbackController) o;
                ((DefaultChatWindow) c).setInterpreterMode(mode);
            }
        }
    }

    /**
     * Returns a window size for this instance.
     *
     * @return window size
     */
    protected Dimension getInitSize() {
        return new Dimension(450, 600);
    }

    /**
     * Creates a popup menu.
     *
     * @param list user list
     * @return popup menu
     */
    protected JPopupMenu createUserListPopupMenu(final JList list) {
        final JPopupMenu _menu = super.createUserListPopupMenu(list);

        final JMenuItem _privMsg = new JMenuItem(getHost().getResourceBundle()
                .getString("de.galbevo.firstspirit.chat.initChatMsg"));

        // Starts disabled; it is presumably enabled when a selection is made, since nothing in
        // this method enables it.
        _privMsg.setEnabled(false);
        _privMsg.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {

                final int[] rows = list.getSelectedIndices();
                final List<Session> userSessions = new ArrayList<Session>();
                for (int row : rows) {
                    Session s = (Session) list.getModel().getElementAt(row);
                    userSessions.add(s);
                }

                // The finally block restores the cursor on both the success path and the error
                // path.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                try {
                    getContext().initPrivSession(userSessions);
                } catch (CMSException e1) {
                    Logging.logError("could not init private chat session", e1, LOGGER);
                    return;
                } finally {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });

        _menu.add(_privMsg);
        return _menu;
    }

    /**
     * Updates the queue.
     *
     * @param message message
     */
    public void update(final Message message) {

        // Messages are appended here from any thread and removed by the updater; the queue is a
        // concurrent one, so neither side needs a lock.
        _queue.add(message);

        if (_chatUpdater == null) {
            _chatUpdater = new ChatUpdater();
            _chatUpdater.start();
        } else {
            // Interrupting wakes the updater from its 5 s sleep so that new messages are inserted
            // at once instead of on the next cycle.
            if (!_chatUpdater.isInterrupted()) {
                _chatUpdater.interrupt();
            }
        }
    }

    /**
     * Internal object thread.
     */
    class ChatUpdater
            extends Thread {
        /**
         * Set when the thread should stop.
         */
        private boolean _exit;

        /**
         * Marks the thread for stopping and interrupts it.
         */
        synchronized public void _exit() {
            _exit = true;
            interrupt();
        }

        /**
         * Inserts message and bring CMS Chat Dialog to front.
         */
        private void execute() {
            // The window is brought to front only when auto-to-front is on and there is something
            // to insert.
            if (getAutoToFront() && !_queue.isEmpty()) {
                CMSChatWindow.getInstance(getHost()).toFront();
            }

            while (!_queue.isEmpty()) {
                while (!_queue.isEmpty()) {
                    // Every queued message is cast to ChatMessage; a different Message subtype
                    // would throw ClassCastException and end the thread.
                    final Message event = _queue.removeFirst();
                    DefaultCMSChatManager.getInstance().insert((ChatMessage) event);
                }
            }
        }

        /**
         * Updates the CMS Chat Dialog after a given interval.
         */
        public void run() {
            while (true) {
                try {
                    execute();
                    // When no interrupt comes, the queue is polled every 5000 ms.
                    sleep(5000);
                } catch (InterruptedException e) {
                    // The _exit flag is checked only after an interrupt, so _exit() must set the
                    // flag before interrupting; otherwise the loop would run again.
                    if (_exit) {
                        break;
                    }

                    execute();
                }
            }
        }
    }
}
