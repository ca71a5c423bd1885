/*
 * Shows the elements of a media folder as a sortable five-column table: thumbnail, name, change
 * date, type and size. Callers pass a list of IDProvider elements through _setModelData. setModel
 * clears the renderer caches and stores the list model at once, then on the event dispatch thread
 * wraps it in a TableModelAdapter, installs a new MediaListTableRowSorter and reapplies the column
 * renderers. Selection, double clicks and tooltips map between sorted view rows and model indices,
 * and they report the underlying elements to registered handlers. Each cell holds the whole
 * element, so the column renderers and comparators decide what is shown and how rows are ordered.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.StringUtil;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaFolderSettingsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.navigate.DropTargetNavigator;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.ui.JToolTipWithIcon;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.views.ViewContext;
import org.apache.commons.lang.time.FastDateFormat;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * List view of the media view grid
 */
public class MediaFolderList extends FsTable implements MediaFolderElementsView {

	/**
	 * FastDateFormat is thread-safe, so one static instance is shared by every date-column render.
	 */
	private final static FastDateFormat DATE_TIME_INSTANCE =
			FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	/**
	 * A line one shade darker than the control bar color, with 10 pixels of padding on each side
	 * inside it.
	 */
	private static final Border TOOLTIP_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(FsColors.Background.CONTROL_BAR_COLOR.darker()),
			BorderFactory.createEmptyBorder(10, 10, 10, 10)
	);

	/**
	 * Column indices in model order. setUpColumnModel, TableModelAdapter.getColumnName,
	 * getComparator and getColumnCount (which returns 5) all rely on these values, so a new column
	 * must be added in every one of them.
	 */
	private final static int COLUMN_THUMB = 0;
	private final static int COLUMN_NAME = 1;
	private final static int COLUMN_CHANGE_DATE = 2;
	private final static int COLUMN_TYPE = 3;

	private final static int COLUMN_SIZE = 4;

	private final ViewContext _context;
	private final MediaFolderThumbnailRenderer _mediaFolderThumbnailRenderer;
	private final MediaFolderTableTextRenderer _nameRenderer;
	private final MediaFolderTableTextRenderer _dateRenderer;
	private final MediaFolderTableTextRenderer _typeRenderer;
	private final MediaFolderTableTextRenderer _sizeRenderer;
	/**
	 * Replaced at once by setModel, while the table model is swapped later on the event dispatch
	 * thread. For a moment the two can differ in size, which is why selection and double-click
	 * code checks indices against both.
	 */
	private ListModel<?> _model;
	/**
	 * Null until setPreviewLanguage is called; in that case tooltips fall back to the language of
	 * MediaFolderSettingsAgent.
	 */
	private Language _previewLanguage;
	private final ListSelectionModel _selections;

	/**
	 * Created on the first add, so null means no handler is registered.
	 */
	private LinkedList<UnaryProcedure<Object>> _doubleClickHandlers;

	/**
	 * Created on the first add and set back to null when the last handler is removed, so
	 * valueChanged can skip building the selection list.
	 */
	private List<UnaryProcedure<List<Object>>> _selectionChangeHandlers;

	/**
	 * Filled on the first call to cellRenderer() and returned unchanged on later calls.
	 */
	private List<MediaFolderTableRenderer> _renderer;

	/**
	 * Starts with an empty model so the table has an adapter, sorter and renderers from the first
	 * paint. The 35-pixel row height is the figure the tooltip offset in getToolTipLocation is
	 * based on.
	 */
	MediaFolderList(final MediaFolder mediaFolder, final ViewContext context) {
		_context = context;
		setRowHeight(35);
		setModelData(Collections.<IDProvider>emptyList());
		setAutoscrolls(true);
		setShowVerticalLines(false);
		// This default sorter is replaced by MediaListTableRowSorter each time setModel runs.
		setAutoCreateRowSorter(true);
		setDragEnabled(true);
		setDropMode(DropMode.ON_OR_INSERT_ROWS);
		DropTargetNavigator.setDropTargetNavigationDisabled(this, true);
		setIntercellSpacing(new Dimension(0, 0));
		getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", true);

		// this mediaFolder list manages its selection on its own, it only informs listeners if
		// the selection changed (but without updating the MediaFolderView)
		_selections = getSelectionModel();

		// set up grid mouse listener
		GridMouseListener mouseListener = new GridMouseListener(mediaFolder, _context, this) {
			// Repaints the whole width of the row rather than one cell, so a hover effect covers
			// every column. A row or column of -1, which rowAtPoint and columnAtPoint return
			// outside the table, is ignored.
			@Override
			protected void repaint(final int row, final int column) {
				if (row == -1 || column == -1) {
					return;
				}

				final Rectangle cellRect = getCellRect(row, column, true);
				cellRect.x = 0;
				cellRect.width = getComponent().getWidth();
				getComponent().repaint(cellRect);
			}
		};
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);

		// set up double click listener
		addMouseListener(new DoubleClickListener());

		getTableHeader().setName("tableHeaderMediaStore");

		GuiUtil.setGuiTestName(getTableHeader(), "tableHeaderMediaStore");
		GuiUtil.setGuiTestName(this, MediaFolderList.class.getName());

		_mediaFolderThumbnailRenderer = new MediaFolderThumbnailRenderer(_context);

		// Name column text is the display name supplied by UIAgent.
		_nameRenderer = new MediaFolderTableTextRenderer(
				new UnaryFunction<String, IDProvider>() {
					@Override
					public String invoke(final IDProvider parameter) {
						return _context.requireSpecialist(UIAgent.TYPE).getDisplayName(parameter);
					}
				}
		);

		_dateRenderer = new MediaFolderTableTextRenderer(
				new UnaryFunction<String, IDProvider>() {
					@Override
					public String invoke(final IDProvider parameter) {
						// Formats getLastChanged with the shared medium date-time format.
						return DATE_TIME_INSTANCE.format(parameter.getLastChanged());
					}
				}
		);

		_typeRenderer = new MediaFolderTableTextRenderer(
				new UnaryFunction<String, IDProvider>() {
					@Override
					public String invoke(final IDProvider parameter) {
						// Anything that is not Media keeps the localized folder label. For Media
						// the content is read in the UI display language, not the preview
						// language. A FILE shows its extension and MIME type; every other type is
						// cast to Picture and uses the original resolution. For example, extension
						// "pdf" with MIME "application/pdf" gives "pdf (application/pdf)"; with a
						// null MIME type the char ' ' is appended, giving "pdf ".
						String type = _context.requireSpecialist(LocalizationAgent.TYPE)
								.getMessage("fs-resource.gui.ui.views.MediaView_kindFolder");

						if (parameter instanceof Media) {
							final UIAgent uiAgent = _context.requireSpecialist(UIAgent.TYPE);
							final Language displayLanguage = uiAgent.getDisplayLanguage();

							final Media media = (Media) parameter;
							if (media.getType() == Media.FILE) {
								final File file = (File) media.getMediaContent(displayLanguage);
								type = file.getExtension() + (file.getMimeType() != null ? " (" + file.getMimeType() + ')' : ' ');
							} else {
								final Picture picture = (Picture) media.getMediaContent(displayLanguage);
								final Resolution originalRes = media.getStore().getProject().getOriginalResolution();
								final PictureResolution pictureResolution = picture.getPictureResolution(originalRes);
								type = pictureResolution.getExtension() + (pictureResolution.getMimeType() != null ? " (" + pictureResolution.getMimeType() + ')' : ' ');
							}
						}

						return type;
					}
				}
		);

		_sizeRenderer = new MediaFolderTableTextRenderer(
				new UnaryFunction<String, IDProvider>() {
					@Override
					public String invoke(final IDProvider parameter) {
						// Size stays 0 for non-Media elements. A zero size, whether from a folder
						// or an empty file, renders as an empty string, and any other size is
						// formatted by getHumanReadableSize.
						long size = 0;
						if (parameter instanceof Media) {
							final UIAgent uiAgent = _context.requireSpecialist(UIAgent.TYPE);
							final Language displayLanguage = uiAgent.getDisplayLanguage();

							final Media media = (Media) parameter;
							if (media.getType() == Media.FILE) {
								final File file = (File) media.getMediaContent(displayLanguage);
								size = file.getSize();
							} else {
								final Picture picture = (Picture) media.getMediaContent(displayLanguage);
								final Resolution originalRes = media.getStore().getProject().getOriginalResolution();
								size = picture.getPictureResolution(originalRes).getSize();
							}
						}

						return size == 0 ? "" : getHumanReadableSize(size);
					}
				});
	}

	@Override
	public List<MediaFolderTableRenderer> cellRenderer() {
		// Gathers the non-null renderers of the columns in column-model order. The list is built
		// once and the cached list is returned afterwards.
		if (_renderer == null) {
			final List<MediaFolderTableRenderer> renderer = new ArrayList<MediaFolderTableRenderer>();

			final Enumeration<TableColumn> columns = getColumnModel().getColumns();
			while (columns.hasMoreElements()) {
				final TableColumn tableColumn = columns.nextElement();

				final MediaFolderTableRenderer cellRenderer = (MediaFolderTableRenderer) tableColumn.getCellRenderer();
				if (cellRenderer != null) {
					renderer.add(cellRenderer);
				}
			}
			_renderer = renderer;
		}
		return _renderer;
	}

	/**
	 * Brings up the configured TableColumns.
	 */
	private void setUpColumnModel() {
		// Must run after each table-model swap: JTable recreates its columns from the new model
		// and drops custom renderers and widths, so they are set again here.
		final TableColumnModel columnModel = getColumnModel();


		columnModel.getColumn(COLUMN_THUMB).setCellRenderer(_mediaFolderThumbnailRenderer);
		// The thumbnail column is fixed at 40 pixels and cannot be resized.
		columnModel.getColumn(COLUMN_THUMB).setMaxWidth(40);
		columnModel.getColumn(COLUMN_THUMB).setMinWidth(40);
		columnModel.getColumn(COLUMN_THUMB).setResizable(false);

		columnModel.getColumn(COLUMN_NAME).setCellRenderer(_nameRenderer);
		columnModel.getColumn(COLUMN_CHANGE_DATE).setCellRenderer(_dateRenderer);

		columnModel.getColumn(COLUMN_TYPE).setCellRenderer(_typeRenderer);
		columnModel.getColumn(COLUMN_TYPE).setPreferredWidth(100);

		columnModel.getColumn(COLUMN_SIZE).setCellRenderer(_sizeRenderer);
		columnModel.getColumn(COLUMN_SIZE).setPreferredWidth(80);
	}

	/**
	 * Creates a ListModel which is backed by a List of IDProviders.
	 *
	 * @param data
	 * 		the data this model shall display.
	 *
	 * @return the ListModel.
	 */
	private static ListModel<IDProvider> createModel(final List<IDProvider> data) {
		// A live view of the list: getElementAt and getSize read it on every call. The model never
		// fires ListDataEvents itself.
		return new AbstractListModel<IDProvider>() {
			private static final long serialVersionUID = 0;

			@Override
			public IDProvider getElementAt(final int index) {
				return data.get(index);
			}

			@Override
			public int getSize() {
				return data.size();
			}
		};
	}

	@Override
	public void addDoubleClickHandler(final UnaryProcedure<Object> handler) {
		// Null handlers are ignored, and the same handler may be added more than once.
		if (handler == null) {
			return;
		}
		if (_doubleClickHandlers == null) {
			_doubleClickHandlers = new LinkedList<UnaryProcedure<Object>>();
		}
		_doubleClickHandlers.add(handler);
	}

	/**
	 * The selection mode stays MULTIPLE_INTERVAL_SELECTION from the constructor, consistent with
	 * isSingleSelectionMode always returning false.
	 */
	@Override
	public void setSingleSelectionMode(final boolean singleSelectionMode) {
		// not supported
	}

	@Override
	public void addSelectionListener(final UnaryProcedure<List<Object>> handler) {
		if (handler == null) {
			return;
		}
		if (_selectionChangeHandlers == null) {
			_selectionChangeHandlers = new LinkedList<UnaryProcedure<List<Object>>>();
		}
		_selectionChangeHandlers.add(handler);
	}

	/**
	 * Removes one occurrence of the handler. The list is reset to null once it becomes empty,
	 * which matches the null check in valueChanged.
	 */
	public void removeSelectionListener(final UnaryProcedure<List<Object>> handler) {
		if (handler == null) {
			return;
		}
		if (_selectionChangeHandlers == null) {
			return;
		}
		if (!_selectionChangeHandlers.remove(handler)) {
			return;
		}
		if (_selectionChangeHandlers.size() == 0) {
			_selectionChangeHandlers = null;
		}
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setPreviewLanguage(final Language language) {
		// Each column renderer first drops its cache and then gets the new language, so cells are
		// rendered again in that language. The stored value is also used for tooltip icons.
		_previewLanguage = language;

		final Enumeration<TableColumn> columns = getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			final TableColumn tableColumn = columns.nextElement();
			final MediaFolderTableRenderer cellRenderer = (MediaFolderTableRenderer) tableColumn.getCellRenderer();
			cellRenderer.clearCache();
			cellRenderer.setPreviewLanguage(language);
		}
	}

	/**
	 * {@inheritDoc}
	 * @return
	 * 		the data that is selected in this view
	 */
	@Override
	public List<Object> getSelectedData() {
		// Walks the view rows from the lowest to the highest selected index and keeps only rows
		// that are selected, so the result is in view order. For example, with rows 1 and 3
		// selected the loop checks rows 1, 2 and 3 and returns the elements of rows 1 and 3.
		final int start = _selections.getMinSelectionIndex();
		if (start == -1) {
			return Collections.emptyList();
		}

		final List<Object> result = new LinkedList<Object>();
		final int end = _selections.getMaxSelectionIndex();
		for (int i = start; i <= end; i++) {
			// Each selected view row is mapped to its model index because sorting reorders rows.
			// Indexes past the model size are skipped, since the selection can still refer to rows
			// of a longer list shown before a model swap.
			if (_selections.isSelectedIndex(i) && convertRowIndexToModel(i) < _model.getSize()) {
				result.add(_model.getElementAt(convertRowIndexToModel(i)));
			}
		}

		return result;
	}

	@Override
	public void _requestFocusInWindow() {
		requestFocusInWindow();
	}

	@Override
	public Object getDataAt(final int row, final int column) {
		// Negative rows are passed on without conversion, and TableModelAdapter turns them into
		// null. The column does not matter, because every cell of a row holds the same element.
		return getModel().getValueAt(row < 0 ? row : convertRowIndexToModel(row), column);
	}

	@Override
	public void _setModelData(final List<IDProvider> displayedElements) {
		setModelData(displayedElements);
	}

	private void setModelData(final List<IDProvider> data) {
		setModel(createModel(data));
	}

	/**
	 * Overloads JTable.setModel. Caches are cleared and _model is replaced at once on the calling
	 * thread, but the table keeps showing the old adapter until the queued runnable runs.
	 */
	public void setModel(final ListModel<IDProvider> model) {
		// Reset renderer caches
		final Enumeration<TableColumn> columns = getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			final TableColumn tableColumn = columns.nextElement();
			final TableCellRenderer cellRenderer = tableColumn.getCellRenderer();
			if(cellRenderer != null){
				((MediaFolderTableRenderer) cellRenderer).clearCache();
			}
		}
		_model = model;
		// Force every table change inside the EDT
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				// setModel with the adapter resolves to JTable.setModel(TableModel), because the
				// adapter is not a ListModel. It must come before setUpColumnModel, since it
				// recreates the columns. The new sorter starts without sort keys, so every model
				// swap drops the current sort order.
				final TableModelAdapter modelAdapter = new TableModelAdapter(model, _context);
				setModel(modelAdapter);
				setRowSorter(new MediaListTableRowSorter(modelAdapter));
				setUpColumnModel();
			}
		});
	}

	@Override
	public void setSelection(final List<Object> selection) {
		// Returns without change before any model is set. The exception is thrown only when the
		// mode is single selection and more than one element is passed.
		if (_model == null) {
			return;
		}
		if (getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION && selection.size() > 1) {
			throw new IllegalArgumentException("Multiple selection not allowed!");
		}

		// Clearing first makes the result exactly the matching elements. Each clear and each
		// addSelectionInterval can fire its own selection event, so selection handlers may run
		// several times during one call.
		clearSelection();

		for (int j = 0; j < _model.getSize(); j++) {
			final Object at = _model.getElementAt(j);
			// Matching uses contains on the given list, so it relies on element equals; elements
			// not in the current model are ignored. The model index is mapped to its view row
			// because sorting reorders rows; rows the table does not show yet, before a model
			// swap, are skipped.
			if (selection.contains(at) && j < getModel().getRowCount()) {
				final int row = convertRowIndexToView(j);
				_selections.addSelectionInterval(row, row);
			}
		}
	}


	@Override
	public void valueChanged(final ListSelectionEvent e) {
		// Handlers run after the table's own update, receiving the selection in view order.
		super.valueChanged(e);
		if (_selectionChangeHandlers != null) {
			// The selection is computed once, and every handler receives the same list instance.
			final List<Object> selection = getSelectedData();
			for (UnaryProcedure<List<Object>> handler : _selectionChangeHandlers) {
				handler.invoke(selection);
			}
		}
	}

	@Override
	public int getCellSpacing() {
		// Zero, matching the intercell spacing set to (0, 0) in the constructor.
		return 0;
	}

	@Override
	public boolean isSingleSelectionMode() {
		return false;
	}

	/**
	 * Presents the ListModel as a five-column table in which every cell of a row holds the same
	 * IDProvider. The comparators are built once per adapter and handed out to the row sorter by
	 * column. Any list data event is forwarded as a full structure change rather than a row-level
	 * event.
	 */
	private static final class TableModelAdapter extends AbstractTableModel {
		private static final long serialVersionUID = 0L;
		private final Comparator<?> _nameComparator;
		private final Comparator<?> _filesizeComparator;
		private final Comparator<?> _typeComparator;
		private final Comparator<?> _dateComparator;
		private final Comparator<?> _thumbnameComparator;

		private final ListModel<IDProvider> _listModel;
		private final SpecialistsBroker _specialistsBroker;

		TableModelAdapter(final ListModel<IDProvider> listModel, final SpecialistsBroker specialistsBroker) {
			_listModel = listModel;
			_specialistsBroker = specialistsBroker;
			_filesizeComparator = new MediaSizeComparator(_specialistsBroker);
			_nameComparator = new MediaNameComparator(_specialistsBroker);
			_typeComparator = new MediaTypeComparator(_specialistsBroker);
			_dateComparator = new MediaDateComparator();
			_thumbnameComparator = new MediaThumbNameComparator(_specialistsBroker);

			_listModel.addListDataListener(new ListDataListener() {
				@Override
				public void contentsChanged(final ListDataEvent e) {
					fireTableStructureChanged();
				}

				@Override
				public void intervalAdded(final ListDataEvent e) {
					fireTableStructureChanged();
				}

				@Override
				public void intervalRemoved(final ListDataEvent e) {
					fireTableStructureChanged();
				}
			});
		}

		/**
		 * Returns the comparator for a known column and null for any other index, so the sorter
		 * falls back to its default comparator.
		 */
		private Comparator<?> getComparator(final int column) {
			if (column == COLUMN_NAME) {
				return _nameComparator;
			} else if (column == COLUMN_SIZE) {
				return _filesizeComparator;
			} else if (column == COLUMN_CHANGE_DATE) {
				return _dateComparator;
			} else if (column == COLUMN_TYPE) {
				return _typeComparator;
			} else if (column == COLUMN_THUMB) {
				return _thumbnameComparator;
			} else {
				return null;
			}
		}

		@Override
		public int getRowCount() {
			return _listModel.getSize();
		}

		@Override
		public int getColumnCount() {
			return 5;
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			// Negative rows yield null instead of failing. getDataAt passes negative rows here
			// unconverted.
			if (rowIndex < 0) {
				return null;
			}

			return _listModel.getElementAt(rowIndex);
		}

		@Override
		public String getColumnName(final int columnIndex) {
			// The thumbnail column has an empty header. The other headers are looked up through
			// LocalizationAgent on every call.
			switch (columnIndex) {
			case COLUMN_THUMB:
				return "";
			case COLUMN_NAME:
				return _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.gui.ui.views.MediaView_name");
			case COLUMN_CHANGE_DATE:
				return _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.gui.ui.views.MediaView_dateModified");
			case COLUMN_TYPE:
				return _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.gui.ui.views.MediaView_kind");
			case COLUMN_SIZE:
				return _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE)
						.getMessage("fs-resource.gui.ui.views.MediaView_size");
			default:
				return super.getColumnName(columnIndex);
			}
		}
	}

	private class DoubleClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(final MouseEvent e) {
			// Only left-button clicks with a click count of exactly 2 are handled; a third click
			// in the same sequence counts as 3 and is ignored.
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				if (_doubleClickHandlers != null) {
					final Point location = e.getPoint();
					final int row = rowAtPoint(location);
					// click outside of any row
					if (row < 0) {
						return;
					}
					// The view row is mapped to its model index because sorting reorders rows. The
					// index is checked against both the table's row count and _model, which can
					// differ in size while a model swap is pending.
					final int indexToModel = convertRowIndexToModel(row);
					if (indexToModel < getRowCount() && indexToModel < _model.getSize()) {
						final Object value = _model.getElementAt(indexToModel);
						for (UnaryProcedure<Object> doubleClickHandler : _doubleClickHandlers) {
							doubleClickHandler.invoke(value);
						}
					}
				}
			}
		}
	}

	@Override
	public JToolTip createToolTip() {
		// Create the tool tip for the element of the current rollover cell
		final Enumeration<TableColumn> columns = getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			final TableColumn tableColumn = columns.nextElement();

			final MediaFolderTableRenderer cellRenderer = (MediaFolderTableRenderer) tableColumn.getCellRenderer();
			final Pair<Integer, Integer> cell = cellRenderer.getRolloverCell();
			if (cell != null) {
				final IDProvider element = (IDProvider) getDataAt(cell.getKey(), cell.getValue());
				if (element != null) {
					return createToolTip(element);
				}
			}
		}
		// no rollover detected, let common FsTable handling react
		return super.createToolTip();
	}

	@Override
	public Point getToolTipLocation(final MouseEvent event) {
		// A null location means the default placement, which is passed through unchanged.
		final Point toolTipLocation = super.getToolTipLocation(event);
		if (toolTipLocation == null) {
			return null;
		} else {
			toolTipLocation.y += 45; // 35 is row height plus another 10 pixels
			return toolTipLocation;
		}
	}

	@Override
	public String getToolTipText(final MouseEvent event) {
		return MediaFolderElementToolTip.getToolTipText(this, _context, event);
	}

	private JToolTipWithIcon createToolTip(final IDProvider element) {
		Icon typeIcon;
		if (element instanceof Media) {
			final Media media = (Media) element;
			final MediaFolderSettingsAgent settingsAgent = _context.requireSpecialist(MediaFolderSettingsAgent.TYPE);
			// The icon comes from IconAgent in the preview language, or in the settings language
			// when no preview language is set.
			final ImageIcon icon = _context.requireSpecialist(IconAgent.TYPE).getIcon(media, _previewLanguage == null ? settingsAgent.getLanguage() : _previewLanguage);

			// A picture with an icon gets that icon scaled by IconUtil.scaleIcon. Any other media,
			// or a picture without an icon, gets an extension-based icon in the settings language.
			typeIcon = media.getType() == Media.PICTURE && icon != null ? IconUtil.scaleIcon(icon, 175) : StoreElementIcons.getExtensionBasedIcon(media, settingsAgent.getLanguage(), false);

			if(media.isLanguageDependent()) {
				// Language-dependent media get a language overlay; without any icon, the big
				// overlay thumbnail from IconLibrary is used on its own.
				typeIcon = typeIcon == null ? IconLibrary.thumbnailFileTypeBigLanguageOverlay : StoreElementIcons.getLanguageOverlayIcon((ImageIcon)typeIcon, false);
			}
		} else {
			typeIcon = StoreElementIcons.getIcon(element);
		}
		final JToolTipWithIcon toolTip = new JToolTipWithIcon(typeIcon, this);
		toolTip.setBorder(TOOLTIP_BORDER);
		toolTip.setComponent(this);
		return toolTip;
	}

	@Override
	protected void processMouseEvent(final MouseEvent e) {
		// A plain left press on an unselected cell replaces the selection with that cell before
		// normal processing. A press on a cell that is already selected leaves the current
		// multi-row selection as it is.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown() && !e.isControlDown()) {
			final Point pt = e.getPoint();
			final int row = rowAtPoint(pt);
			final int col = columnAtPoint(pt);
			// select the pressed cell if it is not selected yet
			if ((row >= 0) && (col >= 0) && !super.isCellSelected(row, col)) {
				changeSelection(row, col, false, false);
			}
		}
		super.processMouseEvent(e);
	}

	/**
	 * Provides a human readable size string.
	 *
	 * @param bytes
	 * 		a number of bytes to show as an human readable string
	 *
	 * @return human readable size string
	 */
	static String getHumanReadableSize(final long bytes) {
		// Delegates to the common StringUtil formatter using the DYNAMIC size unit.
		return de.galbevo.firstspirit.common.StringUtil.getHumanReadableSize(bytes, StringUtil.SizeUnit.DYNAMIC, true, 2);
	}

	/**
	 * Sorts with the adapter's element comparators rather than string forms. Clicking a header
	 * cycles that column through ascending, descending and unsorted.
	 */
	private static class MediaListTableRowSorter extends TableRowSorter<TableModelAdapter> {

		MediaListTableRowSorter(final TableModelAdapter model) {
			super(model);
		}

		@Override
		public Comparator<?> getComparator(final int column) {
			// getModel returns the TableModelAdapter, so the comparator comes from the adapter's
			// column mapping.
			final Comparator<?> comparator = getModel().getComparator(column);
			if (comparator != null) {
				return comparator;
			}

			return super.getComparator(column);
		}

		@Override
		protected boolean useToString(final int column) {
			// use real comparators, toString should never be used
			return false;
		}

		@Override
		public void toggleSortOrder(final int column) {
			// Only the primary sort key is checked. For example, clicking Size three times gives
			// ascending, then descending, and then the sort keys are cleared so rows return to
			// model order.
			final List<? extends SortKey> sortKeys = getSortKeys();
			if (!sortKeys.isEmpty()) {
				final SortKey sortKey = sortKeys.get(0);
				if (sortKey.getColumn() == column && sortKey.getSortOrder() == SortOrder.DESCENDING) {
					setSortKeys(null);
					return;
				}
			}
			super.toggleSortOrder(column);
		}
	}

}
