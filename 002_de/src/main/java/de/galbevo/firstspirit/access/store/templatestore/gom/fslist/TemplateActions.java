/*
 * Supplies the add action for template lists: it reads the configured template uids from the
 * list's form element and sets up a store-element selection operation restricted to those
 * templates and their parent folders. It then inserts new list entries. With exactly one
 * configured uid, that template is loaded and inserted without performing the selection operation;
 * otherwise the user's picks each become an entry. Each insertion builds FormData through the form
 * element's data factory and takes its position from the add-index property. It then adds the
 * entry to the list model and notifies the UI context of the value change, the selection and the
 * scroll target, in that order.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.util.EnumUtil;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementNotFoundRuntimeException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ScrollToVisible;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ValueChanged;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectUiType;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides actions for use with template lists.
 */
public class TemplateActions {

	/**
	 * Package-private, so only classes in this package can create instances; the action itself is
	 * obtained through the static factory below.
	 */
	TemplateActions() {}

	/**
	 * Creates the add action.
	 */
	static Add add() {
		return new Add();
	}

	/**
	 * An add action for template lists.
	 */
	public static class Add extends DefaultActions.Add {
		private static final long serialVersionUID = 0L;

		/**
		 * Creates a new add action.
		 */
		public Add() {
			// Registers select-ui as an available property next to those of the parent action;
			// actionPerformed reads its configured value from this action's entry to choose the
			// selection UI.
			_availableProperties.put("select-ui", new SelectionTypePropertyValue());
		}

		@Override
		public void actionPerformed(final GadgetActionEvent event, final FsListDataModel listModel) {
			final GadgetActionEvent.GadgetUIContext uiContext = event.getContext();

			// The store is cast to TemplateStoreRoot because its section or link template folders
			// become the top-level folders offered by the selection operation.
			TemplateStoreRoot store = (TemplateStoreRoot) uiContext.getSpecialistsBroker().
					requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);

			GomFsList formElement = event.getContext().getForm();
			// This limit is checked before every single insertion below, in both the direct and
			// the user-selection paths.
			final int maxEntries = formElement.maxEntries(0);
			CommonConfiguration<?> configuration = formElement.getConfiguration();
			// The cast requires a list configured through TemplateDataFactory; any other
			// configuration type fails here with a ClassCastException.
			TemplateDataFactory.TemplateDataConfiguration templateConfig = (TemplateDataFactory.TemplateDataConfiguration) configuration;

			final TemplateDataFactory.GomTemplateUidList templates = templateConfig.getTemplates();

			TemplateDataFactory.GomTemplateUidList.TemplateSource templateSource = templates.getSource();
			final Set<String> uids = templates.asNameSet();

			OperationAgent operationAgent = uiContext.getOperationAgent();
			SelectStoreElementOperation operation = operationAgent.getOperation(SelectStoreElementOperation.TYPE);
			// Without a selection operation the action ends here and adds nothing, not even in the
			// single-template case, which never performs the operation.
			if (operation == null) {
				return;
			}
			operation.applyFilterFolderBased(false);
			operation.setTitle(uiContext.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE).
					getMessage("fs-resource.fs.client.access.editor.swing.ReferenceGuiEditor_SearchDialog_Title"));
			operation.setMultiSelect(false);
			operation.addTypeToSelect(templateSource.getType());
			final ProjectOptions options = operation.addProject(null);
			final ProjectOptions.StoreTypeOptions storeTypeOptions =
					options.addStoreType(Store.Type.TEMPLATESTORE);
			// Only section and link template sources get top-level folders; any other source adds
			// none.
			if (templateSource == TemplateDataFactory.GomTemplateUidList.TemplateSource.SECTIONTEMPLATES) {
				storeTypeOptions.addTopLevelFolders(store.getSectionTemplates());
			} else if (templateSource == TemplateDataFactory.GomTemplateUidList.TemplateSource.LINKTEMPLATES) {
				storeTypeOptions.addTopLevelFolders(store.getLinkTemplates());
			}

			// find parent folders
			StoreElementAgent agent = uiContext.getSpecialistsBroker().requireSpecialist(StoreElementAgent.TYPE);
			// Collects the names of the folders that hold the configured templates so the
			// selection can navigate into them; the set collapses duplicates, and uids that do not
			// load or have no parent are skipped.
			Set<String> folderNames = new HashSet<>(templates.size());
			for (TemplateDataFactory.GomUidEntry uidEntry : templates) {
				String templateUid = uidEntry.name();
				IDProvider item = agent.loadStoreElement(templateUid, templateSource.getTemplateUidType(), false);
				if (item != null) {
					IDProvider parent = item.getParent();
					if (parent != null) {
						folderNames.add(parent.getName());
					}
				}
			}
			// add parent folder
			storeTypeOptions.addNavigatableFolders(folderNames.toArray(new String[folderNames.size()]));

			// add selectable elements
			storeTypeOptions.addSelectableElements(uids.toArray(new String[uids.size()]));

