/*
 * Builds a modal dialog that offers the server's default packages, each as a preselected checkbox,
 * plus an unchecked option to attach an embedded database layer. Callers construct it, call
 * getResult to show it and wait for OK or Cancel, then call insertSelectedPackages. That method
 * walks the package list and the checkbox list in parallel by index. For each checked package it
 * inserts that package's default components into the project, and if the database option is
 * checked it creates a database and appends its layer to the project. If fetching the packages
 * fails, the list is empty and only the database option appears.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.DerbyManager;
import de.galbevo.firstspirit.manager.ProjectFoundationManager;
import de.galbevo.firstspirit.server.projectmanagement.DefaultComponentInfo;
import de.galbevo.firstspirit.server.projectmanagement.DefaultPackageInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog to select the default packages to insert into a project.
 */
public class DefaultProjectPropertiesDialog extends SelfDisposingDialog implements ActionListener, KeyListener {
  /**
   * A class used as the logging source argument for the Logging calls; it is not a logger
   * instance.
   */
  private static final Class<DefaultProjectPropertiesDialog> LOGGER = DefaultProjectPropertiesDialog.class;

  /**
   * Names matched against the package's getName, not its localized label; their checkboxes stay
   * checked but disabled, so these packages are inserted whenever the list contains them.
   */
  private static final Set<String> MANDATORY_PACKAGES;
  static {
    MANDATORY_PACKAGES = new HashSet<String>();
    MANDATORY_PACKAGES.add("DefaultFormatTemplates");
  }

  private final Frame _frame;
  private final String _language;

  private final ExtendedResourceBundle _resourceBundle;
  private final JButton _okBtn;
  private final JButton _cancelBtn;
  private final List<JCheckBox> _checkboxes;
  private final JCheckBox _cbDatabase;

  /**
   * Filled once in the constructor; entry i belongs to checkbox i in _checkboxes, and
   * insertSelectedPackages depends on that pairing.
   */
  private List<DefaultPackageInfo> _defaultPackages;
  /**
   * True only when the last action came from the OK button; it starts false, so the result is
   * false unless OK fired.
   */
  private boolean _ok;

  /**
   * Creates the dialog.
   * @param frame frame
   * @param connection connection
   */
  public DefaultProjectPropertiesDialog(final Frame frame, final ServerConnection connection) {
    super(frame);
    _frame = frame;
    _ok = false;

    _resourceBundle = LookUp.get(ExtendedResourceBundle.class);
    assert _resourceBundle != null;

    // retrieve package list
    try {
      _defaultPackages = connection.getManager(ProjectFoundationManager.class).getDefaultPackages();
    } catch (IOException e) {
      Logging.logError("Error loading default component packages!", e, LOGGER);
      // The empty fallback lets the constructor still build the dialog after a failed fetch, with
      // no package rows.
      _defaultPackages = new ArrayList<DefaultPackageInfo>();
    }

    _checkboxes = new ArrayList<JCheckBox>(_defaultPackages.size());

    this.setModal(true);
    this.setResizable(true);
    this.setTitle(_resourceBundle.getString("de.galbevo.firstspirit.admin_CreateProjectTitle"));
    this.setContentPane(new BgrdPanel());
    this.getContentPane().setLayout(new BorderLayout());

    // layout
    final GridBagLayout gbl = new GridBagLayout();
    final GridBagConstraints gbc = new GridBagConstraints();
    JPanel panel = new JPanel(gbl);
    JLabel label;

    // row 1
    int row = 0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(10, 10, 10, 10);
    gbc.anchor = GridBagConstraints.WEST;
    // Newlines in the localized text become <br> inside an html wrapper, so the JLabel shows it on
    // several lines.
    label = new JLabel("<html>" + _resourceBundle.getString("de.galbevo.firstspirit.admin_CreateProjectLbl").replaceAll("\n", "<br>") + "</html>");
    label.setOpaque(false);
    gbl.setConstraints(label, gbc);
    panel.add(label);

    // row 2
    row++;
    gbc.insets = new Insets(2, 2, 2, 2);
    // Kept because insertSelectedPackages later uses the same language for the progress text.
    this._language = CMSResourceBundle.getLocale().getLanguage();
    for (DefaultPackageInfo packageInfo : _defaultPackages) {
      // create checkboxes with localized names
      String lbl = packageInfo.getInfo(_language);
      // Falls back to the technical package name when no localized info exists for the language.
      if (lbl == null || lbl.isEmpty()) lbl = packageInfo.getName();
      //create checkbox
      final JCheckBox cb = new JCheckBox(lbl);
      cb.setOpaque(false);
      cb.setSelected(true);
      // Leaves every checkbox selected but locks the ones in MANDATORY_PACKAGES, so they cannot be
      // deselected.
      cb.setEnabled(!MANDATORY_PACKAGES.contains(packageInfo.getName()));
      _checkboxes.add(cb);
      // Each checkbox gets its own row in column 0, below the label on row 0; row then points past
      // the last package for the database checkbox.
      gbc.gridy = row;
      gbl.setConstraints(cb, gbc);
      panel.add(cb);
      row++;
    }

    // embedded layer
    _cbDatabase = new JCheckBox(_resourceBundle.getString("fs-resource.fs.client.gui.EmbeddedLayer"));
    _cbDatabase.setToolTipText(_resourceBundle.getString("fs-resource.fs.client.gui.EmbeddedLayer_Tooltip"));
    _cbDatabase.setOpaque(false);
    _cbDatabase.setSelected(false);
    gbc.gridy = row;
    gbl.setConstraints(_cbDatabase, gbc);
    panel.add(_cbDatabase);


    // buttons
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setOpaque(false);
    _okBtn = new FsButton(_resourceBundle.getString("global_OK"));
    _okBtn.addActionListener(this);
    _okBtn.addKeyListener(this);
    _cancelBtn = new FsButton(_resourceBundle.getString("global_Cancel"));
    _cancelBtn.addActionListener(this);
    _cancelBtn.addKeyListener(this);
    buttons.add(_okBtn);
    buttons.add(_cancelBtn);

    this.getContentPane().add(panel, BorderLayout.CENTER);
    this.getContentPane().add(buttons, BorderLayout.SOUTH);

    this.pack();
  }

