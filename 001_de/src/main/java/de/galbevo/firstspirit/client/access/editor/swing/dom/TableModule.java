package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.common.StringUtil;

import jalnevia.editor.Editor;
import jalnevia.editor.EditorEngine;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditorUI;
import jalnevia.table.TableCell;
import jalnevia.table.TableModel;
import jalnevia.table.TableRow;
import jalnevia.view.ActionList;
import jalnevia.view.ContainerView;
import jalnevia.view.Position;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.w3c.dom.Element;

/**
 * Table module of the dom editor whose cell styles and row and column operations can be controlled by a
 * {@link TableStyleProvider}.
 */
public class TableModule extends jalnevia.table.TableModule {
    /** The name of the jalnevia action to edit the properties on the selected cells. */
    public static final String EDIT_PROPERTIES_ACTION = "table.editProperties";

	/**
	 * The class object is passed to the logging calls as the logging category; it is not a logger
	 * instance.
	 */
	private static final Class<?> LOGGER = TableModule.class;
	/**
	 * May be null. Every use checks for null first, and null means the plain base table module
	 * behaviour with no extra limits.
	 */
	private final TableStyleProvider _styleProvider;

	public TableModule() {
		this(null);
	}

	public TableModule(final TableStyleProvider styleProvider) {
		_styleProvider = styleProvider;
	}

	@Override
	public void initializeEditor(final EditorEngine e) {
		// Registers the table editor under "table", so the add-row limits below also apply to
		// edits that do not go through the actions.
		e.registerEditor("table", new TableEditor(e, this));
	}

	@Override
	public Style createStyle(final ViewKit v, final Style pstyle, final StyleDesc sdesc) {
		// Every table style gets this module, so its views can ask the module for alignment and
		// colors.
		return new TableStyle(pstyle, v, sdesc, this);
	}

    /**
     * A "bgcolor" attribute that starts with '#' wins over the style provider. Any other value, or
     * a missing one (the DOM returns an empty string), falls back to the provider. If there is no
     * provider the result is null, which means the default background.
     */
    private Color getColorForCell(final TableCell cell) {
        final String color = cell.getElement().getAttribute("bgcolor");

        if (color.length() > 0 && '#' == color.charAt(0)) {
            // special case: parse color from string
            try {
                return StringUtil.string2color(color);
            } catch (NumberFormatException ignore) {
                // An unparsable '#' value is logged and shown as white. The provider is not asked
                // in this case, unlike for the foreground color.
                Logging.logWarning("invalid value for bgcolor: '" + color + '\'', LOGGER);
                return Color.white;
            }
        }

        return getStyleProvider() != null ? getStyleProvider().getColorForCell(cell) : null;
    }

    /**
     * Same rule as the background color, but for the "color" attribute.
     */
    private Color getForegroundColorForCell(final TableCell cell) {
        final String color = cell.getElement().getAttribute("color");
        if (color.length() > 0 && '#' == color.charAt(0)) {
            // special case: parse color from string
            try {
                return StringUtil.string2color(color);
            } catch (NumberFormatException ignore) {
                // No return here, so an unparsable '#' value falls through to the provider color,
                // or null.
                Logging.logWarning("invalid value for color: '" + color + '\'', LOGGER);
            }
        }

        return getStyleProvider() != null ? getStyleProvider().getForegroundColorForCell(cell) : null;
    }

    /**
     * Maps the "align" attribute to the text alignment value used by the style: left 0, right 1,
     * center 2, block 4. An unknown value is logged and treated as left.
     */
    private int getAlign(final TableCell cell) {
        final String align = cell.getElement().getAttribute("align");

        // Only an empty or missing attribute asks the provider, so an explicit attribute always
        // overrides the provider.
        if (align.isEmpty()) {
            final TableStyleProvider styleProvider = getStyleProvider();
            if (styleProvider != null) {
                final TableStyleProvider.Alignment alignment = styleProvider.getAlignmentForCell(cell);
                if (alignment != null) {
                    // The enum ordinal is used directly as the alignment value. Reordering
                    // TableStyleProvider.Alignment changes the result, for example LEFT must stay
                    // 0, RIGHT 1 and CENTER 2.
                    return alignment.ordinal();
                }
            }
            // With no provider, or no provider answer, the cell is left-aligned.
            return 0;
        } else if ("left".equals(align)) {
            return 0;
        } else if ("right".equals(align)) {
            return 1;
        } else if ("center".equals(align)) {
            return 2;
        } else if ("block".equals(align)) {
            return 4;
        } else {
            Logging.logWarning("invalid value for align: '" + align + '\'', LOGGER);
            return 0;
        }
    }

