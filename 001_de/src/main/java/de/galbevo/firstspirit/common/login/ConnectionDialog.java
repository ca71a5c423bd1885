/*
 * Shows a modal Swing dialog in which the user picks a socket or HTTP connection and edits host
 * and port. Behind a toggle it also offers compression, encryption, HTTPS, servlet zone and proxy
 * settings, and buttons to connect, test, update or quit. Two radio buttons drive updateMode,
 * which sets _mode and flips a card panel between the socket and HTTP forms; the getters then read
 * from the form that matches _mode. testConnection pushes the chosen settings into the static
 * ConnectionManager, tries the server and resets the global proxy in a finally block. Callers
 * construct the dialog, call getResult, which blocks until it closes, and read the getters when it
 * returned true.
 */
package de.galbevo.firstspirit.common.login;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.Proxy;
import de.galbevo.firstspirit.access.store.VersionMismatchException;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.CMSUpdate;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.jnlp.ServiceManager;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class ConnectionDialog extends SelfDisposingDialog
    implements ActionListener {

  /**
   * Option labels for both compression combos. The selected index is the value getCompression
   * returns, so slot position is what counts: 0 None, 1 Deflate, 2 Deflate_Speed, 3 Deflate_Best,
   * whatever order the static block fills them in.
   */
  private static final String[] COMPRESSIONS = new String[4];
  static {
    COMPRESSIONS[0] = "None";
    COMPRESSIONS[1] = "Deflate";
    COMPRESSIONS[3] = "Deflate_Best";
    COMPRESSIONS[2] = "Deflate_Speed";
  }
  /**
   * Encryption labels. As with COMPRESSIONS, the index of the chosen entry (0 None, 1 TLS, 2
   * DH_Arc4) is the value getEncrpytion passes on.
   */
  private static final String[] ENCRYPTIONS = new String[3];
  static {
    ENCRYPTIONS[0] = "None";
    ENCRYPTIONS[1] = "TLS";
    ENCRYPTIONS[2] = "DH_Arc4";
  }

  private static final ExtendedResourceBundle RESOURCE_BUNDLE = CMSResourceBundle.getResourceBundle();

  /**
   * Holds the socket form first and the HTTP form last; updateMode relies on that order because it
   * calls first and last rather than showing cards by name.
   */
  private final CardLayout _cardLayout;
  private final JPanel _cardPanel;

  private final JRadioButton _socketBtn;

  private final JRadioButton _httpBtn;

  /**
   * One collapsible option panel per mode, built once, so values survive while the user switches
   * between modes.
   */
  private final SocketExtendedOptions _socketExtOptions;
  private final HttpExtendedOptions _httpExtOptions;

  private JButton _testBtn;
  private JButton _downloadBtn;
  private JButton _exitBtn;

  /**
   * Host combos are editable, so getSelectedItem yields either a HostEntry from the list or a
   * typed String; getHost handles both.
   */
  private JComboBox _socketHostsCb;
  private JComboBox _socketPortsCb;

  private JComboBox _httpHostsCb;
  private JComboBox _httpPortsCb;

  // 1 = HTTP, 3 = socket, -1 = cancelled
  private int _mode;
  /**
   * Set to true only by the connect action after a successful test; getResult returns it once the
   * modal dialog has closed.
   */
  private boolean _ok;

  /**
   * Builds both forms, seeds them from the Login data and selects the mode it names. If that mode
   * is neither socket nor HTTP, updateMode is not called here, so _mode keeps its default of 0
   * until the first button or radio action, even though the socket radio is already selected.
   */
  public ConnectionDialog(final Frame owner, final Login data) {
    super(owner, RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_ConnectMsg"));
    setModal(true);
    setName(getClass().getName());
    setContentPane(new BgrdPanel());
    setLayout(new BorderLayout());
    final JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    topPanel.setOpaque(false);
    final ButtonGroup radios = new ButtonGroup();
    // socket
    _socketBtn = new JRadioButton(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_SocketMsg"));
    // Radio clicks go through actionPerformed, whose first step, updateMode, swaps the visible
    // card.
    _socketBtn.addActionListener(this);
    _socketBtn.setOpaque(false);
    // http
    _httpBtn = new JRadioButton(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_HTTPInetMsg"));
    _httpBtn.addActionListener(this);
    _httpBtn.setOpaque(false);
    radios.add(_socketBtn);
    radios.add(_httpBtn);
    topPanel.add(_socketBtn);
    topPanel.add(_httpBtn);

    // Socket is the default selection; the saved Login mode below may switch it to HTTP.
    _socketBtn.setSelected(true);

    _cardPanel = new JPanel();
    _cardPanel.setBorder(new EmptyBorder(5,5,5,5));
    _cardLayout = new CardLayout();

    _cardPanel.setLayout(_cardLayout);
    _cardPanel.setOpaque(false);

    double f = TableLayout.FILL;
    double p = TableLayout.PREFERRED;

    // Socket
    final JPanel socket = new JPanel();
    socket.setOpaque(false);
    socket.setBorder(new EmptyBorder(6,6,6,6));
    double[] columnSize = {p, f, p, p};
    // Row 4 holds the extended options panel and starts at height 0, i.e. collapsed; the options
    // check box toggles it between 0 and PREFERRED.
    double[] rowSize = {p, 3, p, 3, 0, 3};
    final TableLayout tl = new TableLayout(columnSize,rowSize);
    socket.setLayout(tl);

    JLabel label = new JLabel(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_HostMsg")+" ");
    socket.add(label,"0,0");
    _socketHostsCb = new JComboBox(data.getSocketHosts().toArray());
    _socketHostsCb.setOpaque(true);
    _socketHostsCb.setEditable(true);
    _socketHostsCb.addItemListener(new ItemListener(){

        @Override
        public void itemStateChanged(final ItemEvent e)
        {
          // Choosing a HostEntry that carries its own port copies that port into the port combo as
          // a String, e.g. an entry with port 8000 selects "8000"; typed String hosts leave the
          // port untouched.
          if(e.getItem() instanceof HostEntry)
          {
            final HostEntry hostEntry = (HostEntry) e.getItem();
            if(hostEntry.hasPort())
            {
              _socketPortsCb.setSelectedItem(String.valueOf(hostEntry.getPort()));
            }
          }
        }
      });
    socket.add(_socketHostsCb,"1,0");
    label = new JLabel(" "+RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_PortMsg")+" ");
    socket.add(label,"2,0");
    _socketPortsCb = new JComboBox(data.getSocketPorts().toArray());
    _socketPortsCb.setOpaque(true);
    _socketPortsCb.setEditable(true);
    socket.add(_socketPortsCb,"3, 0");

    _socketExtOptions = new SocketExtendedOptions(data);
    final JCheckBox optionsBtn = new JCheckBox(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionExtendedOptions"));
    optionsBtn.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Expand or collapse row 4, then recompute only the height so the dialog grows or shrinks
        // around the options while keeping the current width.
        if (optionsBtn.isSelected())
        {
          tl.setRow(4, TableLayout.PREFERRED);
        }
        else
        {
          tl.setRow(4,0.0);
        }
        _socketExtOptions.getPanel().invalidate();
        adjustSize((int) getSize().getWidth());
      }
    });
    optionsBtn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    optionsBtn.setOpaque(false);
    optionsBtn.setFocusPainted(false);
    socket.add(optionsBtn, "0,2,3,2");
    socket.add(_socketExtOptions.getPanel(), "0,4,3,4");

    // HTTP/s
    final JPanel http = new JPanel();
    http.setOpaque(false);
    http.setBorder(new EmptyBorder(6,6,6,6));
    double[] columnSize1 = {p, f, p, p};
    double[] rowSize1 = {p, 3, p, 3, 0, 3};
    final TableLayout tl1 = new TableLayout(columnSize1,rowSize1);
    http.setLayout(tl1);

    JLabel label1 = new JLabel(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_HostMsg")+" ");
    http.add(label1,"0,0");
    _httpHostsCb = new JComboBox(data.getHttpHosts().toArray());
    _httpHostsCb.setOpaque(true);
    _httpHostsCb.setEditable(true);
    // HTTP twin of the socket host listener; keeps the HTTP port combo in step with a chosen
    // HostEntry's port.
    _httpHostsCb.addItemListener(new ItemListener(){

        @Override
        public void itemStateChanged(final ItemEvent e)
        {
          if(e.getItem() instanceof HostEntry)
          {
            final HostEntry hostEntry = (HostEntry) e.getItem();
            if(hostEntry.hasPort())
            {
              _httpPortsCb.setSelectedItem(String.valueOf(hostEntry.getPort()));
            }
          }
        }
      }
    );
    http.add(_httpHostsCb,"1,0");
    label1 = new JLabel(" "+RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_PortMsg")+" ");
    http.add(label1,"2,0");
    _httpPortsCb = new JComboBox(data.getHttpPorts().toArray());
    _httpPortsCb.setOpaque(true);
    _httpPortsCb.setEditable(true);
    http.add(_httpPortsCb,"3,0");

    _httpExtOptions = new HttpExtendedOptions(data);
    final JCheckBox optionsBtn1 = new JCheckBox(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionExtendedOptions"));
    optionsBtn1.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        if (optionsBtn1.isSelected())
        {
          tl1.setRow(4, TableLayout.PREFERRED);
        }
        else
        {
          tl1.setRow(4,0.0);
        }
        _httpExtOptions.getPanel().invalidate();
        adjustSize((int) getSize().getWidth());
      }
    });
    optionsBtn1.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    optionsBtn1.setOpaque(false);
    optionsBtn1.setFocusPainted(false);
    http.add(optionsBtn1,"0,2,3,2");
    http.add(_httpExtOptions.getPanel(),"0,4,3,4");


    // Card names are not used by updateMode; only this insertion order matters.
    _cardPanel.add(socket,"socket");
    _cardPanel.add(http,"http");

    // Buttons
    final JPanel buttons = new JPanel();
    buttons.setOpaque(false);

    // Shared by the Connect button and the Enter key binding. It reads the mode first so the test
    // uses the visible form, and closes with _ok true only when testConnection succeeds; on
    // failure the dialog stays open and the error has already been shown.
    final AbstractAction connAction = new AbstractAction()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        updateMode();
        if (testConnection(false, ConnectionManager.getForceConnect()))
        {
          _ok = true;
          setVisible(false);
          dispose();
        }
      }
    };


    final JButton connectBtn = new FsButton(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_ConnectMsg"));
    connectBtn.setName(getClass().getName()+"_ConnectButton");
    connectBtn.setOpaque(false);
    connectBtn.addActionListener(connAction);

    _testBtn = new FsButton(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_TestMsg"));
    _testBtn.setOpaque(false);
    _testBtn.addActionListener(this);

    _downloadBtn = new FsButton(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_UpdateMsg"));
    _downloadBtn.setOpaque(false);
    _downloadBtn.addActionListener(this);

    _exitBtn = new FsButton(RESOURCE_BUNDLE.getString("global_Quit"));
    _exitBtn.setOpaque(false);
    _exitBtn.addActionListener(this);

    buttons.add(connectBtn);
    buttons.add(_testBtn);
    buttons.add(_downloadBtn);
    buttons.add(_exitBtn);

    // Fill Settings
    final String host = data.getHost();
    final int port = data.getPort();
    // Preselects the saved host and port only in the form of the saved mode; a port of -1 or a
    // null or empty host means nothing saved, so that combo keeps its default selection.
    if (data.getMode() == ConnectionManager.SOCKET_MODE) {
      _socketBtn.setSelected(true);

      if ((host != null) && (host.length() > 0)) {
        _socketHostsCb.setSelectedItem(host);
      }
      if (port != -1) {
        _socketPortsCb.setSelectedItem(String.valueOf(port));
      }
      // Sets _mode and shows the matching card so the getters answer correctly even before any
      // user action.
      updateMode();

    } else if (data.getMode() == ConnectionManager.HTTP_MODE) {
      _httpBtn.setSelected(true);
      if ((host != null) && (host.length() > 0)) {
        _httpHostsCb.setSelectedItem(host);
      }
      if (port != -1) {
        _httpPortsCb.setSelectedItem(String.valueOf(port));
      }
      updateMode();

    }

    setLayout(new BorderLayout());
    add(topPanel, BorderLayout.NORTH);
    add(_cardPanel, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);

    // ServiceManager.lookup throws when the JNLP service is unavailable, so reaching the next line
    // means the client runs under Java Web Start; any exception is treated as a normal launch.
    boolean isWebstart = false;
    try {
      ServiceManager.lookup("javax.jnlp.BasicService");
      isWebstart = true;
    } catch (Exception noWebstart) {
      // not running under Web Start
    }

    if (isWebstart) {
      // disable Update button in Web-Start mode
      _downloadBtn.setEnabled(false);
    }

    // Enter anywhere in the dialog triggers the same action as the Connect button.
    getRootPane().registerKeyboardAction(connAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Keeps the given width, takes the preferred height of the current layout, then revalidates so
   * newly shown or hidden option rows are laid out.
   */
  private void adjustSize(final int width)
  {
    setSize(width, (int)getPreferredSize().getHeight());
    validate();
  }

  /**
   * Packs, forces the width to 420 pixels with the preferred height, centers and shows the dialog.
   * Because it is modal, setVisible blocks until an action hides it, so the returned _ok is true
   * after a successful connect and false otherwise.
   */
  public boolean getResult() {
    pack();
    adjustSize(420);
    // center frame
    GuiUtil.centerComponent(this);
    setVisible(true);
    return _ok;
  }

  public int getMode() {
    return _mode;
  }

  /**
   * Casts the active port combo's item to String, trims and parses it, e.g. " 8080 " gives 8080.
   * Non-numeric text throws NumberFormatException, which testConnection turns into an error
   * dialog. Without an active mode, including after quit set -1, it returns 0.
   */
  public int getPort() {
    switch (_mode) {
      case ConnectionManager.HTTP_MODE:
        return Integer.parseInt(((String) _httpPortsCb.getSelectedItem()).trim());
      case ConnectionManager.SOCKET_MODE:
        return Integer.parseInt(((String) _socketPortsCb.getSelectedItem()).trim());
      default:
        return 0;
    }
  }

  /**
   * Returns a plain host name: a HostEntry from the list yields its host, typed text comes back as
   * is. With no active mode neither case runs and the result is null.
   */
  public String getHost() {
    Object host = null;
    switch (_mode) {
      case ConnectionManager.HTTP_MODE:
        host = _httpHostsCb.getSelectedItem();
        break;
      case ConnectionManager.SOCKET_MODE:
        host = _socketHostsCb.getSelectedItem();
        break;
    }
    if(host instanceof HostEntry)
    {
      return ((HostEntry)host).getHost();
    }
    return (String) host;
  }

  /**
   * Only the HTTP form has proxy settings, so socket mode never uses a proxy.
   */
  public boolean useProxy() {
    switch (_mode) {
      case ConnectionManager.HTTP_MODE:
        return _httpExtOptions.useProxy();
      default:
        return false;
    }
  }

  /**
   * Builds a Proxy from the HTTP form's host:port text only when Login.useProxyForHost accepts the
   * current host against the bypass list; otherwise, and in socket mode, null. createProxy may
   * throw IllegalArgumentException on malformed text, which testConnection catches.
   */
  public Proxy getProxy() {
    switch (_mode) {
      case ConnectionManager.HTTP_MODE:
        if (Login.useProxyForHost(getHost(), getNoProxy())) {
          return createProxy(_httpExtOptions.getProxy());
        } else {
          return null;
        }
      default:
        return null;
    }
  }

  /**
   * Servlet zone applies only to HTTP; socket mode gets null.
   */
  public String getServletZone() {
    if (_mode == ConnectionManager.HTTP_MODE) {
      return _httpExtOptions.getServletZone();
    }
    return null;
  }

  /**
   * Reads the HTTPS box regardless of mode, so testConnection and downloadJar pass it on in socket
   * mode too.
   */
  public boolean useHttps() {
    return _httpExtOptions.useHttps();
  }

  /**
   * Narrows the combo index to a byte; indexes 0 to 3 fit without loss. -1 signals no active mode.
   */
  public byte getCompression() {
    switch (_mode) {
      case ConnectionManager.HTTP_MODE:
        return (byte) _httpExtOptions.getCompression();
      case ConnectionManager.SOCKET_MODE:
        return (byte) _socketExtOptions.getCompression();
      default:
        return -1;
    }
  }

  public byte getEncrpytion() {
    switch (_mode) {
      case ConnectionManager.HTTP_MODE:
        return (byte) _httpExtOptions.getEncrpytion();
      case ConnectionManager.SOCKET_MODE:
        return (byte) _socketExtOptions.getEncrpytion();
      default:
        return -1;
    }
  }

  public List<String> getNoProxy() {
    final String s = _httpExtOptions.getNoProxy();
    if (s != null && s.length() > 0) {
      final List<String> noProxy = new ArrayList<String>();
      final StringTokenizer st = new StringTokenizer(s, ",;");
      while (st.hasMoreTokens()) {
        noProxy.add(st.nextToken().trim().toLowerCase(Locale.ENGLISH));
      }
      return noProxy;
    }
    return null;
  }

  // ------------------------------------------------------------------------
  // private methods
  // ------------------------------------------------------------------------

  /**
   * Check Security restrictions
   *
   * @return true if access is allowed
   */
  private boolean checkSecurity(final String host, final int port) {
    try {
      final SecurityManager security = System.getSecurityManager();
      // With no SecurityManager installed every host and port passes; otherwise checkConnect
      // throws SecurityException for a refused target and the catch turns it into false.
      if (security == null) {
        return true;
      }
      security.checkConnect(host, port);
      return true;
    } catch (SecurityException ex) {
      return false;
    }
  }

  /**
   * Download jar file from Server for the new Gui (only for NON-Webstart allowed)
   */
  private void downloadJar() {
    // Tests first with forced connect, so a version conflict does not block the update; only a
    // reachable server leads to the restart notice.
    if (testConnection(false, true)) {
      try {
        CMSDialog.showInfoDialog(this, RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.UpdateRestartMsg"));

        // Proxy and HTTPS are set again because testConnection reset the global proxy in its
        // finally block.
        if (useProxy()) {
          ConnectionManager.setProxy(getProxy());
        } else {
          ConnectionManager.setProxy(null);
        }

        ConnectionManager.setUseHttps(useHttps());
        // After the update runs the JVM exits so the user restarts with the new client; an
        // IOException skips the exit, shows an error, and the finally clears the global proxy.
        CMSUpdate.doUpdate(GuiUtil.getOwnerFrame(this), getHost(), getPort(), getMode(), getServletZone());

        System.exit(0);

      } catch (IOException e) {
        Logging.logError("jar download failed", e, ConnectionDialog.class);
        CMSDialog.showErrorDialog(this, RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_CMSExplorerNotAvailableMsg"));
      } finally {
        ConnectionManager.setProxy(null);
      }
    }
  }

  /**
   * Test starting of remote Server connection
   */
  private boolean testConnection(final boolean showSuccess, final boolean forceConnect) {
    final int port;
    try {
      // The port is parsed before anything else; a malformed port stops here with the parser's
      // message and no ConnectionManager state is touched.
      port = getPort();
    } catch (NumberFormatException e) {
      CMSDialog.showErrorDialog(this, RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_NoConnectionToServerMsg") + "\n\n" + "   " + e.getMessage());
      return false;
    }
    // A refused security check also returns before any global setting changes.
    if (!checkSecurity(getHost(), port)) {
      CMSDialog.showErrorDialog(this, RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_ConSecuExceptionMsg"));
      return false;
    }
    try {
      try {
        // These ConnectionManager settings are static, so the test runs with exactly what the form
        // shows; the outer finally resets only the proxy, leaving HTTPS, encryption and
        // compression as set.
        if (useProxy()) {
          ConnectionManager.setProxy(getProxy());
        } else {
          ConnectionManager.setProxy(null);
        }

        ConnectionManager.setUseHttps(useHttps());
        ConnectionManager.setEncryption(getEncrpytion());
        ConnectionManager.setCompression(getCompression());
        ConnectionManager.testConnection(getHost(), port, getMode(), getServletZone());

        if (showSuccess) {
          CMSDialog.showInfoDialog(this, RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_ConnectionOK"));
        }

        return true;

      } catch (VersionMismatchException e1) {
        // A version mismatch yields forceConnect in every case. Connecting with force returns true
        // without a dialog; testing, or connecting without force, shows the conflict message
        // first, and without force the result is false.
        Logging.logError(e1.getMessage(), ConnectionDialog.class);

        if (!showSuccess && forceConnect) {
          // don't show the conflict dialog when connecting (not testing)
          // and the connection should be forced
          return forceConnect;
        } else {
          CMSDialog.showInfoDialog(this, RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_VersionConflictMsg"));
        }
        return forceConnect;
      } catch (IOException e1) {
        // A cause of UnresolvedAddressException yields a short "server not found" message and a
        // log line without stack trace; any other IOException is shown and logged with its own
        // message.
        String errorMsg = null;
        final Throwable cause = e1.getCause();
        if (cause != null && cause instanceof UnresolvedAddressException) {
          errorMsg = RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_NoConnectionToServerMsg") + "\n\n" + "  server not found";
          Logging.logError("test connection failed - server not found", ConnectionDialog.class);
        }
        if (errorMsg == null) {
          errorMsg = RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_NoConnectionToServerMsg") + "\n\n" + "   " + e1.getMessage();
          Logging.logError("test connection failed: " + e1.getMessage(), e1, ConnectionDialog.class);
        }

        CMSDialog.showErrorDialog(this, errorMsg);
        return false;
      } catch (IllegalArgumentException e1) {
        // Among others this catches malformed proxy text rejected by createProxy, reported like a
        // failed connection.
        Logging.logError("test connection failed: " + e1.getMessage(), e1, ConnectionDialog.class);
        CMSDialog.showErrorDialog(this, RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_NoConnectionToServerMsg") + "\n\n" + "   " + e1.getMessage());
        return false;
      }
    } finally {
      // Runs on every exit from the try, including return true, so the proxy chosen here is not
      // left in the global ConnectionManager afterwards.
      ConnectionManager.setProxy(null);
    }
  }

  /**
   * Translate proxy settings to Proxy object
   *
   * @param url proxy in the form host:port
   * @return Proxy object
   */
  public static Proxy createProxy(String url) {
    // Null or empty input yields null. The text is trimmed and split at the first colon, e.g.
    // "proxy.local:3128" gives host "proxy.local" and port 3128; "proxy.local" with no colon,
    // ":3128" with an empty host, or a non-numeric port such as "proxy:abc" throw
    // IllegalArgumentException.
    Proxy proxy = null;
    if (url != null && url.length() > 0) {
      url = url.trim();
      final int split = url.indexOf(':');
      if (split <= 0) {
        throw new IllegalArgumentException("Illegal proxy format '" + url + "'");
      }
      try {
        proxy = new Proxy(url.substring(0, split), Integer.parseInt(url.substring(split + 1)));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Illegal proxy format '" + url + "' (port is no number)");
      }
    }
    return proxy;
  }

  // ------------------------------------------------------------------------
  // inner classes
  // ------------------------------------------------------------------------
  private static class SocketExtendedOptions {
    private final JPanel _panel = new JPanel();
    private JComboBox _encryption;
    private JComboBox _compression;

    /**
     * Holds only the compression and encryption combos for socket mode. Saved Login values serve
     * as combo indexes; -1 means none saved, and the default index comes from ConnectionManager.
     */
    private SocketExtendedOptions(final Login data) {
      _panel.setOpaque(false);
      double f = TableLayout.FILL;
      double p = TableLayout.PREFERRED;
      double[] columnSize = {f};
      double[] rowSize = {p};
      final TableLayout tl = new TableLayout(columnSize,rowSize);
      _panel.setLayout(tl);

      final JPanel connection = new JPanel();
      double[] columnSize1 = {2,p,3,p};
      double[] rowSize1 = {p,3,p};
      final TableLayout tl1 = new TableLayout(columnSize1,rowSize1);
      connection.setLayout(tl1);

      _compression = new JComboBox(COMPRESSIONS);
      connection.add(new JLabel(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionCompression")),"1,0");
      connection.add(_compression,"3,0");
      _encryption = new JComboBox(ENCRYPTIONS);
      connection.add(new JLabel(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionEncryption")),"1,2");
      connection.add(_encryption,"3,2");

      // setSelectedIndex throws IllegalArgumentException for an index outside the list, so saved
      // values must lie within the COMPRESSIONS and ENCRYPTIONS ranges.
      if (data.getCompression() != -1) {
        _compression.setSelectedIndex(data.getCompression());
      } else {
        _compression.setSelectedIndex(ConnectionManager.getCompression(3));
      }
      if (data.getEncryption() != -1) {
        _encryption.setSelectedIndex(data.getEncryption());
      } else {
        _encryption.setSelectedIndex(ConnectionManager.getEncryption(3));
      }

      connection.setOpaque(false);
      connection.setBorder(BorderFactory
          .createTitledBorder(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionTitle")));
      _panel.add(connection,"0,0");
    }

    public JPanel getPanel() {
      return _panel;
    }

    public int getCompression() {
      return _compression.getSelectedIndex();
    }

    public int getEncrpytion() {
      return _encryption.getSelectedIndex();
    }

  }

  private static class HttpExtendedOptions {
    private final JPanel _panel = new JPanel();
    private JComboBox _encryption;
    private JComboBox _compression;
    private JCheckBox _useProxyChb;
    private JCheckBox _useHttpsChb;
    private FsTextField _servletZoneTf;
    private FsTextField _proxyHostTf;
    private FsTextField _proxyPortTf;
    private FsTextField _noProxyTf;

    /**
     * Stacks four titled sections in rows 0, 2, 4 and 6: HTTPS flag with servlet zone, proxy,
     * proxy bypass list, and connection options.
     */
    private HttpExtendedOptions(final Login data) {
      _panel.setOpaque(false);
      double f = TableLayout.FILL;
      double p = TableLayout.PREFERRED;
      double[] columnSize = {f};
      double[] rowSize = {p,3,p,3,p,3,p};
      final TableLayout tl = new TableLayout(columnSize,rowSize);
      _panel.setLayout(tl);

      final JPanel url = new JPanel();
      double[] columnSize1 = {2,p,3,f};
      double[] rowSize1 = {p,3,p};
      final TableLayout tl1 = new TableLayout(columnSize1,rowSize1);
      url.setLayout(tl1);
      _useHttpsChb = new JCheckBox(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionUseHttps"));
      _useHttpsChb.setSelected(data.useHttps());
      _useHttpsChb.setOpaque(false);
      url.add(_useHttpsChb,"1,0,3,0");
      final JLabel label = new JLabel(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client.gui.servletZone"));
      _servletZoneTf = new FsTextField(10);
      _servletZoneTf.setOpaque(true);
      _servletZoneTf.setText(data.getServletZone());
      url.add(label,"1,2");
      url.add(_servletZoneTf,"3,2");
      url.setOpaque(false);
      url.setBorder(BorderFactory
          .createTitledBorder(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionUrl")));
      _panel.add(url,"0,0");

      final JPanel httpProxy = new JPanel();
      double[] columnSize2 = {p,3,f,3,p,3,p};
      double[] rowSize2 = {p,3,p};
      final TableLayout tl2 = new TableLayout(columnSize2,rowSize2);
      httpProxy.setLayout(tl2);

      final JLabel httpsHostLabel = new JLabel(RESOURCE_BUNDLE.getString("de.galbevo.firstspirit.client_HostMsg"));
      httpsHostLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
      final JLabel httpsPortLabel = new JLabel(RESOURCE_BUNDLE
          .getString("de.galbevo.firstspirit.client_PortMsg"));

      _useProxyChb = new JCheckBox(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionUseProxy"));
      _useProxyChb.setOpaque(false);
      // Any saved proxy string, even an empty one, turns the proxy box on; otherwise the host and
      // port fields start disabled.
      boolean proxySet = (data.getHttpProxy() != null);
      _useProxyChb.setSelected(proxySet);
      httpProxy.add(_useProxyChb,"0,0,6,0");

      // The listener refers to fields created further down; it runs only on user clicks, after
      // construction. It enables or disables fields and labels but keeps their text, so only
      // useProxy decides whether they count.
      _useProxyChb.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          _proxyHostTf.setEnabled(_useProxyChb.isSelected());
          httpsHostLabel.setEnabled(_useProxyChb.isSelected());
          _proxyPortTf.setEnabled(_useProxyChb.isSelected());
          httpsPortLabel.setEnabled(_useProxyChb.isSelected());
        }
      });

      _proxyHostTf = new FsTextField(10);
      _proxyHostTf.setOpaque(true);

      httpProxy.add(httpsHostLabel,"0,2");
      httpProxy.add(_proxyHostTf,"2,2");
      _proxyPortTf = new FsTextField(5);
      _proxyPortTf.setOpaque(true);

      httpProxy.add(httpsPortLabel,"4,2");
      httpProxy.add(_proxyPortTf,"6,2");

      // Splits a saved "host:port" at its first colon, e.g. "proxy:8080" fills "proxy" and "8080";
      // text without a colon goes wholly into the host field.
      if (proxySet) {
        final String hostPort = data.getHttpProxy();
        final int i = hostPort.indexOf(':');
        if (i != -1) {
          _proxyHostTf.setText(hostPort.substring(0, i));
          _proxyPortTf.setText(hostPort.substring(i + 1));
        } else {
          _proxyHostTf.setText(hostPort);
        }
      }

      httpsHostLabel.setEnabled(proxySet);
      _proxyHostTf.setEnabled(proxySet);
      httpsPortLabel.setEnabled(proxySet);
      _proxyPortTf.setEnabled(proxySet);

      httpProxy.setOpaque(false);
      httpProxy.setBorder(BorderFactory
          .createTitledBorder(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionProxy")));
      _panel.add(httpProxy,"0,2");


      final JPanel noProxy = new JPanel();
      double[] columnSize3 = {2,p};
      double[] rowSize3 = {p,3,p,3,p};
      final TableLayout tl3 = new TableLayout(columnSize3,rowSize3);
      noProxy.setLayout(tl3);
      noProxy.add(new JLabel(RESOURCE_BUNDLE
          .getString("fs-resource.fs.common.login.ProxyBypassLabel1")),"1,0");
      _noProxyTf = new FsTextField(20);
      _noProxyTf.setOpaque(true);

      noProxy.add(_noProxyTf,"0,2,1,2");
      noProxy.add(new JLabel(RESOURCE_BUNDLE
          .getString("fs-resource.fs.common.login.ProxyBypassLabel2")),"1,4");
      // Joins the saved bypass entries with semicolons, e.g. [a.lan, b.lan] becomes "a.lan;b.lan",
      // which the dialog's getNoProxy splits again.
      if (data.getNoProxy() != null) {
        final StringBuilder sb = new StringBuilder();
        for (String st : data.getNoProxy()) {
          if (sb.length() > 0) {
            sb.append(";");
          }
          sb.append(st);
        }
        _noProxyTf.setText(sb.toString());
      }
      noProxy.setOpaque(false);
      noProxy.setBorder(BorderFactory
          .createTitledBorder(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ProxyBypassTitle")));
      _panel.add(noProxy,"0,4");


      final JPanel connection = new JPanel();
      double[] columnSize4 = {2,p,3,p};
      double[] rowSize4 = {p,3,p};
      final TableLayout tl4 = new TableLayout(columnSize4,rowSize4);
      connection.setLayout(tl4);
      _compression = new JComboBox(COMPRESSIONS);
      connection.add(new JLabel(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionCompression")),"1,0");
      connection.add(_compression,"3,0");
      _encryption = new JComboBox(ENCRYPTIONS);
      connection.add(new JLabel(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionEncryption")),"1,2");
      connection.add(_encryption,"3,2");

      // Same index rules as the socket panel; the fallback asks ConnectionManager with argument 1
      // instead of 3, so the two modes can start with different defaults.
      if (data.getCompression() != -1) {
        _compression.setSelectedIndex(data.getCompression());
      } else {
        _compression.setSelectedIndex(ConnectionManager.getCompression(1));
      }

      if (data.getEncryption() != -1) {
        _encryption.setSelectedIndex(data.getEncryption());
      } else {
        _encryption.setSelectedIndex(ConnectionManager.getEncryption(1));
      }

      connection.setOpaque(false);
      connection.setBorder(BorderFactory
          .createTitledBorder(RESOURCE_BUNDLE.getString("fs-resource.fs.common.login.ConnectionTitle")));
      _panel.add(connection,"0,6");
    }

    public JPanel getPanel() {
      return _panel;
    }

    public boolean useProxy() {
      return _useProxyChb.isSelected();
    }

    /**
     * Rebuilds "host:port", or just the host when the port field is empty; createProxy rejects a
     * host without port, so an empty proxy port makes a proxied connection fail with
     * IllegalArgumentException.
     */
    public String getProxy() {
      final String host = _proxyHostTf.getText();
      final String port = _proxyPortTf.getText();
      if (port.length() > 0) {
        return host + ":" + port;
      } else {
        return host;
      }
    }

    public String getServletZone() {
      return _servletZoneTf.getText();
    }

    public boolean useHttps() {
      return _useHttpsChb.isSelected();
    }

    public int getCompression() {
      return _compression.getSelectedIndex();
    }

    public int getEncrpytion() {
      return _encryption.getSelectedIndex();
    }

    public String getNoProxy() {
      return _noProxyTf.getText();
    }

  }

  /**
   * Syncs _mode and the visible card with the radio buttons. It must run before the getters, since
   * each switches on _mode; with neither radio selected nothing changes.
   */
  private void updateMode() {
    if (_socketBtn.isSelected()) {
      _mode = ConnectionManager.SOCKET_MODE;
      _cardLayout.first(_cardPanel);
    } else if (_httpBtn.isSelected()) {
      _mode = ConnectionManager.HTTP_MODE;
      _cardLayout.last(_cardPanel);
    }
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    updateMode();
    if (e.getSource() == _exitBtn) {
      _mode = -1;
      _ok = false;
      setVisible(false);
      dispose();
    } else if (e.getSource() == _testBtn) {
      // Test shows success or the error but never closes the dialog; its return value is ignored.
      testConnection(true, ConnectionManager.getForceConnect());
    } else if(e.getSource() == _downloadBtn) {
      downloadJar();
    }
  }
}
