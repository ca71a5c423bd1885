package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPermission;
import de.galbevo.firstspirit.service.permission.PermissionUtil;

/**
 * Editor value for this PermissionForm.
 *
 */
public interface PermissionEditorValue extends EditorValue<Permissions> {

  /**
   * The default key of the permission elements
   */
  String PERMISSIONS_KEY = "PERMISSIONS";

  /**
   * Default priority, int value for the <code>priority</code> parameter of {@link Permission}s.
   */
  int ALLOW_PRIORITY = PermissionUtil.ALLOW_PRIORITY;

  /**
   * Default priority, int value for the <code>priority</code> parameter of {@link Permission}s that are created based on a <code>deny</code> mapping.
   */
  int DENY_PRIORITY = PermissionUtil.DENY_PRIORITY;

  /**
   * Default name, String value for the <code>groupname</code> parameter of {@link Permission}s that are created based on a <code>deny</code> mapping.
   */
  String DEFAULT_GROUP_NAME = "";

  /**
   * {@inheritDoc}.
   */
  @Override
  GomPermission getForm();
}