    private TableStyleProvider getStyleProvider() {
        return _styleProvider;
    }

	/**
	 * Table editor that knows its owning {@link TableModule} and creates the {@link TableEditorUI}.
	 */
	public static class TableEditor extends jalnevia.table.editor.TableEditor {
		private final TableModule _tableModule;

		public TableEditor(final EditorEngine e, final TableModule tableModule) {
			super(e);
			_tableModule = tableModule;
		}

		/**
		 * Creates the {@link TableEditorUI} for this editor.
		 *
		 * @see jalnevia.table.editor.TableEditor
		 */
		public ElementEditorUI createUI(final EditorUI ui) {
			return new TableEditorUI(this, ui);
		}

		/**
		 * Returns the {@link TableModule} of the {@link TableEditor}.
		 *
		 * @return owning module of the editor
		 */
		public TableModule getTableModule() {
			return _tableModule;
		}

		/**
		 * Guards every call of addRow, including calls from the actions, and returns null when the
		 * provider forbids a new row at this cell.
		 */
		@Override
		public Position addRow(final TableCell c) {
			final TableStyleProvider tableStyleProvider = _tableModule.getStyleProvider();
			if (tableStyleProvider != null && !tableStyleProvider.canAddRow(c)) {
				return null;
			}

			return super.addRow(c);
		}
	}

	/**
	 * Constant that specifies the possible operations for adding and removing columns and rows.
	 */
	private enum Operation {
		/**
		 * ADD_ROW_BEFORE and ADD_COLUMN_BEFORE share their provider checks with ADD_ROW and
		 * ADD_COL.
		 */
		ADD_ROW, REMOVE_ROW, ADD_COL, REMOVE_COL, ADD_ROW_BEFORE, ADD_COLUMN_BEFORE
	}

	/**
	 * Editor user interface for tables. It registers the actions to merge and split cells, to add or remove rows
	 * and columns and to remove the table.
	 */
	public static final class TableEditorUI extends jalnevia.table.editor.TableEditorUI {

		public TableEditorUI(final TableEditor ted, final EditorUI ui) {
			super(ted, ui);
		}

		/**
		 * Only these four row and column insert actions are offered. Missing, disabled or already
		 * listed actions are skipped by addAction.
		 */
		public void getActions(final ActionList actionList, final Element e) {
			// support the following actions
			addAction(actionList, (Action) m_actions.get("table.addRowBefore"));
			addAction(actionList, (Action) m_actions.get("table.addRowBelow"));
			addAction(actionList, (Action) m_actions.get("table.addColumnBefore"));
			addAction(actionList, (Action) m_actions.get("table.addColumnAfter"));
		}

		private void addAction(final ActionList actionList, final Action action) {
			// Checking contains prevents duplicate entries when the list already holds the action.
			if (action != null && action.isEnabled() && !actionList.contains(action)) {
				actionList.add(action);
			}
		}

