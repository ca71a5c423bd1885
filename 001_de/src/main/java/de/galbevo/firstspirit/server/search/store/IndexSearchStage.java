/*
 * Pipeline stage that runs one Lucene query on one index and streams the hits back as result DTOs.
 * start narrows the query to the ids of incoming data (if any) and opens the search, which marks
 * the stage as running; read then turns up to maxN hits per call into DTOs with score and date
 * fields, and closes the result and stops running once no hits remain. An IllegalStateException
 * while reading ends the search: partial results are returned if the index was closed, otherwise
 * the error is rethrown.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.server.search.LuceneIndex;
import de.galbevo.firstspirit.server.search.LuceneResult;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;

public class IndexSearchStage implements PipelineStage<SearchResultDTO> {

  private final long _projectId;
  private final Query _query;
  private final Sort _sort;
  private final LuceneIndex _index;
  private final Set<String> _fieldValuesToCollectInDto;

  /**
   * Non-null exactly between start and the read that drains the last hit; isRunning depends on
   * this.
   */
  private LuceneResult _result;

  static final Set<String> DEFAULT_FIELDS_TO_COLLECT;

  static {
    final HashSet<String> set = new HashSet<>();
    set.add(IndexFields.CREATION_DATE);
    set.add(IndexFields.CHANGE_DATE);
    set.add(IndexFields.RELEASE_DATE);
    DEFAULT_FIELDS_TO_COLLECT = Collections.unmodifiableSet(set);
  }

  public IndexSearchStage(final long projectId, final LuceneIndex index, final Query query, final Sort sort) {
    this(projectId, index, query, sort, DEFAULT_FIELDS_TO_COLLECT);
  }

  public IndexSearchStage(final long projectId, final LuceneIndex index, final Query query, final Sort sort, final Set<String> fieldValuesToCollectInDto) {
    _projectId = projectId;
    _index = index;
    _query = query;
    _sort = sort;
    // Identity check: the shared default set is used as is, any other set is copied and given the
    // default date fields too, so those are always collected.
    if (fieldValuesToCollectInDto != DEFAULT_FIELDS_TO_COLLECT) {
      _fieldValuesToCollectInDto = new HashSet<>(fieldValuesToCollectInDto);
      _fieldValuesToCollectInDto.addAll(DEFAULT_FIELDS_TO_COLLECT);
    } else {
      _fieldValuesToCollectInDto = fieldValuesToCollectInDto;
    }
  }

  @Override
  public boolean isRunning() {
    return _result != null;
  }

  @Override
  public Collection<SearchResultDTO> read(int maxN, long maxT) {
    // Returns null before start or after all hits were read, rather than an empty list.
    if (!isRunning()) {
      return null;
    }
    final List<SearchResultDTO> result = new LinkedList<>();
    try {
      while (result.size() < maxN && _result.hasNext()) {
        try {
          final Document doc = _result.next();
          final StoreElementResultDTO dto;
          final Fieldable entityIdField = doc.getFieldable("entity");
          // Entity hits become content DTOs with parentId as id; other hits become plain
          // store-element DTOs built from "nid" and the store field.
          if (entityIdField != null) {
            long entityId = Long.parseLong(entityIdField.stringValue());
            long id = Long.parseLong(doc.getFieldable("parentId").stringValue());
            dto = new ContentResultDTO(_projectId, id, entityId);
          } else {
            long id = Long.parseLong(doc.getFieldable("nid").stringValue());
            final Store.Type storeType = Store.Type.forName(doc.getFieldable(IndexFields.STORE).stringValue());
            dto = new StoreElementResultDTO(_projectId, storeType, id);
          }
          // the score
          dto.setScore(_result.getScore());
          // collect additional field values
          for (final String fieldName : _fieldValuesToCollectInDto) {
            addValuesToDto(dto, fieldName, doc);
          }
          result.add(dto);
        } catch (IllegalStateException e) {
          _result.close();
          if (!_index.isClosed()) {
            throw new RuntimeException(e);
          }
          return result;
        }
      }
    } finally {
      // close the result once all hits are read
      if (!_result.hasNext()) {
        _result.close();
        _result = null;
      }
    }
    return result;
  }

  private void addValuesToDto(final StoreElementResultDTO dto, final String fieldName, final Document source) {
    final Fieldable[] fields = source.getFieldables(fieldName);
    if (fields != null) {
      final int len = fields.length;
      // A field with one value is stored as a String, several values as a String array, none
      // leaves the DTO unchanged.
      switch (len) {
        case 0:
          break;
        case 1:
          dto.put(fieldName, fields[0].stringValue());
          break;
        default:
          final String[] values = new String[fields.length];
          for (int i = 0; i < fields.length; ++i) {
            values[i] = fields[i].stringValue();
          }
          dto.put(fieldName, values);
          break;
      }
    }
  }

  @Override
  public void start(Collection<SearchResultDTO> data) {
    try {
      final Query query = extendQuery(_query, data);
      if (Logging.isDebugEnabled(IndexSearchStage.class)) {
        Logging.logDebug("query: " + query, IndexSearchStage.class);
      }
      final long start = System.currentTimeMillis();
      _result = _index.search(query, _sort, true);
      if (Logging.isDebugEnabled(IndexSearchStage.class)) {
        Logging.logDebug("hits: " + _result.getTotalResults() + " in " + (System.currentTimeMillis() - start) + "ms", IndexSearchStage.class);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private Query extendQuery(final Query query, Collection<SearchResultDTO> ids) {
    // Ids are ORed in chunks no larger than Lucene's max clause count, e.g. with a limit of 1024,
    // 2500 ids give three SHOULD chunks of 1024, 1024 and 452; the whole id group is then ANDed
    // with the query.
    if (ids != null && !ids.isEmpty()) {
      BooleanQuery idQuery = new BooleanQuery();
      BooleanQuery chunk = null;
      for (SearchResultDTO dto : ids) {
        if (chunk == null || chunk.clauses().size() >= BooleanQuery.getMaxClauseCount()) {
          chunk = new BooleanQuery();
          idQuery.add(chunk, BooleanClause.Occur.SHOULD);
        }
        chunk.add(new TermQuery(new Term("id", String.valueOf(((StoreElementResultDTO) dto).getId()))), BooleanClause.Occur.SHOULD);
      }
      BooleanQuery result = new BooleanQuery();
      result.add(query, BooleanClause.Occur.MUST);
      result.add(idQuery, BooleanClause.Occur.MUST);
      return result;
    }
    return query;
  }

  @Override
  public String toString() {
    // Shows "-" for hits when no result is open.
    return getClass().getSimpleName() + "[hits=" + (_result != null ? _result.getTotalResults() : "-") + ']';
  }
}
