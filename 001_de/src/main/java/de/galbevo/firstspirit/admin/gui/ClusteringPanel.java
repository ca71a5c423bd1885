/*
 * Builds an admin panel where the operator chooses whether this server runs as a cluster master or
 * as a slave. The outer class fetches the server configuration in initPanel and wraps the inner
 * component in a scroll pane. In master mode, a table shows the cluster nodes loaded once from the
 * cluster manager, and a selected node can be unregistered. In slave mode, the operator picks a
 * master configuration path; the master's host, port and slave port are read from it, and
 * registering starts slave mode, saves the settings and ends the process. setSelectedServerType
 * and registerSetEnabled keep enabled states, colours and borders in step with the chosen mode.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.MnemonicCheckBox;
import de.galbevo.common.gui.MnemonicLabel;
import de.galbevo.common.gui.MnemonicRadioButton;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.client.dialog.TextInputDialog;
import de.galbevo.firstspirit.common.ConnectError;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.clustering.ClusterNodeInfo;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Panel of clustering view.
 */
public class ClusteringPanel extends PanelProvider {


  /** Logger instance. */
  private static final Class<?> LOGGER = ClusteringPanel.class;

  /** Server Configuration object. */
  private ServerConfiguration _serverConfiguration;

  /** Reference of super window. */
  private Window _parent;
  
  /** GUI host */
  private final GuiHost _host;
  
  /** connection to server */
  private final ServerConnection _connection;
  
  /** clustering panel component */
  private ClusteringPanelComponent _clusteringPanel;



  /**
   * Constructor.
   * 
   * @param parent  Component, that calls this.
   */
  public ClusteringPanel(Window parent, GuiHost host, Connection connection) {
    // Only stores references; the server configuration and the inner component are created later,
    // in initPanel.
    super();
    _parent = parent;
    _host = host;
    // The cast requires every Connection passed in to be a ServerConnection, otherwise
    // construction fails with ClassCastException.
    _connection = (ServerConnection) connection;
  }



  @Override
  protected void initPanel() {
    // Must run before the component is built, because the ClusteringPanelComponent constructor
    // reads its initial values from _serverConfiguration.
    _serverConfiguration = _connection.getServerConfiguration();
    
    _clusteringPanel = new ClusteringPanelComponent();

    // _component is the inherited field holding what the provider shows; the scroll pane lets the
    // tall panel scroll.
    _component = new WheelingScrollPane(_clusteringPanel);
  }

  public void saveValues() {
    // Before initPanel has run there is no component and nothing to save, so the call is skipped.
    if (_clusteringPanel != null) {
      _clusteringPanel.saveValues();
    }
  }

  /**
   * JPanel implementation for the clustering panel component.
   */
  protected class ClusteringPanelComponent extends JPanel {


    /**
     * Table of cluster nodes backed by SlaveListTableModel, which reads _clusterNodes directly
     * rather than copying it.
     */
    private JTable _registeredSlaves;
    /** The register server button. */
    private JButton _register;
    /**
     * Enabled only in master mode while a node with a port other than -1 is selected; see the
     * selection listener and setSelectedServerType.
     */
    private JButton _unregister;

    /** inner line border of the active slave configuration mode */
    private Border ACTIVE_BORDER_LINE = BorderFactory.createLineBorder(Color.GRAY);
    /** inner line border of the inactive slave configuration mode */
    private Border INACTIVE_BORDER_LINE = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
    /** font of the border in the active slave configuration mode */
    private Font BOLD_FONT = getFont().deriveFont(Font.BOLD);

