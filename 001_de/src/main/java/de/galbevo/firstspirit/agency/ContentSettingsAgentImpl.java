/*
 * Keeps the table view settings of content sources (filter, search filter, ordering, result limit)
 * and loads the datasets that match them. getSettings caches one ContentSettingsImpl per content
 * id and release/current flag, while createSettings builds an uncached one for a table template
 * with a fixed persistent filter. The agent's language is shared by all cached settings:
 * setLanguage stores it, writes it to the user settings and invalidates every cached settings
 * object, and a user settings model change applies it back without writing. Each settings object
 * merges its filters and its OrderModelImpl's orders into a Select, runs either that query or an
 * FSQL search, caches the resulting DatasetList and informs weakly held listeners on the event
 * dispatch thread. OrderModelImpl signals each change of its entries, and the settings object
 * answers by reloading its datasets.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.search.ContentResultEntry;
import de.galbevo.firstspirit.access.search.Result;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.UserSettings;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContentUtil;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.or.util.FailSafeEntityList;
import de.galbevo.firstspirit.query.QueryService;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.query.fsql.FsqlParserException;
import de.galbevo.firstspirit.server.search.SearchHandle;
import de.galbevo.firstspirit.store.access.contentstore.DatasetList;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.swing.contentstore.OrderModel;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.AdditionalOrderAttribute;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.DisplayNameProvider;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.OrderInformation;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.TableTemplateDisplayNameProvider;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Select;
import de.galbevo.or.query.SelectUtil;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation")
public class ContentSettingsAgentImpl
    implements ContentSettingsAgent, ModelChangeListener
{
  /**
   * Passed to the Logging calls as the logging category.
   */
  private static final Class<ContentSettingsAgentImpl> LOGGER = ContentSettingsAgentImpl.class;

  private final SpecialistsBroker _broker;

  /**
   * Created by getModelTypes; onModelChange forwards to it, so getModelTypes has to run before the
   * first model change arrives.
   */
  private ModelChangeDispatcher _dispatcher;

  /**
   * Null until getLanguage resolves the default or a setLanguage overload stores a value.
   */
  private Language _language;

  /**
   * Keyed by content id plus ":R" for release or ":C" for current; only getSettings adds entries,
   * so settings from createSettings are not invalidated by language changes.
   */
  private final Map<String, ContentSettingsImpl> _settings;

  public ContentSettingsAgentImpl(final SpecialistsBroker broker) {
    _broker = broker;
    _settings = new ConcurrentHashMap<String, ContentSettingsImpl>();
    // Registers this agent, wrapped by WeakActionProcessingComponentProxy, with the
    // ActionEventsAgent; requireNonNull makes a null proxy fail here instead of inside register.
    _broker.requireSpecialist(ActionEventsAgent.TYPE).register(
        Objects.requireNonNull(WeakActionProcessingComponentProxy.create(this)),
        null
    );
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  public ContentSettings getSettings(final Content2 content, final boolean release) {
    // For example content id 42 gives "42:R" for release and "42:C" for current, so both views of
    // one content keep separate settings.
    final String identifier = content.getId() + ":" + (release ? "R" : "C");
    ContentSettingsImpl settings = _settings.get(identifier);
    if(settings == null) {
      // The persistent filter generator re-reads the content's stored select on every invoke, so
      // createSelect and updateOrderModel follow the current persistency language; it hands out a
      // clone rather than the Select held by the content params.
      settings = new ContentSettingsImpl(
          _broker,
          content.getTemplate(),
          content,
          release,
          new Generator<Select>() {
            @Override
            public Select invoke() {
              final Language persistencyLanguage = getPersistencyLanguage(_broker);
              return content.getContent2Params().getSelect(persistencyLanguage).clone();
            }
          }
      );
      _settings.put(identifier, settings);
    }
    return settings;
  }

  @Override
  public ContentSettings createSettings(final TableTemplate tableTemplate, final boolean release, final Select persistentFilter) {
    // Uncached and without content: loadDatasets then uses the template as DatasetProvider and
    // searchFsql configures the search with the template; a null persistentFilter is allowed,
    // since createSelect and updateOrderModel skip it.
    return new ContentSettingsImpl(
        _broker,
        tableTemplate,
        null,
        release,
        new Generator<Select>() {
          @Override
          public Select invoke() {
            return persistentFilter;
          }
        }
    );
  }

  @Override
  public Language getLanguage() {
    if(_language == null) {
      _language = getDefaultLanguage(_broker);
    }
    return _language;
  }

  /**
   * Returns the UI display language when it is among the visible languages, else the master
   * language.
   */
  private static Language getDefaultLanguage(final SpecialistsBroker broker) {
    final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
    final Language displayLanguage = uiAgent.getDisplayLanguage();
    final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
    final List<Language> visibleLanguages = languageAgent.getVisibleLanguages();
    if(visibleLanguages.contains(displayLanguage)) {
      return displayLanguage;
    } else {
      return languageAgent.getMasterLanguage();
    }
  }

  @Override
  public void setLanguage(final Language language) {
    // Accepts any language the LanguageAgent knows, not just visible ones; any other throws
    // IllegalArgumentException without a message.
    final List<Language> languages = _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
    if(!languages.contains(language)) {
      throw new IllegalArgumentException();
    }

    // When _language is still null, every accepted language counts as a change.
    if(!language.equals(_language)) {
      setLanguage(language, true);
    }
  }

  /**
   * changeUserSetting is false when the language comes from the user settings model, so the value
   * just read is not written back; either way every cached settings object is invalidated, which
   * resets its filter, search filter and result limit.
   */
  private void setLanguage(final Language language, final boolean changeUserSetting) {
    _language = language;
    if (changeUserSetting) {
      // Stores the language abbreviation under "jc.contentViewLanguage"; the receiver in
      // getModelTypes reads the project key that UserSettings.getProjectKey builds from that name.
      final ActionEvent event = UserSettingsHandler.changeUserSetting(Pair.create("jc.contentViewLanguage", language.getAbbreviation()), true);
      _broker.requireSpecialist(ActionEventsAgent.TYPE).process(event, null);
    }

    for(final ContentSettingsImpl settings : _settings.values()) {
      settings.invalidate();
    }
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // Each call replaces the dispatcher, so onModelChange only reaches receivers enrolled by the
    // latest call.
    _dispatcher = new ModelChangeDispatcher();

    UserSettingsHandler.enrolForDispatchModel(_dispatcher, new ModelChangeReceiver<UserSettingsModel>() {
      @Override
      public void onModelChange(final ActionProcess process, final UserSettingsModel model) {
        // Takes the first language whose abbreviation equals the stored one; an unknown or missing
        // abbreviation leaves the language as it is. The private overload skips the equality
        // check, so each matching update invalidates all cached settings.
        if (model != null) {
          final String abbreviation = model.get(
              UserSettings.getProjectKey("jc.contentViewLanguage",_broker.requireSpecialist(ProjectAgent.TYPE)));
          if (abbreviation != null) {
            for (Language language : _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages()) {
              if (language.getAbbreviation().equals(abbreviation)) {
                setLanguage(language, false);
                break;
              }
            }
          }
        }
      }
    });

    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    _dispatcher.onModelChange(process, event);
  }

  /**
   * Settings of one table view; loaded datasets stay cached in _datasets until a notify method
   * drops them, and store element events for the same template trigger a reload.
   */
  private static class ContentSettingsImpl
      implements ContentSettings, ActionHandler 
  {
    /**
     * Milliseconds collectResultEntries sleeps between two polls of an unfinished search.
     */
    private static final int SEARCH_SERVICE_POLL_DELAY = 50;

    /**
     * Matches a backslash, parentheses, angle brackets, equals sign, double or single quote and
     * dot; searchFsql replaces these with spaces when it retries with quoted values.
     */
    private static final String SEARCH_QUERY_QUOTE_PATTERN = "\\\\|\\(|\\)|<|>|=|\"|'|\\.";
    /**
     * Result limits offered to the user; getMaxResultCountOptions may add 0, the value searchFsql
     * sets to lift the limit.
     */
    private static final List<Integer> LIMITATION_VALUES = Arrays.asList(100, 500, 1000, 2000);
    /**
     * One of LIMITATION_VALUES, so notifiyInvalidated can always restore it without
     * setMaxResultCount throwing.
     */
    private static final int DEFAULT_MAX_RESULT_COUNT = 500;

    /**
     * informListeners follows every event but ON_RELOAD with an extra onReload, unless
     * _muteReloadNotifier is set.
     */
    enum EventType {ON_FILTER_CHANGE, ON_SEARCH_FILTER_CHANGED, ON_ORDER_CHANGE, ON_MAX_RESULT_COUNT_CHANGE, ON_RELOAD};

    private final SpecialistsBroker _broker;

    private final TableTemplate _template;
    private final Content2 _content;
    private final boolean _release;
    /**
     * Weak keys with null values: a listener stays registered only while something else holds it.
     */
    private final WeakHashMap<ContentSettingsAgent.ContentSettings.Listener, Object> _listeners;
    private final OrderModelImpl _orderModel;
    /**
     * Kept in a field because OrderModelImpl holds listeners in a WeakHashMap; without this strong
     * reference the anonymous listener could be collected and order changes would stop reaching
     * this object.
     */
    private final SignalListener _modelListener;
    private final Generator<Select> _persistentFilterGenerator;

    private Filter _filter;
    private boolean _filterEnabled;
    /**
     * Set by the Select form of setSearchFilter; it and _searchTerms are never both non-null after
     * a setter runs.
     */
    private Select _searchFilter; 
    /**
     * Set by the term forms of setSearchFilter; loadDatasets resolves these through an FSQL search
     * rather than the Select.
     */
    private Map<String, String> _searchTerms;
    private String _searchFilterDisplayName;
    private boolean _searchFilterEnabled; 
    private int _maxResultCount;

    /**
     * Keys found by the last FSQL search, already restricted to the filter's key universe; reused
     * by loadDatasets until a notify method clears them.
     */
    private List<KeyValue> _searchResults; 
    private List<Dataset> _datasets;

    private ContentSearchSettingsImpl _searchSettings;

    /**
     * Set only inside notifiyInvalidated, so the nested setters queue no extra onReload.
     */
    private boolean _muteReloadNotifier;

    /**
     * True only when the search terms hold one entry whose key is null.
     */
    private boolean _searchSimple;

    ContentSettingsImpl(
        final SpecialistsBroker broker,
        final TableTemplate tableTemplate,
        final Content2 content,
        final boolean release,
        final Generator<Select> persistentFilterGenerator)
    {
      _broker = broker;
      _template = tableTemplate;
      _content = content;
      _release = release;
      _persistentFilterGenerator = persistentFilterGenerator;

      _maxResultCount = DEFAULT_MAX_RESULT_COUNT;

      // The order model gets its listener only after updateOrderModel has run, so building the
      // initial ordering does not call notifyOrderChanged, which would load datasets and use
      // _listeners before it is assigned.
      _orderModel = new OrderModelImpl(_broker, _template, _release);
      updateOrderModel();
      _modelListener = new SignalListener() {
        @Override
        public void onEvent() {
          notifyOrderChanged();
        }
      };
      _orderModel.addListener(_modelListener);

      _listeners = new WeakHashMap<ContentSettingsAgent.ContentSettings.Listener, Object>();
      // Registers for store element events through a proxy, handled in getHandle.
      _broker.requireSpecialist(ActionEventsAgent.TYPE).register(
          Objects.requireNonNull(WeakActionProcessingComponentProxy.create(this)),
          null
      );
    }

    @Override
    public Content2 getContent() {
      return _content;
    }

    @Override
    public TableTemplate getTemplate() {
      return _template;
    }

    @Override
    public boolean isRelease() {
      return _release;
    }

    @Override
    public ContentSettingsAgent.ContentSettings.Filter getFilter() {
      return _filter;
    }

    @Override
    public void setFilter(final ContentSettingsAgent.ContentSettings.Filter filter) {
      // A non-null filter switches filtering on, a null one leaves _filterEnabled as it is, and
      // createSelect ignores a null filter anyway. Each change updateOrderModel makes to the order
      // model reloads datasets through notifyOrderChanged; notifyFilterChanged then drops that
      // cache again.
      _filter = filter;
      if(filter != null) {
        _filterEnabled = true;
      }
      updateOrderModel();
      notifyFilterChanged();
    }

    @Override
    public boolean isFilterEnabled() {
      return _filterEnabled;
    }

    @Override
    public void setFilterEnabled(final boolean filterEnabled) {
      // Unchanged values fire no event.
      if(_filterEnabled != filterEnabled) {
        _filterEnabled = filterEnabled;
        notifyFilterChanged();
      }
    }

    @Override
    public boolean isSimpleSearchFilter() {
      return _searchSimple;
    }

    @Override
    public String getSearchFilterDisplayName() {
      return _searchFilterDisplayName;
    }

    @Override
    public void setSearchFilter(final Select searchFilter, final String displayName) {
      // Only a Select that differs under NullSafe.equal takes effect; the display name is
      // bracketed, for example "Recent" becomes "[Recent]", and any term search is dropped.
      if(!NullSafe.equal(_searchFilter, searchFilter)) {
        _searchSimple = false;
        _searchFilter = searchFilter;
        _searchTerms = null;
        _searchFilterDisplayName = '[' + displayName + ']';
        _searchFilterEnabled = true;
        notifySearchFilterChanged();
      }
    }

    @Override
    public void setSearchFilter(final String searchTerm) {
      // Blank or whitespace-only terms unset the search; any other term becomes a single entry
      // with a null key, that is a simple search showing the raw term. A null term throws
      // NullPointerException from trim.
      if(!searchTerm.trim().isEmpty()) {
        setSearchFilter(Collections.singletonMap((String)null, searchTerm), searchTerm);
      }
      else {
        unsetSearchFilter();
      }
    }

    @Override
    public void setSearchFilter(final Map<String, String> searchTerms, final String displayName) {
      // An empty map unsets the search; otherwise the terms replace any Select search filter and
      // listeners are informed even when the terms are unchanged.
      if(searchTerms.isEmpty()) {
        unsetSearchFilter();
        return;
      }

      // For example {null: "foo"} is simple and shows "foo", while {"title": "foo"} is not and
      // shows the display name in brackets.
      _searchSimple = searchTerms.size() == 1 && searchTerms.keySet().iterator().next() == null;
      _searchFilter = null;
      _searchTerms = searchTerms;
      _searchFilterDisplayName = _searchSimple ? displayName : ('[' + displayName + ']');
      _searchFilterEnabled = true;
      notifySearchFilterChanged();
    }

    @Override
    public void unsetSearchFilter() {
      // Acts only when a search filter is set, so it queues an event only in that case.
      if(_searchFilter != null || _searchTerms != null) {
        _searchFilter = null;
        _searchTerms = null;
        _searchFilterDisplayName = null;
        _searchFilterEnabled = false;
        notifySearchFilterChanged();
      }
    }

    @Override
    public boolean isSearchFilterEnabled() {
      return _searchFilterEnabled;
    }

    @Override
    public void setSearchFilterEnabled(final boolean searchFilterEnabled) {
      // Disabling keeps the search filter, so it can be enabled again later.
      if(_searchFilterEnabled != searchFilterEnabled) {
        _searchFilterEnabled = searchFilterEnabled;
        notifySearchFilterChanged();
      }
    }

    @Override
    public OrderModel getOrderModel() {
      return _orderModel;
    }

    @Override
    public Order getPrimaryOrder() {
      // Uses the first order of the top entry, that is its main attribute; additional attributes
      // are left out, and an empty model gives null.
      final List<OrderModel.Entry> entries = getOrderModel().getEntries();
      if(!entries.isEmpty()) {
        return entries.get(0).toOrders().iterator().next();
      }
      else {
        return null;
      }
    }

    @Override
    public List<Integer> getMaxResultCountOptions() {
      // Copies the list, as the fixed-size list from Arrays.asList cannot grow; with expensive
      // operations enabled the result is [100, 500, 1000, 2000, 0].
      final List<Integer> options = new ArrayList<Integer>(LIMITATION_VALUES);
      if(GuiContentUtil.enableExpensiveOperations(_content)) {
        options.add(0);
      }
      return options;
    }

    @Override
    public int getMaxResultCount() {
      return _maxResultCount;
    }

    @Override
    public void setMaxResultCount(int maxResultCount) {
      // Negative values become 0, which is accepted only when 0 is offered, so for example -5
      // throws unless expensive operations are enabled.
      if(maxResultCount < 0) {
        maxResultCount = 0;
      }
      // The options are checked only for a new value; setting the current value again returns
      // without a check.
      if(_maxResultCount != maxResultCount) {
        final List<Integer> options = getMaxResultCountOptions();
        if(!options.contains(maxResultCount)) {
          throw new IllegalArgumentException("Not allowed to set max result count to " + maxResultCount + ", valid values are " + options);
        }
        _maxResultCount = maxResultCount;
        notifyMaxResultCountChanged();
      }
    }

    @Override
    public ContentSearchSettings getSearchSettings() {
      // Created on first request and kept for the lifetime of this settings object.
      if(_searchSettings == null) {
        _searchSettings = new ContentSearchSettingsImpl();
      }
      return _searchSettings;
    }

    /**
     * Builds the query from the persistent filter, the enabled filter and an enabled Select search
     * filter; term searches are not part of it and run in searchFsql instead.
     */
    private Select createSelect() {
      List<Select> list;
      list = new ArrayList<Select>();

      final Select persistentFilter = _persistentFilterGenerator.invoke();
      if(persistentFilter != null) {
        list.add(persistentFilter);
      }
      
      final Language persistencyLanguage = getPersistencyLanguage(_broker);

      final Filter filter = _filter;
      if(_filterEnabled && filter != null) {
        final Select select = filter.getParams().getSelect(persistencyLanguage);
        list.add(select);
      }

      if(_searchFilterEnabled && _searchFilter != null) {
        list.add(_searchFilter);
      }

      Select select = SelectUtil.merge(list, null);
      // With no filter at all a bare select on the entity type is used; a merged select loses its
      // own ordering, so only the order model decides the sort.
      if(select == null) {
        select = new SelectImpl(_template.getEntityType().getName());
      } else {
        select.clearOrdering();
      }

      for(final OrderModel.Entry entry : getOrderModel().getEntries()) {
        for(final Order order : entry.toOrders()) {
          select.add(order);
        }
      }

      // Fetch modes are added only when the order model gives no orders, for example when it was
      // emptied or the entity type has no key.
      if(select.getOrders().isEmpty()) {
        addDefaultFetchMode(select, persistencyLanguage);
      }

      select.setMaxResultCount(getMaxResultCount());

      return select;
    }

    @Override
    public List<Dataset> getDatasets() {
      // A RuntimeException while loading is logged and cached as an empty list, so later calls
      // return it until a notify method clears _datasets.
      if(_datasets == null) {
        try {
          _datasets = loadDatasets();
        } catch(RuntimeException e) {
          _datasets = Collections.emptyList();
          Logging.logError(e.toString(), e, LOGGER);
        }
      }
      return _datasets;
    }

    private List<Dataset> loadDatasets() {
      final Session session = _template.getSchema().getSession(_release);
      // When refresh returns false the session is used as it is and loading goes on.
      if(!session.refresh()) {
        Logging.logDebug("Skipping session rollback, there are uncommitted changes", LOGGER);
      }

      // A disabled filter restricts neither the query nor the allowed keys.
      final Filter filter = _filterEnabled ? _filter : null;
      final Set<KeyValue> allowedKeyValues = filter != null ? filter.getKeyUniverse() : null;

      final Select select = createSelect();

      final Map<String, String> searchTerms = _searchTerms;
      // Searches only when terms are present, enabled and no hits are cached;
      // notifyMaxResultCountChanged keeps _searchResults, so a new limit reuses the previous hits.
      if(searchTerms != null && !searchTerms.isEmpty() && _searchFilterEnabled && _searchResults == null) {
        final List<ContentResultEntry> resultEntries = search(select, searchTerms);
        // Hits are sorted by ContentResultEntry's natural order before they become keys.
        Collections.sort(resultEntries);
        final List<KeyValue> searchResults = toKeyValues(resultEntries, _template.getEntityType().getName());
        filter(searchResults, allowedKeyValues);
        _searchResults = searchResults;
      }

      final List<Entity> entities;
      final List<KeyValue> searchResults = _searchResults;
      // Search hits replace the query result: the entities are loaded by key, in hit order.
      if (searchResults != null) {
        entities = new FailSafeEntityList(
            session,
            _template.getEntityType(),
            session.createEntityList(searchResults));
      } else {
        final EntityList entityList = session.executeQuery(select);
        // Query results are restricted to the filter's key universe after execution.
        filter(entityList, allowedKeyValues);
        entities = entityList;
      }

      // Settings from getSettings use the content, those from createSettings the template.
      final DatasetProvider datasetProvider = _content != null ? _content : _template;
      return new DatasetList(datasetProvider, entities);
    }

    /**
     * Null allowed keys keep the list, an empty set clears it, otherwise only allowed keys stay;
     * for example [a, b, c] with {b} becomes [b].
     */
    private static void filter(final List<KeyValue> keyValues, final Set<KeyValue> allowedKeyValues) {
      if(allowedKeyValues == null) {
        // not filtering at all
        return;
      }
      if(allowedKeyValues.isEmpty()) {
        // all items are removed
        keyValues.clear();
        return;
      }

      // remove in place
      for(final Iterator<KeyValue> iterator = keyValues.iterator(); iterator.hasNext(); ) {
        final KeyValue keyValue = iterator.next();
        if(!allowedKeyValues.contains(keyValue)) {
          iterator.remove();
        }
      }
    }

    private static void filter(final EntityList entityList, final Set<KeyValue> allowedKeyValues) {
      if(allowedKeyValues == null) {
        // not filtering at all
        return;
      }
      if(allowedKeyValues.isEmpty()) {
        // all items are removed
        entityList.clear();
        return;
      }

      // find indexes to remove
      final List<Integer> indexesToRemove = new ArrayList<Integer>();
      for(int i = 0; i < entityList.size(); i++) {
        final KeyValue keyValue = entityList.getKeyValue(i);
        if (!allowedKeyValues.contains(keyValue)) {
          indexesToRemove.add(i);
        }
      }
      Collections.sort(indexesToRemove, Collections.<Integer>reverseOrder());
      // remove in reverse order
      for(final Integer index : indexesToRemove) {
        entityList.removeOnly(index);
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidate() {
      // Resets filter, search filter and result limit, then sends one ON_RELOAD.
      notifiyInvalidated();
    }

    @Override
    public void reload() {
      notifyReload();
    }

    private List<ContentResultEntry> search(
            final Select select,
            final Map<String,String> searchTerms
    ) {
      // Tries the terms unquoted first; searchFsql retries quoted on a parse error.
      return searchFsql(select, searchTerms, false);
    }

    private List<ContentResultEntry> searchFsql(
            final Select select,
            final Map<String,String> searchTerms,
            final boolean quoteValues
    ) {
      final QueryService queryService = _broker
              .requireSpecialist(ServicesBroker.TYPE)
              .getService(QueryService.class);
      // Searches without the permission filter.
      final SearchSettings searchSettings = queryService.createSearchSettings().withoutPermissionFilter();

      // no result limit when a constraint is set
      if (select.getConstraint() != null) {
        // Changes the select built in loadDatasets; since search hits replace that query, only the
        // search sees the lifted limit.
        select.setMaxResultCount(0);
      }

      final StringBuilder query = new StringBuilder();
      // A simple search passes the pattern through; on the quoted retry the special characters
      // become spaces, so "a.b" turns into "a b".
      if (searchTerms.size() == 1 && searchTerms.containsKey(null)) {
        final String pattern = searchTerms.get(null);
        if (quoteValues) {
          query.append(pattern.replaceAll(SEARCH_QUERY_QUOTE_PATTERN, " "));
        } else {
          query.append(pattern);
        }
      } else {
        for (final Map.Entry<String,String> entry : searchTerms.entrySet()) {
          final String key = entry.getKey();
          final String value = entry.getValue();
          // key = search_term
          if (quoteValues || value.indexOf(' ') != -1) {
            // break search terms into single terms
            // e.g. a value "foo bar" is converted to
            // key = foo and key = bar
            final String[] terms = value.replaceAll(SEARCH_QUERY_QUOTE_PATTERN, " ").split(" ");
            for (final String term : terms) {
              if (!term.isEmpty()) {
                if (query.length() > 0) {
                  query.append(" and ");
                }
                query.append(key).append(" = ").append(term);
              }
            }
          } else if (!value.isEmpty()) {
            if (query.length() > 0) {
              query.append(" and ");
            }
            query.append(key).append(" = ");
            query.append(value);
          }
        }
      }

      // add store, schema and table attributes
      if (query.length() > 0) {
        query.append(" and ");
      }
      query.append(FsNamespace.Var.STORE.reference()).append(" = ").append(Store.Type.CONTENTSTORE.getName());
      query.append(" and ").append(FsNamespace.Var.SCHEMA_NAME.reference()).append(" = ").append(_template.getSchema().getOrSchema().getName());
      query.append(" and ").append(FsNamespace.Var.TABLE_NAME.reference()).append(" = ").append(_template.getEntityType().getName());

      // configure select settings
      if (_content != null) {
        searchSettings.configureContentSelect(_content, select);
      } else {
        searchSettings.configureContentSelect(_template, select);
      }

      // perform search
      try {
        final SearchManager searchManager = _broker
                .requireSpecialist(ManagerBroker.TYPE)
                .getManager(SearchManager.class);
        final SearchHandle searchHandle = searchManager.queryElements(searchSettings, query.toString());
        return collectResultEntries(searchManager, searchHandle);
      }
      catch (final FsqlParserException e) {
        // A parse error leads to one retry with quoted values; a second parse error gives an empty
        // list.
        if (!quoteValues) {
          Logging.logWarning("Failure parsing fsql query; trying again with quoted values", e, LOGGER);
          return searchFsql(select, searchTerms, true);
        }
        else {
          Logging.logWarning("Failure parsing fsql query", e, LOGGER);
          return Collections.emptyList();
        }
      }
      catch (final InterruptedException e) {
        // Interruption and any other failure are logged and fall through to the empty list.
        Logging.logError(e.toString(), e, LOGGER);
      }
      catch (final Exception e) {
        Logging.logError("Failure searching datasets", e, LOGGER);
      }

      return Collections.emptyList();
    }

    /**
     * Polls the search handle, adding each batch of entries, until a result reports finished,
     * sleeping SEARCH_SERVICE_POLL_DELAY between polls; each entry is cast to ContentResultEntry.
     */
    private static List<ContentResultEntry> collectResultEntries(final SearchManager searchManager,
                                                                 final SearchHandle searchHandle) throws InterruptedException {
      final List<ContentResultEntry> resultEntries = new ArrayList<ContentResultEntry>();
      for(;;) {
        final Result result = searchManager.getResult(searchHandle);
        for (ResultEntry resultEntry : result.getResults()) {
          resultEntries.add((ContentResultEntry)resultEntry);
        }
        if (result.isFinished()) {
          return resultEntries; // any finished result means we have all entries
        }
        Thread.sleep(SEARCH_SERVICE_POLL_DELAY);
      }
    }

    /**
     * Builds one key per hit from the entity type name and the hit's entity id, in hit order.
     */
    private static List<KeyValue> toKeyValues(
      final List<ContentResultEntry> entries, final String entityTypeName)
    {
      final List<KeyValue> keyValues = new ArrayList<KeyValue>(entries.size());
      for (final ContentResultEntry entry : entries) {
        keyValues.add(new KeyValue(entityTypeName, entry.getEntityId()));
      }
      return keyValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(final ContentSettingsAgent.ContentSettings.Listener listener) {
      // Stored as a weak key, so the caller must hold the listener to keep receiving events.
      _listeners.put(listener, null);
    }

    private void addDefaultFetchMode(final Select select, final Language persistencyLanguage) {
      // For release settings of a temporal schema the release mappings are used; each visible
      // mapping whose first attribute for the language is composed gets a FetchMode for it.
      for(final TableTemplate.Mapping mapping : _template.getMappings(_release && _template.getSchema().getOrSchema().isTemporal())) {
        final String[] mappingAttributes = mapping.getAttributeReference(persistencyLanguage.getAbbreviation());
        if(mappingAttributes != null && mappingAttributes.length > 0 && _template.getEntityType().isComposedAttribute(mappingAttributes[0])
                && mapping.isVisible()) {
          select.add(new FetchMode(mappingAttributes[0], false));
        }
      }
    }

    /**
     * Prepending the reversed orders keeps their original sequence, and the filter's orders end up
     * before the persistent ones: persistent [p1, p2] with filter [f1, f2] gives [f1, f2, p1, p2].
     * validate keeps the first entry per attribute, so the filter wins over the persistent filter
     * for a shared attribute.
     */
    private void updateOrderModel() {
      _orderModel.clear();

      final List<Order> orders = new ArrayList<Order>();

      final Select persistentFilter = _persistentFilterGenerator.invoke();
      if(persistentFilter != null) {
        orders.addAll(persistentFilter.getOrders());
        Collections.reverse(orders);
      }
      for(final Order order : orders) {
        _orderModel.prepend(OrderInformation.on(order));
      }
      final Filter filter = _filter;
      if(filter != null) {
        orders.clear();

        final Language persistencyLanguage = getPersistencyLanguage(_broker);
        final Select select = filter.getParams().getSelect(persistencyLanguage);
        orders.addAll(select.getOrders());
        Collections.reverse(orders);
        for(final Order order : orders) {
          _orderModel.prepend(OrderInformation.on(order));
        }
      }
      // Without any filter order the model gets one entry per key attribute, appended in key
      // order.
      if(_orderModel.getEntries().isEmpty()) {
        final EntityType entityType = _template.getEntityType();
        if(entityType.getKey() != null) {
          for(final SimpleAttribute<?> attribute : entityType.getKey().getAttributes()) {
            _orderModel.append(OrderInformation.on(attribute.getName(), false));
          }
        }
      }
    }

    private void notifyFilterChanged() {
      _searchResults = null;
      _datasets = null;
      informListeners(EventType.ON_FILTER_CHANGE);
    }

    private void notifySearchFilterChanged() {
      _searchResults = null;
      _datasets = null;
      informListeners(EventType.ON_SEARCH_FILTER_CHANGED);
    }

    private void notifyOrderChanged() {
      _searchResults = null;
      // Loads synchronously rather than lazily; a RuntimeException here reaches OrderModelImpl.add
      // or setOrderInformation, which roll the order change back and rethrow.
      _datasets = loadDatasets(); // always reload
      informListeners(EventType.ON_ORDER_CHANGE);
    }

    private void notifyMaxResultCountChanged() {
      // Keeps _searchResults, as a new limit needs no new search.
      _datasets = null;
      informListeners(EventType.ON_MAX_RESULT_COUNT_CHANGE);
    }

    private void notifiyInvalidated() {
      _searchResults = null;
      _datasets = null;
      // Each setter below still queues its own event, but without the trailing onReload; one
      // ON_RELOAD follows at the end.
      _muteReloadNotifier = true;
      setFilter(null);
      unsetSearchFilter();
      // 500 is always an option, so this never throws; it only notifies when the limit was
      // different.
      setMaxResultCount(DEFAULT_MAX_RESULT_COUNT);
      _muteReloadNotifier = false;
      informListeners(EventType.ON_RELOAD);
    }

    private void notifyReload() {
      _searchResults = null;
      _datasets = null;
      informListeners(EventType.ON_RELOAD);
    }

    private void informListeners(final EventType eventType) {
      // Computed when the event is queued, so the mute state then applies even though listeners
      // run later.
      final boolean reload = eventType != EventType.ON_RELOAD && !_muteReloadNotifier;
      for(final ContentSettingsAgent.ContentSettings.Listener listener : _listeners.keySet()) {
        // Queues one runnable per listener on the event dispatch thread, so listeners never run
        // inside the setter call.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            switch(eventType) {
              case ON_FILTER_CHANGE:
                listener.onFilterChanged();
                break;
              case ON_SEARCH_FILTER_CHANGED:
                listener.onSearchFilterChanged();
                break;
              case ON_ORDER_CHANGE:
                listener.onOrderChanged();
                break;
              case ON_MAX_RESULT_COUNT_CHANGE:
                listener.onMaxResultCountChanged();
                break;
              case ON_RELOAD:
                listener.onReload();
                break;
              default:
                throw new IllegalStateException(String.valueOf(eventType));
            }
            if (reload) {
              listener.onReload();
            }
          }
        });
      }
    }

    @Override
    public Collection<ActionEventType> getHandleTypes() {
      // Only store element changes and deletions reach getHandle.
      return Arrays.asList(StoreElementEvents.STORE_ELEMENT_CHANGED, StoreElementEvents.STORE_ELEMENT_DELETED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
      if(StoreElementEvents.STORE_ELEMENT_CHANGED.equals(event.getType()) ||
         StoreElementEvents.STORE_ELEMENT_DELETED.equals(event.getType())) {

        final Object data = event.getData();
        // Reloads only when the event carries a Dataset of this template; every event is answered
        // with Handle.done().
        if(data instanceof Dataset && _template.equals(((Dataset) data).getTableTemplate())) {
          reload();
        }
      }

      return Handle.done();
    }
  }

  private static class ContentSearchSettingsImpl
    implements ContentSearchSettings
  {
    private final Map<String, Object> _map = new HashMap<String, Object>();

    ContentSearchSettingsImpl() {
    }

    @Override
    public Object get(final String name) {
      return _map.get(name);
    }

    @Override
    public void set(final String name, final Object value) {
      // A null value removes the name, so get returns null for names that were never set or were
      // cleared.
      if(value != null) {
        _map.put(name, value);
      }
      else {
        _map.remove(name);
      }
    }
  }

  /**
   * Same rule as getDefaultLanguage, evaluated again on each call.
   */
  private static Language getPersistencyLanguage(final SpecialistsBroker broker) {
    final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
    final Language displayLanguage = uiAgent.getDisplayLanguage();
    final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
    final List<Language> visibleLanguages = languageAgent.getVisibleLanguages();
    if(visibleLanguages.contains(displayLanguage)) {
      return displayLanguage;
    } else {
      return languageAgent.getMasterLanguage();
    }
  }

  /**
   * Ordered list of sort entries, unique by attribute name, with weakly held listeners signalled
   * after each change.
   */
  private static class OrderModelImpl implements OrderModel {
    private final SpecialistsBroker _broker;
    private final EntityType _entityType;
    private final List<OrderModel.Entry> _entries;
    private final WeakHashMap<SignalListener,Object> _listeners;

    private final DisplayNameProvider _displayNameProvider;

    OrderModelImpl(
        final SpecialistsBroker broker,
        final TableTemplate tableTemplate,
        final boolean release)
    {
      _broker = broker;
      _entityType = tableTemplate.getEntityType();
      _entries = new ArrayList<OrderModel.Entry>();
      _listeners = new WeakHashMap<SignalListener, Object>();

      _displayNameProvider = new TableTemplateDisplayNameProvider(
          _broker,
          tableTemplate,
          release);
    }

    @Override
    public EntityType getEntityType() {
      return _entityType;
    }

    @Override
    public List<Entry> getEntries() {
      // Read-only view of the live list, so callers see later changes.
      return Collections.unmodifiableList(_entries);
    }

    @Override
    public void prepend(final OrderInformation orderInformation) {
      add(orderInformation, false);
    }

    @Override
    public void append(final OrderInformation orderInformation) {
      add(orderInformation, true);
    }

    /**
     * Constructing the entry already signals listeners once before it is inserted; if a listener
     * throws after insertion, the previous entries are restored, listeners are signalled again and
     * the exception is rethrown. A prepended attribute already present replaces the old entry,
     * while an appended one is dropped by validate.
     */
    private void add(OrderInformation orderInformation, boolean append) {
      final List<Entry> oldEntries = new ArrayList<Entry>(_entries);
      final EntryImpl entry = new EntryImpl(
          orderInformation,
          orderInformation.isAscending());
      if (append) {
        _entries.add(entry);
      } else {
        _entries.add(0, entry);
      }
      try {
        notifyListeners();
      } catch(RuntimeException e) {
        _entries.clear();
        _entries.addAll(oldEntries);
        notifyListeners();
        throw e;
      }
    }

    @Override
    public void remove(OrderModel.Entry entry) {
      // Listeners are signalled even when the entry was not in the list.
      _entries.remove(entry);
      notifyListeners();
    }

    @Override
    public void move(OrderModel.Entry entry, OrderModel.Entry target) {
      if( !_entries.contains(entry) ||
          !_entries.contains(target) ||
          entry.equals(target) )
      {
        return;
      }
      // The target index is taken before removal: [a, b, c] moving a onto c gives [b, c, a], while
      // moving c onto a gives [c, a, b].
      int targetidx = _entries.indexOf(target);

      _entries.remove(entry);
      _entries.add(targetidx, entry);
      notifyListeners();
    }

    @Override
    public void clear() {
      _entries.clear();
      notifyListeners();
    }

    private void notifyListeners() {
      // Duplicates are removed before listeners run, so they see a list unique by attribute.
      validate();
      for(final SignalListener listener : _listeners.keySet()) {
        listener.onEvent();
      }
    }

    /**
     * Keeps the first entry for each attribute name and drops later ones.
     */
    private void validate() {
      final Set<String> attributes = new HashSet<String>();
      for(final Iterator<Entry> iterator = _entries.iterator(); iterator.hasNext(); ) {
        final Entry entry = iterator.next();
        if(!attributes.add(entry.getAttribute())) {
          iterator.remove();
        }
      }
    }

    @Override
    public void addListener(final SignalListener listener) {
      _listeners.put(listener, null);
    }

    @Override
    public void removeListener(SignalListener listener) {
      _listeners.remove(listener);
    }

    class EntryImpl implements Entry {

      private OrderInformation _orderInformation;
      private String _displayName;
      private boolean _ascending;

      /**
       * The display name is resolved and listeners signalled from the constructor, before
       * _ascending is assigned.
       */
      private EntryImpl(
              OrderInformation orderInformation,
              final boolean ascending)
      {
        _orderInformation = orderInformation;
        fireOrderInformationChanged();
        _ascending = ascending;
      }

      @Override
      public OrderModel getModel() {
        return OrderModelImpl.this;
      }

      @Override
      public String getDisplayName() {
        // Falls back to the attribute name when no display name was found.
        return _displayName != null
            ? _displayName
            : _orderInformation.getAttribute().getName();
      }

      @Override
      public String getAttribute() {
        return _orderInformation.getAttribute().getName();
      }

      @Override
      public final void setOrderInformation(final OrderInformation orderInformation) {
        // Like add, restores the previous order information and signals again when a listener
        // throws, then rethrows.
        final OrderInformation oldOrdering = _orderInformation;
        try {
          _orderInformation = orderInformation;
          fireOrderInformationChanged();
        } catch(RuntimeException e) {
          _orderInformation = oldOrdering;
          fireOrderInformationChanged();
          throw e;
        }
      }
      
      private void fireOrderInformationChanged() {
        // Prefers the attribute's own display name, else asks the table template's display name
        // provider.
        _displayName = _orderInformation.getAttribute().getDisplayName();
        if( _displayName == null ) {
          _displayName = _displayNameProvider.getDisplayName(getAttribute());
        }

        notifyListeners();
      }

      @Override
      public boolean isAscending() {
        return _ascending;
      }

      @Override
      public void setAscending(final boolean ascending) {
        // Signals listeners even when the direction is unchanged.
        _ascending = ascending;
        notifyListeners();
      }

      @Override
      public Collection<Order> toOrders() {
        final List<Order> orders = new ArrayList<Order>();

        orders.add(new Order(_orderInformation.getAttribute().getName(), isAscending()));

        final Collection<AdditionalOrderAttribute> additionalAttributes = _orderInformation.getAdditionalAttributes();
        for(final AdditionalOrderAttribute additionalAttribute : additionalAttributes) {
          boolean ascending = true;
          final AdditionalOrderAttribute.Direction direction = additionalAttribute.getDirection();
          if(direction == AdditionalOrderAttribute.Direction.DESCENDING) {
            ascending = false;
          } else if(direction == AdditionalOrderAttribute.Direction.INHERIT) {
            ascending = _ascending;
          } else if(direction == AdditionalOrderAttribute.Direction.INVERSE) {
            ascending = !_ascending;
          }
          orders.add(new Order(additionalAttribute.getName(), ascending));
        }

        return orders;
      }
      @Override
      public String toString() {
        // For example "title;asc" or "title;desc".
        return getAttribute() + ";" + (_ascending ? "asc" : "desc");
      }
    }
  }
}
