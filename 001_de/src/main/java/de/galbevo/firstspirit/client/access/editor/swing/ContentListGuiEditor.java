/*
 * Shows a form's content list as an editable table of datasets and writes the row order back into
 * the editor value for each language. getEditorComponent builds everything once: a
 * ContentTableModel is loaded with a ModelInformingList, so each add, remove, set or clear on
 * _data fires a row event on that model. The ContentListPanel listens to those events to mark the
 * editor changed and refresh its buttons. In media mode, searching or dropping media creates new
 * entities whose media field points at the chosen media; otherwise existing records are picked
 * through an operation. EditPanel shows one dataset in a form view inside a dialog, and the
 * panel's goto methods move it between rows.
 */
package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.JTableSelectionListener;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ContentListEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.MediumEditorValue;
import de.galbevo.firstspirit.access.editor.ReferenceEditorValue;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.BrokenReferenceException;
import de.galbevo.firstspirit.access.editor.value.EmptyNotAllowedException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomMediaModeInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomProjectProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DragEventListener;
import de.galbevo.firstspirit.client.datatransfer.DragInfo;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.StoreElementDragHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.dialog.search.SearchDialog;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.firstspirit.client.gui.SwingFormView;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.NavigationSupport;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.NavigationXmlToolbar;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.EnhancedJTable;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.ProjectDisplayFilterImpl;
import de.galbevo.firstspirit.store.access.ReferenceTypeSelectionFilter;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectContentOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.ContentTableModel;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContextImpl;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderableValue;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.RenderableValueRenderer;
import de.galbevo.or.EntityList;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Content-List-Editor
 */
public class ContentListGuiEditor extends AbstractValueGuiEditor {
	/**
	 * Narrows the base editor value to the content list value; the cast throws ClassCastException
	 * if the base holds any other value type.
	 */
	protected ContentListEditorValue getEditorValue() {
		return (ContentListEditorValue) super.getEditorValue();
	}

	/**
	 * Resource keys for the tooltip of the edit/show button; updateEditData picks EDIT_TOOLTIP
	 * when editing is allowed and the editor is locked, otherwise SHOW_TOOLTIP.
	 */
	static final String EDIT_TOOLTIP = "de.galbevo.firstspirit.client.views.ContentView.SectionContent.editSection";
	static final String SHOW_TOOLTIP = "fs-resource.global_Show";
	/**
	 * Framed editor component; null until getEditorComponent first runs, and save, adopt and
	 * setLock skip their table work while it is null.
	 */
	private JComponent _component;
	/**
	 * Set by addRowAt when it is handed a null entity and drops it, so hasChanged reports a change
	 * even though no row changed; save clears it again.
	 */
	public boolean _nullValuesRemoved;
	private ContentListPanel _contentList;
	/**
	 * Selection filter handed to the media search dialog; getSelectionFilter builds it and stores
	 * it here.
	 */
	private StoreElementFilter _selectionFilter;
	/**
	 * Rows of the table in display order; a ModelInformingList created in getEditorComponent and
	 * shared with the table model.
	 */
	private List<Dataset> _data;

	/**
	 * Replaces the language's entity list with the entities of the current rows, in table order,
	 * then clears the change state. With an index attribute and rows A, B, C, the entities get the
	 * values 0, 1 and 2 before being added. Nothing happens while the component has not been
	 * built.
	 */
	@Override
	protected void save(final Language language) throws InvalidValueException {
		if (_component != null) {
			List<Entity> persistentObjects =
					getEditorValue().get(language);

			final int rowCount = _data.size();

			// The list is emptied before refilling, so rows removed in the table also disappear
			// from the value.
			persistentObjects.clear();

			final String indexAttribute = getEditorValue().getForm().getIndexAttribute();
			for (int iRow = 0; iRow < rowCount; iRow++) {

				Entity valueAt = _data.get(iRow).getEntity();
				// Without an index attribute the order is carried only by the position in the
				// entity list.
				if (indexAttribute != null) {
					valueAt.setValue(indexAttribute, iRow);
				}
				persistentObjects.add(valueAt);
			}

			resetChanged();
			_nullValuesRemoved = false;
		}
	}

	/**
	 * Rebuilds the rows from the entities stored for the given language; nothing happens before
	 * the component exists.
	 */
	@Override
	protected void adopt(final Language from) {
		if (_component != null) {

			_data.clear();

			final List<Entity> persistentObjects =
					getEditorValue().get(from);

			// removeAllRows clears _data again and calls setChanged(true), so adopting a language
			// always marks the editor changed.
			getContentList().removeAllRows();

			// addRow skips null entities (setting _nullValuesRemoved) and entities whose dataset
			// is already listed, so the table can end up shorter than the stored list.
			for (Entity object : persistentObjects) {
				getContentList().addRow(object);
			}
		}
	}

	@Override
	public void setLock(final boolean lock) {
		// Before the panel exists only the base lock is stored; getEditorComponent later hands
		// isLocked() to the new panel.
		super.setLock(lock);

		if (_component != null) {
			getContentList().setLock(lock);
		}
	}

	@Override
	public boolean hasChanged() {
		// A dropped null entity counts as a change even when the base flag is clear.
		return _nullValuesRemoved || super.hasChanged();
	}

	/**
	 * Forces the lazy build so the panel exists; the build itself throws IllegalArgumentException
	 * when the table template is missing.
	 */
	protected ContentListPanel getContentList() {
		if (_contentList == null) {
			getEditorComponent();
		}
		return _contentList;
	}

	/**
	 * Builds the table, model, panel and frame once and caches the frame in _component. Throws
	 * IllegalArgumentException, after logging a warning, when the referenced table template cannot
	 * be found.
	 */
	@Override
	public JComponent getEditorComponent() {
		if (_component == null) {
			final GomContentList form = getEditorValue().getForm();
			final TableTemplate tableTemplate = getEditorValue().getTableTemplate();

			if (tableTemplate == null) {
				final String message = "Referenced table '" + form.getTable() + "' could not be found!";
				Logging.logWarning(message, ContentListGuiEditor.class);
				throw new IllegalArgumentException(message);
			}

			final ViewContext viewContext = ViewContextImpl.from(getBroker());
			final ContentTableModel tableModel = new ContentTableModel(viewContext,
					tableTemplate, false, getLanguage());
			// The list wraps the model before load, so the model reads rows from the same list the
			// panel later edits and is told of each change.
			_data = new ModelInformingList<Dataset>(tableModel);
			tableModel.load(_data);

			final FsTable contentTable = FsTable.create(tableModel, false);

			// Multiplied with template row height value
			final int defaultRowHeight = contentTable.getFontMetrics(contentTable.getFont()).getHeight() + 1;
			// Template row heights below 1 are raised to 1, so a row never gets less than one text
			// line.
			int templateRowHeight = Math.max(tableTemplate.getRowHeight(), 1);
			contentTable.setRowHeight(templateRowHeight * defaultRowHeight);

			contentTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			contentTable.getTableHeader().setReorderingAllowed(true);
			RenderContextImpl _renderContext =
					new RenderContextImpl(viewContext, getLanguage(), false, contentTable.getRowHeight());
			contentTable.setDefaultRenderer(RenderableValue.class, new RenderableValueRenderer(_renderContext));
			GuiUtil.setStoreType(Store.Type.CONTENTSTORE, contentTable);
			// The model sets up the table's columns only after the renderer for RenderableValue
			// cells is installed.
			tableModel.setUp(contentTable.getColumnModel());

			// maxEntries(0) passes 0 when no limit is set, and isAddPossible treats 0 as
			// unlimited.
			_contentList = new ContentListPanel(contentTable, tableTemplate, form.allowsNew(), form.allowsEdit(),
					form.maxEntries(0), form.query());
			_contentList.setLock(isLocked());
			_contentList.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
			// Width is the form width capped at the preferred editor width; height is 60 pixels
			// plus 17 per visible row, so the default of 10 rows gives 230 pixels.
			_contentList.setPreferredSize(new Dimension(
					form.width() < GuiUtil.getPreferredEditorWidth() ? form.width() : GuiUtil.getPreferredEditorWidth(),
					60 + 17 * form.rows(10)));

			final String tooltip = getTooltip();
			if (tooltip != null) {
				_contentList.setToolTipText(tooltip);
			}

			// Registers the panel as the default focus target of the editor context.
			getContext().registerForFocus("EditorFocusDefault", _contentList);
			_component = getFrame(_contentList, GuiUtil.getPreferredEditorWidth(), true);

			undo();
		}
		return _component;
	}

