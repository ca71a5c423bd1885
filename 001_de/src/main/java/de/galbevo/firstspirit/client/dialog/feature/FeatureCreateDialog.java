package de.galbevo.firstspirit.client.dialog.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.SuffixFileFilter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

/**
 * Used for creating a new feature or import an existing one.
 */
public class FeatureCreateDialog extends SelfDisposingDialog implements ActionListener {
  /**
   * Passed as the logging category to every warning and error this dialog writes.
   */
  private static final Class<?> LOGGER = FeatureCreateDialog.class;

  /**
   * Formats a revision's commit or creation time for the read-only revision field, with a medium
   * date and a short time.
   */
  private static final DateFormat DATE_TIME_FORMAT =
      SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

  private final Frame _parent;
  private final Project _project;
  private final SpecialistsBroker _broker;
  private final ExtendedResourceBundle _rb;

  private final FsTextField _revisionTf;
  private final RestrictedTextField _featureNameTf;
  private final JCheckBox _releaseCb;
  private final JButton _selectRevBtn;
  private final JButton _okBtn;
  private final JButton _cancelBtn;

  /**
   * Revision shown in the revision field. It is null when no valid revision was found, and
   * setRevision keeps it in step with the revision id inside _featureParams.
   */
  private Revision _revision;
  /**
   * Parameters that getResult hands back. The object is replaced whenever the source changes (new,
   * server or local), and the release checkbox and revision selection write straight into
   * whichever instance is current.
   */
  private FeatureParameters _featureParams;

  private JRadioButton _newRb;
  private JRadioButton _loadServerRb;
  private JRadioButton _loadLocalRb;

  /**
   * Source of the current _featureParams. resetMode uses it to restore the radio button when
   * loading from the server or a file is abandoned.
   */
  private Mode _mode;

  private ServerConnection _connection;

  private FsTextField _elementCountTf;

  private FsTextField _entityCountTf;
  private GuiHost _host;

  /**
   * Set only by the OK button or Enter. getResult returns parameters only when it is true, so
   * closing the dialog any other way yields null.
   */
  private boolean _createFeature;

  public FeatureCreateDialog(final GuiHost host, final SpecialistsBroker broker) {
    // The final true makes the dialog modal, so setVisible(true) in getResult blocks until OK or
    // Cancel hides it.
    super(host.getMasterFrame(), host.getResourceBundle().getString("fs-resource.fs.client.gui.navigation.ppool" +
            ".transport.FeatureTransportPanel.CreateLoadFeature"), true
    );
    _host=host;
    _connection = (ServerConnection) host.getConnection();
    _project = host.getProject();
    _broker = broker;

    _mode = Mode.NEW;

    _parent = host.getMasterFrame();
    _rb = host.getResourceBundle();

    setLayout(new BorderLayout());

    final JPanel center = new JPanel();
    center.setOpaque(false);
    add(center, BorderLayout.CENTER);

    final TableLayout l1 = new TableLayout();
    l1.setColumn(new double[]{TableLayout.FILL});
    // One column, with rows for the source panel, the settings panel and a fixed 5-pixel spacer at
    // the bottom.
    l1.setRow(new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED, 5});
    l1.setHGap(2);
    l1.setVGap(2);
    center.setLayout(l1);

