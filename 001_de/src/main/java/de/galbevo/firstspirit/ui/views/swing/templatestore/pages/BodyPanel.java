/*
 * Builds and backs a Swing editor panel for one page-template body: an active/inactive switch, a
 * read-only unique name, per-language display names and descriptions, and a list of allowed
 * section templates. Every user edit is written straight into the shared BodiesTableModel.Body,
 * and then the change receiver is called with an identifier naming the widget that changed. The
 * widgets are built lazily by getComponent, so setEditable and setSectionSelectionEnabled must
 * only be called after it. The section list reads the body's sections live through ItemListModel,
 * and the toolbar buttons re-check their enabled state on each update call.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.pages;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.JXRadioGroup;

class BodyPanel {

  /**
   * The body being edited; each widget reads from it on first display and writes back to it on
   * every change.
   */
  private final BodiesTableModel.Body _body;
  private final SpecialistsBroker _broker;
  /**
   * Receives an identifier such as "BodyDetail.bodyActive" or "BodyDetail.displayName_" plus a
   * language abbreviation after each edit.
   */
  private final UnaryProcedure<String> _changeReceiver;
  private final LocalizationAgent _localizationAgent;
  private final UIAgent _uiAgent;
  /**
   * Editorial languages fetched once at construction; they fix both the tab order and the keys of
   * _names and _descriptions.
   */
  private final List<Language> _languages;

  /**
   * Created in the constructor, before any widget exists, because it holds no state of its own and
   * only delegates to _body.
   */
  private final ItemListModel _sectionsModel;

  /**
   * Read by the toolbar models' update methods, together with _sectionSelectionEnabled, to decide
   * whether the section buttons are enabled.
   */
  private boolean _editable;
  private JComponent _component;
  private FsTextField _uniqueName;
  private LinkedHashMap<Language, JTextField> _names;
  private LinkedHashMap<Language, JTextArea> _descriptions;
  private JXRadioGroup<Boolean> _bodyActive;
  private JXList _sectionsList;
  private ButtonBarImpl _sectionsToolbar;
  private boolean _sectionSelectionEnabled;

  BodyPanel(final BodiesTableModel.Body body, SpecialistsBroker broker, UnaryProcedure<String> changeReceiver) {
    _body = body;
    _broker = broker;
    _changeReceiver = changeReceiver;
    _localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    _uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
    _languages = _broker.requireSpecialist(LanguageAgent.TYPE).getEditorialLanguages();

    _sectionsModel = new ItemListModel();
  }

  public boolean isEditable() {
    return _editable;
  }

  /**
   * Dereferences widgets created in createComponent, so calling this before getComponent throws a
   * NullPointerException.
   */
  public void setEditable(boolean editable) {
    _editable = editable;
    _bodyActive.setEnabled(editable);
    for (JTextField field : _names.values()) {
      field.setEditable(editable);
    }
    for (JTextArea textArea : _descriptions.values()) {
      textArea.setEditable(editable);
    }
    // Toolbar buttons do not observe _editable, so they must be refreshed by hand after it
    // changes.
    _sectionsToolbar.update();
    _sectionsList.setEnabled(true);
  }

  private void notifyChange(String identifier) {
    _changeReceiver.invoke(identifier);
  }

  /**
   * Builds the widget tree only on the first call and then reuses it. The widgets are filled from
   * the body only that one time, so later changes made to the body elsewhere are not shown.
   */
  public JComponent getComponent() {
    if (_component == null) {
      _component = createComponent();

      // The radio group holds the inverse of the hidden flag, so a hidden body shows as inactive.
      _bodyActive.setSelectedValue(!_body.isHidden());
      _uniqueName.setText(_body.getName());
      // Every language has an entry in both maps, because createDisplayNamesComponent fills them
      // from the same _languages list.
      for (Language language : _languages) {
        _names.get(language).setText(_body.getDisplayName(language));
        _descriptions.get(language).setText(_body.getDescription(language));
      }
    }

    return _component;
  }

  private JComponent createComponent() {
    final JPanel component = GridBag.panel(_broker);
    component.setOpaque(false);

    // The layout has two columns: each label takes a forLabel cell and its editor takes the rest
    // of the row.
    final JLabel bodyActiveLabel = new JLabel(_localizationAgent.getMessage(
        "fs-resource.gui.ui.views.PropertiesView_forThisTemplate"));
    // The two radio buttons are keyed by Boolean.TRUE (active) and Boolean.FALSE (inactive), and
    // getChildButton looks them up by those keys to set their texts.
    _bodyActive = new JXRadioGroup<Boolean>(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
    final AbstractButton activeButton = _bodyActive.getChildButton(Boolean.TRUE);
    activeButton.setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_active"));
    activeButton.setOpaque(false);
    final AbstractButton inactiveButton = _bodyActive.getChildButton(Boolean.FALSE);
    inactiveButton.setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_inactive"));
    inactiveButton.setOpaque(false);
    _bodyActive.addActionListener(new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        // Only non-null events update the body, so the hidden flag changes only on an actual
        // action event.
        if (e != null) {
          onBodyActiveChanged();
        }
      }
    });
    GuiUtil.setGuiTestName(_bodyActive, "BodyDetail.bodyActive");
    component.add(bodyActiveLabel, GridBag.forLabel().getConstraints());
    component.add(_bodyActive, GridBag.forRemainingCells().getConstraints());

    final JLabel uniqueNameLabel = new JLabel(_localizationAgent.getMessage(
        "fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_UniqueName"));
    _uniqueName = new FsTextField("", 30);
    // The unique name is only ever displayed; setEditable never enables it.
    _uniqueName.setEditable(false);
    GuiUtil.setGuiTestName(_uniqueName, "BodyDetail.uniqueName");
    component.add(uniqueNameLabel, GridBag.forLabel().getConstraints());
    component.add(_uniqueName, GridBag.forRemainingCells().getConstraints());

    final JComponent displayNames = createDisplayNamesComponent();
    component.add(displayNames, GridBag.forRemainingCells().getConstraints());

    final JComponent allowedSections = createAllowedSectionsComponent();
    final JLabel allowedSectionsLabel = new JLabel(_localizationAgent.getMessage(
        "fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_AllowedTemplates"));
    allowedSectionsLabel.setLabelFor(allowedSections);
    // The toolbar must exist before the list's selection listener fires, because
    // onSectionSelectionChanged calls _sectionsToolbar.update.
    _sectionsToolbar = ButtonBarImpl.create(Store.Type.TEMPLATESTORE);
    appendSectionTools(_sectionsToolbar);
    component.add(allowedSectionsLabel, GridBag.forLabel().anchorNorth().getConstraints());
    // A vertical weight of 1.0 gives the sections list all of the panel's extra height.
    component.add(allowedSections, GridBag.forCell().fillVertical().vertical(1.0).getConstraints());
    component.add(_sectionsToolbar.getComponent(), GridBag.forRemainingCells().anchorToFirstLineStart().getConstraints());

    return component;
  }

  private void onBodyActiveChanged() {
    // Inverts the selection: choosing "active" (TRUE) stores hidden = false.
    _body.setHidden(!_bodyActive.getSelectedValue());
    notifyChange("BodyDetail.bodyActive");
  }

  /**
   * Adds two buttons, select and remove. Each UpdatableModel recomputes its enabled state in
   * update, and the panel calls update after every change to editability, section mode, selection
   * or list contents.
   */
  private void appendSectionTools(final ButtonBarImpl toolbar) {
    toolbar.addButton(new ButtonBar.Button.UpdatableModel() {

      @Override
      public void setTool(ButtonBar.Button button) {
        button.setIcon(IconLibrary.selectFile);
        button.setToolTipText(_localizationAgent.getMessage(
            "fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_SelectSectionBtn"));
        button.setGuiTestIdentifier("BodyPanelSection.select");
      }

      @Override
      public void update(ButtonBar.Button button) {
        // Adding needs both the editable mode and section selection to be switched on.
        button.setEnabled(BodyPanel.this.isEditable() && _sectionSelectionEnabled);
      }

      @Override
      public void onActivation(ExecutionContext executionContext) {
        BodyPanel.this.selectSection();
      }
    });

    toolbar.addButton(new ButtonBar.Button.UpdatableModel() {

      @Override
      public void setTool(ButtonBar.Button button) {
        button.setIcon(IconLibrary.TRASH);
        button.setToolTipText(_localizationAgent.getMessage(
            "fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_RemoveSectionBtn"));
        button.setGuiTestIdentifier("BodyPanelSection.remove");
      }

      @Override
      public void update(ButtonBar.Button button) {
        // Removing also needs at least one selected row; getSelectedIndex returns -1 when the list
        // has no selection.
        button.setEnabled(BodyPanel.this.isEditable() && _sectionSelectionEnabled && _sectionsList.getSelectedIndex() != -1);
      }

      @Override
      public void onActivation(ExecutionContext executionContext) {
        removeSelection();
      }
    });
  }

  @SuppressWarnings( { "unchecked", "rawtypes" })
  private void selectSection() {
    SelectStoreElementOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE));
    operation.setTitle(_localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_SelectSectionBtn"));
    operation.addTypeToSelect(SectionTemplate.class);
    operation.addTypeToSelect(TableTemplate.class);
    // Passing null to addProject appears to select the current project; the result is then
    // restricted to the template store.
    ProjectOptions projectOptions = operation.addProject(null);
    ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(Store.Type.TEMPLATESTORE);
    TemplateStoreRoot store = (TemplateStoreRoot) _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
    storeTypeOptions.addTopLevelFolders(store.getSectionTemplates());
    storeTypeOptions.addTopLevelFolders(store.getSchemes());
    List<SelectStoreElementOperation.Selection> selections = operation.perform();
    if (!selections.isEmpty()) {
      SelectStoreElementOperation.Selection selection = selections.get(0);
      IDProvider element = selection.getElement();
      // ItemListModel.add fires a list event only if the body accepts the template, so a template
      // the body rejects does not change the list.
      _sectionsModel.add((Template) element);
      _sectionsToolbar.update();
    }
  }

  private void removeSelection() {
    // Several rows may be selected. Each is removed by value, and ItemListModel.remove looks up
    // the current index of each one before removing it, so the event indices stay correct as the
    // list shrinks.
    Object[] selectedValues = _sectionsList.getSelectedValues();
    for (int i = selectedValues.length - 1; i >= 0; i--) {
      Template template = (Template) selectedValues[i];
      _sectionsModel.remove(template);
    }
    _sectionsToolbar.update();
  }

  private JComponent createDisplayNamesComponent() {
    // Both maps are rebuilt here and keep insertion order, which matches _languages.
    _names = new LinkedHashMap<Language, JTextField>();
    _descriptions = new LinkedHashMap<Language, JTextArea>();

    final JTabbedPane languageTabs = new JTabbedPane();
    for (final Language language : _languages) {
      final JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

      // Element display name
      final JLabel nameLabel = new JLabel(_localizationAgent.getMessage("fs.client_DisplayName"));
      final FsTextField name = new FsTextField();
      // Each language gets a tab holding a name field and a description area. Both share one
      // language and write their whole text into the body on any document event.
      name.setActionCommand("notify-field-accept");
      name.getDocument().addDocumentListener(new DocumentListener() {

        public void insertUpdate(final DocumentEvent e) {
          changedUpdate(e);
        }

        public void removeUpdate(final DocumentEvent e) {
          changedUpdate(e);
        }

        public void changedUpdate(final DocumentEvent e) {
          // The whole field text is stored on each keystroke. For example, typing "ab" stores "a"
          // and then "ab", and notifies twice.
          _body.setDisplayName(language, name.getText());
          notifyChange("BodyDetail.displayName_" + language.getAbbreviation());
        }
      });
      _names.put(language, name);

      panel.add(nameLabel, GridBag.forCell().getConstraints());
      panel.add(name, GridBag.forRemainingCells().getConstraints());

      // Element description
      final JLabel descriptionLabel = new JLabel(_localizationAgent.getMessage("global_Description"));
      // Three rows by five columns with word wrap; the scroll pane handles longer text.
      final FsTextArea description = new FsTextArea(3, 5);
      description.setWrapStyleWord(true);
      description.setLineWrap(true);
      description.getDocument().addDocumentListener(new DocumentListener() {

        public void insertUpdate(final DocumentEvent e) {
          changedUpdate(e);
        }

        public void removeUpdate(final DocumentEvent e) {
          changedUpdate(e);
        }

        public void changedUpdate(final DocumentEvent e) {
          _body.setDescription(language, description.getText());
          notifyChange("BodyDetail.description_" + language.getAbbreviation());
        }
      });
      _descriptions.put(language, description);

      final WheelingScrollPane descriptionScrollPane = new WheelingScrollPane(description);
      panel.add(descriptionLabel, GridBag.forCell().getConstraints());
      panel.add(descriptionScrollPane, GridBag.forRemainingCells().getConstraints());

      // The tab title is the language's display name from the UI agent, so tab order matches
      // _languages.
      languageTabs.add(_broker.requireSpecialist(UIAgent.TYPE).getDisplayName(language), panel);

    }

    return languageTabs;
  }

  private JComponent createAllowedSectionsComponent() {
    _sectionsList = new JXList(_sectionsModel);
    // A fixed cell width of 340 pixels stops the list from resizing every row to measure its
    // content.
    _sectionsList.setFixedCellWidth(340);
    _sectionsList.setCellRenderer(new TemplateListCellRenderer());
    _sectionsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      @Override
      public void valueChanged(ListSelectionEvent e) {
        BodyPanel.this.onSectionSelectionChanged();
      }
    });
    return new WheelingScrollPane(_sectionsList);
  }

  private void onSectionSelectionChanged() {
    _sectionsToolbar.update();
  }

  /**
   * Turning section selection off also removes every section from the body, not just from the
   * view. Turning it back on does not restore them.
   */
  public void setSectionSelectionEnabled(boolean sectionSelectionEnabled) {
    _sectionSelectionEnabled = sectionSelectionEnabled;
    _sectionsToolbar.update();
    if (!sectionSelectionEnabled) {
      _sectionsModel.clear();
    }
  }

  /**
   * A stateless adapter over _body.getSections(): size and elements are read live from the body
   * each time, and the mutators go through the body's own add, remove and clear methods.
   */
  private class ItemListModel extends AbstractListModel {

    private static final long serialVersionUID = 1L;

    @Override
    public int getSize() {
      return _body.getSections().size();
    }

    @Override
    public Object getElementAt(int index) {
      return _body.getSections().get(index);
    }

    public void add(Template template) {
      // Fires a change over the whole range 0..size-1 instead of an insert event, so it makes no
      // assumption about where the body placed the new template.
      if (_body.addSection(template)) {
        fireContentsChanged(this, 0, getSize() - 1);
      }
    }

    public void remove(Template template) {
      // The index must be taken before removal, because afterwards the template is no longer in
      // the list.
      int index = _body.getSections().indexOf(template);
      if (_body.removeSection(template)) {
        fireIntervalRemoved(this, index, index);
      }
    }

    public void clear() {
      // Records the size before clearing so the removal event covers the old range, for example
      // rows 0..2 for three sections. An empty list fires no event.
      int size = getSize();
      if (size > 0) {
        _body.clearSections();
        fireIntervalRemoved(this, 0, size - 1);
      }
    }
  }

  private class TemplateListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // Starts from the default label so selection colours and borders stay standard; only
      // IDProvider values get a store icon and the UI agent's display name instead of their
      // toString text.
      JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof IDProvider) {
        IDProvider element = (IDProvider) value;
        label.setIcon(StoreElementIcons.getIcon(element.getClass()));
        label.setText(_uiAgent.getDisplayName(element));
      }

      return label;
    }
  }

}
