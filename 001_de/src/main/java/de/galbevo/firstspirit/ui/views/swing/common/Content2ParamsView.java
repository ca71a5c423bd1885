/*
 * Builds a settings form for a Content2Params element and moves values between that form and the
 * element. createComponent lays out up to three groups: page settings (only for the site store),
 * then filtering, then sorting. loadView fills the widgets from _element, storeView writes them
 * back, and updateViewStates makes them editable or read-only from isEnabled(); all three read
 * widgets that createComponent creates, so it has to run first. Filtering pairs a query combo box
 * with a parameter table whose open-edit state is kept in _parameterChanging. Sorting uses a table
 * of criteria edited through a button bar and an attribute popup.
 */
package de.galbevo.firstspirit.ui.views.swing.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.common.contentparams.SortingTableModel;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterEditor;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterEditorFactory;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterRenderer;
import de.galbevo.firstspirit.ui.views.swing.common.query.Parameters;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParametersTableModel;
import de.galbevo.firstspirit.ui.views.swing.contentstore.AttributeSelector;
import de.galbevo.firstspirit.ui.views.swing.contentstore.ContentSettingsUtil;
import de.galbevo.firstspirit.ui.views.swing.contentstore.ContentViewAttributeFilter;
import de.galbevo.firstspirit.ui.views.swing.contentstore.VirtualQuery;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.TableTemplateDisplayNameProvider;

import org.apache.commons.lang.math.NumberUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import static de.galbevo.firstspirit.client.gui.util.GuiUtil.setGuiTestName;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forCell;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forLabel;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forRemainingCells;

/**
 * Settings view for the paging, no-results page, sitemap variable, filter query and sort criteria
 * of a Content2Params element; the element itself is held in the inherited _element.
 */
public class Content2ParamsView extends AbstractSettingsView<Content2Params> {

  // --- GUI local IDs ---

  public static final String ROWS_PER_PAGE = "PageRef.content2Params.rowsPerPage";
  /**
   * Each of these keys is set as the GUI test name of its widget, and some are also passed as the
   * modification key to registerModificationSource or notifyModification.
   */
  public static final String MAX_PAGE_COUNT = "PageRef.content2Params.maxPageCount";
  public static final String NO_RESULTS_PAGE = "PageRef.content2Params.noResultsPage";
  public static final String NO_RESULTS_PAGE_SELECT = "PageRef.content2Params.noResultsPage.select";
  public static final String NO_RESULTS_PAGE_CLEAR = "PageRef.content2Params.noResultsPage.clear";
  public static final String SITE_MAP_LABEL_VARIABLE = "PageRef.content2Params.siteMapLabelVariable";
  public static final String SITE_MAP_LABEL_VARIABLE_SELECT = "PageRef.content2Params.siteMapLabelVariable.select";
  public static final String SITE_MAP_LABEL_VARIABLE_CLEAR = "PageRef.content2Params.siteMapLabelVariable.clear";
  public static final String FILTERING_QUERIES = "PageRef.content2Params.filtering.queries";
  public static final String FILTERING_TABLE = "PageRef.content2Params.filtering.table";
  public static final String SORTING_ADD = "PageRef.content2Params.sorting.add";
  public static final String SORTING_REMOVE = "PageRef.content2Params.sorting.remove";
  public static final String SORTING_UP = "PageRef.content2Params.sorting.up";
  public static final String SORTING_DOWN = "PageRef.content2Params.sorting.down";
  public static final String SORTING_TABLE = "PageRef.content2Params.sorting.table";

  // --- independent Fields ---

  private final Store.Type _storeType;
  /**
   * Passed on to the display name provider, the attribute filter and the attribute selector, and
   * sent as "true" or "false" when a virtual query is stored.
   */
  private final boolean _release;
  /**
   * Fixed-size list over the constructor's varargs array, empty when none are passed; these
   * entries are offered in the combo box between the no-query entry and the schema queries.
   */
  private final List<VirtualQuery> _virtualQueries;

