/*
 * Shows the rows a query returns and fetches them again when the view is shown, when the row limit
 * changes and when the sort order changes. Each refresh files a query request through the clerk.
 * The returned select is cloned, reordered by the sorted column, set to the master language and
 * limited, then run against the schema's session for either the released or the current state. The
 * table model is then loaded on the event dispatch thread. Without a clerk, on failure, rejection
 * or a null select, the table is reset instead. A double-click on a row opens a shared entity tree
 * dialog rooted at that row's entity; the view stores nothing.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.OrderAttribute;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.OrderInformation;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.QueryResultsTableModel;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.EntityTreeDialog;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.QueryRequest;
import de.galbevo.or.EntityList;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

/**
 * Provides a way to view the result set of a {@link de.galbevo.firstspirit.access.store.templatestore.Query}.
 */
public class QueryResultsView extends AbstractSettingsView<Query> {
	/**
	 * String that identifies the maximum result count combo box component for gui tests.
	 */
	public static final String QUERY_RESULTS_MAX_RESULT_COUNT = "QueryResults.maxResultCount";

	/**
	 * String that identifies the query results table component for gui tests.
	 */
	public static final String QUERY_RESULTS_TABLE = "QueryResults.table";

	/**
	 * Values that can be used to limit the maximum number of results.
	 */
	private static final List<Integer> LIMITATION_VALUES = Arrays.asList(100, 500, 1000, 2000, 0);
	/**
	 * It is one of LIMITATION_VALUES, so the combo box starts with this entry selected.
	 */
	private static final int DEFAULT_LIMITATION_VALUE = 500;

	/**
	 * Chooses both the session the query runs in and which view identifier is returned.
	 */
	private final boolean _release;

	/**
	 * May still be null when a refresh is triggered; updateTableModel checks for that.
	 */
	private ViewRequestFiling.Clerk _clerk;

	/**
	 * Created in createComponent; every refresh path either loads or resets it.
	 */
	private QueryResultsTableModel _tableModel;

	/**
	 * Passed to setMaxResultCount on each run; 0 is the entry the renderer labels as showing all
	 * data sets.
	 */
	private Integer _maxResultCount;

	/**
	 * Null until the user sorts; then it replaces the select's own ordering on every refresh.
	 */
	private OrderInformation _orderInformation;

	/**
	 * Created on the first double-click and reused for later ones.
	 */
	private EntityTreeDialog _treeDialog;

