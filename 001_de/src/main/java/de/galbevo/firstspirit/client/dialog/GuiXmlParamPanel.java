/*
 * Builds a Swing panel that shows the form elements of one template as editable copies, each
 * preceded by a checkbox, and reports which ones are ticked and what values they hold. The
 * constructor gets localization, the master language and the template store from the broker. In
 * meta mode it loads the metadata template directly. Otherwise it fills a combo box with the page
 * and section templates the user may see and read, and each selection runs initTemplate and then
 * updateComponents. updateComponents rebuilds the form view and the name-to-gadget map from the
 * stored GOM provider, and a modification listener keeps the ticked-name set in step with the
 * checkboxes.
 */
package de.galbevo.firstspirit.client.dialog;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultGomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEntryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSingleLineable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;
import de.galbevo.firstspirit.access.store.templatestore.gom.ToggleType;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.gui.GadgetModificationListener;
import de.galbevo.firstspirit.client.gui.SwingFormView;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSetImpl;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.forms.Forms;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class GuiXmlParamPanel {

  /**
   * Prefix that turns an element name into the name of its checkbox gadget, for example "title"
   * becomes "check:title"; handleGadgetModification strips it again to recover the element name.
   */
  private final static String CHECK_PREFIX = "check:";
  private final JPanel _mainPanel;
  private final JPanel _editorPanel;

  private JComboBox _templateCB;
  private TemplateComboModel _comboModel;

  private final SpecialistsBroker _specialistsBroker;
  private GomEditorProvider _gomProvider;

  private List<MasterTemplate> _pageTemplates;
  private List<MasterTemplate> _sectionTemplates;
  /**
   * Stays -1 while no template is loaded, including before the first combo selection in non-meta
   * mode.
   */
  private long _templateId = -1L;
  private SwingFormView _view;
  /**
   * Element name to gadget identifier for the master language; getPattern reads values through it
   * and getEditors exposes its keys.
   */
  private final BiMap<String, GadgetIdentifier> _nameToGadgetIds;
  /**
   * Element names, without CHECK_PREFIX, whose checkbox is currently ticked.
   */
  private final Set<String> _selectedGadgets;
  private final Language _masterLanguage;
  private final LocalizationAgent _localizationAgent;

  public GuiXmlParamPanel(final GuiHost guiHost, final boolean isMeta) {
    this(GuiHostDelegatingSpecialistsBroker.from(guiHost), isMeta);
  }

   public GuiXmlParamPanel(final SpecialistsBroker specialistsBroker, final boolean isMeta) {
    _specialistsBroker = specialistsBroker;
    _localizationAgent = _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
    _masterLanguage = _specialistsBroker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();

    _editorPanel = new JPanel();

    final JScrollPane scrollPane = new WheelingScrollPane(_editorPanel);
    // Scrolls 10 pixels per unit step of the scroll bar.
    scrollPane.getVerticalScrollBar().setUnitIncrement(10);

    _selectedGadgets = new HashSet<String>();
    _nameToGadgetIds = HashBiMap.create();

    _mainPanel = new JPanel();
    _mainPanel.setLayout(new BorderLayout());

    final TemplateStoreRoot templateStore = (TemplateStoreRoot) _specialistsBroker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);

    // Meta mode has no combo box; privileged access is returned in the finally block even if
    // getMetaDataTemplate throws.
    if(isMeta) {
      final DefaultStoreRoot defaultStoreRoot = (DefaultStoreRoot) templateStore;
      defaultStoreRoot.requestPrivilegedAccess();
      try {
        initTemplate(defaultStoreRoot.getMetaDataTemplate());
      } finally {
        defaultStoreRoot.returnPrivilegedAccess();
      }
    } else {
      // Only templates the user can both see and read are offered in the combo box.
      final TypedFilter<MasterTemplate> filter = new TypedFilter<MasterTemplate>(MasterTemplate.class) {
        @Override
        public boolean accept(final MasterTemplate element) {
          return element.getPermission().canSee() && element.getPermission().canRead();
        }
      };
      _pageTemplates = templateStore.getPageTemplates().getChildren(filter, true).toList();
      _sectionTemplates = templateStore.getSectionTemplates().getChildren(filter, true).toList();

      final JPanel northPanel = new JPanel();
      northPanel.setLayout(new BorderLayout(2, 2));
      northPanel.setOpaque(false);
      final JLabel label = new JLabel(_localizationAgent.getMessage("firstspirit.gui.client.script.view.template"));

      northPanel.add(label, BorderLayout.WEST);
      northPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      _comboModel = new TemplateComboModel();
      _templateCB = new JComboBox(_comboModel);
      // Ticked names belong to the previous template, so they are cleared before the new one is
      // loaded; a header entry yields a null template, which leaves only the filler label in the
      // panel.
      _templateCB.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent e) {
          final MasterTemplate template = _comboModel.getTemplateForIndex(_templateCB.getSelectedIndex());
          _selectedGadgets.clear();
          initTemplate(template);
          updateComponents();
        }
      });
      northPanel.add(_templateCB, BorderLayout.CENTER);
      _mainPanel.add(northPanel, BorderLayout.NORTH);
    }

    _mainPanel.add(scrollPane, BorderLayout.CENTER);

    // In non-meta mode no template is chosen yet, so _gomProvider is null here and only the filler
    // label is laid out.
    updateComponents();
  }

  /**
   * A null template resets the panel to the state of having no template, with no provider and id
   * -1.
   */
  private void initTemplate(final MasterTemplate template) {
    if (template == null) {
      _gomProvider = null;
      _templateId = -1;
    } else {
      _gomProvider = template.getGomProvider();
      _templateId = template.getTemplateId();
    }
  }

  /**
   * Rebuilds the editor panel from _gomProvider; the map is refilled in the same loop that adds
   * each element, so its keys always match the elements shown.
   */
  void updateComponents() {
    _editorPanel.removeAll();
    _nameToGadgetIds.clear();
    final GridBagConstraints gbc = new GridBagConstraints();

    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    _editorPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    final GridBagLayout gridbag = new GridBagLayout();
    _editorPanel.setLayout(gridbag);
    if (_gomProvider != null) {
      // The module receives a checkbox and a display copy for each element, in that order, so each
      // checkbox sits directly before its field.
      final GomModule form = GomModule.with(_specialistsBroker);
      // each form element is preceded by a checkbox that marks it as selected
      for (final GomFormElement formElement : _gomProvider.forms()) {
        final String name = formElement.name();
        form.add(getToggle(name));
        form.add(getMappedFormElement(formElement));
        final GadgetIdentifier identifier = GadgetIdentifier.from(formElement).forLanguage(_masterLanguage);
        // The map is cleared before each refill, so it holds only the current template's names.
        _nameToGadgetIds.put(name, identifier);
      }

      // The view is loaded with fresh form data built from the module, so fields start without
      // values because getMappedFormElement clears their defaults.
      final SwingFormView.Builder builder = SwingFormView.Builder.on(_specialistsBroker, form, _masterLanguage, Store.Type.GLOBALSTORE);
      builder.editable(true);
      builder.modifiable(true);
      _view = builder.toView();
      _view.load(Forms.createFormData(form, _specialistsBroker));
      _view.setEditable(true);

      _view.addGadgetModificationListener(new GadgetModificationListener() {
        @Override
        public void onGadgetModification(GadgetIdentifier identifier, boolean changed) {
          handleGadgetModification(identifier);
        }
      });
      _editorPanel.add(_view.getComponent(), gbc);
    }

    // A filler label with a very large weighty takes all spare vertical space, so the form stays
    // at the top under the NORTHWEST anchor; gbc is reused from the view's constraints.
    gbc.weighty = 100000.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    final JLabel jl = new JLabel(" ");
    gridbag.setConstraints(jl, gbc);
    _editorPanel.add(jl);

    _editorPanel.revalidate();
  }

  /**
   * isSet is true only when the collected change set holds a value for this gadget. For a
   * checkbox, a Boolean.TRUE value adds the element name and anything else removes it, so ticking
   * "check:title" adds "title". For a value gadget, the matching checkbox is set to isSet, so
   * entering a value ticks it and clearing the value unticks it.
   */
  private void handleGadgetModification(final GadgetIdentifier identifier) {
    final ValueHoldingGadgetChangeSet changeSet = _view.collectChanges(false);
    final boolean isSet = changeSet != null && changeSet.contains(identifier);
    final String name = identifier.getName();
    if (name.startsWith(CHECK_PREFIX)) {
      final String valueName = name.substring(CHECK_PREFIX.length());
      if (isSet && Boolean.TRUE.equals(changeSet.getValue(identifier))) {
        _selectedGadgets.add(valueName);
      } else {
        _selectedGadgets.remove(valueName);
      }
    } else {
      // editing a value ticks the checkbox belonging to it
      final ValueHoldingGadgetChangeSetImpl toggleChangeSet = new ValueHoldingGadgetChangeSetImpl();
      // The checkbox takes the language independence of the edited gadget.
      final boolean languageIndependent = changeSet != null && changeSet.isLanguageIndependent(identifier);
      toggleChangeSet.add(GadgetIdentifier.on(CHECK_PREFIX + name, "_FORM_"), isSet, true, languageIndependent);
      _view.applyChanges(toggleChangeSet);
    }
  }

  /**
   * Creates a checkbox with an empty master-language label that is hidden, single-line and without
   * a break, so it stays on the same row as the field that follows it.
   */
  private GomElement getToggle(final String name) {
    final GomToggle toggle = new GomToggle();
    toggle.setName(Designator.valueOf(CHECK_PREFIX + name));
    toggle.getLangInfos().add(new DefaultGomLangInfo(_masterLanguage.getAbbreviation(), "", null));
    toggle.setType(ToggleType.CHECKBOX);
    toggle.setHideLabel(YesNo.YES);
    toggle.setSingleLine(YesNo.YES);
    toggle.setNoBreak(YesNo.YES);
    return toggle;
  }

  /**
   * Builds a display copy of a template element: entry providers are cloned, toggles go through
   * clone, and every other type becomes a plain text field.
   */
  private GomElement getMappedFormElement(final GomFormElement form) {
    final GomFormElement formElement;
    if (form instanceof GomEntryProvider) {
      formElement = ((GomEntryProvider) form).clone();
    } else if (form instanceof GomToggle) {
      formElement = (GomFormElement) ((GomToggle) form).clone();
    } else {
      formElement = new GomText();// fallback
    }
    // Single-line display keeps each field on one row next to its checkbox.
    if (formElement instanceof GomSingleLineable) {
      ((GomSingleLineable) formElement).setSingleLine(YesNo.YES);
    }

    // The default is cleared so that a non-empty value always comes from the user, which is what
    // ticks the checkbox.
    formElement.setDefaultValue(null);
    // The copy keeps the original name, so its gadget matches the identifier stored in
    // _nameToGadgetIds and the checkbox name built from it.
    formElement.setName(form.getName());

    // Language infos are copied from the original so the copy shows the same labels.
    for (final GomLangInfo langInfo : form.getLangInfos()) {
      formElement.getLangInfos().add(langInfo);
    }
    return formElement;
  }

  /**
   * Holds names of the editors of the current template.
   */
  public Set<String> getEditors() {
    // Returns the live key view of the map, which changes on the next updateComponents call.
    return _nameToGadgetIds.keySet();
  }

  public Set<String> getSelectedEditors() {
    // Returns the live set that handleGadgetModification updates, not a copy.
    return _selectedGadgets;
  }

  /**
   * Auto-boxed; -1 means no template is loaded.
   */
  public Long getTemplateId() {
    return _templateId;
  }

  /**
   * Needs the view that updateComponents builds for a loaded template. Returns null when there are
   * no changes or no value for the gadget. A collection value is joined with single spaces and
   * null items are skipped, so [a, null, b] gives "a b"; any other value is appended through its
   * toString.
   */
  public String getPattern(final String gadgetName) {
    final ValueHoldingGadgetChangeSet changeSet = _view.collectChanges(false);
    if (changeSet == null) {
      return null;
    }
    final Object value = changeSet.getValue(_nameToGadgetIds.get(gadgetName));
    if (value == null) {
      return null;
    }
    final StringBuilder pattern = new StringBuilder();
    if (value instanceof Collection) {
      for (Object item : ((Collection) value)) {
        if (item != null) {
          if (pattern.length() > 0) {
            pattern.append(' ');
          }
          pattern.append(item);
        }
      }
    } else {
      pattern.append(value);
    }
    if (Logging.isInfoEnabled(GuiXmlParamPanel.class)) {
      Logging.logInfo(gadgetName + '=' + pattern, GuiXmlParamPanel.class);
    }
    return pattern.toString();
  }

  public Component getComponent() {
    return _mainPanel;
  }

  /**
   * Index layout with P page and S section templates: 0 is the page header, 1..P are page
   * templates, P+1 is the section header, and the section templates follow. With P=3 and S=2 the
   * size is 7, index 4 is the header, and index 5 is section template 0.
   */
  private class TemplateComboModel extends AbstractListModel implements ComboBoxModel {

    private static final long serialVersionUID = 1L;
    /**
     * Holds whatever item the combo box sets, including header strings; the template lookup goes
     * by selected index instead.
     */
    private Object _selected;

    TemplateComboModel() {
    }

    // two header entries: one before the page templates, one before the section templates
    @Override
    public int getSize() {
      return _pageTemplates.size() + _sectionTemplates.size() + 2;
    }

    @Override
    public Object getElementAt(final int index) {
      if (index == 0) {
        return _localizationAgent.getMessage("fs-resource.fs.stores.templatestore_PageTemplates");
      } else if (index == (_pageTemplates.size() + 1)) {
        return _localizationAgent.getMessage("fs-resource.fs.stores.templatestore_SectionTemplates");
      } else {
        final Template template = getTemplateForIndex(index);
        if (template != null) {
          // The indent sets templates apart from the header entries above them.
          return "  - " + template.getName();
        }
      }
      return "";
    }

    @Override
    public Object getSelectedItem() {
      return _selected;
    }

    @Override
    public void setSelectedItem(final Object anItem) {
      _selected = anItem;
    }

    /**
     * Header indices return null. Example with P=3: index 2 gives _pageTemplates.get(1), and index
     * 6 gives _sectionTemplates.get(6-3-2) = get(1).
     */
    public MasterTemplate getTemplateForIndex(final int index) {
      if (index > 0 && index <= _pageTemplates.size()) {
        return _pageTemplates.get(index - 1);
      } else if (index > _pageTemplates.size() + 1) {
        return _sectionTemplates.get(index - _pageTemplates.size() - 2);
      } else {
        return null;
      }
    }
  }
}
