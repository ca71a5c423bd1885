/*
 * A Swing chat frame that shows messages in a read-only styled text pane, lists the participants'
 * sessions in a list beside it, and sends typed lines through a ChatContext created by
 * DefaultCMSChatManager. The constructor builds the GUI first and only then creates the context,
 * handing it the same parser and user list model the GUI uses, so getContext works only after
 * construction has finished. Incoming messages are written into the document through
 * messageInsertAction, and openChatSessionAction spawns a further window of this class for a new
 * chat room. Sent lines are kept in UserPostingInputCache for arrow-key recall.
 * AutoScrollableViewport keeps the output scrolled to the newest text.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.chat.ChatContext;
import de.galbevo.firstspirit.client.chat.ChatMessageParser;
import de.galbevo.firstspirit.client.chat.ChatUserList;
import de.galbevo.firstspirit.client.chat.ContextCallbackController;
import de.galbevo.firstspirit.client.chat.DefaultCMSChatManager;
import de.galbevo.firstspirit.client.chat.DefaultStyledChatDocument;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Standard user interface implementation for a chat window in the FirstSpirit
 * client application.
 *
 */
public class DefaultChatWindow
	extends JFrame
	implements ContextCallbackController, ActionListener {

	/**
	 * Divider of the output/user-list split; it is reset to 70 percent of the width on every
	 * resize of the content pane.
	 */
	protected JSplitPane _split;
	/**
	 * History of sent lines, shared by postButtonAction, which adds to it, and the arrow-key
	 * listener on the input field, which walks through it.
	 */
	protected UserPostingInputCache _postings;
	protected boolean _autoToFront;
	protected JTextPane outputPane;
	protected FsTextField _inputField;
	protected JScrollPane _paneScroller;
	private Thread autoMode;
	public static final int COMMON_MODE = 0;
	public static final int INTERPRETER_MODE = 1;
	/**
	 * Parent controller given to the constructor; it is passed on unchanged to every window opened
	 * by openChatSessionAction.
	 */
	private final ContextCallbackController callbackController;
	private GuiHost _host;
	/**
	 * Class object used as the logging category for all Logging calls in this file, including
	 * those in the nested list model.
	 */
	private static final Class<DefaultChatWindow> LOGGER = DefaultChatWindow.class;
	private JCheckBoxMenuItem _toFrontItem;
	private JMenuItem _closeItem;
	private JButton _closeBtn, _goBtn;
	private JMenuItem _style;
	/**
	 * Copied into each window spawned by openChatSessionAction so child chats share this window's
	 * mode.
	 */
	int interpreterMode;
	/**
	 * Null until the constructor has built the GUI; getContext throws while it is still null.
	 */
	protected ChatContext context;

	/**
	 *
	 * Constructor
	 * @param parent Parent
	 * @param host Fs client gui driver
	 */
	public DefaultChatWindow(Long windowId, ContextCallbackController parent, GuiHost host) {
		// The host has to be stored first because the title, every button and menu label read its
		// resource bundle.
		_host = host;
		setIconImages(IconLibrary.getWindowIconImages());
		callbackController = parent;
		setTitle(_host.getResourceBundle().getString("fs.client_Chat") + " ("
			+ _host.getConnection().getUser().getLoginName() + ")"
		);
		_postings = new UserPostingInputCache();
		// Closing by the window frame does nothing by itself; the window listener added below
		// routes it through closeButtonAction, so CMSChatWindow is told about the closed session.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setSize(getInitSize());

		final ChatMessageParser parser = new ChatMessageParser();
		final ChatUserList userModel = new UserListModel();

		// The parser and user model passed here are the same instances given to createChatContext
		// next, so the document and list show what the context feeds into them.
		initChatWindowGui(parser, userModel);
		context = DefaultCMSChatManager.getInstance(host).createChatContext(windowId, userModel, this, parser);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeButtonAction();
			}
		});

		setVisible(true);
	}

	/**
	 * Returns the FS driver object.
	 * @return Fs driver
	 */
	protected GuiHost getHost() {
		return _host;
	}

	/**
	 * Returns the initial size for the chat window.
	 * @return Init size
	 */
	protected Dimension getInitSize() {
		// Subclasses can override this to change the starting size of 450 by 250 pixels.
		return new Dimension(450, 250);
	}

	/**
	 * Initializes the GUI components for the chat window.
	 * @param parser Message parser
	 * @param list User list model
	 */
	protected void initChatWindowGui(ChatMessageParser parser, ChatUserList list) {
		getContentPane().setLayout(new BorderLayout());
		BgrdPanel imgPanel = new BgrdPanel(new BorderLayout());
		final JList userList = new JList();
		final JPopupMenu _popup = createUserListPopupMenu(userList);
		userList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mev) {
				JList list = (JList) mev.getSource();
				// A double-click acts on every selected row, not only the clicked one; each model
				// element is cast to Session and its ID boxed for postMessages.
				if (mev.getClickCount() == 2) {
					int[] rows = list.getSelectedIndices();
					Long userSessionsIDs[] = new Long[rows.length];
					for(int i=0; i<rows.length; i++) {
						userSessionsIDs[i] = new Long(((Session)userList.getModel().getElementAt(rows[i])).getID());
					}
					postMessages(userSessionsIDs);
				}
			}
			// Popup triggers fire on press on some platforms and on release on others, so both
			// events go through the same check.
			public void mouseReleased(MouseEvent rEv) {
				mousePressed(rEv);
			}
			public void mousePressed(MouseEvent mev) {
				if (mev.isPopupTrigger()) {
					JList list = (JList) mev.getSource();
					if (_popup != null) {
						final Point p = new Point(mev.getX(), mev.getY());
						int idx = list.locationToIndex(p);
						if (idx != -1) {
							// Right-clicking an unselected row adds it to the existing selection
							// instead of replacing it: with rows 0 and 2 selected, a right-click
							// on row 4 leaves 0, 2 and 4 selected.
							if (!list.getSelectionModel().isSelectedIndex(idx)) {
								list.getSelectionModel().addSelectionInterval(idx, idx);
							}
							_popup.show(list, p.x, p.y);
						}
					}
				}
			}
		});
		userList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		userList.setCellRenderer(createUserListRenderer(_host));
		userList.setModel(list);
		outputPane = new JTextPane();
		// The styled document gets the same parser the chat context receives, so message markup is
		// interpreted consistently.
		outputPane.setDocument(new DefaultStyledChatDocument(parser));
		outputPane.setEditable(false);
		outputPane.setBackground(Color.white);
		_paneScroller = new JScrollPane();
		// The custom viewport must be installed before the view is set so its setViewSize override
		// handles every growth of the text pane.
		_paneScroller.setViewport(new AutoScrollableViewport());
		_paneScroller.setViewportView(outputPane);
		_paneScroller.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
		_split = new JSplitPane(
			JSplitPane.HORIZONTAL_SPLIT, _paneScroller, new JScrollPane(userList)
		);
		_split.setContinuousLayout(true);
		_split.setDividerSize(7);
		_split.setOneTouchExpandable(true);
		_inputField = new FsTextField();
		// Pressing Enter in the field fires actionPerformed, which sends the text just like the
		// send button.
		_inputField.addActionListener(this);
		_inputField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Down walks forward and up walks back through the history; when the cursor runs
				// past the newest entry getNext returns null and the field is cleared.
				if(e.getKeyCode() == KeyEvent.VK_DOWN) {
					Object obj = _postings.getNext();
					if(obj != null) {
						_inputField.setText(obj.toString());
					} else {
						_inputField.setText(null);
					}
				} else if(e.getKeyCode() == KeyEvent.VK_UP) {
					Object obj = _postings.getPrevious();
					if(obj != null) {
						_inputField.setText(obj.toString());
					} else {
						_inputField.setText(null);
					}
				}
			}
		});
		_goBtn = new FsButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.chat.sendMessageMsg"));
		_goBtn.setOpaque(false);
		_goBtn.addActionListener(this);
		_closeBtn = new FsButton(_host.getResourceBundle().getString("global_Close"));
		_closeBtn.addActionListener(this);
		_closeBtn.setOpaque(false);
		JPanel bottomP = new JPanel(new BorderLayout());
		bottomP.setOpaque(false);
		JPanel _p = new JPanel(new BorderLayout(0, 5));
		_p.setOpaque(false);
		_p.add("East", _closeBtn);
		JPanel postP = new JPanel(true);
		postP.setBorder(new EmptyBorder(0, 0, 10, 0));
		BoxLayout boxL = new BoxLayout(postP, BoxLayout.X_AXIS);
		postP.setLayout(boxL);
		postP.setOpaque(false);
		postP.add(_inputField);
		postP.add(_goBtn);
		bottomP.add("Center", postP);
		bottomP.add("South", _p);
		JMenuBar menuB = new JMenuBar();
		JMenu configmenu = new JMenu(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_SettingMsg"));
		configmenu.setMnemonic(configmenu.getText().charAt(0));
		_closeItem = new JMenuItem(_host.getResourceBundle().getString("global_Quit"));
		_closeItem.addActionListener(this);
		_toFrontItem = new JCheckBoxMenuItem(_host.getResourceBundle().getString("de.galbevo.firstspirit.chat.toFrontMsg"), false);
		_toFrontItem.addActionListener(this);
		// Keeps _autoToFront in step with the check box, which starts unchecked, so the flag
		// starts as false.
		setAutoToFront(_toFrontItem.isSelected());
		configmenu.add(_toFrontItem);
		configmenu.add(_closeItem);
		menuB.add(configmenu);
		imgPanel.add("Center", _split);
		imgPanel.add("South", bottomP);

		getContentPane().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Any divider position the user dragged to is lost on the next resize; at a width
				// of 450 the divider lands near 315 pixels.
				_split.setDividerLocation(0.7);
			}
		});
		setJMenuBar(menuB);
		getContentPane().add("Center", imgPanel);
	}

	/**
	 * Implements ActionListener.
	 */
	public void actionPerformed(ActionEvent e) {
		// The source is matched against the stored components, so each control here must have this
		// window registered as its listener.
		if(e.getSource().equals(_toFrontItem)) {
			setAutoToFront(((JCheckBoxMenuItem) e.getSource()).isSelected());
		} else if(e.getSource().equals(_closeItem) || e.getSource().equals(_closeBtn)) {
			closeButtonAction();
		} else if(e.getSource().equals(_inputField) || e.getSource().equals(_goBtn)) {
			postButtonAction();
		}
	}

	protected void postButtonAction() {
		// The original background is saved so it can be restored after the light gray shown while
		// posting.
		Color background = _inputField.getBackground();
		String _posting = _inputField.getText();
		// Empty input is ignored and is not added to the history.
		if(_posting == null || _posting.length() <= 0) {
			return;
		}
		_inputField.setBackground(Color.lightGray);
		// The line enters the history before posting, so it can still be recalled if post fails.
		_postings.add(_posting);
		try {
			post(_posting);
		} catch (CMSException e) {
			Logging.logError(e.getMessage(),e, LOGGER);
		} 
		_inputField.setText(null);		
		_inputField.setBackground(background);
	}

	protected void closeButtonAction() {
		// The window is hidden and disposed before CMSChatWindow is notified, so the manager sees
		// an already closed window.
		this.setVisible(false);		
		dispose();		
		CMSChatWindow.getInstance(_host).chatSessionClosed(this);
	}

	public int getInterpreterMode() {
		return interpreterMode;
	}

	public void setInterpreterMode(int mode) {
		this.interpreterMode = mode;
	}
	/**
	 * Opens a notification dialog for the sessions with the given IDs.
	 * @param sessionIDs the IDs of the sessions to notify
	 */
	protected void postMessages(Long[] sessionIDs) {
		// A null array is ignored, but an empty one still opens a dialog with an empty list; an ID
		// missing from the user list adds a null entry.
		if(sessionIDs == null) {
			return;
		}
		List<Session> _v = new ArrayList<>();
		for(int i=0; i<sessionIDs.length; i++) {
			_v.add(getContext().getUserList().getSession(sessionIDs[i].longValue()));
		}
		new NotifySessionDialog(_host, _v);
	}

	protected DefaultStyledChatDocument getDocument() {
		// The cast holds because initChatWindowGui installs a DefaultStyledChatDocument as the
		// output pane's document.
		return (DefaultStyledChatDocument) outputPane.getDocument();
	}

	protected boolean getAutoToFront() {
		return _autoToFront;
	}

	protected void setAutoToFront(boolean toFront) {
		_autoToFront = toFront;
	}

	protected JPopupMenu createUserListPopupMenu(final JList list) {
		JPopupMenu _menu = new JPopupMenu();
		JMenuItem _sendMsg = new JMenuItem(_host.getResourceBundle().getString("global_SignalReboot"));
		// The single popup item performs the same action as a double-click: it collects the
		// selected sessions and calls postMessages.
		_sendMsg.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int[] rows = list.getSelectedIndices();
					Long userSessionsIDs[] = new Long[rows.length];
					for(int i=0; i<rows.length; i++) {
						userSessionsIDs[i] = new Long(((Session)list.getModel().getElementAt(rows[i])).getID());
					}
					postMessages(userSessionsIDs);
				}
			}
		);
		_menu.add(_sendMsg);
		return _menu;
	}

	protected void post(String txt) throws CMSException {
		// Goes through getContext, so this throws IllegalArgumentException if called before the
		// constructor has created the context.
		getContext().post(txt);
	}

	/**
	 * Returns the interal parser of this chat window.
	 * @return Message parser
	 */
	public ChatMessageParser getParser() {
		return getContext().getMessageHandler().getParser();
	}

	public void messageInsertAction(ChatMessage msg, Session s) {
		// Ordinary messages are inserted with their sender's session; only the user-added and
		// user-removed actions become system lines, and any other action type is dropped.
		if(!msg.isActionMessage()) {
			getDocument().insertMessage(msg, s);
		} else if(msg.type() == ChatMessage.UPDATE_USER_ADD_ACTION) {
			// For a join the text names msg.getUser(), while the leave text below names the login
			// of session s; the admin flag in both comes from the session's user.
			getDocument().insertSystemMessage(
					_host.getResourceBundle().getString("de.galbevo.firstspirit.chat.user_Entered", msg.getUser()),
					msg.getUser(),
					s.getUser().isServerAdmin()
			);
		} else if(msg.type() == ChatMessage.UPDATE_USER_REMOVE_ACTION) {
			getDocument().insertSystemMessage(
					_host.getResourceBundle().getString("de.galbevo.firstspirit.chat.user_Gone", s.getUser().getLoginName()),
					msg.getUser(),
					s.getUser().isServerAdmin()
			);
		}
	}

	public ChatContext openChatSessionAction(ChatMessage msg) {
		// Session objects are taken from the message if present, otherwise looked up by ID; with
		// neither, no window opens and null is returned.
		Session[] s = msg.getSessionsRefs();
		if (s == null) {
			Long[] ids = msg.getSessions();
			if (ids == null) {
				return null;
			}
			s = new Session[ids.length];
			for(int i=0; i<ids.length; i++) {
				s[i] = DefaultCMSChatManager.getInstance().getSession(ids[i]);
			}
		}

		// The new window shares this window's callback controller and host, and receives its
		// interpreter mode and parser tags below.
		DefaultChatWindow chat = new DefaultChatWindow(msg._chatroomid, callbackController, _host);
		chat.setInterpreterMode(getInterpreterMode());
		chat.getParser().setElementSuffix(getParser().getBeginTag(), getParser().getEndTag());
		ChatUserList list = chat.getContext().getUserList();
		// Update sorts the list it gets in place, so it is handed a copy and the array s keeps its
		// order.
		list.update(new ArrayList<>(Arrays.asList(s)));
		Session mySession = DefaultCMSChatManager.getInstance().mySession();
		// The own session is added only if missing; addSession inserts it later on the event
		// thread.
		if(!chat.getContext().getUserList().contains(mySession)) {
			chat.getContext().getUserList().addSession(mySession);
		}
		// Registers the new window in the manager's child map under the room ID so later messages
		// for that room can find it.
		DefaultCMSChatManager.getInstance().getChilds(null).put(msg._chatroomid, chat);
		chat.setVisible(true);
		return chat.getContext();
	}

	public ChatContext getContext() {
		// Guards every context use against calls made before the constructor has assigned the
		// context.
		if(this.context == null) {
			throw new IllegalArgumentException("chat bean not initialized !!!");
		}
		return this.context;
	}

	protected ListCellRenderer createUserListRenderer(final GuiHost host) {
		return new ListCellRenderer() {
			public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus)
			{
				final Session session = (Session) value;
				UserDTO user = session.getUser();
				String pn = "";
				// A project suffix is shown only for sessions bound to a project that the admin
				// service can still find, giving labels like "login (project)".
				if (session.isBoundToProject()) {
					final Project p = host.getConnection().getService(AdminService.class).
							getProjectStorage().
							getProject(session.getProjectId());
					if(p!=null) {
						pn = " ("+p.getName()+")";
					}
				}
				JLabel label = new JLabel(user.getLoginName() + pn);
				// Server admins are drawn red instead of black when unselected; selected rows are
				// white on blue for everyone.
				if (user.isServerAdmin()) {
					label.setForeground(isSelected ? Color.white : Color.red);
					label.setBackground(isSelected ? Color.blue : Color.white);
				} else {
					label.setForeground(isSelected ? Color.white : Color.black);
					label.setBackground(isSelected ? Color.blue : Color.white);
				}
				label.setOpaque(true);
				label.setBorder(new EmptyBorder(0, 5, 0, 5));
				return label;
			}
		};
	}

	/**
	 * Keeps the output pinned when new text arrives: if the view was at the bottom or the top, it
	 * is moved down by the growth in height.
	 */
	protected class AutoScrollableViewport
			extends JViewport {

		public void setViewSize(final Dimension newSize) {
			final int curr = getViewSize().height;
			final JScrollBar _bar = _paneScroller.getVerticalScrollBar();
			final boolean _changed = newSize.height > curr;
			// The whole condition reduces to the height not growing, in which case the size is set
			// without moving the view.
			if ((getViewPosition().y == 0 && !_changed) || !_changed) {
				super.setViewSize(newSize);
				return;
			}
			final int pos = _bar.getMaximum() - _bar.getModel().getExtent();
			// Example: view height 400 growing to 460, bar maximum 400 with extent 100 and
			// position 300; pos is 300 and equals y, so y becomes min(460, 360) = 360.
			if (_changed && (pos == getViewPosition().y || getViewPosition().y == 0)) {
				final Point p = getViewPosition();
				int _y = Math.min(
					newSize.height, p.y + (newSize.height - curr)
				);
				setViewPosition(new Point(p.x, _y));
			}
			super.setViewSize(newSize);
		}

		protected ViewListener createViewListener() {
			return new ResizingListener();
		}

		/**
		 * Replaces the viewport's default view listener so that resize events of the view are
		 * ignored instead of being handled by JViewport.
		 */
		protected class ResizingListener
				extends ViewListener {

			protected ResizingListener() {
				super();
			}

			public void componentResized(final ComponentEvent e) {
				// do nothing
			}
		}
	}

	/**
	 * List model whose elements are Session objects, ordered by login name through update and
	 * addSession.
	 */
	protected static class UserListModel
		extends DefaultListModel
		implements ChatUserList {

		private static final long serialVersionUID = 5344438691760487721L;

		/**
		 * Checks if a user is in the list model.
		 * @param toCompare User id to compare, must not be null
		 * @return Success flag
		 */
		public boolean containsSessionWithID(Long toCompare) {
			// Linear scan comparing boxed IDs; toCompare must not be null or the result is always
			// false.
			for(int i=0; i<getSize(); i++) {
				Long id = new Long(((Session)getElementAt(i)).getID());
				if(id.equals(toCompare)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns all IDs except withoutid, or null if there are none.
		 * @param withoutid id not to be included in the result or null for no exception
		 */
		public List<Long> getIds(Long withoutid) {
			// With a null argument this delegates to getIds(), which returns an empty list,
			// whereas this branch returns null when nothing is left: IDs 3 and 5 without 3 give
			// [5], a single ID 5 without 5 gives null.
			if(withoutid == null) {
				return getIds();
			}
			List<Long> v = new ArrayList<>();
			for(int i=0; i<getSize(); i++) {
				Session s = (Session)getElementAt(i);
				if(s!=null) {
					if(withoutid.longValue() != s.getID()) {
						v.add(new Long(s.getID()));
					}
				}
			}
			if(v.isEmpty()) {
				return null;
			}
			return v;
		}

		/**
		 * Gets a list containing the Long session ids.
		 * The collection may be empty.
		 */
		public List<Long> getIds() {
			List<Long> sessions = new ArrayList<>();
			for (int i = 0; i < this.size(); i++) {
				sessions.add(((Session) this.getElementAt(i)).getID());
			}
			return sessions;
		}

		/**
		 * Gets a list containing the session objects.
		 * The collection may be empty.
		 */
		public List<Session> getSessions() {
			List<Session> sessions = new ArrayList<>();
			for (int i = 0; i < this.size(); i++) {
				sessions.add((Session) this.getElementAt(i));
			}
			return sessions;
		}

		/**
		 * Updates the model.
		 * @param sessions Sessions to update
		 */
		public void update(List<Session> sessions) {
			if(sessions == null) {
				return;
			}
			// Sorts the caller's list in place and appends each entry without clearing the model,
			// so order holds only when the model was empty or the new names sort after the
			// existing ones.
			Collections.sort(sessions, new SessionComparator());
			for(int i=0; i<sessions.size(); i++) {
				addElement(sessions.get(i));
			}
		}

		/**
		 * Returns the index of the first session whose login name sorts strictly after the new
		 * one, so equal names go after existing ones: in [anna, carl], bert goes to index 1.
		 */
		private int getSortedIndexForSession(Session session) {
			for(int i=0; i<getSize(); i++) {
				Session s = (Session)getElementAt(i);
				Logging.logDebug("check : " + session + ", s:" + s + ", :" + i, LOGGER);
				if(session.getUser().getLoginName().compareTo(s.getUser().getLoginName()) < 0) {
					return i;
				}
			}
			return this.getSize();
		}

		/**
		 * Add a session
		 * @param s session to add
		 */
		public void addSession(final Session s) {
			// The insert is deferred to the event thread, so the session is not yet in the model
			// when this method returns.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					insertElementAt(s, getSortedIndexForSession(s));
				}
			});
		}

		/**
		 * Linear search; returns null when no session has the ID.
		 */
		public Session getSession(long id) {
			for(int i=0; i<getSize(); i++) {
				Session s = (Session)getElementAt(i);
				if (s.getID() == id) {
					return s;
				}
			}
			return null;
		}


		/**
		 * Remove a session from list
		 * @param id id of the session to remove
		 * @return the removed session or null if it is not in the list
		 */
		public Session removeSession(long id) {
			Session s = getSession(id);
			if(s==null) {
				return null;
			}
			// removeElement matches by equals, so the removed session is returned only if that
			// match succeeded.
			boolean done = removeElement(s);
			return done ? s : null;
		}

		/**
		 * Orders by login name with String.compareTo, the same case-sensitive comparison
		 * getSortedIndexForSession uses.
		 */
		private static class SessionComparator implements Comparator<Session> {
			public int compare(Session s1, Session s2) {
				return s1.getUser().getLoginName().compareTo(s2.getUser().getLoginName());
			}
		}
	}

	/**
	 * History of at most ten sent lines with one cursor, index, that serves both as insertion
	 * point and as navigation position.
	 */
	protected static class UserPostingInputCache
		extends Vector<Object> {

		private static final long serialVersionUID = -4510727860294446078L;

		int index;
		int max_size = 10;

		/**
		 * Adds a new elemant to the cache or if the cache is full, the oldest
		 * element is replaced.
		 * @param o New object
		 * @return Success flag
		 */
		public boolean add(Object o) {
			// When full the oldest entry at position 0 is dropped, and index is clamped to 9 so
			// the insert stays within the shrunk vector.
			if(size() >= max_size) {
				remove(0);
			}
			if(index > max_size-1) {
				index = max_size-1;
			}
			// Insertion happens at the cursor, not the end: with [a, b, c] and two up presses
			// (index 1), adding d gives [a, d, b, c] and index 2.
			insertElementAt(o, index);
			index++;
			return true;
		}

		/**
		 * Select an object.
		 * @param index Index of the object in internal vector
		 */
		public Object get(int index) {
			// Out-of-range positions return null instead of throwing, which lets the key handler
			// clear the field past either end.
			if (index < 0 || index > size()-1) {
				return null;
			}
			return super.get(index);
		}

		/**
		 * Returns the next element in the cache.
		 * @return Value
		 */
		protected Object getNext() {
			// The cursor can advance to size(), one past the newest entry: with three entries and
			// index 2, next moves to 3 and returns null, and further presses stay there.
			if(index <= size()-1) {
				index++;
			}
			return get(index);
		}

		/**
		 * Return the previous element in the cache.
		 * @return Value
		 */
		protected Object getPrevious() {
			// The cursor stops at 0, so repeated up presses keep returning the oldest entry; on an
			// empty cache this returns null.
			if(index > 0) {
				index--;
			}
			return get(index);
		}
	}
}