		@Override
		public void initializeUI(final EditorUI ui) {
			super.initializeUI(ui);
			// Assumes the editor is a JalneViaPane.CMSEditor; any other editor type fails with a
			// ClassCastException here.
			final LocalizationAgent localizationAgent = ((JalneViaPane.CMSEditor) getEditor()).getEditorHost()
					.getBroker().requireSpecialist(LocalizationAgent.TYPE);
			// add extended editor actions
			final TableModule tableModule = ((TableEditor) getTableEditor()).getTableModule();
			// Read once and captured by the actions below, so each action keeps using the provider
			// the module had when the UI was initialised.
			final TableStyleProvider tableStyleProvider = tableModule.getStyleProvider();
			registerAction(ui, "table.mergeCells",
					new ElementAction(localizationAgent
							.getMessage("jalnevia.undo.merge_cells")) {
						public Position doAction() {
							return getTableEditor().mergeCells(getSelectedCells());
						}

						@Override
						public boolean checkEnabled() {
							// Merging needs at least two selected cells.
							return super.checkEnabled() && getSelectedCells().size() > 1
									&& isCellsSelectedRect();
						}
					});

			registerAction(ui, "table.splitCell",
					new ElementAction(localizationAgent
							.getMessage("jalnevia.undo.split_cells")) {
						public Position doAction() {
							return getTableEditor().splitCell(getSelectedCells().get(0));
						}

						@Override
						public boolean checkEnabled() {
							final TableCell c = getCurrentCell();
							// Splitting is possible only for a cell that spans more than one row
							// or column.
							return super.checkEnabled() && c != null && (c.getTableModel().getRowSpan(c.getElement()) > 1
									|| c.getTableModel().getColSpan(c.getElement()) > 1);
						}
					});

			registerAction(ui, "table.addRow",
					new ElementAction(
							localizationAgent.getMessage("jalnevia.undo.add_row")) {
						public Position doAction() {
							return getTableEditor().addRow(getCurrentCell());
						}

						@Override
						public boolean checkEnabled() {
							return super.checkEnabled() && getCurrentCell() != null;
						}
					});

			registerAction(ui, "table.addRowBefore",
					new ElementAction(
							localizationAgent.getMessage("jalnevia.undo.add_row_before")) {
						public Position doAction() {
							return getTableEditor().addRowBefore(getCurrentCell());
						}

						@Override
						public boolean checkEnabled() {
							return super.checkEnabled() && getCurrentCell() != null;
						}
					});

			registerAction(ui, "table.addRowBelow",
					new ElementAction(
							localizationAgent.getMessage("jalnevia.undo.add_row_below")) {
						public Position doAction() {
							return getTableEditor().addRowBelow(getCurrentCell());
						}

						@Override
						public boolean checkEnabled() {
							return super.checkEnabled() && getCurrentCell() != null;
						}
					});

			registerAction(ui, "table.removeRow",
					new ElementAction(
							localizationAgent.getMessage("jalnevia.undo.remove_row")) {
						public Position doAction() {
							return getTableEditor().removeRow(getCurrentCell());
						}

						@Override
						public boolean checkEnabled() {
							final TableCell c = getCurrentCell();
							// The last remaining row cannot be removed.
							return super.checkEnabled() && c != null && c.getTableModel().getRows() > 1;
						}
					});

			registerAction(ui, "table.addColumn",
					new ElementAction(
							localizationAgent.getMessage("jalnevia.undo.add_column")) {
						public Position doAction() {
							return getTableEditor().addColumn(getCurrentCell());
						}

						@Override
						public boolean checkEnabled() {
							return super.checkEnabled() && canAddColumn(tableStyleProvider);
						}
					});

			registerAction(ui, "table.addColumnBefore",
					new ElementAction(
							localizationAgent.getMessage("jalnevia.undo.add_column_before")) {
						public Position doAction() {
							return getTableEditor().addColumnBefore(getCurrentCell());
						}

						@Override
						public boolean checkEnabled() {
							return super.checkEnabled() && canAddColumn(tableStyleProvider);
						}
					});

			registerAction(ui, "table.addColumnAfter",
					new ElementAction(
							localizationAgent.getMessage("jalnevia.undo.add_column_after")) {
						public Position doAction() {
							return getTableEditor().addColumnAfter(getCurrentCell());
						}

						@Override
						public boolean checkEnabled() {
							return super.checkEnabled() && canAddColumn(tableStyleProvider);
						}
					});

			registerAction(ui, "table.removeColumn",
					new ElementAction(localizationAgent.getMessage("jalnevia.undo.remove_column")) {
						public Position doAction() {
							return getTableEditor().removeColumn(getCurrentCell());
						}

						@Override
						public boolean checkEnabled() {
							final TableCell c = getCurrentCell();
							// The column count is checked both here and in canDeleteColumn, so the
							// last column can never be removed.
							return super.checkEnabled() && canDeleteColumn(tableStyleProvider) && c != null
									&& c.getTableModel().getCols() > 1;
						}
					});

			registerAction(ui, "table.remove",
					new ElementAction(
							localizationAgent.getMessage("jalnevia.undo.remove_table")) {
						public Position doAction() {
							final TableModel m = getCurrentModel();
							if (m != null) {
								final Element e = m.getTableElement();
								m_editor.getEngine().removeChild(e.getParentNode(), e);
							}
							return null;
						}

						@Override
						public boolean checkEnabled() {
							final TableModel m = getCurrentModel();
							// A table that is the editor's root node cannot be removed, because it
							// has no parent to remove it from.
							return super.checkEnabled() && m != null && m.getTableElement() != getEditor()
									.getRootNode();
						}
					});

			// these actions are only replaced if a style provider for inline tables is installed
			if (tableStyleProvider != null && tableStyleProvider.isForInlineTables()) {
				// Registering under a name that was already used replaces the earlier action. This
				// block therefore overrides the generic actions above, except addRowBelow and
				// addColumnAfter, which keep their first versions.
				registerAction(ui, TableModule.EDIT_PROPERTIES_ACTION,
						new ElementAction(localizationAgent.getMessage(
								"jalnevia.undo.change_cell_attributes")) {

                            private static final long serialVersionUID = 1L;

							public Position doAction() {
								// Copies the selection into a new list before passing it to the
								// provider.
								final List<TableCell> cells =
										new ArrayList<>(getSelectedCells());
								((TableEditor) getTableEditor()).getTableModule();

								tableStyleProvider.editCellProperties(cells);
								return null;
							}

							@Override
							public boolean checkEnabled() {
								if (super.checkEnabled()) {
									final List<TableCell> cells = getSelectedCells();
									// With an empty selection the provider is never asked, and the
									// action stays disabled.
									if (cells.size() > 0) {
										((TableEditor) getTableEditor())
												.getTableModule();
										return tableStyleProvider.cellPropertiesEditable(cells);
									} else {
										return false;
									}
								} else {
									return false;
								}
							}
						});

				registerAction(ui, "table.addRow", new AddRemoveRowColumnAction(
						localizationAgent.getMessage("jalnevia.undo.add_row"),
						Operation.ADD_ROW));

				registerAction(ui, "table.addRowBefore", new AddRemoveRowColumnAction(
						localizationAgent.getMessage("jalnevia.undo.add_row_before"),
						Operation.ADD_ROW_BEFORE));

				registerAction(ui, "table.removeRow", new AddRemoveRowColumnAction(
						localizationAgent.getMessage("jalnevia.undo.remove_row"),
						Operation.REMOVE_ROW));

				registerAction(ui, "table.addColumnBefore", new AddRemoveRowColumnAction(
						localizationAgent.getMessage("jalnevia.undo.add_column_before"),
						Operation.ADD_COLUMN_BEFORE));

				registerAction(ui, "table.addColumn", new AddRemoveRowColumnAction(
						localizationAgent.getMessage("jalnevia.undo.add_column"),
						Operation.ADD_COL));

				registerAction(ui, "table.removeColumn", new AddRemoveRowColumnAction(
						localizationAgent.getMessage("jalnevia.undo.remove_column"),
						Operation.REMOVE_COL));

				registerAction(ui, "table.remove",
						new ElementAction(
								localizationAgent.getMessage("jalnevia.undo.delete_table")) {

                            private static final long serialVersionUID = 1L;

							@Override
							public boolean checkEnabled() {
								final TableModel m = getCurrentModel();
								final Editor editor = getEditor();
								// Unlike the generic remove action, this one also requires the
								// table to belong to the document the engine currently edits.
								return m != null &&
										super.checkEnabled() &&
										m.getTableElement().getOwnerDocument() == editor.getEngine().getDocument() &&
										m.getTableElement() != getEditor().getRootNode();
							}

							public Position doAction() {
								final TableModel m = getCurrentModel();
								if (m != null) {
									final Element e = m.getTableElement();
									getEditor().getEngine().removeChild(e.getParentNode(), e);
									// return the focus to the editor component
									getEditor().getComponent().requestFocus();
								}
								return null;
							}
						});
			}
		}

