/*
 * Swing form for editing one table style rule: the target template, column and row regions with
 * optional custom indices, a read-only synopsis, and Apply and Discard buttons. getComponent must
 * build the widgets before load, because load writes into them and records the initial Style that
 * every change handler compares against. Each edit passes through notifyModification, which
 * updates change tracking and enablement, and then the synopsis is rebuilt by storing the current
 * form into a throwaway Style. Apply and Discard both fire the close listeners; the caller can
 * then ask hasChanged and copy the form into a Style with store.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.styles;

import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StyleRuleEditor {

  /**
   * GuiTestID of the rowsRegion-ComboBox.
   */
  public static final String STYLE_RULE_EDITOR_ROWS_REGION = "StyleRuleEditor.rowsRegion";

  /**
   * GuiTestID of the columnsRegion-ComboBox.
   */
  public static final String STYLE_RULE_EDITOR_COLUMNS_REGION = "StyleRuleEditor.columnsRegion";

  /**
   * GuiTestID of the rowsCustom-TextField.
   */
  public static final String STYLE_RULE_EDITOR_ROWS_CUSTOM = "StyleRuleEditor.rowsCustom";

  /**
   * GuiTestID of the columnsCustom-TextField.
   */
  public static final String STYLE_RULE_EDITOR_COLUMNS_CUSTOM = "StyleRuleEditor.columnsCustom";

  /**
   * GuiTestID of the template-textField.
   */
  public static final String STYLE_RULE_EDITOR_TEMPLATE = "StyleRuleEditor.template";

  /**
   * GuiTestID of the templateSelector-button.
   */
  public static final String STYLE_RULE_EDITOR_TEMPLATE_SELECTOR = "StyleRuleEditor.templateSelector";

  /**
   * Source of the localization, UI, operation and store specialists used while building the form
   * and picking templates.
   */
  private final SpecialistsBroker _broker;
  private final LocalizationAgent _localizationAgent;
  /**
   * A copy-on-write list lets a listener register or unregister during notifyClose without
   * breaking the iteration.
   */
  private final CopyOnWriteArrayList<SignalListener> _closeListener;
  private final StyleRenderer _styleRenderer;
  /**
   * Records each edited key with its new and initial value; it drives the Apply button's
   * enablement and hasChanged.
   */
  private final ChangeSupport<StyleRuleEditor> _changes;

  /**
   * Created on the first call to getComponent and reused afterwards.
   */
  private JComponent _component;

  private RenderableField<StyleTemplate> _template;
  private JComboBox _rowsRegion;
  private RestrictedTextField _rowsCustom;
  private JComboBox _columnsRegion;
  private RestrictedTextField _columnsCustom;
  private FsTextField _synopsis;
  private FsButton _applyButton;

  /**
   * Set only by onApply; hasChanged requires it, so closing with Discard reports no change even
   * after edits.
   */
  private boolean _applied;
  /**
   * Baseline for every change notification; it must be set before any field listener fires, or the
   * handlers would dereference null.
   */
  private Style _initialStyle;

  public StyleRuleEditor(final SpecialistsBroker broker) {
    _broker = broker;
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    _closeListener = new CopyOnWriteArrayList<>();
    _styleRenderer = new StyleRenderer(_localizationAgent);
    _changes = new ChangeSupport<>();
  }

  /**
   * load relies on the fields created by createComponent, so this must be called before load.
   */
  public JComponent getComponent() {
    if (_component == null) {
      _component = createComponent();
    }
    return _component;
  }

  /**
   * Lays the form out in rows: template, columns, rows, synopsis, a spacer, then the buttons.
   * Listeners are attached after each combo box is constructed, so the initial selection made by
   * the constructor does not trigger a handler.
   */
  private JComponent createComponent() {
    final JPanel component = GridBag.panel(_broker);
    _template = new RenderableField<>(IDProviderFieldRenderer.employing(_broker.requireSpecialist(UIAgent.TYPE)), 30);
    GuiUtil.setGuiTestName(_template, STYLE_RULE_EDITOR_TEMPLATE);
    final JLabel templateLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_TemplateToBeUsed"));
    templateLabel.setLabelFor(_template);

    final AbstractAction templateSelect = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        chooseTemplate();
      }
    };
    final StoreHoverButton templateSelector = new StoreHoverButton(templateSelect, Store.Type.TEMPLATESTORE, IconLibrary.selectFile);
    GuiUtil.setGuiTestName(templateSelector, STYLE_RULE_EDITOR_TEMPLATE_SELECTOR);

    component.add(templateLabel, GridBag.forLabel().getConstraints());
    // The template field spans two cells and takes all extra horizontal space, so the selector
    // button stays at the end of the row.
    component.add(_template, GridBag.forCell().horizontal(1.0).width(2).getConstraints());
    component.add(templateSelector, GridBag.forRemainingCells().getConstraints());

    // Every Region value is offered, including ALL and CUSTOM; the custom index field is enabled
    // only while CUSTOM is selected.
    _columnsRegion = new WideComboBox(StyleTemplateLink.Region.values());
    _columnsRegion.setRenderer(new StyleRegionRenderer(_localizationAgent));
    _columnsRegion.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        onColumnsRegionChanged();
      }
    });
    GuiUtil.setGuiTestName(_columnsRegion, STYLE_RULE_EDITOR_COLUMNS_REGION);
    final JLabel columnsLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Columns"));
    columnsLabel.setLabelFor(_columnsRegion);
    // Digits only, so no minus sign can be typed; an unset index is shown as empty text and read
    // back as -1.
    _columnsCustom = new RestrictedTextField("0123456789");
    _columnsCustom.getDocument().addDocumentListener(new ColumnsCustomDocumentListener());
    GuiUtil.setGuiTestName(_columnsCustom, STYLE_RULE_EDITOR_COLUMNS_CUSTOM);

    component.add(columnsLabel, GridBag.forLabel().getConstraints());
    component.add(_columnsRegion, GridBag.forCell().getConstraints());
    component.add(_columnsCustom, GridBag.forRemainingCells().getConstraints());

    _rowsRegion = new WideComboBox(StyleTemplateLink.Region.values());
    _rowsRegion.setRenderer(new StyleRegionRenderer(_localizationAgent));
    _rowsRegion.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        onRowsRegionChanged();
      }
    });
    GuiUtil.setGuiTestName(_rowsRegion, STYLE_RULE_EDITOR_ROWS_REGION);
    final JLabel rowsLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Rows"));
    rowsLabel.setLabelFor(_rowsRegion);
    _rowsCustom = new RestrictedTextField("0123456789");
    _rowsCustom.getDocument().addDocumentListener(new RowsCustomDocumentListener());
    GuiUtil.setGuiTestName(_rowsCustom, STYLE_RULE_EDITOR_ROWS_CUSTOM);

    component.add(rowsLabel, GridBag.forLabel().getConstraints());
    component.add(_rowsRegion, GridBag.forCell().getConstraints());
    component.add(_rowsCustom, GridBag.forRemainingCells().getConstraints());

    // Filled only by updateSynopsis.
    _synopsis = new FsTextField("");
    _synopsis.setEditable(false);

    final JLabel synopsisLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_ApplyFor"));
    synopsisLabel.setLabelFor(_synopsis);
    component.add(synopsisLabel, GridBag.forLabel().getConstraints());
    component.add(_synopsis, GridBag.forRemainingCells().getConstraints());
    component.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());

    // The Enter binding below calls this listener directly, bypassing the disabled state of the
    // button, so template validity is checked again here. It does not check for changes, so
    // pressing Enter with no edits still closes the form as applied, while hasChanged stays false.
    final ActionListener apply = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        if (isValid()) {
          onApply();
        }
      }
    };
    _applyButton = new FsButton(_localizationAgent.getMessage("global_Apply"));
    _applyButton.addActionListener(apply);
    // WHEN_IN_FOCUSED_WINDOW makes Enter trigger apply from any focused component in the window,
    // not only from the button.
    component.registerKeyboardAction(apply, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    final ActionListener discard = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        onDiscard();
      }
    };
    final FsButton discardButton = new FsButton(_localizationAgent.getMessage("fs-resource.global_Discard"));
    discardButton.addActionListener(discard);
    // Escape closes the form without setting _applied.
    component.registerKeyboardAction(discard, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    final JPanel buttons = new JPanel();
    buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
    buttons.add(_applyButton);
    buttons.add(discardButton);
    component.add(buttons, GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());
    return component;
  }

  /**
   * The flag is set before the listeners run, so a listener that calls hasChanged already sees the
   * apply.
   */
  private void onApply() {
    _applied = true;
    notifyClose();
  }

  private void onDiscard() {
    notifyClose();
  }

  /**
   * Listeners are called in registration order; the editor leaves hiding or disposing of the form
   * to them.
   */
  private void notifyClose() {
    for (final SignalListener listener : _closeListener) {
      listener.onEvent();
    }
  }

  /**
   * The four field handlers share one pattern: record the new value against the initial style,
   * then rebuild the synopsis from the whole form.
   */
  private void onRowsRegionChanged() {
    notifyModification(STYLE_RULE_EDITOR_ROWS_REGION, _rowsRegion.getSelectedItem(), _initialStyle.rowRegion);
    updateSynopsis();
  }

  /**
   * Empty text converts to -1, which matches the -1 an unset style starts with.
   */
  private void onRowsCustomChanged() {
    final int row = toInt(_rowsCustom.getText());
    notifyModification(STYLE_RULE_EDITOR_ROWS_CUSTOM, row, _initialStyle.row);
    updateSynopsis();
  }

  private void onColumnsRegionChanged() {
    notifyModification(STYLE_RULE_EDITOR_COLUMNS_REGION, _columnsRegion.getSelectedItem(), _initialStyle.columnRegion);
    updateSynopsis();
  }

  private void onColumnsCustomChanged() {
    final int column = toInt(_columnsCustom.getText());
    notifyModification(STYLE_RULE_EDITOR_COLUMNS_CUSTOM, column, _initialStyle.column);
    updateSynopsis();
  }

  /**
   * Opens a selection dialog restricted to StyleTemplate elements under the template store's
   * format templates. Only the first selection is used; an empty result leaves the template and
   * the change tracking untouched. requireNonNull throws if the operation agent returns no
   * operation.
   */
  private void chooseTemplate() {
    final SelectStoreElementOperation operation =
            Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE));
    operation.setTitle(_localizationAgent.getMessage("fs-resource.gui.ui.views.TableFormatView_selectStyle"));
    operation.addTypeToSelect(StyleTemplate.class);
    final ProjectOptions projectOptions = operation.addProject(null);
    final ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(Store.Type.TEMPLATESTORE);
    final TemplateStoreRoot store = (TemplateStoreRoot) _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
    storeTypeOptions.addTopLevelFolders(store.getFormatTemplates());

    final List<SelectStoreElementOperation.Selection> selections = operation.perform();
    if (!selections.isEmpty()) {
      final SelectStoreElementOperation.Selection selection = selections.get(0);
      final IDProvider element = selection.getElement();
      // The cast assumes the selection honors the StyleTemplate type restriction set above.
      _template.setValue((StyleTemplate) element);
      notifyModification(STYLE_RULE_EDITOR_TEMPLATE, _template.getValue(), _initialStyle.targetTemplate);
    }
  }

  /**
   * The type parameter makes the new and initial values the same type, such as two Integers for
   * the custom index fields. updateElements runs after every update, so Apply enablement always
   * reflects the latest tracked state.
   */
  private <T> void notifyModification(final String key, final T newValue, final T initialValue) {
    _changes.update(this, key, newValue, initialValue);
    updateElements();
  }

  /**
   * True only when Apply was used and at least one tracked value differs from its initial value.
   */
  public boolean hasChanged() {
    return _applied && _changes.hasChanges();
  }

  /**
   * addIfAbsent means registering the same listener twice still gives it one call per close.
   */
  public void addCloseListener(final SignalListener listener) {
    _closeListener.addIfAbsent(listener);
  }

  /**
   * _initialStyle is assigned first because setSelectedItem and setText fire the listeners, which
   * read it. Negative indices show as empty text; for example, column -1 becomes "", which toInt
   * turns back into -1. The synopsis is then rendered straight from the loaded style, and
   * enablement is refreshed once every field holds its loaded value.
   */
  public void load(final Style style) {
    _initialStyle = style;
    _columnsRegion.setSelectedItem(style.columnRegion);
    _columnsCustom.setText(style.column >= 0 ? String.valueOf(style.column) : "");
    _rowsRegion.setSelectedItem(style.rowRegion);
    _rowsCustom.setText(style.row >= 0 ? String.valueOf(style.row) : "");
    _template.setValue(style.targetTemplate);
    updateSynopsis(style);
    updateElements();
  }

  /**
   * Apply requires both a recorded change and a selected template.
   */
  private void updateElements() {
    _applyButton.setEnabled(_changes.hasChanges() && isValid());
    _columnsCustom.setEnabled(_columnsRegion.getSelectedItem() == StyleTemplateLink.Region.CUSTOM);
    _rowsCustom.setEnabled(_rowsRegion.getSelectedItem() == StyleTemplateLink.Region.CUSTOM);
  }

  private boolean isValid() {
    return _template.getValue() != null;
  }

  /**
   * Indices are kept only for CUSTOM regions and are -1 otherwise. Example: columns CUSTOM with
   * text "2" and rows EVEN give column 2 and row -1; both regions are not ALL, so
   * supportsDeletable is false and deletable is forced to false. deletable is never set back to
   * true here, and editable and link are left unchanged.
   */
  public void store(final Style style) {
    style.columnRegion = (StyleTemplateLink.Region) _columnsRegion.getSelectedItem();
    style.column = (style.columnRegion == StyleTemplateLink.Region.CUSTOM ? toInt(_columnsCustom.getText()) : -1);
    style.rowRegion = (StyleTemplateLink.Region) _rowsRegion.getSelectedItem();
    style.row = (style.rowRegion == StyleTemplateLink.Region.CUSTOM ? toInt(_rowsCustom.getText()) : -1);
    style.targetTemplate = _template.getValue();
    if (!style.supportsDeletable()) {
      style.deletable = false;
    }
  }

  private void updateSynopsis(final Style style) {
    _synopsis.setText(_styleRenderer.createScopePhrase(style));
  }

  /**
   * Storing into a fresh Style lets the synopsis show unapplied edits without touching the style
   * that was loaded.
   */
  private void updateSynopsis() {
    final Style style = new Style();
    store(style);
    updateSynopsis(style);
  }

  /**
   * The fields accept only digits, so this returns -1 only for empty text or a number too large
   * for an int, for example "99999999999".
   */
  private int toInt(final String text) {
    try {
      return Integer.valueOf(text);
    } catch (final NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Displays each Region by its localized name instead of its enum constant.
   */
  private static class StyleRegionRenderer extends DefaultListCellRenderer {
    private final LocalizationAgent _localizationAgent;

    public StyleRegionRenderer(final LocalizationAgent localizationAgent) {
      _localizationAgent = localizationAgent;
    }

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
      final StyleTemplateLink.Region region = (StyleTemplateLink.Region) value;
      final String regionKey = getRegionKey(region);
      final String content = _localizationAgent.getMessage(regionKey);
      return super.getListCellRendererComponent(list, content, index, isSelected, cellHasFocus);
    }
  }

  /**
   * Public and static so that other code can reuse the same message key for a region. A region
   * with no case here throws IllegalArgumentException.
   */
  public static String getRegionKey(final StyleTemplateLink.Region region) {
    switch (region) {
      case ALL:
        return "fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView_All";
      case EVEN:
        return "fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView_Even";
      case ODD:
        return "fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView_Odd";
      case FIRST:
        return "fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView_First";
      case LAST:
        return "fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView_Last";
      case CUSTOM:
        return "fs-resource.global_UserDefined";
      default:
        throw new IllegalArgumentException("unhandled region '" + region + "'");

    }
  }


  /**
   * Every document change, including the setText calls in load, is routed to onRowsCustomChanged.
   */
  private class RowsCustomDocumentListener implements DocumentListener {
    @Override
    public void insertUpdate(final DocumentEvent e) {
      onRowsCustomChanged();
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
      onRowsCustomChanged();
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
      onRowsCustomChanged();
    }
  }

  /**
   * Same routing for the column index field, to onColumnsCustomChanged.
   */
  private class ColumnsCustomDocumentListener implements DocumentListener {

    @Override
    public void insertUpdate(final DocumentEvent e) {
      onColumnsCustomChanged();
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
      onColumnsCustomChanged();
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
      onColumnsCustomChanged();
    }
  }
}