  // --- Form Components ---

  private RestrictedTextField _rowsPerPage;
  /**
   * Together with _rowsPerPage above, this and the next six fields are created only by
   * appendPageRefSettings, so they stay null unless hasPageRefSettings() is true.
   */
  private RestrictedTextField _maxPageCount;
  private RenderableField<Page> _noResultsPage;
  private StoreHoverButton _noResultsPageSelect;
  private StoreHoverButton _noResultsPageClear;
  private FsTextField _siteMapLabelVariable;
  private StoreHoverButton _siteMapLabelVariableSelect;
  private StoreHoverButton _siteMapLabelVariableClear;
  /**
   * Item 0 is a localized placeholder string rather than a Query; every other item is a Query.
   */
  private WideComboBox _queries;
  /**
   * Holds the parameters of the selected query; its signals and the cell editor's signals both
   * lead to notifyFilteringModification.
   */
  private ParametersTableModel _filteringTableModel;
  private FsTable _filteringTable;
  private SortingTableModel _sortingTableModel;
  private FsTable _sortingTable;
  private ButtonBarImpl _sortingButtonBar;

  // --- hidden Fields ---

  private boolean _parameterChanging;

  // -------------------------------------------------------------------------------------------------------------------


  public Content2ParamsView(final Content2Params content2Params, final ViewContext context, final Store.Type storeType, final boolean release, final VirtualQuery... virtualQueries) {
    // The element and the context go to the base class, which provides _element, _context and
    // _localizationAgent to the rest of the class.
    super(content2Params, context);
    _storeType = storeType;
    _release = release;
    _virtualQueries = Arrays.asList(virtualQueries);
  }

  // -------------------------------------------------------------------------------------------------------------------