		/**
		 * Needs a current cell; with no provider, adding a column is always allowed.
		 */
		boolean canAddColumn(final TableStyleProvider tableStyleProvider) {
			final TableCell cell = getCurrentCell();
			if (cell == null) {
				return false;
			}

			return tableStyleProvider == null || tableStyleProvider.canAddColumn(cell);
		}

		/**
		 * Refuses to delete the only column before the provider is asked.
		 */
		boolean canDeleteColumn(final TableStyleProvider tableStyleProvider) {
			final TableCell cell = getCurrentCell();
			if (cell == null) {
				return false;
			}

			if (cell.getTableModel().getCols() <= 1) {
				return false;
			}

			return tableStyleProvider == null || tableStyleProvider.canDeleteColumn(cell);
		}

		/**
		 * Overridden only to keep the visibility of the inherited method as shown.
		 */
		@Override
		protected List<TableCell> getSelectedCells() {
			return super.getSelectedCells();
		}

		/**
		 * This inner class implements the actions that can add and remove columns and rows from the currently
		 * selected table.
		 */
		private class AddRemoveRowColumnAction extends ElementAction {
            private static final long serialVersionUID = 0L;
			private final Operation _operation;

			AddRemoveRowColumnAction(final String name, final Operation operation) {
				super(name);
				this._operation = operation;
			}

