/*
 * Shows a site store folder's variables for one language in a sorted table, with a toolbar to add,
 * unset and edit values. The edit dialogs write into the shared Variables object. The table model
 * listens to that object, refreshes its rows and reports each change to the view as a
 * modification. setVariables must come before loadView, and createComponent must run before
 * loadView, storeView, setSelection or updateViewStates, since they use fields it creates. The
 * selection and the vertical scroll position are published as property changes, and setSelection
 * and setVerticalScrollBarPosition can restore them.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.variables;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The view for the variables of a site store folder in one language.
 */
public class VariablesLanguageView extends AbstractSettingsView<SiteStoreFolder> {

	/**
	 * The language whose values the table shows and that Apply writes; fixed for the view's
	 * lifetime.
	 */
	private final Language _persistencyLanguage;

	/**
	 * The selection property carries a variable name or null. The scroll property carries the
	 * vertical scrollbar's value.
	 */
	public static final String PROPERTY_SELECTION = "selection";
	public static final String PROPERTY_VERTICAL_SCROLLBAR_POSITION = "verticalScrollBarPosition";

	/**
	 * GUI test identifiers of the three toolbar buttons, set in their setTool methods.
	 */
	private static final String ADD = "Variables.add";
	private static final String REMOVE = "Variables.remove";
	private static final String EDIT = "Variables.edit";

	/**
	 * GUI test name of the table.
	 */
	private static final String TABLE = "Variables.table";

	private ButtonBarImpl _buttonBar;
	private FsTable _table;
	private VariablesTableModel _tableModel;
	/**
	 * Set by setVariables and handed to the table model in loadView; the dialogs write into this
	 * same object, so the model hears every edit.
	 */
	private Variables _variables;
	private WheelingScrollPane _scrollPane;

	/**
	 * Created on the first addPropertyChangeListener call; until then the listeners in
	 * createComponent skip firing through their null checks.
	 */
	private PropertyChangeSupport _propertyChangeSupport;
	// Last known selection and scroll position, reported as old values to property change listeners.
	private String _selection;
	private int _scrollBarPosition;

	/**
	 * Only the language is stored here; the table, model and toolbar stay null until
	 * createComponent runs.
	 */
	public VariablesLanguageView(final SiteStoreFolder element, final ViewContext context, final Language persistencyLanguage) {
		super(element, context);
		this._persistencyLanguage = persistencyLanguage;
	}

	public Language getPersistencyLanguage() {
		return _persistencyLanguage;
	}

