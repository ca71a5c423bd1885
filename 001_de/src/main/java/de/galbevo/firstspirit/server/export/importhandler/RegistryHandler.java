/*
 * Imports a project's registry from archive entries under registry/. During analysis, db.ini is
 * parsed into table definitions that are created through the server registry manager. In the same
 * phase, stats.txt fills context attributes with the expected entry and BLOB counts and byte
 * totals, and resets two progress counters. During transfer, each entry under registry/db/ is
 * deserialized into a value map, passed through the manager's registry importers and stored. Each
 * entry under registry/blob/ is stored as a BLOB under its numeric id. Transfer reads the stats
 * attributes without checking them, so stats.txt has to be analysed before any db or blob entry is
 * transferred.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.StringUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryImporter;
import de.galbevo.firstspirit.registry.RegistryUtil;
import de.galbevo.firstspirit.registry.ServerRegistryManager;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Import-Handler der die Registry-Datenbanken, -Einträge und -BLOBs behandelt.
 * <p/>
 * <em><strong>Hinweis: </strong></em> Die veraltete Registry-Datenbank 'pathRegistry/entity'
 * wird nicht importiert.
 */
public class RegistryHandler implements ImportEntryHandler {

    /** Name der veralteten Registry-Tabelle, die beim Import übersprungen wird. */
    private static final String DEPRECATED_ENTITY_DATABASE = "pathRegistry/entity";

    /**
     * Claims every entry whose name starts with registry/. The handler methods quietly ignore
     * claimed entries that are neither db.ini, stats.txt, nor under the db or blob subdirectories.
     */
    @Override
    public boolean accept(final String entryName) {
        return entryName.startsWith("registry/");
    }

    @Override
    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        try {
            // Only two names do anything during analysis; any other registry/ entry passes through
            // without effect.
            if(entryName.equals("registry/db.ini")) {
                final ServerRegistryManager registryManager = context.getManager(ServerRegistryManager.class);

                // Closing this reader further down also closes the stream that the caller passed
                // in.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                context.setStatus("Importing registry databases");
                int count = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A header line such as [ns/table] needs at least one character between the
                    // brackets, so "[]" is not a table. createDb consumes the key lines that
                    // follow from the same reader, so this loop resumes after the blank line that
                    // ends the section. For the skipped deprecated table, its key lines are left
                    // unread, but they are not bracketed and so are ignored here.
                    if(line.length() > 2 && line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
                        createDb(context.getProject().getID(),
                                 line.substring(1, line.length() - 1), // Namespace/Name ohne eckige Klammern
                                 reader,
                                 registryManager);
                        count++;
                    }
                }
                context.log("Imported " + count + " registry databases");
                IoUtil.safeClose(reader);
            } else if(entryName.equals("registry/stats.txt")) {
                final String statsContent = ExportUtil.readInputStream(inputStream, "UTF-8");
                final BufferedReader reader = new BufferedReader(new StringReader(statsContent));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Each known key=value line is stored as a Long attribute with the prefix cut
                    // off. For example, "entries=42" becomes substring(8) = "42". A non-numeric
                    // value throws NumberFormatException, which none of the catch blocks below
                    // handle.
                    if(line.startsWith("entries=")) {
                        context.setAttribute("registryEntries", new Long(line.substring(8)));
                    } else if(line.startsWith("entryBytes=")) {
                        context.setAttribute("registryEntryBytes", new Long(line.substring(11)));
                    } else if(line.startsWith("blobs=")) {
                        context.setAttribute("registryBlobs", new Long(line.substring(6)));
                    } else if(line.startsWith("blobBytes=")) {
                        context.setAttribute("registryBlobBytes", new Long(line.substring(10)));
                    }
                }

