/*
 * Base for commands linking two entities, each looked up through a session.
 */
package de.galbevo.or.impl;

public abstract class RelationCommand extends AbstractCommand {

    public abstract EntityImpl getSource(SessionImpl session);
    public abstract EntityImpl getTarget(SessionImpl session);

}