    final JPanel creationPanel = new JPanel();
    creationPanel.setBorder(BorderFactory.createTitledBorder(host.getResourceBundle().getString("fs-resource" +
            ".fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.CreateLoadFeature")));
    final TableLayout creationLayout = new TableLayout();
    creationLayout.setColumn(new double[]{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED});
    creationLayout.setRow(new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED});
    creationLayout.setHGap(2);
    creationLayout.setVGap(2);
    creationPanel.setLayout(creationLayout);

    final ButtonGroup group = new ButtonGroup();

    final ExtendedResourceBundle rb = host.getResourceBundle();
    _newRb = new JRadioButton(rb.getString("fs-resource.fs.client.dialog.feature.FeatureCreateDialog.New"));
    _newRb.setFocusPainted(false);
    _loadServerRb = new JRadioButton(rb.getString("fs-resource.fs.client.dialog.feature.FeatureCreateDialog.LoadServer"));
    _loadServerRb.setFocusPainted(false);
    _loadLocalRb = new JRadioButton(rb.getString("fs-resource.fs.client.dialog.feature.FeatureCreateDialog.LoadLocal"));
    _loadLocalRb.setFocusPainted(false);
    group.add(_newRb);
    group.add(_loadServerRb);
    group.add(_loadLocalRb);
    // The dialog starts in new-feature mode, matching the initial _mode and the parameters built
    // by setNewFeatureParams at the end of the constructor.
    _newRb.setSelected(true);
    _newRb.addActionListener(this);
    _loadServerRb.addActionListener(this);
    _loadLocalRb.addActionListener(this);

    creationPanel.add(_newRb, "0,0");
    creationPanel.add(_loadServerRb, "0,1");
    creationPanel.add(_loadLocalRb, "0,2");
    center.add(creationPanel, "0,0");

    final JPanel settingsPanel = new JPanel();
    settingsPanel.setOpaque(false);

    final TableLayout settingsLayout = new TableLayout();
    // Columns hold the label, the stretching field and an optional button; only the revision row
    // uses the third column.
    settingsLayout.setColumn(new double[]{TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED});
    settingsLayout.setRow(new double[]{
            TableLayout.PREFERRED,
            TableLayout.PREFERRED,
            TableLayout.PREFERRED,
            TableLayout.PREFERRED,
            TableLayout.PREFERRED
    });
    settingsLayout.setHGap(2);
    settingsLayout.setVGap(2);
    settingsPanel.setLayout(settingsLayout);
    settingsPanel.setBorder(BorderFactory.createTitledBorder(_rb.getString("fs-resource.fs.client.feature" +
            ".FeatureRevisionDialog.packetSettings")));

    final JLabel nameLabel = new JLabel(rb.getString("fs-resource.fs.client.dialog.feature.FeatureCreateDialog" +
            ".Name"));
    settingsPanel.add(nameLabel, "0,0");
    _featureNameTf = createNameEditComponent();
    settingsPanel.add(_featureNameTf, "1,0");

    final JLabel revisionLabel = new JLabel(_rb.getString("fs-resource.fs.client.feature.FeatureRevisionDialog" +
            ".revision"));
    settingsPanel.add(revisionLabel, "0,1");
    _revisionTf = new FsTextField(20);
    // Not editable because a revision can only be picked through the calendar button, which
    // resolves the chosen date to a project revision.
    _revisionTf.setEditable(false);
    settingsPanel.add(_revisionTf, "1,1");

    _selectRevBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.dateIcon);
    _selectRevBtn.addActionListener(this);
    settingsPanel.add(_selectRevBtn, "2,1");

    final JLabel releaseLabel = new JLabel(_rb.getString("fs-resource.fs.client.feature.FeatureRevisionDialog" +
            ".releaseVersion"));
    settingsPanel.add(releaseLabel, "0,2");
    _releaseCb = new JCheckBox();
    _releaseCb.setFocusPainted(false);
    _releaseCb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The release flag goes into the current parameter object as soon as it is toggled.
        // getResult copies only the name, so this listener is what carries the checkbox state into
        // the result.
        _featureParams.setRelease(_releaseCb.isSelected());
      }
    });
    settingsPanel.add(_releaseCb, "1,2");

    final JLabel elementsLabel = new JLabel(rb.getString("fs-resource.fs.client.dialog.feature" +
            ".FeatureCreateDialog.Elements"));
    settingsPanel.add(elementsLabel, "0,3");
    // Element and entity counts are display-only; setFeatureParams fills them from the loaded
    // parameters.
    _elementCountTf = new FsTextField("0", 5);
    _elementCountTf.setEnabled(false);
    settingsPanel.add(_elementCountTf, "1,3");

    final JLabel entititesLabel = new JLabel(rb.getString("fs-resource.fs.client.dialog.feature" +
            ".FeatureCreateDialog.Entities"));
    settingsPanel.add(entititesLabel, "0,4");
    _entityCountTf = new FsTextField("0", 5);
    _entityCountTf.setEnabled(false);
    settingsPanel.add(_entityCountTf, "1,4");

    center.add(settingsPanel, "0,1");

    final JPanel buttons = new JPanel();
    buttons.setOpaque(false);
    add(buttons, BorderLayout.SOUTH);
    _okBtn = new FsButton(host.getResourceBundle().getString("global_OK"));
    _okBtn.addActionListener(this);
    buttons.add(_okBtn);
    _cancelBtn = new FsButton(host.getResourceBundle().getString("global_Cancel"));
    _cancelBtn.addActionListener(this);
    buttons.add(_cancelBtn);

    // Both key bindings use this dialog as listener with the button as event source, so
    // actionPerformed treats Enter like OK and Escape like Cancel while the window has focus.
    _okBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    _cancelBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Must run last: setFeatureParams writes into the name field, release checkbox, revision field
    // and count fields, which must already exist.
    setNewFeatureParams();
  }

  private RestrictedTextField createNameEditComponent() {
    final RestrictedTextField _featureNameTf = new RestrictedTextField();
    // Allows names of up to 1024 characters and keeps the case the user types.
    _featureNameTf.setMaxLength(1024);
    _featureNameTf.setToUpperCase(false);
    return _featureNameTf;
  }

  private void setNewFeatureParams() {
    // Uses the project's revision at the current time as the starting point, with release off and
    // the placeholder name NEW_FEATURE.
    final Revision revision = _project.getRevision(new Date());
    _mode = Mode.NEW;
    setFeatureParams(new FeatureParameters(_project.getId(), revision.getId(), false, "NEW_FEATURE"));
  }

  private void setFeatureParams(final FeatureParameters featureParams) {
    _featureParams = featureParams;

    // Asks FeatureUtil for a revision usable for this feature name, between the project's first
    // complete revision and its current one, starting from the requested id. setRevision then
    // writes the chosen id back into the parameters, or -1 if none was found.
    final Revision revision = FeatureUtil.findValidRevision(_project, featureParams.getFeatureName(), _project.getFirstCompleteRevision(), _project.getRevision(new Date()), _featureParams.getRevisionId());
    setRevision(revision);

    _featureNameTf.setText(_featureParams.getFeatureName());
    _releaseCb.setSelected(_featureParams.isRelease());

    final List<ElementIdentifier> elementIdentifiers = featureParams.getElementIdentifiers();

    // Both branches show the list size; an empty list shows 0.
    if (elementIdentifiers.isEmpty()) {
      _elementCountTf.setText("0");
    } else {
      _elementCountTf.setText(String.valueOf(elementIdentifiers.size()));
    }

    final Map<ElementIdentifier, Collection<EntityIdentifier>> entityIdentifiers = featureParams.getEntityIdentifiers();

    if (entityIdentifiers.isEmpty()) {
      _entityCountTf.setText("0");
    } else {
      int schemaCount = 0;
      int entityCount = 0;

      // Each map entry counts as one schema and its collection size is added to the entity total.
      // For example, entries with 3 and 4 entities give the arguments "7" and "2", with the entity
      // count passed first.
      for (Collection<EntityIdentifier> identifiers : entityIdentifiers.values()) {
        schemaCount++;
        entityCount += identifiers.size();
      }
      _entityCountTf.setText(_host.getResourceBundle().getString("fs-resource.fs.client.dialog.feature.FeatureCreateDialog.EntitiesValues", new String[] {String.valueOf(entityCount), String.valueOf(schemaCount)}));
    }
  }

  public void actionPerformed(ActionEvent e) {
    // The calendar opens on the current revision's commit or creation time, or on now if there is
    // none. A confirmed date is mapped to the project revision at that moment.
    if (e.getSource() == _selectRevBtn) {
      final JCalendar chooser = new JCalendar(0);
      final Date date = new Date();
      if (_revision != null) {
        date.setTime(_revision.getCommitOrCreationTime());
      }
      chooser.setDate(date);
      final int res = chooser.showDialog(this, _rb.getString("fs-resource.fs.client.feature.FeatureRevisionDialog" +
              ".chooseRevision"));
      // 2 is the dialog's OK result
      if (res == 2) {
        final Calendar cal = chooser.getUserSelectedCalendar();
        final Date revisionDate = cal.getTime();
        setRevision(_project.getRevision(revisionDate));
      }
    } else if (e.getSource() == _newRb) {
      // Choosing New always discards any loaded parameters and rebuilds fresh defaults.
      setNewFeatureParams();
    } else if (e.getSource() == _loadServerRb) {
      // The server chooser returns null when abandoned. The button group has already moved the
      // selection to the clicked button, so resetMode selects the radio button for the previous
      // mode again.
      final ChooseFeatureModelDialog chooseFeatureModelDlg = new ChooseFeatureModelDialog(this, _broker);
      final FeatureParameters params = chooseFeatureModelDlg.getResult();
      if (params != null) {
        setFeatureParams(params);
        // _mode is updated only after the new parameters are in place, so a failure inside
        // setFeatureParams leaves the old mode for resetMode.
        _mode = Mode.SERVER;
      } else {
        resetMode();
      }
    } else if (e.getSource() == _loadLocalRb) {
      final JFileChooser chooser = CMSFileChooser.create();
      chooser.setDialogTitle(_rb.getString("fs-resource.fs.client.feature.FeatureRevisionDialog" +
              ".choosePacketFile"));
      // Only files with the zip suffix are offered; the final argument is passed to the project's
      // own filter class.
      chooser.setFileFilter(new SuffixFileFilter("zip", "ZIP-File", true));
      final int result = chooser.showOpenDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        final File file = chooser.getSelectedFile();
        if (file != null) {
          setFeatureFile(file);
          _mode = Mode.LOCAL;
        } else {
          resetMode();
        }
      } else {
        resetMode();
      }
    } else if (e.getSource() == _okBtn) {
      // The flag is set before hiding the dialog, so the blocked setVisible call in getResult sees
      // it when it returns.
      _createFeature = true;
      setVisible(false);
    } else if (e.getSource() == _cancelBtn) {
      setVisible(false);
    }
  }

  private void resetMode() {
    // Re-selects the radio button that matches the parameters still shown, because a cancelled
    // chooser would otherwise leave the group showing a source that was never loaded.
    switch (_mode) {
      case NEW:
        _newRb.setSelected(true);
        break;
      case LOCAL:
        _loadLocalRb.setSelected(true);
        break;
      case SERVER:
        _loadServerRb.setSelected(true);
        break;
    }
  }

  private void setFeatureFile(final File file) {
    try {
      // Reads the packaged feature's parameters from the chosen zip file. An IOException while
      // opening or reading it is logged and shown to the user, and the current parameters are left
      // unchanged.
      final FeatureParameters localParams = FeatureUtil.getFeatureParameters(_project, new ZipFile(file));
      _mode = Mode.LOCAL;

      try {
        // The result is not used. The call only checks whether the packaged revision id exists in
        // this project, since getRevision throws IllegalArgumentException for an unknown id.
        _project.getRevision(localParams.getRevisionId());
      } catch (IllegalArgumentException revisionNotFound) {
        Logging.logWarning("feature revision '" + localParams.getRevisionId() + "' of zip file '" + file.getName() +
                "' not found in local project, using latest", LOGGER);
        // Falls back to the project's revision at the current time. setFeatureParams then runs the
        // id through findValidRevision again.
        localParams.setRevisionId(_project.getRevision(new Date()).getId());
      }
      setFeatureParams(localParams);

    } catch (IOException e) {
      Logging.logError("Error loading zip file - " + e, e, LOGGER);
      CMSDialog.showErrorDialog(e);
    }
  }

  private void setRevision(final Revision revision) {
    _revision = revision;

    if (revision != null) {
      _featureParams.setRevisionId(_revision.getId());
      _revisionTf.setText(revision.getId() + " (" +
              DATE_TIME_FORMAT.format(new Date(revision.getCommitOrCreationTime())) + ')');
    } else {
      // -1 marks the parameters as having no revision when neither findValidRevision nor the date
      // lookup produced one.
      _featureParams.setRevisionId(-1L);
      _revisionTf.setText("");
    }
  }

  /**
   * Shows the dialog and returns the configured Feature-Parameters or null (when canceled).
   *
   * @return the selected feature parameters
   */
  public FeatureParameters getResult() {
    // Packs and centres the dialog over the host's master frame before showing it. The modal
    // setVisible(true) returns only after OK or Cancel hides the dialog.
    pack();
    GuiUtil.centerWindow(this, _parent);
    setVisible(true);

    if (_createFeature) {
      // only configure the name, the other fields are configured while editing
      _featureParams.setFeatureName(_featureNameTf.getText());
      return _featureParams;
    }

    return null;
  }

  /**
   * The revision last set through setRevision; it may be null.
   */
  public Revision getRevision() {
    return _revision;
  }

  /**
   * Reads the checkbox directly; it matches the release flag stored in the returned parameters.
   */
  public boolean getRelease() {
    return _releaseCb.isSelected();
  }

  /**
   * Records where the current parameters came from: defaults, a server feature model or a local
   * zip file.
   */
  private static enum Mode {
    NEW, SERVER, LOCAL;
  }

}
