/*
 * For elements that are RulesetContainers, exports the ruleset definition as Ruleset.xml and maps
 * that file name back to such elements; every other element gets no file.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.RulesetContainer;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.Collections;
import java.util.List;

public class RulesetExporter implements DelegatingElementExporter {
    public static final String FILE_NAME = "Ruleset.xml";

    @Override
    public List<? extends ExportFileInfo> exportFiles(final ExportContext context, IDProvider element) {
        // Non-container elements yield an empty list, so no Ruleset.xml is written for them.
        if (element instanceof RulesetContainer) {
            ExportFileInfo fileInfo = new ByteArrayFileInfo<IDProvider>(element, false) {
                @Override
                byte[] loadContent() {
                    // The definition is read from the element when the content is loaded, not when
                    // the file info is created.
                    String ruleset = ((RulesetContainer)getElement()).getRulesetDefinition();
                    return ExportUtil.toByteArray(ruleset, true);
                }

                @Override
                public String getName() {
                    return FILE_NAME;
                }

                @Override
                String calculateMimeType() {
                    return ExportUtil.getXmlMimeType();
                }
            };
            return Collections.singletonList(fileInfo);
        }
        return Collections.emptyList();
    }

    @Override
    public boolean isExporterFrom(ExportContext context, IDProvider element, FileInfo fileInfo) {
        // Both the element type and the exact file name must match.
        return element instanceof RulesetContainer && fileInfo.getName().equals(FILE_NAME);
    }
}