			/**
			 * Performs the operation of this action on the current cell by calling the matching method of the
			 * table editor.
			 */
			public Position doAction() {
				// The cell is read before focus is requested, so the operation acts on the
				// selection as it was when the action was triggered.
				final TableCell currentCell = getCurrentCell();
				getEditor().getComponent().requestFocus();

				switch (_operation) {
					case ADD_ROW:
						return getTableEditor().addRow(currentCell);
					case REMOVE_ROW:
						return getTableEditor().removeRow(currentCell);
					case ADD_COL:
						return getTableEditor().addColumn(currentCell);
					case REMOVE_COL:
						return getTableEditor().removeColumn(currentCell);
					case ADD_ROW_BEFORE:
						return getTableEditor().addRowBefore(currentCell);
					case ADD_COLUMN_BEFORE:
						return getTableEditor().addColumnBefore(currentCell);
					default:
						// Reached only if a new Operation constant is added without a case here.
						throw new IllegalStateException(String.valueOf(_operation));
				}
			}

			/**
			 * This method checks, if the current operation of the action is enabled. It calls
			 * {@link #checkOperation(TableCell)}.
			 */
			@Override
			public boolean checkEnabled() {
				final TableCell cell = getCurrentCell();
				final Editor editor = getEditor();
				// The cell must belong to the engine's current document; cells from any other
				// document disable the action.
				return cell != null &&
						super.checkEnabled() &&
						cell.getElement().getOwnerDocument() == editor.getEngine().getDocument() &&
						checkOperation(cell);
			}

			/**
			 * This method checks if the current operation is enabled. The current operation can be add- or delete-column
			 * or add- or delete-row. The result depends on the {@link TableStyleProvider TableStyleProvider}. If no
			 * {@link TableStyleProvider TableStyleProvider} is available, the operation should be enabled.
			 *
			 * @param cell
			 *            the {@link TableCell} on which the operation will be performed, if enabled
			 *
			 * @see #checkEnabled()
			 *
			 * @return true if the operation is enabled, false otherwise
			 */
			private boolean checkOperation(final TableCell cell) {
				// check the table style provider
				final TableModule tableModule = ((TableEditor) getTableEditor()).getTableModule();
				final TableStyleProvider tableStyleProvider = tableModule.getStyleProvider();
				// With no provider, every operation is allowed here; the generic row and column
				// count limits are not applied to these actions.
				if (tableStyleProvider == null) {
					return true;
				}

				switch (_operation) {
					case ADD_ROW:
					case ADD_ROW_BEFORE:
						return tableStyleProvider.canAddRow(cell);
					case REMOVE_ROW:
						return tableStyleProvider.canDeleteRow(cell);
					case ADD_COL:
					case ADD_COLUMN_BEFORE:
						return tableStyleProvider.canAddColumn(cell);
					case REMOVE_COL:
						return tableStyleProvider.canDeleteColumn(cell);
					default:
						throw new IllegalStateException(String.valueOf(_operation));
				}
			}
		}
	}

