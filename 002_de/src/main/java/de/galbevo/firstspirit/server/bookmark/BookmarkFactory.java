/*
 * Pairs a bookmark DTO type with its bookmark type: createDto makes an empty DTO, and create
 * builds a bookmark in a group from a DTO.
 */
package de.galbevo.firstspirit.server.bookmark;

import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroupImpl;

public interface BookmarkFactory<DTO extends BookmarkDTO, T extends Bookmark>
{
	public Class<DTO> getDtoType();

	public DTO createDto();

	public Class<T> getType();

	public T create(BookmarkGroupImpl group, DTO dto);
}
