/*
 * Exports a Query element's select statement as one file named Query.xml and returns no files for
 * any other element. Content is built only when the file info asks for it, and isExporterFrom
 * claims that exact file name for Query elements when matching files to exporters.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.Collections;
import java.util.List;

/**
 * Exporter for queries.
 */
public class QueryExporter implements DelegatingElementExporter {

    /** The file name of the exported document. */
    public static final String FILE_NAME = "Query.xml";

    @Override
    public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
        if (element instanceof Query) {
            final ExportFileInfo fileInfo = new ByteArrayFileInfo<Query>((Query) element, false) {
                @Override
                byte[] loadContent() {
                    String select = getElement().getSelectStatementAsString();
                    if (select != null) {
                        // Trims the statement, turns CRLF into LF and adds one final newline: "
                        // SELECT\r\n x \r\n" becomes "SELECT\n x\n". A lone CR is left as it is.
                        select = select.trim().replaceAll("\r\n", "\n") + '\n';
                        return ExportUtil.toByteArray(select, true);
                    } else {
                        // A null statement still yields the file, just with empty content.
                        return ExportUtil.EMPTY_BYTE_ARRAY;
                    }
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
    public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo fileInfo) {
        // Exact name match, so a file named "query.xml" is not claimed.
        return element instanceof Query && fileInfo.getName().equals(FILE_NAME);
    }

}
