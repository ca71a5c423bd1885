/*
 * Turns a search string plus the current search settings into an ordered collection of pipeline
 * stages. The query text is parsed into an FSQL statement, and equality filters from the settings
 * are ANDed onto it. The nested LuceneQueryVisitor then walks that statement and builds a Lucene
 * BooleanQuery for the data index and one for the media index. Around those index searches the
 * builder appends filter and source stages in a fixed order, reading the settings and environment
 * each time. The analyzer created in the constructor is shared by every visitor of one builder for
 * tokenizing words, and toDateRange turns compact yyyy[MM[dd[HH[mm[ss]]]]] strings into inclusive
 * millisecond ranges.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dates;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.query.QueryMatcher;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.query.fsql.FsqlClause;
import de.galbevo.firstspirit.query.fsql.FsqlIdentifier;
import de.galbevo.firstspirit.query.fsql.FsqlJoinedStatement;
import de.galbevo.firstspirit.query.fsql.FsqlParentheticStatement;
import de.galbevo.firstspirit.query.fsql.FsqlParser;
import de.galbevo.firstspirit.query.fsql.FsqlParserImpl;
import de.galbevo.firstspirit.query.fsql.FsqlStatement;
import de.galbevo.firstspirit.query.fsql.FsqlWord;
import de.galbevo.firstspirit.query.fsql.FsqlWords;
import de.galbevo.firstspirit.query.fsql.Junction;
import de.galbevo.firstspirit.query.fsql.Namespace;
import de.galbevo.firstspirit.query.fsql.StatementVisitor;
import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.search.query.constraint.ContentConstraintImpl;
import de.galbevo.firstspirit.server.search.FacetStage;
import de.galbevo.firstspirit.server.search.LuceneIndex;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.CompositeStage;
import de.galbevo.firstspirit.server.search.pipeline.ParallelCompositeStage;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.Select;
import de.galbevo.or.query.SelectUtil;
import de.galbevo.or.schema.EntityType;
import org.apache.commons.lang.time.FastDateFormat;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Holds no per-query state beyond its constructor arguments, so one instance can build pipelines
 * for several query strings against the same settings.
 */
class LucenePipelineBuilder {
	private final SearchEnvironment _env;
	private final SearchSettings _settings;
	/**
	 * Searched with the query built for the data index, whose language-field handling depends on
	 * the index version.
	 */
	private final LuceneIndex _dataIndex;
	/**
	 * Always searched with a query that includes the per-language content fields.
	 */
	private final LuceneIndex _mediaIndex;
	/**
	 * Used only through tokenize, so typed words are split and normalised the same way for every
	 * field.
	 */
	private final Analyzer _analyzer;
	/**
	 * Boost applied to the high-relevancy content fields in buildWeightedQuery.
	 */
	private final float _relevancyFactor;

	/**
	 * Shared by all builders; consulted only for data or meta date values with a date part that it
	 * reports it can handle.
	 */
	private static final YearMonthDayPatternEqualQueryBuilder _yearMonthDayPatternQueryBuilder = new YearMonthDayPatternEqualQueryBuilder();

	/**
	 * Standard-Konstruktor
	 *
	 * @param env Umgebungsvariablen
	 * @param settings Such-Einstellungen
	 * @param dataIndex Index von Seiteninhalten usw.
	 * @param mediaIndex Index von Medien
	 */
	LucenePipelineBuilder(final SearchEnvironment env, final SearchSettings settings, final LuceneIndex dataIndex, final LuceneIndex mediaIndex) {
		_env = env;
		_settings = settings;
		_dataIndex = dataIndex;
		_mediaIndex = mediaIndex;
		// An empty stop-word set means the analyzer drops no words, so even very common words stay
		// searchable.
		_analyzer = new StandardAnalyzer(FSAnalyzer.LUCENE_VERSION, Collections.<String>emptySet());
		_relevancyFactor = env.getRelevancyFactor(Relevancy.HIGH);
	}