    /** inner titled border of the registered slaves in the active slave configuration mode */
    private final TitledBorder SLAVES_BORDER_ACTIVE = new TitledBorder(ACTIVE_BORDER_LINE,
      _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_RegisteredSlaves"));
    /** inner titled border of the registered slaves in the inactive slave configuration mode */
    private final TitledBorder SLAVES_BORDER_INACTIVE = new TitledBorder(INACTIVE_BORDER_LINE,
      _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_RegisteredSlaves"),
      TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, BOLD_FONT, Color.GRAY);
    /** inner panel that contains the cluster node list */
    private JPanel _slaveListContainer;

    /** inner titled border of the configuration of the selected slave server in the active slave configuration mode */
    private final TitledBorder SLAVE_BORDER_ACTIVE = new TitledBorder(ACTIVE_BORDER_LINE,
      _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlaveConfiguration"));
    /** inner titled border of the configuration of the selected slave server in the inactive slave configuration mode */
    private final TitledBorder SLAVE_BORDER_INACTIVE = new TitledBorder(INACTIVE_BORDER_LINE,
      _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlaveConfiguration"),
      TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, BOLD_FONT, Color.GRAY);
    /** inner panel that contains the settings group of the selected slave configuration */
    private JPanel _slaveContainer;

    /** slave name label */
    private JLabel _slaveNameLabel;
    /** label of the path field */
    private JLabel _pathLabel;

    /** [button] changes the server */
    private JButton _changeMasterServer;
    /** slave server's FirstSpirit path */
    private JTextPane _pathField;
    /** slave server's cluster name */
    private RestrictedTextField _slaveName;
    /** current cluster name of this slave server */
    private String _initialSlaveName;
    /** current FirstSpirit path of this slave server */
    private String _initialPath;
    /**
     * Current radio choice, written only by setSelectedServerType and read by registerSetEnabled,
     * so it must be set before registerSetEnabled first runs.
     */
    private ManagerHost.ServerType _serverType;
    /** master server host label */
    private JLabel _masterHostLabel;
    /** master server port label */
    private JLabel _masterPortLabel;
    /** master server host address currently editing via textfield */
    private JTextPane _masterHostField;
    /** master server port number currently editing via textfield */
    private JTextPane _masterPortField;
    /** master server host adress of the cluster master node */
    private String _initialMasterHost;
    /** master server port number of the cluster master node */
    private int _initialMasterPort;
    /** slave server socket port number currently editing via textfield */
    private RestrictedTextField _slavePortField;
    /** slave server socket port label */
    private JLabel _slavePortLabel;
    /** list of all current cluster nodes */
    private List<ClusterNodeInfo> _clusterNodes;


    /**
     * Reads the stored cluster values and the node list before init, because init fills the fields
     * from the initial values and the table model and listeners read _clusterNodes.
     */
    protected ClusteringPanelComponent()
    {
      super();
      _initialSlaveName = _serverConfiguration.getClusterSlaveName();
      _initialPath = _serverConfiguration.getClusterFirstSpiritPath();
      _initialMasterHost = _serverConfiguration.getClusterMasterHost();
      _initialMasterPort = _serverConfiguration.getClusterMasterPort();

      ClusterManager clusterManager = _connection.getManager(ClusterManager.class);
      // The list is fetched once; afterwards it changes only when a node is unregistered in this
      // panel.
      _clusterNodes = clusterManager.getClusterNodes();

      init();
    }

    /**
     * init method.
     */
    private void init()
    {
      // Columns are a 5 px margin, two 10 px indent columns, a filling content column and a 5 px
      // margin. Rows are a margin, the master radio button, the filling slave list, a 15 px gap,
      // the slave radio button, the slave settings and a margin.
      double[][] size = {{5, 10, 10, TableLayout.FILL, 5},
          {5,
              TableLayout.PREFERRED, TableLayout.FILL,
              15,
              TableLayout.PREFERRED, TableLayout.PREFERRED,
              5}};

      setLayout(new TableLayout(size));
      setOpaque(false);

      // Grouping the two radio buttons makes selecting one deselect the other.
      ButtonGroup serverTypeGroup = new ButtonGroup();

      /*  registered slaves configuration area  */

      // master server radio button
      JRadioButton master = new MnemonicRadioButton(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_ServerTypeMaster"));
      serverTypeGroup.add(master);
      master.setOpaque(false);
      // Matches the MASTER state that init applies at its end through setSelectedServerType.
      master.setSelected(true);
      master.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectedServerType(ManagerHost.ServerType.MASTER);
        }
      });
      // TableLayout constraint "col1, row1, col2, row2": the radio button spans columns 1 to 3 of
      // row 1, while the list below sits only in column 3 and so appears indented by 20 px.
      this.add(master, "1, 1, 3, 1");

      // cluster nodes datamodel
      _slaveListContainer = new JPanel(new BorderLayout(0, 5));
      _slaveListContainer.setOpaque(false);

      SlaveListTableModel model = new SlaveListTableModel();

      JPanel listContainer = new JPanel(new BorderLayout(5, 0));
      listContainer.setOpaque(false);

      // cluster nodes listview
      _registeredSlaves = new JTable(model);
      // Keeps the table's natural width but limits the visible height to 75 px, so a long node
      // list scrolls.
      _registeredSlaves.setPreferredScrollableViewportSize(new Dimension(_registeredSlaves.getPreferredSize().width, 75));
      _registeredSlaves.getTableHeader().setReorderingAllowed(false);
      // Starts disabled; setSelectedServerType enables it only in master mode with at least one
      // node.
      _registeredSlaves.setEnabled(false);
      // Single selection ensures getSelectedRow names the one node that unregister acts on.
      _registeredSlaves.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      _registeredSlaves.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
    	  public void valueChanged(ListSelectionEvent event) {
  			int row = _registeredSlaves.getSelectedRow();
  			// Also fires on clearSelection, where row becomes -1 and the button is disabled; nodes
  			// reporting port -1 can never be unregistered.
  			_unregister.setEnabled(!_clusterNodes.isEmpty() && row > -1 && getClusterNodeInfo(row).getPort() != -1);
    	  }
      });
      WheelingScrollPane scrollPanel = new WheelingScrollPane(_registeredSlaves);
      scrollPanel.setOpaque(false);
      JViewport jViewport = new JViewport();
      scrollPanel.setRowHeader(jViewport);
      listContainer.add(BorderLayout.CENTER, scrollPanel);
      _slaveListContainer.add(BorderLayout.CENTER, listContainer);


