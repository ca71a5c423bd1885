/*
 * Exports the project's registry databases into the archive, limited to values inside the export's
 * revision time range. The list of databases comes from the inherited exportDbInfos. Each database
 * is walked through an ExportValueListener that writes to the archive and counts entries and
 * blobs. The summed counts are reported as status lines and finally handed to exportStats.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryImpl;
import de.galbevo.firstspirit.registry.RegistryUtil;
import de.galbevo.firstspirit.registry.ServerRegistryManager;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Export handler for exporting the project registries.
 */
public class PartialRegistryHandler extends RegistryHandler {

    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
        final ServerRegistryManager registryManager = exporter.getManager(ServerRegistryManager.class);
        final long projectId = exporter.getProject().getID();

        exporter.setStatus("Exporting registry databases and BLOBs", true);

        // read list of registries
        final List<Pair<String, String>> dbs = exportDbInfos(projectId, registryManager, out);

        final long from = exporter.getExportParameters().getMinRevisionTime();
        final long to = exporter.getExportParameters().getMaxRevisionTime();

        // package all registries
        long entryCount = 0;
        long entryBytes = 0;
        long blobCount = 0;
        long blobBytes = 0;

        try {
            for (final Pair<String, String> db : dbs) {
                final String dbPath = RegistryUtil.getDbName(db.getKey(), db.getValue());
                exporter.setStatus("Exporting registry database " + dbPath, false);

                // A fresh listener per database keeps its counters separate; they are added to the
                // running totals after each walk.
                final ExportValueListener listener = new ExportValueListener(exporter, dbPath, out);
                listener.setChangedTimeBounds(from, to);
                // Values are iterated by the last-changed key, starting at the lower bound. The
                // listener also holds both bounds from the line above.
                registryManager.iterateValues(projectId, db.getKey(), db.getValue(), (Key) RegistryImpl.LAST_CHANGED_KEY, from, listener, true);

                entryCount += listener.getEntryCount();
                entryBytes += listener.getEntryBytes();
                blobCount += listener.getBlobCount();
                blobBytes += listener.getBlobBytes();
            }
        } catch (RegistryException e) {
            // Wraps the registry error so the method still throws only IOException, keeping the
            // original as cause. The first failing database ends the export, and the totals
            // gathered so far are not reported.
            final IOException ioe = new IOException("Error reading registry - " + e);
            ioe.initCause(e);
            throw ioe;
        }

        // Sizes are shown with a dynamically chosen unit.
        exporter.setStatus(
                dbs.size()
                        + " registry databases exported ("
                        + entryCount
                        + " entries, "
                        + StringUtil.getHumanReadableSize(entryBytes, StringUtil.SizeUnit.DYNAMIC, true)
                        + ')',
                true
        );

        exporter.setStatus(
                blobCount
                        + " registry BLOBs exported ("
                        + StringUtil.getHumanReadableSize(blobBytes, StringUtil.SizeUnit.DYNAMIC, true)
                        + ')',
                true
        );

        exportStats(dbs.size(), entryCount, entryBytes, blobCount, blobBytes, out);
    }
}