	/**
	 * The toolbar goes in the first grid row and the scroll pane in the second, which takes all
	 * spare height. Button states are recomputed by each _buttonBar.update(), which runs after
	 * every finished selection change and from updateViewStates.
	 */
	@Override
	protected JComponent createComponent(TransferHost transferHost) {
		final JPanel component = GridBag.panel(_context);

		// Toolbar
		_buttonBar = ButtonBarImpl.create(Store.Type.SITESTORE);

		// Add depends only on the view being enabled, not on the selection.
		_buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			public void setTool(ButtonBar.Button tool) {
				tool.setIcon(IconLibrary.NEW);
				tool.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ProductionVariableInputDialog.addVar"));
				tool.setGuiTestIdentifier(ADD);
			}

			public void update(ButtonBar.Button tool) {
				tool.setEnabled(isEnabled());
			}

			@Override
			public void onActivation(ExecutionContext ctx) {
				addVariable();
			}
		});
		// Delete is enabled through canUnset, so it stays disabled on inherited rows.
		_buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			public void setTool(ButtonBar.Button tool) {
				tool.setIcon(IconLibrary.TRASH);
				tool.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ProductionVariableInputDialog.deleteVar"));
				tool.setGuiTestIdentifier(REMOVE);
			}

			public void update(ButtonBar.Button tool) {
				tool.setEnabled(canUnset());
			}

			@Override
			public void onActivation(ExecutionContext ctx) {
				unsetVariable();
			}
		});
		// Edit needs exactly one selected row; under the single-selection mode set below, that
		// means any selection.
		_buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			public void setTool(ButtonBar.Button tool) {
				tool.setIcon(IconLibrary.EDIT);
				tool.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ProductionVariableInputDialog.editVar"));
				tool.setGuiTestIdentifier(EDIT);
			}

			public void update(ButtonBar.Button button) {
				button.setEnabled(isEnabled() && _table.getSelectedRowCount() == 1);
			}

			@Override
			public void onActivation(ExecutionContext ctx) {
				changeVariableValue();
			}
		});

		component.add(
				_buttonBar.getComponent(),
				GridBag.forRemainingCells()
						.anchorToFirstLineEnd().fillNone()
						.getConstraints());

		// Table
		_tableModel = new VariablesTableModel(_context, _persistencyLanguage);
		// Each model event reports the model's current changed flag under the key TABLE; load and
		// store reset that flag to false.
		_tableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				notifyModification(TABLE, _tableModel.hasChanged(), false);
			}
		});

		_table = FsTable.create(_tableModel, false);
		GuiUtil.setGuiTestName(_table, TABLE);
		GuiUtil.setStoreType(Store.Type.SITESTORE, _table);

		// Each branch sets both font and colour because one renderer instance paints every cell.
		// Defined rows are bold, overwritten rows plain, and any other state plain in the inactive
		// text colour.
		_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				final Variables.State state = _tableModel.getState(row);
				if (state == Variables.State.DEFINED) {
					setFont(getFont().deriveFont(Font.BOLD));
					setForeground(UIManager.getColor("textText"));
				}
				else if (state == Variables.State.OVERWRITTEN) {
					setFont(getFont().deriveFont(Font.PLAIN));
					setForeground(UIManager.getColor("textText"));
				}
				else {
					setFont(getFont().deriveFont(Font.PLAIN));
					setForeground(UIManager.getColor("textInactiveText"));
				}
				return this;
			}
		});

		// Adjusting events are ignored, so listeners get one event per finished change. The
		// selection is kept as a name rather than a row index, so it still identifies the variable
		// after rows are re-sorted.
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}

				final String oldSelection = _selection;
				final int row = _table.getSelectedRow();
				// getSelectedRow returns -1 when nothing is selected; the selection is then
				// recorded as null.
				_selection = row != -1 ? _tableModel.getVariableName(row) : null;

				// Refreshes Delete and Edit for the newly selected row.
				_buttonBar.update();

				if (_propertyChangeSupport != null) {
					_propertyChangeSupport.firePropertyChange(PROPERTY_SELECTION, oldSelection, _selection);
				}
			}
		});

		// A left double-click works like the Edit button, but only while the view is enabled.
		_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				if (isEnabled() && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					changeVariableValue();
				}
			}
		});

		// Works while the table or one of its children has focus; unsetVariable checks canUnset
		// again, so the key does nothing on inherited rows.
		_table.registerKeyboardAction(new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				unsetVariable();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);


		_scrollPane = new WheelingScrollPane(_table);
		// Skipping adjusting events means dragging the thumb fires one property change on release
		// rather than one per step.
		_scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(final AdjustmentEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}

				final int oldScrollBarPosition = _scrollBarPosition;
				_scrollBarPosition = e.getValue();

				if (_propertyChangeSupport != null) {
					_propertyChangeSupport.firePropertyChange(PROPERTY_VERTICAL_SCROLLBAR_POSITION, oldScrollBarPosition, _scrollBarPosition);
				}
			}
		});

		component.add(
				_scrollPane,
				GridBag.forRemainingCells()
						.vertical(1.0).fillBoth()
						.getConstraints());

		return wrapInScrollpane(component);
	}

	/**
	 * The support uses this view as the event source and may be created before createComponent;
	 * events fired before any listener is added are simply not sent.
	 */
	public void addPropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
		if (_propertyChangeSupport == null) {
			_propertyChangeSupport = new PropertyChangeSupport(this);
		}
		_propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
	}

	/**
	 * Deferred to the event dispatch thread. A non-null name is expected to be a loaded row; null
	 * clears the selection. Either way the selection listener then updates _selection and fires
	 * its property change.
	 */
	public void setSelection(final String selectedVariableName) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			public void run() {
				if (selectedVariableName != null) {
					final int row = _tableModel.getRowForVariableName(selectedVariableName);
					_table.setRowSelectionInterval(row, row);
				} else {
					_table.clearSelection();
				}
			}
		});
	}

	/**
	 * Deferred to the event dispatch thread; the adjustment listener then records the new value
	 * and fires its property change.
	 */
	public void setVerticalScrollBarPosition(final int verticalScrollBarPosition) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			public void run() {
				_scrollPane.getVerticalScrollBar().setValue(verticalScrollBarPosition);
			}
		});
	}

	/**
	 * Requires setVariables to have been called; the model then rebuilds its sorted rows and
	 * clears its changed flag.
	 */
	public void loadView() {
		_tableModel.load(_variables);
	}

	/**
	 * Only clears the model's changed flag; the dialogs already wrote the values into the
	 * Variables object.
	 */
	public void storeView() {
		_tableModel.store();
	}

	/**
	 * Called when the view's enabled state matters; refreshes the toolbar and makes the table
	 * editable only while enabled.
	 */
	@Override
	protected void updateViewStates() {
		_buttonBar.update();
		_table.setEditable(this.isEnabled());
	}

	/**
	 * Sets the variables.
	 *
	 * @param variables the variables.
	 */
	public void setVariables(final Variables variables) {
		this._variables = variables;
	}

	/**
	 * Whether a variable could be defined as unset.
	 *
	 * @return {@code true} in case a variable could be unset, otherwise {@code false}.
	 */
	private boolean canUnset() {
		// Defined and overwritten rows can be unset, inherited rows cannot; with no single
		// selected row the answer is false.
		if (isEnabled() && _table.getSelectedRowCount() == 1) {
			final Variables.State state = _tableModel.getState(_table.getSelectedRow());
			return state != Variables.State.INHERITED;
		}
		return false;
	}

	/**
	 * Adds a variable to {@code this}.
	 */
	private void addVariable() {
		// Dialog erzeugen
		Window ownerWindow = SwingUtilities.getWindowAncestor(_table);

		// Asks for the name of a new variable. Confirming passes the name to the value dialog, so
		// a variable is only created if that dialog sets a value; cancelling either dialog adds
		// nothing.
		final SelfDisposingDialog dialog = new SelfDisposingDialog(ownerWindow,
				_localizationAgent.getMessage("de.galbevo.firstspirit.client_VariableNamingRequestMsg"), true);
		final JPanel panel = GridBag.panel(_context);

		// Dialog "Variablennamen anfordern", Text
		final JLabel label = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_VariableNameMsg"));
		panel.add(label, GridBag.forLabel().getConstraints());
		// The second argument lists the ASCII letters, digits and underscore; 20 is the column
		// width.
		final RestrictedTextField field = new RestrictedTextField(20, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789");
		panel.add(field, GridBag.forRemainingCells().getConstraints());

		// Buttons erzeugen
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		final JButton ok = new JButton(_localizationAgent.getMessage("global_OK"));

		final AbstractAction okAction = new AbstractAction() {
			public void actionPerformed(final ActionEvent evt) {
				if (!ok.isEnabled()) {
					return;
				}
				// The name dialog is hidden before the value dialog opens, so the two are never
				// shown together.
				dialog.setVisible(false);
				final String variableName = field.getText();
				changeVariableValue(variableName);
			}
		};
		ok.addActionListener(okAction);
		// OK starts disabled because the empty field fails the name pattern.
		ok.setEnabled(false);
		buttonPanel.add(ok);
		buttonPanel.add(Box.createHorizontalStrut(3));
		final JButton cancel = new JButton(_localizationAgent.getMessage("global_Cancel"));

		final AbstractAction cancelAction = new AbstractAction() {
			public void actionPerformed(final ActionEvent evt) {
				dialog.setVisible(false);
			}
		};
		cancel.addActionListener(cancelAction);
		buttonPanel.add(cancel);
		panel.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());
		panel.add(buttonPanel,
				GridBag.forRemainingCells()
						.anchorToFirstLineEnd().fillNone()
						.getConstraints());
		// The first character must not be a digit, and a name needs at least one character. For
		// example "a1" and "_1" pass, while "1a" and "" fail.
		final Pattern pattern = Pattern.compile("[^\\d].*");
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent de) {
				changedUpdate(de);
			}

			public void removeUpdate(DocumentEvent de) {
				changedUpdate(de);
			}

			public void changedUpdate(DocumentEvent de) {
				final String variableName = field.getText();
				// Names already present are rejected, so adding never targets an existing
				// variable; the Enter binding below calls okAction directly, which checks the
				// button's state itself.
				ok.setEnabled(pattern.matcher(variableName).matches() && !_variables.getNames().contains(variableName));
			}
		});
		// Key-Bindings
		panel.registerKeyboardAction(okAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Escape closes the dialog from anywhere in it, like Cancel.
		panel.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Panel anzeigen
		dialog.add(panel);
		dialog.pack();
		de.galbevo.common.gui.GuiUtil.centerWindow(dialog, dialog.getOwner());
		dialog.setVisible(true);
	}

	/**
	 * Marks the selected variable as unset.
	 */
	private void unsetVariable() {
		// -1 means no selected row; canUnset also rejects inherited rows.
		final int index = _table.getSelectedRow();
		if (index == -1 || !canUnset()) {
			return;
		}

		final String name = _tableModel.getVariableName(index);
		// Asks a yes/no question that names the variable; only the yes answer unsets it, and any
		// other result leaves it unchanged.
		final RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		operation.setKind(RequestOperation.Kind.QUESTION);
		final RequestOperation.Answer yes = operation.addYes();
		operation.addNo();
		if (yes.equals(operation.perform(_localizationAgent.getMessage("fs-resource.client.gui.tree.store.sitestore.VariableView_DeleteVariableMsg", name)))) {
			_variables.unset(name);
		}
	}

	/**
	 * Allows the user to change the value of the selected variable.
	 */
	private void changeVariableValue() {
		// Shared by the Edit button and double-click; with no selected row it does nothing.
		final int index = _table.getSelectedRow();
		if (index != -1) {
			final String name = _tableModel.getVariableName(index);
			changeVariableValue(name);
		}
	}

	/**
	 * Allows the user to change the value of the given variable.
	 *
	 * @param name the variable's name.
	 */
	private void changeVariableValue(final String name) {

		// Dialog erzeugen
		Window ownerWindow = SwingUtilities.getWindowAncestor(_table);
		// Edits one variable's value, prefilled with its current value in this view's language.
		// The two store buttons only replace the field text; nothing is written until Apply or the
		// all-languages button.
		final SelfDisposingDialog dialog = new SelfDisposingDialog(ownerWindow, _localizationAgent.getMessage("de.galbevo.firstspirit.client_EditVariableTitle"), true);
		final JPanel panel = GridBag.panel(_context);

		// Dialog "Variablenwert aendern", Text
		final JLabel label = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_VarValueColumn"));
		panel.add(label, GridBag.forLabel().getConstraints());
		final FsTextField field = new FsTextField(30);
		field.setText(_variables.get(name, _persistencyLanguage));
		panel.add(field, GridBag.forCell().horizontal(1.0).getConstraints());

		// add button for selecting a page reference from site store
		final StoreHoverButton selectPageRef = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);

		// Lets the user pick a page reference from the site store, with document groups hidden.
		// Only the first selection is used, and its reference name replaces the field text.
		selectPageRef.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final SelectStoreElementOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE));

				operation.addTypeToSelect(PageRef.class);
				operation.addTypeToHide(DocumentGroup.class);
				final ProjectOptions selScope = operation.addProject(null);
				selScope.addStoreType(Store.Type.SITESTORE);

				final List<SelectStoreElementOperation.Selection> selectionList = operation.perform();

				// Only the first selected element is used
				if (!selectionList.isEmpty()) {
					SelectStoreElementOperation.Selection selection = selectionList.get(0);
					// The cast assumes the selected element implements Referenceable.
					final Referenceable pageRef = (Referenceable) selection.getElement();

					field.setText(pageRef.getReferenceName());
				}
			}
		});

		panel.add(selectPageRef, GridBag.forCell().getConstraints());

		// add button for selecting a medium from media store
		final StoreHoverButton selectMedia = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.selectFile);

		// Same as the page-reference picker, but selects media from the media store.
		selectMedia.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final SelectStoreElementOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE));

				operation.addTypeToSelect(Media.class);
				final ProjectOptions selScope = operation.addProject(null);
				selScope.addStoreType(Store.Type.MEDIASTORE);

				final List<SelectStoreElementOperation.Selection> selectionList = operation.perform();

				// Only the first selected element is used
				if (!selectionList.isEmpty()) {
					SelectStoreElementOperation.Selection selection = selectionList.get(0);
					final Referenceable medium = (Referenceable) selection.getElement();

					field.setText(medium.getReferenceName());
				}
			}
		});

		panel.add(selectMedia, GridBag.forRemainingCells().horizontal(0.0).fillNone().getConstraints());

		// Buttons erzeugen
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		final JButton applyButton = new JButton(_localizationAgent.getMessage("global_Apply"));

		// Apply writes the text for this view's language only.
		final AbstractAction ok = new AbstractAction() {
			public void actionPerformed(final ActionEvent evt) {
				dialog.setVisible(false);
				_variables.set(name, _persistencyLanguage, field.getText());
			}
		};
		applyButton.addActionListener(ok);
		buttonPanel.add(applyButton);
		buttonPanel.add(Box.createHorizontalStrut(3));
		final JButton allItems = new JButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ValueOKAllLanguages"));

		// Writes the same text into every language through setAll.
		final AbstractAction all = new AbstractAction() {
			public void actionPerformed(final ActionEvent evt) {
				dialog.setVisible(false);
				_variables.setAll(name, field.getText());
			}
		};
		allItems.addActionListener(all);
		buttonPanel.add(allItems);
		buttonPanel.add(Box.createHorizontalStrut(3));
		final JButton cancelButton = new JButton(_localizationAgent.getMessage("global_Cancel"));

		// Cancel closes the dialog and discards the typed text.
		final AbstractAction cancel = new AbstractAction() {
			public void actionPerformed(final ActionEvent evt) {
				dialog.setVisible(false);
			}
		};
		cancelButton.addActionListener(cancel);
		buttonPanel.add(cancelButton);
		panel.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());
		panel.add(buttonPanel,
				GridBag.forRemainingCells()
						.anchorToFirstLineEnd().fillNone()
						.getConstraints());

		// Key-Bindings
		panel.registerKeyboardAction(ok, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		panel.registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Panel anzeigen
		dialog.add(panel);
		dialog.pack();
		de.galbevo.common.gui.GuiUtil.centerWindow(dialog, dialog.getOwner());
		dialog.setVisible(true);
	}
}
