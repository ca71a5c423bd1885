/*
 * Imports schema table data and content revisions from export entries in two phases. During
 * analyse, a _data.xml entry is scanned for per-table row counts, which are stored in the context
 * under "schema2tableRowCount" and keyed by the exported schema id. A content_revisions.txt entry
 * is handed straight to the repository manager during analyse. During transfer, a _data.xml entry
 * is either installed as backup data or replayed through a SAX data import handler into a session
 * for the remapped schema, and the schema XML is then written to the current revision. The handler
 * has no fields of its own: state passes between calls through context attributes, so analyse must
 * run before transfer for row counts to exist.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.server.export.IdContextImpl;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.ProjectImporter;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.templatestore.DataImportHandler;
import de.galbevo.firstspirit.store.access.templatestore.DataImportHandler31;
import de.galbevo.firstspirit.store.access.templatestore.ReleaseDataImportHandler31;
import de.galbevo.firstspirit.store.access.templatestore.SessionHandlerImpl;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SessionHandler;
import de.galbevo.or.impl.SessionImpl;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.or.schema.Schema;
import de.galbevo.storage.RevisionImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This handler imports table data (_data.xml entries) and content revisions from a text export file to a
 * FirstSpirit project.
 */
public class TableDataHandler implements ImportEntryHandler {

