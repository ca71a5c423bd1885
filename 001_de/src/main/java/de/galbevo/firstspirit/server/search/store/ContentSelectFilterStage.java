/*
 * Filter stage that keeps only dataset results whose entity ID appears among the rows of a Select
 * run against a schema's session. Each kept result gets the row's position as its sort index. from
 * resolves the schema by UID and yields no stage when the constraint has no select or the schema
 * is missing; only the missing schema is logged. The query runs once, lazily, on the first accept
 * call, and its ID-to-row map serves every later result. Results that are not ContentResultDTO are
 * always rejected.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.search.query.constraint.ContentConstraintImpl;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.query.Select;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds datasets contained in a {@link de.galbevo.or.query.Select} object.
 *
 */
public class ContentSelectFilterStage extends AbstractFilterStage<SearchResultDTO> {

  //==[ Factory Methods ]===============================================================================================

  /**
   * Initialize a filter for a constraint.
   *
   * @param environment the search-context
   * @param constraint the constraint
   *
   * @return a filter-stage
   */
  static Collection<? extends PipelineStage<SearchResultDTO>> from(final SearchEnvironment environment,
                                                                   final ContentConstraintImpl constraint) {
    // Without a select there is nothing to filter by, so no stage is built.
    if (constraint.getSelect() != null) {
      final TemplateStoreRoot templateStore = environment.getUserService().getTemplateStore();
      // The schema is looked up in the template store by the constraint's schema UID.
      final Schema schema = (Schema) templateStore.getStoreElement(constraint.getSchemaUid(), Schema.UID_TYPE);
      if (schema != null) {
        // An empty collection means this constraint adds no stage to the pipeline.
        return buildPipeline(environment, constraint, schema);
      }
      else {
        final Project project = environment.getProject();
        Logging.logWarning("cannot find schema with UID '" + constraint.getSchemaUid()
                           + "' in project '" + project.getName() + "' (id=" + project.getId() + ')',
            ContentSelectFilterStage.class);
      }
    }

    return Collections.emptyList();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static Collection<? extends PipelineStage<SearchResultDTO>> buildPipeline(final SearchEnvironment environment,
                                                                            final ContentConstraintImpl constraint,
                                                                            final Schema schema) {
    final Select select = constraint.getSelect();
    // from has already checked the select for null; other callers must do the same.
    assert select != null;
    // The query runs against the schema's session, so entity IDs are those of that schema.
    return Collections.singleton(new ContentSelectFilterStage(environment, schema.getSession(),
        select));
  }

  //==[ Fields ]========================================================================================================

  private final Session _session;
  private final Select _select;

  /**
   * Stays null until the first lookup; after that it holds the query result for the rest of this
   * stage's life.
   */
  private Map<Long, Integer> _ids;

  //==[ Constructors ]==================================================================================================

  /**
   * Constructor.
   *
   * @param environment the search-context
   * @param session the session
   * @param select the select to filter results for
   */
  private ContentSelectFilterStage(final SearchEnvironment environment,
                                   final Session session,
                                   final Select select) {
    super(environment);
    this._session = session;
    this._select = select;
  }

  //==[ Getters ]=======================================================================================================

  final Map<Long, Integer> getId2index() {
    if (this._ids == null) {
      // The query is executed here, at most once per stage.
      final EntityList entityList = _session.executeQuery(_select);
      int size = entityList.size();
      _ids = new HashMap<>(size);
      for (int i = 0; i < size; i++) {
        // The first key column of each row is taken as the entity ID. If an ID repeats, the later
        // row wins: rows with IDs 7, 3, 7 give 7→2 and 3→1.
        Number value = (Number) entityList.getKeyValue(i).getValue(0);
        _ids.put(value.longValue(), i);
      }
    }
    return _ids;
  }

  /**
   * @return the select to filter results for
   */
  public Select getSelect() {
    return _select;
  }

  //==[ FilterStage ]===================================================================================================

  /**
   * @inheritDoc
   */
  @Override
  protected boolean accept(final SearchResultDTO dto) {
    if (dto instanceof ContentResultDTO) {
      final ContentResultDTO contentDto = (ContentResultDTO) dto;
      final long entityId = contentDto.getEntityId();
      // A dataset is kept only if its entity ID occurs in the query result.
      final Integer index = getId2index().get(entityId);
      if (index != null) {
        // The row position becomes the sort order, so in the example above entity 3 gets sort
        // index 1.
        contentDto.setSortIndex(index);
        return true;
      }
    }
    return false;
  }

}