                // Both counters start at zero so that transfer can increment them and recognise
                // the first item (1) and the last item (equal to the stats total).
                context.setAttribute("registryEntryCounter", 0L);
                context.setAttribute("registryBlobCounter", 0L);
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception is not expected
            // and is wrapped as unchecked.
            throw new IllegalStateException(e);
        } catch (RegistryException e) {
            // Registry and I/O failures are logged rather than rethrown, so the rest of the import
            // continues.
            context.log("Error importing registry databases - " + e, e, true);
        } catch (IOException e) {
            context.log("Error importing registry databases - " + e, e, true);
        }
    }

    @Override
    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        final String dbDirPrefix = "registry/db/";
        final String blobDirPrefix = "registry/blob/";

        if(entryName.startsWith(dbDirPrefix)) {
            final ServerRegistryManager registryManager = context.getManager(ServerRegistryManager.class);

            // Zählen wieviele Einträge bereits importiert wurden:
            long counter = ((Long) context.getAttribute("registryEntryCounter")).longValue();
            // The incremented counter is written back before any parsing, so it also advances for
            // entries that later fail. This keeps the last-entry check in step with the stats
            // total.
            context.setAttribute("registryEntryCounter", Long.valueOf(++counter));
            final long registryEntries = ((Long) context.getAttribute("registryEntries")).longValue();

            if(counter == 1) {
                context.setStatus("Importing registry entries");
            }

            String dbPath = entryName.substring(dbDirPrefix.length());
            context.setStatus("Importing registry entry '" + dbPath + "' " + counter + '/' + registryEntries, false);

            // Fortschrittsanzeige aktualisieren
            context.getImporter().setOperationProgress((float) counter / (float) registryEntries);

            String namespace = null;
            String name;

            // The path after the prefix is read as namespace/name/last-segment. The last segment
            // is dropped, and the rest is split at its last slash. For example, "ns/sub/table/42"
            // gives namespace "ns/sub" and name "table", while "table/42" leaves the namespace
            // null. A path with no slash is logged as unparseable.
            int p = dbPath.lastIndexOf('/');
            if(p != -1) {
                dbPath = dbPath.substring(0, p);
                p = dbPath.lastIndexOf('/');
                if(p != -1) {
                    namespace = dbPath.substring(0, p);
                    name = dbPath.substring(p + 1);
                } else {
                    name = dbPath;
                }

                try {
                    final ValueMap<?> valueMap = readValueMap(streamContent);
                    ValueMap<?> importedMap = valueMap;
                    // Each importer that accepts the table receives the previous importer's
                    // output, in list order. A null result drops the value and ends the chain, so
                    // nothing is stored.
                    final List<RegistryImporter> importers = registryManager.getRegistryImporters();
                    for(final RegistryImporter importer : importers) {
                        if(importer.accept(namespace, name)) {
                            importedMap = importer.importValue(context, namespace, name, importedMap);
                            if(importedMap == null) {
                                // Der Importer hat den Wert verworfen
                                break;
                            }
                        }
                    }

                    if(importedMap != null) {
                        RegistryUtil.setId(importedMap, -1L); // id zurücksetzen
                        registryManager.setValue(context.getProject().getID(), -1L, namespace, name, importedMap, true);
                    }
                } catch (IOException e) {
                    context.log("Error importing registry entry: " + entryName + " - " + e, e, true);
                } catch (RegistryException e) {
                    context.log("Error importing registry entry: " + entryName + " - " + e, e, true);
                }
            } else {
                context.log("Error parsing registry entry name: " + entryName, true);
            }

            // The summary is logged only when the counter reaches exactly the total from
            // stats.txt; if fewer entries arrive, it never appears.
            if(counter == registryEntries) {
                final long entryBytes = ((Long) context.getAttribute("registryEntryBytes")).longValue();
                context.log(counter + " registry entries imported (" + StringUtil.getHumanReadableSize(entryBytes, StringUtil.SizeUnit.DYNAMIC, true) + ')');
            }
        } else if(entryName.startsWith(blobDirPrefix)) {
            final ServerRegistryManager registryManager = context.getManager(ServerRegistryManager.class);

            // Zählen wieviele BLOBs bereits importiert wurden:
            long counter = ((Long) context.getAttribute("registryBlobCounter")).longValue();
            // As for entries, the counter is saved before the BLOB is processed, so unparseable
            // names are still counted.
            context.setAttribute("registryBlobCounter", Long.valueOf(++counter));
            final long registryBlobs = ((Long) context.getAttribute("registryBlobs")).longValue();

            if(counter == 1) {
                context.setStatus("Importing registry BLOBs");
            }
            context.setStatus("Importing registry BLOB " + counter + '/' + registryBlobs, false);

            // Fortschrittsanzeige aktualisieren
            context.getImporter().setOperationProgress((float) counter / (float) registryBlobs);

            final String blobPath = entryName.substring(blobDirPrefix.length());

            try {
                // The rest of the name must be a decimal id; for example, "registry/blob/1234"
                // stores BLOB 1234. Any other text is logged and skipped.
                final long blobId = Long.parseLong(blobPath);
                // The entry's stream is wrapped together with the entry's stated length before it
                // is handed to the manager.
                registryManager.setBlobValue(context.getProject().getID(), blobId, new FixedLengthInputStream(streamContent.getLength(), streamContent.getInputStream()), false);
            } catch (NumberFormatException e) {
                context.log("Error parsing registry BLOB id: " + entryName, true);
            } catch (RegistryException e) {
                context.log("Error importing registry BLOB: " + entryName + " - " + e, e, true);
            }

            // The BLOB summary follows the same rule as entries and is logged only when the stats
            // total is reached exactly.
            if(counter == registryBlobs) {
                final long blobBytes = ((Long) context.getAttribute("registryBlobBytes")).longValue();
                context.log(counter + " registry BLOBs imported (" + StringUtil.getHumanReadableSize(blobBytes, StringUtil.SizeUnit.DYNAMIC, true) + ')');
            }
        }
        // andere Registry-Einträge werden nicht behandelt
    }

    /**
     * Erzeugt eine Registry-Tabelle über den serverseitigen Registry-Manager und legt deren Schlüssel an.
     * <p/>
     * Die veraltete Tabelle 'pathRegistry/entity' wird übersprungen.
     *
     * @param projectId der Projekt-Id auf die der Datenbankimport angewendet werden soll.
     * @param dbName    des Namen der Tabelle, mit oder ohne Qualifizierer.
     * @param reader    dem Reader, aus dem die Schlüsseldefinitionen der Tabelle gelesen werden.
     * @param registryManager der Manager, der im vorliegenden Server die Registry-Verwaltung übernimmt.
     *
     * @throws RegistryException Ein nicht spezifizierter Fehler beim Import wurde geworfen.
     * @throws IOException       Beim Lesen der Schlüsseldefinitionen trat ein Fehler auf.
     */
    private static void createDb(final long projectId, final String dbName, final BufferedReader reader, final ServerRegistryManager registryManager) throws RegistryException, IOException {
        if(DEPRECATED_ENTITY_DATABASE.equals(dbName)) {
            // Die veraltete Tabelle wird nicht angelegt.
            return;
        }

        String namespace = null;
        String name;
        // The table name is split at its last slash. For example, "ns/sub/table" gives namespace
        // "ns/sub" and name "table"; without a slash the namespace stays null.
        int p = dbName.lastIndexOf('/');
        if(p != -1) {
            namespace = dbName.substring(0, p);
            name = dbName.substring(p + 1);
        } else {
            name = dbName;
        }

        // Primärschlüssel einlesen
        String keyStr = reader.readLine();
        if(keyStr == null) {
            throw new IllegalStateException("Error reading primary key for database '" + dbName + '\'');
        }
        keyStr = keyStr.trim();
        // The first line after the header is the primary key as name:type. It is split at the last
        // colon, so a key name may itself contain colons: "a:b:c" gives name "a:b" and type "c". A
        // missing line or a line without a colon aborts with IllegalStateException.
        p = keyStr.lastIndexOf(':');
        if(p == -1) {
            throw new IllegalStateException("Error parsing primary key for database '" + dbName + "': " + keyStr);
        }
        final String keyName = keyStr.substring(0, p);
        final String keyType = keyStr.substring(p + 1);
        registryManager.createDb(projectId, -1, namespace, name, RegistryUtil.stringToKey(keyName, keyType));

        // Sekundärschlüssel einlesen
        final List<Key<?>> existingKeys = registryManager.getSecondaryKeys(projectId, namespace, name);
        while (true) {
            keyStr = reader.readLine();
            // End of file also ends the key list, so the last section in db.ini needs no trailing
            // blank line.
            if(keyStr == null) {
                break;
            }
            keyStr = keyStr.trim();

            if(keyStr.length() == 0) {
                // Eine leere Zeile beendet die Liste der Schlüssel.
                break;
            }

            p = keyStr.lastIndexOf(':');
            if(p == -1) {
                throw new IllegalStateException("Error parsing secondary key for database '" + dbName + "': " + keyStr);
            }
            final Key<?> key = RegistryUtil.stringToKey(keyStr.substring(0, p), keyStr.substring(p + 1));
            if(!existingKeys.contains(key)) {
                registryManager.addSecondaryKey(projectId, -1, namespace, name, key);
            }
        }
    }

    /**
     * Java-deserializes a single object from the entry stream and casts it, so any other stored
     * type throws ClassCastException. The finally block closes the stream on both success and
     * failure.
     */
    private static ValueMap<?> readValueMap(final StreamContent streamContent) throws IOException {
        ObjectInputStream oin = null;

        try {
            oin = new ObjectInputStream(streamContent.getInputStream());
            return (ValueMap<?>) oin.readObject();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e); // Sollte nicht auftreten
        } finally {
            IoUtil.safeClose(oin);
        }
    }

}
