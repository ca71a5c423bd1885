/*
 * Builds and drives a Swing settings panel that edits a table format template: its preview image,
 * optional row and column count limits, a default style template and an ordered list of style
 * rules. createComponent builds every widget and stores it in a field, so it must run before
 * loadView, storeView or updateViewStates, which all dereference those fields. loadView copies the
 * template's values into the widgets, the widgets' listeners report changes through
 * notifyModification or registerModificationSource, and storeView writes the widget values back to
 * the template. updateViewStates and its helpers recompute which controls are visible, editable or
 * enabled from the view's enabled state, the two limit checkboxes and the style table selection.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.styles.Style;
import de.galbevo.firstspirit.ui.views.swing.templatestore.styles.StyleRuleEditor;
import de.galbevo.firstspirit.ui.views.swing.templatestore.styles.StyleTemplateLinkRenderer;
import de.galbevo.firstspirit.ui.views.swing.templatestore.styles.StylesTableModel;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class TableFormatTemplateSettingsView extends AbstractSettingsView<TableFormatTemplate> {
  /**
   * GUI test names given to widgets; the minimum and maximum keys also serve as modification keys
   * for their text fields.
   */
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_STYLES_TABLE = "TableFormatTemplateProperties.stylesTable";
  /**
   * Modification keys; storeView writes the style list or the default style back only when the
   * matching key is marked modified.
   */
  public static final String CELL_STYLE_PROPERTIES_STYLES = "CellStyleProperties.styles";
  public static final String CELL_STYLE_PROPERTIES_DEFAULT_STYLE = "CellStyleProperties.defaultStyle";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_ADD_STYLE = "TableFormatTemplateProperties.addStyle";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_EDIT_STYLE = "TableFormatTemplateProperties.editStyle";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_REMOVE_STYLE = "TableFormatTemplateProperties.removeStyle";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_MOVE_UP_STYLE = "TableFormatTemplateProperties.moveUpStyle";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_MOVE_DOWN_STYLE = "TableFormatTemplateProperties.moveDownStyle";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_MINIMUM_ROWS = "TableFormatTemplateProperties.minimumRows";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_MAXIMUM_ROWS = "TableFormatTemplateProperties.maximumRows";

  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_DEFAULT_STYLE = "TableFormatTemplateProperties.defaultStyle";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_DEFAULT_STYLE_SELECT = "TableFormatTemplateProperties.defaultStyleSelect";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_DEFAULT_STYLE_RESET = "TableFormatTemplateProperties.defaultStyleReset";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_MINIMUM_COLUMNS = "TableFormatTemplateProperties.minimumColumns";
  public static final String TABLE_FORMAT_TEMPLATE_PROPERTIES_MAXIMUM_COLUMNS = "TableFormatTemplateProperties.maximumColumns";


  /**
   * When unchecked, the matching minimum and maximum fields are hidden and storeView writes the
   * unlimited defaults of 1 and Integer.MAX_VALUE.
   */
  private JCheckBox _numberOfRowsLimited;
  private JCheckBox _numberOfColumnsLimited;
  /**
   * Digit-only text fields; their text is parsed in storeView and compared against the stored
   * count through registerModificationSource.
   */
  private RestrictedTextField _minimumRows;
  private RestrictedTextField _maximumRows;
  private RestrictedTextField _minimumColumns;
  private RestrictedTextField _maximumColumns;
  /**
   * Shows the chosen default style; it is not typed into, so its value changes only through the
   * select and reset actions or a drop.
   */
  private RenderableField<StyleTemplate> _defaultStyle;
  private Action _defaultStyleSelect;
  private Action _defaultStyleReset;
  /**
   * Holds the edited copy of the style rules; the template's links are replaced from it only on
   * store.
   */
  private final StylesTableModel _stylesModel;
  private FsTable _stylesTable;
  private StoreHoverButton _addStyle;
  private StoreHoverButton _editStyle;
  private StoreHoverButton _removeStyle;
  private StoreHoverButton _moveUpStyle;
  private StoreHoverButton _moveDownStyle;
  private final OperationAgent _operationAgent;
  /**
   * Each wrapper hides or shows the glue cell and the min/max panel of one limitation row
   * together.
   */
  private VisibilityWrapper _minimumMaximumRow;
  private VisibilityWrapper _minimumMaximumColumn;
  private PreviewImageView _previewImageView;

  public TableFormatTemplateSettingsView(TableFormatTemplate element, ViewContext context) {
    super(element, context);
    // The operation agent is required up front because chooseDefaultStyle uses it to open the
    // element selection dialog.
    _operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
    _stylesModel = new StylesTableModel(_context);
    // The model reports its own modified flag against false, so the styles key is flagged whenever
    // the model says it differs from what was loaded.
    _stylesModel.addModificationListener(new SignalListener() {
      @Override
      public void onEvent() {
        notifyModification(CELL_STYLE_PROPERTIES_STYLES, _stylesModel.isModified(), false);
      }
    });
  }

  @Override
  public View.Identifier getIdentifier() {
    // Reports this view under the properties identity rather than an identity of its own.
    return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.PROPERTIES);
  }

  @Override
  protected void loadView() {
    // Every field used here is assigned in createComponent, so loading before the component exists
    // would fail with a NullPointerException.
    _previewImageView.load(_element);
    _numberOfRowsLimited.setSelected(loadNumberOfRowsLimited());
    _minimumRows.setText(String.valueOf(_element.getMinimumRowCount()));
    _maximumRows.setText(String.valueOf(_element.getMaximumRowCount()));
    _numberOfColumnsLimited.setSelected(loadNumberOfColumnsLimited());
    _minimumColumns.setText(String.valueOf(_element.getMinimumColumnCount()));
    _maximumColumns.setText(String.valueOf(_element.getMaximumColumnCount()));
    _defaultStyle.setValue(_element.getDefaultStyleTemplate());
    // Loading the links into the model resets the edited copy; the template itself is left
    // untouched until storeView.
    _stylesModel.loadStyles(_element.getChildren(StyleTemplateLink.class));
  }

  /**
   * A column count counts as limited when it differs from the unlimited defaults, for example
   * minimum 1 and maximum Integer.MAX_VALUE gives false, while minimum 2 or maximum 10 gives true.
   */
  private boolean loadNumberOfColumnsLimited() {
    return _element.getMinimumColumnCount() > 1 || _element.getMaximumColumnCount() < Integer.MAX_VALUE;
  }

  /**
   * Same rule as for columns: only the pair 1 and Integer.MAX_VALUE reads as unlimited.
   */
  private boolean loadNumberOfRowsLimited() {
    return _element.getMinimumRowCount() > 1 || _element.getMaximumRowCount() < Integer.MAX_VALUE;
  }

  @Override
  protected void storeView() {
    _previewImageView.save(_element);
    // When limited, unparsable text falls back per bound, so an empty minimum becomes 1 and an
    // empty maximum becomes Integer.MAX_VALUE.
    if(_numberOfRowsLimited.isSelected()) {
      _element.setMinimumRowCount(safelyConvertToInteger(_minimumRows.getText(), 1));
      _element.setMaximumRowCount(safelyConvertToInteger(_maximumRows.getText(), Integer.MAX_VALUE));
    } else {
      _element.setMinimumRowCount(1);
      _element.setMaximumRowCount(Integer.MAX_VALUE);
    }
    if(_numberOfColumnsLimited.isSelected()) {
      _element.setMinimumColumnCount(safelyConvertToInteger(_minimumColumns.getText(), 1));
      _element.setMaximumColumnCount(safelyConvertToInteger(_maximumColumns.getText(), Integer.MAX_VALUE));
    } else {
      _element.setMinimumColumnCount(1);
      _element.setMaximumColumnCount(Integer.MAX_VALUE);
    }
    // The default style is written only when flagged, so a null value (after reset) is stored only
    // if the user actually changed it.
    if(isModified(CELL_STYLE_PROPERTIES_DEFAULT_STYLE)) {
      _element.setDefaultStyleTemplate(_defaultStyle.getValue());
    }
    if(isModified(CELL_STYLE_PROPERTIES_STYLES)) {
      // Replacing the list wholesale removes every existing link first and then re-creates one
      // link per model row, so the link order on the template follows the table order.
      Listable<StyleTemplateLink> children = _element.getChildren(StyleTemplateLink.class);
      for(StyleTemplateLink child : children) {
        _element.removeChild(child);
      }
      for(Style style : _stylesModel.getStyles()) {
        // Each new link copies all six fields of the Style; a field added to Style but not copied
        // here would be lost on save.
        StyleTemplateLink styleTemplateLink = _element.addLink(style.targetTemplate);
        styleTemplateLink.setColumn(style.column);
        styleTemplateLink.setColumnRegion(style.columnRegion);
        styleTemplateLink.setRow(style.row);
        styleTemplateLink.setRowRegion(style.rowRegion);
        styleTemplateLink.setDeletable(style.deletable);
        styleTemplateLink.setEditable(style.editable);
      }
    }
  }

  /**
   * Integer.valueOf throws NumberFormatException for empty text and for digit strings beyond the
   * int range, so "" or "99999999999" both yield the fallback.
   */
  private Integer safelyConvertToInteger(String text, int fallback) {
    try {
      return Integer.valueOf(text);
    } catch(NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Called whenever the enabled state may have changed; the helpers below are also called directly
   * after single widget changes.
   */
  @Override
  protected void updateViewStates() {
    _numberOfRowsLimited.setEnabled(isEnabled());
    _numberOfColumnsLimited.setEnabled(isEnabled());
    _stylesTable.setEditable(isEnabled());
    _previewImageView.setEditable(isEnabled());
    updateMinimumMaximumFields();
    updateDefaultStyleButtons();
    updateTableToolbar();
  }

  private void updateTableToolbar() {
    // Sorting makes the first and last entries the lowest and highest selected rows; with rows {3,
    // 1} selected in a 4-row table the array becomes [1, 3], so move up is enabled because 1 > 0
    // and move down is disabled because 3 is not below 3.
    final int[] selectedRows = _stylesTable.getSelectedRows();
    Arrays.sort(selectedRows);
    _addStyle.setEnabled(isEnabled());
    // Editing needs exactly one selected row because editStyle works on getSelectedRow only.
    _editStyle.setEnabled(isEnabled() && selectedRows.length == 1);
    _removeStyle.setEnabled(isEnabled() && selectedRows.length > 0);
    _moveUpStyle.setEnabled(isEnabled() && selectedRows.length > 0 && selectedRows[0] > 0);
    _moveDownStyle.setEnabled(isEnabled() && selectedRows.length > 0 && selectedRows[selectedRows.length - 1] < _stylesModel.getRowCount() - 1);
  }

  /**
   * The min/max fields are shown only while their checkbox is ticked and are editable only when
   * the view is also enabled.
   */
  private void updateMinimumMaximumFields() {
    final boolean numberOfRowsLimitedSelected = _numberOfRowsLimited.isSelected();
    _minimumMaximumRow.setVisible(numberOfRowsLimitedSelected);
    final boolean enableRows = isEnabled() && numberOfRowsLimitedSelected;
    _minimumRows.setEditable(enableRows);
    _maximumRows.setEditable(enableRows);

    final boolean numberOfColumnsLimitedSelected = _numberOfColumnsLimited.isSelected();
    _minimumMaximumColumn.setVisible(numberOfColumnsLimitedSelected);
    final boolean enableColumns = isEnabled() && numberOfColumnsLimitedSelected;
    _minimumColumns.setEditable(enableColumns);
    _maximumColumns.setEditable(enableColumns);
    // Hiding or showing the panels changes the layout, so the component is invalidated and
    // repainted to reflow.
    getComponent().invalidate();
    getComponent().repaint();
  }

  private void updateDefaultStyleButtons() {
    _defaultStyle.setEnabled(isEnabled());
    _defaultStyleSelect.setEnabled(isEnabled());
    _defaultStyleReset.setEnabled(isEnabled() && _defaultStyle.getValue() != null);
  }

  @Override
  protected JComponent createComponent(final TransferHost transferHost) {
    // Three groups are laid out top to bottom: general properties with the preview image, table
    // size limits, then display rules with the default style, its toolbar and the styles table.
    final ViewPanel component = GridBag.panel(_context);
    component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.TEMPLATESTORE);
    appendPreviewImage(component, transferHost);
    component.closeGroup();

    component.insertSpacer();
    component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.TableFormatView_tableSize"), Store.Type.TEMPLATESTORE);
    // Rows come before columns here, which sets their on-screen order.
    appendRowLimitation(component);
    appendColumnLimitation(component);
    component.closeGroup();

    component.insertSpacer();
    component.openGroup(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_DisplayRules"), Store.Type.TEMPLATESTORE);
    appendDefaultStyle(component, transferHost);
    // appendDefaultStyle must run before this because it creates the toolbar buttons that the
    // table's selection listener updates.
    appendStylesTable(component);
    component.closeGroup();
    // The whole panel is returned inside a scroll pane so it can be taller than the visible area.
    return wrapInScrollpane(component);
  }

  private void appendPreviewImage(final JPanel component, final TransferHost transferHost) {
    _previewImageView = new PreviewImageView(_context);
    // The image view's own modified flag is reported against false, the same pattern as the styles
    // model.
    _previewImageView.addChangeListener(new SignalListener() {
      @Override
      public void onEvent() {
        notifyModification("PreviewImage.image", _previewImageView.isModified(), false);
      }
    });

    final JComponent previewImagePanel = _previewImageView.getComponent(transferHost);
    final JLabel previewImageLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_previewImage"));
    previewImageLabel.setLabelFor(previewImagePanel);
    final Component spacer = Box.createVerticalStrut(10);
    component.add(previewImageLabel, GridBag.forLabel().getConstraints());
    component.add(previewImagePanel, GridBag.forCell().left(0).fillNone().getConstraints());
    // The vertical strut takes the rest of the row, leaving space below the preview image.
    component.add(spacer, GridBag.forRemainingCells().horizontal(0.0).getConstraints());
  }

  private void appendColumnLimitation(final JPanel component) {
    _numberOfColumnsLimited = new JCheckBox(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_limited"));
    // Toggling the checkbox reports the change and updates field visibility immediately, without
    // waiting for updateViewStates.
    _numberOfColumnsLimited.addActionListener(new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        onNumberOfColumnsChanged();
      }
    });
    final JLabel numberOfColumnsLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_NumberOfColumns"));
    numberOfColumnsLabel.setLabelFor(_numberOfColumnsLimited);
    component.add(numberOfColumnsLabel, GridBag.forLabel().getConstraints());
    component.add(_numberOfColumnsLimited, GridBag.forRemainingCells().fillNone().getConstraints());

    _minimumColumns = new RestrictedTextField(10, "0123456789");
    // The generator supplies the stored column minimum as text, which the base view uses as the
    // reference value for this field.
    registerModificationSource(_minimumColumns, TABLE_FORMAT_TEMPLATE_PROPERTIES_MINIMUM_COLUMNS, new Generator<String>() {
      @Override
      public String invoke() {
        return String.valueOf(_element.getMinimumColumnCount());
      }
    });
    GuiUtil.setGuiTestName(_minimumColumns, TABLE_FORMAT_TEMPLATE_PROPERTIES_MINIMUM_COLUMNS);
    final JLabel minimumRowsLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Minimum"));
    minimumRowsLabel.setLabelFor(_minimumColumns);

    _maximumColumns = new RestrictedTextField(10, "0123456789");
    registerModificationSource(_maximumColumns, TABLE_FORMAT_TEMPLATE_PROPERTIES_MAXIMUM_COLUMNS, new Generator<String>() {
      @Override
      public String invoke() {
        return String.valueOf(_element.getMaximumColumnCount());
      }
    });
    GuiUtil.setGuiTestName(_maximumColumns, TABLE_FORMAT_TEMPLATE_PROPERTIES_MAXIMUM_COLUMNS);
    final JLabel maximumLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Maximum"));
    maximumLabel.setLabelFor(_maximumColumns);

    final JPanel minimumMaximumPanel = new JPanel(new GridBagLayout());
    // The 24-pixel left inset indents the min/max panel under its checkbox.
    minimumMaximumPanel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
    minimumMaximumPanel.add(minimumRowsLabel, GridBag.forLabel().getConstraints());
    minimumMaximumPanel.add(_minimumColumns, GridBag.forCell().getConstraints());
    minimumMaximumPanel.add(maximumLabel, GridBag.forLabel().getConstraints());
    minimumMaximumPanel.add(_maximumColumns, GridBag.forCell().getConstraints());

    final Component glue = Box.createGlue();
    // The glue occupies the label column of this row; wrapping it with the panel lets both
    // disappear so no empty row remains.
    _minimumMaximumColumn = new VisibilityWrapper(glue, minimumMaximumPanel);
    component.add(glue, GridBag.forLabel().getConstraints());
    component.add(minimumMaximumPanel, GridBag.forRemainingCells().fillNone().getConstraints());
  }

  private void appendRowLimitation(final JPanel component) {
    _numberOfRowsLimited = new JCheckBox(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_limited"));
    // Mirrors appendColumnLimitation for rows, using the row checkbox, fields, keys and wrapper.
    _numberOfRowsLimited.addActionListener(new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        onNumberOfRowsChanged();
      }
    });
    final JLabel numberOfRowsLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_NumberOfRows"));
    numberOfRowsLabel.setLabelFor(_numberOfRowsLimited);
    component.add(numberOfRowsLabel, GridBag.forLabel().getConstraints());
    component.add(_numberOfRowsLimited, GridBag.forRemainingCells().fillNone().getConstraints());

    _minimumRows = new RestrictedTextField(10, "0123456789");
    // The generator supplies the stored row minimum as text for comparison with the field.
    registerModificationSource(_minimumRows, TABLE_FORMAT_TEMPLATE_PROPERTIES_MINIMUM_ROWS, new Generator<String>() {
      @Override
      public String invoke() {
        return String.valueOf(_element.getMinimumRowCount());
      }
    });
    GuiUtil.setGuiTestName(_minimumRows, TABLE_FORMAT_TEMPLATE_PROPERTIES_MINIMUM_ROWS);
    final JLabel minimumRowsLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Minimum"));
    minimumRowsLabel.setLabelFor(_minimumRows);

    _maximumRows = new RestrictedTextField(10, "0123456789");
    registerModificationSource(_maximumRows, TABLE_FORMAT_TEMPLATE_PROPERTIES_MAXIMUM_ROWS, new Generator<String>() {
      @Override
      public String invoke() {
        return String.valueOf(_element.getMaximumRowCount());
      }
    });
    GuiUtil.setGuiTestName(_maximumRows, TABLE_FORMAT_TEMPLATE_PROPERTIES_MAXIMUM_ROWS);
    final JLabel maximumLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Maximum"));
    maximumLabel.setLabelFor(_maximumRows);

    final JPanel minimumMaximumPanel = new JPanel(new GridBagLayout());
    minimumMaximumPanel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
    minimumMaximumPanel.add(minimumRowsLabel, GridBag.forLabel().getConstraints());
    minimumMaximumPanel.add(_minimumRows, GridBag.forCell().getConstraints());
    minimumMaximumPanel.add(maximumLabel, GridBag.forLabel().getConstraints());
    minimumMaximumPanel.add(_maximumRows, GridBag.forCell().getConstraints());
    final Component glue = Box.createGlue();
    // Glue and panel are hidden together for the same reason as in the column row.
    _minimumMaximumRow = new VisibilityWrapper(glue, minimumMaximumPanel);
    component.add(glue, GridBag.forLabel().getConstraints());

    component.add(minimumMaximumPanel, GridBag.forRemainingCells().fillNone().getConstraints());
  }

  private void appendDefaultStyle(final JPanel component, final TransferHost transferHost) {
    // The field renders the style template through the UI agent and holds the value that storeView
    // writes back.
    _defaultStyle = new RenderableField<StyleTemplate>(IDProviderFieldRenderer.employing(_context.requireSpecialist(UIAgent.TYPE)), 30);
    _defaultStyle.setEditable(false);
    final JLabel defaultStyleLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_DefaultStyleTemplate"));
    GuiUtil.setGuiTestName(_defaultStyle, TABLE_FORMAT_TEMPLATE_PROPERTIES_DEFAULT_STYLE);

    final TransferType<StyleTemplate> styleTemplateTransferType = _context.requireSpecialist(TransferAgent.TYPE).getType(StyleTemplate.class);
    // Dragging out of the field offers the current default style as a single-element list.
    final TransferHost.Supplier<StyleTemplate> styleSupplier = new TransferHost.NotErasingSupplier<StyleTemplate>() {
      @Override
      public List<StyleTemplate> supply() {
        return Collections.singletonList(_defaultStyle.getValue());
      }
    };
    transferHost.registerSupplier(_defaultStyle, styleSupplier, styleTemplateTransferType);

    final TransferHost.Consumer styleConsumer = new TransferHost.Consumer() {
      @Override
      public boolean accepts(final CommodityContainer commodities, final Point location) {
        final List<StyleTemplate> styleTemplates = commodities.get(styleTemplateTransferType);
        return styleTemplates.size() == 1;
      }

      @Override
      public void consume(final CommodityContainer commodities, final Point location) {
        final List<StyleTemplate> styleTemplates = commodities.get(styleTemplateTransferType);
        // Dropping goes through setDefaultStyle, so it flags the change and refreshes the buttons
        // just like the select action.
        setDefaultStyle(styleTemplates.get(0));
      }
    };
    transferHost.registerConsumer(_defaultStyle, styleConsumer, styleTemplateTransferType);

    // The select and reset actions are kept in fields because updateDefaultStyleButtons enables
    // and disables them.
    _defaultStyleSelect = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        chooseDefaultStyle();
      }
    };
    _defaultStyleSelect.putValue(Action.SHORT_DESCRIPTION, _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_DefaultStyleTemplate_select"));
    final StoreHoverButton defaultStyleSelector = new StoreHoverButton(_defaultStyleSelect, Store.Type.TEMPLATESTORE, IconLibrary.selectFile);
    GuiUtil.setGuiTestName(defaultStyleSelector, TABLE_FORMAT_TEMPLATE_PROPERTIES_DEFAULT_STYLE_SELECT);

    _defaultStyleReset = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        resetDefaultStyle();
      }
    };
    _defaultStyleReset.putValue(Action.SHORT_DESCRIPTION, _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_DefaultStyleTemplate_reset"));
    final StoreHoverButton defaultStyleEraser = new StoreHoverButton(_defaultStyleReset, Store.Type.TEMPLATESTORE, IconLibrary.clearField);
    GuiUtil.setGuiTestName(defaultStyleEraser, TABLE_FORMAT_TEMPLATE_PROPERTIES_DEFAULT_STYLE_RESET);

    component.add(defaultStyleLabel, GridBag.forLabel().getConstraints());
    component.add(_defaultStyle, GridBag.forCell().getConstraints());
    component.add(defaultStyleSelector, GridBag.forCell().getConstraints());
    component.add(defaultStyleEraser, GridBag.forCell().getConstraints());
    component.add(Box.createHorizontalStrut(24), GridBag.forCell().getConstraints());
    // The styles toolbar is placed on the same row as the default style, anchored to the line end,
    // so it sits just above the styles table.
    component.add(createStylesToolbar(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());
  }

  private JPanel createStylesToolbar() {
    // A one-row grid with 0 columns lays out the buttons side by side, one cell each.
    final JPanel toolbarPanel = new JPanel(new GridLayout(1, 0));

    // Each toolbar button is kept in a field so updateTableToolbar can enable it from the current
    // selection.
    _addStyle = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.NEW);
    _addStyle.setToolTipText(_localizationAgent.getMessage("global_add"));
    _addStyle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        addStyle();
      }
    });
    GuiUtil.setGuiTestName(_addStyle, TABLE_FORMAT_TEMPLATE_PROPERTIES_ADD_STYLE);
    toolbarPanel.add(_addStyle);

    _editStyle = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.EDIT);
    _editStyle.setToolTipText(_localizationAgent.getMessage("global_edit"));
    _editStyle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        editStyle();
      }
    });
    GuiUtil.setGuiTestName(_editStyle, TABLE_FORMAT_TEMPLATE_PROPERTIES_EDIT_STYLE);
    toolbarPanel.add(_editStyle);

    _removeStyle = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.TRASH);
    _removeStyle.setToolTipText(_localizationAgent.getMessage("global_delete"));
    _removeStyle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        removeStyle();
      }
    });
    GuiUtil.setGuiTestName(_removeStyle, TABLE_FORMAT_TEMPLATE_PROPERTIES_REMOVE_STYLE);
    toolbarPanel.add(_removeStyle);

    _moveUpStyle = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.UP);
    _moveUpStyle.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MoveUpMsg"));
    _moveUpStyle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        moveUpStyle();
      }
    });
    GuiUtil.setGuiTestName(_moveUpStyle, TABLE_FORMAT_TEMPLATE_PROPERTIES_MOVE_UP_STYLE);
    toolbarPanel.add(_moveUpStyle);

    _moveDownStyle = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.DOWN);
    _moveDownStyle.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MoveDownMsg"));
    _moveDownStyle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        moveDownStyle();
      }
    });
    GuiUtil.setGuiTestName(_moveDownStyle, TABLE_FORMAT_TEMPLATE_PROPERTIES_MOVE_DOWN_STYLE);
    toolbarPanel.add(_moveDownStyle);
    return toolbarPanel;
  }

  private void appendStylesTable(final JPanel component) {
    // The table is built on the same model that storeView reads, so edits in the table and toolbar
    // go straight into that model.
    _stylesTable = FsTable.create(_stylesModel, true);
    _stylesTable.setDefaultRenderer(StyleTemplateLink.class, new StyleTemplateLinkRenderer());
    _stylesTable.setDefaultRenderer(StyleTemplate.class, new StyleTemplateRenderer(_context));
    _stylesTable.setDefaultRenderer(Boolean.class, new BooleanCellRenderer());
    // Multiple interval selection is what lets remove, move up and move down act on several rows
    // at once.
    _stylesTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _stylesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        onStylesTableSelectionChanged();
      }
    });
    // Columns are packed to their content first, then the small type, flag and preview columns get
    // fixed header widths.
    _stylesTable.packColumns();
    _stylesTable.fixHeaderWidth(StylesTableModel.Column.TYPE.ordinal());
    _stylesTable.fixHeaderWidth(StylesTableModel.Column.EDITABLE.ordinal());
    _stylesTable.fixHeaderWidth(StylesTableModel.Column.DELETEABLE.ordinal());
    _stylesTable.fixHeaderWidth(StylesTableModel.Column.PREVIEW.ordinal());
    GuiUtil.setStoreType(Store.Type.TEMPLATESTORE, _stylesTable);
    GuiUtil.setGuiTestName(_stylesTable, TABLE_FORMAT_TEMPLATE_PROPERTIES_STYLES_TABLE);
    // The expansion cell lets the table take the remaining space of the group.
    component.add(new WheelingScrollPane(_stylesTable), GridBag.forExpansionCell().getConstraints());
  }

  private void onNumberOfRowsChanged() {
    // The checkbox is compared with the limited flag derived from the stored counts, so ticking
    // and unticking again clears the modification.
    notifyModification("TableFormatTemplate.numberOfRows", _numberOfRowsLimited.isSelected(), loadNumberOfRowsLimited());
    updateMinimumMaximumFields();
  }

  private void onNumberOfColumnsChanged() {
    notifyModification("TableFormatTemplate.numberOfColumns", _numberOfColumnsLimited.isSelected(), loadNumberOfColumnsLimited());
    updateMinimumMaximumFields();
  }

  private void chooseDefaultStyle() {
    // The operation is required, so a missing operation fails here with a NullPointerException
    // instead of later.
    final SelectStoreElementOperation operation = Objects.requireNonNull(_operationAgent.getOperation(SelectStoreElementOperation.TYPE));
    operation.setTitle(_localizationAgent.getMessage("fs-resource.gui.ui.views.TableFormatView_selectDefaultStyle"));
    operation.addTypeToSelect(StyleTemplate.class);
    final ProjectOptions projectOptions = operation.addProject(null);
    final ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(Store.Type.TEMPLATESTORE);
    final TemplateStoreRoot store = (TemplateStoreRoot)_context.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
    // Only the template store's format templates folder is offered, and only style templates can
    // be picked.
    storeTypeOptions.addTopLevelFolders(store.getFormatTemplates());
    List<SelectStoreElementOperation.Selection> selections = operation.perform();
    // An empty result means the dialog was cancelled, and the current default is kept; otherwise
    // only the first selection is used.
    if(!selections.isEmpty()) {
      final SelectStoreElementOperation.Selection selection = selections.get(0);
      final IDProvider element = selection.getElement();
      setDefaultStyle((StyleTemplate)element);
    }
  }

  private void resetDefaultStyle() {
    // Resetting uses null, which also disables the reset action again through
    // updateDefaultStyleButtons.
    setDefaultStyle(null);
  }

  private void setDefaultStyle(final StyleTemplate styleTemplate) {
    _defaultStyle.setValue(styleTemplate);
    // The new value is compared with the template's stored default, so selecting the stored style
    // again clears the flag.
    notifyModification(CELL_STYLE_PROPERTIES_DEFAULT_STYLE, styleTemplate, _element.getDefaultStyleTemplate());
    updateDefaultStyleButtons();
  }

  private void onStylesTableSelectionChanged() {
    updateTableToolbar();
  }

  private void moveDownStyle() {
    // The same index array that is handed to the model is then used to reselect rows after the
    // move.
    final int[] selectedRows = _stylesTable.getSelectedRows();
    _stylesModel.moveDown(selectedRows);
    _stylesTable.selectRows(selectedRows);
    updateTableToolbar();
  }

  private void moveUpStyle() {
    final int[] selectedRows = _stylesTable.getSelectedRows();
    _stylesModel.moveUp(selectedRows);
    _stylesTable.selectRows(selectedRows);
    updateTableToolbar();
  }

  private void removeStyle() {
    final int[] selectedRows = _stylesTable.getSelectedRows();
    // After removal the first removed index is reselected, which now holds the row that followed
    // the removed block.
    _stylesModel.removeAll(selectedRows);
    if(selectedRows.length > 0) {
      _stylesTable.selectRows(new int[]{selectedRows[0]});
    }
    updateTableToolbar();
  }

  private void editStyle() {
    final int row = _stylesTable.getSelectedRow();
    // The Style object is edited in place by the dialog and then written back to the same row.
    final Style style = _stylesModel.getStyle(row);
    edit(style, "fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_EditDisplayRule");
    _stylesModel.setStyle(row, style);
    updateTableToolbar();
  }

  private void addStyle() {
    final Style style = new Style();
    if(edit(style, "fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_AddDisplayRule")) {
      // getSelectedRow returns -1 when nothing is selected; the model decides the insert position
      // and returns the new row, which is then selected.
      int row = _stylesModel.addStyle(_stylesTable.getSelectedRow(), style);
      _stylesTable.selectRows(new int[]{row});
    }
    updateTableToolbar();
  }

  /**
   * Returns whether the editor reports a change; the given Style is only overwritten when it does.
   */
  private boolean edit(final Style style, final String titleKey) {
    final SelfDisposingDialog dialog = new SelfDisposingDialog(GuiUtil.getWindow(getComponent()), _localizationAgent.getMessage(titleKey), true);
    final StyleRuleEditor editor = new StyleRuleEditor(_context);
    dialog.setContentPane(editor.getComponent());
    dialog.pack();
    de.galbevo.common.gui.GuiUtil.centerWindow(dialog, dialog.getOwner());
    // The editor is loaded after the dialog is packed and centred but before it becomes visible.
    editor.load(style);
    // Closing the editor only hides the dialog; the result is read right after setVisible(true),
    // relying on that call returning once the dialog is hidden.
    editor.addCloseListener(new SignalListener() {
      @Override
      public void onEvent() {
        dialog.setVisible(false);
      }
    });
    dialog.setVisible(true);
    final boolean hasChanged = editor.hasChanged();
    if(hasChanged) {
      editor.store(style);
    }
    return hasChanged;
  }

  /**
   * Shows a style template in a plain table cell by its display name; other values, including
   * null, go to the default renderer unchanged.
   */
  private static class StyleTemplateRenderer extends DefaultTableCellRenderer {
    private final UIAgent _uiAgent;

    private StyleTemplateRenderer(final SpecialistsBroker broker) {
      _uiAgent = broker.requireSpecialist(UIAgent.TYPE);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      if(value instanceof StyleTemplate) {
        value = _uiAgent.getDisplayName((StyleTemplate)value);
      }
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }

  /**
   * A single check box is reused for every Boolean cell; it is non-static because it reads the
   * enclosing view's styles model.
   */
  private class BooleanCellRenderer implements TableCellRenderer {
    private final JCheckBox _renderer = new JCheckBox();

    private BooleanCellRenderer() {
      _renderer.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int col) {
      // Opacity and background are set on every call so a reused check box shows the selection
      // highlight of the current row only.
      _renderer.setOpaque(true);
      _renderer.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      _renderer.setSelected((Boolean)value);
      final StylesTableModel.Column column = StylesTableModel.Column.get(col);
      // The editable flag is always shown active, while the deletable flag is shown active only
      // when its row's style supports it.
      if(column == StylesTableModel.Column.EDITABLE) {
        _renderer.setEnabled(true);
      } else if(column == StylesTableModel.Column.DELETEABLE) {
        final Style style = _stylesModel.getStyle(row);
        _renderer.setEnabled(style.supportsDeletable());
      }
      return _renderer;
    }
  }

  /**
   * Toggles the visibility of a fixed group of components together, used to hide a label cell and
   * its field panel as one.
   */
  private static class VisibilityWrapper {
    private final Component[] _components;

    private VisibilityWrapper(final Component... component) {
      _components = component;
    }

    public void setVisible(final boolean visible) {
      for(final Component component : _components) {
        component.setVisible(visible);
      }
    }
  }

}
