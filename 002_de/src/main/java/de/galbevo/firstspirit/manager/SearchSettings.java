package de.galbevo.firstspirit.manager;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.store.StoreTypes;
import de.galbevo.or.query.Select;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Object to configure search parameters.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class SearchSettings implements Serializable {

  private static final long serialVersionUID = 2L;
  private static final String PERMISSION_FILTER = "permissionFilter";

  private final long _projectId;
  private final long _userId;
  private final boolean _collectFacets;

  private String _facetsLanguage;
  private Set<String> _searchLanguages;
  private Set<String> _customDataFacets;
  private Set<String> _customMetaFacets;
  private Map<String, String> _filter;
  private MetaQuery _metaQuery;
  private PrincipalRestriction _changedByRestriction;
  private long _nodeRestrictionId;
  private StoreType _nodeRestrictionType;
  private TimeZone _timeZone;
  private String _projectSymName;
  private String _preFilterClassname;
  private Map<String, String> _preFilterSettings;
  private OrderBy _order;

  private boolean _searchInTemplateSource;

  /** If set, the result is restricted to this single content. */
  private Long _contentId;
  private Long _tableTemplateId;
  private Select _contentExtraSelect;
  private boolean _aggregating;
  private Filter.TypedFilter<IDProvider> _typedFilter;

  public SearchSettings(final long projectId, final long userId) {
    this(projectId, userId, null, false);
  }

  public SearchSettings(final long projectId, final long userId, final boolean calculateFacets) {
    this(projectId, userId, null, calculateFacets);
  }

  public SearchSettings(final long projectId, final long userId,
                        final String projectSymName, final boolean calculateFacets) {
    _projectId = projectId;
    _userId = userId;
    _projectSymName = projectSymName;
    _collectFacets = calculateFacets;
    // Defaults to the server time zone; timeZone() refuses null, so this field is never null.
    _timeZone = TimeZone.getDefault();
    // -1 marks "no node restriction"; the restriction type stays null until
    // restrictToNodeAndChildren is called.
    _nodeRestrictionId = -1;
  }

  /**
   * Sets the (<code>Locale</code>) of the search result facets.
   *
   * @param language facet language
   * @return this settings object
   */
  public SearchSettings facetsLanguage(final Language language) {
    // Only the abbreviation is stored, so the Language object itself is not serialized.
    _facetsLanguage = language.getAbbreviation();
    return this;
  }

  /**
   * Returns the search facets language.
   *
   * @return abbreviation of faccet language or null
   */
  public String getFacetsLanguage() {
    return _facetsLanguage;
  }

  /**
   * Returns whether a facets language is set.
   *
   * @return true, if a facets language is set
   */
  public boolean hasFacetsLanguage() {
    return _facetsLanguage != null;
  }

  /**
   * Adds the languages to search in.
   *
   * @param languages to search in
   * @return this settings object
   */
  public SearchSettings searchLanguages(final Collection<Language> languages) {
    // Delegates so that the languages are added to any already set, not replacing them.
    searchLanguages(languages.toArray(new Language[languages.size()]));
    return this;
  }

  /**
   * Adds the languages to search in.
   *
   * @param languages to search in
   * @return this settings object
   */
  public SearchSettings searchLanguages(final Language... languages) {
    // Repeated calls add to the set rather than replace it; there is no way here to remove a
    // language once added.
    if (_searchLanguages == null) {
      _searchLanguages = new HashSet<String>(languages.length);
    }
    for (final Language language : languages) {
      _searchLanguages.add(language.getAbbreviation());
    }
    return this;
  }

  /**
   * Returns the languages to search in.
   *
   * @param project the current project
   * @return the search languages
   */
  public Set<String> getSearchLanguages(final Project project) {
    // With no search languages added, this fills the field with all project languages, so the
    // first call changes the settings for later calls too.
    if (_searchLanguages == null || _searchLanguages.isEmpty()) {
      final List<Language> languages = project.getLanguages();
      searchLanguages(languages.toArray(new Language[languages.size()]));
    }

    return Collections.unmodifiableSet(_searchLanguages);
  }

  /**
   * Returns whether a facets were collected.
   *
   * @return true, if facets were collected
   */
  public boolean getCollectFacets() {
    return _collectFacets;
  }

  public long getProjectId() {
    return _projectId;
  }

  public void projectSymName(final String symName) {
    _projectSymName = symName;
  }

  public String getProjectSymName() {
    return _projectSymName;
  }

  public long getUserId() {
    return _userId;
  }

  /**
   * Adds a name of a custom data field to be used as a facet.
   *
   * @param fieldName name
   * @return this settings object
   */
  public SearchSettings addCustomDataFacet(final String fieldName) {
    if (_customDataFacets == null) {
      _customDataFacets = new HashSet<String>();
    }
    _customDataFacets.add(fieldName);
    return this;
  }

  /**
   * Returns the user defined facet fields names.
   *
   * @return the defined fields
   */
  public Set<String> getCustomDataFacets() {
    if (_customDataFacets == null) {
      return Collections.emptySet();
    }
    return Collections.unmodifiableSet(_customDataFacets);
  }

  /**
   * Adds a name of a custom meta field to be used as a facet.
   *
   * @param fieldName name
   * @return this settings object
   */
  public SearchSettings addCustomMetaFacet(final String fieldName) {
    if (_customMetaFacets == null) {
      _customMetaFacets = new HashSet<String>();
    }
    _customMetaFacets.add(fieldName);
    return this;
  }

  /**
   * Returns the user defined meta facet fields names.
   *
   * @return the defined fields
   */
  public Set<String> getCustomMetaFacets() {
    if (_customMetaFacets == null) {
      return Collections.emptySet();
    }
    return Collections.unmodifiableSet(_customMetaFacets);
  }

  /**
   * Adds a field to be filtered in search.
   *
   * @param name  field name
   * @param value value to be filtered
   * @return this settings object
   */
  public SearchSettings addFilter(final String name, final String value) {
    if (_filter == null) {
      _filter = new HashMap<String, String>();
    }
    // A null value removes the field's filter instead of storing null, so getFilter never holds
    // null values.
    if (value == null) {
      _filter.remove(name);
    } else {
      _filter.put(name, value);
    }
    return this;
  }

  /**
   * Returns the field based filters.
   *
   * @return filters
   */
  public Map<String, String> getFilter() {
    if (_filter == null) {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(_filter);
  }

  /**
   * Returns the meta query for meta fields.
   *
   * @return MetaQuery
   */
  public MetaQuery getMetaQuery() {
    // Calling this getter creates an empty MetaQuery; hasMetaQuery still reports false until a
    // filter is added to it.
    if (_metaQuery == null) {
      _metaQuery = new MetaQuery();
    }
    return _metaQuery;
  }

  /**
   * Returns whether this SearchSettings has a defined MetaQuery.
   *
   * @return true, if this contains a MetaQuery.
   */
  public boolean hasMetaQuery() {
      // An existing MetaQuery with no filters counts as absent, so only setRecursive without
      // filters has no effect.
      return _metaQuery != null && !_metaQuery.isEmpty();
  }

  /**
   * Restricts the result to the given user while the node restriction has been changed.
   *
   * @param userId     id of the user
   * @param changeType kind of the change
   * @return the created restriction
   */
  public PrincipalRestriction setUserRestriction(final long userId, final ChangeType changeType) {
    // Replaces any earlier user, group or time restriction; only one principal restriction is
    // kept.
    _changedByRestriction = new PrincipalRestriction(userId, PrincipalType.USER, changeType);
    return _changedByRestriction;
  }

  /**
   * Restricts the result to the given group while the node restriction has been changed.
   *
   * @param groupId    id of the group
   * @param changeType kind of the change
   * @return the created restriction
   */
  public PrincipalRestriction setGroupRestriction(final long groupId, final ChangeType changeType) {
    // Replaces any earlier user, group or time restriction; only one principal restriction is
    // kept.
    _changedByRestriction = new PrincipalRestriction(groupId, PrincipalType.GROUP, changeType);
    return _changedByRestriction;
  }

  /**
   * Restricts the result or the user and group filters to be between these date/time values.
   *
   * @param after  minimum date
   * @param before maximum date
   */
  public void setTimeRestriction(final long after, final long before) {
    // A time restriction alone needs a holder; it matches any user and any change type, with
    // ANY_USER (-1) as the principal.
    if (_changedByRestriction == null) {
      _changedByRestriction = new PrincipalRestriction(PrincipalRestriction.ANY_USER, PrincipalType.USER,
          ChangeType.ANY);
    }
    // Setting a user or group restriction after this replaces the holder and drops the time range,
    // so the principal restriction must be set first.
    _changedByRestriction.setTimeRestriction(after, before);
  }

  /**
   * Returns possible user and group restrictions.
   *
   * @return restrictions or null, if there are no user/group and date/time restrictions
   */
  public PrincipalRestriction getChangedByRestrictions() {
    return _changedByRestriction;
  }

  public SearchSettings restrictToNodeAndChildren(final long id, final Store.Type type) {
    _nodeRestrictionId = id;
    // The type is kept as a StoreType and turned back into a Store.Type in getNodeRestrictionType.
    _nodeRestrictionType = StoreTypes.fromType(type);
    return this;
  }

  /**
   * Returns the node id in case of a restriction to a node and its children.
   *
   * @return restriction node id or -1
   */
  public long getNodeRestrictionId() {
    return _nodeRestrictionId;
  }

  /**
   * Returns the relevant store type for the restriction node id.
   *
   * @return restriction store type
   */
  public Store.Type getNodeRestrictionType() {
    return StoreTypes.fromStoreType(_nodeRestrictionType);
  }

  /**
   * Returns the time zone for the search results.
   *
   * @return timezone
   */
  public TimeZone getTimeZone() {
    return _timeZone;
  }

  /**
   * Sets the time zone for the search results. These settings are interpreted while date ranges are
   * searched or when date results are returned. By default, it is the time zone of the server.
   *
   * @param timeZone time zone
   * @return this settings object
   * @throws NullPointerException if timeZone is null
   */
  public SearchSettings timeZone(final TimeZone timeZone) {
    if (timeZone == null) {
      throw new NullPointerException();
    }
    _timeZone = timeZone;
    return this;
  }

  public String getPreFilterClassname() {
    return _preFilterClassname;
  }

  public void setPreFilterClass(final Class<? extends SearchFilter.SearchPreFilter> clazz) {
    // Only the class name is kept; a null class clears the pre-filter.
    _preFilterClassname = clazz != null ? clazz.getName() : null;
  }

  public Map<String, String> getPreFilterSettings() {
    if (_preFilterSettings == null) {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(_preFilterSettings);
  }

  public void setPreFilterSettings(final Map<String, String> preFilterSettings) {
    // Read the permission state before replacing the map, so a filter switched off earlier stays
    // off even when the new settings lack the "permissionFilter" entry.
    final boolean usePermissionFilter = !isPermissionFilterSwitchedOff();
    _preFilterSettings = preFilterSettings;
    if (!usePermissionFilter) {
      // Re-applies the switch-off on the new map; the caller's map is copied first, so it is never
      // written to.
      withoutPermissionFilter();
    }
  }

  public void setOrder(final FsNamespace.Var type, final boolean descending) {
    _order = new OrderBy(type, descending);
  }

  public OrderBy getOrder() {
    return _order;
  }

  public SearchSettings searchInTemplateSource(final boolean value) {
    _searchInTemplateSource = value;
    return this;
  }

  public boolean getSearchInTemplateSource() {
    return _searchInTemplateSource;
  }

  /**
   * Optional: configure that only a single content shall be returned as result by its ID.
   * The full permissions system of search is deactivated by this.
   *
   * @param content content to be searched
   * @param extraSelect optional: extraSelect of the content
   */
  public void configureContentSelect(final Content2 content, final Select extraSelect) {
    // Passing null clears both the content restriction and its extra select, which switches the
    // permission filter back on unless it was turned off explicitly.
    _contentId = content != null ? content.getId() : null;
    _contentExtraSelect = content != null ? extraSelect : null;
  }

  /**
   * @return optional: configured content Id
   */
  public Long getContent2Id() {
    return _contentId;
  }

  /**
   * Optional: configure that only contents of a single table template shall be returned as result by its ID.
   *
   * @param tableTemplate table template
   * @param extraSelect optional: extraSelect of the content
   */
  public void configureContentSelect(final TableTemplate tableTemplate, final Select extraSelect) {
    // Unlike the Content2 variant, this does not accept null, and it overwrites an extra select
    // set by the other variant.
    _tableTemplateId = tableTemplate.getId();
    _contentExtraSelect = extraSelect;
  }

  public Long getTableTemplateId() {
    return _tableTemplateId;
  }

  public Select getContentExtraSelect() {
    return _contentExtraSelect;
  }

  /**
   * If true the result object returned by the search will be {@code AggregationResult}.
   *
   * @param aggregating whether the result should be in {@code AggregationResult} format
   */
  public void configureAggregation(final boolean aggregating) {
    _aggregating = aggregating;
  }

  /**
   * @return whether the result will be in {@code AggregationResult} format or not
   */
  public boolean isAggregating() {
    return _aggregating;
  }

  /**
   * Optional: configure a typed filter for content2 search
   *
   * @param typedFilter
   *          content2-filter
   */
  public void configureTypedFilter(final Filter.TypedFilter<IDProvider> typedFilter) {
    _typedFilter = typedFilter;
  }

  public Filter.TypedFilter<IDProvider> getTypedFilter() {
    return _typedFilter;
  }

  /**
   * Avoid using this unless there is a real need, since it switches off the permission filter for this search.
   *
   * @return this settings object
   */
  public SearchSettings withoutPermissionFilter() {
    if (_preFilterSettings == null) {
      // A singleton map is immutable, so the else branch below must copy before it can put into an
      // existing map.
      _preFilterSettings = Collections.singletonMap(PERMISSION_FILTER, Boolean.FALSE.toString());
    } else {
      // Copying every time also keeps a map passed to setPreFilterSettings from being changed
      // under its owner.
      _preFilterSettings = new HashMap<String, String>(_preFilterSettings); // make mutable if necessary
      _preFilterSettings.put(PERMISSION_FILTER, Boolean.FALSE.toString());
    }
    return this;
  }

  /**
   * Checks whether the permission filter has not explicitly been switched off.
   *
   * @return true if the permission filter shall be in use, otherwise false.
   */
  public boolean usePermissionFilter() {
    final boolean explicitlySwitchedOff = isPermissionFilterSwitchedOff();
    // A search restricted to a single content always bypasses the permission filter, whatever the
    // pre-filter settings say.
    return _contentId == null && !explicitlySwitchedOff;
  }

  /**
   * Checks whether the pre-filter settings explicitly switch the permission filter off.
   */
  private boolean isPermissionFilterSwitchedOff() {
    return Boolean.FALSE.toString().equals(getPreFilterSettings().get(PERMISSION_FILTER));
  }

  /**
   * Object to configure meta fields on searches.
   */
  public final static class MetaQuery implements Serializable {

    private static final long serialVersionUID = -8701328748190751620L;

    private boolean _recursive;
    @findbugs.SuppressWarnings("SE_BAD_FIELD")
    private Map<String, String> _filter;

    private MetaQuery() {
    }

    /**
     * Defines whether the query shall be bubbled up until the root.
     *
     * @param value recursive
     */
    public void setRecursive(final boolean value) {
      _recursive = value;
    }

    /**
     * Returns whether the search should be recursive.
     *
     * @return true if recursive
     */
    public boolean isRecursive() {
      return _recursive;
    }

    /**
     * Adds a field to the meta query to be filtered in search.
     *
     * @param name  field name
     * @param value value to be filtered
     */
    public void addFilter(final String name, final String value) {
      if (_filter == null) {
        _filter = new HashMap<String, String>();
      }
      // Unlike the outer addFilter, a null value is stored here rather than removing the field.
      _filter.put(name, value);
    }

    /**
     * Returns the  meta field based filters.
     *
     * @return meta filters
     */
    public Map<String, String> getFilter() {
      if (_filter == null) {
        return Collections.emptyMap();
      }
      return Collections.unmodifiableMap(_filter);
    }

    /**
     * Returns whether this has no filters
     *
     * @return true, if this is empty
     */
    boolean isEmpty() {
      // Used by hasMetaQuery; a MetaQuery with only the recursive flag set counts as empty.
      return _filter == null || _filter.isEmpty();
    }
  }

  private enum PrincipalType {
    USER, GROUP
  }

  /**
   * Type of change of the nodes.
   */
  public enum ChangeType {
    SAVE, CREATE, RELEASE, ANY
  }

  /**
   * Holder object for an order by parameter
   */
  public static final class OrderBy implements Serializable {
    private static final long serialVersionUID = 1L;
    private final FsNamespace.Var _type;
    private final boolean _descending;

    OrderBy(final FsNamespace.Var type, final boolean descending) {
      _type = type;
      _descending = descending;
    }

    public FsNamespace.Var getType() {
      return _type;
    }

    public boolean isDescending() {
      return _descending;
    }
  }

  /**
   * Holder object for a user or group based restriction of change or create dates.
   */
  public final static class PrincipalRestriction implements Serializable {

    private static final long serialVersionUID = 2L;

    public static final long ANY_USER = -1;

    private final long _principalId;
    private final boolean _isUserId;
    private final ChangeType _changeType;

    private long _after;
    private long _before;

    PrincipalRestriction(final long principalId, final PrincipalType principalType, final ChangeType changeType) {
      _principalId = principalId;
      _isUserId = (principalType == PrincipalType.USER);
      _changeType = changeType;
      // The full long range means "no time limit" until setTimeRestriction narrows it.
      _after = Long.MIN_VALUE;
      _before = Long.MAX_VALUE;
    }

    public long getPrincipalId() {
      return _principalId;
    }

    public boolean isForUser() {
      return _isUserId;
    }

    /**
     * The bounds are stored as given; nothing checks that minTime is not greater than maxTime.
     */
    void setTimeRestriction(final long minTime, final long maxTime) {
      _after = minTime;
      _before = maxTime;
    }

    public long getAfter() {
      return _after;
    }

    public long getBefore() {
      return _before;
    }

    public ChangeType getChangeType() {
      return _changeType;
    }
  }

  @Override
  public String toString() {
    // Principal, node, order, content and pre-filter settings are left out of this text.
    return "SearchSettings{" +
        "_projectId=" + _projectId +
        ", _userId=" + _userId +
        ", _collectFacets=" + _collectFacets +
        ", _facetsLanguage='" + _facetsLanguage + '\'' +
        ", _searchLanguages=" + _searchLanguages +
        ", _filter=" + _filter +
        ", _metaQuery=" + _metaQuery +
        ", _timeZone=" + _timeZone +
        ", _projectSymName='" + _projectSymName + '\'' +
        ", _preFilterClassmame='" + _preFilterClassname + '\'' +
        '}';
  }
}
