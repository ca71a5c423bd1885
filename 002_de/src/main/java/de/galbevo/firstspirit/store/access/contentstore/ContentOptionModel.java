/*
 * Exposes the rows of a ContentStore table as a Swing list model of options. The table template is
 * looked up by name in the template store, and its entity type is derived on first use. The row
 * list is built on first access by running either the configured query, with a language applied,
 * or a plain select over the whole entity type, on a session picked by the release flag. Rows stay
 * cached until a query parameter really changes, and the factory turns a row into a new option on
 * every access. Keys are resolved through the factory's find, and a key with no row falls back to
 * a placeholder option.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.common.InvalidElementException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.tools.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.QueryProvider;
import de.galbevo.firstspirit.access.editor.TableTemplateProvider;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.ChildOptionModel;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

public class ContentOptionModel extends AbstractListModel implements OptionModel, TableTemplateProvider, QueryProvider {

  private static final long serialVersionUID = 1L;

  private static final Class<?> LOGGER = ContentOptionModel.class;

  private final transient SpecialistsBroker _broker;

  private final String _tableName;
  private final QueryParams _queryParams;
  private final transient ContentOptionFactory _optionFactory;
  /**
   * Holds the backing table entity.
   */
  private transient EntityType _table;
  /**
   * Cached query result; null means not loaded yet or dropped by changeParam, and getList rebuilds
   * it on the next access.
   */
  private List<Entity> _list;
  private transient Option _selection;
  private final transient Language _language;
  /**
   * Passed to the schema's getSession, so it decides which session every query of this model runs
   * on.
   */
  private final boolean _release;

  public ContentOptionModel(final SpecialistsBroker broker, final String table, final QueryParams queryParams,
                            final ContentOptionFactory optionFactory, final Language language, final boolean release) {
    _broker = broker;
    _tableName = table;
    _queryParams = queryParams;
    _language = language;
    _release = release;
    _optionFactory = optionFactory;
  }

  protected EntityType getEntityType() {
    // Resolved lazily; getTableTemplateInternal throws InvalidElementException when the template
    // is missing, so the first call can fail.
    if (_table == null) {
      _table = getTableTemplateInternal().getEntityType();
    }
    return _table;
  }

  @Override
  public TableTemplate getTableTemplate() {
    // Callers of the provider interface get null for a missing template, while internal callers
    // use the throwing variant.
    try {
      return getTableTemplateInternal();
    } catch (final InvalidElementException ignore) {
      return null;
    }
  }

  private TableTemplate getTableTemplateInternal() throws InvalidElementException {
    // Anything that is not a TableTemplate, null included, falls through to the logged error and
    // the exception.
    final IDProvider storeElement = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE)
            .getStoreElement(_tableName, TableTemplate.UID_TYPE);
    if (storeElement instanceof TableTemplate) {
      return (TableTemplate) storeElement;
    }
    final String message = "Requested table '" + _tableName + "' does not exist!";
    Logging.logError(message, LOGGER);
    throw new InvalidElementException("fs-resource.fs.access.exception_NoSuchTemplate",_tableName);
  }

  @Override
  public Query getQuery() {
    if (_queryParams == null) {
      return null;
    }
    return _queryParams.getQuery(_broker.requireSpecialist(StoreAgent.TYPE));
  }

  @Override
  public String changeParam(final String name, final String value) throws NoSuchParameterException {
    // Throws unless a query exists and its select statement declares the parameter; since getQuery
    // is null without query parameters, _queryParams is non-null after this check.
    checkParamExists(name);
    assert _queryParams != null;
    String oldValue;
    // A null value removes the parameter instead of storing null; the previous value is returned
    // in both cases.
    if (value == null) {
      oldValue = _queryParams.getParams().remove(name);
    } else {
      oldValue = _queryParams.getParams().put(name, value);
    }
    // Only a real change drops the cached rows: setting "a" to "a" again keeps the loaded list,
    // while "a" to "b" forces a new query on the next access.
    if (!Objects.equal(oldValue, value)) {
      _list = null;
    }
    return oldValue;
  }

  @Override
  public String getParam(final String name) throws NoSuchParameterException {
    checkParamExists(name);
    assert _queryParams != null;
    return _queryParams.getParams().get(name);
  }

  private void checkParamExists(final String name) throws NoSuchParameterException {
    final Query query = getQuery();
    if (query == null || !query.getSelectStatement().containsParameter(name)) {
      throw new NoSuchParameterException(name);
    }
  }

  private Select getQuerySelect() throws InvalidElementException {
    if (_queryParams == null) {
      return null;
    }
    return _queryParams.getQuerySelect(_broker.requireSpecialist(StoreAgent.TYPE), getEntityType(), _tableName);
  }

  protected Session getSession() {
    return getTableTemplateInternal().getSchema().getSession(_release);
  }

  protected OptionFactory getOptionFactory() {
    return _optionFactory;
  }

  @Override
  public Option getElementAt(final int index) {
    List<Entity> list = getList();
    // Out-of-range indices give null instead of throwing; with 3 rows, both -1 and 3 return null.
    if (index < 0 || index >= list.size()) {
      return null;
    }
    Entity entity = list.get(index);
    // A new option is created on each call, so labels cached inside one option are not seen by the
    // next call for the same row.
    return getOptionFactory().create(entity);
  }

  @Override
  public int getSize() {
    return getList().size();
  }

  protected List<Entity> getList() {
    // Reads the field once, so the returned list is the one just checked or built, even if
    // changeParam clears the field afterwards.
    List<Entity> result = _list;
    if (result == null) {
      result = createList();
      _list = result;
    }
    return result;
  }

  private List<Entity> createList() {
    final Select querySelect = getQuerySelect();
    Select select;
    if (querySelect != null) {
      Language language = _language;
      // Without a language, or with the sole-language marker, the master language is used, so the
      // query always gets a concrete abbreviation.
      if (language == null || EditorValue.SOLE_LANGUAGE.equals(language)) {
        language = _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
      }
      select = querySelect.applyLanguage(language.getAbbreviation());
    } else {
      // Without a query, every row of the entity type is selected with no constraint.
      select = new SelectImpl(getEntityType().getName());
    }
    return getSession().executeQuery(select);
  }

  @Override
  public Option getOption(final String value) {
    return determineOption(value);
  }

  @Override
  public Option getSelectedItem() {
    return _selection;
  }

  @Override
  public void setSelectedItem(Object anItem) {
    if (anItem == null || anItem instanceof Option) {
      setSelectedOption((Option) anItem);
    } else {
      setSelectedOption(determineOption(anItem));
    }
  }

  /**
   * Determines the option for the specified object.
   *
   * @param object the object
   * @return the option
   */
  protected Option determineOption(Object object) {
    // Entities become options directly; strings are looked up, and an unknown key yields an
    // EntityNotFoundOption that keeps the key; any other type gives null.
    if (object instanceof Entity) {
      return _optionFactory.create(object);
    } else if (object instanceof String) {
      Entity entity = determineObject((String) object);
      if (entity == null) {
        return new EntityNotFoundOption((String) object);
      } else {
        return _optionFactory.create(entity);
      }
    }
    return null;
  }

  /**
   * Tries to determine the object with the given key.
   *
   * @param keyword the keyword
   * @return the object ore {@code null}
   */
  protected Entity determineObject(final String keyword) {
    // Null or empty keys return before the entity type or session is touched.
    if (keyword == null || keyword.length() == 0) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("Provided empty key as option.", LOGGER);
      }
      return null;
    }

    // The factory decides how the key maps to a row: by its key column, by GID, or by a decoded
    // primary key.
    return _optionFactory.find(keyword, getEntityType(), getSession());
  }

  @Override
  public void setSelectedOption(Option option) {
    // Options of other kinds are resolved again by key, so the stored selection is a ContentOption
    // or an EntityNotFoundOption for that key.
    if (option != null && !(option instanceof ContentOptionFactory.ContentOption)) {
      option = determineOption(option.getKey());
    }
    _selection = option;
  }

  @Override
  public Option getSelectedOption() {
    return _selection;
  }

  @Override
  public boolean contains(Option option) {
    // The key is looked up as an entity, so unknown or empty keys report false.
    return determineObject(option.getKey()) != null;
  }

  @Override
  public int indexOf(Option option) {
    if (option == null) {
      return -1;
    }
    Entity entity;
    // A ContentOption carries its entity; other options are looked up by key, and an unknown key
    // gives a null entity.
    if (option instanceof ContentOptionFactory.ContentOption) {
      entity = ((ContentOptionFactory.ContentOption) option).getValue();
    } else {
      entity = determineObject(option.getKey());
    }
    final List<Entity> list = getList();
    // Matching uses the entity's equals against the list, which is loaded first if not cached; a
    // null entity gives -1 unless the list holds null.
    return list.indexOf(entity);
  }

  @Override
  public Iterator<Option> iterator() {
    return new OptionIterator();
  }

  protected class OptionIterator implements Iterator<Option> {
    protected Iterator<Entity> _poi;

    OptionIterator() {
      // The iterator is bound to the list present now; a later changeParam replaces the field but
      // not this iterator's rows.
      _poi = getList().iterator();
    }

    @Override
    public boolean hasNext() {
      return (_poi.hasNext());
    }

    @Override
    public Option next() {
      // As in getElementAt, each step creates a new option from the next entity.
      return getOptionFactory().create(_poi.next());
    }

    @Override
    public void remove() {
      // The model is read-only through its iterator.
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public OptionModel getChildModel(boolean strict) {
    return new ContentChildOptionModel(this);
  }

  /**
   * Repeats the parent's selection conversion so selections made through the child are resolved by
   * the parent's lookup; parameter calls go to the parent and so also drop its cached rows.
   */
  private static class ContentChildOptionModel extends ChildOptionModel implements QueryProvider {
    private static final long serialVersionUID = 1L;

    private ContentOptionModel _contentModel;

    ContentChildOptionModel(final ContentOptionModel delegate) {
      super(delegate, true);
      _contentModel = delegate;
    }

    @Override
    public void setSelectedOption(Option option) {
      if (option != null && !(option instanceof ContentOptionFactory.ContentOption)) {
        option = _contentModel.determineOption(option.getKey());
      }
      super.setSelectedOption(option);
    }

    @Override
    public void setSelectedItem(Object anItem) {
      if (anItem == null || anItem instanceof Option) {
        setSelectedOption((Option) anItem);
      } else {
        setSelectedOption(_contentModel.determineOption(anItem));
      }
    }

    @Override
    public Query getQuery() {
      return _contentModel.getQuery();
    }

    @Override
    public String changeParam(final String name, final String value) throws NoSuchParameterException {
      return _contentModel.changeParam(name, value);
    }

    @Override
    public String getParam(final String name) throws NoSuchParameterException {
      return _contentModel.getParam(name);
    }
  }

  /**
   * Stands in for a key with no matching row: it has no value, the key is its label in every
   * language, and label changes are dropped.
   */
  private static class EntityNotFoundOption implements Option {
    private final String _key;

    private EntityNotFoundOption(final String key) {
      _key = key;
    }

    @Override
    public Object getValue() {
      return null;
    }

    @Override
    public String getKey() {
      return _key;
    }

    @Override
    public boolean ignore(final Language language) {
      return false;
    }

    @Override
    public String getLabel(final Language language) {
      return _key;
    }

    @Override
    public String getLabel(final String lang) {
      return _key;
    }

    @Override
    public void putLabel(final Language language, final String label) {
      // do nothing
    }

    @Override
    public void putLabel(final String lang, final String label) {
      // do nothing
    }

    @Override
    public int compareTo(final Option o) {
      // Orders by key string alone, against the other option's key.
      return _key.compareTo(o.getKey());
    }
  }
}
