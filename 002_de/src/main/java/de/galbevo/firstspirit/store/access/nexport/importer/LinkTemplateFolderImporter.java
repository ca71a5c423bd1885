/*
 * Copies the Config.xml content of an imported element into its target when that target is a link
 * template folder.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;

public class LinkTemplateFolderImporter extends AbstractImporter
{
  @Override
  public void targetImport(final ImportContext context, final ImportElement element) throws IOException
  {
    final IDProvider target = element.getTargetElement();
    if (target instanceof LinkTemplateFolder)
    {
      final String config = ExportUtil.getStringFileContent(context, element, false, "Config.xml");
      // A missing or empty Config.xml leaves the folder's existing configuration unchanged.
      if (config != null && !config.isEmpty())
      {
        ((LinkTemplateFolder) target).setConfiguration(config);
      }
    }
  }
}