	/**
	 * Requires the panel to have been built, because _contentList is used without a null check.
	 */
	protected void focusRequested() {
		_contentList.requestFocusInWindow();
	}

	/**
	 * Throws EmptyNotAllowedException when the form forbids an empty list and no rows exist, and
	 * BrokenReferenceException for the first row whose entity no longer exists, naming that
	 * entity's first key value. Does nothing before the component is built.
	 */
	public void validate() throws InvalidValueException {
		if (_data != null) {
			GomContentList form = getEditorValue().getForm();
			if (form != null) {
				if (!form.allowsEmpty() && _data.isEmpty()) {
					throw new EmptyNotAllowedException(getEditorValue());
				}
			}
			for (Dataset dataset : _data) {
				if (Entity.PersistentState.NOT_EXISTS.equals(dataset.getEntity().getState())) {
					throw new BrokenReferenceException(getEditorValue(), String.valueOf(dataset.getEntity().getKeyValue().getValue(0)));
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setChanged(final boolean changed) {
		// Keeps the toolbar enablement in step with every change of the change flag.
		super.setChanged(changed);
		if (_contentList != null) {
			_contentList.updateButtonStates();
		}
	}

	/**
	 * Toolbar plus table for the content list; it handles the buttons, keyboard removal, drag and
	 * drop of media and row navigation for the edit dialog. All row changes go through _data,
	 * whose model events feed the listeners registered in the constructor.
	 */
	public class ContentListPanel extends JPanel implements TransferDataHandler, TransferDataProvider<IDProvider>, DragEventListener, NavigationSupport {
		final FsTable _contentTable;
		final TableTemplate _tableTemplate;
		final JButton _addButton;
		final JButton _newButton;
		final JButton _editDataButton;
		private final JButton _moveDownButton;
		private final JButton _removeButton;
		private final JButton _moveUpButton;
		/**
		 * Jump button; its icon points to the media store in media mode and to the dataset
		 * otherwise.
		 */
		final StoreHoverButton _gotoButton;
		final boolean _allowEdit;
		private final boolean _allowNew;
		private final int _maxEntries;
		private final Select _select;
		private final JPanel _toolbarPanel;
		/**
		 * True when the form defines a media mode; then the add button opens a media search and
		 * drops of media are consumed.
		 */
		boolean _mediaModeEnabled;
		/**
		 * Bounds of the last closed new or edit dialog, reused so the next dialog opens at the
		 * same place and size.
		 */
		private Rectangle _editDialogBounds;
		/**
		 * Component a drag started from, set at drag start and cleared at drop end;
		 * consumeTransfer uses it to tell a drag inside a table from a drop coming from outside.
		 */
		private Component _dragSourceComponent;
		/**
		 * Edit panel of the most recently opened edit dialog; gotoRow and setButtonState use it
		 * without a null check, so navigation requires that dialog to have been opened.
		 */
		private EditPanel _contentGuiXmlPanel;
		/**
		 * Media type flags derived in the constructor from the media editor of the table template;
		 * they decide which media may become rows.
		 */
		private boolean _allowFiles;
		private boolean _allowPictures;
		private boolean _allowFolders;
		private boolean _wasDropMoveAction;
		/**
		 * Created on first use by getProjectsHelper and then cached.
		 */
		private GuiProjectsHelper _projectsHelper;

		/**
		 * Content-List for the ContentListGuiEditor
		 * Provides the GUI and reacts to all Events that can happen within it.
		 *
		 * @param table         The FSTable that is the base for the content list
		 * @param tableTemplate The template for the table
		 * @param allowNew      Is the user allowd to create new records?
		 * @param allowEdit     Is the user allowd to edit existing records?
		 * @param maxEntries    maximum number of entries that can be created
		 * @param select        the select query
		 */
		public ContentListPanel(final FsTable table, final TableTemplate tableTemplate, final boolean allowNew,
								final boolean allowEdit, final int maxEntries, final Select select) {
			_contentTable = table;
			final GomContentList gomForm = getEditorValue().getForm();
			final GomMediaModeInfos mediaMode = gomForm.getMediaMode();
			_mediaModeEnabled = mediaMode != null;
			_allowEdit = allowEdit;
			_allowNew = allowNew;
			// The flags stay false when there is no media mode or the media editor cannot be
			// found.
			if (mediaMode != null) {
				GomFormElement form = tableTemplate.getGomProvider().findEditor(mediaMode.getMediaEditor());
				if (form != null) {
					// isAssignableFrom is true when the named class equals the form's class or
					// extends it, so a file editor allows files and a picture editor allows
					// pictures, while a reference editor allows both before its filter is checked.
					_allowFiles = form.getClass().isAssignableFrom(GomFile.class) ||
							form.getClass().isAssignableFrom(GomReference.class);
					_allowPictures = form.getClass().isAssignableFrom(GomPicture.class) ||
							form.getClass().isAssignableFrom(GomReference.class);
					if (form.getClass().isAssignableFrom(GomReference.class)) {
						final GomReference gomReference = (GomReference) form;
						final GomFilterList filter = gomReference.getFilter();
						// A reference editor with an empty filter accepts both kinds; otherwise
						// each kind needs its own filter entry.
						if (filter.isEmpty()) {
							_allowPictures = true;
							_allowFiles = true;
						} else {
							_allowPictures = filter.allows(GomFilterEntry.FilterType.PICTURE);
							_allowFiles = filter.allows(GomFilterEntry.FilterType.FILE);
						}
					}
					_allowFolders = gomForm.getMediaMode().getAllowFolders() == YesNo.YES;
				}
			}
			// selectRowAt checks the row count, so this does nothing while the list is still
			// empty.
			selectFirstRow();
			_contentTable.getModel().addTableModelListener(new TableModelListener() {
				public void tableChanged(final TableModelEvent e) {
					// Type 0 is TableModelEvent.UPDATE, so only inserted and deleted rows mark the
					// editor changed; a set on _data fires only an update event.
					if (0 != e.getType()) {
						setChanged(true);
						updateButtonStates();
					}
				}
			});
			_contentTable.getSelectionModel().addListSelectionListener(new JTableSelectionListener(_contentTable) {
				public void rowSelectionChanged(final ListSelectionEvent event) {
					updateButtonStates();
				}

				public void columnSelectionChanged(final ListSelectionEvent event) {
				}
			});
			_tableTemplate = tableTemplate;
			_maxEntries = maxEntries;
			_select = select;
			setLayout(new BorderLayout());
			_toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			// Add button: both overrides ignore the requested state and require the lock plus room
			// for another row, so a call such as setEnabled(true) still leaves it disabled when
			// the list is full.
			_addButton = new StoreHoverButton(getStoreType(), IconLibrary.CST_new_copy_normal) {
				public void setEnabled(final boolean v) {
					super.setEnabled(isLocked() && isAddPossible());
				}

				public boolean isEnabled() {
					return super.isEnabled() && isAddPossible();
				}

				@Override
				public void fireActionPerformed(final ActionEvent e) {
					final GomContentList gomContentList = getEditorValue().getForm();
					GomMediaModeInfos mediaModeInfos = gomContentList.getMediaMode();
					if (mediaModeInfos != null) {
						final GomFormElement form = _tableTemplate.getGomProvider().findEditor(gomContentList.getMediaMode().getMediaEditor());
						// A null maximum means no limit.
						final PositiveInteger maximumEntries = gomContentList.getMaxEntries();
						// Multi-selection search restricted to the media store, using the
						// project-aware selection and display filters built below.
						final SearchDialog.Builder builder = SearchDialog.getBuilder()
								.title(getHost().getResourceBundle().getString("fs-resource.fs.client.dialog.search.SearchDialog_MediaSelection"))
								.host(getHost()).multiSelect(true)
								.ownerWindow(GuiUtil.getActiveWindow(getContext().getBroker().
										requireSpecialist(UIAgent.TYPE).getApplicationWindow())).release(false)
								.storeTypes(Arrays.asList(Store.Type.MEDIASTORE)).selectionFilter(getSelectionFilter(form))
								.displayFilter(getDisplayFilter(form));
						// With a projects helper the dialog can search the allowed remote projects
						// as well; without one only a debug message is logged.
						GuiProjectsHelper helper = getProjectsHelper(form);
						if (helper != null) {
							helper.injectProjects(builder);
						} else {
							String name = form != null ? form.getName().toString() : "";
							Logging.logDebug("No project definitions found for '" + name + "'.", ContentListGuiEditor.class);
						}
						SearchDialog searchDialog = builder.build();

						// The result is true when the user confirmed a selection.
						if (searchDialog.getResult()) {
							final List<IDProvider> selectedElements = searchDialog.getSelectedElements();
							final ContentTableModel contentModel = ContentListPanel.this.getModel();
							// Counts every Media directly selected and every Media child of a
							// selected folder, without the picture or file checks applied when
							// rows are added.
							final int totalSelectedMedia = getSelectedMediaCount(selectedElements);
							// The info dialog only warns; the loop below still adds rows until the
							// limit is reached. With a limit of 5, 3 rows and 4 media selected,
							// the dialog shows and 2 rows are added.
							if (maximumEntries != null && (contentModel.getRowCount() + totalSelectedMedia > maximumEntries.intValue())) {
								CMSDialog.showInfoDialog(getHost().getResourceBundle().
										getString("fs-resource.fs.client.access.editor.swing.ContentListGuiEditor.maxEntriesExceeded",
												new String[] {String.valueOf(maximumEntries.intValue()), String.valueOf(totalSelectedMedia)
										}));
							}
							int selectedRow = _contentTable.getSelectedRow();
							// insertAt advances by the rows actually added, so the first element lands
							// after the selected row, or at index 0 when nothing is selected.
							int insertAt = selectedRow + 1;
							for (IDProvider element : selectedElements) {
								// Stops the whole selection once the list holds the maximum number
								// of rows.
								if (maximumEntries != null && (contentModel.getRowCount() + 1 > maximumEntries.intValue())) {
									break;
								}
								// addMediaBasedEntityAt returns 1 when a row was inserted and 0
								// when it was skipped.
								if (element instanceof Media) {
									insertAt += addMediaBasedEntityAt((Media) element, insertAt);
								} else if (element instanceof MediaFolder) {
									// Only Media children of the folder are considered, filtered
									// below by the allowed media types.
									final Listable<Media> children = element.getChildren(Media.class, true);
									for (final Media media : children) {
										// insertAt advances only for folder children actually
										// added, so the target index stays within the list.
										// media type 1 is a picture, 0 a file
										if ((_allowPictures && media.getType() == Media.PICTURE) ||
												(_allowFiles && media.getType() == Media.FILE)) {
											if (maximumEntries != null && (contentModel.getRowCount() + 1 > maximumEntries.intValue())) {
												// Leaves only the folder loop; the check at the top
												// of the outer loop then stops the rest.
												break;
											}
											insertAt += addMediaBasedEntityAt(media, insertAt);
										}
									}
								}
							}
							// The entities created for the new rows belong to this session, and it
							// is committed once for the whole batch.
							_tableTemplate.getSchema().getSession(false).commit();
						}
					} else {
						// execute SelectContentOperation
						final OperationAgent operationAgent =
								getContext().getBroker().requireSpecialist(OperationAgent.TYPE);
						final SelectContentOperation operation =
								operationAgent.getOperation(SelectContentOperation.TYPE);
						if (operation != null) {
							operation.setTemplate(_tableTemplate);
							final List<Entity> result = operation.perform();
							// addRows stops at the limit and skips datasets already listed.
							addRows(result);
						} else {
							throw new IllegalStateException("SelectContentOperation not available");
						}
					}
					// Refreshes the buttons after either branch, since rows may have been added.
					updateButtonStates();
				}
			};
			_addButton.setToolTipText(getHost().getResourceBundle().getString("global_add"));
			_addButton.setEnabled(isLocked());
			_toolbarPanel.add(_addButton);
			if (_allowNew) {
				// Creates a fresh entity in the template's session, shows it in an editable form
				// dialog, then stores the form data and appends the entity as a row once the
				// dialog returns. The button exists only when the form allows new records.
				_newButton = new StoreHoverButton(getStoreType(), IconLibrary.NEW) {
					public void setEnabled(final boolean v) {
						super.setEnabled(isLocked() && isAddPossible());
					}

					public boolean isEnabled() {
						return super.isEnabled() && isAddPossible();
					}

					@Override
					public void fireActionPerformed(final ActionEvent e) {
						final Window window = CMSDialog.getWindowForComponent(ContentListPanel.this);
						final SelfDisposingDialog dlg = SelfDisposingDialog.create(window, true);
						dlg.setTitle(_tableTemplate.getDisplayName(getLanguage()));
						final Entity entity = new MockEntity(_tableTemplate.getSchema().getSession(false), _tableTemplate.getEntityType());
						Dataset dataset = _tableTemplate.getDataset(entity);
						SwingFormView swingFormView = SwingFormView.Builder
								.on(getContext().getBroker(), _tableTemplate.getGomProvider(), getLanguage(), Store.Type.CONTENTSTORE)
								.element(dataset).toView();
						swingFormView.load(dataset.getFormData());
						swingFormView.setEditable(true);
						dlg.getContentPane().add(swingFormView.getComponent());
						dlg.pack();
						// 650 by 600 is the size of the first dialog; later dialogs reuse the
						// bounds remembered from the last one.
						dlg.setSize(650, 600);
						dlg.setLocationRelativeTo(window);
						if (_editDialogBounds != null) {
							dlg.setBounds(_editDialogBounds);
						}
						dlg.setVisible(true);
						// Bounds are read after setVisible returns, so the next new or edit dialog
						// reopens where this one was closed.
						_editDialogBounds = dlg.getBounds();
						dlg.dispose();
						final FormData formData = dataset.getFormData();
						// The view's content is written into the dataset before the row is added.
						swingFormView.store(formData);
						dataset.setFormData(formData);
						addRow(dataset.getEntity());
						_contentTable.validate();
					}
				};
				_newButton.setToolTipText(getHost().getResourceBundle().getString("global_new"));
				_toolbarPanel.add(_newButton);
			} else {
				_newButton = null;
			}
			// Removes all selected rows while the editor is locked. The datasets are collected
			// before any removal and then removed by object, so removing an earlier row cannot
			// shift the index of a later one.
			final AbstractAction deleteEntryAction = new AbstractAction() {
				public void actionPerformed(final ActionEvent event) {
					if (isLocked()) {
						final int[] idxs = _contentTable.getSelectedRows();
						Arrays.sort(idxs);
						final Dataset[] po = new Dataset[idxs.length];
						for (int i = 0; i < idxs.length; i++) {
							final int idx = idxs[i];
							po[i] = _data.get(idx);
						}
						if (po.length > 0) {
							removeRows(po);
							// The overridden setEnabled still checks isAddPossible, so these calls
							// only re-enable the buttons when there is room.
							_addButton.setEnabled(true);
							if (_newButton != null) {
								_newButton.setEnabled(true);
							}
							final ListSelectionModel selectionModel = _contentTable.getSelectionModel();
							selectionModel.clearSelection();
							// Reselects the row now at the first removed index, or the last row if
							// that index is past the end. With 5 rows and rows 3 and 4 removed, 3
							// rows remain and row min(3, 2) = 2 is selected; with no rows left the
							// result is -1 and nothing is selected.
							final int row = Math.min(idxs[0], _contentTable.getRowCount() - 1);
							if (row > -1) {
								selectionModel.addSelectionInterval(row, row);
								_contentTable.scrollRectToVisible(_contentTable.getCellRect(row, 0, true));
							}
						}
						updateButtonStates();
					}
				}
			};

			_removeButton = new StoreHoverButton(deleteEntryAction, getStoreType(),
				IconLibrary.TRASH);
			_removeButton.setToolTipText(getHost().getResourceBundle().getString(
				"de.galbevo.firstspirit.client.views.ContentView.SectionContent.deleteSection"));
			_toolbarPanel.add(_removeButton);

			// Delete and Backspace run the same action as the remove button while the table has
			// focus.
			_contentTable.registerKeyboardAction(deleteEntryAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
				JComponent.WHEN_FOCUSED);
			_contentTable.registerKeyboardAction(deleteEntryAction, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
				JComponent.WHEN_FOCUSED);

			// Moves a contiguous selection up by one. updateButtonStates enables this only when
			// the selection is contiguous and starts below row 0.
			_moveUpButton = new StoreHoverButton(getStoreType(), IconLibrary.UP) {
				protected void fireActionPerformed(final ActionEvent event) {
					final int[] selectedRows = _contentTable.getSelectedRows();
					Arrays.sort(selectedRows);

					// der vorherige Eintrag wird Ans Ende der Liste verschoben!
					final Dataset removed = _data.remove(selectedRows[0] - 1);
					final int lastSelectedRow = selectedRows[selectedRows.length - 1];
					_data.add(lastSelectedRow, removed);

					// scroll selected rects
					_contentTable.scrollRectToVisible(_contentTable.getCellRect(Math.max(0, selectedRows[0] - 2), 0, true));
				}
			};
			_moveUpButton.setToolTipText(getHost().getResourceBundle().getString(
				"de.galbevo.firstspirit.client.views.ContentView.SectionContent.moveSectionUp"));
			_toolbarPanel.add(_moveUpButton);

			//noinspection synthetic-access
			_moveDownButton = new StoreHoverButton(getStoreType(), IconLibrary.DOWN) {
				// Moves a contiguous selection down by one. updateButtonStates enables this only
				// when the selection is contiguous and ends before the last row.
				protected void fireActionPerformed(final ActionEvent event) {
					final int[] selectedRows = _contentTable.getSelectedRows();
					Arrays.sort(selectedRows);

					// der folgende Eintrag wird an den Anfang verschoben!
					final int lastSelectedRow = selectedRows[selectedRows.length - 1];
					// Rows A B C D with A and B selected: C is removed, giving A B D, and inserted
					// at 0, giving C A B D.
					final Dataset removed = _data.remove(lastSelectedRow + 1);
					_data.add(selectedRows[0], removed);

					// adjust selected rows
					final ListSelectionModel selectionModel = _contentTable.getSelectionModel();
					selectionModel.clearSelection();
					// The selection is set again explicitly so that it follows the moved block,
					// here rows 1 to 2.
					selectionModel.addSelectionInterval(selectedRows[0] + 1, lastSelectedRow + 1);

					// scroll selected rects
					_contentTable.scrollRectToVisible(_contentTable.getCellRect(
						Math.min(_data.size() - 1, lastSelectedRow + 2), 0, true));
				}
			};
			_moveDownButton.setToolTipText(getHost().getResourceBundle().getString(
				"de.galbevo.firstspirit.client.views.ContentView.SectionContent.moveSectionDown"));
			_toolbarPanel.add(_moveDownButton);

			final Icon gotoIcon;
			if (isMediaModeEnabled()) {
				gotoIcon = IconLibrary.goToMediaStore;
			} else {
				gotoIcon = IconLibrary.goToDataSet;
			}
			//noinspection synthetic-access
			_gotoButton = new StoreHoverButton(getStoreType(), gotoIcon);
			// Lets a middle click trigger the jump button as well.
			_gotoButton.installMiddleMouseClick();
			_gotoButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					gotoReferenceSource(e);
				}
			});
			//noinspection HardCodedStringLiteral
			_gotoButton.setToolTipText(getHost().getResourceBundle().getString(
					"de.galbevo.firstspirit.client.access.editor.swing.ContentListGuiEditor.jumpToDataSource",
					""));
			_toolbarPanel.add(_gotoButton);

			// Opens the selected record in a dialog, editable only while the editor is locked and
			// editing is allowed. The dialog ignores the close button's default handling and saves
			// and unlocks in its own closing handler.
			_editDataButton = new StoreHoverButton(getStoreType(), IconLibrary.CST_viewpreviewpage_normal) {
				protected void fireActionPerformed(final ActionEvent event) {
					final Entity entity = getSelectedEntity();

					if (entity == null) {
						// No Entity is selected, this should't happen.
						return;
					}

					// The session is rolled back and the entity refreshed so the dialog shows the
					// stored state; entities already known as deleted are not refreshed.
					if (entity.getState() != Entity.PersistentState.NOT_EXISTS) {
						_tableTemplate.getSchema().getSession().rollback();
						entity.refresh();
					}

					final Window window = CMSDialog.getWindowForComponent(ContentListPanel.this);
					// After the refresh a deleted record shows an error dialog instead of opening
					// an edit panel.
					if (entity.getState() == Entity.PersistentState.NOT_EXISTS) {
						CMSDialog.showErrorDialog(window, getHost().getResourceBundle()
								.getString("firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.recordDeleted"));
						return;
					}
					// A new edit panel is created for each opening, and it replaces the one used
					// by the navigation methods.
					_contentGuiXmlPanel = crateEditPanel();
					// setEditable tries to take the dataset lock; a LockException or
					// ElementDeletedException is handed to the host, and the form stays read-only.
					_contentGuiXmlPanel.setEditable(isLocked() && _allowEdit);
					final SelfDisposingDialog dlg = SelfDisposingDialog.create(window, true);
					dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					dlg.setTitle(_tableTemplate.getDisplayName(getLanguage()));
					//noinspection NestedAnonymousClass
					dlg.addWindowListener(new WindowAdapter() {
						public void windowClosing(final WindowEvent e) {
							// Saving and releasing the lock happen only if the dataset lock was
							// obtained.
							if (_contentGuiXmlPanel.isEditable()) {
								_contentGuiXmlPanel.save();
								_contentGuiXmlPanel.setEditable(false);
							}
							dlg.dispose();
						}
					});
					final Container contentPane = dlg.getContentPane();
					contentPane.add(_contentGuiXmlPanel);
					// Needs _contentGuiXmlPanel to be assigned first, because it sets the panel's
					// navigation buttons.
					setButtonState();
					dlg.pack();
					dlg.setSize(650, 600);
					dlg.setLocationRelativeTo(window);
					if (_editDialogBounds != null) {
						dlg.setBounds(_editDialogBounds);
					}
					dlg.setVisible(true);
					_editDialogBounds = dlg.getBounds();
				}
			};
			_editDataButton.setToolTipText(getHost().getResourceBundle().getString(SHOW_TOOLTIP));
			_toolbarPanel.add(_editDataButton);

			_contentTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent e) {
					// A double click acts like the edit/show button.
					if (e.getClickCount() == 2) {
						_editDataButton.doClick();
					}
				}
			});
			_contentTable.getModel().addTableModelListener(
					new TableModelListener() {
						public void tableChanged(final TableModelEvent e) {
							// On any model change the add and new buttons are recomputed; their
							// overrides turn this into the lock plus the room check.
							_addButton.setEnabled(isLocked());
							if (_newButton != null) {
								_newButton.setEnabled(isLocked());
							}
						}
					});

