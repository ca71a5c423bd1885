/*
 * Edits a table template's settings: the name of its entity type (read-only), a copy-allowed flag,
 * a row height from 1 to 10 lines, and an ordered table of mappings held in a MappingsTableModel.
 * createComponent builds the widgets. loadView copies the template's values into them, and
 * storeView writes the widget and model values back. The model's modification and validation
 * signals are passed on to the view's notifyModification and notifyValidation. Once loaded, the
 * view files a form request through the clerk before storing and after showing. The answer
 * rebuilds the mappings from the returned form, and a rejected request leaves the table empty.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.MnemonicCheckBox;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.mappings.AttributeEditor;
import de.galbevo.firstspirit.ui.views.swing.templatestore.mappings.AttributeRenderer;
import de.galbevo.firstspirit.ui.views.swing.templatestore.mappings.MappingsTableModel;
import de.galbevo.firstspirit.ui.views.swing.templatestore.mappings.StringRenderer;
import de.galbevo.or.schema.EntityType;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.table.NumberEditorExt;

/**
 * implements Swing view for {@link de.galbevo.firstspirit.access.store.templatestore.TableTemplate}
 */
public class DatasetTemplateMappingsView extends AbstractSettingsView<TableTemplate> {
	/**
	 * Keys that serve both as GUI test names for the widgets and as the property names passed to
	 * notifyModification and notifyValidation.
	 */
	public static final String DATASET_TEMPLATE_MAPPINGS_LINE_HEIGHT = "DatasetTemplateMappings.lineHeight";
	public static final String DATASET_TEMPLATE_MAPPINGS_ALLOW_COPYING = "DatasetTemplateMappings.allowCopying";
	public static final String DATASET_TEMPLATE_MAPPINGS_MAPPINGS_TABLE = "DatasetTemplateMappings.mappingsTable";
	public static final String DATASET_TEMPLATE_MAPPINGS_MOVE_DOWN = "DatasetTemplateMappings.moveDown";
	public static final String DATASET_TEMPLATE_MAPPINGS_MOVE_UP = "DatasetTemplateMappings.moveUp";
	public static final String DATASET_TEMPLATE_MAPPINGS_RELATED_TABLE = "DatasetTemplateMapping.relatedTable";
	//~ Static fields/initializers -----------------------------------------------------------------

	private static final int MIN_COLUMN_WIDTH = 60;

	//~ Instance fields ----------------------------------------------------------------------------

	private final MappingsTableModel _mappingsModel = new MappingsTableModel(_context);
	/**
	 * The widget fields stay null until createComponent runs, so loadView, storeView and the state
	 * updates depend on the component having been built first.
	 */
	private FsTextField _relatedTable;
	private JComboBox _lineHeight;
	private JCheckBox _allowCopying;
	private StoreHoverButton _moveUp;
	private StoreHoverButton _moveDown;
	private FsTable _mappingsTable;
	/**
	 * Set through the ViewRequestFiling aspect registered in the constructor; requestForm
	 * dereferences it, so it must be set before any form request is made.
	 */
	private ViewRequestFiling.Clerk _clerk;
	/**
	 * Set at the end of loadView and read in the store and show callbacks; volatile makes the
	 * write visible to a callback that runs on another thread.
	 */
	private volatile boolean _loaded;

	//~ Constructors -------------------------------------------------------------------------------

