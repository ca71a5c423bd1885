package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.server.export.ExportAbortedException;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.templatestore.SchemaExportHelper;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.or.impl.ContentDataExport;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;

/**
 * This export handler writes serialized content store rows of the project
 * into archive entries, if the export parameters
 * contain the export of table data.
 * Revisions for content will also be exported if
 * the export parameters contain a snapshot or partial export.
 * Schema configurations and the database configuration are written as well.
 *
 */
public class ContentHandler implements ExportHandler {
    /**
     * The name of an attribute containing all revisions of content.
     */
    public static final String CONTENT_REVISIONS_ATTRIBUTE_NAME = "contentRevisions";


    /**
     * For each schema this may write "<id>_data.xml", and it always attempts "<id>_schema.cfg". It
     * writes "fs-database.conf" once at the end. All of them go through one shared file buffer,
     * because an entry's length must be known before its header is written.
     */
    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream tgzOut) throws IOException {
        //Wir holen uns unseren ContentManager, mit dem wir danach die Layer ermitteln.
        final ContentManager contentManger = (ContentManager) exporter.getManager("ContentManager");

        final long projectId = exporter.getProject().getID();

        //Wir holen uns die TemplateStore-Instanz
        final TemplateStoreRoot templateStore = (TemplateStoreRoot) exporter.getStoreManager().getAccessStore(projectId, Store.Type.TEMPLATESTORE.getName(), false);

        String entryName;
        LayerDTO layerDTO;

        //Um die Layer-Konfiguration nicht mehrfach zu schreiben, überspringen wir schon exportierte Layer
        final Set<String> exportedLayers = new TreeSet<String>();
        final StringBuilder layerConfBuilder = new StringBuilder();

        //Hier werden die Serialisierten Zeilen gepuffert. Das ist nötig, da die EntryLänge vorher bekannt sein muss
        final FileBufferedOutputStream buffer = new FileBufferedOutputStream();

        //Wir iterieren über jedes Schema
        for (final SchemaImpl schema : templateStore.getChildren(SchemaImpl.class, true)) {
            //Wir holen uns ein paar interessante Daten aus dem Schema, bevor wir anfangen
            final boolean syncable = schema.isSyncable();
            final boolean readOnly = schema.isReadOnly();

            //Wir exportieren TableData nur, wenn es auch gefordert ist
            if (!readOnly && syncable && exporter.getExportParameters().getExportTableData()) {
                // In a snapshot only the upper time bound applies. Otherwise the min and max
                // revision times, plus the partial flag, restrict the rows.
                final long to = exporter.getExportParameters().getMaxRevisionTime();
                final ContentDataExport.ExportParameter param;
                if (exporter.getExportParameters().isSnapshot()) {
                    param = new ContentDataExport.ExportParameter(to);
                } else {
                    param = new ContentDataExport.ExportParameter(exporter.getExportParameters().getMinRevisionTime(), to, exporter.getExportParameters().isPartialExport());
                }

                //Der Listener sammelt Zeitstempel und Task-IDs der exportierten Zeilen
                final TableExportListener tableExportListener = new TableExportListener(exporter);

                // Only unchecked errors are caught and logged, so one failing schema does not stop
                // the others. An ExportAbortedException from export errors propagates, unless it
                // is itself unchecked.
                try {
                    entryName = schema.getId() + "_" + "data.xml";

                    exporter.setStatus("Writing " + entryName, true);

                    //Erzeuge einen Helfer
                    final SchemaExportHelper seh = new SchemaExportHelper(schema, tableExportListener, param,
                        exporter.getManager(ContentManager.class));

                    //Hole + speichere die Daten
                    final String ex = seh.exportTableData(buffer);

                    //Wenn es Exporterrors gab, dann gilt der ganze Export als korrupt.
                    if (ex.trim().length() != 0) {
                        exporter.log("Content export errors:");
                        exporter.log(ex);
                        throw new ExportAbortedException(ex);
                    }

                    //Wir tragen den Puffer als Entry ein
                    tgzOut.putNextEntry(entryName, buffer.getLength());
                    try {
                        buffer.writeBack(tgzOut);
                    } finally {
                        tgzOut.closeEntry();
                    }
                } catch (UncheckedException t) {
                    exporter.log("Error exporting table data for schema " + schema.getId() + " - " + t, t);
                } finally {
                    // The buffer is closed and reset in every case, so the next entry starts from
                    // an empty buffer even after a failure.
                    buffer.close();
                    buffer.reset();
                }

                // Revision collection relies on the timestamps the listener gathered during the
                // table export. It therefore has to run after exportTableData.
                if (exporter.getExportParameters().isSnapshot() ||
                    exporter.getExportParameters().isPartialExport()) {
                    // collect revisions
                    final ServerRepositoryManager repositoryManager = exporter.getManager(ServerRepositoryManager.class);
                    // This is the shared set stored on the exporter, so revisions from all schemas
                    // accumulate in one place.
                    final SortedSet<Long> contentRevisionIds = ContentHandler.getContentRevisions(exporter);
                    final RevisionIdListener listener = new RevisionIdListener(exporter, "Reading content revisions");
                    try {
                        final Set<Long> revisionTimeStamps = tableExportListener.getTimeStamps();
                        // Skips the repository call when the table export saw no usable
                        // timestamps.
                        if (!revisionTimeStamps.isEmpty()) {
                            repositoryManager.exportRevisionsByTimeStamp(projectId, revisionTimeStamps, null,
                                listener);
                            exporter.setStatus("Read " + listener.getCount() + " content revisions", true);
                        }
                    } catch (UncheckedException t) {
                        exporter.log("Error reading content revisions for schema '" + schema.getId() + "' - " + t, t);
                    } finally {
                        buffer.close();
                        buffer.reset();
                        // Added in finally, so revision ids read before a failure are still kept.
                        contentRevisionIds.addAll(listener.getRevisionIds());
                    }
                    final SnapshotRepositoryHandler.SnapshotRevisions smr = SnapshotRepositoryHandler.getSnapshotRevisions(exporter);
                    smr.addRevisions(contentRevisionIds);

                    // Task files and revision metadata are only exported for snapshots. Partial
                    // exports stop after recording the revisions.
                    if (exporter.getExportParameters().isSnapshot()) {
                        // collect task related revision data
                        final SnapshotRepositoryHandler.SnapshotCreator creator = new SnapshotRepositoryHandler.SnapshotCreator(
                            exporter, tgzOut, repositoryManager, buffer,
                            exporter.getExportParameters().getBackupEndRevision());
                        creator.exportTaskFiles(tableExportListener.getTaskIds());
                        final SortedSet<Long> taskRevisionIds = creator.getRevisions();
                        smr.addRevisions(taskRevisionIds);

                        // also export revision meta data
                        creator.exportRevisionMetas(contentRevisionIds);
                        creator.exportRevisionMetas(taskRevisionIds);
                    }

                }
            }

            // Create the XML Schema
            final Document doc = new SchemaSerializer().write(schema.getOrSchema(), new SerializerContext());
            final String xml = XmlUtilities.getXML(doc);

            entryName = schema.getId() + "_schema.cfg";
            exporter.setStatus("Writing " + entryName, true);

            // The layer may be unknown. In that case a null DTO leads to a properties map that
            // contains only the import flags.
            layerDTO = contentManger.getLayer(schema.getLayer());

            try {
                final StringBuilder layerConf = new StringBuilder();

                // Create a map of the properties that will be written into the entry
                final Map<String, String> props;

                if (layerDTO != null)
                    props = layerDTO.getParameters(true);
                else
                    props = new HashMap<String, String>();

                // Add entries needed for import
                props.put("syncable", syncable ? "1" : "0");
                props.put("readOnly", readOnly ? "1" : "0");
                props.put("name", schema.getLayer());

                //Parameter können mit dem Layernamen gefolgt von einem Punkt beginnen
                final String headerPattern = schema.getLayer() + '.';

                //Wir iterieren über die Parameter
                for (final Map.Entry<String, String> param : props.entrySet()) {
                    //Wir wollen einen Blick auf den Key werfen
                    String key = param.getKey();

                    //Wenn dieser mit unserem Pattern beginnt, dann schneiden wir den Teil aus
                    if (key.startsWith(headerPattern)) key = key.substring(headerPattern.length());

                    final String v;

                    //Aus Sicherheitsgründen exportieren wir niemals einen Usernamen oder ein Passwort.
                    if ("jdbc.PASSWORD".equals(key) || "jdbc.USER".equals(key))
                        v = "";
                    else
                        v = param.getValue();

                    //Wenn es nicht null ist, dann schreiben wir key=value getrennt durch Newlines
                    if (v != null)
                        layerConf.append(key).append('=').append(v).append('\n');
                }

                // A blank line separates the properties section from the "[schema xml]" section.
                layerConf.append('\n');

                buffer.write("[schema properties]\n".getBytes("UTF-8"));
                buffer.write(layerConf.toString().getBytes("UTF-8"));

                // write xml
                buffer.write("[schema xml]\n".getBytes("UTF-8"));
                buffer.write(xml.getBytes("UTF-8"));


                tgzOut.putNextEntry(entryName, buffer.getLength());
                try {
                    buffer.writeBack(tgzOut);
                } finally {
                    tgzOut.closeEntry();
                }
            } catch (UncheckedException t) {
                exporter.log("Error exporting schema " + schema.getId() + " config - " + t, t);
            } finally {
                buffer.close();
                buffer.reset();
            }

            //Jeden Layer nehmen wir nur einmal in die Datenbank-Konfiguration auf
            if (schema.getLayer() == null || exportedLayers.contains(schema.getLayer()))
                continue;

            exportedLayers.add(schema.getLayer());

            //Mit Hashüberschrift
            layerConfBuilder.append("# ").append(schema.getLayer()).append('\n');

            //Es hat ein Layer-Entry, dann nimm´s, ansonsten leer...
            final Map<String, String> props;

            if (layerDTO != null)
                props = layerDTO.getParameters(true);
            else
                props = new HashMap<String, String>();

            // Add entries needed for import
            props.put(schema.getLayer() + ".syncable", syncable ? "1" : "0");
            props.put(schema.getLayer() + ".readOnly", readOnly ? "1" : "0");

            for (final Map.Entry<String, String> param : props.entrySet()) {
                final String key = param.getKey();

                layerConfBuilder.append(key).append('=');

                // Matched by suffix, so prefixed keys such as "db1.jdbc.USER" are written with an
                // empty value.
                if (key.endsWith("jdbc.PASSWORD") || key.endsWith("jdbc.USER"))
                    layerConfBuilder.append('\n');
                else
                    layerConfBuilder.append(param.getValue()).append('\n');
            }
        }

        //Wir prüfen, ob wir Daten für eine layer.conf vorliegen haben. Da muss es auch exportierte Layer geben.
        if (layerConfBuilder.length() == 0)
            return;

        // Logging
        exporter.setStatus("Writing fs-database.conf", true);

        final PrintWriter pw = new PrintWriter(new OutputStreamWriter(buffer, "UTF-8"));
        try {
            pw.print("DATABASES=");

            //Layer-Namen durchlaufen und mit Komma dazwischen anhängen
            for (final Iterator<String> it = exportedLayers.iterator(); ; ) {
                pw.print(it.next());

                if (!it.hasNext())
                    break;

                pw.print(',');
            }

            pw.println();

            //Layer.conf-Daten anhängen
            pw.print(layerConfBuilder);

            // Flushed before getLength so the buffer holds all the encoded bytes.
            pw.flush();

            //Neuer Entry für ein Layer-Conf
            tgzOut.putNextEntry("fs-database.conf", buffer.getLength());
            try {
                buffer.writeBack(tgzOut);
            } finally {
                tgzOut.closeEntry();
            }
        } finally {
            buffer.close();
        }
    }

    /**
     * Gibt die im Exporter gesammelten Revisionen von Contentobjekten zurück und legt die Menge bei Bedarf an.
     */
    public static SortedSet<Long> getContentRevisions(final ProjectExporter exporter) {
        // Created lazily and stored on the exporter, so every caller in one export sees the same
        // set.
        SortedSet<Long> contentRevisions = (SortedSet<Long>) exporter.getAttribute(CONTENT_REVISIONS_ATTRIBUTE_NAME);
        if (contentRevisions == null) {
            contentRevisions = new TreeSet<Long>();
            exporter.setAttribute(CONTENT_REVISIONS_ATTRIBUTE_NAME, contentRevisions);
        }
        return contentRevisions;
    }

    /**
     * Collects row timestamps for snapshot or partial exports, and task ids for snapshots only. It
     * also reports per-row progress.
     */
    private static class TableExportListener implements TableDataListener {
        private final ProjectExporter _export;
        private final boolean _listenToTimeStamps;
        private final SortedSet<Long> _timeStamps = new TreeSet<Long>();
        private final boolean _listenToTaskIds;
        private final SortedSet<Long> _taskIds = new TreeSet<Long>();
        private String _table;
        private int _rowCount;

        TableExportListener(final ProjectExporter export) {
            _export = export;
            _listenToTimeStamps = export.getExportParameters().isSnapshot() || export.getExportParameters().isPartialExport();
            _listenToTaskIds = export.getExportParameters().isSnapshot();
        }

        public void setCurrentTable(final String table) {
            _table = table;
            _export.log("exporting table '" + _table + '\'');
            _export.setOperationProgress(-1);
        }

        @Override
        public void setTotalRows(final int totalRows) {
            _rowCount = totalRows;
            _export.log("row count = " + _rowCount);
            _export.setOperationProgress(-1);
        }

        public void setCurrentRow(final int currentRow) {
            // When _rowCount is 0, the float division gives NaN or infinity instead of throwing.
            _export.setOperationProgress((float) currentRow / (float) _rowCount);
            _export.setStatus("Exporting table '" + _table + "' row " + currentRow + '/' + _rowCount, false);
        }

        @Override
        public boolean listenToTimeStamps() {
            return _listenToTimeStamps;
        }

        @Override
        public void addTimeStamp(final long timeStamp) {
            // Zero, negative and Long.MAX_VALUE timestamps are dropped.
            if (timeStamp > 0 && timeStamp < Long.MAX_VALUE) {
                _timeStamps.add(timeStamp);
            }
        }

        public SortedSet<Long> getTimeStamps() {
            return _timeStamps;
        }

        @Override
        public boolean listenToTaskIds() {
            return _listenToTaskIds;
        }

        @Override
        public void addTaskId(final long taskId) {
            _taskIds.add(taskId);
        }

        public SortedSet<Long> getTaskIds() {
            return _taskIds;
        }

        @Override
        public void logError(final Throwable t) {
            _export.log("Export table data error - " + t, t, true);
        }
    }

    /**
     * Records the revision id of every REVISION_TYPE file and still counts all files through the
     * superclass.
     */
    private static class RevisionIdListener extends ExportProgressListener {
        private TreeSet<Long> _revisionIds = new TreeSet<Long>();

        RevisionIdListener(final ProjectExporter exporter, final String message) {
            super(exporter, message);
        }

        public SortedSet<Long> getRevisionIds() {
            return _revisionIds;
        }

        @Override
        public boolean nextFile(final File file) throws IOException {
            if (file.getType().equals(Type.REVISION_TYPE)) {
                _revisionIds.add(file.getRevisionId());
            }
            return super.nextFile(file);
        }
    }
}
