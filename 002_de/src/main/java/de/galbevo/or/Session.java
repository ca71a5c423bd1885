package de.galbevo.or;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.IdentifierList;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.Schema;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Diese Klasse stellt Methoden zur Verfügung, um das OR-mapping zu nutzen.
 * Sie wird nicht direkt erzeugt, sondern wird von der SessionFactory erzeugt.
 * <p/>
 * Über diese Klasse kann ein Anwender unter anderem Queries ausführen und Entities
 * anlegen, laden und löschen.
 * <p/>
 */
public interface Session
{
    /**
     * Liefert das zur Session zugewiesene Schema (TxSchema).
     *
     * @return aktuelles Schema
     */
    Schema getSchema();

    /**
     * Create/instantiates a new a new Entity of the specified Type
     *
     * @param entityTypeName The name of the Entitytype
     * @return a new the created Entity
     */
    Entity createEntity(String entityTypeName);

    /**
     * Loads an Entity identifying it with the given key
     *
     * @param key Key that identifies the entity
     * @return the Entity or null
     */
    Entity find(KeyValue key);

    /**
     * Loads as entity identifying it with the given key. If not found a StateException with PersistentState.unknown is thrown
     * @param key       key
     * @return Entity Entity or StateException PersistentState unknopwn
     * @throws StateException if entity (or archived version of the entity) is unknown to database 
     */
    Entity findNotNull(KeyValue key);


    
    /**
     * Loads an entity identifying it with name of the EntityType and the related values of the keyfields
     *
     * @param entityTypeName Name of the EntityType of the entity to load
     * @param values         values of the keyfields
     * @return the object or null if it does not exist.
     */
    Entity find(String entityTypeName, Object... values);

    /**
     * Liefert eine Entity. Falls unbekannt wird eine StateExeception vom Typ PersistentState.Unknown geworfen
     *
     * @param entityTypeName Name des EntityType
     * @param values         values of the keyfields
     * @return Entity (oder archived Entity)
     * @throws StateException falls Entity unknown        
     */
    Entity findNotNull(String entityTypeName, Object... values);

    /**
     * Loads an entity identifying it with the uid of  the record in the database
     *
     * @param entityType The type of the entity to load
     * @param uid        The uid (not the key value) of the record in the DB
     * @return the object or null if it does not exist.
     */
    Entity find(EntityType entityType, String uid);

    /**
     * Loads an entity identifying it with the uid of  the record in the database
     *
     * @param entityType The type of the entity to load
     * @param uuid       The uid (not the key value) of the record in the DB
     * @return the object or null if it does not exist.
     */
    Entity find(EntityType entityType, UUID uuid);

    /**
     * Convenient alternative to {@link #find(KeyValue)} with an identifier object in stead of KeyValue.
     * Lädt eine Entity mit einem Identifier
     *
     * @param id Identifier
     * @return Entity kann null sein
     */
    Entity find(Identifier id);

    /**
     * Creates A Select Object from the supplied select string without executing it
     *
     * @param issuedSelect The selectstring
     * @return Ein Select objekt
     */
    Select createSelect(String issuedSelect);

    /**
     * Lädt einen Select aus einem XML-String
     * (Nicht verwechseln mit der Lade-Funktion "xml2Entity")
     *
     * @param xmlString XML representation of a select
     * @return Select
     */
    Select xml2Select(String xmlString);

    /**
     * Deletes the Entity and all attached Entities
     *
     * @param ent Der zu löschende Entity
     */
    void delete(Entity ent);

    /**
     * Executes an Query/Supplied Select-String and returns its result
     *
     * @param issuedSelect The Selectstring
     * @return An EntityList
     */
    EntityList executeQuery(Select issuedSelect);

    /**
     * Bulk-Fetch: creates Entitites for a given collection of UUIDs
     *
     * @param entityTypeName  Name of the Entitytype
     * @param uids            Collection of UUIDs
     * @return entities       List of entities
     */
    IdentifierList<UUID, Entity> fetchEntities(String entityTypeName, Collection<UUID> uids);

    /**
     * Ermittelt ID's aller gelöschten Objekte
     *
     * @param entityTypeName Name des Enitity-Types
     * @return Liste mit gelöschten Objekten
     */
    List<Entity> getDeletedEntities(String entityTypeName);

    /**
     * Ermittelt fremd deaktivierte Schalten
     *
     * @param entityTypeName Entitytype
     * @return Liste mit Keys
     */
    Set<KeyValue> getReleasedDeleted(String entityTypeName);

    /**
     * Entities that are present physically in DB but are not valid (meaning set to disabled)
     *
     * @param entityReference Referenz auf Entity
     * @return Liste
     */
    List<Entity> getInvalidEntities(KeyValue entityReference);

