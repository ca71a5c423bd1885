/*
 * Creates a folder below a parent folder through a naming dialog and then opens the new folder.
 * perform looks up the parent's UI element and stops if it is missing or its package pool forbids
 * changes. It then shows the dialog with the title from setTitle or a localized default, checks
 * for a locked package, creates the folder from the chosen UID suggestion and display names, and
 * hands the result to the DisplayElementOperation. Lock and deletion failures are logged and then
 * reported through a RequestOperation.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;

import java.util.Map;
import java.util.Objects;

public class CreateFolderOperationImpl implements CreateFolderOperation {

	/**
	 * Passed to Logging.logError as the logging category.
	 */
	private static final Class<CreateFolderOperationImpl> LOGGER = CreateFolderOperationImpl.class;
	private final SpecialistsBroker _broker;
	private final GuiHost _host;

	/**
	 * Null means perform falls back to the localized default title.
	 */
	private String _title;

	public CreateFolderOperationImpl(final SpecialistsBroker broker, final GuiHost host) {
		_broker = broker;
		_host = host;
	}


	@Override
	public void setTitle(String title) {
		_title = title;
	}


	@Override
	public void perform(IDProvider parentFolder) {

		final GuiStoreElement uiElement = _broker.requireSpecialist(UIStoreAgent.TYPE).getUiElement(parentFolder);
		// Since && binds tighter than ||, this returns when there is no UI element, or when it is
		// an AbstractGuiStoreElement whose package pool is not changeable; other GuiStoreElement
		// types pass.
		if (uiElement == null || uiElement instanceof AbstractGuiStoreElement && !((AbstractGuiStoreElement) uiElement).isPackagePoolChangeable(true)) {
			return;
		}

		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		try {
			final String title = _title != null ? _title : localizationAgent.getMessage("de.galbevo.firstspirit.client_AddFolderMsg");
			final NamingNodeDialog dlg = new NamingNodeDialog(_host, title, true, uiElement.hasFolderChildUid());
			// A false result means the dialog was cancelled, so nothing is created.
			if (!dlg.getResult()) {
				return;
			}

			NamingNodeComponent.NamingResultProperties properties = dlg.getResultProperties();
			final String suggestion = properties.getUidSuggestion();
			final Map<Language, String> lang2displayMap = properties.getLanguage2displayNameMapping();

			// This check runs after the dialog, so for a locked package the entered names are
			// discarded and only an error dialog is shown.
			if (PackageHelper.elementIsPartOfLockedPackage(parentFolder, _broker)) {
				PackageHelper.displayCouldNotBeCreatedErrorDialog(_broker);
				return;
			}

			final GuiStoreElement newUiFolder = uiElement.createFolder(suggestion, lang2displayMap);

			final IDProvider newFolder = newUiFolder.getStoreElement();
			// A null store element only skips the display step; the folder has already been
			// created.
			if (newFolder != null) {
				// requireNonNull turns a missing DisplayElementOperation into a
				// NullPointerException instead of silently skipping the display.
				final DisplayElementOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(DisplayElementOperation.TYPE));
				operation.perform(newFolder);
			}
		} catch (final LockException e) {
			final String user = e.getUserLoginName();
			final String msg = localizationAgent.getMessage("fs.client.action.NewFolderAction_ParentLockMsg", String.valueOf(e.getObjectId()), user);
			Logging.logError("could not create folder, parent (ID=" + e.getObjectId() + "' is locked by '" + user + "'", LOGGER);
			final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			// The user sees the generic error line followed by the localized detail naming the
			// locked object ID and the login holding the lock.
			operation.perform(localizationAgent.getMessage("fs.client.action.NewFolderAction_ParentLockErrorMsg") + '\n' + msg);
		} catch (final ElementDeletedException e) {
			final String msg = localizationAgent.getMessage("fs-resource.fs.client.action.NewFolderAction_ElementDeletedMsg", String.valueOf(e.getStoreElementId()));
			Logging.logError("could not create folder, parent (ID=" + e.getStoreElementId() + "' is deleted.", LOGGER);
			final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			operation.perform(localizationAgent.getMessage("fs-resource.fs.client.action.NewFolderAction_ElementDeletedErrorMsg") + '\n' + msg);
			// The parent's UI element is refreshed only in the deletion case, not after a lock
			// failure.
			uiElement.refresh();
		}
	}

}
