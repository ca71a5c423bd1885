package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.search.query.Query;
import de.galbevo.firstspirit.search.query.QueryContext;
import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.search.query.constraint.ContentStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraint;
import de.galbevo.firstspirit.search.query.constraint.GlobalStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.MediaStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.MetaDataConstraint;
import de.galbevo.firstspirit.search.query.constraint.ModificationConstraintProvider;
import de.galbevo.firstspirit.search.query.constraint.PageStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.SiteStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.TemplateStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.TypeConstraint;
import de.galbevo.firstspirit.search.query.property.DataProperty;
import de.galbevo.firstspirit.search.query.property.MatchType;
import de.galbevo.firstspirit.search.query.property.UserProperty;
import de.galbevo.firstspirit.search.query.source.ElementSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>For internal use only!</p>
 * <p>Factory class: Transforms a collection of SearchFilters (objects holding user input) to the
 * corresponding Query.
 * </p>
 */
public class QueryUtil implements SearchFilterVisitor {

	/**
	 * Collected during visiting and evaluated only after all filters ran, so their constraints
	 * never depend on the order of the filter set.
	 */
	private final Set<PeriodFilter> _periodFilterList;
	private final Set<UserGroupFilter> _userGroupFilterList;
	private final Query _query;
	/**
	 * Stores selected by the store element filter; type filters add their constraints to each of
	 * these, so the store filter must be visited first.
	 */
	private final Set<ElementSource> _sources;
	private final User _user;

	/**
	 * Creates a query for the given pattern string, the context specific filters and the sandbox-wide filters.
	 *
	 * @param user                 the user which sandbox is used for this search.
	 * @param searchPattern        the search pattern
	 * @param storeElementFilter   the store element filter.
	 * @param filters              the sandbox-wide filters
	 * @param queryContext         the context in which the search is executed
	 * @return the Query
	 */
	@SuppressWarnings("unchecked")
  public static Query create(final User user, final String searchPattern,
			final StoreElementSearchFilter storeElementFilter, final Set<SearchFilter<?>> filters, QueryContext queryContext) {
		// Each call builds a fresh instance, so collected filters and sources never leak between
		// searches.
		return new QueryUtil(user, queryContext, searchPattern).build(storeElementFilter, filters);
	}

	/**
	 * Instantiates a new QueryUtil
	 *
	 * @param user          the user which sandbox is used for this search
	 * @param queryContext  the context in which the search is executed
	 * @param searchPattern the search pattern
	 */
	private QueryUtil(final User user, QueryContext queryContext, String searchPattern) {
		_user = user;
		_query = new Query(queryContext);
		final List<String> patterns = findPatterns(searchPattern);

		// data search
		for(final String aPattern : patterns) {
			// One INFIX data constraint per word, so every word of the pattern is searched as a
			// substring.
			_query.SELECT.elements().add(_query.WITH.data(
					_query.HAVING.value(aPattern).matching(MatchType.INFIX)));
		}

		_sources = new HashSet<ElementSource>();
		_periodFilterList = new HashSet<PeriodFilter>();
		_userGroupFilterList = new HashSet<UserGroupFilter>();
	}

	/**
	 * Splits on single spaces and drops empty pieces, so "a  b" yields two patterns and an
	 * all-blank pattern yields none, leaving no data constraint.
	 */
	private List<String> findPatterns(String searchPattern) {
		final List<String> patterns = new ArrayList<String>();
		if(searchPattern.length() > 0) {
			// search not for empty strings
			final String[] strings = searchPattern.split(" ");
			for(String aPattern : strings) {
				aPattern = aPattern.trim();
				// A hyphen becomes the single-character wildcard, e.g. "e-mail" is searched as
				// "e?mail".
				aPattern = aPattern.replace('-', '?');
				if(aPattern.length() > 0) {
					patterns.add(aPattern);
				}
			}
		}
		return patterns;
	}

