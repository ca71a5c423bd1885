/*
 * Serializable description of a bookmark group: an identifier, a display name, a shared flag and
 * its bookmark DTOs. Identity rests only on the identifier, and deepEquals adds a comparison of
 * the bookmark lists.
 */
package de.galbevo.firstspirit.server.bookmark;

import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookmarkGroupDTO implements Serializable
{
	private static final long serialVersionUID = 2L;

	public static final String DEFAULT_GROUP_IDENTIFIER = "#default";

	private String _identifier;
	private String _name;

	private List<BookmarkDTO> _bookmarks;
	private boolean _shared;

	private BookmarkGroupDTO()
	{
	}

	public BookmarkGroupDTO(String identifier)
	{
		this(identifier, false);
	}

	public BookmarkGroupDTO(String identifier, boolean shared)
	{
		// The identifier must not be null, because hashCode dereferences it.
		_identifier = identifier;
		_shared = shared;
		// The display name starts out equal to the identifier until setName changes it.
		setName(identifier);
	}

	public boolean isDefault()
	{
		return DEFAULT_GROUP_IDENTIFIER.equals(getIdentifier());
	}

	public boolean isShared()
	{
		return _shared;
	}

	public String getIdentifier()
	{
		return _identifier;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public List<BookmarkDTO> getBookmarks()
	{
		if (_bookmarks == null)
		{
			// The list is created on first access, so this method never returns null, and callers
			// add to the returned list directly.
			_bookmarks = new ArrayList<BookmarkDTO>();
		}
		return _bookmarks;
	}

	public boolean deepEquals(BookmarkGroupDTO dto)
	{
		return equals(dto) && NullSafe.equal(getBookmarks(), dto.getBookmarks());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof BookmarkGroupDTO))
		{
			return false;
		}

		BookmarkGroupDTO dto = (BookmarkGroupDTO) obj;
		// Name, shared flag and bookmarks are ignored, so two groups with the same identifier are
		// equal even if their contents differ.
		return Objects.equal(_identifier, dto._identifier);
	}

	@Override
	public int hashCode()
	{
		return _identifier.hashCode();
	}
}
