package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.InputStream;

/**
 * <p>Import handlers are called when importing a project.</p>
 *
 * <p>The handlers get called once for analysing an entry and once for transferring it.</p>
 */
public interface ImportEntryHandler {

    /**
     * <p>Does this handler accept the given entry?</p>
     *
     * @param entryName the name of the entry to check
     *
     * @return true, if this handler accepts the given entry, otherwise false
     */
    boolean accept(String entryName);

    /**
     * <p>Analysis phase. Analyzes the given entry and adjusts the metadata and/or
     * stores objects in the context for use by other handlers.</p>
     *
     * @param context     the import context
     * @param entryName   the entry's name
     * @param inputStream the entry's input stream
     */
    void analyse(ImportContext context, String entryName, InputStream inputStream);

    /**
     * <p>Transfer phase. Transfers the given entry.</p>
     *
     * @param context       the import context
     * @param entryName     the entry's name
     * @param streamContent the entry's content
     */
    void transfer(ImportContext context, String entryName, StreamContent streamContent);

}