			_toolbarPanel.setOpaque(false);
			this.add(_toolbarPanel, BorderLayout.NORTH);
			this.add(new JScrollPane(table), BorderLayout.CENTER);
			this.setOpaque(false);

			updateButtonStates();
			// The drag handler reports only drag start and drop end, which feed
			// _dragSourceComponent.
			StoreElementDragHandler<IDProvider> dragHandler = IDProviderDndHelper
					.createDragHandler(_contentTable, this);
			dragHandler.setDragEventListener(this,
					EnumSet.of(NotifyType.dragStart, NotifyType.dragDropEnd));
			// Drops onto the table are accepted only when the editor is modifiable.
			if (isModifiable()) {
				IDProviderDndHelper.createDropHandler(_contentTable, this);
			}
		}

		/**
		 * Returns the entity of the first selected row, or null when nothing is selected or the
		 * model has no dataset for that row.
		 */
		private Entity getSelectedEntity() {
			final int selectedRow = _contentTable.getSelectedRow();
			Dataset dataset;
			if (selectedRow >= 0) {
				// column -1 delivers the dataset of the row
				dataset = (Dataset) _contentTable.getModel().getValueAt(selectedRow, -1);
				if (dataset != null) {
					return dataset.getEntity();
				}
			}
			return null;
		}

		/**
		 * Creates the helper on the first call where pictures or files are allowed and the form
		 * provides project constraints; otherwise it stays null and creation is tried again on the
		 * next call. Only remote project configurations that use remote media are passed to it.
		 * Later calls return the cached helper whatever form they pass.
		 */
		GuiProjectsHelper getProjectsHelper(final GomFormElement form) {
			if (_projectsHelper == null) {
				Filter<RemoteProjectConfiguration> remoteCondition = new Filter<RemoteProjectConfiguration>() {
					public boolean accept(final RemoteProjectConfiguration configuration) {
						return configuration.useRemoteMedia();
					}
				};
				if ((_allowPictures || _allowFiles) && form instanceof GomProjectProvider) {
					_projectsHelper = new GuiProjectsHelper(getHost(), ((GomProjectProvider)form).projectConstraints(),
						remoteCondition);
				}
			}
			return _projectsHelper;
		}

		/**
		 * With a projects helper, elements are limited to the media store of the current project
		 * and the helper's projects; without one every element is shown.
		 */
		StoreElementFilter getDisplayFilter(GomFormElement form) {
			GuiProjectsHelper helper = getProjectsHelper(form);
			if (helper != null) {
				return new ProjectDisplayFilterImpl(getHost().getProject(), helper.getProjects(),
						EnumSet.of(Store.Type.MEDIASTORE));
			}
			return StoreElementFilter.ACCEPT_ALL;
		}

		/**
		 * With a projects helper and no stored filter yet, builds a type filter from the file,
		 * picture and folder flags over the helper's projects. When a select query is set, the
		 * query runs on each call and its result further restricts datasets to the query's
		 * entities, while other element types pass that part. The result is stored and returned.
		 */
		public StoreElementFilter getSelectionFilter(final GomFormElement form) {
			GuiProjectsHelper helper = getProjectsHelper(form);
			if (helper != null && ContentListGuiEditor.this._selectionFilter == null) {
				GomFilterList list = new GomFilterList();
				if (_allowFiles) {
					list.allow(GomFilterEntry.FilterType.FILE);
				}
				if (_allowPictures) {
					list.allow(GomFilterEntry.FilterType.PICTURE);
				}
				if (_allowFolders) {
					list.allow(GomFilterEntry.FilterType.MEDIAFOLDER);
				}
				ContentListGuiEditor.this._selectionFilter = new ReferenceTypeSelectionFilter(list, helper.getProjects(), getHost().getProject());
			}
			if (_select != null) {
				final EntityList entityList =
						_tableTemplate.getSchema().getSession(false).executeQuery(_select);
				final Filter<StoreElement> entityFilter = new Filter<StoreElement>() {
					public boolean accept(final StoreElement element) {
						if (element instanceof Dataset) {
							return entityList.contains(((Dataset) element).getEntity());
						}

						return true;
					}
				};
				// Both parts must accept, so the query condition narrows whatever filter was
				// stored before.
				ContentListGuiEditor.this._selectionFilter = StoreElementFilter.create(Filter.Util.and(new Filter[] {entityFilter,
						(Filter) ContentListGuiEditor.this._selectionFilter}));
			}
			return ContentListGuiEditor.this._selectionFilter;
		}

		/**
		 * The navigation methods back the toolbar of the edit dialog; they do not clamp their
		 * target, so they rely on setButtonState disabling the buttons at either end.
		 */
		public void gotoFirstRow() {
			gotoRow(0);
		}

		public void gotoNextRow() {
			gotoRow(_contentTable.getSelectedRow() + 1);
		}

		public void gotoPreviousRow() {
			gotoRow(_contentTable.getSelectedRow() - 1);
		}

		public void gotoLastRow() {
			gotoRow(_contentTable.getRowCount() - 1);
		}

		/**
		 * Before switching rows it saves the open record and releases its lock, then selects the
		 * new row, loads its dataset and locks it again when editing is allowed. Calls that target
		 * the already selected row do nothing.
		 */
		private void gotoRow(final int rowToSelect) {
			final int selectedRow = _contentTable.getSelectedRow();
			if (selectedRow != rowToSelect) {
				if (_contentGuiXmlPanel.isEditable()) {
					_contentGuiXmlPanel.save();
					_contentGuiXmlPanel.setEditable(false);
				}
				_contentTable.selectRows(new int[] { rowToSelect });
				final Rectangle cellRect = _contentTable.getCellRect(rowToSelect, 0, true);
				if (cellRect != null) {
					_contentTable.scrollRectToVisible(cellRect);
				}

				_contentGuiXmlPanel.setDataset(_tableTemplate.getDataset(getSelectedEntity()));
				if (_allowEdit && isLocked()) {
					_contentGuiXmlPanel.setEditable(true);
				}
				setButtonState();
			}
		}

		/**
		 * Builds a bit mask of navigation buttons to keep enabled; EditPanel disables every bit
		 * not set. With 3 rows, row 0 selected gives 0x600 and row 2 selected gives 0x180; with a
		 * single row the mask is 0, so all of them are disabled.
		 */
		private void setButtonState() {
			final int selectedRow = _contentTable.getSelectedRow();
			int buttonState = 0;

			// rows above the selection: enable backward navigation
			if (selectedRow > 0) {
				buttonState |= 0x80;
				buttonState |= 0x100;
			}
			// rows below the selection: enable forward navigation
			if (selectedRow < _contentTable.getRowCount() - 1) {
				buttonState |= 0x400;
				buttonState |= 0x200;
			}

			_contentGuiXmlPanel.setButtonState(buttonState);
		}

		/**
		 * Wraps the selected entity in a dataset of this table template; this panel is passed as
		 * the navigation target.
		 */
		private EditPanel crateEditPanel() {
			final Dataset dataset = _tableTemplate.getDataset(getSelectedEntity());
			return new EditPanel(dataset, this);
		}

		/**
		 * Recomputes all button states from the selection, the lock and the row limit.
		 */
		public void updateButtonStates() {
			_gotoButton.setEnabled(_contentTable.getSelectedRowCount() > 0);
			_editDataButton.setEnabled(_contentTable.getSelectedRowCount() > 0);

			// setting the state for the add button
			_addButton.setEnabled(isLocked() && isAddPossible());
			// ensure everything is selected for Moving!
			boolean movePossible = false;
			int[] selectedRows = null;

			if (isLocked()) {
				selectedRows = _contentTable.getSelectedRows();
				if (selectedRows.length > 0) {
					movePossible = true;

					Arrays.sort(selectedRows);
					for (int i = 1; i < selectedRows.length; i++) {
						if (selectedRows[i - 1] + 1 != selectedRows[i]) {
							movePossible = false;
							break;
						}
					}
				}
			}
			// states for up/down movers
			_removeButton.setEnabled(isLocked() && _contentTable.getSelectedRowCount() > 0);
			// selectedRows is null only when the editor is not locked, and movePossible is then
			// false, so the index access is never reached.
			_moveUpButton.setEnabled(movePossible && selectedRows[0] > 0);
			_moveDownButton.setEnabled(movePossible && selectedRows[selectedRows.length - 1] < _data
				.size() - 1);
		}

		public void removeDragLine() {
			final JTable jTable = _contentTable;
			if (jTable instanceof EnhancedJTable) {
				((EnhancedJTable) jTable).removeDragLine();
			}
		}

		/** {@inheritDoc} */
		public void dragNotify(final DragSourceEvent dse, final NotifyType notifyType) {
			// Tracks where a drag started so a drop can tell a drag inside a table from one coming
			// from outside.
			switch (notifyType) {
			case dragStart:
				final DragGestureEvent dragGestureEvent = (DragGestureEvent) notifyType.getEvent();
				_dragSourceComponent = dragGestureEvent.getComponent();
				break;
			case dragDropEnd:
				removeDragLine();
				_dragSourceComponent = null;
				break;
			default:
				break;
			}
		}

		/** {@inheritDoc} */
		public boolean acceptTransfer(final TransferEvent transferEvent) {
			transferEvent.reject();
			return false;
		}

		/**
		 * Handles drops only in media mode, where it returns true even when the data carries no
		 * media flavor; otherwise it returns false. The drop row comes from the drop location, or
		 * is 0 when the table cannot map locations.
		 */
		public boolean consumeTransfer(final TransferEvent transferEvent) {
			final JTable jTable = _contentTable;

			if (_mediaModeEnabled) {
				int row = 0;
				if (transferEvent != null
						&& (transferEvent.getTransferable()
								.isDataFlavorSupported(DndHelper.MEDIA_DATA_FLAVOR))) {
					if (jTable instanceof EnhancedJTable) {
						row = ((EnhancedJTable) jTable).getRowForLocation(transferEvent
							.getLocation());
					}
					// A drag that started in a table is handed to the table's own drop with a
					// transferable built from its selected rows.
					if (_dragSourceComponent instanceof EnhancedJTable) {
						final EnhancedJTable table = (EnhancedJTable) jTable;
						Transferable transferable = table._dndHandler.createTransferable(table.getSelectedRows());
						if (transferable != null) {
							table.setDelegateTransferable(transferable);
							table.drop(transferEvent.getTransferable(), transferEvent.getLocation());
						}
					} else {
						final List<TransferDataItem<IDProvider>> itemList =
							IDProviderDndHelper.getInstance().getDraggedElements(transferEvent
								.getTransferable(),
								DndHelper.MEDIA_DATA_FLAVOR);
						// Collecting into a set removes duplicates, e.g. a Media dropped both
						// directly and inside its folder, but the rows are inserted in the set's
						// iteration order, not the drop order.
						Set<Media> result = new HashSet<Media>();
						for (TransferDataItem<IDProvider> dataItem : itemList) {
							IDProvider data = dataItem.getData();
							if (_mediaModeEnabled) {
								if (data instanceof Media) {
									result.add((Media) data);
								} else if ((data instanceof MediaFolder) && allowFolders()) {
									final Listable<Media> mediaListable =
										data.getChildren(Media.class, true);
									for (Media media : mediaListable) {
										result.add(media);
									}
								}
							}
						}
						addMediaBasedEntitiesAt(row, result);
						// Commits the session of the new entities only when something was dropped.
						if (!itemList.isEmpty()) {
							_tableTemplate.getSchema().getSession(false).commit();
							if (!_wasDropMoveAction) {
								DragInfo.saveDisposeDragImageHandler();
							}
						}
					}
				}
				// The move flag and the drag line are reset on every path out of this method.
				_wasDropMoveAction = false;
				removeDragLine();
				return true;
			}

			_wasDropMoveAction = false;
			removeDragLine();
			return false;
		}

		/**
		 * True only when the UI lock agent exists and is locked; inside an object chooser
		 * renderer, that renderer must also be locked.
		 */
		public boolean hasTransferLock() {
			final UILockAgent uiLockAgent = getBroker().requestSpecialist(UILockAgent.TYPE);
			boolean hasLock = uiLockAgent != null && uiLockAgent.isLocked();
			Container container = SwingUtilities.getAncestorOfClass(ObjectChooserGuiEditor.ObjectChooserEditorRenderer.class, this);
			if (container != null) {
				return hasLock && ((ObjectChooserGuiEditor.ObjectChooserEditorRenderer) container).isLocked();
			} else {
				return hasLock;
			}
		}

		public void setTransferLock(final boolean lock) {
			// Skipped for a drag from a table while this table has at most one row. Otherwise the
			// user confirms through a yes/no dialog, then the UI is locked if needed and an
			// unlocked enclosing renderer is switched to edit. The lock argument itself is not
			// read.
			if (!(_dragSourceComponent instanceof EnhancedJTable && _contentTable.getModel().getRowCount() <= 1)) {
				final String title = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.Toolbar.tooltip.view");
				// The same resource text serves as both title and message of the dialog.
				final int n = CMSDialog.showYesNoDialog(title, title);
				if (n != CMSDialog.YES) {
					return;
				}
				final UILockAgent uiLockAgent = getBroker().requestSpecialist(UILockAgent.TYPE);
				if (uiLockAgent != null) {
					if (!uiLockAgent.isLocked()) {
						uiLockAgent.lock();
					}
					Container container = SwingUtilities.getAncestorOfClass(ObjectChooserGuiEditor.ObjectChooserEditorRenderer.class, this);
					if (container != null) {
						ObjectChooserGuiEditor.ObjectChooserEditorRenderer objectChooserEditorRenderer = (ObjectChooserGuiEditor.ObjectChooserEditorRenderer) container;
						if (!objectChooserEditorRenderer.isLocked()) {
							objectChooserEditorRenderer.handleEdit();
						}
					}
				}
			}
		}

		/**
		 * Supplies drag data only in media mode and only when the selected row's media element is
		 * a Media the user may see; every other case yields an empty list.
		 */
		public Collection<? extends TransferDataItem<? extends IDProvider>> getTransferableDataItems() {
			Entity entity = getSelectedEntity();
			if (entity == null) {
				return Collections.emptyList();
			} else {
				// Rolls the session back and refreshes the entity so the medium is read from the
				// stored state.
				if (entity.getState() != Entity.PersistentState.NOT_EXISTS) {
					_tableTemplate.getSchema().getSession().rollback();
					entity.refresh();
				}
				final GomContentList gomForm = getEditorValue().getForm();
				assert gomForm != null;
				final GomMediaModeInfos mediaMode = gomForm.getMediaMode();
				if (mediaMode != null) {
					Referenceable element = getBinaryMedium(entity);
					if (element instanceof Media && element.getPermission().canSee()) {
						Project project = getHost().getProject();
						assert project != null;
						TransferDataItem<? extends IDProvider> dataItem =
							IDProviderTransferDataItems.createPictureItem((Media) element, project,
								getLanguage(), getContext().getBroker());
						return Collections.singletonList(dataItem);
					}
				}
			}
			return Collections.emptyList();
		}

		public void eraseFlavorMappedDataItems(DataFlavor flavor) {
		}

		public boolean isEraseSupporting() {
			return true;
		}

		/**
		 * Reads the folder flag from the form on every call; it is false without a media mode.
		 */
		public boolean allowFolders() {
			GomContentList gomContentList = getEditorValue().getForm();
			assert gomContentList != null;

			final GomMediaModeInfos mediaModeInfos = gomContentList.getMediaMode();
			if (mediaModeInfos != null) {
				return gomContentList.getMediaMode().getAllowFolders() == YesNo.YES;
			} else {
				return false;
			}
		}

		/**
		 * In media mode it opens the medium referenced by the selected row and shows an info
		 * dialog when ClientUtil throws IllegalStateException. Otherwise it opens the row's
		 * dataset in the best matching content for the current language. Nothing happens without a
		 * selection.
		 */
		private void gotoReferenceSource(final ActionEvent event) {
			Entity entity = getSelectedEntity();
			if (entity == null) {
				return;
			}
			if (entity.getState() != Entity.PersistentState.NOT_EXISTS) {
				_tableTemplate.getSchema().getSession().rollback();
				entity.refresh();
			}
			final GomContentList gomForm = getEditorValue().getForm();
			GomMediaModeInfos mediaMode = gomForm.getMediaMode();
			// Nothing opens when the row has no medium or the user may not see it.
			if (mediaMode != null) {
				Referenceable element = getBinaryMedium(entity);
				if (element != null && element.getPermission().canSee()) {
					try {
						ClientUtil.show(element).configureFrom(event).execute();
					} catch (IllegalStateException ignore) {
						CMSDialog.showInfoDialog(getOwnerFrame(),
								getResource("fs.client.gui.tree.store.mediastore.GuiMediaFolder_errormsg1",
										element.getReferenceName()));
					}
				}
			} else {
				final Content2 content = ContentUtil.findBestContent(entity, getLanguage(), _tableTemplate.getUid(),
						_tableTemplate.getStore().getUserService().getStore(Store.Type.CONTENTSTORE, false));
				ClientUtil.show(content.getDataset(entity)).configureFrom(event).execute();
			}

		}

		/**
		 * Scans the entity's attribute values and keeps the last EditorWrapper found, then reads
		 * its value for the current language as a BinaryMedium. Returns null when no wrapper,
		 * editor value or language value exists.
		 */
		private Referenceable getBinaryMedium(Entity entity) {
			EditorWrapper editorWrapper = null;
			for (Map.Entry<String, Object> entry : entity.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof EditorWrapper) {
					editorWrapper = (EditorWrapper) value;
				}
			}
			if (editorWrapper == null) {
				return null;
			}
			EditorValue<?> editorValue = editorWrapper.getAccessEditor(getHost().getUserService(), false);
			if (editorValue == null) {
				return null;
			}
			Object o = editorValue.get(getLanguage());
			if (o == null) {
				return null;
			}
			BinaryMedium binaryMedium = (BinaryMedium) o;
			return binaryMedium.getElement();
		}

		/**
		 * Counts each selected Media once and each Media child of a selected folder once.
		 */
		private int getSelectedMediaCount(List<IDProvider> selectedElements) {
			int totalSelectedMedia = 0;
			for (IDProvider element : selectedElements) {
				if (element instanceof Media) {
					totalSelectedMedia++;
				} else if (element instanceof MediaFolder) {
					for (Media media : element.getChildren(Media.class, true)) {
						totalSelectedMedia++;
					}
				}
			}
			return totalSelectedMedia;
		}

		/**
		 * @return the number of rows added, 0 or 1
		 */
		private int addMediaBasedEntityAt(final Media media, int rowIndex) {
			boolean addRow = false;
			Entity value = new MockEntity(_tableTemplate.getSchema().getSession(false), _tableTemplate.getEntityType());
			value = ((MockEntity) value).getReal();
			value.refresh();
			Dataset dataset = _tableTemplate.getDataset(value);
			Data data = dataset.getData();
			// The field is the media editor named by the form's media mode.
			DataValue dataValue = data.get(getEditorValue().getForm().getMediaMode().getMediaEditor());
			if (dataValue != null) {
				EditorValue<?> editorValue = dataValue.getEditor();
				if (editorValue instanceof MediumEditorValue) {
					Project project = getHost().getProject();
					if (project != null) {
						for (Language lang : project.getLanguages()) {
							BinaryMedium medium = (BinaryMedium) ((MediumEditorValue) editorValue).get(lang);
							if (medium != null) {
								// Any media that is not a picture is treated as a file here.
								if (_allowFiles && !isPicture(media)) {
									addRow = true;
									medium.setMedium(media);
									medium.setRemoteName(StoreElements.getRemoteProjectConfigurationName(media));
								} else if (_allowPictures && isPicture(media)) {
									addRow = true;
									medium.setMedium(media);
									medium.setRemoteName(StoreElements.getRemoteProjectConfigurationName(media));
								}
							}
						}
					}
				}
				// A reference editor value is handled the same way through its TargetReference.
				if (editorValue instanceof ReferenceEditorValue) { // custom editor with TargetReference
					Project project = getHost().getProject();
					if (project != null) {
						for (Language lang : project.getLanguages()) {
							TargetReference reference = ((ReferenceEditorValue) editorValue).get(lang);
							if (reference != null) {
								if (_allowFiles && !isPicture(media)) {
									addRow = true;
									reference.set(media);
									reference.setRemoteSymName(StoreElements.getRemoteProjectConfigurationName(media));
								} else if (_allowPictures && isPicture(media)) {
									addRow = true;
									reference.set(media);
									reference.setRemoteSymName(StoreElements.getRemoteProjectConfigurationName(media));
								}
								// The reference is written back for every language that had one,
								// even when it was left unchanged; a rejected value is only logged
								// at debug level.
								try {
									((ReferenceEditorValue) editorValue).set(lang, reference);
								} catch (InvalidValueException e) {
									String uid = reference.getUid();
									Logging.logDebug("Set editorValue [" + editorValue + "] targetReference "
											+ uid + " failed.", e, getClass());
								}
							}
						}
					}
				}
			}
			if (!addRow) {
				return 0;
			}
			// Writes the changed data back into the dataset before the entity becomes a row.
			dataset.setData(data);
			final int rowsBefore = _data.size();
			if (rowIndex != -1) {
				addRowAt(value, rowIndex);
			} else {
				addRow(value);
			}
			return _data.size() - rowsBefore;
		}

		/**
		 * Inserts the media in the set's iteration order starting at row; currentRow advances by
		 * one for each media.
		 */
		private void addMediaBasedEntitiesAt(int row, Set<Media> result) {
			int currentRow = row;
			for (Media media : result) {
				addMediaBasedEntityAt(media, currentRow);
				currentRow++;
			}
		}

		/**
		 * Requires a selected row, since the first selected index is removed directly from the
		 * list.
		 */
		void deleteSelectedRow() {
			_data.remove(_contentTable.getSelectedRow());
			final JTable jTable = _contentTable;
			jTable.getSelectionModel().clearSelection();
			_contentTable.repaint();
		}

		/**
		 * Enables or disables every toolbar button with the lock; the edit button instead switches
		 * between edit and show. updateButtonStates then narrows the result to what the selection
		 * and the limit allow.
		 */
		public void setLock(final boolean lock) {
			final int componentCount = _toolbarPanel.getComponentCount();
			for (int iComponent = 0; iComponent < componentCount; iComponent++) {
				final Component component = _toolbarPanel.getComponent(iComponent);
				if (component instanceof AbstractButton) {
					if (component == _editDataButton) {
						updateEditData(lock);
					} else {
						component.setEnabled(lock);
					}
				}
			}
			// Unlocked tables use the inactive text color, and dragging out of them is allowed
			// only while locked.
			_contentTable.setForeground(lock ? UIManager.getColor("Table.foreground") :
					UIManager.getColor("textInactiveText"));
			_contentTable.setDragEnabled(lock);

			updateButtonStates();
		}

		/**
		 * Shows the edit icon and tooltip only when editing is allowed and the editor is locked;
		 * otherwise the show icon and tooltip.
		 */
		void updateEditData(final boolean lock) {
			final ImageIcon imageIcon;
			final String toolTip;
			if (_allowEdit && lock) {
				imageIcon = IconLibrary.EDIT;
				toolTip = getHost().getResourceBundle().getString(EDIT_TOOLTIP);
			} else {
				imageIcon = IconLibrary.CST_viewpreviewpage_normal;
				toolTip = getHost().getResourceBundle().getString(SHOW_TOOLTIP);
			}
			_editDataButton.setIcon(imageIcon);
			_editDataButton.setToolTipText(toolTip);
		}

		/**
		 * A limit of 0 means unlimited; with a limit of 3, adding is possible at 2 rows and
		 * impossible at 3.
		 */
		boolean isAddPossible() {
			return isLocked() && ((_maxEntries == 0) || (_contentTable.getRowCount() < _maxEntries));
		}

		public void setToolTipText(final String text) {
			super.setToolTipText(text);
			// _contentTable may still be null when the tooltip is set, so the table copy is
			// skipped then.
			if (_contentTable != null) {
				_contentTable.setToolTipText(text);
			}
		}

		/**
		 * Adds the datasets of the given entities in order, skipping null entities and datasets
		 * already listed. Stops after the row that fills the list and disables add and new. With a
		 * limit of 3, 1 row and 5 new entities, 2 are added.
		 */
		void addRows(final List<Entity> entities) {
			if (_maxEntries > 0 && _data.size() >= _maxEntries) {
				return;
			}

			for (final Entity entity : entities) {
				if (entity == null) {
					continue;
				}
				final Dataset dataset = _tableTemplate.getDataset(entity);
				if (!_data.contains(dataset)) {
					_data.add(dataset);
					setChanged(true);
					if (!isAddPossible()) {
						_addButton.setEnabled(false);
						if (_newButton != null) {
							_newButton.setEnabled(false);
						}
						return;
					}
				}
			}
		}

		ContentTableModel getModel() {
			return (ContentTableModel) _contentTable.getModel();
		}

		/**
		 * Appends; addRowAt holds the rules for null and duplicate entities.
		 */
		void addRow(final Entity po) {
			addRowAt(po, _data.size());
		}

		/**
		 * Inserts the entity's dataset at index, so the old rows from index onward move down by
		 * one. A null entity only sets _nullValuesRemoved and returns, and a dataset already in
		 * the list is ignored.
		 */
		void addRowAt(final Entity po, final int index) {
			final ContentTableModel model = (ContentTableModel) _contentTable.getModel();
			if (po == null) {
				_nullValuesRemoved = true;
				return;
			} else {
				final Dataset dataset = _tableTemplate.getDataset(po);
				if (_data.contains(dataset)) {
					return;
				}
				_data.add(index, dataset);
			}
			// Disables add and new as soon as this row reached the limit.
			if (!isAddPossible()) {
				_addButton.setEnabled(false);
				if (_newButton != null) {
					_newButton.setEnabled(false);
				}
			}

			// The first row added to an empty table becomes selected.
			if (model.getRowCount() == 1) {
				selectFirstRow();
			}
			setChanged(true);
		}

		/**
		 * Adds the row to the current selection without clearing it; nothing happens on an empty
		 * table.
		 */
		private void selectRowAt(int i) {
			if (getModel().getRowCount() > 0) {
				ListSelectionModel selectionModel = _contentTable.getSelectionModel();
				selectionModel.addSelectionInterval(i, i);
			}
		}

		private void selectFirstRow() {
			selectRowAt(0);
		}

		/**
		 * Removes each non-null dataset by equality and marks the editor changed even if none was
		 * present.
		 */
		void removeRows(final Dataset[] datasets) {
			for (final Dataset dataset : datasets) {
				if (dataset != null) {
					_data.remove(dataset);
				}
			}
			setChanged(true);
		}

		/**
		 * Clearing fires one deleted event for all rows.
		 */
		public void removeAllRows() {
			_data.clear();
			setChanged(true);
		}

		/**
		 * Only the picture type returns true, so unknown types are treated like files.
		 */
		private boolean isPicture(final Media media) {
			// media type 0 is a file, 1 a picture
			switch (media.getType()) {
			case Media.FILE:
				return false;
			case Media.PICTURE:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Follows the attribute named by key on the selected entity and opens the dataset it
		 * refers to in the given content. A list value uses its first element, and an empty list
		 * or a value that is not an entity opens nothing.
		 */
		@SuppressWarnings("UnusedDeclaration")
		protected void jumpToView(final String key, final Content2 content2) {
			final Entity entity = getSelectedEntity();
			if (entity != null) {
				Object attribute = entity.getValue(key);
				if (attribute instanceof List) {
					final List<?> list = (List<?>) attribute;
					if (list.isEmpty()) {
						attribute = null;
					} else {
						attribute = list.get(0);
					}
				}
				if (attribute instanceof Entity) {
					ClientUtil.show(content2.getDataset((Entity) attribute)).execute();
				}
			}
		}

		public boolean isMediaModeEnabled() {
			return _mediaModeEnabled;
		}
	}

	/**
	 * A list that notifies the table model about its changes.
	 */
	private static class ModelInformingList<T> extends AbstractList<T> {
		private final AbstractTableModel _listener;
		private final List<T> _data;

		public ModelInformingList(final AbstractTableModel listener) {
			_listener = listener;
			_data = new ArrayList<T>();
		}

		@Override
		public T get(final int index) {
			return _data.get(index);
		}

		@Override
		public int size() {
			return _data.size();
		}

		@Override
		public boolean contains(final Object o) {
			return _data.contains(o);
		}

		@Override
		public void add(final int index, final T element) {
			_data.add(index, element);
			// Fires an insert for the single row at index.
			_listener.fireTableRowsInserted(index, index);
		}

		@Override
		public void clear() {
			final int size = _data.size();
			_data.clear();
			// An empty list fires nothing, which avoids a row range of 0 to -1.
			if (size > 0) {
				_listener.fireTableRowsDeleted(0, size - 1);
			}
		}

		@Override
		public T remove(final int index) {
			final T removedObject = _data.remove(index);
			_listener.fireTableRowsDeleted(index, index);
			return removedObject;
		}

		@Override
		public T set(final int index, final T element) {
			final T oldValue = _data.set(index, element);
			// This fires an update event of type 0, which the panel's first model listener
			// ignores, so replacing a row does not mark the editor changed.
			_listener.fireTableRowsUpdated(index, index);
			return oldValue;
		}
	}

	/**
	 * Form view of one dataset with a navigation toolbar above it; editability follows the dataset
	 * lock.
	 */
	private class EditPanel extends JPanel {
		private final SwingFormView _swingFormView;
		private Dataset _dataset;
		private final NavigationXmlToolbar _navigationToolbar;

		public EditPanel(final Dataset dataset, final NavigationSupport navigationSupport) {
			super(new BorderLayout());
			_navigationToolbar = new NavigationXmlToolbar(getHost(), navigationSupport, -1);
			_navigationToolbar.setBorder(new EmptyBorder(20, 20, 0, 0));
			_swingFormView = SwingFormView.Builder
					.on(getContext().getBroker(), dataset.getTableTemplate().getGomProvider(), getLanguage(),
							Store.Type.CONTENTSTORE)
					.element(dataset).toView();
			// "First" and "Center" are the BorderLayout constraints for the top and center areas.
			this.add("First", _navigationToolbar);
			this.add("Center", _swingFormView.getComponent());
			setDataset(dataset);
		}

		/**
		 * Loads the dataset's form data into the view; editability is left as it was.
		 */
		private void setDataset(final Dataset dataset) {
			_dataset = dataset;
			_swingFormView.load(_dataset.getFormData());
		}

		/**
		 * Reports the dataset lock, not the view's state, so gotoRow and the closing handler save
		 * only a lock that was actually taken.
		 */
		public boolean isEditable() {
			return _dataset.isLocked();
		}

		/**
		 * Takes or releases the dataset lock first; if that throws, the exception goes to the host
		 * and the view's editability is left unchanged.
		 */
		void setEditable(final boolean editable) {
			try {
				_dataset.setLock(editable);
				_swingFormView.setEditable(editable);
			} catch (LockException e) {
				getHost().handleException(e);
			} catch (ElementDeletedException e) {
				getHost().handleException(e);
			}
		}

		/**
		 * Copies the view's contents into the dataset's form data and writes it back to the
		 * dataset.
		 */
		void save() {
			final FormData formData = _dataset.getFormData();
			_swingFormView.store(formData);
			_dataset.setFormData(formData);
		}

		/**
		 * Refreshes the entity from its session and reloads the form with a new dataset for it.
		 */
		void reload() {
			final Entity entity = _dataset.getEntity();
			entity.refresh();
			setDataset(_dataset.getTableTemplate().getDataset(entity));
		}

		void setButtonState(final int mask) {
			// Disables every button whose bit is missing from mask; a mask of 0x600 disables the
			// 0x80 and 0x100 buttons.
			_navigationToolbar.disableButtons(~mask);
		}
	}

}