	/**
	 * Builds the query first, then decides between an index-search source and a node-iterator
	 * source, and finally appends the filter stages shared by both paths.
	 */
	Collection<PipelineStage<SearchResultDTO>> getPipeline(final String query) {
		final SearchSettings.MetaQuery metaQuery = _settings.hasMetaQuery() ? _settings.getMetaQuery() : null;

		/* FsqlStatement bauen */
		final FsqlParserImpl fsqlParser = new FsqlParserImpl.Builder()
				.addNamespace("fs", Namespace.ANYFIELD_NAMESPACE)
				.addNamespace("data", Namespace.ANYFIELD_NAMESPACE)
				.addNamespace("meta", Namespace.ANYFIELD_NAMESPACE)
				.build();
		// All three prefixes map to the any-field namespace, so the parser accepts any field name
		// after fs:, data: or meta:.
		FsqlStatement statement = fsqlParser.parse(query);

		/*
		 * check for fs namespace filters from the _settings.
		 */
		final FsqlStatement fsqlStatement = createFsqlStatement(_settings.getFilter(), "fs");
		// createFsqlStatement returns null for an empty filter map, in which case the parsed
		// statement is used unchanged.
		if (fsqlStatement != null) {
			statement = new FsqlJoinedStatement(fsqlStatement, Junction.Conjunction, statement);
		}

		/*
		 * check for meta namespace filters from the meta query.
		 * Filter only if it is not recursive!
		 */
		if (metaQuery != null && !metaQuery.isRecursive()) {
			// Non-recursive meta filters are folded into the Lucene query here; recursive ones are
			// left to the separate meta stage added further down.
			final FsqlStatement fsqlStatement1 = createFsqlStatement(metaQuery.getFilter(), "meta");
			if (fsqlStatement1 != null) {
				statement = new FsqlJoinedStatement(fsqlStatement1, Junction.Conjunction, statement);
			}
		}

		final Collection<PipelineStage<SearchResultDTO>> pipeline = new ArrayList<PipelineStage<SearchResultDTO>>(1);
		// Identity with the parser's empty sentinel is the test, so any filter clause joined on
		// above makes the statement non-empty even when the query text is blank.
		final boolean isEmptyStatement = statement == FsqlParser.EMPTY_STATEMENT;
		if (isEmptyStatement) {
			// With nothing to search, the restricted node itself becomes the source; without a
			// restriction (-1) no source stage is added and the pipeline starts with the filters
			// below.
			final long restriction = _settings.getNodeRestrictionId();
			if (restriction != -1L) {
				final Store store = _env.getUserService().getStore(_settings.getNodeRestrictionType(), false);
				final IDProvider provider = store.getStoreElement(restriction);
				if (provider != null) {
					pipeline.add(new IDProviderIteratorStage<>(_env, IDProvider.class, provider));
				}
			}
		} else {
			// The sort is built before the field set because, when an order is set but no Lucene
			// sort exists, the order field must be collected for the in-memory merge.
			final Sort sort = buildSort();
			final Set<String> fieldValuesToCollectForFollowingStages = calculateFieldValuesToCollect(sort);

			/* Lucene abfrage bauen */
			{
				// The data index gets language fields only for index versions below 7; the media
				// query on the next lines always includes them.
				final BooleanQuery luceneQuery = buildLuceneQuery(statement, _env.getIndexVersion() < 7);
				final IndexSearchStage dataStage = new IndexSearchStage(_env.getProjectId(), _dataIndex, luceneQuery, sort,
						fieldValuesToCollectForFollowingStages);
				final BooleanQuery luceneQuery1 = buildLuceneQuery(statement, true);
				final IndexSearchStage mediaStage = new IndexSearchStage(_env.getProjectId(), _mediaIndex, luceneQuery1, sort,
						fieldValuesToCollectForFollowingStages);
				// A comparator exists only when an order was requested that Lucene could not sort
				// on; then the two result streams are merged by it, otherwise they are chained.
				final Comparator<SearchResultDTO> comparator = buildMergeComparator(sort);
				if (comparator != null) {
					pipeline.add(new ParallelCompositeStage<SearchResultDTO>(comparator, dataStage, mediaStage));
				} else {
					pipeline.add(new CompositeStage<SearchResultDTO>(dataStage, mediaStage));
				}
			}

			/* nur alle meta-Daten, bei nicht-rekursiven Meta-Abfragen schon im Statement erledigt */
			if (metaQuery != null && metaQuery.isRecursive()) {
				// Recursive meta queries run as a stage on the results instead of inside the
				// Lucene query.
				pipeline.add(buildMetaStage(metaQuery));
			}
		}

		/* Änderungen */
		final SearchSettings.PrincipalRestriction changedByRestriction = _settings.getChangedByRestrictions();
		// Added for both the empty and non-empty statement paths.
		if (changedByRestriction != null) {
			pipeline.add(buildChangedByStage(changedByRestriction));
		}

		if (_settings.isAggregating()) {
			pipeline.add(new AggregationStage(_env));
		}

		if (!isEmptyStatement) {

			/* Knoten-Einschränkung */
			final long id = _settings.getNodeRestrictionId();
			// The empty-statement path already used this node as its source, so the recursive
			// filter is only needed after an index search.
			if (id != -1L) {
				pipeline.add(new RecursiveIdFilter(_env, Collections.singleton(Long.valueOf(id))));
			}

			/* Template */
			if (_settings.getSearchInTemplateSource()) {
				// Only the data part of the statement is turned into a pattern; a null pattern
				// adds no template filter.
				final Pattern pattern = QueryMatcher.from(statement).restrictToData().getPattern();
				if (pattern != null) {
					pipeline.add(new NTemplateFilterStage(_env, pattern));
				}
			}
		}

		/* Distinct */
		pipeline.add(new DistinctFilterStage());

		/* Filter */
		final Filter.TypedFilter<IDProvider> typedFilter = _settings.getTypedFilter();
		// The single typed filter from the settings is wrapped in a one-element list.
		if (typedFilter != null) {
			pipeline.add(new TypedFilterStage(_env, Collections.singletonList(typedFilter)));
		}

		/* Remove elements not containing all elements required by the SELECT statement */
		final Long content2Id = _settings.getContent2Id();
		// A content2 id takes precedence; the table template id is only looked at when no content2
		// id is set.
		if (content2Id != null) {
			final Store contentstore = _env.getUserService().getStore(Store.Type.CONTENTSTORE, false);
			final IDProvider element = contentstore.getStoreElement(content2Id.longValue());
			// The instanceof test also covers a missing element, for which no stages are added.
			if (element instanceof Content2) {
				final Schema schema = ((Content2) element).getSchema();
				final EntityType entityType = ((Content2) element).getEntityType();
				Select contentSelect = ((Content2) element).getContent2Params()
						.getSelect(_env.getProject().getMasterLanguage());
				final Select contentExtraSelect = _settings.getContentExtraSelect();
				if (contentExtraSelect != null) {
					// The extra select from the settings is merged with the content's own select
					// for the master language.
					contentSelect = SelectUtil.merge(Arrays.asList(contentSelect, contentExtraSelect), null);
				}
				ContentConstraintImpl contentConstraint = new ContentConstraintImpl(schema, entityType, contentSelect);
				pipeline.addAll(ContentSelectFilterStage.from(_env, contentConstraint));
				// Unlike the table-template branch, the content2 branch also appends a dataset
				// source stage after the select filters.
				pipeline.add(new DatasetSourceStage(_env, (Content2) element));
			}
		} else {
			final Long tableTemplateId = _settings.getTableTemplateId();
			if (tableTemplateId != null) {
				final Store templatestore = _env.getUserService().getTemplateStore();
				final IDProvider element = templatestore.getStoreElement(tableTemplateId.longValue());
				if (element instanceof TableTemplate) {
					TableTemplate template = (TableTemplate) element;
					final Schema schema = template.getSchema();
					final EntityType entityType = template.getEntityType();
					// A table template has no stored select, so a select over its whole entity
					// type is used as the base.
					Select contentSelect = new SelectImpl(entityType.getName());
					final Select contentExtraSelect = _settings.getContentExtraSelect();
					if (contentExtraSelect != null) {
						contentSelect = SelectUtil.merge(Arrays.asList(contentSelect, contentExtraSelect), null);
					}
					ContentConstraintImpl contentConstraint = new ContentConstraintImpl(schema, entityType, contentSelect);
					pipeline.addAll(ContentSelectFilterStage.from(_env, contentConstraint));
				}
			}
		}
		return pipeline;
	}

