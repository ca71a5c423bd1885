package de.galbevo.or;

import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Schema;

/**
 * Listens to Session-events. To be called BEFORE and AFTER(!) the commit.<br/>Can be used
 * to extend functionality of session commit.
 *
 */
public interface SessionListener
{
    /**
     * Method being called before the commit starts.
     * @param  entities  All entities to commit.
     */
    void preCommit(Iterable<? extends Entity> entities);

    /**
     * Method being called after the commit. In particular, this is also called if the commit ran with an error.
     * Then the parameter success is false.
     * @param entities to commit.
     * @param success   Indicates if the commit succeeds.
     */
    void postCommit(Iterable<? extends Entity> entities, boolean success);

    /**
     * Method being called just before a schema synchronization.
     * @param schema the schema instance to sync the DB with.
     */
    void preSchemaSync(Schema schema);

}
