/*
 * For script elements only, copies the exported view script onto the target. A missing or empty
 * file leaves the script's current view script untouched.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;

/**
 * Imports a script element.
 *
 */
public class ScriptImporter extends AbstractImporter {

  /**
   * Imports the view script of a script element.
   */
  @Override
  public void targetImport(final ImportContext context, final ImportElement importElement) throws IOException {
    final IDProvider targetElement = importElement.getTargetElement();
    if (targetElement instanceof Script) {
      final String viewScript = ExportUtil.getStringFileContent(context, importElement, false, "ViewScript.txt");
      if (viewScript != null && !viewScript.isEmpty()) {
        ((Script)targetElement).setViewScript(viewScript);
      }
    }
  }
}