	/**
	 * Returns a comparator only when an order is set and buildSort returned null, which happens
	 * for order fields that are neither String nor Date.
	 */
	private Comparator<SearchResultDTO> buildMergeComparator(final Sort sort) {
		final SearchSettings.OrderBy order = _settings.getOrder();
		if (order != null && sort == null) {
			return new Comparator<SearchResultDTO>() {
				public int compare(final SearchResultDTO o1, final SearchResultDTO o2) {
					// Results that are not store-element DTOs compare as equal and keep their
					// incoming order.
					if (o1 instanceof StoreElementResultDTO && o2 instanceof StoreElementResultDTO) {
						final StoreElementResultDTO s1 = (StoreElementResultDTO) o1;
						final StoreElementResultDTO s2 = (StoreElementResultDTO) o2;
						final FsNamespace.Var field = order.getType();
						final String fieldName = field.key();
						final Serializable f1 = s1.get(fieldName);
						final Serializable f2 = s2.get(fieldName);
						if (f1 != null) {
							if (f2 == null) {
								// A missing second value makes the first one sort after it in
								// ascending order, before it in descending order.
								return order.isDescending() ? -1 : 1;
							} else {
								final Class<?> fieldType = field.type();
								if (fieldType == String.class) {
									// Example: ascending with "b" against "a" gives 1 * 1 = 1, so
									// "b" comes second; descending flips the sign.
									return (order.isDescending() ? -1 : 1) * String.valueOf(f1).compareTo(String.valueOf(f2));
								} else if (fieldType == Date.class || fieldType == Number.class) {
									// Dates and numbers are compared through toLong, so a value it
									// cannot convert counts as 0.
									return (order.isDescending() ? -1 : 1) * toLong(f1).compareTo(toLong(f2));
								}
							}
						}
					}
					// Reached when the first value is missing or the field type is not String,
					// Date or Number.
					return 0;
				}
			};
		} else {
			return null;
		}
	}

	/**
	 * Only String and Date order fields get a Lucene sort (string and long respectively); for any
	 * other type, including Number, null is returned.
	 */
	private Sort buildSort() {
		final SearchSettings.OrderBy order = _settings.getOrder();
		if (order != null) {
			final FsNamespace.Var var = order.getType();
			final Class<?> type = var.type();
			Integer fieldType = null;
			if (type == String.class) {
				fieldType = SortField.STRING;
			} else if (type == Date.class) {
				fieldType = SortField.LONG;
			}
			if (fieldType != null) {
				return new Sort(new SortField(var.key(), fieldType, order.isDescending()));
			}
		}
		return null;
	}

	/**
	 * The flag decides whether buildWeightedQuery adds the per-language content fields besides the
	 * language-independent ones.
	 */
	final BooleanQuery buildLuceneQuery(final FsqlStatement statement, final boolean queryLanguageFields) {
		final LuceneQueryVisitor visitor = new LuceneQueryVisitor(queryLanguageFields);
		statement.accept(visitor);
		return visitor.getQuery();
	}

	/**
	 * Turns each map entry into an EQUAL clause on the key in the given namespace and ANDs them
	 * left-nested; an empty map yields null.
	 */
	private FsqlStatement createFsqlStatement(final Map<String, String> filter, final String namespace) {
		FsqlStatement statement = null;
		for (final Map.Entry<String, String> entry : filter.entrySet()) {
			final FsqlClause clause = new FsqlClause(
					new FsqlIdentifier(entry.getKey(), namespace),
					de.galbevo.firstspirit.query.fsql.Comparator.EQUAL,
					new FsqlWord(entry.getValue(), true)
			);
			if (statement == null) {
				statement = clause;
			} else {
				statement = new FsqlJoinedStatement(statement, Junction.Conjunction, clause);
			}
		}
		return statement;
	}