	/**
	 * Creates a new instance for the given {@code query}.
	 *
	 * @param query   The query to use.
	 * @param context The view context.
	 * @param release {@code true} if the released version should be displayed. {@code false} otherwise.
	 */
	public QueryResultsView(final Query query, final ViewContext context, final boolean release) {
		super(query, context);
		_release = release;
		_maxResultCount = Integer.valueOf(DEFAULT_LIMITATION_VALUE);

		_aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
			@Override
			public void setClerk(final Clerk clerk) {
				_clerk = clerk;
			}
		});

		// Ensure updating when it is displayed
		_aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {
			@Override
			public void onAfterShow() {
				updateTableModel();
			}
		});
	}

	private void updateTableModel() {
		// Reads the field once, so the null check and the call see the same clerk.
		final ViewRequestFiling.Clerk clerk = _clerk;
		if (clerk != null) {
			// The response callback runs the query itself and only posts the table update to the
			// event dispatch thread.
			clerk.fileLater(new QueryRequest() {
				@Override
				public void onSuccess(final Response response) {
					handleResponse(response.getQuery());
				}

				@Override
				public void onFailure() {
					_tableModel.reset();
				}

				@Override
				public void onReject() {
					_tableModel.reset();
				}
			});
		} else {
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_tableModel.reset();
				}
			});
		}
	}

	private void handleResponse(final Select query) {
		// Works on a clone, so reordering and limiting leave the select from the response
		// unchanged.
		Select select = (query != null) ? query.clone() : null;
		if (select != null) {
			if (_orderInformation != null) {
				// Replaces any existing ordering with one order on the sorted attribute, e.g.
				// sorting a column "title" descending gives a single descending order on "title".
				select.clearOrdering();

				final OrderAttribute attribute = _orderInformation.getAttribute();
				select.add(new Order(attribute.getName(), _orderInformation.isAscending()));
			}

			final String entityTypeName = select.getEntityTypeName();
			final Schema schema = _element.getSchema();
			// The entity type is looked up from the name taken before applyLanguage is applied.
			final EntityType entityType = schema.getOrSchema().getEntityType(entityTypeName);
			final Language masterLanguage = _context.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
			// applyLanguage returns a select, which is reassigned here before the limit is set on
			// it.
			select = select.applyLanguage(masterLanguage.getAbbreviation());
			select.setMaxResultCount(_maxResultCount);
			// Runs on the thread that handles the response; only the model update is moved to the
			// event dispatch thread.
			final EntityList data = schema.getSession(_release).executeQuery(select);

			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Swing models are changed only on the event dispatch thread.
					_tableModel.load(entityType, data);
				}
			});
		} else {
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_tableModel.reset();
				}
			});
		}

	}

	@Override
	public View.Identifier getIdentifier() {
		final UIViewAgent viewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
		return _release ? viewAgent.getIdentifier(UIViewAgent.Identity.QUERY_RESULT_RELEASE) : viewAgent.getIdentifier(UIViewAgent.Identity.QUERY_RESULT_CURRENT);
	}

	@Override
	protected void loadView() {
		// Nothing to do
	}

	@Override
	protected void storeView() {
		// Nothing to do
	}

	@Override
	protected void updateViewStates() {
		// Nothing to do
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		final ViewPanel component = GridBag.panel(_context);

		final WideComboBox comboBox = new WideComboBox();
		final DefaultComboBoxModel<Integer> comboBoxModel = new DefaultComboBoxModel<Integer>();
		for (Integer value : LIMITATION_VALUES) {
			comboBoxModel.addElement(value);
		}
		comboBox.setModel(comboBoxModel);
		comboBox.setSelectedItem(_maxResultCount);
		comboBox.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
			                                              final boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// A positive value such as 500 is shown with the N-data-sets message filled with
				// "500"; 0 gets the all-data-sets label.
				if ((Integer) value > 0) {
					setText(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.ContentTable_DisplayNDataSets", String.valueOf(value)));
				} else {
					setText(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.ContentTable_DisplayAllDataSets"));
				}

				return this;
			}
		});
		// Preferred and maximum size are fixed at the minimum size, so the combo box does not
		// stretch in the layout.
		comboBox.setPreferredSize(comboBox.getMinimumSize());
		comboBox.setMaximumSize(comboBox.getMinimumSize());
		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Stores the chosen limit and fetches the rows again with it.
				_maxResultCount = (Integer) comboBox.getSelectedItem();
				updateTableModel();
			}
		});

		GuiUtil.setGuiTestName(comboBox, QUERY_RESULTS_MAX_RESULT_COUNT);
		component.add(comboBox, GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().horizontal(0).getConstraints());

		_tableModel = new QueryResultsTableModel(_localizationAgent);
		final QueryResultsTableSorter sorter = new QueryResultsTableSorter(_tableModel);
		// Each sort change records the new column and direction and re-runs the query with that
		// ordering.
		sorter.addRowSorterListener(new RowSorterListener() {
			@Override
			public void sorterChanged(final RowSorterEvent e) {
				_orderInformation = sorter.getOrderInformation();
				updateTableModel();
			}
		});

		final FsTable table = FsTable.create(_tableModel, false);
		table.setRowSorter(sorter);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(true);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Only a left-button double-click opens the dialog.
				if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2)) {
					final int index = table.rowAtPoint(e.getPoint());
					if (index != -1) {
						// The sorter can reorder rows, so the view row is mapped to the model row
						// first; view row 0 may be model row 3.
						final int modelIndex = table.convertRowIndexToModel(index);
						final Entity entity = _tableModel.getEntityAt(modelIndex);
						if (entity != null) {
							if (_treeDialog == null) {
								// The dialog's owner is the window containing the view, or the
								// application window when the view is not in one yet.
								Window window = SwingUtilities.getWindowAncestor(component);
								if (window == null) {
									window = _context.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
								}
								_treeDialog = new EntityTreeDialog(window, _context);
							}
							_treeDialog.setRoot(entity);
							_treeDialog.setVisible(true);
						}
					}
				}

			}
		});
		// Tags the table with the template store type.
		de.galbevo.firstspirit.client.gui.util.GuiUtil.setStoreType(Store.Type.TEMPLATESTORE, table);
		GuiUtil.setGuiTestName(table, QUERY_RESULTS_TABLE);

		component.add(new WheelingScrollPane(table), GridBag.forRemainingCells().fillBoth().vertical(1.0).getConstraints());
		return wrapInScrollpane(component);
	}
}