			// determine the selection ui type
			GomActionEntries.GomActionEntry searchActionMulti = formElement.getConfiguration().
					getActionEntry(actionCommand());
			// The selection UI defaults to DIALOG and is replaced by the select-ui property of
			// this action's configured entry when both entry and property exist.
			String value = SelectUiType.DIALOG.name();
			if (searchActionMulti != null) {
				GomActionEntries.GomActionProperty searchProperty = searchActionMulti.getProperty("select-ui");
				if (searchProperty != null) {
					value = searchProperty.getValue();
				}
			}
			operation.selectUiType(EnumUtil.valueOf(SelectUiType.class, value));

			// Example: one configured uid inserts that template directly; zero or several uids go
			// to the user selection instead.
			if (uids.size() == 1){
				// a single template is added directly

				FsListUtil.showMaxEntriesExceededMessage(listModel, uiContext, uiContext.getSpecialistsBroker(),
						maxEntries, 1);

				// Stop without inserting when the model may not take another entry under
				// maxEntries.
				if (!FsListUtil.newEntryAllowed(listModel, maxEntries)) {
					return;
				}

				final String uid = uids.iterator().next();
				// Unlike the folder lookup above, an unresolvable uid is an error here rather than
				// being skipped.
				final Object tObj = agent.loadStoreElement(uid, templates.getTemplateUidType(), false);
				if (tObj == null) {
					throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, uid);
				}
				final Template template = (Template) tObj;
				// check rights for loaded template
				if (!template.getPermission().canSee()) {
					// A template the user may not see is rejected before any entry is created.
					throw new AccessSecurityException("You do not have the required permission to access this " +
							"element '" + template.getUid() + "'.", template,
							1);
				}
				final Data templateWrapper = ((AbstractListDataFactory) formElement.getDataFactory()).
						createData(uiContext.getSpecialistsBroker(), template);
				// Link templates additionally need the persistency language for their form data;
				// all other templates are built from the wrapper and the template alone.
				final FormData formData = templates.getTemplateUidType() == IDProvider.UidType.TEMPLATESTORE_LINKTEMPLATE ?
						formElement.getDataFactory().create(
								templateWrapper,
								(LinkTemplate) template,
								uiContext.getPersistencyLanguage(), null) :
						formElement.getDataFactory().create(templateWrapper, template);

				final AddIndexPropertyValue indexProperty = (AddIndexPropertyValue) _availableProperties.
						get("add-index");
				// The position comes from the add-index setting of this action's entry, with
				// DEFAULT as fallback, relative to the rows returned by getSelectedRows.
				int index = indexProperty.calculateInsertIndex(listModel,
						getSelectedRows(uiContext),
						formElement.getConfiguration().getActionEntry(actionCommand()),
						AddIndexPropertyValue.Values.DEFAULT.name());
				listModel.add(index, formData);
				// update context
				uiContext.handle(new ValueChanged(index));
				// Selecting the interval index..index marks exactly the new row.
				uiContext.handle(new IntervalSelection(new int[]{index, index}));
				uiContext.handle(new ScrollToVisible(index));
			} else {
				// let the user select the templates

				final List<SelectStoreElementOperation.Selection> selection = operation.perform();
				// The limit message is computed once for the whole number of picked elements,
				// before any of them is inserted.
				FsListUtil.showMaxEntriesExceededMessage(listModel, uiContext, uiContext.getSpecialistsBroker(),
						maxEntries, selection.size());
				for (final SelectStoreElementOperation.Selection element : selection) {
					// Checked per element, so a batch larger than the remaining room is inserted
					// up to the limit and the rest is dropped.
					if (!FsListUtil.newEntryAllowed(listModel, maxEntries)) {
						return;
					}
					final Template template = (Template) element.getElement();
					Data templateWrapper = ((AbstractListDataFactory) formElement.getDataFactory()).
							createData(uiContext.getSpecialistsBroker(), template);

					final FormData formData = templates.getTemplateUidType() == IDProvider.UidType.TEMPLATESTORE_LINKTEMPLATE ?
							formElement.getDataFactory().create(
							templateWrapper,
							(LinkTemplate) template,
							uiContext.getPersistencyLanguage(), null) :
							formElement.getDataFactory().create(templateWrapper, template);

					// calc index
					final AddIndexPropertyValue indexProperty = (AddIndexPropertyValue) _availableProperties.
							get("add-index");
					// Recomputed for each element because every insertion changes the model the
					// index is based on.
					final int index = indexProperty.calculateInsertIndex(listModel,
							getSelectedRows(uiContext),
							formElement.getConfiguration().getActionEntry(actionCommand()),
							AddIndexPropertyValue.Values.DEFAULT.name());
					listModel.add(index, formData);
					// update context
					uiContext.handle(new ValueChanged(index));
					uiContext.handle(new IntervalSelection(new int[]{index, index},
							true));
					uiContext.handle(new ScrollToVisible(index));
				}
			}
		}
	}

	/**
	 * An explicit subform index takes precedence and is wrapped into a one-element array;
	 * otherwise the selected-rows value of the context is returned as it is.
	 */
	private static int[] getSelectedRows(final GadgetActionEvent.GadgetUIContext uiContext) {
		final Object addIndex = uiContext.getValue("SUBFORM_INDEX");
		final int[] selectedRows = addIndex != null ? new int[]{(Integer) addIndex} :
				(int[]) uiContext.getValue("SELECTED_ROWS");
		return selectedRows;
	}

}
