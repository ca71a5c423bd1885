/*
 * Imports the GOM source of a template-store element during the target import and, for
 * AbstractGomSourceProvider targets, its default data. Table format templates are skipped. A parse
 * error in the source is logged as a warning and does not stop the import. The importing flag is
 * set around the work and reset in the finally block, even when an exception is thrown.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.templatestore.AbstractGomSourceProvider;

import java.io.IOException;

public class GomSourceImporter extends AbstractImporter {
  /**
   * The two %s slots take the element uid and the parser message.
   */
  public static final String LOG_WARNING = "cannot import gom source for template '%s' - %s";

  @Override
  public void targetImport(final ImportContext context, final ImportElement element) throws IOException {
    final IDProvider target = element.getTargetElement();
    if (target instanceof GomSourceProvider && !(target instanceof TableFormatTemplate)) {
      setImporting(target, true);
      try {
        final GomSourceProvider provider = (GomSourceProvider) target;

        final String gomSource = ExportUtil.getStringFileContent(context, element, false, "GomSource.xml");
        // A missing or empty GomSource.xml leaves the current source unchanged.
        if (gomSource != null && !gomSource.isEmpty()) {
          try {
            provider.setGomSource(gomSource);
          } catch (final ParsingError e) {
            context.logWarning(String.format(LOG_WARNING, element.getUid(), e.getMessage()), GomSourceImporter.class);
          }
        }
        // Defaults are imported even when the GOM source above failed to parse or was missing.
        if (target instanceof AbstractGomSourceProvider) {
          final DataMerger importer = new DataMerger(context, element);
          final String dataXml = importer.buildFallbackXml();
          ((AbstractGomSourceProvider) target).importDefaultsXml(dataXml);
        }
      } finally {
        setImporting(target, false);
      }
    }
  }
}
