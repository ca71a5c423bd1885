package de.galbevo.firstspirit.server.bookmark;

import de.galbevo.firstspirit.client.bookmark.BookmarkGroupImpl;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;

/**
 * Factory for id-based bookmarks. createDto uses the DTO's package-private no-argument
 * constructor, which is reachable because both classes share a package. create wraps a DTO into a
 * bookmark of the given group.
 */
public class IDProviderBookmarkFactory implements BookmarkFactory<IDProviderBookmarkDTO, IDProviderBookmark>
{
	@Override
	public Class<IDProviderBookmarkDTO> getDtoType()
	{
		return IDProviderBookmarkDTO.class;
	}

	@Override
	public IDProviderBookmarkDTO createDto()
	{
		return new IDProviderBookmarkDTO();
	}

	@Override
	public Class<IDProviderBookmark> getType()
	{
		return IDProviderBookmark.class;
	}

	@Override
	public IDProviderBookmark create(final BookmarkGroupImpl group, final IDProviderBookmarkDTO dto)
	{
		return new IDProviderBookmark(group, dto);
	}
}
