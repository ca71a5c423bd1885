/*
 * Visitor side of Command.accept: each concrete command calls the overload for its own class, so
 * an implementation gets one method for each kind of command, from creates, deletes and updates to
 * single and n-to-m relation creation, removal and release.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;

interface CommandHandler
{
	void handle(final CreateCommand createCommand) throws ORException;

	void handle(final DeleteCommand deleteCommand) throws ORException;

	void handle(final UpdateCommand updateCommand) throws ORException;

	void handle(final CreateRelationCommand createRelationCommand) throws ORException;

	void handle(final CreateN2MRelationCommand createRelationCommand) throws ORException;

	void handle(final RemoveRelationCommand removeRelationCommand) throws ORException;

	void handle(final RemoveN2MRelationCommand removeRelationCommand) throws ORException;

	void handle(final ReleaseCommand releaseCommand) throws ORException;

	void handle(final ReleaseN2MRelationCommand releaseCommand) throws ORException;
}