  /**
   * Display the dialog
   * @return boolean, if OK was pressed
   */
  public boolean getResult() {
    // The dialog is modal, so setVisible blocks until actionPerformed hides it, and _ok is read
    // only after the user's choice.
    GuiUtil.centerWindow(this, _frame);
    this.setVisible(true);

    return _ok;
  }

  /**
   * {@inheritDoc}
   */
  public void actionPerformed(final ActionEvent ae) {
    // Any other source, here only the Cancel button, yields false.
    _ok = ae.getSource().equals(_okBtn);
    this.setVisible(false);
  }

  /**
   * {@inheritDoc}
   */
  public void keyTyped(final KeyEvent ke) {
    // nop
  }

  /**
   * {@inheritDoc}
   */
  public void keyPressed(KeyEvent ke) {
    // nop
  }

  /**
   * {@inheritDoc}
   */
  public void keyReleased(KeyEvent ke) {
    // Escape released while either button has focus clicks Cancel, which runs actionPerformed and
    // sets the result to false.
    if (ke.getID() == KeyEvent.KEY_RELEASED && ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
      this._cancelBtn.doClick();
      return;
    }

    // default handling
    super.processKeyEvent(ke);
  }

  /**
   * Insert the default packages into the project
   * @param connection connection
   * @param project target project
   */
  public void insertSelectedPackages(ServerConnection connection, Project project) {
    // The progress frame is hidden in the finally block even if an exception escapes the database
    // step.
    final ProgressBarFrame progress = new ProgressBarFrame(_frame, _resourceBundle.getString("de.galbevo.firstspirit.admin_CreateProjectTitle"), true, false, 500);
    try {
      float p = 0.0f;
      // The divisor is 10% above the package count, so the package loop ends below 100. With 4
      // packages, count is 4.4 and the steps are 23, 45, 68 and 91; the database step then shows
      // 95.
      final float count = _defaultPackages.size() * 1.1f;
      for (int i = 0; i < _defaultPackages.size(); i++) {
        final DefaultPackageInfo pack = _defaultPackages.get(i);
        // set progress
        progress.setText(pack.getInfo(_language));
        // Progress advances for every package, whether or not it is selected.
        progress.setProgress(Math.round(++p / count * 100));
        // Uses the same index as _defaultPackages; the two lists were filled in the same order.
        final JCheckBox cb = _checkboxes.get(i);
        if (cb.isSelected()) {
          // insert package
          try {
            // A failure for one package is logged, and the loop continues with the next package;
            // components already inserted for that package stay in the project.
            final ProjectFoundationManager foundationManager = connection.getManager(ProjectFoundationManager.class);
            for (DefaultComponentInfo component : foundationManager.getDefaultComponents(pack)) {
              foundationManager.insertDefaultComponent(project.getId(), component);
            }

          } catch (Exception e) {
            Logging.logError("Error importing default components - " + e, e, LOGGER);
          }
        }
      }

      if (_cbDatabase.isSelected()) {
        // attach embedded database
        progress.setText(_resourceBundle.getString("fs-resource.fs.client.gui.EmbeddedLayer"));
        progress.setProgress(95);
        //create database
        final DerbyManager derbyManager = connection.getManager(DerbyManager.class);
        // The database is created before the project is locked. If locking fails, the new layer is
        // not added to the project. Exceptions other than LockException from the steps below
        // propagate after unlock.
        final String layerName = derbyManager.createDatabase(project.getId());
        Logging.logInfo("Layer '" + layerName + "' created", LOGGER);
        //attach layer
        try {
          // lock project
          project.lock();
          // add layer to the project
          final List<String> layers = project.getLayers();
          // The layer is appended to the current list and written back; project.save persists it
          // while the lock is held.
          layers.add(layerName);
          project.setLayers(layers);
          // save project
          project.save();
          Logging.logDebug("Layer '" + layerName + "' added to project", LOGGER);
        } catch (LockException e) {
          Logging.logError("Error locking project - " + e, e, LOGGER);
        } finally {
          // unlock project, errors are ignored
          try {
            // Runs whether or not the lock succeeded; any exception from unlocking is swallowed.
            project.unlock();
          } catch (Exception e) {
            // ignore
          }
        }
      }

    } finally {
      progress.setVisible(false);
    }
  }
}
