/*
 * Sets the ruleset definition of a RulesetContainer target from the element's Ruleset.xml, with
 * the XML prolog removed and the text trimmed.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.RulesetContainer;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;

/**
 * Import the "Ruleset.xml" file as ruleset definition of ruleset containers.
 *
 */
public class RulesetImporter extends AbstractImporter {

    /**
     * log-message will be used if warnings occur
     * <ul>
     * <li><code>%1$s</code> uid of the template</li>
     * <li><code>%2$s</code> detail message</li>
     * </ul>
     */
    public static final String LOG_WARNING = "cannot import rules for template '%s' - %s";

    @Override
    public void targetImport(ImportContext context, ImportElement element) throws IOException {
        final IDProvider target = element.getTargetElement();
        if (target instanceof RulesetContainer) {
            String rule = ExportUtil.getStringFileContent(context, element, false, "Ruleset.xml");
            // Missing or empty content leaves the current definition unchanged.
            if (rule != null && !rule.isEmpty()) {
                // A RuntimeException from stripping or setting the rules is logged as a warning
                // with the element uid and the exception message instead of failing the import.
                try {
                    rule = ExportUtil.stripXmlProlog(rule).trim();
                    ((RulesetContainer) target).setRulesetDefinition(rule);
                } catch (RuntimeException e) {
                    context.logWarning(String.format(LOG_WARNING, element.getUid(), e.getMessage()), RulesetImporter.class);
                }
            }
        }
    }

}
