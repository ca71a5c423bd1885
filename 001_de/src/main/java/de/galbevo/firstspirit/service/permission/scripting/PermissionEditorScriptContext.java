package de.galbevo.firstspirit.service.permission.scripting;

import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.service.permission.PermissionsProvider;

/**
 * The context in which a permission editor script is executed.
 */
public interface PermissionEditorScriptContext extends GuiScriptContext, PermissionsProvider {
}