	/**
	 * Each filter entry becomes an exact term on meta_<key>_ALL with the raw value, not tokenized
	 * or lowercased, and all terms must match; an empty map gives an empty query.
	 */
	private PipelineStage<SearchResultDTO> buildMetaStage(final SearchSettings.MetaQuery metaQuery) {
		final BooleanQuery luceneMetaQuery = new BooleanQuery();
		for (final Map.Entry<String, String> entry : metaQuery.getFilter().entrySet()) {
			luceneMetaQuery.add(new TermQuery(new Term("meta_" + entry.getKey() + "_" + "ALL",
					entry.getValue())), BooleanClause.Occur.MUST);
		}
		return new MetaDataFilterStage(_env, luceneMetaQuery, _dataIndex);
	}

	private PipelineStage<SearchResultDTO> buildChangedByStage(final SearchSettings.PrincipalRestriction restriction) {
		// The change type is mapped first so that the user and group filters receive the same
		// role.
		final Role role = mapChangeType(restriction.getChangeType());
		if (restriction.isForUser()) {
			return new UserChangeFilter(_env, restriction.getAfter(), restriction.getBefore(), restriction.getPrincipalId(), role);
		} else {
			return new GroupChangeFilter(_env, restriction.getAfter(), restriction.getBefore(), restriction.getPrincipalId(), role);
		}
	}

	/**
	 * Each known change type maps to one role; any other value throws instead of silently matching
	 * nothing.
	 */
	private static Role mapChangeType(final SearchSettings.ChangeType changeType) {
		final Role role;
		switch (changeType) {
			case SAVE:
				role = Role.MODIFIER;
				break;
			case CREATE:
				role = Role.CREATOR;
				break;
			case RELEASE:
				role = Role.RELEASER;
				break;
			case ANY:
				role = Role.ANY;
				break;
			default:
				throw new IllegalStateException("unkonwn change type: " + changeType);
		}
		return role;
	}

	/**
	 * Lists the stored fields the index stages must load so that later stages (facets, merge
	 * ordering) can read them from the results.
	 */
	private Set<String> calculateFieldValuesToCollect(final Sort sort) {
		final Set<String> fieldValuesToCollectForFollowingStages = new HashSet<String>();
		if (_settings.getCollectFacets()) {
			fieldValuesToCollectForFollowingStages.addAll(FacetStage.FACETS.keySet());
			fieldValuesToCollectForFollowingStages.add("parentId");
			for (final String facetName : _settings.getCustomDataFacets()) {
				// The language is resolved per facet but is the same for each; for example facet
				// color in language EN gives the field data_color_EN.
				final String language = _settings.hasFacetsLanguage() ? _settings.getFacetsLanguage() : _env.getProject().getMasterLanguage().getAbbreviation();
				fieldValuesToCollectForFollowingStages.add("data_" + facetName + "_" + language);
			}
			for (final String facetName : _settings.getCustomMetaFacets()) {
				// Meta facets have no language, so they always use the _ALL suffix.
				fieldValuesToCollectForFollowingStages.add("meta_" + facetName + "_" + "ALL");
			}
		} else {
			fieldValuesToCollectForFollowingStages.addAll(IndexSearchStage.DEFAULT_FIELDS_TO_COLLECT);
		}
		final SearchSettings.OrderBy order = _settings.getOrder();
		if (order != null && sort == null) {
			// Needed because the merge comparator reads this key from each result instead of
			// relying on a Lucene sort.
			fieldValuesToCollectForFollowingStages.add(order.getType().key());
		}
		return fieldValuesToCollectForFollowingStages;
	}

	/**
	 * Only Long, Date (its epoch milliseconds) and numeric strings are converted; any other type,
	 * such as Integer or Double, gives 0.
	 */
	private static Long toLong(final Serializable value) {
		if (value instanceof Long) {
			return (Long) value;
		} else if (value instanceof Date) {
			return ((Date) value).getTime();
		} else if (value instanceof String) {
			try {
				return Long.parseLong((String) value);
			} catch (NumberFormatException nfe) {
			}
		}
		return 0L;
	}

	/**
	 * Collects the translation of one statement into a single BooleanQuery; nested statements get
	 * their own visitor through toQuery and are then merged into this one.
	 */
	class LuceneQueryVisitor implements StatementVisitor {
		private final BooleanQuery _query;
		private final boolean _queryLanguageFields;

		LuceneQueryVisitor(final boolean queryLanguageFields) {
			_queryLanguageFields = queryLanguageFields;
			// Starts empty, so a statement that adds no clauses yields an empty query.
			_query = new BooleanQuery();
		}

		BooleanQuery getQuery() {
			return _query;
		}