      FlowLayout buttonLayout = new FlowLayout(FlowLayout.CENTER, 10, 0);
      JPanel buttons = new JPanel(buttonLayout);
      buttons.setOpaque(false);

      // [Button] unregister
      _unregister = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_ButtonUnregisterSlave"));
      _unregister.addActionListener(new ActionListener()
      {
        public void actionPerformed( final ActionEvent e )
        {
          // With no row sorter installed, the view row equals the index into _clusterNodes.
          int row = _registeredSlaves.getSelectedRow();
          if (row > -1) {
            ClusterNodeInfo info = getClusterNodeInfo(row);
            try {
                ClusterManager manager = _connection.getManager(ClusterManager.class);
                // The node is removed from the local list only after stopSlaveMode returns; on
                // IOException or ConnectError the list stays as it was and an error naming the
                // node is shown.
                manager.stopSlaveMode(info.getName());
              // The model reads _clusterNodes live, so after the removal fireTableDataChanged is
              // what makes the table redraw with one row fewer.
              _clusterNodes.remove(info);
              // update list
              model.fireTableDataChanged();

              // The old selection index would now point at a different node, or past the end, so
              // the selection is dropped and the button disabled explicitly.
              _registeredSlaves.clearSelection();
              _unregister.setEnabled(false);
            } catch (IOException ex) {
              CMSDialog.showErrorDialog(_parent, _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlaveConnectFailed", info.getName()), ex);
            } catch (ConnectError ex) {
              CMSDialog.showErrorDialog(_parent, _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlaveConnectFailed", info.getName()), ex);
            }
          }
        }
      });
      _unregister.setOpaque(false);
      // Disabled until the selection listener or setSelectedServerType finds a valid selected
      // node.
      _unregister.setEnabled(false);
      buttons.add(_unregister);
      _slaveListContainer.add(BorderLayout.SOUTH, buttons);
      // Column 3 and row 2 are both FILL, so the node list takes the remaining width and height.
      this.add(_slaveListContainer, "3, 2");


      /*  slave configuration area  */

      // slave (this) server radio button
      JRadioButton slave = new MnemonicRadioButton(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_ServerTypeSlave"));
      serverTypeGroup.add(slave);
      slave.setOpaque(false);
      slave.setSelected(false);
      slave.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setSelectedServerType(ManagerHost.ServerType.SLAVE);
        }
      });
      // Occupies row 4 across columns 1 to 3, with the slave settings placed below it in column 3
      // of row 5.
      this.add(slave, "1, 4, 3, 4");

      // slave configuration container
      double[][] slaveLayout = {{5, 150, TableLayout.FILL, TableLayout.PREFERRED},
          {TableLayout.PREFERRED,
              5,
          TableLayout.PREFERRED,
            5,
          TableLayout.PREFERRED,
          5,
          TableLayout.PREFERRED,
            5,
          TableLayout.PREFERRED,
          5,
          TableLayout.PREFERRED}};
      // Columns are a 5 px indent, a 150 px label column, a filling field column and a
      // preferred-width button column. Content rows 0, 2, 4, 6 and 8 are separated by 5 px gaps.
      _slaveContainer = new JPanel(new TableLayout(slaveLayout));
      _slaveContainer.setOpaque(false);
      // Starts with the grey inactive border; setSelectedServerType switches between the active
      // and inactive borders.
      _slaveContainer.setBorder(SLAVE_BORDER_INACTIVE);