	public DatasetTemplateMappingsView(final TableTemplate template, final ViewContext context) {
		super(template, context);

		// The model reports only whether it is modified, so isModified() goes in the new-value
		// slot and false in the old-value slot.
		_mappingsModel.addModificationListener(new SignalListener() {
			@Override
			public void onEvent() {
				notifyModification(DATASET_TEMPLATE_MAPPINGS_MAPPINGS_TABLE, _mappingsModel.isModified(), false);
			}
		});

		_mappingsModel.addValidationListener(new SignalListener() {
			@Override
			public void onEvent() {
				notifyValidation(DATASET_TEMPLATE_MAPPINGS_MAPPINGS_TABLE,
								 _mappingsModel.getValueState(),
								 _localizationAgent.getMessage(
									 "fs-resource.gui.ui.views.MappingsView_mappingAndLayout"));
			}
		});

		_aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
			@Override
			public void setClerk(final ViewRequestFiling.Clerk clerk) {
				_clerk = clerk;
			}
		});

		// Before storing, the form request is filed with fileAndWait instead of fileLater, so the
		// mappings can be refreshed before storeView reads them. Nothing is requested before
		// loadView has run.
		_aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
			@Override
			public void onBeforeStore() throws Veto {
				if (_loaded) {
					requestForm(false);
				}
			}
		});

		// After showing, the request is filed with fileLater, so showing the view does not block
		// on the form.
		_aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {
			@Override
			public void onAfterShow() {
				if (_loaded) {
					requestForm(true);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View.Identifier getIdentifier() {
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.MAPPING);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getIcon() {
		return IconLibrary.viewsTabIconMapping;
	}

	@Override
	protected void loadView() {
		// The entity type is read on the calling thread. Only the widget updates are handed to the
		// EDT, while the model is filled directly. As a result, _loaded can become true before the
		// text field, combo box and checkbox show the loaded values.
		final EntityType entityType = _element.getEntityType();

		// this part of the loading process must run in the EDT:
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				_relatedTable.setText(entityType.getName());
				// On this non-editable combo box, a row height outside 1 to 10 is not in the item
				// list, and Swing then leaves the selection unchanged.
				_lineHeight.setSelectedItem(_element.getRowHeight());
				_allowCopying.setSelected(_element.isCopyAllowed());
			}
		});

		_mappingsModel.setEntityType(entityType);

		_mappingsModel.setMappings(_element.getMappings());

		_loaded = true;
	}

	@Override
	protected void storeView() {
		// The cast holds because the combo box is built with Integer items only.
		_element.setRowHeight((Integer) _lineHeight.getSelectedItem());
		_element.setCopyAllowed(_allowCopying.isSelected());
		_element.setMappings(_mappingsModel.getMappings());
	}

	/**
	 * allowAsync picks how the request is filed: true uses fileLater, false uses fileAndWait. All
	 * three outcomes go back through updateMappings, except failure, which leaves the table as it
	 * is.
	 */
	private void requestForm(boolean allowAsync) {
		FormRequest request = new FormRequest() {
			@Override
			public void onSuccess(final Response response) {
				updateMappings(response.getForm());
			}

			@Override
			public void onFailure() {
				// nothing to do yet
			}

			@Override
			public void onReject() {
				// A rejected request clears the table: updateMappings receives null and installs
				// an empty mapping array.
				updateMappings(null);
			}
		};

		if (allowAsync) {
			_clerk.fileLater(request);
		} else {
			_clerk.fileAndWait(request);
		}
	}

	private void updateMappings(GomModule form) {
		// The template merges the model's current mappings with the returned form. If that merge
		// throws IOException, the model keeps its previous mappings.
		try {
			_mappingsModel.updateMappings(form == null ? new TableTemplate.Mapping[]{} :
										  _element.getMappings(_mappingsModel.getMappings(), form));
		} catch (IOException e) {
			// ignore
		}
	}

	@Override
	protected void updateViewStates() {
		// The related-table field is never editable, whatever the enabled state of the view.
		_relatedTable.setEditable(false);
		_lineHeight.setEnabled(isEnabled());
		_allowCopying.setEnabled(isEnabled());
		_mappingsTable.setEditable(isEnabled());
		updateMoveStates();
	}

	private void updateMoveStates() {
		// getSelectedRow gives the lowest selected index, or -1 when nothing is selected. With 5
		// rows: row 0 disables Up only, row 4 disables Down only (4 < 4 is false), and -1 disables
		// both buttons.
		final int selectedRow = _mappingsTable.getSelectedRow();
		_moveUp.setEnabled(isEnabled() && selectedRow > 0);
		_moveDown.setEnabled(isEnabled() && selectedRow >= 0 && selectedRow < _mappingsModel.getRowCount() - 1);
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		ViewPanel component = GridBag.panel(_context);

		// General properties /////////////////////////////////////////////////////////////
		component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"),
						Store.Type.TEMPLATESTORE);

		_relatedTable = new FsTextField("", 30);
		GuiUtil.setGuiTestName(_relatedTable, DATASET_TEMPLATE_MAPPINGS_RELATED_TABLE);
		final JLabel relatedTableLabel =
			new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateMappingView.table"));
		relatedTableLabel.setLabelFor(_relatedTable);
		component.add(relatedTableLabel, GridBag.forLabel().getConstraints());
		component.add(_relatedTable, GridBag.forRemainingCells().getConstraints());

		component.closeGroup();

		component.insertSpacer();

		// Options //////////////////////////////////////////////////////////////////////
		component.openGroup(_localizationAgent.getMessage("fs-resource.global_Options"), Store.Type.TEMPLATESTORE);

		// Each click reports the new checkbox state against the flag stored in the template, so
		// switching it back to the stored value can be seen as unchanged.
		_allowCopying =
			new MnemonicCheckBox(
				_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateMappingView.allowCopy"));
		_allowCopying.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onCopyAllowanceChanged();
			}
		});
		GuiUtil.setGuiTestName(_allowCopying, DATASET_TEMPLATE_MAPPINGS_ALLOW_COPYING);
		component.add(_allowCopying, GridBag.forRemainingCells().getConstraints());
		component.closeGroup();

		component.insertSpacer();

		// Mappings and Layout //////////////////////////////////////////////////////////
		component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.MappingsView_mappingAndLayout"),
						Store.Type.TEMPLATESTORE);

		// The row height choices are fixed at 1 to 10 lines.
		_lineHeight =
			new JComboBox<Integer>(
				new Integer[] {
					Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5),
					Integer.valueOf(6), Integer.valueOf(7), Integer.valueOf(8), Integer.valueOf(9), Integer.valueOf(10)
				});
		_lineHeight.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onLineHeightChanged();
			}
		});
		GuiUtil.setGuiTestName(_lineHeight, DATASET_TEMPLATE_MAPPINGS_LINE_HEIGHT);

		final JLabel lineHeightLabel =
			new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.MappingsView_rowHeightInLines"));
		lineHeightLabel.setLabelFor(_lineHeight);

		_moveUp = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.UP);
		_moveUp.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MoveUp2Msg"));
		_moveUp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				moveUp();
			}
		});
		GuiUtil.setGuiTestName(_moveUp, DATASET_TEMPLATE_MAPPINGS_MOVE_UP);

		_moveDown = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.DOWN);
		_moveDown.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MoveDown2Msg"));
		_moveDown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				moveDown();
			}
		});
		GuiUtil.setGuiTestName(_moveDown, DATASET_TEMPLATE_MAPPINGS_MOVE_DOWN);

		// The row height label, combo box and move buttons share one row. The combo box takes all
		// the spare horizontal weight without stretching, which pushes the buttons to the right.
		final JPanel navigationsPanel = new JPanel(new GridBagLayout());
		navigationsPanel.add(lineHeightLabel, GridBag.forLabel().getConstraints());
		navigationsPanel
			.add(_lineHeight, GridBag.forCell().width(1).horizontal(1.0).fillNone().getConstraints());
		navigationsPanel.add(_moveUp, GridBag.forCell().getConstraints());
		navigationsPanel.add(_moveDown, GridBag.forCell().getConstraints());

		component.add(navigationsPanel, GridBag.forRemainingCells().getConstraints());

		// The mappings table goes into the expansion cell, so it takes up the space the group has
		// left over.
		component.add(createMappingsTable(), GridBag.forExpansionCell().getConstraints());
		component.closeGroup();

		return wrapInScrollpane(component);
	}

	private JComponent createMappingsTable() {
		final String editingLabel =
			_context.requireSpecialist(LocalizationAgent.TYPE)
				.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.tabletemplate.mapping.Edit_Label");

		// With AUTO_RESIZE_OFF, the columns keep the widths set below instead of being squeezed to
		// fit the viewport.
		_mappingsTable = FsTable.create(_mappingsModel, true);
		_mappingsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Each default renderer is wrapped in DelegatingMarkupRenderer, so the model can mark
		// every cell after the normal rendering.
		_mappingsTable.setDefaultRenderer(Boolean.class,
									  new DelegatingMarkupRenderer(Renderer.getDefaultRenderer(Boolean.class)));
		_mappingsTable.setDefaultRenderer(String.class,
									  new DelegatingMarkupRenderer(new StringRenderer(editingLabel)));
		_mappingsTable.setDefaultRenderer(String[].class,
									  new DelegatingMarkupRenderer(new AttributeRenderer(editingLabel)));

		// A single click starts editing a number instead of Swing's usual double click.
		NumberEditorExt numberEditor = new NumberEditorExt();
		numberEditor.setClickCountToStart(1);
		_mappingsTable.setDefaultEditor(Integer.class, numberEditor);
		// String[] cells are edited with an AttributeEditor that has access to the context and the
		// mappings model.
		_mappingsTable.setDefaultEditor(String[].class, new AttributeEditor(_context, _mappingsModel));
		_mappingsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_mappingsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				onMappingsTableSelectionChanged();
			}
		});
		WheelingScrollPane wheelingScrollPane = new WheelingScrollPane(_mappingsTable);
		wheelingScrollPane.setOpaque(true);
		wheelingScrollPane.setBackground(_mappingsTable.getBackground());
		final TableColumnModel columnModel = _mappingsTable.getColumnModel();
		// The listener runs on the first resize only and then removes itself. Every column gets a
		// minimum of 60 pixels. The columns get equal preferred widths only when their minimums
		// together are smaller than the parent's width. Example: 4 columns need 240; a 600-pixel
		// parent gives 150 each, while a 200-pixel parent leaves only the minimums set.
		_mappingsTable.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				_mappingsTable.removeComponentListener(this);
				final int allColumnsWidth = columnModel.getColumnCount() * MIN_COLUMN_WIDTH;
				final int tableWidth = _mappingsTable.getParent().getWidth();
				final int singleColumnWidth = tableWidth / columnModel.getColumnCount();
				for (int iCol = 0, columnCount = columnModel.getColumnCount(); iCol < columnCount; iCol++) {
					columnModel.getColumn(iCol).setMinWidth(MIN_COLUMN_WIDTH);
					if (allColumnsWidth < tableWidth) {
						columnModel.getColumn(iCol).setPreferredWidth(singleColumnWidth);
					}
				}
			}
		});
		GuiUtil.setStoreType(Store.Type.TEMPLATESTORE, _mappingsTable);
		// Registers the table as the component for validation results under the mappings-table
		// key, the same key used in notifyValidation.
		registerValidationSource(_mappingsTable, DATASET_TEMPLATE_MAPPINGS_MAPPINGS_TABLE);

		return wheelingScrollPane;
	}

	private void onMappingsTableSelectionChanged() {
		updateMoveStates();
	}

	private void onLineHeightChanged() {
		// Reports the combo box choice against the row height stored in the template.
		notifyModification(DATASET_TEMPLATE_MAPPINGS_LINE_HEIGHT, _lineHeight.getSelectedItem(), _element.getRowHeight());
	}

	private void onCopyAllowanceChanged() {
		notifyModification(DATASET_TEMPLATE_MAPPINGS_ALLOW_COPYING, _allowCopying.isSelected(), _element.isCopyAllowed());
	}

	private void moveDown() {
		// The model moves the selected rows, and the same index array is then passed to selectRows
		// to set the table selection again.
		final int[] selectedRows = _mappingsTable.getSelectedRows();
		_mappingsModel.moveDown(selectedRows);
		_mappingsTable.selectRows(selectedRows);
	}

	private void moveUp() {
		final int[] selectedRows = _mappingsTable.getSelectedRows();
		_mappingsModel.moveUp(selectedRows);
		_mappingsTable.selectRows(selectedRows);
	}

	/**
	 * Lets the delegate renderer draw the cell. If the table's model is a MappingsTableModel, the
	 * model then marks the drawn component for that row and column. With any other model, the
	 * delegate's component is returned untouched.
	 */
	private static class DelegatingMarkupRenderer implements TableCellRenderer {
		private final TableCellRenderer _delegate;

		public DelegatingMarkupRenderer(final TableCellRenderer delegate) {
			_delegate = delegate;
		}

		@Override
		public Component getTableCellRendererComponent(
			final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
			final int column) {
			final Component rendererComponent =
				_delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			final TableModel model = table.getModel();
			if (model instanceof MappingsTableModel) {
				((MappingsTableModel)model).mark(row, column, rendererComponent);
			}
			return rendererComponent;
		}
	}
}