		public void visit(final FsqlClause clause) {
			final FsqlIdentifier identifier = clause.getIdentifier();
			final String namespace = identifier.getNamespace();
			final String name = identifier.getName();
			final FsqlWord word = clause.getWord();
			final String value = word.getWord();
			final de.galbevo.firstspirit.query.fsql.Comparator comparator = clause.getComparator();
			// NOT_EQUAL builds the same clause as EQUAL and only negates it through MUST_NOT.
			final BooleanClause.Occur occur = comparator == de.galbevo.firstspirit.query.fsql.Comparator.NOT_EQUAL
					? BooleanClause.Occur.MUST_NOT : BooleanClause.Occur.MUST;
			if ("fs".equals(namespace)) {
				// fs fields are typed, so the variable's type picks date ranges, integer ranges or
				// term matching.
				final FsNamespace.Var var = FsNamespace.Var.from(name);
				if (Date.class.isAssignableFrom(var.type())) {
					Long gt = null;
					Long lt = null;
					// Example: "2020" gives January 1 2020 00:00:00.000 to December 31 2020
					// 23:59:59.999 in the settings time zone; a bound left null leaves that side
					// of the range open.
					final long[] range = toDateRange(value);
					switch (comparator) {
						case LESS:
							lt = range[0];
							break;
						case LESS_OR_EQUAL:
							lt = range[1];
							break;
						case GREATER:
							gt = range[1];
							break;
						case GREATER_OR_EQUAL:
							gt = range[0];
							break;
						case IDENTITY:
						case EQUAL:
						case NOT_EQUAL:
							gt = range[0];
							lt = range[1];
							break;
						default:
							throw new UnsupportedOperationException("not yet supported: '" + clause + '\'');
					}
					_query.add(NumericRangeQuery.newLongRange(
							name + "_.d", gt, lt, true, true), occur);
				} else if (Number.class.isAssignableFrom(var.type())) {
					// The value must parse as an int, or a NumberFormatException ends the visit;
					// example: GREATER 5 gives the range 6 to Integer.MAX_VALUE.
					int lower = Integer.MIN_VALUE;
					int upper = Integer.MAX_VALUE;
					final int intValue = Integer.parseInt(word.getWord());
					switch (comparator) {
						case LESS:
							upper = intValue - 1;
							break;
						case LESS_OR_EQUAL:
							upper = intValue;
							break;
						case GREATER:
							lower = intValue + 1;
							break;
						case GREATER_OR_EQUAL:
							lower = intValue;
							break;
						case IDENTITY:
						case EQUAL:
						case NOT_EQUAL:
							lower = intValue;
							upper = intValue;
							break;
						default:
							throw new UnsupportedOperationException("not yet supported: '" + clause + '\'');
					}
					_query.add(NumericRangeQuery.newIntRange(name, Integer.valueOf(lower), Integer.valueOf(upper), true, true), occur);
				} else if (comparator == de.galbevo.firstspirit.query.fsql.Comparator.EQUAL || comparator == de.galbevo.firstspirit.query.fsql.Comparator.NOT_EQUAL) {
					// Values without * or ? match as exact terms; with them a wildcard query is
					// used, in both cases without lowercasing or tokenizing.
					if (value.indexOf('*') == -1 && value.indexOf('?') == -1) {
						_query.add(new TermQuery(new Term(name, value)), occur);
					} else {
						_query.add(new WildcardQuery(new Term(name, value)), occur);
					}
				} else {
					// fs fields that are neither dates nor numbers only support equality and
					// inequality.
					throw new UnsupportedOperationException("unsupported compare operation: '" + clause + '\'');
				}
			} else {
				// data and meta values are tried first as a number (suffix _.n), then as a date
				// (suffix _.d); otherwise they stay plain text with no suffix.
				Dates.CalendarInfo calendarInfo = null;
				Number number = parseNumber(value);
				final String postfix;
				if (number != null) {
					postfix = "_.n";
				} else {
					calendarInfo = parseCalendar(value);
					if (calendarInfo != null) {
						number = calendarInfo.getTime();
						postfix = "_.d";
					} else {
						postfix = null;
					}
				}
				// Relational comparators need a number or date and end the visit after adding a
				// range; IDENTITY does so only for numeric values, while text values and EQUAL or
				// NOT_EQUAL fall through to word matching.
				switch (comparator) {
					case GREATER:
						assertNumber(number, clause);
						// Example: GREATER 5 gives inc(5) = 6 up to Long.MAX_VALUE, both bounds
						// inclusive.
						addRangeQuery(namespace, name, inc(number), max(number), occur, postfix);
						return;
					case GREATER_OR_EQUAL:
						assertNumber(number, clause);
						addRangeQuery(namespace, name, number, max(number), occur, postfix);
						return;
					case LESS:
						assertNumber(number, clause);
						addRangeQuery(namespace, name, min(number), dec(number), occur, postfix);
						return;
					case LESS_OR_EQUAL:
						assertNumber(number, clause);
						addRangeQuery(namespace, name, min(number), number, occur, postfix);
						return;
					case IDENTITY:
						if (number != null) {
							addRangeQuery(namespace, name, number, number, occur, postfix);
							return;
						}
						break;
					case EQUAL:
					case NOT_EQUAL:
						break;
					default:
						throw new UnsupportedOperationException("not yet supported: '" + clause + '\'');
				}
				if (calendarInfo != null) {
					final String pattern = calendarInfo.getSearchPattern();
					// The date is formatted with the pattern the parser reported, in UTC, and then
					// searched as text.
					final FastDateFormat dateFormatter = FastDateFormat.getInstance(pattern, TimeZone.getTimeZone("UTC"));

					final String formattedDate = dateFormatter.format(calendarInfo.getTime());

					// when no date is set, we can compare with the hours and minutes
					if (calendarInfo.hasDate) {
						// Matching day patterns are searched as a numeric range on the _.d field
						// in the settings time zone instead of as text.
						if (_yearMonthDayPatternQueryBuilder.canHandle(value)) {
							String numericName = namespace + '_' + name + postfix;
							final NumericRangeQuery<Long> query = _yearMonthDayPatternQueryBuilder.execute(numericName, value, Optional.of(_settings.getTimeZone()).orElse(TimeZone.getDefault()).toZoneId());
							_query.add(query, occur);
						} else {
							addWordsQuery(namespace, name, occur, new FsqlWord(formattedDate, false));
						}
					} else {
						// For a time without a date, today's date in the settings time zone is
						// combined with the parsed hour and minute, and both formatted values are
						// searched as alternatives.
						final GregorianCalendar today = new GregorianCalendar(_settings.getTimeZone());
						final Calendar calendar = calendarInfo.calendar;
						today.set(
								today.get(Calendar.YEAR),
								today.get(Calendar.MONTH),
								today.get(Calendar.DATE),
								calendar.get(Calendar.HOUR),
								calendar.get(Calendar.MINUTE)
						);
						final String formattedToday = dateFormatter.format(today.getTime());
						addWordsQuery(namespace, name, occur, new FsqlWord(formattedDate, false), new FsqlWord(formattedToday, false));
					}
				} else {
					// Plain text keeps the original word, including its quoting.
					addWordsQuery(namespace, name, occur, word);
				}
			}
		}