  @Override
  public View.Identifier getIdentifier() {
    // The identifier is looked up through the UI view agent rather than built here.
    return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.CONTENT_PARAMS);
  }

  /**
   * Only the site store shows the page settings group, so every method that touches the page
   * widgets checks this first.
   */
  private boolean hasPageRefSettings() {
    return _storeType == Store.Type.SITESTORE;
  }

  /**
   * Builds the whole form on a grid-bag panel, one titled group per section with a spacer between
   * groups, and returns it wrapped in a scroll pane; the widget fields are assigned as a side
   * effect.
   */
  @Override
  protected JComponent createComponent(final TransferHost transferHost) {

    final ViewPanel component = GridBag.panel(_context);

    // Outside the site store this group is never built, which leaves all page widget fields null.
    if (hasPageRefSettings()) {
      component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), _storeType);
      appendPageRefSettings(component);
      component.closeGroup();
      component.insertSpacer();
    }

    component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.Content2ParamsView_filtering"), _storeType);
    appendFiltering(component);
    component.closeGroup();
    component.insertSpacer();

    component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.Content2ParamsView_sorting"), _storeType);
    appendSorting(component);
    component.closeGroup();

    return wrapInScrollpane(component);
  }

  /**
   * Adds four label rows. Each editable field is registered under its key with a generator that
   * reads the matching value from _element, and each page or variable field is followed by a
   * select button and a clear button.
   */
  private void appendPageRefSettings(final JPanel component) {

    // NUMBER_OF_ROWS_MSG
    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_NumberOfRowsMsg")), forLabel().getConstraints());
    // The allowed-character string holds only the ten digits, so no sign or separator can be
    // typed.
    _rowsPerPage = new RestrictedTextField("0123456789");
    setGuiTestName(_rowsPerPage, ROWS_PER_PAGE);
    registerModificationSource(_rowsPerPage, ROWS_PER_PAGE, new Generator<String>() {
      @Override
      public String invoke() {
        // The count is turned into a decimal string, for example 10 becomes "10", which is the
        // same text loadView puts into the field.
        return String.valueOf(_element.getRecordCountPerPage());
      }
    });
    component.add(_rowsPerPage, forRemainingCells().getConstraints());

    // NUMBER_OF_PAGES_MSG
    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_NumberOfPagesMsg")), forLabel().getConstraints());
    _maxPageCount = new RestrictedTextField("0123456789");
    setGuiTestName(_maxPageCount, MAX_PAGE_COUNT);
    registerModificationSource(_maxPageCount, MAX_PAGE_COUNT, new Generator<String>() {
      @Override
      public String invoke() {
        return String.valueOf(_element.getMaxPageCount());
      }
    });
    component.add(_maxPageCount, forRemainingCells().getConstraints());

    // NO_CONTENT_PAGE
    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_NoContentPage")), forLabel().getConstraints());
    _noResultsPage = new RenderableField<Page>(IDProviderFieldRenderer.employing(_context.requireSpecialist(UIAgent.TYPE)));
    setGuiTestName(_noResultsPage, NO_RESULTS_PAGE);
    registerModificationSource(_noResultsPage, NO_RESULTS_PAGE, new Generator<Page>() {
      @Override
      public Page invoke() {
        return _element.getEmptyPage();
      }
    });
    // The field takes the horizontal weight of 1.0 so it absorbs extra width; the clear button
    // ends the row with weight 0.0, keeping both buttons at their natural size.
    component.add(_noResultsPage, forCell().horizontal(1.0).getConstraints());
    _noResultsPageSelect = new StoreHoverButton(_storeType, IconLibrary.selectFile);
    _noResultsPageSelect.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        selectNoResultsPage();
      }
    });
    setGuiTestName(_noResultsPageSelect, NO_RESULTS_PAGE_SELECT);
    component.add(_noResultsPageSelect, forCell().getConstraints());
    _noResultsPageClear = new StoreHoverButton(_storeType, IconLibrary.clearField);
    _noResultsPageClear.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Clearing sets the value to null, which storeView then writes as the empty page, and
        // disables the button until a page is chosen again.
        _noResultsPage.setValue(null);
        _noResultsPageClear.setEnabled(false);
      }
    });
    setGuiTestName(_noResultsPageClear, NO_RESULTS_PAGE_CLEAR);
    component.add(_noResultsPageClear, forRemainingCells().horizontal(0.0).getConstraints());

    // CONTENT_SITEMAP_VARIABLE
    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ContentSitemapVariable")), forLabel().getConstraints());
    _siteMapLabelVariable = new FsTextField();
    // The text can change only through the select and clear buttons.
    _siteMapLabelVariable.setEditable(false);
    setGuiTestName(_siteMapLabelVariable, SITE_MAP_LABEL_VARIABLE);
    registerModificationSource(_siteMapLabelVariable, SITE_MAP_LABEL_VARIABLE, new Generator<String>() {
      @Override
      public String invoke() {
        final String variableName = _element.getSitemapVariableName();
        // A missing variable name becomes the empty string, the same text the field shows after
        // clearing.
        return variableName != null ? variableName : "";
      }
    });
    component.add(_siteMapLabelVariable, forCell().horizontal(1.0).getConstraints());
    _siteMapLabelVariableSelect = new StoreHoverButton(_storeType, IconLibrary.selectFile);
    _siteMapLabelVariableSelect.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        selectSiteMapLabelVariable();
      }
    });
    setGuiTestName(_siteMapLabelVariableSelect, SITE_MAP_LABEL_VARIABLE_SELECT);
    component.add(_siteMapLabelVariableSelect, forCell().getConstraints());
    _siteMapLabelVariableClear = new StoreHoverButton(_storeType, IconLibrary.clearField);
    _siteMapLabelVariableClear.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // After clearing, storeView stores the empty string rather than null.
        _siteMapLabelVariable.setText("");
        _siteMapLabelVariableClear.setEnabled(false);
      }
    });
    setGuiTestName(_siteMapLabelVariableClear, SITE_MAP_LABEL_VARIABLE_CLEAR);
    component.add(_siteMapLabelVariableClear, forRemainingCells().horizontal(0.0).getConstraints());
  }

  /**
   * Opens a single-select store element dialog limited to pages of the page store, with the
   * current page preselected. If the operation is unavailable, nothing happens.
   */
  private void selectNoResultsPage() {
    final SelectStoreElementOperation selectStoreElement = _context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE);
    if (selectStoreElement != null) {
      selectStoreElement.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ChoosePageMsg"));
      selectStoreElement.setMultiSelect(false);

      final ProjectOptions projectOptions = selectStoreElement.addProject(null);
      projectOptions.addStoreType(Store.Type.PAGESTORE);
      selectStoreElement.addTypeToSelect(Page.class);

      final Page oldValue = _noResultsPage.getValue();
      if (oldValue != null) {
        // Preselection is set only when a page is already chosen; with no page the dialog opens
        // without one.
        selectStoreElement.setPreselection(null, oldValue, null);
      }

      final List<SelectStoreElementOperation.Selection> selections = selectStoreElement.perform();
      // An empty result, such as a cancelled dialog, keeps the current page.
      if (!selections.isEmpty()) {
        final SelectStoreElementOperation.Selection selection = selections.get(0);
        final IDProvider element = selection.getElement();
        // Only the first selection is used, and it is applied only if it is a Page; the clear
        // button is enabled to match the new value.
        if (element instanceof Page) {
          _noResultsPage.setValue((Page) element);
          _noResultsPageClear.setEnabled(true);
        }
      }
    }
  }

  /**
   * Lets the user pick an attribute of the table template's entity type and shows it in the
   * variable field. A trailing language abbreviation is turned into a wildcard: with a language
   * "EN", "title_EN" becomes "title*", while "title_XY", where no language has that abbreviation,
   * and "title" are shown as they are. A null choice changes nothing.
   */
  private void selectSiteMapLabelVariable() {
    String attribute = ContentSettingsUtil.selectAttribute(_element.getTableTemplate().getEntityType());

    if (attribute != null) {
      // Only the text after the last underscore is checked, so "a_b_EN" becomes "a_b*"; the match
      // against the abbreviation is exact and case-sensitive.
      int index = attribute.lastIndexOf('_');
      if (index != -1) {
        String suffix = attribute.substring(index + 1, attribute.length());
        // a language suffix is replaced by a wildcard
        for (Language language : _context.requireSpecialist(LanguageAgent.TYPE).getLanguages()) {
          if (language.getAbbreviation().equals(suffix)) {
            attribute = attribute.substring(0, index) + '*';
            break;
          }
        }
      }
      _siteMapLabelVariable.setText(attribute);
      _siteMapLabelVariableClear.setEnabled(true);
    }
  }

  /**
   * Adds the query combo box and, below it, the parameter table for the chosen query. Both the
   * table model and the value cell editor report changes through notifyFilteringModification.
   */
  private void appendFiltering(final JPanel component) {

    component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.PageRefView.selectQuery")), forLabel().getConstraints());
    _queries = new WideComboBox();
    _queries.setLightWeightPopupEnabled(true);
    setGuiTestName(_queries, FILTERING_QUERIES);
    _queries.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Picking an entry reloads the parameter table for that entry; a non-Query entry clears
        // it.
        setQueryParameters(_queries.getSelectedItem());
      }
    });
    // Queries are shown by display name; the placeholder string keeps its default rendering.
    _queries.setRenderer(new QueriesListCellRenderer(_context.requireSpecialist(UIAgent.TYPE)));
    component.add(_queries, forRemainingCells().getConstraints());

    _filteringTableModel = new ParametersTableModel(_context);
    _filteringTableModel.addListener(new SignalListener() {
      @Override
      public void onEvent() {
        notifyFilteringModification();
      }
    });
    _filteringTable = FsTable.create(_filteringTableModel, false);
    _filteringTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
    // The value column is found by the enum's ordinal, so the table model's column order has to
    // match the order of ParametersTableModel.Column.
    final TableColumn valueColumn = _filteringTable.getColumnModel().getColumn(ParametersTableModel.Column.VALUE.ordinal());
    valueColumn.setCellRenderer(new ParameterRenderer(new ParameterEditorFactory()));
    valueColumn.setCellEditor(new ParameterEditor(new ParameterEditorFactory(), new SignalListener() {
      @Override
      public void onEvent() {
        // Records whether an edit is still open, so a value still being typed counts as a
        // modification before the model holds it.
        _parameterChanging = _filteringTable.isEditing();
        notifyFilteringModification();
      }
    }));
    GuiUtil.setStoreType(_storeType, _filteringTable);
    // Rows are sorted ascending by column 0 from the start and sorted again whenever the model
    // updates.
    final TableRowSorter<ParametersTableModel> sorter = new TableRowSorter<ParametersTableModel>(_filteringTableModel);
    sorter.setSortsOnUpdates(true);
    sorter.toggleSortOrder(0);
    _filteringTable.setRowSorter(sorter);
    setGuiTestName(_filteringTable, FILTERING_TABLE);
    // The vertical weight of 0.5 splits the spare height equally with the sorting table.
    component.add(new WheelingScrollPane(_filteringTable), forRemainingCells().fillBoth().vertical(0.5).getConstraints());
  }

  /**
   * For a Query, the parameters are read from its select statement, set as the table rows and
   * loaded as values from that same list. Anything else, such as null or the placeholder, selects
   * item 0 and empties the table. In both cases the edit flag is reset and the modification state
   * is recomputed.
   */
  private void setQueryParameters(final Object source) {
    if (source instanceof Query) {
      final Query queryFilterElement = (Query) source;
      // The item is selected here as well, so a call from loadView leaves the combo box in step
      // with the table.
      _queries.setSelectedItem(queryFilterElement);

      final List<Parameters.Value> parameters = Parameters.read(queryFilterElement.getSelectStatement());
      _filteringTableModel.setParameters(parameters);
      _filteringTableModel.load(Parameters.toValueMap(parameters));
    } else {
      _queries.setSelectedIndex(0);
      _filteringTableModel.setParameters(Collections.<Parameters.Value>emptyList());
      _filteringTableModel.load(Collections.emptyMap());
    }
    // The table rows were just replaced, so any edit in progress no longer counts as pending.
    _parameterChanging = false;
    notifyFilteringModification();
  }

  /**
   * Reports a filtering modification by comparing the combo box with the stored query. If the
   * element holds query Q and Q is shown with no open edit and no model changes, the result is
   * false; showing another query, or editing a value of Q, gives true. With the placeholder shown,
   * the result is true only if the element still holds a query.
   */
  private void notifyFilteringModification() {
    final Object selectedItem = _queries.getSelectedItem();
    if (selectedItem instanceof Query) {
      final Query queryFilterElement = (Query) selectedItem;
      notifyModification(FILTERING_TABLE, _parameterChanging || !queryFilterElement.equals(_element.getQuery()) || _filteringTableModel.hasChanges(), false);
    } else {
      notifyModification(FILTERING_TABLE, _element.getQuery() != null, false);
    }
  }

  /**
   * Adds a button bar (add, remove, up, down) above the sort criteria table. Each button's update
   * method computes its enabled state from isEnabled() and the current table selection, and
   * selection changes trigger that update.
   */
  private void appendSorting(final JPanel component) {

    _sortingButtonBar = ButtonBarImpl.create(_storeType);
    _sortingButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {

      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.NEW);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_AddSortingCriteria"));
        button.setGuiTestIdentifier(SORTING_ADD);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        // Adding needs only the view to be enabled, not a selection.
        button.setEnabled(isEnabled());
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        addSortCriterion(executionContext);
      }
    });
    _sortingButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {

      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.TRASH);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_RemoveSortingCriteria"));
        button.setGuiTestIdentifier(SORTING_REMOVE);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        button.setEnabled(isEnabled() && _sortingTable.getSelectedRowCount() > 0);
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        // The rows are removed from the highest index down so earlier removals don't shift the
        // rows still to be removed; selected rows 1 and 3 remove row 3 first, then row 1.
        final int[] rows = _sortingTable.getSelectedRows();
        for (int i = rows.length - 1; i > -1; i--) {
          final int row = rows[i];
          _sortingTableModel.remove(row);
        }
      }
    });
    _sortingButtonBar.addSeparator();
    _sortingButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {

      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.UP);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UpMsg"));
        button.setGuiTestIdentifier(SORTING_UP);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        // Up needs exactly one selected row that is not the first; with row 0 selected it stays
        // disabled.
        if (isEnabled() && _sortingTable.getSelectedRowCount() == 1) {
          final int selectedRow = _sortingTable.getSelectedRow();
          button.setEnabled(selectedRow > 0);
        } else {
          button.setEnabled(false);
        }
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        if (_sortingTable.getSelectedRowCount() == 1) {
          final int oldRank = _sortingTable.getSelectedRow();
          _sortingTableModel.moveUp(oldRank);
          // The selection follows the moved row, so a row at 2 ends up selected at 1 and repeated
          // clicks keep moving it.
          _sortingTable.getSelectionModel().setSelectionInterval(oldRank - 1, oldRank - 1);
        }
      }
    });
    _sortingButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {

      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.DOWN);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_DownMsg"));
        button.setGuiTestIdentifier(SORTING_DOWN);
      }

      @Override
      public void update(final ButtonBar.Button button) {
        if (isEnabled() && _sortingTable.getSelectedRowCount() == 1) {
          final int selectedRow = _sortingTable.getSelectedRow();
          // Down needs exactly one selected row that is not the last; with 3 rows, row 2 disables
          // it.
          button.setEnabled(selectedRow < _sortingTable.getRowCount() - 1);
        } else {
          button.setEnabled(false);
        }
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        if (_sortingTable.getSelectedRowCount() == 1) {
          final int oldRank = _sortingTable.getSelectedRow();
          _sortingTableModel.moveDown(oldRank);
          _sortingTable.getSelectionModel().setSelectionInterval(oldRank + 1, oldRank + 1);
        }
      }
    });
    // The bar keeps its natural size and is anchored to the end of the first line, above the table
    // added next.
    component.add(_sortingButtonBar.getComponent(), forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

    // Display names of the criteria come from the table template and depend on _release.
    final TableTemplateDisplayNameProvider displayNameProvider = new TableTemplateDisplayNameProvider(_context, _element.getTableTemplate(), _release);
    _sortingTableModel = new SortingTableModel(_context, displayNameProvider);
    _sortingTableModel.addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(final TableModelEvent e) {
        // Every model event counts as a modification; unlike filtering, nothing is compared with
        // the stored sort order.
        notifyModification(SORTING_TABLE, true, false);
      }
    });
    _sortingTable = FsTable.create(_sortingTableModel, false);
    _sortingTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
    // Multiple selection lets remove delete several rows at once, while up and down need exactly
    // one.
    _sortingTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _sortingTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        // The button bar is updated only once a selection change settles, not at every
        // intermediate step.
        if (!e.getValueIsAdjusting()) {
          _sortingButtonBar.update();
        }
      }
    });
    GuiUtil.setStoreType(_storeType, _sortingTable);
    setGuiTestName(_sortingTable, SORTING_TABLE);
    component.add(new WheelingScrollPane(_sortingTable), forRemainingCells().fillBoth().vertical(0.5).getConstraints());
  }

  /**
   * Shows a popup of the table template's attributes, filtered by entity type and _release. The
   * chosen attribute is appended as the last criterion and selected; a null choice adds nothing.
   */
  private void addSortCriterion(final ExecutionContext executionContext) {

    final UnaryProcedure<String> addSortCriterion = new UnaryProcedure<String>() {
      @Override
      public void invoke(final String s) {
        if (s != null) {
          _sortingTableModel.add(s);
          // The new criterion is always the last row; selecting it means up and remove apply to it
          // at once.
          final int row = _sortingTable.getRowCount() - 1;
          _sortingTable.getSelectionModel().setSelectionInterval(row, row);
        }
      }
    };

    final ContentViewAttributeFilter attributeFilter = new ContentViewAttributeFilter(_element.getTableTemplate().getEntityType(), _release);
    final Popup popup = executionContext.createPopup();
    AttributeSelector.appendMenuItems(popup, _context, _element.getTableTemplate(), _release, addSortCriterion, attributeFilter);
    popup.show();
  }

  // -------------------------------------------------------------------------------------------------------------------

  @Override
  protected void loadView() {

    // Page widgets are loaded only when they exist. The rest of loadView rebuilds the query list,
    // then loads the filter values and the sort criteria.
    if (hasPageRefSettings()) {
      _rowsPerPage.setText(String.valueOf(_element.getRecordCountPerPage()));
      _maxPageCount.setText(String.valueOf(_element.getMaxPageCount()));
      _noResultsPage.setValue(_element.getEmptyPage());
      _siteMapLabelVariable.setText(_element.getSitemapVariableName());
    }

    // FILTERING
    final Query selectedQuery = _element.getQuery();
    // The offered queries come from the template's schema, and each must produce the template's
    // entity type.
    final TableTemplate tableTemplate = _element.getTableTemplate();
    final Schema schema = tableTemplate.getSchema();
    final String entityType = tableTemplate.getEntityType().getName();
    final List<Query> queries = new ArrayList<Query>();
    for (final Query query : schema.getChildren(Query.class, true)) {
      final String resultTableName = query.getResultTableName();
      // A query is kept if it is visible, or if it is the one already stored, so a stored query
      // stays selectable even when it cannot be seen.
      if (entityType.equals(resultTableName) && (query.getPermission().canSee() || query.equals(selectedQuery))) {
        queries.add(query);
      }
    }
    // Queries are sorted by display name, ignoring case.
    Collections.sort(queries, new DisplayNameComparator(_context.requireSpecialist(UIAgent.TYPE)));
    final DefaultComboBoxModel queriesModel = new DefaultComboBoxModel();
    // The placeholder goes in first, so index 0 is always the no-query choice that
    // setQueryParameters falls back to.
    queriesModel.addElement(_localizationAgent.getMessage("de.galbevo.firstspirit.ss.content.noQuery"));
    for (final Query query : _virtualQueries) {
      queriesModel.addElement(query);
    }
    for (final Query query : queries) {
      queriesModel.addElement(query);
    }
    _queries.setModel(queriesModel);
    // This runs before the stored filter values are loaded: it sets up the rows and defaults from
    // the select statement, which the next line then overrides.
    setQueryParameters(selectedQuery);

    // The stored filter parameters replace the defaults loaded from the statement; calling this
    // before setQueryParameters would let the defaults overwrite them.
    _filteringTableModel.load(_element.getFilterParams());

    // SORTING
    _sortingTableModel.load(_element);
  }

  @Override
  protected void storeView() {

    if (hasPageRefSettings()) {
      // Both fields accept only digits; an empty field or a value beyond the int range keeps the
      // stored value.
      _element.setRecordCountPerPage(NumberUtils.toInt(_rowsPerPage.getText(), _element.getRecordCountPerPage()));
      _element.setMaxPageCount(NumberUtils.toInt(_maxPageCount.getText(), _element.getMaxPageCount()));
      // A cleared no-results page is stored as null.
      _element.setEmptyPage(_noResultsPage.getValue());
      // After clearing, the variable name is stored as the empty string.
      _element.setSitemapVariableName(_siteMapLabelVariable.getText());
    }

    // FILTERING
    final Object selectedItem = _queries.getSelectedItem();
    // setQuery can throw IOException; the error is logged and storing continues, so the filter
    // values and sort criteria are still written.
    try {
      if (selectedItem instanceof Query) {
        final Query queryFilterElement = (Query) selectedItem;
        // A virtual query is still stored like any Query, but its use is also tracked with
        // _release as text.
        if (selectedItem instanceof VirtualQuery) {
          TrackingUtil.track(_context, UsageTrackingPoint.SA_CS_FILTER_NOT_RELEASED_OR_DELETED, HitCategory.SA, String.valueOf(_release));
        }
        _element.setQuery(queryFilterElement);
      } else {
        _element.setQuery(null);
      }
    } catch (IOException e) {
      Logging.logError("Failure setting query", e, Content2ParamsView.class);
    }

    // Any open cell edit is ended first, so the model already holds the value being typed when it
    // is stored.
    _filteringTable.stopCellEditing();
    _filteringTableModel.store(_element);
    // The element now holds the table's values, so no edit is pending.
    _parameterChanging = false;

    // SORTING
    _sortingTableModel.store(_element);
  }

  /**
   * Makes every widget editable or enabled according to isEnabled(); clear buttons also need a
   * value to clear, and the sorting buttons recompute their own states.
   */
  @Override
  protected void updateViewStates() {

    if (hasPageRefSettings()) {
      _rowsPerPage.setEditable(isEnabled());
      _maxPageCount.setEditable(isEnabled());
      _noResultsPageSelect.setEnabled(isEnabled());
      // With the view enabled but no page chosen, the clear button stays disabled.
      _noResultsPageClear.setEnabled(isEnabled() && _noResultsPage.getValue() != null);
      _siteMapLabelVariableSelect.setEnabled(isEnabled());
      // The sitemap clear button likewise stays disabled while the field is empty.
      _siteMapLabelVariableClear.setEnabled(isEnabled() && !_siteMapLabelVariable.getText().isEmpty());
    }

    // FILTERING
    _queries.setEnabled(isEnabled());
    _filteringTable.setEditable(isEnabled());

    // SORTING
    _sortingButtonBar.update();
    // The sorting table is made editable to match the filtering table and the other controls.
    _sortingTable.setEditable(isEnabled());
  }

  // -------------------------------------------------------------------------------------------------------------------

  private static class QueriesListCellRenderer extends DefaultListCellRenderer {

    /**
     * Used to show each Query by its display name; other items, such as the no-query placeholder,
     * keep the default text.
     */
    private final UIAgent _uiAgent;

    QueriesListCellRenderer(final UIAgent uiAgent) {
      _uiAgent = uiAgent;
    }

    /**
     * The default renderer first sets colours, focus and text from the value; only the text is
     * then replaced for Query values.
     */
    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof Query) {
        setText(_uiAgent.getDisplayName((Query) value));
      }
      return this;
    }
  }

  // -------------------------------------------------------------------------------------------------------------------

  private static class DisplayNameComparator implements Comparator<IDProvider> {
    /**
     * Orders elements by display name, used to sort the query list.
     */
    private final UIAgent _uiAgent;

    DisplayNameComparator(final UIAgent uiAgent) {
      _uiAgent = uiAgent;
    }

    @Override
    public int compare(final IDProvider a, final IDProvider b) {
      // The comparison ignores case, so "alpha" comes before "Beta", although a case-sensitive
      // comparison would put "Beta" first.
      return _uiAgent.getDisplayName(a).compareToIgnoreCase(_uiAgent.getDisplayName(b));
    }
  }

  // -------------------------------------------------------------------------------------------------------------------

}