	/**
	 * Creates and returns the temporary query.
	 *
	 * @param storeElementFilter   the store element filter.
	 * @param filters              the sandbox-wide filters
	 *
	 * @return the Query created
	 */
	private Query build(final StoreElementSearchFilter storeElementFilter, final Set<SearchFilter<?>> filters) {
		// visit stores filter
		visit(storeElementFilter);

		// Type filters visited here rely on _sources already filled by the store element filter
		// above.
		for(SearchFilter<?> filter : filters) {
			filter.visit(this);
		}

		// finally evaluate period filters
		evaluatePeriodFilters(_periodFilterList);
		// finally evaluate usergroup filters
		evaluateUserGroupFilters(_userGroupFilterList);

		// restrict query to user-readable/visible elements
		_query.SELECT.elements().add(_query.WITH.user(_user.getId(), _query.HAVING.permission(2)));
		return _query;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void visit(StoreElementSearchFilter filter) {
		Store.Type type;
		Set<Long> ids_ofActiveStore;

		// Stores with a null or empty id set are skipped, so they add no source and type filters
		// never reach them.
		for(Map.Entry<Store.Type, Set<Long>> entry : filter.get().entrySet()) {
			type = entry.getKey();
			ids_ofActiveStore = entry.getValue();
			if(ids_ofActiveStore == null || ids_ofActiveStore.isEmpty()) {
				continue;
			}
			ElementSource store = null;
			switch(type) {
				case PAGESTORE:
					store = _query.FROM.pageStore();
					break;
				case CONTENTSTORE:
					store = _query.FROM.contentStore();
					break;
				case MEDIASTORE:
					store = _query.FROM.mediaStore();
					break;
				case SITESTORE:
					store = _query.FROM.siteStore();
					break;
				case TEMPLATESTORE:
					store = _query.FROM.templateStore();
					break;
				case GLOBALSTORE:
					store = _query.FROM.globalStore();
					break;
				// Store types without a case here are ignored rather than added as a null source.
				default:
					continue;
			}
			// Recursive, so everything below the selected ids is searched, not only the ids
			// themselves.
			store.add(_query.WITH.ids(ids_ofActiveStore).recursive());
			_sources.add(store);
			_query.SELECT.elements().add(store);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(MetaDataFilter filter) {
		Map<String, String> metaDataMap = filter.get();
		if(metaDataMap == null || metaDataMap.isEmpty()) {
			return;
		}

		for(Map.Entry<String, String> entry : metaDataMap.entrySet()) {
			// Null or empty values mean the field was left blank and add no constraint.
			if(entry.getValue() == null || entry.getValue().length() <= 0) {
				continue;
			}
			final MetaDataConstraint constraints =
					_query.WITH.metaData(_query.HAVING.field(entry.getKey(), _query.HAVING.value(entry.getValue()).matching(MatchType.INFIX)));
			_query.SELECT.elements().add(filter.getMode() == MetaDataFilter.Mode.RECURSIVE ? constraints.recursive() : constraints.exact());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unqualified-field-access", "unchecked" })
	public void visit(ElementTypeFilter filter) {
		StoreElementType[] types;

		if(filter.get() == null) {
			return;
		}

		// Explicit element types take precedence; the File and Picture class checks apply only
		// when no types are given.
		if((types = filter.getStoreElementTypes()) != null) {
			TypeConstraint c;
			for(StoreElementType type : types) {
				c = _query.WITH.type().beingOf(type);
				// Added to every store source so far; with no store selected the type constraint
				// has no effect.
				for(ElementSource source : _sources) {
					source.add(c);
				}
			}
		} else if(filter.get() == File.class) {
			for(ElementSource source : _sources) {
				source.add(_query.WITH.type().beingAFile());
			}
		} else if(filter.get() == Picture.class) {
			for(ElementSource source : _sources) {
				source.add(_query.WITH.type().beingAPicture());
			}
		} else {
			// Any other filter class is unexpected and fails the whole query build.
			throw new IllegalStateException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void visit(PeriodFilter filter) {
		_periodFilterList.add(filter);
	}

	/**
	 * Evaluate given period filters and add the resulting constraints to the given query.
	 */
	@SuppressWarnings({ "unused", "unqualified-field-access" })
	private void evaluatePeriodFilters(final Set<PeriodFilter> filters) {
		for(final PeriodFilter filter : filters) {
			ModificationConstraintProvider c;
			switch(filter.getRole()) {
				case CREATOR:
					c = _query.WITH.beingCreated();
					break;
				case MODIFIER:
					c = _query.WITH.beingEdited();
					break;
				default:
					// Only creator and modifier roles map to a modification constraint; any other
					// role aborts the build.
					throw new IllegalArgumentException();
			}
			// The pair key is the lower bound and the value the upper bound, both passed as
			// milliseconds.
			_query.SELECT.elements().add(c.after(filter.get().getKey().getTime()).before(filter.get().getValue().getTime()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void visit(UserGroupFilter filter) {
		_userGroupFilterList.add(filter);
	}

	/**
	 * Evaluate given usergroup filters and add the resulting constraints to the given query.
	 */
	@SuppressWarnings({ "unused", "unqualified-field-access" })
	private void evaluateUserGroupFilters(final Set<UserGroupFilter> filters) {
		if(filters.isEmpty()) {
			return;
		}

		// Collect all roles & users to add appropriate role-filters to each
		// user, preserving the assigned roles
		// TODO: Handle groups
		final Map<Role, List<User>> userMap = new HashMap<Role, List<User>>();
		final Map<Role, List<Group>> groupMap = new HashMap<Role, List<Group>>();
		final List<User> allUsers = new ArrayList<User>();
		final List<Group> allGroups = new ArrayList<Group>();

		for(final UserGroupFilter filter : filters) {
			// One entry per role; a second filter with the same role replaces the user list of the
			// first.
			userMap.put(filter.getRole(), filter.get().getKey());
			allUsers.addAll(filter.get().getKey());
      groupMap.put(filter.getRole(), filter.get().getValue());
      allGroups.addAll(filter.get().getValue());
		}

		// A user listed under several roles gets one user constraint holding all those roles; a
		// user in several filters is visited once per listing.
		for(final User user : allUsers) {
			// A set, so the same role reached twice is added only once.
			final Set<UserProperty> roleProperties = new HashSet<UserProperty>();
			for(final Map.Entry<Role, List<User>> entry : userMap.entrySet()) {
				if(entry.getValue().contains(user)) {
					roleProperties.add(_query.HAVING.role(entry.getKey()));
				}
			}

			final UserProperty[] properties = roleProperties.toArray(new UserProperty[roleProperties.size()]);
			_query.SELECT.elements().add(_query.WITH.user(user.getId(), properties));
		}
		// TODO: Add group filter
	}
}
