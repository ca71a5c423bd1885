package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.server.bookmark.BookmarkGroupDTO;
import de.galbevo.firstspirit.server.export.IdContext;

import java.util.List;

/**
 * The manager handles {@link BookmarkGroupDTO} actions with Firstspirit.
 */
@PublicManager
public interface BookmarkManager {

	/**
	 * The name of this manager in client.
	 */
	String NAME = "BookmarkManager";

	/**
	 * Returns a list of {@link BookmarkGroupDTO} for the project and the given user.
	 * @param projectId The ID of the project.
	 * @param userId The ID of the user.
	 * @return The list of {@link BookmarkGroupDTO bookmark groups}.
	 */
	List<BookmarkGroupDTO> getGroups( long projectId, long userId );

	/**
	 * Returns a list of {@link BookmarkGroupDTO} for the project and the user logged into the current client session.
	 * @param projectId The ID of the project.
	 * @return The list of {@link BookmarkGroupDTO bookmark groups}.
	 */
	List<BookmarkGroupDTO> getGroups( long projectId );

	/**
	 * Creates and returns a new bookmark group for a given project to a certain user.
	 * @param projectId The ID of the project.
	 * @param userId The ID of the user.
	 * @param creationHint The hint for the new bookmark group to be created.
	 * @return The new bookmark group.
	 */
	BookmarkGroupDTO createGroup( long projectId, long userId, String creationHint );

	/**
	 * Creates and returns a new bookmark group for a given project to the user logged into the current client session.
	 * @param projectId The ID of the project.
	 * @param creationHint The hint for the new bookmark group to be created.
	 * @return The new bookmark group.
	 */
	BookmarkGroupDTO createGroup( long projectId, String creationHint );

	/**
	 * Saves the changes of a bookmark group and the references linked in it.
	 * @param projectId The ID of the project.
	 * @param userId The ID of the user.
	 * @param group The bookmark group to be saved.
	 */
	void save( long projectId, long userId, BookmarkGroupDTO group );

	/**
	 * Deletes a bookmark group.
	 * @param projectId The ID of the project.
	 * @param userId The ID of the user.
	 * @param group the bookmark group to be deleted.
	 */
	void delete( long projectId, long userId, BookmarkGroupDTO group );

	/**
	 * Imports bookmarks of imported elements into a target project.
	 * @param projectId The ID of the project.
	 * @param userId The ID of the user.
	 * @param pathToImportedElement The list of paths of the imported elements.
	 * @param importContext The {@link IdContext} to be used in the import action.
	 */
	void importBookmarks( long projectId, long userId, List<?> pathToImportedElement, IdContext importContext );
}
