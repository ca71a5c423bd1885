/*
 * Script context for permission editor scripts. GUI host, script, element and properties are
 * handled by the superclass. Each permission method is passed straight to the PermissionsProvider
 * given at construction, and no permission state is kept here.
 */
package de.galbevo.firstspirit.service.permission.scripting;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;
import de.galbevo.firstspirit.service.permission.PermissionsProvider;
import de.galbevo.firstspirit.service.permission.groups.Group;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

import java.util.Map;

/**
 * @exclude
 */
public class PermissionEditorScriptContextImpl extends GuiScriptContextImpl implements PermissionEditorScriptContext {

	/**
	 * Set once by the constructor; if a null provider is passed, every permission method throws
	 * NullPointerException.
	 */
	private PermissionsProvider _editor = null;

	public PermissionEditorScriptContextImpl(PermissionsProvider editor, final GuiHost guiHost, final Script script,
	                                         final StoreElement storeElement, final Map properties) {
		// The superclass receives the GUI arguments first; the provider is stored afterwards and
		// is not needed by the superclass.
		super(guiHost, script, storeElement, properties);
		_editor = editor;
	}

	/**
	 * {@inheritDoc}
	 */
	public GroupRoot getRoot() {
		return _editor.getRoot();
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getOperationNames() {
		return _editor.getOperationNames();
	}

	/**
	 * {@inheritDoc}
	 */
	public Group[] getAllowed(String operation) {
		return _editor.getAllowed(operation);
	}

	/**
	 * {@inheritDoc}
	 */
	public Group[] getForbidden(String operation) {
		return _editor.getForbidden(operation);
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearSelections(String operation) {
		_editor.clearSelections(operation);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAllowed(String operation, Group[] groups) {
		// The array goes to the provider as given. This class keeps no copy of the selection, so
		// getAllowed reads back whatever the provider holds.
		_editor.setAllowed(operation, groups);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setForbidden(String operation, Group[] groups) {
		_editor.setForbidden(operation, groups);
	}
}
