/*
 * Turns a search request into a list of pipeline stages that a caller runs in order: optional
 * start-node elements, one Lucene search over the data index (joined with the media index when
 * media are searched), and an optional permission check. The Lucene query always requires one of
 * the requested stores and the clause query built from the request mode. That clause query is
 * built in layers: mode picks the field prefix, each project language (or the single
 * language-independent field on newer indexes) adds a field suffix, and the clause modifier picks
 * the Lucene query type.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.search.query.factory.VisitableSelect;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.server.search.LuceneIndex;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchRequest;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.CompositeStage;
import de.galbevo.firstspirit.server.search.pipeline.PipelineFactory;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;
import de.galbevo.firstspirit.server.search.pipeline.StoreElementIteratorStage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class DefaultSearchFactory extends AbstractStoreAccess implements PipelineFactory<SearchRequest, SearchResultDTO> {

  /**
   * The data index is always searched; the media index is added only by createPipeline under the
   * conditions checked there.
   */
  private final LuceneIndex _dataIndex, _mediaIndex;
  /**
   * Boost applied to the high-relevancy variant of content fields, read once from the environment
   * at construction.
   */
  private final float _relevancyFactor;

  DefaultSearchFactory(final SearchEnvironment environment, final LuceneIndex dataIndex, final LuceneIndex mediaIndex) {
    super(environment);
    _dataIndex = dataIndex;
    _mediaIndex = mediaIndex;
    _relevancyFactor = environment.getRelevancyFactor(Relevancy.HIGH);
  }

  @Override
  public Collection<PipelineStage<SearchResultDTO>> createPipeline(SearchRequest request) {
    // Stage order matters: start nodes first, then the index search, then permissions, matching
    // the order stages are added below.
    final Collection<PipelineStage<SearchResultDTO>> result = new LinkedList<>();
    // Element restrictions become a first stage whose elements are resolved now; ids that match no
    // element in any store are dropped.
    final Set<Long> nodes = request.request.getElementRestrictions();
    if (nodes != null && !nodes.isEmpty()) {
      final PipelineStage<SearchResultDTO> startNodesStage = new StoreElementIteratorStage<IDProvider, SearchResultDTO>(IDProvider.class, getStoreElements(nodes)) {
        @Override
        protected SearchResultDTO toT(IDProvider element) {
          // Datasets get a content DTO, so they carry the same DTO type the index stage produces
          // for entity hits.
          if (element instanceof Dataset) {
            return new ContentResultDTO((Dataset) element);
          }
          return new StoreElementResultDTO(element);
        }

        @Override
        protected IDProvider fromT(SearchResultDTO data) {
          // Assumes every DTO passed back here is a StoreElementResultDTO; any other type fails
          // with a ClassCastException.
          final StoreElementResultDTO dto = (StoreElementResultDTO) data;
          return getAccessStore(dto.getStoreType()).getStoreElement(dto.getId());
        }
      };
      result.add(startNodesStage);
    }
    final BooleanQuery query = new BooleanQuery();

    // create store query
    final BooleanQuery storeQuery = new BooleanQuery();
    // Store clauses are SHOULD inside a MUST group, so a hit needs to be in at least one requested
    // store.
    for (final Store.Type store : request.request.getStores()) {
      storeQuery.add(new TermQuery(new Term(IndexFields.STORE, store.getName())), BooleanClause.Occur.SHOULD);
    }
    query.add(storeQuery, BooleanClause.Occur.MUST);

    // append parsed query
    query.add(asQuery(request), BooleanClause.Occur.MUST);

    Sort sort = null;

    // A change-date sort is used only when no clause searches the plain content field; otherwise
    // sort stays null and is passed as such to the index stage.
    if (!hasContentClause(request)) {
      sort = StoreSourceIndex.SORT_CHANGE_DATE;
    }

    PipelineStage<SearchResultDTO> indexStage = new IndexSearchStage(request.project.getId(), _dataIndex, query, sort);
    // Media are searched only in data-style modes and only when the media store is among the
    // requested stores; both searches share the same query and sort.
    if (request.request.getMode() != Request.Mode.UID &&
        request.request.getMode() != Request.Mode.TEMPLATES &&
        request.request.getStores().contains(Store.Type.MEDIASTORE)) {
      indexStage = new CompositeStage<>(indexStage, new IndexSearchStage(request.project.getId(), _mediaIndex, query, sort));
    }

    result.add(indexStage);

    final Map<Long, Integer> permissions = request.request.getPermissions();
    // Each user id is resolved through the admin service; unknown ids are logged and left out, and
    // the permission stage is added only if the request had any permissions.
    if (!permissions.isEmpty()) {
      final Map<User, Integer> perms = new HashMap<>();
      for (final Map.Entry<Long, Integer> entry : permissions.entrySet()) {
        final Long userId = entry.getKey();
        final Integer permValue = entry.getValue();
        final User user = getEnvironment().getUserService().getConnection().getService(AdminService.class).getUserStorage().getUserByID(userId);
        if (user != null) {
          perms.put(user, permValue);
        } else {
          Logging.logWarning("user " + userId + " not found!", LOGGER);
        }
      }
      result.add(new PermissionSearchStage(getEnvironment(), Collections.emptyMap(), perms));
    }

    return result;
  }

  @Override
  public Collection<PipelineStage<SearchResultDTO>> createPipeline(VisitableSelect select) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<PipelineStage<SearchResultDTO>> createQueryPipeline(SearchSettings settings, String query) {
    throw new UnsupportedOperationException();
  }

  /**
   * True when some clause has no variable, which queryOnData maps to the "content" field; UID mode
   * never counts.
   */
  private static boolean hasContentClause(SearchRequest request) {
    if (request.request.getMode() == Request.Mode.UID) {
      return false;
    }
    for (final PatternClause clause : request.request.getClauses()) {
      if (clause.getVariable() == null) {
        return true;
      }
    }
    return false;
  }

  private Collection<IDProvider> getStoreElements(Set<Long> ids) {
    final List<IDProvider> result = new LinkedList<>();
    for (final Long id : ids) {
      final IDProvider element = getStoreElement(id);
      if (element != null) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Tries each store type in enum order and returns the first element found, so an id present in
   * two stores resolves to the earlier type.
   */
  private IDProvider getStoreElement(Long id) {
    for (Store.Type type : Store.Type.values()) {
      final IDProvider se = getAccessStore(type).getStoreElement(id);
      if (se != null) {
        return se;
      }
    }
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("store-element id=" + id + " not found!", LOGGER);
    }
    return null;
  }

  /**
   * TEMPLATES mode is rejected here, so createPipeline throws for it before any index stage is
   * built.
   */
  private Query asQuery(SearchRequest request) {
    switch (request.request.getMode()) {
      case TEMPLATES:
        throw new IllegalArgumentException("unsupported mode!");
      case UID:
        return queryOnUid(request);
      default:
        return queryOnData(request);
    }
  }

  /**
   * Case-sensitive requests AND all clauses on the uid field across project languages;
   * case-insensitive ones OR each clause against the lower-cased field with the ALL suffix.
   */
  private Query queryOnUid(SearchRequest request) {
    if (request.request.isCaseSensitive()) {
      return asQuery(request, IndexFields.UID, request.request.getClauses());
    }
    // case-insensitive: match against the lower-cased uid field
    final BooleanQuery result = new BooleanQuery();
    for (final PatternClause clause : request.request.getClauses()) {
      result.add(asQuery("uidlc", "ALL", clause), BooleanClause.Occur.SHOULD);
    }
    return result;
  }

  /**
   * Clauses whose query comes back null are left out rather than failing the whole query.
   */
  private Query asQuery(SearchRequest request, final String varName, final Set<PatternClause> clauses) {
    final BooleanQuery query = new BooleanQuery();
    for (final PatternClause clause : clauses) {
      final Query pq = asQuery(varName, request.project.getLanguages(), clause);
      if (pq != null) {
        query.add(pq, BooleanClause.Occur.MUST);
      }
    }
    return query;
  }

  /**
   * Field names follow the mode: a clause without variable uses "content", DATA mode prefixes
   * "data_", META mode "meta_", other modes use the variable unchanged; e.g. variable "title" in
   * DATA mode on index version 7 becomes field "data_title_ALL".
   */
  private Query queryOnData(SearchRequest request) {

    final BooleanQuery query = new BooleanQuery();

    for (final PatternClause clause : request.request.getClauses()) {
      String varName = clause.getVariable();
      if (varName == null) {
        varName = "content";
      } else if (request.request.getMode() == Request.Mode.DATA) {
        varName = "data_" + varName;
      } else if (request.request.getMode() == Request.Mode.META) {
        varName = "meta_" + varName;
      }
      final Query pq;
      if (getEnvironment().getIndexVersion() >= 7) {
        // index version 7 and later: query the language-independent field
        pq = asQuery(varName, "ALL", clause);
      } else {
        pq = asQuery(varName, request.project.getLanguages(), clause);
      }
      if (pq != null) {
        // Junction AND makes every clause required; any other junction lets a hit match just one
        // of them.
        query.add(pq, request.request.getJunction() == Request.Junction.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
      }
    }
    return query;
  }

  /**
   * Builds one SHOULD clause per project language (a null language maps to "ALL") plus one more on
   * the ALL field; if any language yields no query, null is returned so the caller drops the
   * clause.
   */
  private Query asQuery(final String name, List<Language> languages, PatternClause clause) {
    final BooleanQuery query = new BooleanQuery();
    for (final Language lang : languages) {
      final Query q = asQuery(name, lang != null ? lang.getAbbreviation() : "ALL", clause);
      if (q != null) {
        query.add(q, BooleanClause.Occur.SHOULD);
      } else {
        return null;
      }
    }

    // and everywhere
    query.add(asQuery(name, "ALL", clause), BooleanClause.Occur.SHOULD);
    return query;
  }

  private Query asQuery(final String name, final String lang, final PatternClause clause) {
    final Query query = buildTermQuery(name, lang, clause);

    // Only the "content" field gets the extra relevancy variant; every other field returns the
    // plain query.
    if (!"content".equals(name)) {
      return query;
    }

    final BooleanQuery combinedQuery = new BooleanQuery();
    combinedQuery.add(query, BooleanClause.Occur.SHOULD);

    // The relevancy field is the name followed by '%' and the high relevancy value, and matches
    // there score higher by the configured factor.
    final Query relevancyQuery = buildTermQuery(name + '%' + Relevancy.HIGH, lang, clause);
    relevancyQuery.setBoost(_relevancyFactor);

    combinedQuery.add(relevancyQuery, BooleanClause.Occur.SHOULD);
    return combinedQuery;
  }

  /**
   * Field is name + '_' + lang and the pattern is lower-cased with the English locale; e.g. INFIX
   * "Foo" gives wildcard "*foo*", POSTFIX gives "*foo", PREFIX a prefix query on "foo".
   */
  private Query buildTermQuery(final String name, final String lang, final PatternClause clause) {
    switch (clause.getModifier()) {
      case EXACT:
        return new TermQuery(new Term(name + '_' + lang, clause.getPattern().toLowerCase(Locale.ENGLISH)));
      case INFIX:
        return new WildcardQuery(new Term(name + '_' + lang, '*' + clause.getPattern().toLowerCase(Locale.ENGLISH) + '*'));
      case POSTFIX:
        return new WildcardQuery(new Term(name + '_' + lang, '*' + clause.getPattern().toLowerCase(Locale.ENGLISH)));
      case PREFIX:
        return new PrefixQuery(new Term(name + '_' + lang, clause.getPattern().toLowerCase(Locale.ENGLISH)));
      case REGEXP:
        return new WildcardQuery(new Term(name + '_' + lang, clause.getPattern().toLowerCase(Locale.ENGLISH)));
      case PHRASE:
        // The phrase is split on single spaces, so "Big Red" becomes terms "big" and "red" in that
        // order.
        final PhraseQuery pq = new PhraseQuery();
        for (final String token : clause.getPattern().toLowerCase(Locale.ENGLISH).split(" ")) {
          pq.add(new Term(name + '_' + lang, token));
        }
        return pq;
      default:
        // Unknown modifiers yield null, which the language-level and request-level builders treat
        // as no clause.
        return null;
    }
  }

  private static final Class<DefaultSearchFactory> LOGGER = DefaultSearchFactory.class;
}