      // slave name textbox
      _slaveName = new RestrictedTextField();
      _slaveNameLabel = new MnemonicLabel(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlaveName"));
      _slaveName.setEnabled(false);
      _slaveName.setText(_initialSlaveName);
      // Limits the slave name to ASCII letters, digits and underscore; the name is also used to
      // build the master property key "cluster.<name>.SOCKET_PORT".
      _slaveName.setAllowedCharset("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_");
      // The name field spans the field and button columns of row 0, with its label in column 1.
      _slaveContainer.add(_slaveName, "2, 0, 3, 0");
      _slaveContainer.add(_slaveNameLabel, "1, 0");

      // FirstSpirit path textbox
      final String pathLabel = _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_FirstSpiritPath");
      _pathLabel = new JLabel(pathLabel, JLabel.LEFT);
      _slaveContainer.add(_pathLabel, "1, 2");
      _pathField = new JTextPane();
      _pathField.setText(_initialPath);
      // The path pane stays disabled in both modes and changes only through the change-master
      // dialog; setSelectedServerType adjusts its disabled text colour so the path remains
      // readable in slave mode.
      _pathField.setEnabled(false);
      _pathField.setOpaque(false);
      _slaveContainer.add(_pathField, "2, 2");
      // [Button] master server select
      _changeMasterServer = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_ChangeMasterServer"));
      _changeMasterServer.addActionListener(new ActionListener()
      {
        public void actionPerformed( final ActionEvent e ) {
          // The dialog is prefilled with the current path; a null result leaves every field
          // untouched.
          TextInputDialog textinput = new TextInputDialog(_parent, 35,
              _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_PathToMasterServer"),
              _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_ChangeMasterServer"));
          textinput.setDefault(_pathField.getText());
          String input = textinput.getResult();
          // path changed
          if (input != null) {
            // An empty result clears the path field but skips the master lookup, so the host and
            // port fields keep their earlier values.
            _pathField.setText(input);
            if (input.length() > 0) {
              try {
                ClusterManager manager = _connection.getManager(ClusterManager.class);
                // get host, port and slave port from the master server configuration
                Map<String, String> parameters = manager.getMasterServerConf(_pathField.getText());
                String host = "";
                if (parameters.containsKey("HOST")) {
                  // The host is lower-cased with the English locale, matching saveValues and the
                  // self-check against this server's own HOST below.
                  host = parameters.get("HOST").toLowerCase(Locale.ENGLISH);
                }
                String socket = "";
                if (parameters.containsKey("SOCKET_PORT")) {
                  socket = parameters.get("SOCKET_PORT");
                }
                String clusterSocket = "";
                // Uses the slave name as typed at this moment, e.g. "node1" gives the key
                // "cluster.node1.SOCKET_PORT"; renaming the slave afterwards does not refresh the
                // slave port.
                String clusterPortKey = "cluster." + _slaveName.getText() + ".SOCKET_PORT";
                if (parameters.containsKey(clusterPortKey)) {
                  clusterSocket = parameters.get(clusterPortKey);
                } else if (socket.length() > 0) {
                  // no custom slave socket port specified, so take socket + 1000
                  clusterSocket = Integer.toString(Integer.parseInt(socket) + 1000);
                }

                _masterHostField.setText(host);
                _masterPortField.setText(socket);
                _slavePortField.setText(clusterSocket);
                // registerSetEnabled enables register only if a path, host and port are all
                // present. A master whose host and port equal this server's own HOST and
                // SOCKET_PORT is this server itself, so register is disabled again and an error is
                // shown.
                if (registerSetEnabled()) {
                  ServerManager serverManager = _connection.getManager(ServerManager.class);
                  if (host.equals(serverManager.getProperty("HOST")) && socket.equals(serverManager.getProperty("SOCKET_PORT"))) {
                    _register.setEnabled(false);
                    CMSDialog.showErrorDialog(_parent, pathLabel,
                      _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_PathErrorHostAndPortArEqual"));
                  }
                } else {
                  CMSDialog.showErrorDialog(_parent, pathLabel,
                    _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_PathErrorNoHostOrPort"));
                }
              } catch (IOException ex) {
                // A failed read leaves the host and port fields as they were, so register is
                // disabled explicitly.
                _register.setEnabled(false);
                CMSDialog.showErrorDialog(_parent, pathLabel,
                  _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_PathErrorNoConfigFile"), ex);
              }
            }
          }
        }
      });
      // Enabled only in slave mode by setSelectedServerType.
      _changeMasterServer.setEnabled(false);
      _slaveContainer.add(_changeMasterServer, "3, 2");

      // master server group
      _masterHostLabel = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_MasterServerHost"));
      _slaveContainer.add(_masterHostLabel, "1, 4");
      JPanel portContainer = new JPanel(new BorderLayout(20, 0));
      portContainer.setOpaque(false);
      // master host
      _masterHostField = new JTextPane();
      _masterHostField.setText(_initialMasterHost);
      _masterHostField.setEnabled(false);
      _masterHostField.setOpaque(false);
      portContainer.add(BorderLayout.WEST, _masterHostField);
      // master port
      _masterPortLabel = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_MasterServerPort"), JLabel.RIGHT);
      portContainer.add(BorderLayout.CENTER, _masterPortLabel);
      _masterPortField = new JTextPane();
      _masterPortField.setOpaque(false);
      // The stored int is shown as decimal text, so even an unset port of 0 shows "0" and counts
      // as a non-empty port in registerSetEnabled.
      _masterPortField.setText(String.valueOf(_initialMasterPort));
      _masterPortField.setEnabled(false);
      portContainer.add(BorderLayout.EAST, _masterPortField);
      _slaveContainer.add(portContainer, "2, 4, 3, 4");

      // slave socket port
      JPanel slavePortContainer = new JPanel(new BorderLayout(20, 0));
      slavePortContainer.setOpaque(false);
      _slavePortLabel = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlaveServerPort"), JLabel.RIGHT);
      slavePortContainer.add(BorderLayout.CENTER, _slavePortLabel);
      // Only digits can be typed; an empty field makes register fall back to master port + 1000.
      _slavePortField = new RestrictedTextField(5);
      _slavePortField.setAllowedCharset("0123456789");
      // The field starts enabled here, but setSelectedServerType(MASTER) at the end of init
      // disables it again.
      _slavePortField.setEnabled(true);
      slavePortContainer.add(BorderLayout.EAST, _slavePortField);
      _slaveContainer.add(slavePortContainer, "2, 6, 3, 6");

      // repository and generation slave check boxes
      // [Button] Register slave
      JPanel boxButtonContainer = new JPanel(new BorderLayout());
      boxButtonContainer.setOpaque(false);

      JPanel checkBoxContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
      checkBoxContainer.setOpaque(false);
      JCheckBox repositoryServer = new MnemonicCheckBox(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_RepositoryServer"));
      repositoryServer.setOpaque(false);
      repositoryServer.setEnabled(false);
      // Both check boxes are fixed: always checked and disabled, so the user cannot change them.
      repositoryServer.setSelected(true);
      checkBoxContainer.add(repositoryServer);
      JCheckBox generationSlave = new MnemonicCheckBox(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_GenerationSlave"));
      generationSlave.setOpaque(false);
      generationSlave.setEnabled(false);
      generationSlave.setSelected(true);
      checkBoxContainer.add(generationSlave);
      boxButtonContainer.add(BorderLayout.WEST, checkBoxContainer);

      final String registerSlaveBundle = _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_ButtonRegisterSlave");
      _register = new FsButton(registerSlaveBundle);
      _register.addActionListener(new ActionListener()
      {
        // Suppresses the static-analysis warning about the System.exit call below.
        @findbugs.SuppressWarnings("DM_EXIT")
        public void actionPerformed( final ActionEvent e ) {
          // show notification dialog
          int option = CMSDialog.showYesNoCancelDialog(
            _parent,
            registerSlaveBundle,
            _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlaveRegisterAction"));

          // Only YES proceeds; NO and CANCEL leave the server state unchanged.
          if (option == CMSDialog.YES) {
            // Default slave port is the master port + 1000, e.g. master "1088" gives 2088. A
            // non-empty slave port field overrides it, and an unparsable value is logged while the
            // default is kept.
            int initialSlavePort = Integer.parseInt(_masterPortField.getText()) + 1000;
            if (_slavePortField.getText().length() > 0) {
              try {
                initialSlavePort = Integer.parseInt(_slavePortField.getText());
              } catch (NumberFormatException ex) {
                Logging.logError("could not parse socket port to integer", LOGGER);
              }
            }
            ClusterManager manager = _connection.getManager(ClusterManager.class);
            // Starts slave mode with the typed name, the chosen path and the computed port.
            // saveValues then writes the panel values into the configuration before the JVM exits
            // with status 0, so that order must stay.
            manager.startSlaveMode(_slaveName.getText(), _pathField.getText(), initialSlavePort);
            saveValues();
            System.exit(0);
          }
        }
      });
      _register.setOpaque(false);
      _register.setEnabled(false);
      boxButtonContainer.add(BorderLayout.EAST, _register);
      _slaveContainer.add(boxButtonContainer, "1, 8, 3, 8");

      // Column 3 of row 5 indents the slave settings under the slave radio button; init then
      // applies the MASTER state, which sets _serverType and all enabled flags.
      this.add(_slaveContainer, "3, 5");


      // initialize internal field for server type (and selection of some components)
      setSelectedServerType(ManagerHost.ServerType.MASTER);
    }

    /**
     * Returns the info object for the servers in the registered slave list.
     * @param inRow the row index of the slave
     * @return the servers info object
     */
    private ClusterNodeInfo getClusterNodeInfo(int inRow)
    {
      // Column -1 matches none of the model's column cases, so SlaveListTableModel.getValueAt
      // returns the ClusterNodeInfo object itself for that row.
      return (ClusterNodeInfo) _registeredSlaves.getValueAt(inRow, -1);
    }

    /**
     * Sets the selected server type.
     * 
     * @param serverType  the server type
     */
    public void setSelectedServerType(ManagerHost.ServerType serverType)
    {
      // Stored before registerSetEnabled is called below, since that method reads _serverType.
      _serverType = serverType;

      // disable [button] unregister and master server list by selecting slave
      boolean isMaster = serverType.equals(ManagerHost.ServerType.MASTER);
      // Unregister needs master mode, at least one node and a selected row; the port check is
      // applied by the selection listener.
      _unregister.setEnabled(isMaster && !_clusterNodes.isEmpty() && _registeredSlaves.getSelectedRow() > -1);
      _registeredSlaves.setEnabled(isMaster && !_clusterNodes.isEmpty());
      _slaveListContainer.setBorder(isMaster ? SLAVES_BORDER_ACTIVE : SLAVES_BORDER_INACTIVE);
      _slaveListContainer.setEnabled(isMaster);

      // disable slave name textbox by selecting master
      boolean isSlave = serverType.equals(ManagerHost.ServerType.SLAVE);
      _slaveContainer.setBorder(isSlave ? SLAVE_BORDER_ACTIVE : SLAVE_BORDER_INACTIVE);
      _slaveContainer.setEnabled(isSlave);
      // Labels turn black when slave is selected and light grey otherwise, to mark which settings
      // group is active.
      _slaveNameLabel.setForeground(isSlave ? Color.BLACK : Color.LIGHT_GRAY);
      _pathLabel.setForeground(isSlave ? Color.BLACK : Color.LIGHT_GRAY);
      // The text panes are always disabled, so their disabled text colour is the only way to show
      // them as active.
      _pathField.setDisabledTextColor(isSlave ? Color.BLACK : Color.LIGHT_GRAY);
      _masterHostLabel.setForeground(isSlave ? Color.BLACK : Color.LIGHT_GRAY);
      _masterHostField.setDisabledTextColor(isSlave ? Color.BLACK : Color.LIGHT_GRAY);
      _masterPortLabel.setForeground(isSlave ? Color.BLACK : Color.LIGHT_GRAY);
      _masterPortField.setDisabledTextColor(isSlave ? Color.BLACK : Color.LIGHT_GRAY);
      _slavePortLabel.setForeground(isSlave ? Color.BLACK : Color.LIGHT_GRAY);
      _slavePortField.setEnabled(isSlave);

      _changeMasterServer.setEnabled(isSlave);
      _slaveName.setEnabled(isSlave);

      // registerSetEnabled both sets the register button and returns its state. The extra check
      // disables register again when the master host and port equal this server's own HOST and
      // SOCKET_PORT, as in the change-master listener.
      boolean state = registerSetEnabled();
      // check if host and port are equal to current host
      String host = _masterHostField.getText();
      String socket = _masterPortField.getText();
      ServerManager serverManager = _connection.getManager(ServerManager.class);
      if (state && host.equals(serverManager.getProperty("HOST"))
          && socket.equals(serverManager.getProperty("SOCKET_PORT"))) {
        _register.setEnabled(false);
      }
    }

    /** Activates the register button if all fields are valid.
     * @return  if the register button is enabled
     */
    private boolean registerSetEnabled() {
      String host = _masterHostField.getText();
      String socket = _masterPortField.getText();
      // Register needs slave mode plus a non-empty path, master host and master port; the slave
      // name and slave port are not checked.
      boolean state = _serverType.equals(ManagerHost.ServerType.SLAVE) && _pathField.getText().length() > 0 && host.length() > 0
          && socket.length() > 0;
      // Always overwrites the button state, so callers wanting stricter rules must disable it
      // again after this call.
      _register.setEnabled(state);
      return state;
    }

    /**
     * Writes settings from this panel into currently loaded configuration.
     */
    public void saveValues() {
      // Called from the outer panel with no check of the server type. An empty master port field
      // (a master configuration without SOCKET_PORT) is stored as 0, the value an unset port reads
      // back as; Integer.parseInt still throws when the field is not a number.
      _serverConfiguration.setClusterFirstSpiritPath(_pathField.getText());
      _serverConfiguration.setClusterSlaveName(_slaveName.getText());
      // Lower-cased here as well, so a typed or initial host is stored in the same case as one
      // read from a master configuration.
      _serverConfiguration.setClusterMasterHost(_masterHostField.getText().toLowerCase(Locale.ENGLISH));
      _serverConfiguration.setClusterMasterPort(_masterPortField.getText().length() > 0 ? Integer.parseInt(_masterPortField.getText()) : 0);
    }

    private class SlaveListTableModel extends DefaultTableModel {

      private static final long serialVersionUID = -7137270422698510624L;

      /**
       * {@inheritDoc}
       * @see javax.swing.table.DefaultTableModel#getRowCount()
       */
      public int getRowCount() {
        // Reads the shared node list on every call, so removals show up after
        // fireTableDataChanged.
        return _clusterNodes.size();
      }

      /**
       * {@inheritDoc}
       * @see javax.swing.table.DefaultTableModel#getColumnCount()
       */
      public int getColumnCount() {
        // Seven columns, matching cases 0 to 6 in getColumnName and getValueAt.
        return 7;
      }

      /**
       * {@inheritDoc}
       * @see javax.swing.table.DefaultTableModel#getColumnName(int)
       */
      public String getColumnName(int col) {
        if (col == 0) return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlavesColumnName_Name");
        if (col == 1) return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlavesColumnName_ServerType");
        if (col == 2) return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlavesColumnName_Host");
        if (col == 3) return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlavesColumnName_Port");
        if (col == 4) return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlavesColumnName_Status");
        if (col == 5) return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlavesColumnName_Load");
        if (col == 6) return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ClusteringPanel_SlavesColumnName_Version");
        // Returned for any column index outside 0 to 6.
        return "???";
      }

      /**
       * {@inheritDoc}
       * @see javax.swing.table.DefaultTableModel#getValueAt(int, int)
       */
      public Object getValueAt(int row, int col) {
        // A negative row returns "???" instead of indexing the list.
        if (row > -1) {
          ClusterNodeInfo info = _clusterNodes.get(row);
          if (col == 0) return info.getName();
          if (col == 1) return info.getServerType().toString();
          if (col == 2) return info.getHostname();
          // The port is returned as a number, which can be -1 for nodes that the selection
          // listener refuses to unregister.
          if (col == 3) return info.getPort();
          if (col == 4) return info.getState().toString();
          // CPU load is shown as text with a percent sign appended, e.g. 42 becomes "42%".
          if (col == 5) return info.getCpuLoad() + "%";
          if (col == 6) return info.getVersion();
          // Any other column, such as the -1 used by getClusterNodeInfo, returns the node object
          // itself.
          return info;
        }

        return "???";
      }

      /**
       * {@inheritDoc}
       * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
       */
      public boolean isCellEditable(int row, int column) {
        // Every cell is read-only; nodes are changed only through the unregister button.
        return false;
      }
    }
  }
}
