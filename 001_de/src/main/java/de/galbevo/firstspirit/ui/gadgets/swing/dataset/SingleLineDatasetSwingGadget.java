/*
 * Edits a single dataset reference through an editable, sorted, auto-completing combo box whose
 * options are built from the entities of a content source. createComponent builds the combo and a
 * TableLayout panel, and assemble later adds two toolbars to that same panel, so createComponent
 * has to run first. Choosing an option turns its entity into a dataset and passes it to
 * setDataset. onValueChange pushes the current dataset back into the combo. Both directions
 * compare entities first and stop when they already match. updateForm refreshes the button states
 * and the combo's enabled state, and the New and Edit buttons open a form and save the result.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dataset;

import de.galbevo.common.gui.AutoCompletionComboboxDocument;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.OptionRenderer;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.OptionsListCellRenderer;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.contentstore.ContentOptionFactory;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;
import de.galbevo.or.schema.Entity;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class SingleLineDatasetSwingGadget
		extends AbstractDatasetSwingGadget
		implements ToolbarAssembling, SingleLineable, WidthFixable, SequencesHighlightable, SwingFocusable {

	/**
	 * Null until createComponent runs, which is why updateForm and highlightSequences check it
	 * before use.
	 */
	private SortedComboBox<Option> _selection;
	/**
	 * Set by createModel and reused by onValueChange and the Edit button to turn an entity into an
	 * option that matches the list entries.
	 */
	private ContentOptionFactory _contentOptionFactory;

	/**
	 * The button models stay null until assemble runs, and the Delete model stays null in the page
	 * store, so updateForm checks each one.
	 */
	private EraseButtonModel _eraseButtonModel;
	private JumpToButtonModel _jumpToButtonModel;

	private EditButtonModel _editButtonModel;
	private NewButtonModel _newButtonModel;
	private DeleteButtonModel _deleteButtonModel;

	/**
	 * Column 1 holds the combo, and assemble places the two toolbars in columns 3 and 5.
	 */
	private JPanel _mainPanel;

	SingleLineDatasetSwingGadget(SwingGadgetContext<GomDataset> context) {
		super(context);
		// Registers this gadget under the ToolbarAssembling aspect type.
		addAspect(ToolbarAssembling.TYPE, this);
	}

	private TableTemplate getDefinedTemplate() {
		return getDefaultContentSource().getTemplate();
	}

	@Override
	public boolean isSingleLine() {
		return true;
	}

	@Override
	public boolean isWidthFixed() {
		// Width counts as fixed exactly when the form fills horizontally.
		return getForm().fillsHorizontally();
	}

	@Override
	protected JComponent createComponent() {
		// May throw NoReferableContentElementException when there is neither a current dataset nor
		// a default content source.
		final OptionModel optionModel = createModel();
		_selection = new SortedComboBox<Option>(optionModel);
		GuiUtil.setGuiTestName(_selection, SingleLineDatasetSwingGadget.class.getSimpleName() + "_" + getForm().getGomElementTag());
		// The prototype sizes the combo from a fixed string of wide characters instead of
		// measuring every item.
		_selection.setPrototypeDisplayValue(SimpleOption.valueOf("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM"));
		_selection.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				onSelection();
			}
		});
		// Starts disabled; updateForm enables it only when the form allows choosing and the gadget
		// is editable.
		_selection.setEnabled(false);
		_selection.setFocusable(true);
		_selection.setDeferring(true);
		// A configured query keeps its own result order; without one, options are sorted
		// ascending.
		_selection.setMode(hasQuery() ? SortOrder.KEEP_ORDER : SortOrder.ASCENDING);
		_selection.setEditable(true);

		final OptionRenderer optionRenderer = new OptionRenderer(getDisplayLanguage(), optionModel);

		_selection.setRenderer(new OptionsListCellRenderer(optionRenderer));

		_selection.setComparableRenderer(optionRenderer);

		AutoCompletionComboboxDocument.on(_selection, optionRenderer.asLabelRenderer(), true);

		final double border = 4;
		// Sizes above 1 are pixels: a 17 px left margin, the combo filling the remaining width, 10
		// px gaps before two preferred-size toolbar columns, and a 4 px right border. The rows put
		// zero-height padding around one minimum-height content row.
		final double[] columns = { 17, TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, border };
		final double[] rows = { 0, TableLayout.MINIMUM, 0 };

		final TableLayout tbl = new TableLayout(columns, rows);
		_mainPanel = new JPanel(tbl);
		_mainPanel.add(_selection, "1, 1");
		return _mainPanel;
	}

	/**
	 * Runs for every item event. When the selected entity already equals the current dataset's
	 * entity, it returns without calling setDataset, which is the case right after onValueChange
	 * selected it.
	 */
	private void onSelection() {
		final Option option = (Option) _selection.getSelectedItem();

		if (option != null) {
			final Dataset dataset = getDataset();
			// Option values from this model are taken to be entities.
			final Entity entity = (Entity) option.getValue();
			if (dataset != null && entity.equals(dataset.getEntity())) {
				return;
			}
			setDataset(getDefaultContentSource().getDataset(entity));
		}
	}

	private OptionModel createModel() {
		final Dataset dataset = getDataset();
		// The parent of the current dataset takes precedence over the default content source.
		final Content2 content2 = dataset == null ? getDefaultContentSource() : dataset.getParent();
		if (content2 == null) {
			throw new NoReferableContentElementException(getForm().label(getDisplayLanguage().getAbbreviation()));
		}

		final Content2Params content2Params = content2.getContent2Params();

		final QueryParams queryParams;
		// Without a query, the option factory gets null query params.
		if (content2Params.getQuery() == null) {
			queryParams = null;
		} else {
			queryParams = new QueryParams(content2Params.getQuery(), content2Params.getSelect(getPersistencyLanguage()));
		}

		final String templateUid = content2.getTemplate().getUid();
		_contentOptionFactory = new ContentOptionFactory(templateUid, queryParams, null, getForm().expressions());
		final OptionModel optionModel = _contentOptionFactory.getOptionModel(getBroker(), getPersistencyLanguage(), isRelease());

		return optionModel.getChildModel(true);
	}

	private boolean hasQuery() {
		final Dataset dataset = getDataset();
		// Resolves the content source the same way as createModel and fails with the same
		// exception.
		final Content2 content2 = dataset == null ? getDefaultContentSource() : dataset.getParent();
		if (content2 == null) {
			throw new NoReferableContentElementException(getForm().label(getDisplayLanguage().getAbbreviation()));
		}
		return content2.getContent2Params().getQuery() != null;
	}

	@Override
	protected void onValueChange(final boolean reset) {
		// Mirrors the stored dataset into the combo. A valid, non-broken dataset whose entity
		// differs from the selection gets its option selected; otherwise any selection is cleared.
		final Dataset dataset = getDataset();
		final Option option = (Option) _selection.getSelectedItem();
		if (dataset != null && !isBroken()) {
			final Entity definedEntity = dataset.getEntity();
			if (option != null) {
				final Entity selectedEntity = (Entity) option.getValue();
				if (selectedEntity.equals(definedEntity)) {
					return;
				}
			}
			final Option definedOption = _contentOptionFactory.create(definedEntity);
			// This fires the item listener; onSelection then sees equal entities and returns.
			_selection.setSelectedItem(definedOption);
		} else {
			if (option != null) {
				// Only cleared when something is selected, so an empty combo fires no extra item
				// event.
				_selection.setSelectedItem(null);
			}
		}
	}

	@Override
	protected void updateValue() {
		// do nothing in updateValue()
	}

	@Override
	protected void updateForm() {
		// Each model is null-checked because updateForm can run before assemble has created it.
		if (_deleteButtonModel != null) {
			_deleteButtonModel.update();
		}

		if (_editButtonModel != null) {
			_editButtonModel.update();
		}
		if (_eraseButtonModel != null) {
			_eraseButtonModel.update();
		}
		if (_jumpToButtonModel != null) {
			_jumpToButtonModel.update();
		}
		if (_newButtonModel != null) {
			_newButtonModel.update();
		}

		if (_selection != null) {
			_selection.setEnabled(getForm().allowsChoosing() && isEditable());
		}
	}

	@Override
	protected void onEditableChange() {
		// do nothing in onEditableChange()
	}

	@Override
	public void assemble(final ToolbarHost host) {

		// Erase and jump-to use the gadget's store type; the modification bar below always uses
		// the content store.
		final Toolbar selectionBar = host.create(ToolbarHost.Position.NONE, _storeType);

		_eraseButtonModel = new EraseButtonModel();
		selectionBar.addButton(_eraseButtonModel);

		_jumpToButtonModel = new JumpToButtonModel();
		selectionBar.addButton(_jumpToButtonModel);

		_mainPanel.add(selectionBar.getComponent(), "3, 1, R, C");

		final Toolbar modificationBar = host.create(ToolbarHost.Position.NONE, Store.Type.CONTENTSTORE);

		_editButtonModel = new EditButtonModel();
		modificationBar.addButton(_editButtonModel);

		_newButtonModel = new NewButtonModel();
		modificationBar.addButton(_newButtonModel);

		// Outside the page store, a Delete button is added as well.
		if (_context.getStoreType() != Store.Type.PAGESTORE) {
			_deleteButtonModel = new DeleteButtonModel();
			modificationBar.addButton(_deleteButtonModel);
		}

		_mainPanel.add(modificationBar.getComponent(), "5, 1, R, C");
	}

	private class NewButtonModel implements ToolbarButton.Model {

		private ToolbarButton _button;
		private final String _operation;

		NewButtonModel() {
			_operation = getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_NewMsg");
		}

		@Override
		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.CST_new_normal);
			_button.setTooltip(_operation);
			update();
		}

		/**
		 * Pushes the current enablement rule onto the button; setTool calls it once, and
		 * updateForm calls it on later changes.
		 */
		private void update() {
			_button.setEnabled(isEnabled());
		}

		/**
		 * Enabled only if the gadget is editable and the form allows new entries, a template
		 * exists, neither schema nor session is read-only, and at least one content source is
		 * available. NoContentNodeAvailableException also disables it.
		 */
		private boolean isEnabled() {
			if (!isEditable() || !getForm().allowsNew()) {
				return false;
			}

			final TableTemplate template = getTemplate();
			if (template == null) {
				return false;
			}

			final Schema schema = template.getSchema();
			if (schema.isReadOnly() || schema.getSession().isReadOnly()) {
				return false;
			}

			try {
				return !getAvailableContentSources(true).isEmpty();
			} catch (NoContentNodeAvailableException e) {
				return false;
			}
		}

		@Override
		public void onActivation(final ActionEvent event) {
			// Uses the first available content source's template to open a form with fresh form
			// data. When openForm returns form data, a dataset is created, saved and set as the
			// value.
			final List<Content2> availableContentSources = getAvailableContentSources(true);

			// Es ist nicht sicher, dass die Liste min. ein Element enthaelt.
			if (availableContentSources.isEmpty()) {
				throw new NoReferableContentElementException(getLocalizedLabel());
			}

			final Content2 source = availableContentSources.get(0);
			final TableTemplate template = source.getTemplate();
			final Form form = getBroker().requireSpecialist(FormsAgent.TYPE).getForm(template.getGomSource());
			final FormData formData = openForm(_operation, template, form.createFormData(), null);
			if (formData != null) {
				final Dataset dataset = template.createDataset();
				dataset.setFormData(formData);
				dataset.save();
				setDataset(dataset);
			}
		}
	}

	private class EditButtonModel implements ToolbarButton.Model {

		private final String _operation;
		private ToolbarButton _button;

		private EditButtonModel() {
			_operation = getLocalizationAgent().getMessage("global_edit");
		}

		@Override
		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.CST_edit_off);
			_button.setTooltip(_operation);
			update();
		}

		public void update() {
			_button.setEnabled(isEnabled());
		}

		/**
		 * Besides editing being allowed and a writable schema, the current dataset needs an entity
		 * whose persistent state is not NOT_EXISTS.
		 */
		private boolean isEnabled() {
			if (isEditingDisabled()) {
				return false;
			}

			final TableTemplate template = getTemplate();
			if (template == null) {
				return false;
			}

			final Schema schema = template.getSchema();
			if (schema.isReadOnly() || schema.getSession().isReadOnly()) {
				return false;
			}

			final Dataset dataset = getDataset();
			final Entity entity = dataset == null ? null : dataset.getEntity();
			return entity != null && entity.getState() != Entity.PersistentState.NOT_EXISTS;
		}

		@Override
		public void onActivation(final ActionEvent event) {
			final Dataset dataset = getDataset();
			assert dataset != null;
			final boolean locked;
			try {
				// lockSafely reports whether this call took the lock. An AbortException ends the
				// action before any form opens.
				locked = lockSafely(dataset);
			} catch (AbortException e) {
				return; // Abbruch, da Dataset nicht gesperrt werden konnte.
			}
			final FormData formData = openForm(_operation, dataset.getTableTemplate(), dataset.getFormData(), dataset);
			if (formData != null) {
				dataset.setFormData(formData);
				dataset.save();
				// Clearing first makes the next setSelectedItem a real change even though the
				// entity is unchanged, so the combo shows the option rebuilt from the saved data.
				_selection.setSelectedItem(null);
				final Option definedOption = _contentOptionFactory.create(dataset.getEntity());
				_selection.setSelectedItem(definedOption);
			}
			// The lock is released only if this action acquired it.
			if (locked) {
				unlockSafely(dataset);
			}
		}
	}

	/*Implementation for SwingFocusable*/
	@Override
	public void acceptFocus(final SwingFocusable.Handler handler) {
		handler.focusOn(_selection);
	}

	@Override
	protected boolean acceptsTransfer(final CommodityContainer commodities) {
		final List<Dataset> datasets = commodities.get(getDatasetTransferType());
		if (!datasets.isEmpty()) {
			final Dataset dataset = datasets.get(0);
			if (getDefinedTemplate().getUid().equals(dataset.getTableTemplate().getUid())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Set<? extends JComponent> getTransferComponents() {
		return Collections.singleton(_selection);
	}

	@Override
	public boolean highlightSequences(final String regExp) {
		if (_selection != null) {
			final Component editorComponent = _selection.getEditor().getEditorComponent();
			if (editorComponent instanceof JTextComponent) {
				return de.galbevo.firstspirit.client.gui.util.GuiUtil.highlightMatches((JTextComponent) editorComponent, regExp);
			}
		}
		return false;
	}

}