		/**
		 * Returns null for text the date parser rejects, which the caller treats as plain text.
		 */
		private Dates.CalendarInfo parseCalendar(final String value) {
			try {
				return Dates.parseCalendar(value, _settings.getTimeZone());
			} catch (IllegalArgumentException iae) {
				return null;
			}
		}

		/**
		 * Throws for relational comparators on values that are neither numbers nor dates.
		 */
		private void assertNumber(final Number number, final FsqlClause clause) {
			if (number == null) {
				throw new UnsupportedOperationException("not yet supported: '" + clause + '\'');
			}
		}

		/**
		 * The open upper end of a range takes the maximum of the number's own type, Long or
		 * Double.
		 */
		private Number max(final Number number) {
			if (number instanceof Long) {
				return Long.MAX_VALUE;
			} else {
				return Double.MAX_VALUE;
			}
		}

		/**
		 * For doubles the lowest bound is -Double.MAX_VALUE, because Double.MIN_VALUE is the
		 * smallest positive double.
		 */
		private Number min(final Number number) {
			if (number instanceof Long) {
				return Long.MIN_VALUE;
			} else {
				return -Double.MAX_VALUE;
			}
		}

		private Number dec(final Number number) {
			if (number instanceof Long) {
				// Turns the inclusive upper bound into a strict less-than, as 5 becomes 4.
				return number.longValue() - 1;
			} else {
				// Steps to the next smaller double, so the strict comparison excludes the value.
				return Math.nextDown(number.doubleValue());
			}
		}

		private Number inc(final Number number) {
			if (number instanceof Long) {
				return number.longValue() + 1;
			} else {
				// Example: GREATER 2.5 starts the range at the next double above 2.5, excluding
				// 2.5 itself.
				return Math.nextUp(number.doubleValue());
			}
		}

		/**
		 * Each word is one SHOULD alternative inside a group that is added with the clause's
		 * occur, so at least one alternative must match.
		 */
		private void addWordsQuery(final String namespace, final String name, final BooleanClause.Occur occur, final FsqlWord... words) {
			if ("meta".equals(namespace)) {
				final BooleanQuery wordQueries = new BooleanQuery();
				for (final FsqlWord word : words) {
					// meta fields are not language-specific and use the _ALL suffix.
					wordQueries.add(createWordQuery(namespace + '_' + name + '_' + "ALL", word), BooleanClause.Occur.SHOULD);
				}
				_query.add(wordQueries, occur);
			} else if ("data".equals(namespace)) {
				final BooleanQuery langQuery = new BooleanQuery();
				final Set<String> searchLanguages = _settings.getSearchLanguages(_env.getProject());
				for (final String searchLanguage : searchLanguages) {
					for (final FsqlWord word : words) {
						// Example: name title with search languages DE and EN gives alternatives
						// on data_title_DE and data_title_EN.
						langQuery.add(createWordQuery(namespace + '_' + name + '_' + searchLanguage, word), BooleanClause.Occur.SHOULD);
					}
				}
				_query.add(langQuery, occur);
			} else {
				// fs clauses never reach this method, so only unknown namespaces end up here.
				throw new UnsupportedOperationException("unsupported namespace: '" + namespace + '\'');
			}
		}

		/**
		 * The range type follows the low bound, with the high bound cast to the same type; any
		 * other Number type adds no clause.
		 */
		private void addRangeQuery(final String namespace, final String name, final Number low, final Number high, final BooleanClause.Occur occur, final String postfix) {
			// high included, low included
			final String numericName = namespace + '_' + name + postfix;
			if (low instanceof Long) {
				_query.add(NumericRangeQuery.newLongRange(numericName, (Long) low, (Long) high, true, true), occur);
			} else if (low instanceof Double) {
				_query.add(NumericRangeQuery.newDoubleRange(numericName, (Double) low, (Double) high, true, true), occur);
			}
		}

