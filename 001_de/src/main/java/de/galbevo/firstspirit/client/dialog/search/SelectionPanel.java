package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.ui.DropZone;
import de.galbevo.firstspirit.client.datatransfer.ui.DropZoneSelectionsCallback;
import de.galbevo.firstspirit.client.gui.ImageTableCellEditor;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

@findbugs.SuppressWarnings(value = {"SE_BAD_FIELD", "SE_BAD_FIELD_STORE", "SE_TRANSIENT_FIELD_NOT_RESTORED"})
public class SelectionPanel extends FsMultiSplitPane implements
DropZoneSelectionsCallback {
	private SelectionTableModel _model;

	private StoreLinePanel _storeLinePanel;

	private FsButton _removeButton;
	private final NSearchPanel _parent;

	private StoreHoverButton _moveUp;
	private StoreHoverButton _moveDown;
	private TableSorter _sorter;
	private MediaCountLabel _countLabel;
	private JTable _table;

	private DropZone _dropZone;
	private final SpecialistsBroker _broker;

	private SelectionProvider _selectionProvider;

	private int _lastDividerLocation;

	/**
	 * @param selectionHost The host used to obtain specialists and to render the item thumbnails
	 * @param parent The parent panel is notified about removed elements and selection count changes and provides
	 *               the element view
	 */
	public SelectionPanel(NSearchPanel parent, GuiHost selectionHost) {
		super(Alignment.HORIZONTAL, 2);
		_parent = parent;
		_broker = GuiHostDelegatingSpecialistsBroker.from(selectionHost);
		addDividerListener(new DividerAdapter() {
			@Override
			public void onDividerMove(int dividerIndex, int newLocation) {
				// Divider moves are only recorded while visible, so layout passes while hidden do
				// not overwrite the location onShow restores.
				if (isShowing()) {
					_lastDividerLocation = newLocation;
				}
			}
		});
		setComponentAt(0, createSelectionPanel(selectionHost), 0.0);
		// The right side stays empty until onShow inserts the parent's element view.
		setComponentAt(1, null, 1.0);
		_lastDividerLocation = 530;
		setDividerLocation(0, _lastDividerLocation);
	}

	/**
	 * Swaps the elements shown in the two view rows in the underlying model; {@code first} is
	 * removed first.
	 */
	private void swapElements(final int first, final int second) {
		// Sorting is just a projection of the underlying element list -> remap!
		final SelectionTableModel model = (SelectionTableModel) _sorter.getTableModel();
		final int m1 = _sorter.modelIndex(first);
		final int m2 = _sorter.modelIndex(second);
		final IDProvider o1 = (IDProvider) model.getValueAt(m1, 0);
		final IDProvider o2 = (IDProvider) model.getValueAt(m2, 0);

		model.remove(o1);
		model.remove(o2);

		// Both elements must be removed before either is reinserted, because the insert
		// indices assume the list is two shorter. The column argument is ignored.
		model.setValueAt(m1 < m2 ? o2 : o1, Math.min(m1, m2), 0);
		model.setValueAt(m1 < m2 ? o1 : o2, Math.max(m1, m2), 0);
	}

	/**
	 * Convenience method to get the LocalizationAgent.
	 *
	 * @return The LocalizationAgent
	 */
	private LocalizationAgent getLocalizationAgent() {
		return _broker.requireSpecialist(LocalizationAgent.TYPE);
	}

	/**
	 * Create the selection panel that will be shown when user opens the search dialog.
	 *
	 * @param selectionHost The selection host
	 * @return The panel
	 */
	public JPanel createSelectionPanel(GuiHost selectionHost) {
		final JPanel m = new JPanel(new BorderLayout(), true);
		m.add(createTopPanel(), BorderLayout.NORTH);

		final JPanel p = new JPanel(new BorderLayout());
		p.setBorder(new EmptyBorder(19, 19, 19, 19));

		_model = new SelectionTableModel(getLocalizationAgent());
		_sorter = new TableSorter(_model);
		_table = new JTable(_sorter);
		_table.requestFocusInWindow();
		_sorter.setTableHeader(_table.getTableHeader());
		_sorter.setColumnComparator(IDProvider.class, new Comparator<IDProvider>() {
			@Override
			public int compare(IDProvider o1, IDProvider o2) {
				// Status 0 is "unsorted" for that column. The order column compares elements by
				// their position in the model list, so sorting by it shows insertion and move
				// order. An element missing from the list has index -1 and sorts first.
				if (_sorter.getSortingStatus(0) != 0) {
					// Sort by order
					return Integer.valueOf(_model._elements.indexOf(o1)).compareTo(_model._elements.indexOf(o2));
				} else if (_sorter.getSortingStatus(1) != 0) {
					// Sort by A to Z
					final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
					final String name1 = uiAgent.getDisplayName(o1);
					final String name2 = uiAgent.getDisplayName(o2);
					// Elements with no display name sort before named ones. Two unnamed elements
					// compare equal.
					if (name1 != null && name2 != null) {
						return name1.compareToIgnoreCase(name2);
					} else if (name1 != null) {
						return 1;
					} else if (name2 != null) {
						return -1;
					} else {
						return 0;
					}
				} else {
					// Neither column is sorted, so all elements compare equal and the sorter keeps
					// model order.
					return 0;
				}
			}
		});
		// The table starts sorted by the order column, ascending.
		_sorter.setSortingStatus(0, 1);
		_table.setShowHorizontalLines(true);
		_table.setShowVerticalLines(false);
		_table.setIntercellSpacing(new Dimension(0, 1));

		// Fixed row height that fits the thumbnail images
		_table.setRowHeight(60);
		final ExtendedImageTableCellEditor cellEditor = new ExtendedImageTableCellEditor(selectionHost, _model);
		updateTableDimensions(_table, cellEditor);
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// Only the final event of a drag or multi-step selection is forwarded.
				if (event.getValueIsAdjusting()) {
					return; // Ignore
				}

				if (_table.getSelectedRowCount() == 0) {
					getSelectionProvider().clear(SelectionProvider.Group.LIST);
				} else {
					final List<IDProvider> elements = new ArrayList<IDProvider>();
					for (int row : _table.getSelectedRows()) {
						// The column argument is ignored by the model, so -1 just fetches the
						// row's element.
						final IDProvider e = (IDProvider) _table.getValueAt(row, -1);
						elements.add(e);
					}

					// The provider is only updated when the set actually differs, which avoids
					// redundant selection events.
					if (getSelectionProvider().hasChanged(SelectionProvider.Group.LIST, elements)) {
						getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, elements);
					}
				}
			}
		});
		_table.setDefaultRenderer(IDProvider.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if (column == 0) {
					JPanel panel = new JPanel(new BorderLayout());
					final IDProvider element = (IDProvider) value;
					final ThumbNailImageComponent imagePanel = new ThumbNailImageComponent(selectionHost, element);
					imagePanel.setSelected(isSelected);
					final JLabel orderNumber = new JLabel(String.valueOf(_model._elements.indexOf(element) + 1));
					orderNumber.setFont(orderNumber.getFont().deriveFont(Font.BOLD));
					// The bottom inset pushes the number to the top of the fixed 60 px row.
					// Example: a 12 pt font gives 60 - 12 - 12 = 36.
					orderNumber.setBorder(new EmptyBorder(6, 8, 60 - orderNumber.getFont().getSize() - 12, 0));
					orderNumber.setForeground(UIManager.getColor("textInactiveText"));
					if (isSelected) {
						orderNumber.setOpaque(true);
						orderNumber.setBackground(GUIResources.getColor(element.getStore().getType(), "basic"));
					}

					panel.add(orderNumber, BorderLayout.CENTER);
					panel.add(imagePanel, BorderLayout.EAST);
					return panel;
				} else if (column == 1) {
					ThumbNailLabelComponent label = new ThumbNailLabelComponent(_broker, (IDProvider) value, true);
					label.setSelected(isSelected);
					return label;
				}
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		});

		final JScrollPane scrollPane = new JScrollPane(_table);
		p.add(scrollPane, BorderLayout.CENTER);

		final JPanel bottomPanel = new JPanel();
		bottomPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));

		_moveUp = new StoreHoverButton(IconLibrary.UP);
		_moveUp.addActionListener(new ActionListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(ActionEvent event) {
				final int row = _table.getSelectedRow();

				swapElements(row, row - 1);

				// setValueAt fired a structure change, so the column setup must be reapplied.
				updateTableDimensions(_table, cellEditor);

				// The selection follows the moved element to its new row.
				_table.getSelectionModel().setSelectionInterval(row - 1, row - 1);
				_table.scrollRectToVisible(_table.getCellRect(row - 1, 0, false));

				// Transfer (updated) elements to the drop-zone
				if (_dropZone != null) {
					_dropZone.setSelectedElements(_model._elements);
				}
			}
		});
		_moveUp.setEnabled(false);
		bottomPanel.add(_moveUp);
		bottomPanel.add(Box.createHorizontalStrut(5));

		_moveDown = new StoreHoverButton(IconLibrary.DOWN);
		_moveDown.addActionListener(new ActionListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(ActionEvent event) {
				final int row = _table.getSelectedRow();

				swapElements(row + 1, row);

				updateTableDimensions(_table, cellEditor);

				_table.getSelectionModel().setSelectionInterval(row + 1, row + 1);
				_table.scrollRectToVisible(_table.getCellRect(row + 1, 0, false));

				// Transfer (updated) elements to the drop-zone
				if (_dropZone != null) {
					_dropZone.setSelectedElements(_model._elements);
				}
			}
		});
		_moveDown.setEnabled(false);
		bottomPanel.add(_moveDown);
		bottomPanel.add(Box.createGlue());

		_removeButton = new FsButton(getLocalizationAgent().getMessage(
				"fs-resource.fs.client.dialog.search.SelectionPanel_RemoveFromSelection"));
		_removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final int selectedRow = _table.getSelectedRow();

				if (selectedRow != -1) {
					final int[] rows = _table.getSelectedRows();
					// Rows are processed from last to first. This way, each removal the parent
					// performs does not shift the indices of rows still to be processed.
					for(int row = rows.length-1; row > -1; row--) {
						_parent.removeSelectedElement(_model.getStoreElement(_sorter.modelIndex(rows[row])));
					}

					// Adjust selection after removal
					if (_table.getRowCount() > 0) {
						int indexToSelect = selectedRow;
						// If the removed block reached the end of the table, the previous row is
						// selected instead. Example: with 5 rows, selecting row 4 and removing it
						// selects row 3.
						if (indexToSelect >= _table.getRowCount()) {
							indexToSelect--;
						}
						_table.getSelectionModel().setSelectionInterval(indexToSelect, indexToSelect);
					}
				}
			}
		});
		_removeButton.setEnabled(false);
		bottomPanel.add(_removeButton);
		p.add(bottomPanel, BorderLayout.SOUTH);
		m.add(p, BorderLayout.CENTER);
		return m;
	}

	/**
	 * Updates the dimensions of the specified table.
	 *
	 * @param table    The table to update
	 * @param cellEditor The cell editor used by the table
	 */
	private void updateTableDimensions(JTable table, final ExtendedImageTableCellEditor cellEditor) {
		// Also set the same editor as renderer
		table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
		table.getColumnModel().getColumn(0).setCellRenderer(cellEditor);

		// Use the maximum image width + 75 as minimum and preferred width
		table.getColumnModel().getColumn(0).setMinWidth(ExtendedImageTableCellEditor.getMaximumImageWidth() + 75);
		// Column 0's editor is also its renderer, so the same component handles both display and
		// editing. This method must be called again after every fireTableStructureChanged. With
		// JTable's default auto-creation of columns, that event rebuilds the column model and
		// drops the custom editor, renderer and widths.
		table.getColumnModel().getColumn(0).setPreferredWidth(ExtendedImageTableCellEditor.getMaximumImageWidth() + 75);
		// A very large preferred width makes the name column take all remaining horizontal space,
		// while the image column keeps its minimum.
		table.getColumnModel().getColumn(1).setPreferredWidth(99999);
	}

	/**
	 * Creates a new top panel containing the title label, the element count label and the store line panel.
	 *
	 * @return The top panel
	 */
	private JPanel createTopPanel() {
		final JPanel totalPanel = new JPanel(new BorderLayout());
		final JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.setName("tabPanel"); //$NON-NLS-1$
		// Only the height is fixed to 39 px; the width stays at the layout's preferred value.
		final Dimension d = p.getPreferredSize();
		d.height = 39;
		p.setPreferredSize(d);
		p.add(Box.createHorizontalStrut(19));
		final JLabel l = new JLabel(
				getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.SelectionPanel_SelectedElements"));
		l.setFont(l.getFont().deriveFont(Font.BOLD));
		l.setPreferredSize(new Dimension(l.getPreferredSize().width, p.getPreferredSize().height));
		p.add(l);
		_countLabel = new MediaCountLabel();
		p.add(_countLabel);
		totalPanel.add(p, BorderLayout.CENTER);
		_storeLinePanel = new StoreLinePanel(null);
		totalPanel.add(_storeLinePanel, BorderLayout.SOUTH);
		return totalPanel;
	}

	/**
	 * Adds a new selected element to the list and updates the count label
	 *
	 * @param element The selected element
	 */
	public void addSelectedElement(final IDProvider element) {
		// Duplicates are ignored, so the count label and drop zone change only for newly added
		// elements.
		if (_model.add(element)) {
			_countLabel.incrementTotalMediaCount(element);

			// Transfer (updated) elements to the drop-zone
			if (_dropZone != null) {
				_dropZone.setSelectedElements(_model._elements);
			}
		}
	}

	/**
	 * Removes a store element from the list and updates the count label
	 *
	 * @param element The selected element
	 */
	public void removeSelectedElement(final IDProvider element) {
		// Elements not in the model leave the count and the drop zone untouched.
		if (_model.remove(element)) {
			_countLabel.decrementTotalMediaCount(element);

			// Transfer (updated) elements to the drop-zone
			if (_dropZone != null) {
				_dropZone.setSelectedElements(_model._elements);
			}
		}
	}

	/**
	 * Returns the selected elements.
	 *
	 * @return a copy of the selected elements, possibly empty
	 */
	public List<IDProvider> getSelection() {
		// A copy is returned, so callers cannot change the model list behind the table.
		return new ArrayList<IDProvider>(_model._elements);
	}

	public int getSelectionCount() {
		return _model._elements.size();
	}

	/**
	 * @param dropZone This drop-zone will be notified about changes of selected elements.
	 */
	public void setDropZone(final DropZone dropZone) {
		_dropZone = dropZone;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IDProvider> pull() {
		return getSelection();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void push(Collection<IDProvider> selectedElements) {
		// Elements already present are skipped, so they are not counted twice.
		for (IDProvider selection : selectedElements) {
			if (_model.add(selection)) {
				_countLabel.incrementTotalMediaCount(selection);
			}
		}

		// Let the parent know about our selection (if any)
		_parent.updateSelectionCount(getSelectionCount());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		// The label text is not changed here; only the stored count is reset.
		_model.removeAll();
		_countLabel.setCount(0);

		// Let the parent know about our new selection
		_parent.updateSelectionCount(0);
	}

	// ============================================ SelectionProvider Start ============================================

	public SelectionProvider getSelectionProvider() {
		// The provider is created lazily on first use. Its listener posts button and store-line
		// updates to the event dispatch thread, since selection events may arrive on another
		// thread.
		if (_selectionProvider == null) { // init
			final SelectionProvider selectionProvider = new SelectionProvider();
			selectionProvider.registerSelectionListener(new SelectionListener() {
				@Override
				public void selectionChanged(SelectionEvent event) {
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						/**
						 * {@inheritDoc}
						 */
						@Override
						public void run() {
							final IDProvider elem;
							if (_table.getSelectedRow() != -1) {
								int row = _table.getSelectedRow();
								// The view row is converted to a model row before reading the
								// element, because the sorter may reorder rows.
								row = _sorter.modelIndex(row);
								elem = (IDProvider) _model.getValueAt(row, -1);
								// Move up is only possible below the first row, and move down only
								// above the last row.
								_moveUp.setEnabled(_table.getSelectedRow() > 0);
								_moveDown.setEnabled(_table.getSelectedRow() < _table.getRowCount() - 1);
							} else {
								elem = null;
								_moveUp.setEnabled(false);
								_moveDown.setEnabled(false);
							}
							_removeButton.setEnabled(elem != null);

							// Update the store-line info panel
							if (elem != null) {
								_storeLinePanel.setType(elem.getStore().getType());
							} else {
								_storeLinePanel.setType(null);
							}
						}
					});
				}
			});

			_selectionProvider = selectionProvider;
		}
		return _selectionProvider;
	}


	// ============================================ SelectionProvider End ============================================

	public void onShow() {
		// The view is attached and the divider restored later on the event dispatch thread, after
		// the current show handling finishes.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				setComponentAt(1, _parent.getElementTabbedView(), 1.0);
				setDividerLocation(0, _lastDividerLocation);
			}
		});
	}

	/**
	 * Model for the table containing the currently selected elements. Note: The fire methods are used to update the
	 * internal model used for rendering
	 */
	@findbugs.SuppressWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED")
	private static class SelectionTableModel extends AbstractTableModel {
		private final transient LocalizationAgent _localizationAgent;
		private final transient List<IDProvider> _elements;

		SelectionTableModel(LocalizationAgent localizationAgent) {
			_localizationAgent = localizationAgent;
			_elements = new ArrayList<IDProvider>(0);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getColumnName(int i) {
			switch (i) {
				case 0:
					return _localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SelectionPanel_Order");
				case 1:
					return _localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SelectionPanel_AtoZ");
				default:
					return super.getColumnName(i);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getColumnCount() {
			return 2;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Class<?> getColumnClass(int i) {
			// Both columns carry the IDProvider itself. The renderers decide whether to show the
			// thumbnail or the name.
			return IDProvider.class;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getRowCount() {
			return _elements.size();
		}

		public IDProvider getStoreElement(int row) {
			return (IDProvider) getValueAt(row, -1);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getValueAt(int row, int col) {
			// The column is ignored; every column of a row yields the same element.
			return _elements.get(row);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setValueAt(Object o, int i, int j) {
			// This inserts at index i rather than replacing, so the row count grows by one. The
			// column argument j is unused.
			_elements.add(i, (IDProvider) o);
			fireTableStructureChanged();
		}

		/**
		 * Adds a new store element to this model
		 *
		 * @param element The element to add
		 * @return false if the element is already contained
		 */
		public boolean add(IDProvider element) {
			if (!_elements.contains(element)) {
				_elements.add(element);
				// The new element is always appended, so the inserted row is the last one.
				fireTableRowsInserted(_elements.size() - 1, _elements.size() - 1);
				return true;
			}
			return false;
		}

		/**
		 * Removes an element from this model
		 *
		 * @param element The element to remove
		 * @return false if the element is not contained
		 */
		public boolean remove(IDProvider element) {
			if (_elements.contains(element)) {
				// The index must be read before removal so the delete event names the row that
				// held the element.
				final int index = _elements.indexOf(element);
				_elements.remove(element);
				fireTableRowsDeleted(index, index);
				return true;
			}
			return false;
		}

		/**
		 * Removes all elements from this model.
		 */
		public void removeAll() {
			_elements.clear();
			fireTableStructureChanged();
		}
	}

	// Renderer for column 0. It wraps the base thumbnail with the 1-based position of the element
	// in the model list.
	private static class ExtendedImageTableCellEditor extends ImageTableCellEditor {
		private final SelectionTableModel _model;

		public ExtendedImageTableCellEditor(GuiHost selectionHost, SelectionTableModel model) {
			super(selectionHost);
			this._model = model;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			final Component p = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			final JPanel panel = new JPanel(new BorderLayout());
			final IDProvider element = (IDProvider) value;
			final JLabel orderNumber = new JLabel(String.valueOf(_model._elements.indexOf(element) + 1));
			orderNumber.setFont(orderNumber.getFont().deriveFont(Font.BOLD));
			// Same layout as the renderer in the enclosing panel. Example: a 12 pt font leaves a
			// bottom inset of 36 within the 60 px row.
			orderNumber.setBorder(new EmptyBorder(6, 8, 60 - orderNumber.getFont().getSize() - 12, 0));
			orderNumber.setForeground(UIManager.getColor("textInactiveText"));
			if (isSelected) {
				orderNumber.setOpaque(true);
				orderNumber.setBackground(GUIResources.getColor(element.getStore().getType(), "basic"));
			}

			panel.add(orderNumber, BorderLayout.CENTER);
			panel.add(p, BorderLayout.EAST);
			return panel;
		}
	}

	// Shows the number of media items in the selection in parentheses. A media folder counts as
	// all media found by getChildren(Media.class, true), while any other element counts as 1.
	private static class MediaCountLabel extends JLabel {
		private int _count = 0;

		/**
		 * @param totalMediaCount the totalMediaCount to set
		 */
		public void setCount(int totalMediaCount) {
			this._count = totalMediaCount;
		}

		/**
		 * @return the totalMediaCount
		 */
		public int getCount() {
			return _count;
		}

		/**
		 * Increments the current total media count
		 *
		 * @param elem the added element
		 */
		public void incrementTotalMediaCount(IDProvider elem) {
			if (elem instanceof MediaFolder) {
				final Listable<Media> e = elem.getChildren(Media.class, true);
				_count += e.toList().size();
			} else {
				_count++;
			}
			setText("(" + String.valueOf(_count) + ")"); //$NON-NLS-1$//$NON-NLS-2$
		}

		/**
		 * Decrements the current total media count
		 *
		 * @param elem the removed element
		 */
		public void decrementTotalMediaCount(IDProvider elem) {
			if (elem instanceof MediaFolder) {
				// The same query as when the folder was added is used, so a removal subtracts what
				// the add contributed when the folder's content is unchanged.
				final Listable<Media> e = elem.getChildren(Media.class, true);
				final int k = e.toList().size();
				_count = _count - k;
			} else {
				_count--;
			}
			setText("(" + String.valueOf(_count) + ")"); //$NON-NLS-1$//$NON-NLS-2$
		}
	}
}
