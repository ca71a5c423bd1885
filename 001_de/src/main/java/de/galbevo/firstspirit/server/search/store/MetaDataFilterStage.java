/*
 * Keeps only search results whose store element, or the nearest ancestor that carries meta data,
 * has a meta field value containing a term of the meta query. accept resolves the element and
 * walks up the parents with getMeta. It then rewrites the query against the data index and
 * compares each extracted term with the editor value of the field that term names.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.search.LuceneIndex;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class MetaDataFilterStage extends AbstractFilterStage<SearchResultDTO>
{
  /**
   * Five, the length of the prefix that index field names carry before the variable name.
   */
  private static final int START_OFFSET = "meta_".length();

  private final BooleanQuery _query;
  private final LuceneIndex _dataIndex;


  MetaDataFilterStage(final SearchEnvironment env, final BooleanQuery metaQuery, final LuceneIndex dataIndex)
  {
    super(env);
    _query = metaQuery;
    _dataIndex = dataIndex;
  }


  @Override
  protected boolean accept(final SearchResultDTO obj)
  {
    // obj must be a StoreElementResultDTO, or the cast fails; results with no meta data anywhere
    // up the parent chain are rejected.
    final IDProvider element = getStoreElement((StoreElementResultDTO) obj);
    final Data meta = getMeta(element);
    return meta != null && accept(meta);
  }


  private boolean accept(final Data data)
  {
    final Set<Term> terms = new HashSet<Term>();
    try
    {
      // Rewriting reduces the query to primitive queries so extractTerms can collect concrete
      // terms; an index read failure rejects the result.
      final Query query = _dataIndex.rewrite(_query);
      query.extractTerms(terms);
      for (final Term term : terms)
      {
        final DataValue dataValue = data.get(getVariableName(term.field()));
        if (dataValue != null)
        {
          final Object editorValue = dataValue.getEditor().getValue();
          // Case-insensitive substring test, and one matching term is enough to accept.
          if (editorValue != null && editorValue.toString().toLowerCase(Locale.ENGLISH).contains(term.text().toLowerCase(Locale.ENGLISH)))
            return true;
        }
      }
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
  }


  private String getVariableName(final String field)
  {
    // For "meta_title_de" sep is 10 and the name is "title"; for "meta_title" sep is 4, not above
    // 5, so the rest of the string is used, giving "title" again.
    final int sep = field.lastIndexOf("_");
    return field.substring(START_OFFSET, sep > START_OFFSET ? sep : field.length());
  }


  private Data getMeta(final IDProvider element)
  {
    if (element == null)
      return null;
    // Recurses to the parent until an element with meta data is found; running past the root
    // yields null.
    return element.hasMeta() ? element.getMeta() : getMeta(element.getParent());
  }
}