		/**
		 * Long is tried first so integers stay exact; "1e3" fails as long and becomes the double
		 * 1000.0.
		 */
		private Number parseNumber(final String value) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException nfe) {
				try {
					return Double.parseDouble(value);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}

		/**
		 * A conjunction flattens the clauses of both sides into this query, keeping each clause's
		 * own occur, but nests a side holding SHOULD clauses as MUST. A disjunction nests each
		 * side as SHOULD. An empty side of an OR therefore matches nothing in Lucene's sense.
		 */
		public void visit(final FsqlJoinedStatement statement) {
			final BooleanQuery left = toQuery(statement.getLeftStatement());
			final BooleanQuery right = toQuery(statement.getRightStatement());
			if (statement.getJunction() == Junction.Conjunction) {
				addConjunct(left);
				addConjunct(right);
			} else {
				// Each side is optional, so a document must match at least one of them.
				_query.add(left, BooleanClause.Occur.SHOULD);
				_query.add(right, BooleanClause.Occur.SHOULD);
			}
		}

		/**
		 * Lucene makes SHOULD clauses optional once a MUST sits next to them, so a side with
		 * SHOULD clauses is kept whole as MUST; sides with only MUST or MUST_NOT clauses are
		 * flattened without changing their meaning.
		 */
		private void addConjunct(final BooleanQuery query) {
			if (hasShouldClause(query)) {
				_query.add(query, BooleanClause.Occur.MUST);
			} else {
				for (final BooleanClause clause : query.clauses()) {
					_query.add(clause);
				}
			}
		}

		/**
		 * True as soon as one top-level clause is SHOULD; nested queries are not inspected.
		 */
		private boolean hasShouldClause(final BooleanQuery query) {
			for (final BooleanClause clause : query.clauses()) {
				if (clause.getOccur() == BooleanClause.Occur.SHOULD) {
					return true;
				}
			}
			return false;
		}

		public void visit(final FsqlParentheticStatement statement) {
			final BooleanQuery query = toQuery(statement.getStatement());
			// Empty parentheses add nothing, so they don't turn into a match-nothing clause.
			if (query.getClauses().length > 0) {
				_query.add(query, BooleanClause.Occur.MUST);
			}
		}

		public void visit(final FsqlWords words) {
			// In template-source mode plain words are searched only in the template content field,
			// skipping the weighted content fields.
			if (_settings.getSearchInTemplateSource()) {
				_query.add(createWordQuery("template_content", words.getWords()), BooleanClause.Occur.MUST);
				return;
			}
			buildWeightedQuery(words);
		}

		/**
		 * All content fields are SHOULD alternatives inside one MUST group, so the words must hit
		 * at least one field, and hits in the boosted high-relevancy fields score higher.
		 */
		private void buildWeightedQuery(final FsqlWords words) {
			final BooleanQuery combinedQuery = new BooleanQuery();

			if (_queryLanguageFields) {
				/*
				 * Inhalt, Sprachen
				 */
				final Set<String> searchLanguages = _settings.getSearchLanguages(_env.getProject());
				for (final String searchLanguage : searchLanguages) {
					combinedQuery.add(createWordQuery("content_" + searchLanguage, words.getWords()), BooleanClause.Occur.SHOULD);
					// The high-relevancy variant of each language field gets the configured boost.
					final Query relevancyQuery = createWordQuery("content%" + Relevancy.HIGH + '_' + searchLanguage, words.getWords());
					relevancyQuery.setBoost(_relevancyFactor); // Relevanz-Bonus für relevanzfelder
					combinedQuery.add(relevancyQuery, BooleanClause.Occur.SHOULD);
				}
			}

			/*
			 * Inhalt, keine Sprache
			 */
			combinedQuery.add(createWordQuery("content_ALL", words.getWords()), BooleanClause.Occur.SHOULD);
			final Query relevancyQuery = createWordQuery(
					"content%" + Relevancy.HIGH + '_' + "ALL",
					words.getWords());
			relevancyQuery.setBoost(_relevancyFactor); // Relevanz-Bonus für relevanzfelder
			combinedQuery.add(relevancyQuery, BooleanClause.Occur.SHOULD);

			_query.add(combinedQuery, BooleanClause.Occur.MUST);
		}

		/**
		 * A fresh visitor with the same language flag gives the nested statement its own
		 * BooleanQuery for the caller to merge.
		 */
		BooleanQuery toQuery(final FsqlStatement statement) {
			final LuceneQueryVisitor luceneQueryVisitor = new LuceneQueryVisitor(_queryLanguageFields);
			statement.accept(luceneQueryVisitor);
			return luceneQueryVisitor.getQuery();
		}

		/**
		 * Mehrere Worte.
		 *
		 * In unserer Suche automatisch verundet.
		 *
		 * @param fieldName Name des Indexfelds
		 * @param words Worte
		 * @return Liefert ein BooleanQuery, oder wenn nur ein Wort übergeben wurde direkt eine Query
		 */
		private Query createWordQuery(final String fieldName, final List<FsqlWord> words) {
			// A single word is returned directly without a wrapping BooleanQuery; an empty list
			// gives an empty BooleanQuery.
			if (words.size() == 1) {
				return createWordQuery(fieldName, words.get(0));
			} else {
				final BooleanQuery wordQuery = new BooleanQuery();
				for (final FsqlWord word : words) {
					// Multiple words must all match the same field.
					wordQuery.add(createWordQuery(fieldName, word), BooleanClause.Occur.MUST);
				}
				return wordQuery;
			}
		}

		private Query createWordQuery(final String fieldName, final FsqlWord word) {
			// The word is lowercased and then run through the same analyzer, so the search terms
			// take the form the analyzer produces.
			final String searchText = tokenize(fieldName, LuceneUtil.toLowerCase(word.getWord()));
			// Input that analyzes to nothing, for example "!!!", must not turn into a match-all
			// wildcard.
			if (searchText.isEmpty() && !word.getWord().isEmpty()) {
				return new BooleanQuery(); // match nothing
			}
			if (word.isQuoted()) { // exact match
				if (searchText.isEmpty()) {
					// An empty quoted word looks up the term 1 in a companion field named after
					// the field with an _EMPTY suffix.
					return new TermQuery(new Term(fieldName + '_' + "EMPTY", "1"));
				} else if (searchText.indexOf(' ') != -1) {
					// Several tokens in a quoted word must appear as a phrase in that order.
					final PhraseQuery phraseQuery = new PhraseQuery();
					for (final String w : searchText.split(" ")) {
						phraseQuery.add(new Term(fieldName, w));
					}
					return phraseQuery;
				} else {
					return new TermQuery(new Term(fieldName, searchText));
				}
			} else if (searchText.indexOf(' ') != -1) { // multiple words .. search each in an boolean AND query
				// Example: red car becomes *red* AND *car*, so both parts must occur but in any
				// position.
				final BooleanQuery query = new BooleanQuery();
				for (final String w : searchText.split(" ")) {
					query.add(new WildcardQuery(new Term(fieldName, '*' + w + '*')), BooleanClause.Occur.MUST);
				}
				return query;
			} else {
				// A single unquoted token matches anywhere in a term.
				return new WildcardQuery(new Term(fieldName, '*' + searchText + '*'));
			}
		}

		/**
		 * Unsere Tokeniser/Analyser-Strategie kommt zum Tragen.
		 *
		 * @param fieldName Name des Indexfelds
		 * @param text Text
		 * @return in Token-Text umgewandelter Text
		 */
		public String tokenize(final String fieldName, final String text) {
			final StringBuilder result = new StringBuilder(text.length() * 2);
			final TokenStream stream = _analyzer.tokenStream(fieldName, new StringReader(text));
			try {
				// Lucene requires reset before the first incrementToken and end before close.
				stream.reset();
				while (stream.incrementToken()) {
					final TermAttribute term = stream.getAttribute(TermAttribute.class);
					if (result.length() > 0) {
						result.append(' ');
					}
					result.append(term.term());
				}
				stream.end();
			} catch (IOException e) {
				// nicht erwarteter Fall (Auf StringReadern)
			} finally {
				IoUtil.safeClose(stream);
			}
			// The analyzer strips *, so a leading or trailing star from the input is put back for
			// wildcard use.
			if (text.startsWith("*")) {
				result.insert(0, '*');
			}
			// The length check keeps a lone "*" from becoming "**"; it yields just "*".
			if (text.length() > 1 && text.endsWith("*")) {
				result.append('*');
			}
			return result.toString();
		}
	}