    /**
     * Returns a List of archived versions of the entity.
     * The current version is not included.
     *
     * @param entityReference Referenz auf Entity
     * @return Liste von archivierten Entities
     */
    List<Entity> getHistory(KeyValue entityReference);

    /**
     * Restores an enttiy that was fetched through history or getDeletedEntities.
     *
     * @param id Id des zu wiederherzustellenden Objekts
     */
    void restore(Identifier id);

    /**
     * only to-one Reference are regarded
     *
     * @param select Query
     * @return List of KeyValues
     */
    @HideJavaDoc
    List<KeyValue> fetchKeys(Select select);

    /**
     * Import von XML Daten
     *
     * @param dumpData XML mit Daten
     */
    @HideJavaDoc
    void importData(DumpData dumpData);
    /**
     * Import von XML Daten die manuell vom Kunden bereitgestellt werden. Hier wird nicht mehr geprueft ob der Datensatz
     * die Verlinkungen gemaess des Schemas enthaelt. Zusaetzliche Spalten werden toleriert.
     *
     * @param dumpData XML mit Daten
     */
    @HideJavaDoc
    void importUpdateData(DumpData dumpData);

    /**
     * Exports data as xml.
     *
     * @param filepath path to filesystem
     * @param startKey key value
     * @param endKey key value
     * @return dump data
     */
    @HideJavaDoc
    DumpData exportData(String filepath, long startKey, long endKey);

    /**
     * Reverts the changes done until the last begin() or commit()/rollback();
     */
    void rollback();

    /**
     * Refills the cached entities from the database.
     *
     * @return true if the refresh was a success.
     */
    boolean refresh();

    /**
     * Takes changes over into db.
     */
    void commit();

    /**
     * Takes changes over into db. Creates an entry in Orblog with given comment
     *
     * @param orblogComm audit comment
     */
    void commit(String orblogComm);

    /**
     * Ends the Session for good.
     */
    void close();

    /**
     * release-Operation to release entities
     *
     * @param ent af
     */
    void release(Entity ent);

    /**
     * @return true if Session is for release
     */
    boolean isRelease();

    /**
     * Extracts a Schema from database and returns it
     *
     * @param entityNamePattern entitynames which starts with this pattern are added
     * @return Schema
     */
    Schema extractSchemaFromDB(String entityNamePattern);

    /**
     * vollautomatische Syncing/Verifying between database and schema
     *
     * @param  schema  the schema to verify
     * @param  syncForeignKeys synchronize also foreign keys?
     * @return the schema, might be modified by attribute lengths.
     */
    Schema syncSchemaWithDB(Schema schema, boolean syncForeignKeys);

    /**
     * A read-only session rejects changes.
     */
    boolean isReadOnly();

    /**
     * True when uncommitted changes exist; getChanged returns them.
     */
    boolean hasChanges();

    Set<Entity> getChanged();

    /**
     * Examines wheter a select's resultset as changed after a given date
     *
     * @param issuedSelect  The select to be istnpected
     * @param ts  An option timestamp
     * @return "true" if the resultSet has changed
     */
    @HideJavaDoc
    boolean hasChangedAfter(Select issuedSelect, long ts);

    /**
     * Gets the latest change timestamp for a select's resultset
     *
     * @param issuedSelect  The select to be analyzed
     * @return the latest change timestamp or 0 if not found
     */
    long getLastChangeTime(Select issuedSelect);

    /**
     * Gets the latest change timestamp for a select's resultset
     *
     * @param issuedSelect  The select to be analyzed
     * @param ts  An option timestamp
     * @return the mostresent change timestamp which must be newer than any supplied ts or 0 if not found
     */
    long getLastChangeTime(Select issuedSelect, long ts);

    /**
     * Adds a session listener.
     *
     * @param listener the listener to add.
     */
    void addSessionListener(SessionListener listener);

    /**
     * Remove a session listener.
     *
     * @param listener the listener to remove.
     */
    void removeSessionListener(SessionListener listener);

    /**
     * Updates the workflow data fields of a persistent entity.
     *
     * @param      e     Entity
     * @param      color Color
     * @param      prio  Priority
     * @param      data  Data
     */
    @HideJavaDoc
    void updateWorkflowData(Entity e, Color color, long prio, String data);

    /**
     * Convenience method to fetch a List of Entities (or any nested Entities) from Uids
     *
     * @param   uids  the uids of the required entities. May span multiple entity types.
     * @return  an EntityList of entities that resolve the requested uids. May be empty.
     */
    @HideJavaDoc
    EntityList createEntityList(List<KeyValue> uids);

}
