package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Concrete implementation of the {@link DeletedElementsInfo} interface.
 *
 */
public class DeletedElementsInfoImpl implements DeletedElementsInfo, Serializable
{
	private static final long serialVersionUID			= -7458840406017194924L;
	private static final Class<?> LOGGER				= DeletedElementsInfoImpl.class;
	private long _revisionId							= 0;
	private List<ElementInfoImpl> _deletedElements	= null;

	/**
	 * Constructor
	 *
	 * @param revisionId  The revision
	 * @param elements    List of deleted elements in this context
	 */
	public DeletedElementsInfoImpl(final long revisionId, final List<ElementInfoImpl> elements)
	{
		_revisionId = revisionId;
		_deletedElements = elements;
	}

	@Override
    public long getRevisionId()
	{
		return _revisionId;
	}

	@Override
    public List<ElementInfoImpl> getDeletedElements()
	{
		return _deletedElements;
	}

	@Override
    public long getTime()
	{
		// The time and editor of the first element stand for the whole set; an empty list yields
		// -1 here.
		return getDeletedElements().isEmpty() ? -1L : getDeletedElements().get(0).getTime();
	}

	@Override
    public String getEditor()
	{
		// An empty list yields an empty string, not null.
		return getDeletedElements().isEmpty() ? "" : getDeletedElements().get(0).getEditor();
	}

	/*---------------------------------------------------------------------------------------------
	 * Overwrites Object.toString()
	 *-------------------------------------------------------------------------------------------*/

	@Override
    public String toString()
	{
		// The output must match what valueOf parses: "revision=<id>|" followed by element strings
		// joined by ';'.
		StringBuilder buffer = new StringBuilder(16);
		
		buffer.append("revision=").append(_revisionId);
		buffer.append('|');
		for (final Iterator<ElementInfoImpl> iterator = _deletedElements.iterator(); iterator.hasNext(); ) {
			buffer.append(iterator.next().toString());
			if (iterator.hasNext()) {
				buffer.append(';');
			}
		}

		return buffer.toString();
	}

	/**
	 * Maps the node ids and parent path ids of the deleted elements to new ids; parent ids of -1 are kept.
	 * @param idMapping dictionary of mappings.
	 */
	public void doImport(Dict<Long, Long> idMapping)
	{
		// Node ids and parent ids are rewritten in place; a parent id missing from the mapping
		// becomes whatever idMapping.get returns for it.
		for (ElementInfoImpl element : _deletedElements)
		{
			element.setNewNodeId(idMapping);
			
			List<Long> parentPath = new ArrayList<Long>();
			for (Long parentId : element.getParentPath())
			{
				// A parent id of -1 is kept as is and never looked up.
				if (parentId != -1)
				{
					parentPath.add(idMapping.get(parentId));
				}
				else
				{
					parentPath.add(parentId);
				}
			}
			
			element.setParentPath(parentPath);
		}
	}

	/**
	 * Constructs a DeletedElementsInfoImpl instance from a string representation.
	 * This static method acts as a producer of this object.
	 *
	 * @param string The string containing the serialized information
	 * @return Matching {@link DeletedElementsInfoImpl}
	 */
	public static DeletedElementsInfoImpl valueOf(final String string)
	{
		try
		{
			// Only the first '|' splits the revision from the element list.
			int revisionDelimIndex = string.indexOf("|");
			if (revisionDelimIndex == -1)
			{
				return null;
			}
			// -1 marks a missing or malformed revision prefix and makes the parse fail below.
			long revision = -1;
			String revisionString = string.substring(0,revisionDelimIndex);
			if (revisionString.startsWith("revision="))
			{
				revision = Long.parseLong(revisionString.substring("revision=".length()));
			}

			List<ElementInfoImpl> elements = new ArrayList<ElementInfoImpl>();
			String elementsString = string.substring(revisionDelimIndex + 1);
			// StringTokenizer drops empty tokens, so ";;" between elements adds nothing.
			StringTokenizer tokenizer = new StringTokenizer(elementsString, ";");
			while (tokenizer.hasMoreTokens())
			{
				elements.add(ElementInfoImpl.valueOf(tokenizer.nextToken()));
			}
			// A string with a revision but no elements is rejected as well as one without a
			// revision.
			if (revision == -1 || elements.isEmpty())
			{
				Logging.logError("Error parsing deleted elements info '" + string + '\'', LOGGER);
				return null;
			}
			
			return new DeletedElementsInfoImpl(revision, elements);
		}
		catch (final RuntimeException e)
		{
			Logging.logError("Error loading deleted elements info - " + e, e, LOGGER);
			return null;
		}
		catch (final Exception e)
		{
			Logging.logError("Error loading deleted elements info - " + e, e, LOGGER);
			return null;
		}
	}
}
