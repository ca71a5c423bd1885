/*
 * Sets the select statement of a Query target from the element's Query.xml, with the XML prolog
 * removed. Targets of any other type are left untouched.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;

/**
 * Import the "Query.xml" file as query for Q templates.
 *
 */
public class QueryImporter extends AbstractImporter {
    @Override
    public void targetImport(ImportContext context, ImportElement element) throws IOException {
        final IDProvider target = element.getTargetElement();
        if (target instanceof Query) {
            String query = ExportUtil.getStringFileContent(context, element, false, "Query.xml");
            // Null content, meaning no Query.xml was available, keeps the current statement.
            if (query != null) {
                query = ExportUtil.stripXmlProlog(query);
                ((Query) target).setSelectStatement(query);
            }
        }
    }

}
