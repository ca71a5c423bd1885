/*
 * For script and workflow elements, reads a key stroke from Shortcut.txt and registers it for the
 * target within the project through the ShortcutManager. Any shortcut the element already has is
 * unregistered first. A failure to reserve or register is logged as a warning and not thrown.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.manager.ShortcutManager;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;

import javax.swing.KeyStroke;

/**
 * Imports a shortcut for a script or workflow element.
 *
 */
public class ShortcutImporter extends AbstractImporter {

  /**
   * The logger.
   */
  static final Class<?> LOGGER = ShortcutImporter.class;

  @Override
  public void targetImport(final ImportContext context, final ImportElement element) throws IOException {
    final IDProvider targetElement = element.getTargetElement();
    if (targetElement instanceof Script || targetElement instanceof Workflow) {
      final String shortcutString = ExportUtil.getStringFileContent(context, element, false, "Shortcut.txt");
      if (shortcutString != null) {
        // KeyStroke.getKeyStroke returns null for text it cannot parse. In that case nothing
        // changes, and the old shortcut stays registered.
        final KeyStroke keyStroke = KeyStroke.getKeyStroke(shortcutString.trim());
        if (keyStroke != null) {
          final long projectId = context.getProject().getId();
          final long targetId = targetElement.getId();
          final ShortcutManager shortcutManager = context.getManager(ShortcutManager.class);
          final Shortcut shortcut = new Shortcut(targetId, keyStroke);
          final Shortcut oldShortcut = shortcutManager.getShortcut(projectId, targetId);
          if (oldShortcut != null) {
            // The old shortcut is removed before the new one is reserved. If reserving or
            // registering then fails, the element is left with no shortcut.
            shortcutManager.unregisterShortcut(projectId, oldShortcut);
          }
          // Registration is tried only after the reservation succeeds. Either step failing leads
          // to the warning.
          boolean success = shortcutManager.reserveShortcut(projectId, shortcut);
          if (success) {
            success = shortcutManager.registerShortcut(projectId, shortcut);
          }
          if (!success) {
            Logging.logWarning("Unable to register shortcut '" + shortcutString + "' for element " + targetId, LOGGER);
          }
        }
      }
    }
  }
}