    /**
     * Suffix of table data entries.
     */
    public static final String ENTRY_SUFFIX = "_data.xml";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(String entryName) {
        // Both suffixes follow a numeric schema id, which analyse and transfer parse from the
        // entry name.
        return entryName.endsWith(ENTRY_SUFFIX) || entryName.endsWith("content_revisions.txt");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void analyse(ImportContext context, String entryName, InputStream inputStream) {
        if (entryName.endsWith(ENTRY_SUFFIX)) {
            // The prefix before the suffix must be a plain number, e.g. "42_data.xml" gives 42;
            // any other prefix throws NumberFormatException out of this method.
            long oldId = Long.parseLong(entryName.substring(0, entryName.length() - ENTRY_SUFFIX.length()));
            analyseTableRowCount(context, inputStream, oldId);
        } else if (entryName.endsWith("content_revisions.txt")) {
            // The extra 1 drops one separator character before the suffix, e.g.
            // "42_content_revisions.txt" gives 42. Revisions are imported here in the analyse
            // phase; transfer does nothing for this entry.
            long oldId = Long.parseLong(entryName.substring(0, entryName.length() - ("content_revisions.txt".length() + 1)));
            try {
                context.setStatus("Importing content revisions for schema '" + oldId + '\'');
                final ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
                final long projectId = context.getProject().getID();
                repositoryManager.importRevisons(projectId, inputStream, true);
            } catch (Exception e) {
                // Any failure is logged with the flag set rather than rethrown.
                context.log("Error importing content revisions - " + e, e, true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
    @Override
    public void transfer(ImportContext context, String entryName, StreamContent streamContent) {
        // Only table data entries are transferred, because content revisions were already imported
        // during analyse.
        if (entryName.endsWith(ENTRY_SUFFIX)) {
            long oldId = Long.parseLong(entryName.substring(0, entryName.length() - ENTRY_SUFFIX.length()));
            @SuppressWarnings("unchecked")
            Set<Long> skipImportLayers = (Set) context.getAttribute("skipImportLayers");
            if (skipImportLayers == null) {
                skipImportLayers = new HashSet<Long>();
                context.setAttribute("skipImportLayers", skipImportLayers);
            }
            if (!skipImportLayers.contains(oldId)) {
                // Backup imports keep the exported schema id and install the raw data; other
                // imports map the id to the one assigned in the target project.
                if (context.getImporter().isBackup()) {
                    backupTransfer(context, entryName, new ProjectImporter.NonCloser(streamContent.getInputStream()));
                } else {
                    long newId = context.getNewId(oldId);
                    importContentData(context, entryName, streamContent, oldId, newId);
                }
            } else {
                context.setStatus("Warning: Skipping data import for schema '" + oldId + '\'', true);
            }
        }
    }

    private void backupTransfer(ImportContext context, String entryName, ProjectImporter.NonCloser nonCloser) {
        try {
            long schemeId = Long.parseLong(entryName.substring(0, entryName.length() - ENTRY_SUFFIX.length()));
            final ContentManager contentManager = context.getManager(ContentManager.class);
            // The schema id parsed from the name is used unchanged as the target, and a listener
            // without row counts reports table names only.
            contentManager.installContentData(context.getProject().getID(), schemeId, new MyTableDataListener(context), nonCloser, true);
        } catch (NumberFormatException e) {
            context.log("Error parsing entry name '" + entryName + "' to scheme id " + e, e, true);
        } catch (IOException e) {
            context.log("Error importing backup data for schema '" + entryName + "' " + e, e, true);
        }
    }

    @SuppressWarnings("unchecked")
    private void analyseTableRowCount(final ImportContext context, final InputStream inputStream, final long oldId) {

        // Holds row counts per table name for this one schema; if parsing fails midway, whatever
        // was collected so far is still stored below.
        final Map<String, Integer> tableName2RowCount = new HashMap<String, Integer>();
        try {
            final XmlPullParser parser = new XmlPullParser(new InputStreamReader(inputStream, "UTF-8"));
            int token = parser.readToken();
            // Attribute tokens are judged against these flags, which reflect the most recent start
            // element.
            boolean isInTable = false;
            boolean isInInfo = false;
            String tableName = null;
            while (token != XmlPullParser.TOKEN_EOF) {
                switch (token) {
                    case XmlPullParser.TOKEN_START_ELEMENT:
                        if (parser.getTagName().equals("TABLE")) {
                            isInTable = true;
                        } else {
                            if (parser.getTagName().equals("TABLEINFO")) {
                                isInInfo = true;
                            } else {
                                // Any other element clears both flags but keeps tableName, so a
                                // TABLE's name survives its child elements until a TABLEINFO ends.
                                isInInfo = false;
                                isInTable = false;
                            }
                        }
                        break;
                    case XmlPullParser.TOKEN_END_ELEMENT:
                        if (parser.getTagName().equals("TABLE")) {
                            isInTable = false;
                        } else {
                            if (parser.getTagName().equals("TABLEINFO")) {
                                isInInfo = false;
                                tableName = null;
                            }
                        }
                        break;
                    case XmlPullParser.TOKEN_ATTRIBUTE:
                        if (isInTable) {
                            if ("name".equals(parser.getAttributeName())) {
                                tableName = parser.getAttributeValue();
                            }
                        } else {
                            // A rows value is recorded only while the TABLE flag is off, and it is
                            // paired with the last TABLE name. For example, in <TABLE
                            // name="T"><COLUMN/><TABLEINFO rows="12">, T maps to 12 because COLUMN
                            // cleared the TABLE flag.
                            if (isInInfo && "rows".equals(parser.getAttributeName()) && tableName != null) {
                                try {
                                    tableName2RowCount.put(tableName, Integer.parseInt(parser.getAttributeValue()));
                                } catch (NumberFormatException e) {
                                    context.log("Unable to evaluate row count for table '" + tableName
                                            + "' from table info entry '" + parser.getAttributeValue() + '\'');
                                }
                            }
                        }
                        break;
                    default:
                        // do nothing
                        break;
                }
                token = parser.readToken();
            }
        } catch (IOException e) {
            context.log("Unable to analyse schema content xml file - " + e);
        }
        // The outer map is shared by all _data.xml entries, created on first use and keyed by
        // exported schema id; importContentData reads it back.
        Map<Long, Map<String, Integer>> schemaId2TableRowCountMappping = (Map<Long, Map<String, Integer>>) context.getAttribute("schema2tableRowCount");
        if (schemaId2TableRowCountMappping == null) {
            schemaId2TableRowCountMappping = new HashMap<Long, Map<String, Integer>>();
            context.setAttribute("schema2tableRowCount", schemaId2TableRowCountMappping);
        }
        schemaId2TableRowCountMappping.put(oldId, tableName2RowCount);
    }

    @SuppressWarnings({"unchecked"})
    private void importContentData(final ImportContext context, final String entryName, final StreamContent streamContent, final long oldId, final long newId) {
        // Expects analyse to have stored the outer map already; the inner map may be null for this
        // id, which the listener accepts.
        final Map<Long, Map<String, Integer>> schema2TableRowCountMap = (Map<Long, Map<String, Integer>>) context.getAttribute("schema2tableRowCount");
        final Map<String, Integer> tableName2RowCount = schema2TableRowCountMap.get(oldId);
        // Layer properties, import schemas and deprecated flags are all keyed by the exported
        // schema id and read from context attributes that this handler never sets.
        final Map<Long, Properties> schemaLayers = (Map<Long, Properties>) context.getAttribute("schemaLayers");
        final Map<Long, Schema> importSchemas = (Map<Long, Schema>) context.getAttribute("importSchemas");
        final Map<Long, Boolean> deprecatedSchemas = (Map<Long, Boolean>) context.getAttribute("deprecatedSchemas");
        // Collects the exported ids of schemas whose schema XML was written; it is created on
        // first use.
        Set<Long> savedSchemaData = (Set<Long>) context.getAttribute("savedSchemaData");
        if (savedSchemaData == null) {
            savedSchemaData = new HashSet<Long>();
            context.setAttribute("savedSchemaData", savedSchemaData);
        }
        if (schemaLayers != null && importSchemas != null) {
            Properties layerProperties = schemaLayers.get(oldId);
            Schema importSchema = importSchemas.get(oldId);
            if (layerProperties != null && importSchema != null) {
                final String oldLayer = layerProperties.getProperty("name");
                // The layer name from the schema's properties needs an entry in the importer's
                // layer mapping, otherwise this schema's data is not imported.
                final String newLayer = context.getImporter().getLayerMapping().get(oldLayer);
                if (newLayer == null) {
                    context.log("Unable to import table data " + oldId + ", no layer mapping for " + oldLayer + " found");
                } else {
                    final ContentManager contentManager = (ContentManager) context.getManager("ContentManager");
                    final long projectId = context.getProject().getID();
                    // The session targets the newly assigned schema id in this project and is
                    // closed in the finally block below.
                    final SessionHandlerIdentifier identifier = new SessionHandlerIdentifier(projectId, newId, false);
                    final SessionHandler sessionHandler = new SessionHandlerImpl(identifier, contentManager);
                    final Session session = new SessionImpl(sessionHandler);
                    try {
                        // parse the exported xml file
                        final XMLReader xmlReader = XmlUtilities.getSAXParser();
                        final TableDataListener listener = new MyTableDataListener(context, tableName2RowCount);
                        // Requires a flag for oldId in deprecatedSchemas.
                        boolean deprecatedSchema = deprecatedSchemas.get(oldId).booleanValue();
                        InputStream inputStream = streamContent.getInputStream();
                        final DataImportHandler handler;
                        if (deprecatedSchema) {
                            // Deprecated data is spooled to a temp file because it may be read
                            // twice: once to collect release data when the project uses release,
                            // then again for the actual import.
                            final File tempFile = saveData(entryName, inputStream);
                            final ReleaseDataImportHandler31 releaseDataHandler;
                            if (context.getProject().useRelease()) {
                                releaseDataHandler = collectReleaseData(context, importSchema, tempFile);
                            } else {
                                releaseDataHandler = null;
                            }
                            inputStream = new FileInputStream(tempFile);
                            final Map<String, Map<String, String>> mappedAttributeNames = (Map<String, Map<String, String>>) context.getAttribute("mappedAttributeNames");
                            // The release handler passed here is null when the project does not
                            // use release.
                            handler = new DataImportHandler31(new IdContextImpl(context), session, importSchema, mappedAttributeNames, releaseDataHandler);
                        } else {
                            handler = new DataImportHandler(new IdContextImpl(context), session, importSchema, false);
                            final Map<String, String> snapshotInfo = (Map<String, String>) context.getAttribute("snapshotInfo");
                            if (snapshotInfo != null && snapshotInfo.containsKey("RevisionTime")) {
                                final String revisionTime = snapshotInfo.get("RevisionTime");
                                // Only the text before the first space is parsed as the data time,
                                // e.g. "1700 x" gives 1700. With no space, or with a non-numeric
                                // prefix, no data time is set.
                                final int index = revisionTime.indexOf(' ');
                                if (index != -1) {
                                    try {
                                        final long time = Long.parseLong(revisionTime.substring(0, index));
                                        handler.setCurrentDataTime(time);
                                    } catch (NumberFormatException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                        try {
                            xmlReader.setContentHandler(handler);
                            xmlReader.setErrorHandler(handler);
                            // The listener is attached only for this parse, so status and progress
                            // use this schema's row counts.
                            handler.addImportListener(listener);
                            final InputSource source = new InputSource(new InputStreamReader(inputStream, "UTF-8"));
                            xmlReader.parse(source);
                            handler.removeImportListener(listener);
                        } catch (Exception e) {
                            // A parse failure is only logged, so the schema XML is still written
                            // and the id is still recorded as saved.
                            context.log("Unable to import table data - " + e, e, true);
                        }
                        // The schema XML is stored as a DATA_XML file under the new id in the
                        // current storage revision, using the file that getCreateFile returns.
                        final String xml = importSchema.toXML();
                        final RevisionImpl revision = context.getCurrentRevision().getStorageRevision();
                        final de.galbevo.storage.File file = context.getManager(ServerRepositoryManager.class)
                            .getCreateFile(context.getProject().getID(), revision, Types.DATA_XML, newId);
                        context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file,
                            xml);
                        savedSchemaData.add(oldId);
                    } catch (Exception e) {
                        context.log("Unable to import table data - " + e, e, true);
                    } finally {
                        session.close();
                    }
                }
            } else {
                context.log("Unable to import table data " + oldId + ", no layer config found");
            }
        } else {
            context.log("Unable to import table data " + oldId + ", missing layer configuration in context - " + oldId
                + "_schema.cfg missing in export file?");
        }
    }

    @Deprecated
    private File saveData(String entryName, final InputStream inputStream) throws IOException {
        // The timestamp is appended to the entry name to form the temp file prefix; the whole
        // input is copied before the file is returned.
        entryName = entryName + System.currentTimeMillis();
        final File file = File.createTempFile(entryName, null);
        final OutputStream out = new FileOutputStream(file);
        IoUtil.copyStream(inputStream, out);
        return file;
    }

    @Deprecated
    private ReleaseDataImportHandler31 collectReleaseData(final ImportContext context, final Schema importSchema, final File file) {
        // Runs a first SAX pass over the temp file, so the returned handler holds released data
        // for the second pass in importContentData.
        context.setStatus("Collecting released datas");
        final Map<String, Map<String, String>> mappedAttributeNames = (Map<String, Map<String, String>>) context.getAttribute("mappedAttributeNames");
        final ReleaseDataImportHandler31 releaseDataImportHandler = new ReleaseDataImportHandler31(
            new IdContextImpl(context), importSchema, mappedAttributeNames);

        final XMLReader xmlReader = XmlUtilities.getSAXParser();
        InputStreamReader reader = null;
        try {
            xmlReader.setContentHandler(releaseDataImportHandler);
            xmlReader.setErrorHandler(releaseDataImportHandler);
            TableDataListener listener = new MyTableDataListener(context);
            releaseDataImportHandler.addImportListener(listener);
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            final InputSource source = new InputSource(reader);
            xmlReader.parse(source);
            releaseDataImportHandler.removeImportListener(listener);
        } catch (Exception e) {
            context.log("Unable to collect released data - " + e, e, true);
        } finally {
            // The reader is closed here. The handler is returned even when parsing failed, with
            // the error only logged.
            IoUtil.saveClose(reader);
        }
        return releaseDataImportHandler;
    }

    /**
     * This {@link TableDataListener} is used to log the import status
     * message.
     */
    private static class MyTableDataListener implements TableDataListener {
        private final ImportContext _context;

        /**
         * Null when the listener is built without counts; only table names are reported then.
         */
        private final Map<String, Integer> _tableName2RowCount;

        /**
         * Total rows of the current table, 0 until known; progress is reported only while this is
         * positive.
         */
        private int _rows;

        MyTableDataListener(ImportContext context) {
            this(context, null);
        }

        MyTableDataListener(final ImportContext context, final Map<String, Integer> tableName2RowCount) {
            _context = context;
            _tableName2RowCount = tableName2RowCount;
        }

        public void setCurrentTable(String name) {
            if (_tableName2RowCount != null) {
                Integer rowCount = _tableName2RowCount.get(name);
                // A missing or non-positive count leaves _rows as it was, including any value set
                // for an earlier table.
                if (rowCount != null && rowCount > 0) {
                    setTotalRows(rowCount);
                }
            }
            _context.setStatus("Importing table '" + name + (_rows > 0 ? "' (" + _rows + " rows)" : "'"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setTotalRows(int rows) {
            _rows = rows;
        }

        public void setCurrentRow(int row) {
            if (_rows > 0) {
                // The float cast avoids integer division, e.g. row 50 of 200 gives 0.25 instead of
                // 0.
                _context.getImporter().setOperationProgress((float) row / _rows);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean listenToTimeStamps() {
            // This returns false, as listenToTaskIds also does, and the matching add methods do
            // nothing.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTimeStamp(long timeStamp) {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean listenToTaskIds() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTaskId(long taskId) {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void logError(Throwable throwable) {
            // Errors raised during parsing are logged with the flag set instead of being rethrown.
            _context.log("Table data import error - " + throwable, throwable, true);
        }
    }
}
