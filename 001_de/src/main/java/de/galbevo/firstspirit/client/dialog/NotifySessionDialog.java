/*
 * Shows a table of client sessions, lets the user select some of them and sends those sessions a
 * text message. Both constructors end in init, which loads sessions from the server when given
 * null, keeps only the current project's sessions unless the user is an administrator, drops dummy
 * sessions, then builds and shows the dialog. The inner table model reads the shared _sessions
 * field for every cell, so that field must be set before the table is created. The OK action
 * collects the selected sessions, asks for the text in a SendMessageDialog and posts a Message
 * through the host's message manager.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog to send a message to selected sessions.
 */
public class NotifySessionDialog
    extends SelfDisposingDialog
{
  /**
   * The list of valid sessions.
   */
  private List<Session> _sessions;
  private JButton _btnOk;
  private JButton _btnCancel;
  /**
   * Host of this dialog; it supplies the connection, resources, open project, own session ID and
   * message manager.
   */
  private GuiHost _host;

  /**
   * Creates a new dialog for a list of sessionIDs.
   */
  public NotifySessionDialog(final GuiHost host, final Long[] sessionIDs)
  {
    super(host.getMasterFrame());
    _host = host;

    // Local list that shares the field's name; it is handed to init, which decides what ends up in
    // the field.
    final Vector<Session> _sessions = new Vector<Session>();

    // A null ID array means no preselection: init then loads every session from the server itself.
    if (sessionIDs == null)
    {
      init(null);
      return;
    }

    // Set der Session-IDs, die übergeben wurden
    final Set<Long> _set = new HashSet<Long>();
    // The set gives fast membership tests in the loop below; duplicate IDs collapse into one
    // entry.
    _set.addAll(Arrays.asList(sessionIDs));
    
    // Alle Sessions vom Server besorgen
    List<Session> serverSessions = null;
    try
    {
      // Fetches the full session list; a runtime failure is logged and shown, leaving
      // serverSessions null.
      serverSessions = ((ServerConnection)host.getConnection()).getManager(SessionManager.class).getSessions();
    }
    catch (RuntimeException e)
    {
      Logging.logError(e.toString(), e, NotifySessionDialog.class);
      CMSDialog.showErrorDialog(e);
    }

    // After a failed fetch, init gets an empty non-null list, so it does not ask the server again
    // and the table starts empty.
    if (serverSessions == null)
    {
      init(_sessions);
    }
    else
    {
      for (Session session : serverSessions)
      {
        // Keeps requested sessions but leaves out the caller's own session. Example: requested IDs
        // {5, 7}, own session 7, server sessions 5, 7, 9 gives a table with session 5 only.
        if (session.getID() != getSessionId() && _set.contains(new Long(session.getID())))
        {
          _sessions.add(session);
        }
      }
      init(_sessions);
    }
  }
  
  /**
   * Creates a new dialog for a list of sessions.
   */
  public NotifySessionDialog(final GuiHost host, List<Session> sessions)
  {
    super(host.getMasterFrame());
    _host = host;
    // The given list is used as is apart from init's project and dummy filtering; null makes init
    // fetch all sessions.
    init(sessions);
  }
  
  private void init(List<Session> sessions)
  {
    try
    {
      // Sessions vom Server besorgen
      List<Session> temp;

      if (sessions == null)
      {
        temp = ((ServerConnection)_host.getConnection()).getManager(SessionManager.class).getSessions();
      }
      else
      {
        temp = sessions;
      }

      // Administrators see every session; other users see only sessions bound to the open project,
      // matched by project ID.
      if (_host.getConnection().getUser().isAdmin())
      {
        _sessions = temp;
      }
      else
      {
        // Nicht admin: Sessions nach Projekt filtern
        _sessions = new ArrayList<Session>();
        final long currentProjectID = _host.getProject().getId();
        for (Session s : temp) {
          if (s.isBoundToProject() && s.getProjectId() == currentProjectID) {
            _sessions.add(s);
          }
        }
      }
    }
    catch (Exception doh)
    {
      // Any exception while loading or filtering leaves an empty table instead of aborting the
      // dialog.
      _sessions = new ArrayList<Session>();
    }

    // Dummy-Sessions rausfiltern
    final Iterator<Session> iterator = _sessions.iterator();
    while (iterator.hasNext())
    {
      final Session session = iterator.next();
      if (session.isDummy())
        iterator.remove();
    }

    // The same 540x320 size is used again below to centre the dialog.
    setSize(540, 320);
    setTitle(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_NotifySessionMsg"));
    setContentPane(new BgrdPanel(new BorderLayout()));

    // Table setup
    final TableSorter tableSorter = new TableSorter(new SessionTableModel(_host));

    final JTable table = new JTable(tableSorter);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent me)
      {
        super.mouseClicked(me);
        // A double-click on the table acts as OK for the current selection.
        if (me.getSource() == table && me.getClickCount() > 1)
          _btnOk.doClick();
      }
    });
    tableSorter.setTableHeader(table.getTableHeader());
    // Initial sort is on column 0, the user-name column, with sorting status 1.
    tableSorter.setSortingStatus(0, 1);

    _btnOk = new FsButton(_host.getResourceBundle().getString("global_OK"));
    _btnOk.setOpaque(false);
    _btnOk.addActionListener(new AbstractAction()
    {
      private static final long serialVersionUID = -1425280799683857480L;

      public void actionPerformed(final ActionEvent ae)
      {
        // Hides the session list before the message dialog opens; the list is not shown again
        // afterwards.
        setVisible(false);
        try
        {
          final int[] selectedRows = table.getSelectedRows();
          final Long[] sessionIDs = new Long[selectedRows.length];
          final ArrayList<String> userList = new ArrayList<String>();
          StringBuffer usernames = new StringBuffer();

          // Collect sessionIDs and usernames
          for (int i = 0; i < selectedRows.length; i++)
          {
            // Column -1 is no visible column: JTable leaves negative column indices unconverted,
            // and SessionTableModel answers -1 with the Session object itself.
            final Session session = (Session) table.getValueAt(selectedRows[i], -1);
            sessionIDs[i] = session.getID();

            final String username = session.getUser().getName();
            // Session IDs get one entry per selected row, while user names are listed once each.
            // Example: rows for users x, y, x give "x, y" and three IDs.
            if (!userList.contains(username))
            {
              if (userList.size() > 0)
                usernames.append(", ");

              usernames.append(username);
              userList.add(username);
            }
          }

          // Show message dialog
          final String text = new SendMessageDialog(_host.getMasterFrame(), "", usernames.toString()).getResult();
          // When the message dialog returns null, no message is posted.
          if (text != null)
          {
            // Create and post message object
            final Message message = new Message(text, sessionIDs, getSessionId(), _host.getConnection().getUser().getLoginName(), new Date());
            _host.getMessageManager().postMessage(message);
          }
        }
        catch (Exception e)
        {
          Logging.logError("NotifySessionDialog.actionPerformed() - " + e, e, NotifySessionDialog.class);
          CMSDialog.showErrorDialog(e);
        }
      }
    });
    _btnCancel = new FsButton(_host.getResourceBundle().getString("global_Close"));
    _btnCancel.setOpaque(false);
    _btnCancel.addActionListener(new AbstractAction()
    {
      private static final long serialVersionUID = -4112686446704990259L;

      public void actionPerformed(final ActionEvent e)
      {
        setVisible(false);
      }
    });

    final JPanel jp = new JPanel(new FlowLayout(FlowLayout.CENTER));
    jp.setOpaque(false);
    jp.add(_btnOk);
    jp.add(_btnCancel);

    getContentPane().add(new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_LockedObjects.doubleclick")), BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    getContentPane().add(jp, BorderLayout.SOUTH);

    final ActionListener okAction = new ActionListener()
    {
      public void actionPerformed(final ActionEvent e)
      {
        // Enter triggers Close when that button has focus and OK otherwise, so either button can
        // be confirmed from the keyboard.
        if (_btnCancel.hasFocus())
          _btnCancel.doClick();
        else
          _btnOk.doClick();
      }
    };

    final ActionListener cancelAction = new ActionListener()
    {
      public void actionPerformed(final ActionEvent e)
      {
        _btnCancel.doClick();
      }
    };

    // WHEN_IN_FOCUSED_WINDOW makes Enter and Escape work whichever component in the dialog has
    // focus.
    getRootPane().registerKeyboardAction(okAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Center the dialog
    final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Example: on a 1920x1080 screen the dialog is placed at (690, 380).
    setLocation((d.width - 540) / 2, (d.height - 320) / 2);
    // The dialog is shown from inside the constructor, so callers get a visible dialog as soon as
    // construction ends.
    setVisible(true);
  }

  /**
   * The host's own session ID, used both to exclude that session from the list and as the message
   * sender.
   */
  private Long getSessionId()
  {
    return _host.getSessionID();
  }

  /**
   * Table model for the list of sessions.
   */
  private class SessionTableModel
    extends AbstractTableModel
  {
    private static final long serialVersionUID = 0;
    private final GuiHost _host;

    public SessionTableModel(GuiHost host)
    {
      _host = host;
    }

    public int getColumnCount()
    {
      return 4;
    }

    public int getRowCount()
    {
      // The row count follows the outer _sessions field on every call; the list is not copied into
      // the model.
      return _sessions.size();
    }

    public Class<?> getColumnClass(final int col)
    {
      return String.class;
    }

    public String getColumnName(final int col)
    {
      // Columns are 0 user name, 1 session ID, 2 client type, 3 project name.
      switch (col)
      {
        case 0:
          return _host.getResourceBundle().getString("global_User");
        case 1:
          return _host.getResourceBundle().getString("fs-resource.fs.client.dialog.NotifySessionDialog_SessionId");
        case 2:
          return _host.getResourceBundle().getString("global_Type");
        case 3:
          return _host.getResourceBundle().getString("global_Project");
        default:
          return "???";
      }
    }

    public Object getValueAt(final int row, final int col)
    {
      // Rows here are model rows, indexes into _sessions.
      final Session session = _sessions.get(row);
      switch (col)
      {
        // Column -1 returns the session object itself
        case -1:
          return session;
        case 0:
          return session.getUser().getName();
        case 1:
          return session.getID();
        case 2:
        {
          // Both web edit session types share one web-client label and CHILD gets the Java-client
          // label; any other type shows its enum name.
          switch (session.getType())
          {
            case WEBEDIT:
            case WEBEDIT_SUB:
              return _host.getResourceBundle().getString("fs-resource.fs.client.dialog.NotifySessionDialog_WebClient");
            case CHILD:
              return _host.getResourceBundle().getString("fs-resource.fs.client.dialog.NotifySessionDialog_JavaClient");
            default:
              return session.getType().toString();
          }
        }
        case 3:
        {
          // The project name is looked up through the admin service's project storage on each
          // call; unbound sessions and unknown project IDs show an empty string.
          if (session.isBoundToProject())
          {
            final Project p = _host.getConnection().getService(
              AdminService.class).getProjectStorage().getProject(session.getProjectId());
            if (p != null)
            {
              return p.getName();
            }
          }
          return "";
        }
        default:
          return "???";
      }
    }
  }
}