	/**
	 * This Class realizes a style for the table.
	 * <p>
	 * It creates the {@link TableCellView} and {@link TableView}, which apply the cell styles of the
	 * {@link TableModule}.
	 * </p>
	 */
	public static final class TableStyle extends jalnevia.table.view.TableStyle {
		/**
		 * Read directly by TableView.validate to reach the module.
		 */
		private final TableModule _tableModule;

		/**
		 * Constructor for {@link TableStyle}
		 *
		 * @param parent
		 *            parent of the style
		 * @param viewKit
		 *            the {@link ViewKit} which created the base style
		 * @param sdesc
		 *            {@link StyleDesc} of the style
		 * @param tableModule
		 *            the {@link TableModule} of the editor
		 */
		public TableStyle(final Style parent, final ViewKit viewKit, final StyleDesc sdesc,
				final TableModule tableModule) {
			super(parent, viewKit, sdesc);
			_tableModule = tableModule;
		}

		@Override
		public View createView(final ContainerView pv, final Element e) {
			// Each cell gets its own style derived from its element's style, so changing one
			// cell's alignment or colors does not affect the others.
			if ("table_cell".equals(m_vname)) {
				Style s = getStyle(e);
				return new TableCellView(pv, e, s.getViewKit().createStyle(s, s.getStyleDesc()));
			} else if ("table".equals(m_vname)) {
				// Passes this style, so TableView can cast getStyle() back to TableStyle.
				return new TableView(pv, e, this);
			}
			return super.createView(pv, e);
		}
	}

	/**
	 * This class extends the <code>TableView</code> to validate the {@link TableCellView} cells with the {@link
	 * TableModule}.
	 *
	 */
	public static class TableView extends jalnevia.table.view.TableView {
		public TableView(final ContainerView parent, final Element e, final Style s) {
			super(parent, e, s);
		}

		@Override
		public void validate() {
			// Cell styles are applied after the base validation, and for every cell on each pass.
			super.validate();
			final TableModule tableModule = ((TableStyle) getStyle())._tableModule;
			for (TableRow r = firstRow(); r != null; r = r.nextRow()) {
				// The cast relies on createView building TableCellView for each "table_cell"
				// element.
				for (TableCell c = r.firstCell(); c != null; c = c.nextCell()) {
					((TableCellView) c).validateCellStyle(tableModule);
				}
			}
		}
	}

	/**
	 * This class extends <code>TableCellView</code> to apply the alignment and colors determined by the
	 * {@link TableModule} to the style of every cell.
	 *
	 */
	public static class TableCellView extends jalnevia.table.view.TableCellView {
		public TableCellView(final ContainerView parent, final Element e, final Style s) {
			super(parent, e, s);
		}

		/**
		 * Touches only the values that differ, and calls updateDerivedStyles once at the end, only
		 * if something changed, to avoid needless restyling.
		 */
		void validateCellStyle(final TableModule tableModule) {
			final Style style = getStyle();
			boolean changed = false;

			final int align = tableModule.getAlign(this);
			if (align != style.getTextAlignment()) {
				style.setTextAlignment(align);
				changed = true;
			}

			final Color fontColor = tableModule.getForegroundColorForCell(this);
			// A null color stands for the default color, so a cell that loses its color resets the
			// style to the default.
			if (!Objects.equal(style.getColor(), fontColor)) {
				style.setColor(fontColor);
				changed = true;
			}

			final Color backgroundColor = tableModule.getColorForCell(this);
			if (!Objects.equal(style.getBackgroundColor(), backgroundColor)) {
				style.setBackgroundColor(backgroundColor);
				changed = true;
			}

			if (changed) {
				style.updateDerivedStyles();
			}
		}
	}
}
