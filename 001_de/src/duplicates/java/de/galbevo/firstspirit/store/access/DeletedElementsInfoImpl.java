/*
 * Records one revision and the elements deleted in it, and turns that record into a string and
 * back. toString writes "revision=<id>|" and then each element's own string, joined with ';'.
 * valueOf splits such a string at the first '|' and at each ';' to rebuild the list. doImport
 * rewrites the elements in place through an id mapping.
 */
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
 * Implementation of {@link DeletedElementsInfo}.
 */
public class DeletedElementsInfoImpl implements DeletedElementsInfo, Serializable
{
  private static final long serialVersionUID = -7458840406017194924L;
  private static final Class<?> LOGGER = DeletedElementsInfoImpl.class;
	
  private long _revisionId;
  private List<ElementInfoImpl> _deletedElements;
  
  /**
   * Constructor for a DeletedElementsInfo consisting of the supplied revision and
   * the deleted elements.
   * @param revisionId revisionId
   * @param elements elements
   */
  public DeletedElementsInfoImpl(long revisionId, List<ElementInfoImpl> elements)
  {
    _revisionId = revisionId;
    // The caller's list is kept as is, not copied, so doImport changes the same list that
    // getDeletedElements returns.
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

  public long getTime()
  {
    // Time and editor come from the first element only; an empty list gives -1 here and "" in
    // getEditor.
    return getDeletedElements().isEmpty() ? -1 : getDeletedElements().get(0).getTime();
  }

  public String getEditor()
  {
    return getDeletedElements().isEmpty() ? "" : getDeletedElements().get(0).getEditor();
  }

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(16);
    buffer.append("revision=").append(_revisionId);
    buffer.append('|');
    

    // A ';' goes only between elements, so two elements give "revision=7|a;b" with no trailing
    // separator.
    for (final Iterator<ElementInfoImpl> iterator = _deletedElements.iterator(); iterator.hasNext();)
    {
    	buffer.append(iterator.next().toString());
      
      if (iterator.hasNext())
      {
        buffer.append(';');
      }
    }   
    
    return buffer.toString();
  }

	public void doImport(final Dict<Long, Long> idMapping)
	{
		for (final ElementInfoImpl element : _deletedElements)
		{
			element.setNewNodeId(idMapping);
			final List<Long> parentPath = new ArrayList<Long>();
			for (final Long parentId : element.getParentPath())
			{
				// Parent ids of -1 are kept unchanged; every other id is replaced by its mapped
				// value, keeping the path order.
				if (parentId != -1L)
					parentPath.add(idMapping.get(parentId));
				else
					parentPath.add(parentId);
			}
			element.setParentPath(parentPath);
		}
	}

  /**
   * Returns an DeletedElementsInfo parsed from the serialized String created by {@link #toString}.
   * @param string String to be parsed
   * @return DeletedElementsInfo
   */
  public static DeletedElementsInfoImpl valueOf(final String string)
  {
    try
    {
      // Only the first '|' splits the string; without one the result is null and nothing is
      // logged.
      final int revisionDelimIndex = string.indexOf("|");
      if (revisionDelimIndex == -1)
      {
        return null;
      }

      long revision = -1;
      // "revision=" is 9 characters long, so for "revision=42|a;b" the substring is "42". Without
      // that prefix the revision stays -1.
      final String revisionString = string.substring(0, revisionDelimIndex);
      if (revisionString.startsWith("revision="))
        revision = Long.parseLong(revisionString.substring(9));
      final List<ElementInfoImpl> elements = new ArrayList<ElementInfoImpl>();

      String elementsString = string.substring(revisionDelimIndex + 1);
      // StringTokenizer skips empty tokens, so "a;;b" yields two elements.
      StringTokenizer tokenizer = new StringTokenizer(elementsString, ";");
      while (tokenizer.hasMoreTokens())
        elements.add(ElementInfoImpl.fs_access_150(tokenizer.nextToken()));

      // A parsed result therefore always has a revision other than -1 and at least one element.
      if (revision == -1 || elements.isEmpty())
      {
        Logging.logError("Error parsing deleted elements info '" + string + '\'', LOGGER);
        return null;
      }
      
      return new DeletedElementsInfoImpl(revision, elements);
    }
    catch (RuntimeException e)
    {
      // Any failure during parsing, such as a malformed number, is logged and returned as null
      // rather than thrown.
      Logging.logError("Error loading deleted elements info - " + e, e, LOGGER);
      return null;
    }
    catch (Exception e)
    {
        Logging.logError("Error loading deleted elements info - " + e, e, LOGGER);
        return null;
    }
  }
}