	private long[] toDateRange(final String value) {
		return toDateRange(value, _settings.getTimeZone());
	}

	/**
	 * Parses the value from its finest part down and then builds the first millisecond of the next
	 * period, giving an inclusive start and end.
	 */
	static long[] toDateRange(final String value, final TimeZone timeZone) {
		final long[] range = new long[2];
		int month = 0;
		int day = 1;
		int hour = 0;
		int minute = 0;
		int second = 0;
		final int len = value.length();
		// Cases fall through on purpose: a longer value also sets every coarser part; lengths
		// other than 4, 6, 8, 10, 12 or 14 are rejected.
		switch (len) { // fall evtl durch
			case 14:
				second = Integer.parseInt(value.substring(12, 14));
			case 12:
				minute = Integer.parseInt(value.substring(10, 12));
			case 10:
				hour = Integer.parseInt(value.substring(8, 10));
			case 8:
				day = Integer.parseInt(value.substring(6, 8));
			case 6:
				// Calendar months start at 0, so 03 becomes 2.
				month = Integer.parseInt(value.substring(4, 6)) - 1;
			case 4:
				break;
			default:
				throw new IllegalArgumentException(value + " expected yyyy[MM[dd[HH[mm[ss]]]]] format.");
		}
		// Every accepted length starts with four year digits, so the year is parsed last for all
		// of them.
		int year = Integer.parseInt(value.substring(0, 4));
		final GregorianCalendar calendar = new GregorianCalendar(timeZone);
		calendar.set(year, month, day, hour, minute, second);
		// A new calendar starts at the current time, and set does not touch milliseconds, so they
		// must be cleared to start the range at .000.
		calendar.clear(Calendar.MILLISECOND);
		range[0] = calendar.getTimeInMillis();
		// Moves to the start of the next period at the value's precision; the lenient calendar
		// rolls over values such as day 32 or month 12.
		switch (len) {
			case 4:
				year++;
				month = 0;
				day = 1;
				hour = minute = second = 0;
				break;
			case 6:
				month++;
				day = 1;
				hour = minute = second = 0;
				break;
			case 8:
				day++;
				hour = minute = second = 0;
				break;
			case 10:
				hour++;
				minute = second = 0;
				break;
			case 12:
				minute++;
				second = 0;
				break;
			case 14:
				second++;
				break;
		}
		calendar.set(year, month, day, hour, minute, second);
		// Example: "202003" gives 2020-03-01 00:00:00.000 to 2020-04-01 00:00:00.000 minus 1 ms,
		// so both range ends can be used inclusively.
		range[1] = calendar.getTimeInMillis() - 1; // exclusive, de-increment by 1 millisecond
		return range;
	}
}
