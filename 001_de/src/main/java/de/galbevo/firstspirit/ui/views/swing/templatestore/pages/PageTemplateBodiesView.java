/*
 * Shows and edits the bodies of a page template: a table of bodies with add, remove and move
 * buttons, a details panel under it, and a radio group that chooses whether any section template
 * or only selected ones are allowed. loadView copies the template's bodies and Allowed children
 * into BodiesTableModel and BodyDetailsView. storeView writes them back: it creates missing
 * TemplateBody objects, fills their language infos, prunes or creates Allowed entries, and sets
 * the bodies in table order. Edits in the table and the details panel reach notifyModification
 * through listeners. createComponent must run before loadView, because it assigns the radio group,
 * table, toolbar and details fields that loadView uses.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.pages;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Allowed;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.OpaquePanel;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.StateAware;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXRadioGroup;

public class PageTemplateBodiesView extends AbstractSettingsView<PageTemplate> {

	/**
	 * Used as GUI test names for the widgets; the section mode key is also the field name passed
	 * to notifyModification when the mode changes.
	 */
	public static final String PAGE_TEMPLATE_PROPERTIES_BODIES_TABLE = "PageTemplateProperties.bodiesTable";
	public static final String PAGE_TEMPLATE_PROPERTIES_MOVE_DOWN_BODY = "PageTemplateProperties.moveDownBody";
	public static final String PAGE_TEMPLATE_PROPERTIES_MOVE_UP_BODY = "PageTemplateProperties.moveUpBody";
	public static final String PAGE_TEMPLATE_PROPERTIES_REMOVE_BODY = "PageTemplateProperties.removeBody";
	public static final String PAGE_TEMPLATE_PROPERTIES_ADD_BODY = "PageTemplateProperties.addBody";
	public static final String PAGE_TEMPLATE_PROPERTIES_SECTION_MODE = "PageTemplateProperties.sectionMode";

	private final UIAgent _uiAgent;

	private final BodiesTableModel _bodiesTableModel;

	private JXRadioGroup<Boolean> _sectionMode;
	private ButtonBarImpl _bodiesToolbar;
	private FsTable _bodiesTable;
	private BodyDetailsView _bodyDetails;

	/**
	 * Last accepted section mode. onSectionModeAction compares it with the radio selection to
	 * detect a switch from restricted to unrestricted, and it also decides whether the details
	 * panel allows choosing sections.
	 */
	private boolean _allowsAllSections;

	public PageTemplateBodiesView(final PageTemplate element, final ViewContext context) {
		super(element, context);

		_uiAgent = context.requireSpecialist(UIAgent.TYPE);

		// The host reads the radio group live, so the model sees the unsaved choice rather than
		// _allowsAllSections; it depends on _sectionMode, which exists only after createComponent.
		_bodiesTableModel = new BodiesTableModel(context, new BodiesTableModel.Host() {
			@Override
			public boolean allowsAllSections() {
				return _sectionMode.getSelectedValue();
			}
		});
		// Reports modifications under one field key, with the model's own modified flag as the
		// value.
		_bodiesTableModel.addModificationListener(new SignalListener() {
			@Override
			public void onEvent() {
				notifyModification("PageTemplateProperties.bodies", _bodiesTableModel.isModified(), false);
			}
		});

		// Registers the aspect that saves and restores which bodies are selected.
		_aspects.put(StateAware.TYPE, new BodiesStateAware());
	}

	@Override
	public View.Identifier getIdentifier() {
		final UIViewAgent uiViewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
		return uiViewAgent.getIdentifier(UIViewAgent.Identity.BODY_SETTINGS);
	}

	@Override
	protected void loadView() {
		// The mode is derived from the stored Allowed children before the model is loaded, so the
		// model's host already reads the right radio value.
		setAllowsAllSections(allowedAllSections());
		_sectionMode.setSelectedValue(_allowsAllSections);

		_bodiesTableModel.setBodies(_element.getBodies(), _element.getChildren(Allowed.class));

		// The details view is cleared first so that loading again does not keep entries for bodies
		// that no longer exist.
		_bodyDetails.clear();
		for (BodiesTableModel.Body body : _bodiesTableModel.getBodies()) {
			_bodyDetails.add(body);
		}
	}

	/**
	 * Returns false at the first Allowed child whose template is non-null and not deleted. A null
	 * or empty list, or one whose templates are all null or deleted, gives true. Example: one
	 * Allowed with a deleted template and one with a live template gives false.
	 */
	private boolean allowedAllSections() {
		final Listable<Allowed> alloweds = _element.getChildren(Allowed.class);
		if (alloweds != null) {
			for (Allowed allowed : alloweds) {
				final Template allowedTemplate = allowed.getTemplate();
				if (allowedTemplate != null && !allowedTemplate.isDeleted()) {
					return false;
				}
			}
		}
		return true; // unrestricted access
	}

	public void onFinishEditing() {
		_bodiesTable.stopCellEditing();
	}

	@Override
	protected void storeView() {
		final Boolean allowsAllSections = _sectionMode.getSelectedValue();

		final List<Allowed> sections = new LinkedList<Allowed>();

		// First pass over Allowed children: those whose template is null or deleted are removed
		// from the element at once, and the rest are kept in sections for the per-body pruning
		// below.
		final Listable<Allowed> alloweds = _element.getChildren(Allowed.class);
		if (alloweds != null) {
			for (Allowed allowed : alloweds) {
				final Template template = allowed.getTemplate();
				if (template != null && !template.isDeleted()) {
					sections.add(allowed);
				} else {
					_element.removeChild(allowed);
				}
			}
		}

		final List<Language> languages = _context.requireSpecialist(LanguageAgent.TYPE).getEditorialLanguages();
		final LinkedList<TemplateBody> bodies = new LinkedList<TemplateBody>();

		for (BodiesTableModel.Body body : _bodiesTableModel.getBodies()) {
			final String bodyName = body.getName();

			// Bodies are matched by name: an existing TemplateBody is reused, so its other data
			// stays, and a new one is created only for names the element does not know yet.
			TemplateBody templateBody = _element.getBody(bodyName);
			if (templateBody == null) {
				templateBody = _element.createTemplateBody(bodyName);
			}

			templateBody.setHidden(body.isHidden());

			final Map<Language, String> displayNames = body.getDisplayNames();
			final Map<Language, String> descriptions = body.getDescriptions();
			// Only editorial languages are written. A language with no entry in a map gets null as
			// its display name or description.
			for (Language language : languages) {
				final LanguageInfo languageInfo = templateBody.getLanguageInfo(language);
				languageInfo.setDisplayName(displayNames.get(language));
				languageInfo.setDescription(descriptions.get(language));
			}

			bodies.add(templateBody);

			// In unrestricted mode every live Allowed child is removed and the section pruning for
			// this body is skipped, so no section restriction is left on the template.
			if (allowsAllSections) {
				for (Allowed allowed : sections) {
					_element.removeChild(allowed);
				}
				continue;
			}

			final Collection<Template> allowedSections = body.getSections();

			// A live Allowed entry loses this body if the body still refers to it but its template
			// is no longer among the body's chosen sections. An entry left with no bodies is
			// removed from the template.
			for (Allowed allowed : sections) {
				if (allowed.getAllowedBodies().contains(templateBody) && !allowedSections.contains(allowed.getTemplate())) {
					allowed.removeAllowedBody(templateBody);
					if (allowed.getAllowedBodies().isEmpty()) {
						_element.removeChild(allowed);
					}
				}
			}

			// createAllowed is called for every section chosen for the body, whether or not an
			// Allowed entry for it was already present.
			for (Template template : allowedSections) {
				_element.createAllowed(bodyName, template);
			}
		}

		// The list is built in table order, so this call is what makes move up and move down take
		// effect on the template.
		_element.setBodies(bodies);
	}

	@Override
	protected void updateViewStates() {
		// Everything editable follows the view's enabled state. The toolbar update also calls each
		// button's update, which applies the selection rules.
		_sectionMode.setEnabled(isEnabled());
		_bodiesToolbar.update();
		_bodyDetails.setEditable(isEnabled());
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		final JPanel component = GridBag.panel(_context);

		final JLabel sectionModeLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.stores.templatestore_SectionTemplates"));

		// The group's values are the booleans themselves: true is the "any" option and false is
		// the "selected" option.
		_sectionMode = new JXRadioGroup<Boolean>(new Boolean[]{true, false});
		_sectionMode.getChildButton(Boolean.TRUE).setOpaque(false);
		_sectionMode.getChildButton(Boolean.TRUE).setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_any"));
		_sectionMode.getChildButton(Boolean.FALSE).setOpaque(false);
		_sectionMode.getChildButton(Boolean.FALSE).setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_selected"));
		_sectionMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// Only a non-null event is handled here.
				if (event != null) {
					onSectionModeAction();
				}
			}
		});
		GuiUtil.setGuiTestName(_sectionMode, PAGE_TEMPLATE_PROPERTIES_SECTION_MODE);

		component.add(sectionModeLabel, GridBag.forLabel().getConstraints());
		component.add(_sectionMode, GridBag.forRemainingCells().getConstraints());

		_bodiesToolbar = ButtonBarImpl.create(Store.Type.TEMPLATESTORE);
		appendNavigator(_bodiesToolbar);
		component.add(_bodiesToolbar.getComponent(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

		final JComponent bodies = createBodyTableWithDetailsView();
		component.add(bodies, GridBag.forExpansionCell().getConstraints());

		// The whole panel is returned wrapped, so the label, toolbar and split pane scroll
		// together.
		return wrapInScrollpane(component);
	}

	/**
	 * Adds four buttons: add, remove, move up and move down. Each update method runs when
	 * _bodiesToolbar.update is called, which happens after selection changes, edits and state
	 * updates.
	 */
	private void appendNavigator(final ButtonBarImpl toolbar) {
		toolbar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.NEW);
				button.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_Add"));
				button.setGuiTestIdentifier(PAGE_TEMPLATE_PROPERTIES_ADD_BODY);
			}

			@Override
			public void update(ButtonBar.Button button) {
				button.setEnabled(isEnabled());
			}

			@Override
			public void onActivation(ExecutionContext executionContext) {
				addBody();
			}
		});

		toolbar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.TRASH);
				button.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_Remove"));
				button.setGuiTestIdentifier(PAGE_TEMPLATE_PROPERTIES_REMOVE_BODY);
			}

			@Override
			public void update(ButtonBar.Button button) {
				button.setEnabled(hasSelection());
			}

			@Override
			public void onActivation(ExecutionContext executionContext) {
				removeBody();
			}
		});

		toolbar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.UP);
				button.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_SortUp"));
				button.setGuiTestIdentifier(PAGE_TEMPLATE_PROPERTIES_MOVE_UP_BODY);
			}

			@Override
			public void update(ButtonBar.Button button) {
				final int selectedRow = _bodiesTable.getSelectedRow();
				// getSelectedRow gives the first selected row, or -1 when none is selected. So the
				// first row and no selection both disable Up. Example: row 0 gives 0 > 0, which is
				// false.
				button.setEnabled(selectedRow > 0 && isEnabled());
			}

			@Override
			public void onActivation(ExecutionContext executionContext) {
				moveUpBody();
			}
		});

		toolbar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.DOWN);
				button.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_SortDown"));
				button.setGuiTestIdentifier(PAGE_TEMPLATE_PROPERTIES_MOVE_DOWN_BODY);
			}

			@Override
			public void update(ButtonBar.Button button) {
				final int selectedRow = _bodiesTable.getSelectedRow();
				// Enabled while the first selected row is before the last row. Example: with 3
				// rows and row 2 selected, 2 < 2 is false, so Down is disabled.
				button.setEnabled(selectedRow < _bodiesTable.getRowCount() - 1 && isEnabled());
			}

			@Override
			public void onActivation(ExecutionContext executionContext) {
				moveDownBody();
			}
		});
	}

	/**
	 * True only when some row is selected and the view is editable; the remove button and the
	 * Delete key both use it.
	 */
	private boolean hasSelection() {
		final int selectedRow = _bodiesTable.getSelectedRow();
		return selectedRow != -1 && isEnabled();
	}

	private JComponent createBodyTableWithDetailsView() {
		final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setBorder(BorderFactory.createLineBorder(GUIResources.getColor(Store.Type.TEMPLATESTORE, "frame")));

		_bodiesTable = FsTable.create(_bodiesTableModel, true);
		_bodiesTable.setDefaultRenderer(Icon.class, new IconRenderer());
		_bodiesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				onBodySelectionChanged();
			}
		});
		_bodiesTable.packColumns();

		final TableColumnModel columnModel = _bodiesTable.getColumnModel();

		// Columns are looked up by enum ordinal, so the Column enum order must match the model's
		// column order. The icon and hidden columns get fixed widths.
		final TableColumn iconColumn = columnModel.getColumn(BodiesTableModel.Column.ICON.ordinal());
		iconColumn.setResizable(false);
		iconColumn.setMinWidth(30);
		iconColumn.setMaxWidth(30);

		final TableColumn hiddenColumn = columnModel.getColumn(BodiesTableModel.Column.HIDDEN.ordinal());
		hiddenColumn.setResizable(false);
		hiddenColumn.setMinWidth(120);
		hiddenColumn.setMaxWidth(120);

		final ActionListener bodyRemoveAction = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (hasSelection()) {
					removeBody();
				}
			}
		};
		// The Delete key removes bodies only while the table has focus; the hasSelection guard
		// makes it do nothing without a selection or when the view is disabled.
		_bodiesTable.registerKeyboardAction(bodyRemoveAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);

		GuiUtil.setStoreType(Store.Type.TEMPLATESTORE, _bodiesTable);
		GuiUtil.setGuiTestName(_bodiesTable, PAGE_TEMPLATE_PROPERTIES_BODIES_TABLE);

		final WheelingScrollPane bodiesScrollPane = new WheelingScrollPane(_bodiesTable);
		bodiesScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		splitPane.setTopComponent(bodiesScrollPane);

		// The details view passes the name of the edited field, and the modification is reported
		// with the details view's own modified flag.
		_bodyDetails = new BodyDetailsView(_context, new UnaryProcedure<String>() {
			@Override
			public void invoke(final String field) {
				notifyModification(field, _bodyDetails.isModified(), false);
			}
		});
		final JPanel panel = new OpaquePanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// The details panel gets a fixed near-white background.
		panel.setBackground(new Color(253, 253, 253));
		panel.add(_bodyDetails.getComponent(), BorderLayout.CENTER);

		splitPane.setBottomComponent(panel);
		return splitPane;
	}

	/**
	 * A confirmation is asked only when switching from restricted to unrestricted. Answering No
	 * sets the radio back to restricted and returns without touching the flag or notifying.
	 * Otherwise the flag, the table and the modification state are updated.
	 */
	private void onSectionModeAction() {
		final boolean allowsAllSections = _sectionMode.getSelectedValue();

		if (!_allowsAllSections && allowsAllSections) {
			final RequestOperation requestOperation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			requestOperation.setKind(RequestOperation.Kind.QUESTION);
			requestOperation.setTitle(_localizationAgent.getMessage("global_Attention"));
			requestOperation.addYes();
			final RequestOperation.Answer no = requestOperation.addNo();

			final RequestOperation.Answer answer = requestOperation.perform(_localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_AllSectionsWarnMsg"));
			if (no.equals(answer)) {
				_sectionMode.setSelectedValue(false);
				return;
			}
		}

		setAllowsAllSections(allowsAllSections);
		// The table is redrawn because its model reads the mode through the host, and cells may
		// depend on it.
		_bodiesTableModel.fireTableDataChanged();
		// The new mode is reported against the mode the stored Allowed children give, so the view
		// counts as modified only while the two differ.
		notifyModification(PAGE_TEMPLATE_PROPERTIES_SECTION_MODE, allowsAllSections, allowedAllSections());
	}

	private void setAllowsAllSections(final boolean allowsAllSections) {
		_allowsAllSections = allowsAllSections;
		// Choosing sections per body makes sense only in restricted mode, so the details panel
		// gets the inverse of the flag.
		_bodyDetails.setEnableSectionSelection(!allowsAllSections);
	}

	/**
	 * Existing names are passed to the dialog so it can refuse a duplicate name. After
	 * confirmation the new body is added to the model and to the details view, then selected; the
	 * selection listener then shows its details.
	 */
	private void addBody() {
		final HashSet<String> existingBodies = new HashSet<String>();
		for (BodiesTableModel.Body body : _bodiesTableModel.getBodies()) {
			existingBodies.add(body.getName());
		}

		final NewBodyDialog dialog = new NewBodyDialog(getComponent(), _context);
		dialog.open(existingBodies);

		if (dialog.isConfirmed()) {
			BodiesTableModel.Body body = _bodiesTableModel.create(dialog.getUid(), dialog.getDisplayNames());
			_bodyDetails.add(body);

			final int index = _bodiesTableModel.indexOf(body);
			_bodiesTable.getSelectionModel().setSelectionInterval(index, index);
		}

		_bodiesToolbar.update();
	}

	/**
	 * Asks before removing: one selected row names that body in the message, and several rows list
	 * their display names in the current UI language, joined by a newline and a tab. Rows are
	 * removed from the model only on Yes; the template itself changes only in storeView.
	 */
	private void removeBody() {
		final int[] selectedRows = _bodiesTable.getSelectedRows();

		final RequestOperation requestOperation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		requestOperation.setKind(RequestOperation.Kind.QUESTION);
		requestOperation.setTitle(_localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_Remove"));

		final RequestOperation.Answer yes = requestOperation.addYes();
		requestOperation.addNo();

		String message;
		if (selectedRows.length == 1) {
			final BodiesTableModel.Body body = _bodiesTableModel.getBody(selectedRows[0]);
			final String displayName = body.getDisplayName(_uiAgent.getDisplayLanguage());
			message = _localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_DeleteDialogMsg", displayName);
		} else {
			final LinkedList<String> bodyNames = new LinkedList<String>();
			for (int selectedRow : selectedRows) {
				final BodiesTableModel.Body body = _bodiesTableModel.getBody(selectedRow);
				bodyNames.add(body.getDisplayName(_uiAgent.getDisplayLanguage()));
			}

			final String names = StringUtil.implode(bodyNames, "\n\t");
			message = _localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Bodies_DeleteDialogMsg", names);
		}

		final RequestOperation.Answer answer = requestOperation.perform(message);
		if (yes.equals(answer)) {
			_bodiesTableModel.removeAll(selectedRows);
			_bodiesToolbar.update();
		}
	}

	/**
	 * The model moves the selected rows, then the table is reselected using the same index array
	 * after the call. The same pattern is used for moving down.
	 */
	private void moveUpBody() {
		final int[] selectedRows = _bodiesTable.getSelectedRows();
		_bodiesTableModel.moveUp(selectedRows);
		_bodiesTable.selectRows(selectedRows);
		_bodiesToolbar.update();
	}

	private void moveDownBody() {
		final int[] selectedRows = _bodiesTable.getSelectedRows();
		_bodiesTableModel.moveDown(selectedRows);
		_bodiesTable.selectRows(selectedRows);
		_bodiesToolbar.update();
	}

	/**
	 * Only the first selected row is shown in the details panel, looked up by its body name. No
	 * selection shows the empty state.
	 */
	private void onBodySelectionChanged() {
		final int selectedRow = _bodiesTable.getSelectedRow();
		if (selectedRow == -1) {
			_bodyDetails.showNone();
		} else {
			_bodyDetails.show(_bodiesTableModel.getBody(selectedRow).getName());
		}

		_bodiesToolbar.update();
	}

	/**
	 * One label is reused for every cell. A value that is not an Icon clears the icon instead of
	 * keeping the one from the previous cell.
	 */
	private static class IconRenderer extends JLabel implements TableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			setIcon(value instanceof Icon ? (Icon) value : null);
			return this;
		}
	}

	/**
	 * Saves selected bodies by name rather than row index, so a restore still finds them after
	 * rows are reordered, added or removed. getState returns null until the view is constructed.
	 */
	private class BodiesStateAware implements StateAware {
		@Override
		public Object getState() {
			if (isConstructed()) {
				final BodiesViewState bodiesViewState = new BodiesViewState();

				final int[] selectedRows = _bodiesTable.getSelectedRows();
				for (int selectedRow : selectedRows) {
					final String bodyName = (String) _bodiesTable.getValueAt(selectedRow, BodiesTableModel.Column.NAME.ordinal());
					bodiesViewState.selectedBodies.add(bodyName);
				}
				return bodiesViewState;
			}
			return null;
		}

		@Override
		public boolean restoreState(final Object state) throws IllegalArgumentException {
			// A state of another type throws. Before construction nothing is restored and false is
			// returned. Matching rows are added to the current selection, which is not cleared
			// first.
			if (!(state instanceof BodiesViewState)) {
				throw new IllegalArgumentException("unsupported type of state: " + state.getClass());
			}
			if (!isConstructed()) {
				return false;
			}

			final BodiesViewState bodiesViewState = (BodiesViewState) state;

			final ListSelectionModel selectionModel = _bodiesTable.getSelectionModel();

			for (int i = 0; i < _bodiesTable.getRowCount(); i++) {
				final String bodyName = (String) _bodiesTable.getValueAt(i, BodiesTableModel.Column.NAME.ordinal());
				if (bodiesViewState.selectedBodies.contains(bodyName)) {
					selectionModel.addSelectionInterval(i, i);
				}
			}
			return true;
		}
	}

	/**
	 * Holds the names of the selected bodies between getState and restoreState.
	 */
	private static class BodiesViewState {
		private final Set<String> selectedBodies = new HashSet<String>();
	}
}
