/*
 * Builds and drives a Swing admin panel that lists a project's template sets and lets the user
 * add, activate or deactivate, delete, edit and reorder them. The selected row index is used
 * directly as an index into the project's template-set list, so every change ends with updateList
 * to keep the list rows in the same order as that list. initPanel builds the widgets once;
 * actionPerformed dispatches on the event source, while deletion runs in its own listener behind a
 * confirmation request. A modal inner dialog collects the UID, extension, presentation channel,
 * conversion table, inspection flag and per-language texts, and updateTemplateSet copies them into
 * the set. After a set is added, the user can choose to set the generate flags for it in the
 * generate tasks of the project's schedule entries, locking each entry while it is changed.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder.Align;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.NameInputDocumentListener;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TemplateSetPanel extends PanelProvider implements ListSelectionListener, ActionListener, MouseListener
{
  /**
   * Not a logger object: the class itself is passed to the Logging calls as the category for error
   * messages.
   */
  private static final Class<TemplateSetPanel> LOGGER = TemplateSetPanel.class;

  private final Project _project;

  private final ManagerProvider _provider;

  private final Window _parent;

  private final GuiHost _host;

  /**
   * Derived from the host once, so every UIAgent and OperationAgent lookup in this panel goes
   * through the same broker.
   */
  private final GuiHostDelegatingSpecialistsBroker _broker;

  private JButton _addBtn;

  private JButton _activateBtn;

  private JButton _delBtn;

  private JButton _propertiesBtn;

  private JButton _moveUpBtn;

  private JButton _moveDownBtn;

  /**
   * Row i shows the template set at index i of _project.getTemplateSets(); the button handlers
   * rely on that alignment when they map the selected index back to a set.
   */
  private JList<String> _templateSetList;


  /**
   * Only stores the collaborators; no widgets exist until initPanel runs, so the listener methods
   * must not be called before that.
   */
  public TemplateSetPanel(final Window parent, final GuiHost host, final ManagerProvider provider,
                          final Project project)
  {
    _parent = parent;
    _host = host;
    _broker = GuiHostDelegatingSpecialistsBroker.from(host);
    _provider = provider;
    _project = project;
  }


  /**
   * Lays out a title row, then the list and a column of buttons side by side, and stores the
   * finished panel in _component for PanelProvider.
   */
  @Override
  protected void initPanel()
  {
    final JPanel templateSetPanel;
    final GridBagLayout gbl;
    final GridBagConstraints gbc;

    templateSetPanel = new JPanel();
    templateSetPanel.setOpaque( false );
    gbl = new GridBagLayout();
    gbc = new GridBagConstraints();

    templateSetPanel.setLayout(gbl);
    // REMAINDER makes the title take a whole row of its own; gridwidth is reset to 1 further down
    // so the list and the buttons share the next row.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets( 5, 2, 5, 2 );
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    gbc.weightx = 100;
    gbc.weighty = 1;

    final ExtendedResourceBundle resourceBundle = _host.getResourceBundle();

    final JLabel title = new JLabel(
      resourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetTitel")
    );

    gbl.setConstraints(title, gbc);
    templateSetPanel.add(title);

    // The list must be assigned before updateList runs, because updateList reads its current
    // selection.
    _templateSetList = new JList<String>();
    updateList();

    _templateSetList.addMouseListener(this);
    _templateSetList.addListSelectionListener(this);

    // Single selection matches the handlers, which act on exactly one getSelectedIndex value.
    _templateSetList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    _templateSetList.setBorder( BorderFactory.createEtchedBorder() );

    final JScrollPane scrollPane = new JScrollPane( _templateSetList );
    scrollPane.setBorder( new TitledBorder( resourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetTxt")));
    scrollPane.setOpaque( false );

    gbc.gridwidth = 1;

    gbc.weightx = 100;
    gbc.weighty = 100;
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(scrollPane, gbc);
    templateSetPanel.add(scrollPane);

    final JPanel buttons = new JPanel();
    buttons.setOpaque( false );
    // Five rows hold, from top to bottom, add, activate, delete, properties and the panel with the
    // two sort arrows.
    buttons.setLayout(new GridLayout(5, 1, 0, 5));

    _addBtn = new FsButton(
      resourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetAddButton")
    );

    _addBtn.setOpaque( false );
    _addBtn.addActionListener(this);
    buttons.add(_addBtn);
    // Starts with the deactivate text but stays disabled; valueChanged sets the right text and
    // enables it once a row is selected.
    _activateBtn = new FsButton(
      resourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetDeactivateButton")
    );

    _activateBtn.setOpaque( false );
    _activateBtn.addActionListener(this);
    _activateBtn.setEnabled( false );
    buttons.add(_activateBtn);
    buttons.add(getDelButton(resourceBundle));

    _propertiesBtn = new FsButton(
      resourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetPropertiesButton")
    );

    _propertiesBtn.setOpaque( false );
    _propertiesBtn.addActionListener(this);
    _propertiesBtn.setEnabled( false );
    buttons.add(_propertiesBtn);
    final JPanel sortPanel = new JPanel();
    sortPanel.setOpaque( false );
    _moveUpBtn = new StoreHoverButton(IconLibrary.UP);
    _moveUpBtn.addActionListener(this);
    _moveDownBtn = new StoreHoverButton(IconLibrary.DOWN);
    _moveDownBtn.addActionListener(this);
    sortPanel.add(_moveUpBtn);
    sortPanel.add(_moveDownBtn);
    buttons.add(sortPanel);

    gbc.gridwidth = 1;
    gbc.weightx = 1;

    gbc.fill = GridBagConstraints.NONE;
    gbl.setConstraints(buttons, gbc);
    templateSetPanel.add(buttons);

    _component = templateSetPanel;
  }

  /**
   * Builds the delete button and wires its confirmation flow; it also stores the button in
   * _delBtn, which valueChanged enables and disables.
   */
  private JButton getDelButton(final ExtendedResourceBundle resourceBundle) {
    _delBtn = new FsButton(
            resourceBundle.getString("firstspirit.gui.client.admin.RemoteProjectsPanel.Delete")
    );

    _delBtn.setOpaque( false );
    // Registering the panel as a listener too means a delete click also reaches actionPerformed,
    // which skips its own branches for this button but still ends with updateList, so the list is
    // rebuilt.
    _delBtn.addActionListener(this);
    _delBtn.setEnabled( false );
    _delBtn.addActionListener(e -> {
      // With no selection the click does nothing, because the button is clickable only after
      // valueChanged has enabled it for a selected row.
      final int index = _templateSetList.getSelectedIndex();

      if (index >= 0) {
        TrackingUtil.track(_host, UsageTrackingPoint.SM_DELETE_TEMPLATE_SET, HitCategory.SM);
        // Maps the list row to the set through the shared index order that updateList keeps.
        TemplateSet templateSet = _project.getTemplateSets().get(index);
        String templateName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(templateSet);

        // Builds a warning request with one confirm answer and a cancel; only the confirm answer
        // object returned by addAnswer leads to removal.
        RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
        operation.setKind(RequestOperation.Kind.WARN);
        operation.setTitle(
                resourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetDeleteConfirmTitle"));
        RequestOperation.Answer reallyDelete =
                operation.addAnswer(resourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetDeleteConfirmBtn"));
        operation.addCancel();

        String question = resourceBundle.getString("de.galbevo.firstspirit.admin_TemplateSetDeleteConfirmMsg", templateName);
        // perform shows the question, which has the set's display name filled in, and returns the
        // answer the user picked; cancel returns something other than reallyDelete, so the set
        // stays.
        if (reallyDelete.equals(operation.perform(question))) {
          try {
            _project.removeTemplateSet(templateSet);
          } catch (Exception ignore) {
            Logging.logError("error removing template set", LOGGER);
          }
        }
      }
    });

    return _delBtn;
  }

  /*
   * (Kein Javadoc)
   * @see javax.swing.event.ListSelectionListener#valueChanged
   * (javax.swing.event.ListSelectionEvent)
   */
  @Override
  public void valueChanged(ListSelectionEvent e)
  {
    // Skips intermediate events while the selection is still changing, so the buttons are updated
    // once, for the final selection.
    if (!e.getValueIsAdjusting()) {
      if (_templateSetList.getSelectedIndex() >= 0) {
        _propertiesBtn.setEnabled(true);
        _delBtn.setEnabled(true);
        // The list index is also the index into getTemplateSets(), which is why the set can be
        // fetched directly.
        final int sel = _templateSetList.getSelectedIndex();
        final TemplateSet ts = _project.getTemplateSets().get(sel);

        // The button text names the action a click will perform: an active set offers
        // deactivation, an inactive one offers activation.
        if (ts.isActive()) {
          _activateBtn.setText(_host.getResourceBundle().getString(
              "de.galbevo.firstspirit.admin_TemplateSetDeactivateButton"));
        } else {
          _activateBtn.setText(_host.getResourceBundle().getString(
              "de.galbevo.firstspirit.admin_TemplateSetActivateButton"));
        }

        _activateBtn.setEnabled(true);
      } else {
        // No selection disables every button that acts on a selected set; add and the sort arrows
        // stay enabled.
        _activateBtn.setEnabled(false);
        _delBtn.setEnabled(false);
        _propertiesBtn.setEnabled(false);
      }
    }
  }


  /*
   * (Kein Javadoc)
   * @see
   * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    /*
     * Hinzufügen
     */
    if (e.getSource() == _addBtn) {
      // die UIDs aller vorhandenen Template-Sets sind nicht erlaubt
      final List<String> forbiddenNames = new ArrayList<>();
      // Collects the UIDs of all existing sets so the dialog can refuse a duplicate UID for the
      // new set.
      for (final TemplateSet ts : _project.getTemplateSets()) {
        forbiddenNames.add(ts.getUid());
      }

      // The set is created in the project before the dialog opens and is given "html" as its
      // starting extension, which the dialog shows and setChannel restores after the channel
      // preselection.
      final TemplateSet newSet = _project.createTemplateSet();
      newSet.setExtension( "html" );

      final EditTemplateSetDialog etsd =
          new EditTemplateSetDialog(_parent, newSet, forbiddenNames);
      // The dialog is modal, so this call blocks until OK or Cancel hides it.
      etsd.setVisible(true);

      // Only a confirmed dialog copies its values into the new set and offers the schedule update.
      if (etsd.isOk()) {
        updateTemplateSet(newSet, etsd);

        updateGenerateTasks( newSet );
      } else {
        // On cancel, the set created above is removed again so no half-configured set stays in the
        // project.
        _project.removeTemplateSet(newSet);
      }
    }

    /*
     * Mehrere Aktionen außer Löschen
     */
    else if (e.getSource() != _delBtn && _templateSetList.getSelectedIndex() >= 0) {
      // Every remaining branch works on the selected set; a click with no selection falls through
      // to updateList only.
      final int index = _templateSetList.getSelectedIndex();
      final TemplateSet ts = _project.getTemplateSets().get(index);

      /*
       * Aktivieren/Deaktivieren
       */
      if (e.getSource() == _activateBtn) {
        // Toggles the flag; the list text and the activate button label are refreshed through
        // updateList and the selection it restores.
        ts.setActive(!ts.isActive());
      }

      /*
       * Einstellungen
       */
      else if (e.getSource() == _propertiesBtn) {
        // Excludes the edited set itself, matched by id, so keeping its current UID does not count
        // as a duplicate.
        final List<String> forbiddenNames = new ArrayList<>();
        for (final TemplateSet ts2 : _project.getTemplateSets()) {
          if (ts.getId() != ts2.getId()) {
            forbiddenNames.add(ts2.getUid());
          }
        }

        // Edits the existing set in place; on cancel nothing is written back.
        final EditTemplateSetDialog etsd =
            new EditTemplateSetDialog(_parent, ts, forbiddenNames);
        etsd.setVisible(true);

        // On OK the fields are written back and the project is told to refresh its template sets.
        if (etsd.isOk()) {
          updateTemplateSet(ts, etsd);

          ((ProjectImpl) _project).updateTemplateSets();
        }
      }

      /*
       * Nach oben schieben von ts
       */
      else if (e.getSource() == _moveUpBtn) {
        // Works on a copy, reorders it and hands the whole list back to the project.
        final List<TemplateSet> sets = new ArrayList<>( _project.getTemplateSets() );
        // Example: with sets [a, b, c] and b selected (index 1), the copy becomes [b, a, c] and
        // row 0 is selected, so the selection follows the moved set; at index 0 the order stays as
        // it is.
        if (index > 0) {
          sets.remove( ts );
          sets.add( index - 1, ts );
          _templateSetList.setSelectedIndex( index - 1  );
        }

        ((ProjectImpl) _project).setTemplateSets( sets );
      }

      /*
       * Nach unten schieben von ts
       */
      else if (e.getSource() == _moveDownBtn) {
        // Same as moving up, but towards the end: with [a, b, c] and b selected, the result is [a,
        // c, b] with row 2 selected; the last row stays where it is.
        final List<TemplateSet> sets = new ArrayList<>(_project.getTemplateSets());
        if (index < sets.size() - 1) {
          sets.remove( ts );
          sets.add( index + 1, ts );
          _templateSetList.setSelectedIndex( index + 1 );
        }

        ((ProjectImpl) _project).setTemplateSets(sets);
      }
    }

    // Runs after every handled click, so the list text matches the project's current sets, their
    // order and their active flags.
    updateList();
  }


  /**
   * Schreibt die Daten des EditTemplateSetDialog in das Template-Set newSet
   */
  private void updateTemplateSet(final TemplateSet newSet,
                                 final EditTemplateSetDialog etsd)
  {
    // The UID comes from the restricted name field; extension, inspection flag, channel id and
    // conversion table (null for the empty entry) follow.
    newSet.setUid(etsd.getTemplateSetName());
    newSet.setExtension(etsd.getExtension());
    newSet.setTemplateInspectionEnabled(etsd.isTemplateInspectionEnabled());
    newSet.setPresentationChannelId(etsd.getChannel());
    newSet.setConversionTable(etsd.getConversionTable());
    // The dialog builds one editor per editorial language in this same order, so getName and
    // getDescription find every language passed here.
    for (final Language language : _project.getEditorialLanguages()) {
      newSet.setDisplayName(language, etsd.getName(language));
      newSet.setDescription(language, etsd.getDescription(language));
    }
  }


  /**
   * Asks the user whether the generate tasks in all schedules of the project
   * should be updated for the new template set, updates them and reports the result.
   */
  private void updateGenerateTasks( final TemplateSet newSet )
  {
    // The question is asked only after adding a set; answering no leaves all schedules untouched.
    final int res = CMSDialog.showYesNoDialog(
        _host.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.TemplateSetPanel_GenerateTemplateSet"),
        _host.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.TemplateSetPanel_GenerateTemplateSetMsg")
    );
    if (res == CMSDialog.YES) {
      final Set<String> lockedEntries = updateScheduleEntries(newSet);
      final StringBuilder msg = new StringBuilder();
      msg.append("<HTML>");
      msg.append(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels_ScheduleEntryUpdatePerformed"));

      // The locked-entries section is added only when at least one entry could not be changed.
      if (!lockedEntries.isEmpty()) {
        msg.append("<BR><BR>");
        // The message is shown as HTML, where plain line breaks are ignored, so newlines in the
        // resource text become BR tags.
        msg.append(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels_ScheduleEntryUpdateLocked").replaceAll("\n", "<BR>"));
        msg.append("<BR>");
        msg.append("<UL>");
        for (String entry : lockedEntries) {
          // Entry names go through normalizeText before they are put between HTML tags.
          msg.append("<LI>").append(XmlUtilities.normalizeText(entry)).append("</LI>");
        }
        msg.append("</UL>");
      }
      msg.append("</HTML>");

      CMSDialog.showInfoDialog(msg.toString());
    }
  }


  /**
   * Updates all generate tasks in all schedules of the project.
   *
   * @param newSet the template set whose generate flags are set per language
   * @return a set of schedule entries that could not be updated, because they are locked by another user
   */
  private Set<String> updateScheduleEntries( final TemplateSet newSet )
  {
    // A set, so an entry is listed once and the order of the list items is not defined.
    final Set<String> lockedEntries = new HashSet<>();
    // Uses all project languages, not only the editorial ones used by the dialog.
    final List<Language> languages = _project.getLanguages();
    // Visits every schedule entry of the project from the admin service's schedule storage.
    for (final ScheduleEntry entry : _project.getUserService().getConnection().getService(AdminService.class).getScheduleStorage().getScheduleEntries(_project)) {
      boolean isLocked = false;

      try {
        // An entry is locked lazily, on its first GenerateTask, so entries without generate tasks
        // are neither locked nor saved.
        for (final ScheduleTask task : entry.getTasks()) {
          // nur Generierungs-Jobs sind uns hier wichtig
          if (task instanceof GenerateTask) {
            if (!isLocked) {
              entry.lock();
              isLocked = true;
            }
            final GenerateTask gTask = (GenerateTask) task;
            for(final Language language : languages) {
              // For each language, the flag for the new set is set to that language's own
              // shouldGenerate value.
              gTask.setGenerateFlag(language, newSet, language.shouldGenerate());
            }
          }
        }
      }
      catch (LockException e) {
        // A lock failure skips this entry but not the others; the loop moves on to the next entry.
        Logging.logError("schedule entry '" + entry.getName() + "' (ID=" + entry.getId() + ") already locked by " + e.getUserLoginName() + " - " + e, e, LOGGER);
        // Example: a locked entry named Nightly with id 42 is reported as "Nightly (ID=42)".
        lockedEntries.add(entry.getName() + " (ID=" + entry.getId() + ')');
      }
      finally {
        // Saving and unlocking happen only if this method took the lock, whether the task loop
        // finished or not.
        if (isLocked) {
          entry.save();
          entry.unlock();
        }
      }
    }
    return lockedEntries;
  }


  /*
   * (Kein Javadoc)
   * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseClicked(MouseEvent e)
  {
    // A double click on a row opens the properties dialog, but only when the button is enabled,
    // that is when a row is selected.
    if (e.getClickCount() == 2) {
      if (_propertiesBtn.isEnabled()) {
        _propertiesBtn.doClick();
      }
    }
  }


  /*
   * (Kein Javadoc)
   * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseEntered(MouseEvent e)
  {
    // nicht implementiert
  }


  /*
   * (Kein Javadoc)
   * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseExited(MouseEvent e)
  {
    // nicht implementiert
  }


  /*
   * (Kein Javadoc)
   * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
   */
  @Override
  public void mousePressed(MouseEvent e)
  {
    // nicht implementiert
  }


  /*
   * (Kein Javadoc)
   * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseReleased(MouseEvent e)
  {
    // nicht implementiert
  }


  /**
   * Aktualisiert die Liste mit den Templatesets.
   */
  private void updateList()
  {
    // Rebuilds all rows from the project so they match its current sets, order and active flags.
    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
    // Read before setListData, because replacing the list data drops the selection; it is restored
    // afterwards.
    final int sel = _templateSetList.getSelectedIndex();
    final String[] names = new String[_project.getTemplateSets().size()];
    int i = 0;
    for (final TemplateSet ts : _project.getTemplateSets()) {
      final StringBuilder name = new StringBuilder(16);

      name.append(uiAgent.getDisplayName(ts));
      name.append(" (");
      if (ts.isActive()) {
        name.append(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_TemplateSetActive"));
      } else {
        name.append(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_TemplateSetInActive"));
      }

      name.append(')');

      // Each row reads "display name (active label)" or "display name (inactive label)", and the
      // row index equals the set's index in getTemplateSets().
      names[ i++ ] = name.toString();
    }

    _templateSetList.setListData(names);
    // Restoring the selection fires valueChanged again, which refreshes the button states and the
    // activate label for the selected set.
    if (sel >= 0) {
      _templateSetList.setSelectedIndex(sel);
    }
  }


  /**
   * Dialog zum Erzeugen und Editieren von Templatesets.
   */
  private class EditTemplateSetDialog extends SelfDisposingDialog implements
                                                                  ActionListener,
                                                                  DocumentListener,
                                                                  ItemListener
  {
    /**
     * UIDs the name field may not take; checkInput compares against them with exact,
     * case-sensitive matching.
     */
    private final List<String> _forbiddenNames;

    /**
     * Stays false unless OK was clicked; the caller reads it through isOk after the modal dialog
     * closes.
     */
    private boolean _ok;

    /**
     * Id of the set being edited, taken once from the set in the constructor and returned by
     * getId.
     */
    private final long _id;

    /**
     * Combo index i of _channelsCb is channel i of this list; getChannel and setChannel rely on
     * that.
     */
    private List<PresentationChannelImpl> _channels = new ArrayList<>();

    /**
     * Offset by one against _conversionCb, whose first entry is the empty "no table" item.
     */
    private List<ConversionTableImpl> _tables = new ArrayList<>();

    /**
     * Extension saved by setChannel before it changes the channel selection, so it can be put back
     * after itemStateChanged has overwritten it.
     */
    private String _extBackup = "";

    private JButton _okBtn;

    private JButton _cancelBtn;

    private RestrictedTextField _nameTf;

    private FsTextField _extTf;

    private JCheckBox _templateInspection;

    private JComboBox<String> _channelsCb;

    private JComboBox<String> _conversionCb;

    /**
     * _languages, _names and _descriptions are parallel lists: index i of each belongs to the same
     * editorial language.
     */
    private final List<Language> _languages;

    private final List<FsTextField> _names;

    private final List<FsTextArea> _descriptions;

    /**
     * Erzeugt einen EditTemplateSetDialog.
     *
     * @param owner Das übergeordnete Fenster.
     * @param set Das zu bearbeitende Set.
     * @param forbiddenNames Liste der nicht erlaubten Namen.
     */
    private EditTemplateSetDialog(final Window owner,
                                  final TemplateSet set, final List<String> forbiddenNames)
    {
      // Modal, so the caller's setVisible(true) blocks until actionPerformed hides the dialog
      // again.
      super(owner);

      setModal( true );
      setResizable( true );
      setTitle( _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditTemplateSet_Title") );

      _forbiddenNames = forbiddenNames;
      _languages = _project.getEditorialLanguages();
      _names = new ArrayList<FsTextField>( _languages.size() );
      _descriptions = new ArrayList<FsTextArea>( _languages.size() );
      _id = set.getId();

      try {
        // If the channels or conversion tables cannot be read, the error is logged, the dialog is
        // hidden and the constructor returns before building the form.
        _channels = getTemplateManager().getPresentationChannels();
      } catch (Exception ex) {
        Logging.logError("Error reading channels!", ex, LOGGER);
        setVisible(false);
        return;
      }

      try {
        _tables = getTemplateManager().getConversionTables();
      } catch (Exception ex) {
        Logging.logError("Error reading conversion tables!", ex, LOGGER);
        setVisible(false);
        return;
      }

      final GridBagLayout gbl = new GridBagLayout();
      final GridBagConstraints gbc = new GridBagConstraints();
      final BgrdPanel backPanel = new BgrdPanel();
      backPanel.setLayout(new BorderLayout());
      setContentPane(backPanel);

      _nameTf = new RestrictedTextField(16);
      // The UID may use only ASCII letters, digits and underscore, with at most 128 characters.
      _nameTf.setAllowedCharset( "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_" );
      _nameTf.setMaxLength(128);

      
      
      // Typed characters are mapped through the server's UID conversion table instead of being
      // refused outright.
      _nameTf.setCharacterReplacer(Objects.requireNonNull(_host.getConnection()).getServerConfiguration().getUidConversionTable().getCharacterReplacer( false ));
      
      
      // Puts the existing UID in without applying the restrictions, so a stored UID is shown
      // exactly as it is.
      _nameTf.setTextWithoutRestriction(set.getUid());

      // The OK button must exist before the language loop, because setting a description's text
      // below already fires insertUpdate, which enables or disables it.
      _okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
      _cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));

      final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
      final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
      final double p = TableLayout.PREFERRED;
      final double f = TableLayout.FILL;
      final JTabbedPane langTabs = new JTabbedPane();

      for( final Language language : _languages ) {
        // Two columns (label at preferred width, editor filling the rest) and two rows, display
        // name and description.
        final TableLayout tl = new TableLayout( new double[] { p, f }, new double[] { p, p } );
        tl.setHGap( 2 );
        tl.setVGap( 2 );

        final JPanel panel = new JPanel(tl);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        panel.add( new JLabel( _host.getResourceBundle().getString("fs.client_DisplayName") ), cb.at( 0, 0, Align.LEFT, Align.TOP ) );

        final FsTextField nameTF = new FsTextField();
        panel.add( nameTF, cb.at(1, 0) );
        // Added at position i so that _names keeps the order of _languages, which getName uses.
        _names.add( nameTF );
        nameTF.setText(set.getDisplayName( language ));
        // The listener is added after setText, so filling in the stored name does not fire an
        // event.
        nameTF.getDocument().addDocumentListener( this );
        nameTF.setActionCommand( "notify-field-accept" );

        panel.add(new JLabel(_host.getResourceBundle().getString("global_Description")), cb.at(0, 1, Align.LEFT, Align.TOP));
        final FsTextArea descriptionTA = new FsTextArea(3, 5);
        final JScrollPane descriptionSP = new JScrollPane(descriptionTA);
        descriptionTA.setWrapStyleWord(true);
        descriptionTA.setLineWrap(true);
        descriptionSP.setOpaque(false);
        // Here the listener comes before setText, so loading the description already runs the
        // OK-button check once per language.
        descriptionTA.getDocument().addDocumentListener(this);
        descriptionTA.setText(set.getDescription(language));
        panel.add(descriptionSP,  cb.at(1, 1));
        _descriptions.add(descriptionTA);

        // Each tab is titled with the language's display name from the UIAgent.
        langTabs.add( uiAgent.getDisplayName( language ), panel );
      }
      langTabs.setBorder( BorderFactory.createEmptyBorder( 2, 2, 4, 2 ) );

      getContentPane().add( langTabs, BorderLayout.NORTH );

      /*
       * Wir verknüpfen alle Editoren mit dem Uid-Feld.
       */
      final NameInputDocumentListener nameListener = new NameInputDocumentListener( _nameTf );
      // Every per-language display-name field is registered with one listener built on the UID
      // field.
      for( final FsTextField textField : _names ) {
        nameListener.addLanguageEditor( textField );
      }

      final JPanel panel = new JPanel(gbl);
      panel.setOpaque( false );
      int row = 0;

      // Name
      final JLabel nameLbl = new JLabel(
        _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditTemplateSet_NameLbl")
      );

      gbc.gridx = 0;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1;
      gbc.insets = new Insets( 2, 2, 4, 2 );
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(nameLbl, gbc);
      panel.add(nameLbl);
      // Edits to the UID re-run checkInput, so the OK button follows whether the name is valid.
      _nameTf.getDocument().addDocumentListener(this);

      gbc.gridx = 1;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 100;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(_nameTf, gbc);
      panel.add(_nameTf);

      // Präsentationskanal
      row++;
      final JLabel scriptLbl = new JLabel(
        _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditTemplateSet_ChannelLbl")
      );

      gbc.gridx = 0;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(scriptLbl, gbc);
      panel.add(scriptLbl);

      // Combo entries use channel names in _channels order, so a combo index maps straight back to
      // a channel.
      final String[] names = new String[_channels.size()];
      for (int i = 0; i < names.length; i++) {
        final PresentationChannelImpl pc =
            _channels.get(i);
        names[i] = pc.getName();
      }
      _channelsCb = new JComboBox<>(names);
      gbc.gridx = 1;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 100;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(_channelsCb, gbc);
      panel.add(_channelsCb);
      // Channel changes go to itemStateChanged, which may rewrite the extension.
      _channelsCb.addItemListener(this);

      // Conversion Table
      row++;
      final JLabel conversionLbl = new JLabel(
        _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ConversionTxt")
      );

      gbc.gridx = 0;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(conversionLbl, gbc);
      panel.add(conversionLbl);

      List<String> convNames = new ArrayList<>();
      // The empty first entry stands for "no conversion table"; getConversionTable returns null
      // for it.
      convNames.add("");
      for (ConversionTable conversionTable : _tables) {
        convNames.add(conversionTable.getName());
      }
      _conversionCb = new JComboBox<>(convNames.toArray(new String[0]));
      gbc.gridx = 1;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 100;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(_conversionCb, gbc);
      panel.add(_conversionCb);
      // Also routed to itemStateChanged, which reads only the channel combo.
      _conversionCb.addItemListener(this);

      // Extension
      row++;
      final JLabel extLbl = new JLabel(
        _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditTemplateSet_ExtLbl")
      );

      gbc.gridx = 0;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(extLbl, gbc);
      panel.add(extLbl);

      _extTf = new FsTextField(8);
      // Filled before setChannel runs, so setChannel saves this stored extension as its backup.
      _extTf.setText(set.getExtension());
      gbc.gridx = 1;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 100;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(_extTf, gbc);
      panel.add(_extTf);

      // Source Inspection for Template
      row++;
      _templateInspection = new JCheckBox(
        _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_EditTemplateSet_TemplateInspection")
      );
      _templateInspection.setSelected(set.isTemplateInspectionEnabled());
      gbc.gridx = 1;
      gbc.gridy = row;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 100;
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(_templateInspection, gbc);
      panel.add(_templateInspection);

      // Buttons
      final JPanel buttonPanel = new JPanel();
      buttonPanel.setOpaque( false );
      backPanel.add(panel, BorderLayout.SOUTH);

      _okBtn.setOpaque( false );
      _okBtn.addActionListener(this);
      // OK starts disabled; the checkInput call after the data is loaded decides whether it is
      // enabled.
      _okBtn.setEnabled(false);
      buttonPanel.add(_okBtn);
      _cancelBtn.setOpaque( false );
      _cancelBtn.addActionListener(this);
      buttonPanel.add(_cancelBtn);

      // Daten einstellen
      if (set.getPresentationChannel() != null) {
        // A set without a channel passes -1, which matches no id, so the channel named "HTML" is
        // selected if there is one.
        setChannel(set.getPresentationChannel().getId());
      } else {
        setChannel(-1);
      }
      // If the set's table is not among the loaded tables, the combo keeps its first, empty entry.
      setConversionTable(set.getConversionTable());

      // Button schalten
      if (checkInput()) {
        _okBtn.setEnabled(true);
      } else {
        _okBtn.setEnabled(false);
      }

      getContentPane().add(panel, BorderLayout.CENTER);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      // The window is sized to its contents before being centered on the screen.
      pack();

      /*
       * Und jetzt Mitte
       */
      GuiUtil.centerWindow(this, null);
    }

    /**
     * Read by the panel after the modal setVisible(true) returns.
     */
    public boolean isOk()
    {
      return _ok;
    }


    public String getTemplateSetName()
    {
      return _nameTf.getText();
    }


    /**
     * Returns the template set's name in the given language.
     *
     * @return the template set's name
     * @throws IllegalArgumentException if the given language is not within the list of languages for the edit dialog.
     */
    public String getName( final Language language )
    {
      // Looks the language up in the dialog's own list; the matching field sits at the same index
      // in _names.
      final int i = _languages.indexOf( language );

      if( i != -1 ) {
        return _names.get( i ).getText();
      }
      throw new IllegalArgumentException( "Unknown language: " + language.getAbbreviation() );
    }


    /**
     * Same lookup as getName, but into _descriptions; a language outside the editorial list throws
     * IllegalArgumentException.
     */
    public String getDescription(final Language language)
    {
      final int i = _languages.indexOf(language);

      if (i != -1) {
        return _descriptions.get(i).getText();
      }

      throw new IllegalArgumentException("Unknown language: " + language.getAbbreviation());
    }


    public String getExtension()
    {
      return _extTf.getText();
    }


    /**
     * Returns whether the template inspection is enabled or not.
     *
     * @return {@code true}, if the template inspection is enabled;
     *         returns {@code false} otherwise.
     */
    public boolean isTemplateInspectionEnabled() {
      return _templateInspection.isSelected();
    }

    /**
     * Maps the combo index to the channel's id; with no channel selected it returns -1.
     */
    public long getChannel()
    {
      final int sel = _channelsCb.getSelectedIndex();
      if (sel >= 0) {
        final PresentationChannelImpl pc =
            _channels.get(sel);
        return pc.getId();
      }

      return -1;
    }


    /**
     * Selects the channel with the given id, or else the channel named "HTML", or else clears the
     * selection; the extension in the text field is kept.
     */
    private void setChannel(final long id)
    {
      int defaultChannel = -1;

      // The selection change below fires itemStateChanged, which may overwrite the extension with
      // the channel name, so the current text is saved first.
      _extBackup = _extTf.getText();

      try {
        // If several channels are named "HTML", the last one seen before the loop ends or returns
        // is the default.
        for (int i = 0; i < _channels.size(); i++) {
          final PresentationChannelImpl pc =
              _channels.get(i);

          // "HTML" ist Default
          if ("HTML".equals(pc.getName())) {
            defaultChannel = i;
          }

          if (pc.getId() == id) {
            _channelsCb.setSelectedIndex(i);
            return;
          }
        }
        // defaultChannel stays -1 when no channel is named "HTML", which leaves the combo without
        // a selection.
        _channelsCb.setSelectedIndex(defaultChannel);
      } finally {
        // Hack, damit wir nach dem Listener die Extension wieder
        // auf ihren Backup-Wert stellen
        if (!_extBackup.isEmpty()) {
          // The restore is queued on the event thread, so it runs after the listener has written
          // its channel-based value; an empty backup is not restored.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run() {
              _extTf.setText(_extBackup);
            }
          });
        }
      }
    }

    /**
     * @return conversion table or null
     */
    public ConversionTable getConversionTable() {
      final int sel = _conversionCb.getSelectedIndex();
      // Index 0 is the empty entry; example: with tables [A, B], combo index 2 returns
      // _tables.get(1), which is B.
      if (sel == 0) {
        return null;
      } else {
        return _tables.get(sel - 1);
      }
    }


    private void setConversionTable(final ConversionTable table)
    {
      // Null selects the empty first entry; a table is found with equals and selected at its list
      // index plus one.
      if (table == null) {
        _conversionCb.setSelectedIndex(0);
      } else {
        for (int i = 0; i < _tables.size(); i++) {
          final ConversionTable ct = _tables.get(i);
          if (table.equals(ct)) {
            _conversionCb.setSelectedIndex(i + 1);
            return;
          }
        }
      }

    }


    /**
     * Returns the id captured when the dialog was created, not a value read from the set again.
     */
    public long getId()
    {
      return _id;
    }


    /**
     * (Kein Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      // Both buttons only record the result and hide the dialog; the caller copies the values when
      // _ok is true.
      if (ae.getSource() == _okBtn) {
        _ok = true;
        setVisible(false);
      }

      if (ae.getSource() == _cancelBtn) {
        _ok = false;
        setVisible(false);
      }
    }


    private boolean checkInput()
    {
      // Valid means not empty and not equal to any forbidden UID; example: with "default"
      // forbidden, "Default" is still accepted.
      return !_nameTf.getText().isEmpty() && !_forbiddenNames.contains(_nameTf.getText());
    }


    /*
     * (Kein Javadoc)
     * @see
     * javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent
     * )
     */
    @Override
    public void insertUpdate(final DocumentEvent de)
    {
      // Runs for edits in the UID field and in every per-language field, but only the UID decides
      // the result.
      if (checkInput()) {
        _okBtn.setEnabled(true);
      } else {
        _okBtn.setEnabled(false);
      }
    }


    /*
     * (Kein Javadoc)
     * @see
     * javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent
     * )
     */
    @Override
    public void removeUpdate(final DocumentEvent de)
    {
      // Delegates with null, which is harmless because insertUpdate does not read its event.
      insertUpdate(null);
    }


    /*
     * (Kein Javadoc)
     * @see
     * javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent
     * )
     */
    @Override
    public void changedUpdate(final DocumentEvent de)
    {
      // Attribute changes re-run the same OK-button check as insertions and removals.
      insertUpdate(null);
    }


    /*
     * (Kein Javadoc)
     * @see
     * java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
      // Extension anpassen, aber nur für Kanäle mit Modus 0

      final int sel = _channelsCb.getSelectedIndex();
      // Both combo boxes call this, but only the channel selection is read, so any item event
      // re-applies the channel-based extension.
      if (sel >= 0) {
        final PresentationChannelImpl pc =
            _channels.get(sel);

        // Only system channels set the extension, taking the channel's name in lower case; other
        // channels leave the field as it is.
        if (pc.getMode() == PresentationChannelImpl.SYSTEM_CHANNEL) {
          // A fixed English locale keeps the lower-casing from following the user's locale rules,
          // which differ for some letters.
          _extTf.setText(pc.getName().toLowerCase(Locale.ENGLISH));        // Locale auf Englisch fixiert
        }
      }

    }

  }

  /**
   * Looks the manager up by name from the provider and casts it; the dialog uses it to load
   * channels and conversion tables.
   */
  private TemplateManager getTemplateManager()
  {
    return (TemplateManager) _provider.getManager("TemplateManager");
  }
}
