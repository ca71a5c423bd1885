/*
 * Builds a search pipeline for element selects over the project stores. Visiting a select gathers
 * its constraints into this visitor's state: selected store types, lazily created Lucene queries
 * for the data, media, role and meta parts, id sets, user and permission maps, and flags.
 * getPipeline is called after the visit and turns that state into an ordered list of stages: one
 * index search stage (data index, plus the media index and template-store iteration when those
 * stores are selected), then filters. User and task selects, and several constraint kinds, are
 * rejected with IllegalArgumentException.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.search.query.SelectVisitor;
import de.galbevo.firstspirit.search.query.constraint.AggregationConstraint;
import de.galbevo.firstspirit.search.query.constraint.CommonStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.ContentConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.DataConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.DistinctConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraintVisitor;
import de.galbevo.firstspirit.search.query.constraint.ElementTypeConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementTypeConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.IdConstraint;
import de.galbevo.firstspirit.search.query.constraint.MediaType;
import de.galbevo.firstspirit.search.query.constraint.MediaTypeConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.ModificationConstraintProviderImpl;
import de.galbevo.firstspirit.search.query.constraint.PermissionConstraint;
import de.galbevo.firstspirit.search.query.constraint.ReferenceConstraint;
import de.galbevo.firstspirit.search.query.constraint.StoreElementTypeConstraint;
import de.galbevo.firstspirit.search.query.constraint.TypedFilterConstraint;
import de.galbevo.firstspirit.search.query.constraint.TypedFilterConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.UserConstraint;
import de.galbevo.firstspirit.search.query.constraint.UserConstraintImpl;
import de.galbevo.firstspirit.search.query.constraint.UserConstraintImpl.Kind;
import de.galbevo.firstspirit.search.query.factory.ElementSelectImpl;
import de.galbevo.firstspirit.search.query.factory.TaskSelectImpl;
import de.galbevo.firstspirit.search.query.factory.UserSelectImpl;
import de.galbevo.firstspirit.search.query.property.DataProperty;
import de.galbevo.firstspirit.search.query.property.FieldPropertyImpl;
import de.galbevo.firstspirit.search.query.property.RoleProperty;
import de.galbevo.firstspirit.search.query.property.UserProperty;
import de.galbevo.firstspirit.search.query.property.ValuePropertyImpl;
import de.galbevo.firstspirit.search.query.source.ContentStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.GlobalStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.MediaStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.PageStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.SiteStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.TemplateStoreSourceImpl;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.server.search.LuceneIndex;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.CompositeStage;
import de.galbevo.firstspirit.server.search.pipeline.FilterDelegateStage;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

public class StoreSourceSelectVisitor extends AbstractStoreAccess implements SelectVisitor, ElementConstraintVisitor {
  private static final Class<?> LOGGER = StoreSourceSelectVisitor.class;
  /**
   * Search values of every data constraint, meta ones included, with hyphens replaced by spaces;
   * the template-store filter stages match against these.
   */
  private final List<String> _fullTextQueries;
  private final LuceneIndex _dataIndex;
  private final LuceneIndex _mediaIndex;
  private final FSAnalyzer _analyzer;
  /**
   * Filled only by the store source visits; if it stays empty and no content constraint was
   * visited, getPipeline returns null.
   */
  private final EnumSet<Store.Type> _storeTypes;
  /**
   * Boost for the high-relevancy variant of the content field, read once from the environment in
   * the constructor.
   */
  private final float _relevancyFactor;
  /**
   * The four queries stay null until a constraint needs them, so getPipeline can use null to mean
   * no clause of that kind.
   */
  private BooleanQuery _dataQuery;
  private BooleanQuery _mediaQuery;
  private BooleanQuery _roleQuery;
  private BooleanQuery _metaQuery;
  private Collection<StoreElementTypeConstraint> _typeConstraints;
  private Set<Long> _idConstraints;
  /**
   * Set by the first IdConstraint; every later IdConstraint must use the same mode.
   */
  private IdConstraint.Mode _idConstraintMode;
  /**
   * Change-date bounds from a modification constraint, in the same units as the constraint's
   * getAfter and getBefore; 0 means that bound is open.
   */
  private long _after;
  private long _before;
  /**
   * Keyed by id and kind; a later role for the same id and kind replaces the earlier one.
   */
  private HashMap<Pair<Long, Kind>, Role> _userConstraints;
  private Map<Pair<Long, Kind>, Integer> _permissionConstraints;
  /**
   * Becomes true once any meta constraint is recursive, and never goes back to false.
   */
  private boolean _metaRecursive;
  private boolean _aggregation;
  /**
   * Set when a plain value property searches the content field; getPipeline then drops the
   * change-date sort so results keep their relevance order.
   */
  private boolean _contentQuery;
  private boolean _distinct;
  private List<Filter.TypedFilter<IDProvider>> _typedFilterConstraints;
  private List<Class<? extends StoreElement>> _elementTypeConstraints;
  private ContentConstraintImpl _contentConstraint;

  StoreSourceSelectVisitor(final SearchEnvironment env, final LuceneIndex dataIndex, final LuceneIndex mediaIndex, final FSAnalyzer analyzer) {
    super(env);
    _dataIndex = dataIndex;
    _mediaIndex = mediaIndex;
    _analyzer = analyzer;
    _storeTypes = EnumSet.noneOf(Store.Type.class);
    _fullTextQueries = new ArrayList<String>();
    _relevancyFactor = env.getRelevancyFactor(Relevancy.HIGH);
  }

  /**
   * Stage order matters: exact id filter first, then the combined search stage, then the meta
   * stage, user and group change filters, aggregation, recursive id filter, permissions, distinct,
   * typed filters and content select filters. Returns null when neither a store source nor a
   * content constraint was visited.
   */
  Collection<PipelineStage<SearchResultDTO>> getPipeline() {
    List<PipelineStage<SearchResultDTO>> pipeline = null;
    if (!_storeTypes.isEmpty() || _contentConstraint != null) {
      pipeline = new LinkedList<PipelineStage<SearchResultDTO>>();

      // by id
      if (_idConstraints != null && _idConstraintMode == IdConstraint.Mode.EXACT) {
        pipeline.add(new IdFilter(getEnvironment(), _idConstraints));
      }

      // query holds the clauses shared by every index; each index then gets its own clone with its
      // specific clause added.
      final BooleanQuery query = new BooleanQuery();
      final BooleanQuery storeQuery = new BooleanQuery();

      // A content constraint decides the store clause on its own, so _storeTypes adds no store
      // terms here, though it still decides the media and template branches below.
      if (_contentConstraint != null) {
        final TemplateStoreRoot templateStore = getEnvironment().getUserService().getTemplateStore();
        final Schema schema = (Schema) templateStore.getStoreElement(_contentConstraint.getSchemaUid(), Schema.UID_TYPE);
        // If the schema uid does not resolve, only table, store and release terms restrict the
        // search and a debug message is logged.
        if (schema != null) {
          storeQuery.add(new TermQuery(new Term(IndexFields.SCHEMA_NAME, schema.getOrSchema().getName())), BooleanClause.Occur.MUST);
        } else {
          Logging.logDebug("Could not find schema '" + _contentConstraint.getSchemaUid() + "'.", LOGGER);
        }
        storeQuery.add(new TermQuery(new Term(IndexFields.TABLE_NAME, _contentConstraint.getTable())), BooleanClause.Occur.MUST);
        storeQuery.add(new TermQuery(new Term(IndexFields.STORE, Store.Type.CONTENTSTORE.getName())), BooleanClause.Occur.MUST);
        // with the release flag set, exclude entries with release status "3"
        if (_contentConstraint.getReleaseFlag()) {
          storeQuery.add(new TermQuery(new Term(IndexFields.RELEASE_STATUS, "3")), BooleanClause.Occur.MUST_NOT);
        }
      } else { // combine all selected stores
        // SHOULD clauses inside a MUST group mean a document from any of the selected stores
        // matches, e.g. selecting page and site store accepts either.
        for (Store.Type store : _storeTypes) {
          storeQuery.add(new TermQuery(new Term(IndexFields.STORE, store.getName())), BooleanClause.Occur.SHOULD);
        }
      }

      query.add(storeQuery, BooleanClause.Occur.MUST);


      // by type
      if (_typeConstraints != null) {
        final BooleanQuery typeQuery = new BooleanQuery();
        for (StoreElementTypeConstraint constraint : _typeConstraints) {
          if (constraint instanceof MediaTypeConstraintImpl) {
            typeQuery.add(new TermQuery(new Term(IndexFields.MEDIA_TYPE, ((MediaTypeConstraintImpl) constraint).getMediaType() == MediaType.FILE ? "File" : "Picture")), BooleanClause.Occur.SHOULD);
          } else {
            final Store.Type type = Store.Type.forTypeChar(constraint.getElementType().getStoreType().getTypeChar());
            typeQuery.add(new TermQuery(new Term(IndexFields.STORE, type.getName())), BooleanClause.Occur.SHOULD);
          }
        }
        query.add(typeQuery, BooleanClause.Occur.MUST);
      }

      // by node type
      if (_elementTypeConstraints != null && !_elementTypeConstraints.isEmpty()) {
        final BooleanQuery typeQuery = new BooleanQuery();
        for (Class<? extends StoreElement> type : _elementTypeConstraints) {
          // Null classes are skipped; each remaining class is matched by its simple name, and any
          // one of them is enough.
          if (type != null) {
            typeQuery.add(new TermQuery(new Term(IndexFields.NODE_TYPE, type.getSimpleName())), BooleanClause.Occur.SHOULD);
          }
        }
        query.add(typeQuery, BooleanClause.Occur.MUST);
      }

      // by user
      if (_roleQuery != null) {
        query.add(_roleQuery, BooleanClause.Occur.MUST);
      }

      // Meta clauses go into the index query unless recursive and a data query exists. In that
      // case the meta query is applied later by MetaDataFilterStage. When recursive with no data
      // query, the meta query is both added here and followed by a MetaDataIteratorStage.
      if (_metaQuery != null && (!_metaRecursive || _dataQuery == null)) {
        query.add(_metaQuery, BooleanClause.Occur.MUST);
      }

      Sort sort = null;
      if (!_contentQuery) {
        sort = StoreSourceIndex.SORT_CHANGE_DATE;
      }

      // The data clause goes into a clone so that the base query stays free of it for the media
      // search.
      BooleanQuery clone = (BooleanQuery) query.clone();
      if (_dataQuery != null) {
        clone.add(_dataQuery, BooleanClause.Occur.MUST);
      }
      PipelineStage<SearchResultDTO> stage = new IndexSearchStage(getEnvironment().getProjectId(), _dataIndex, clone, sort);

      // The media index is searched only when the media store was selected, and its results are
      // joined with the data index results through a CompositeStage.
      if (_storeTypes.contains(Store.Type.MEDIASTORE)) {
        BooleanQuery clone1 = (BooleanQuery) query.clone();
        if (_mediaQuery != null) {
          clone1.add(_mediaQuery, BooleanClause.Occur.MUST);
        }
        stage = new CompositeStage<SearchResultDTO>(stage, new IndexSearchStage(getEnvironment().getProjectId(), _mediaIndex, clone1, sort));
      }

      // The template store is scanned by iterating its ChannelSourceProvider elements and
      // filtering them with the full-text values, and only when there is no meta query. With
      // element type constraints, only types assignable to ChannelSourceProvider are kept; if none
      // remain, no template stage is added.
      if (_storeTypes.contains(Store.Type.TEMPLATESTORE)) {
        if (_metaQuery == null) {
          if (_elementTypeConstraints != null && !_elementTypeConstraints.isEmpty()) {
            final List<Class<? extends StoreElement>> allowed = new ArrayList<Class<? extends StoreElement>>();
            for (Class<? extends StoreElement> type : _elementTypeConstraints) {
              if (ChannelSourceProvider.class.isAssignableFrom(type)) {
                allowed.add(type);
              }
            }
            if (!allowed.isEmpty()) {
              final TemplateStoreRoot ts = (TemplateStoreRoot) getAccessStore(Store.Type.TEMPLATESTORE);
              final NTemplateFilterStage filter = new NTemplateFilterStage(getEnvironment(), _fullTextQueries);
              filter.setElementTypes(allowed);
              IDProviderIteratorStage<ChannelSourceProvider> iteratorStage = new IDProviderIteratorStage<ChannelSourceProvider>(getEnvironment(), ChannelSourceProvider.class, ts);
              final NTemplateFilterDelegateStage templateFilter = new NTemplateFilterDelegateStage(iteratorStage, filter);
              stage = new CompositeStage<SearchResultDTO>(stage, templateFilter);
            }
          } else {
            final TemplateStoreRoot ts = (TemplateStoreRoot) getAccessStore(Store.Type.TEMPLATESTORE);
            final NTemplateFilterStage filter = new NTemplateFilterStage(getEnvironment(), _fullTextQueries);
            IDProviderIteratorStage<ChannelSourceProvider> iteratorStage = new IDProviderIteratorStage<ChannelSourceProvider>(getEnvironment(), ChannelSourceProvider.class, ts);
            final NTemplateFilterDelegateStage templateFilter = new NTemplateFilterDelegateStage(iteratorStage, filter);
            stage = new CompositeStage<SearchResultDTO>(stage, templateFilter);
          }
        }
      }

      pipeline.add(stage);

      if (_metaQuery != null && _metaRecursive) {
        if (_dataQuery != null) {
          pipeline.add(new MetaDataFilterStage(getEnvironment(), _metaQuery, _dataIndex));
        } else {
          pipeline.add(new MetaDataIteratorStage(getEnvironment(), IDProvider.class));
        }
      }

      // For a user, a change filter is added only when both date bounds are non-zero; for a group,
      // one is always added, with the bounds passed as they are.
      if (_userConstraints != null) {
        for (Map.Entry<Pair<Long, Kind>, Role> entry : _userConstraints.entrySet()) {
          final Long id = entry.getKey().getKey();
          final Role role = entry.getValue();
          final Kind kind = entry.getKey().getValue();
          if (kind == Kind.USER) {
            if (_after != 0 && _before != 0) {
              pipeline.add(new UserChangeFilter(getEnvironment(), _after, _before, id, role));
            }
          } else {
            pipeline.add(new GroupChangeFilter(getEnvironment(), _after, _before, id, role));
          }
        }
      }

      if (_aggregation) {
        pipeline.add(new AggregationStage(getEnvironment()));
      }

      if (_idConstraints != null && _idConstraintMode == IdConstraint.Mode.RECURSIVE) {
        pipeline.add(new RecursiveIdFilter(getEnvironment(), _idConstraints));
      }

      // Ids are resolved to User and Group objects; unknown ones are logged and dropped. The
      // permission stage is added even if both maps end up empty.
      if (_permissionConstraints != null) {
        final Map<Group, Integer> groupPermissions = new HashMap<Group, Integer>();
        final Map<User, Integer> userPermissions = new HashMap<User, Integer>();
        for (Map.Entry<Pair<Long, Kind>, Integer> entry : _permissionConstraints.entrySet()) {
          final Long id = entry.getKey().getKey();
          final Kind kind = entry.getKey().getValue();
          final Integer permission = entry.getValue();
          if (kind == Kind.USER) {
            final User user = getUser(id);
            if (user != null) {
              userPermissions.put(user, permission);
            } else {
              Logging.logWarning("user " + id + " not found!", LOGGER);
            }
          } else {
            final Group group = getGroup(id);
            if (group != null) {
              groupPermissions.put(group, permission);
            } else {
              Logging.logWarning("group " + id + " not found!", LOGGER);
            }
          }
        }
        pipeline.add(new PermissionSearchStage(getEnvironment(), groupPermissions, userPermissions));
      }

      if (_distinct) {
        pipeline.add(new DistinctFilterStage());
      }

      if (_typedFilterConstraints != null && !_typedFilterConstraints.isEmpty()) {
        pipeline.add(new TypedFilterStage(getEnvironment(), _typedFilterConstraints));
      }

      if (_contentConstraint != null) {
        pipeline.addAll(ContentSelectFilterStage.from(getEnvironment(), _contentConstraint));
      }
    }
    return pipeline;
  }

  @Override
  public void visit(final ElementSelectImpl select) {
    // Double dispatch: the select calls back the typed visit method for each of its constraints,
    // which fills this visitor's state.
    select.visitConstraints(this);
  }

  @Override
  public void visit(final UserSelectImpl select) {
    // Only element selects can be turned into a pipeline here.
    throw new IllegalArgumentException(select.getClass().getName());
  }

  @Override
  public void visit(final TaskSelectImpl select) {
    throw new IllegalArgumentException(select.getClass().getName());
  }

  /**
   * @deprecated This constraint is not supported by this visitor.
   */
  @Deprecated
  @Override
  public void visit(final ElementConstraint unsupportedConstraint) {
    throw new IllegalArgumentException(unsupportedConstraint.getClass().getName());
  }

  /**
   * @deprecated This constraint is not supported by this visitor.
   */
  @Deprecated
  @Override
  public void visit(final CommonStoreConstraint unsupportedConstraint) {
    throw new IllegalArgumentException(unsupportedConstraint.getClass().getName());
  }

  @Override
  public void visit(final AggregationConstraint constraint) {
    // Only marks the flag; getPipeline places the aggregation stage after the user filters.
    _aggregation = true;
  }

  @Override
  public void visit(final DistinctConstraint constraint) {
    _distinct = true;
  }

  @Override
  public void visit(final TypedFilterConstraint constraint) {
    // Implementations other than TypedFilterConstraintImpl, and null filters, are ignored; the
    // list is created on the first accepted filter.
    if (constraint instanceof TypedFilterConstraintImpl) {
      final Filter.TypedFilter<IDProvider> typedFilter = ((TypedFilterConstraintImpl) constraint).getTypedFilter();
      if (typedFilter != null) {
        if (_typedFilterConstraints == null) {
          _typedFilterConstraints = new ArrayList<Filter.TypedFilter<IDProvider>>();
        }
        _typedFilterConstraints.add(typedFilter);
      }
    }
  }

  @Override
  public void visit(final ElementTypeConstraint constraint) {
    // Types gather across all element type constraints and are combined with OR in the node type
    // clause.
    if (constraint instanceof ElementTypeConstraintImpl) {
      if (_elementTypeConstraints == null) {
        _elementTypeConstraints = new ArrayList<Class<? extends StoreElement>>();
      }
      _elementTypeConstraints.addAll(((ElementTypeConstraintImpl) constraint).getTypes());
    }
  }

  /**
   * @deprecated This constraint is not supported by this visitor.
   */
  @Deprecated
  @Override
  public void visit(final UserConstraint unsupportedConstraint) {
    throw new IllegalArgumentException(unsupportedConstraint.getClass().getName());
  }

  @Override
  public void visit(final DataConstraintImpl constraint) {
    // A field property searches the prefixed field, e.g. "data_title" or "meta_title" for the name
    // "title". A plain value property searches "content" and marks a content query. Other property
    // kinds are skipped. Meta values go, language-independent, into the meta query as
    // alternatives. Data values add one required group per property, so every property must match.
    for (final DataProperty property : constraint.getElements()) {
      final ValuePropertyImpl valueProperty;
      final String name;
      final boolean isMeta = constraint.getKind() == DataConstraintImpl.Kind.META;
      if (property instanceof FieldPropertyImpl) {
        final FieldPropertyImpl p = (FieldPropertyImpl) property;
        valueProperty = p.getValueProperty();
        name = getPrefixFor(isMeta) + p.getName();
      } else if (property instanceof ValuePropertyImpl) {
        valueProperty = (ValuePropertyImpl) property;
        name = "content";
        _contentQuery = true;
      } else {
        valueProperty = null;
        name = null;
      }

      if (valueProperty != null) {
        _fullTextQueries.add(getValue(valueProperty));

        final Query anyLangQuery = createQuery(valueProperty, name, "ALL");

        if (isMeta) {
          // Any one recursive meta constraint makes the whole meta query recursive.
          _metaRecursive |= constraint.getMode() ==
              DataConstraintImpl.Mode.RECURSIVE;
          getMetaQuery().add(anyLangQuery, BooleanClause.Occur.SHOULD);
        } else {
          final BooleanQuery allLangQueries = new BooleanQuery();
          // One SHOULD clause per project language, e.g. with two languages, "data_title" searches
          // data_title_ for each language abbreviation, and a match in either satisfies the group.
          for (final Language lang : getEnvironment().getProject().getLanguages()) {
            allLangQueries.add(createQuery(valueProperty, name, lang.getAbbreviation()), BooleanClause.Occur.SHOULD);
          }

          // content fields are also searched in their language independent "ALL" variant
          final boolean anyLangFieldFilled = name.startsWith("content");
          if (anyLangFieldFilled) {
            allLangQueries.add(anyLangQuery, BooleanClause.Occur.SHOULD);
          }

          // The media query always requires the per-language group, whatever the index version.
          getMediaQuery().add(allLangQueries, BooleanClause.Occur.MUST);

          // The version threshold only picks which clause the data query requires; the media query
          // above is unaffected.
          if (anyLangFieldFilled && getEnvironment().getIndexVersion() >= 7) {
            // from index version 7 on, the "ALL" variant alone is required
            getDataQuery().add(anyLangQuery, BooleanClause.Occur.MUST);
          } else {
            // Must be required on a per-locale basis.
            getDataQuery().add(allLangQueries, BooleanClause.Occur.MUST);
          }
        }
      }
    }
  }

  @Override
  public void visit(final ContentConstraintImpl constraint) {
    _contentConstraint = constraint;
  }

  private String getPrefixFor(final boolean meta) {
    // Field name prefix that tells meta fields apart from data fields.
    return meta ? "meta_" : "data_";
  }

  private BooleanQuery getDataQuery() {
    // Created on first use, so a null field in getPipeline means no constraint added a clause of
    // this kind.
    if (_dataQuery == null) {
      _dataQuery = new BooleanQuery();
    }
    return _dataQuery;
  }

  private BooleanQuery getMediaQuery() {
    if (_mediaQuery == null) {
      _mediaQuery = new BooleanQuery();
    }
    return _mediaQuery;
  }

  private BooleanQuery getRoleQuery() {
    if (_roleQuery == null) {
      _roleQuery = new BooleanQuery();
    }
    return _roleQuery;
  }

  private BooleanQuery getMetaQuery() {
    if (_metaQuery == null) {
      _metaQuery = new BooleanQuery();
    }
    return _metaQuery;
  }

  private Query createQuery(final ValuePropertyImpl valueProperty, final String name, final String lang) {
    // For the content field, the plain field and its high-relevancy variant are OR-ed, the variant
    // boosted by _relevancyFactor, so hits in high-relevancy content rank higher. For example,
    // "content" with language "ALL" also searches the field "content%" + Relevancy.HIGH + "_ALL".
    // ParseExceptions, which only PATTERN searches can raise, are rethrown unchecked.
    try {
      final Query query = buildTermQuery(valueProperty, name, lang);
      if ("content".equals(name)) {
        // create combined query to consider the relevancy
        final BooleanQuery combinedQuery = new BooleanQuery();
        combinedQuery.add(query, BooleanClause.Occur.SHOULD);
        final Query relevancyQuery = buildTermQuery(valueProperty, name + "%" + Relevancy.HIGH, lang);
        relevancyQuery.setBoost(_relevancyFactor);
        combinedQuery.add(relevancyQuery, BooleanClause.Occur.SHOULD);
        return combinedQuery;
      } else {
        return query;
      }
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  private Query buildTermQuery(final ValuePropertyImpl valueProperty, final String name, final String lang) throws ParseException {
    // Lowercased with the English locale so the result does not depend on the server's default
    // locale. The value is split on '*', '?' and space, which drops the user's wildcards because
    // the property type alone decides wildcarding. Each token is a MUST clause, so all tokens must
    // match, e.g. PREFIX "foo bar*" needs prefix matches for both "foo" and "bar". An empty value
    // yields an empty BooleanQuery.
    final String value = getValue(valueProperty).toLowerCase(Locale.ENGLISH);
    final String fieldName = lang != null ? name + "_" + lang : name;
    final BooleanQuery result = new BooleanQuery();
    for (final StringTokenizer tokens = new StringTokenizer(value, "*? "); tokens.hasMoreTokens(); ) {
      final String token = tokens.nextToken();
      switch (valueProperty.getType()) {
        case EXACT:
          // EXACT tokens are used as they are, without running the analyzer.
          result.add(new TermQuery(new Term(fieldName, token)), BooleanClause.Occur.MUST);
          break;
        case PREFIX:
          result.add(new PrefixQuery(new Term(fieldName, tokenize(fieldName, token))), BooleanClause.Occur.MUST);
          break;
        case INFIX:
        case POSTFIX:
          // INFIX and POSTFIX both wrap the analyzed token in '*' on each side.
          result.add(new WildcardQuery(new Term(fieldName, '*' + tokenize(fieldName, token) + '*')), BooleanClause.Occur.MUST);
          break;
        case PATTERN:
          // A new parser per token, using the same analyzer and field, so Lucene query syntax
          // inside a token applies to that token alone.
          result.add(new QueryParser(FSAnalyzer.LUCENE_VERSION, fieldName, _analyzer).parse(token), BooleanClause.Occur.MUST);
          break;
        default:
          throw new IllegalArgumentException("unsupported type " + valueProperty.getType());
      }
    }
    return result;
  }

  private String tokenize(final String fieldName, final String text) {
    // Runs the analyzer over one token and joins the terms it yields with single spaces. An
    // analyzer that yields nothing gives an empty string. The stream is closed in every case, and
    // on an IOException the terms gathered so far are returned.
    final StringBuilder result = new StringBuilder(text.length() * 2);
    final TokenStream stream = _analyzer.tokenStream(fieldName, new StringReader(text));
    try {
      stream.reset();
      while (stream.incrementToken()) {
        final CharTermAttribute term = stream.getAttribute(CharTermAttribute.class);
        if (result.length() > 0) {
          result.append(' ');
        }
        result.append(term);
      }
      stream.end();
    } catch (IOException e) {
      // swallow
    } finally {
      IoUtil.safeClose(stream);
    }
    return result.toString();
  }

  private static String getValue(final ValuePropertyImpl valueProperty) {
    // The value will be tokenized, so "-" between terms will be irrelevant
    return valueProperty.getValue().replace('-', ' ');
  }

  @Override
  public void visit(final IdConstraint constraint) {
    // The first id constraint fixes the mode and copies its ids. A later one with another mode
    // throws IllegalArgumentException without a message; one with the same mode adds its ids to
    // the set.
    if (_idConstraintMode == null) {
      _idConstraintMode = constraint.getMode();
      _idConstraints = new HashSet<Long>(constraint.getIds());
    } else {
      if (!constraint.getMode().equals(_idConstraintMode)) {
        throw new IllegalArgumentException();
      }
      _idConstraints.addAll(constraint.getIds());
    }
  }

  @Override
  public void visit(final StoreElementTypeConstraint constraint) {
    // Kept in visit order; getPipeline combines them with OR into one required clause.
    if (_typeConstraints == null) {
      _typeConstraints = new LinkedList<StoreElementTypeConstraint>();
    }
    _typeConstraints.add(constraint);
  }

  @Override
  public void visit(final UserConstraintImpl constraint) {
    // Constraints with an id of zero or less are ignored completely. Role and permission
    // properties are dispatched to the private overloads; other properties are ignored.
    if (constraint.getId() > 0) {
      for (final UserProperty property : constraint.getProperties()) {
        if (property instanceof RoleProperty) {
          visit(constraint, (RoleProperty) property);
        } else if (property instanceof PermissionConstraint) {
          visit(constraint, (PermissionConstraint) property);
        }
      }
    }
  }

  private void visit(final UserConstraintImpl constraint, final PermissionConstraint property) {
    // A later permission for the same id and kind overwrites the earlier one.
    getPermissionConstraints().put(Pair.create(constraint.getId(), constraint.getKind()), property.getPermission());
  }

  private void visit(final UserConstraintImpl constraint, final RoleProperty property) {
    // A user role adds an index term on the role's field with the id as a string and is recorded
    // for the change filter. A group role gets no index clause and is handled only by
    // GroupChangeFilter in the pipeline.
    final Role role = property.getRole();
    final long id = constraint.getId();
    if (constraint.getKind() == UserConstraintImpl.Kind.USER) {
      getRoleQuery().add(new TermQuery(new Term(getFieldName(role), String.valueOf(id))), BooleanClause.Occur.SHOULD);
      getUserConstraints().put(Pair.create(id, Kind.USER), role);
    } else if (constraint.getKind() == UserConstraintImpl.Kind.GROUP) {
      getUserConstraints().put(Pair.create(id, Kind.GROUP), role);
    }
  }

  private Map<Pair<Long, Kind>, Role> getUserConstraints() {
    if (_userConstraints == null) {
      _userConstraints = new HashMap<Pair<Long, Kind>, Role>();
    }
    return _userConstraints;
  }

  private Map<Pair<Long, Kind>, Integer> getPermissionConstraints() {
    if (_permissionConstraints == null) {
      _permissionConstraints = new HashMap<Pair<Long, Kind>, Integer>();
    }
    return _permissionConstraints;
  }

  private String getFieldName(final Role role) {
    // Maps each supported role to its index field; any other role throws IllegalArgumentException.
    switch (role) {
      case CREATOR:
        return IndexFields.CREATED_BY;
      case MODIFIER:
        return IndexFields.CHANGED_BY;
      case RELEASER:
        return IndexFields.RELEASED_BY;
      default:
        throw new IllegalArgumentException("unknown role: " + role);
    }
  }

  @Override
  public void visit(final ReferenceConstraint constraint) {
    throw new IllegalArgumentException(constraint.getClass().getName());
  }

  @Override
  public void visit(final ModificationConstraintProviderImpl.ModificationTaskConstraintImpl constraint) {
    // Both bounds zero is rejected. A zero bound becomes an open end of the range, and both ends
    // are inclusive, e.g. after 1000 with before 0 matches change dates from "1000" upward. The
    // range goes into the data and media queries only, and the bounds are also kept for the user
    // and group change filters.
    _after = constraint.getAfter();
    _before = constraint.getBefore();
    if (_after == 0 && _before == 0) {
      throw new IllegalArgumentException(constraint.getClass().getName());
    }
    final TermRangeQuery q = new TermRangeQuery(IndexFields.CHANGE_DATE, _after != 0 ? String.valueOf(_after) : null, _before != 0 ? String.valueOf(_before) : null, true, true);
    getDataQuery().add(q, BooleanClause.Occur.MUST);
    getMediaQuery().add(q, BooleanClause.Occur.MUST);
  }

  @Override
  public void visit(final ContentStoreSourceImpl constraint) {
    // The store source visits only record the store; repeated visits of the same store change
    // nothing, since the set holds each store once.
    _storeTypes.add(Store.Type.CONTENTSTORE);
  }

  @Override
  public void visit(final MediaStoreSourceImpl constraint) {
    _storeTypes.add(Store.Type.MEDIASTORE);
  }

  @Override
  public void visit(final GlobalStoreSourceImpl constraint) {
    _storeTypes.add(Store.Type.GLOBALSTORE);
  }

  @Override
  public void visit(final PageStoreSourceImpl constraint) {
    _storeTypes.add(Store.Type.PAGESTORE);
  }

  @Override
  public void visit(final SiteStoreSourceImpl constraint) {
    _storeTypes.add(Store.Type.SITESTORE);
  }

  @Override
  public void visit(final TemplateStoreSourceImpl constraint) {
    _storeTypes.add(Store.Type.TEMPLATESTORE);
  }

  private User getUser(final long id) {
    // Looked up through the connection's AdminService; a null result makes getPipeline log a
    // warning and skip that permission.
    final AdminService adminService = getEnvironment().getUserService().getConnection().getService(AdminService.class);
    return adminService.getUserStorage().getUserByID(id);
  }

  protected Group getGroup(final long groupId) {
    // Linear scan of the project's groups; returns null when no group has the id.
    for (final Group group : getEnvironment().getProject().getGroups()) {
      if (group.getId() == groupId) {
        return group;
      }
    }
    return null;
  }

  /**
   * Wraps the template-store iterator and passes on only StoreElementResultDTO results that the
   * template filter accepts; all other results are dropped.
   */
  private static class NTemplateFilterDelegateStage extends FilterDelegateStage<SearchResultDTO> {
    private final NTemplateFilterStage _filter;

    private NTemplateFilterDelegateStage(final IDProviderIteratorStage<ChannelSourceProvider> delegate, final NTemplateFilterStage filter) {
      super(delegate);
      _filter = filter;
    }

    @Override
    protected boolean accept(final SearchResultDTO obj) {
      return obj instanceof StoreElementResultDTO && _filter.accept((StoreElementResultDTO) obj);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName();
    }
  }
}
