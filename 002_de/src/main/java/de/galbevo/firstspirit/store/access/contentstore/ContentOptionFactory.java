package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionImpl;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;
import de.galbevo.firstspirit.access.store.ItemEvaluator;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomTableTemplateElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomQuery;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTableTemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.TableTemplateReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomTableInnerText;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.or.EntityList;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of the {@link de.galbevo.firstspirit.access.editor.value.OptionFactory} interface.
 * As objects this class cares about {@link de.galbevo.or.schema.Entity entities}.
 *
 */
public class ContentOptionFactory implements OptionFactory {
	/**
	 * Used as the logging category for this factory; it is a class object, not a logger instance.
	 */
	public final static Class<ContentOptionFactory> LOGGER = ContentOptionFactory.class;
  private final String _keyColumn;
  private final ItemEvaluator _itemEvaluator;
  private final String _table;
  private final QueryParams _queryParams;

  /**
   * Creates a new option factory based on entity columns.
   *
   * @param table the table name
   * @param key   the key column
   * @param item  the item expressions
   */
  public ContentOptionFactory(String table, String key, Map<String, String> item) {
    this(table, null, key, item);
  }

  /**
   * Creates a new option factory based on entity columns.
   *
   * @param table       the table name
   * @param queryParams query parameters (optional)
   * @param key         the key column
   * @param item        the item expressions
   */
  public ContentOptionFactory(String table, QueryParams queryParams, String key, Map<String, String> item) {
    _queryParams = queryParams;
    _keyColumn = key;
    _table = table;
    _itemEvaluator = new ItemEvaluator(item);
  }

  /**
   * Allows to permit the use of old-syntax fragments, including unqualified column names.
   */
  public void setLegacyMode() {
    _itemEvaluator.permitOldSyntax();
  }

  /**
   * Returns the key column name.
   *
   * @return the key column
   */
  public String getKeyColumn() {
    return _keyColumn;
  }

  /**
   * Returns the table name.
   *
   * @return the table
   */
  public String getTable() {
    return _table;
  }

  /**
   * Evaluates the item expression.
   *
   * @param lang   the current language
   * @param value  the entity
   * @param defVal the default value in the case of a failed item expression evaluation
   * @return the human readable label of the option
   */
  public String getItem(String lang, Entity value, Generator<String> defVal) {
    return _itemEvaluator.evaluate(lang, value, defVal);
  }

  /**
   * {@inheritDoc}
   *
   * @throws FactoryException if the argument is not {@code null}, a {@link de.galbevo.firstspirit.access.editor.value.Option}, a
   *                          {@link String}, an {@link Entity}, or a {@link Dataset}.
   */
  @Override
  public Option create(Object object) {
    if (object == null) {
      return null;
    }

    // Existing options are passed through unchanged, so create can be called again on its own
    // result.
    if (object instanceof Option) {
      return (Option) object;
    }

    if (object instanceof String) {
      return SimpleOption.valueOf(object);
    }

    if (object instanceof Entity) {
      return new ContentOption((Entity) object);
    }

    // A Dataset is unwrapped to its entity, so it yields the same kind of option as passing the
    // entity directly.
    if (object instanceof Dataset) {
      return new ContentOption(((Dataset) object).getEntity());
    }

    throw new FactoryException(
      "Inappropriate argument type '" + object.getClass() + "' for this factory (" + this.getClass() + ")!");
  }

  @Override
  public String getPersistence(Option option) {
    // Content options persist their identifier, which is a GID when there is no key column. Other
    // options persist their plain key.
    if (option instanceof ContentOption) {
      return ((ContentOption) option).getPersistence();
    } else {
      return option.getKey();
    }
  }

  /**
   * Tries to return the option for a given key.
   *
   * @param keyword the keyword
   * @param at      the entity type
   * @param source  the object source
   * @return the requested object or {@code null}
   */
  public Entity find(String keyword, EntityType at, Session source) {
    String entityTypeName = at.getName();
    String keyColumn = getKeyColumn();

    // Without a key column, the keyword is either a GID string or an encoded primary key. A dash
    // marks a possible UUID; if parsing fails, it falls back to primary key decoding.
    if (keyColumn == null) {
      // Find the entity for the given prop value.

      if (keyword.contains("-")) {
        // Some keywords contain a dash but are not valid UUIDs. They land in the catch and are
        // resolved as primary key values, not rejected.
        try {
          final UUID gid = UUID.fromString(keyword);
          return source.find(at, gid);
        } catch (IllegalArgumentException e) {
          return findEntityBasedOnKeyValue(keyword, at, source, entityTypeName);
        }
      } else {
        return findEntityBasedOnKeyValue(keyword, at, source, entityTypeName);
      }
    }

    // Find the entity for the given prop value.
    Select select = source.createSelect(entityTypeName);
    // The feature flag decides which constraint class compares the key column against the keyword.
    // Both paths query the same column with the same value.
    if (TsFeatures.TS_205644.isEnabled()) {
      select.setConstraint(new Equal(keyColumn, keyword));
    } else {
      select.setConstraint(new ColumnEqual(keyColumn, keyword));
    }
    EntityList entities = source.executeQuery(select);
    // The key column has to identify exactly one row. Zero matches yield null, and duplicates
    // raise an ORException rather than picking one at random.
    if (entities.size() == 1) {
      return entities.get(0);
    } else if (entities.size() > 1) {
      throw new ORException(
        "Key '" + keyword + "' is not unique in table '" + entityTypeName + "', column '" + keyColumn + "'.");
    } else {
      return null;
    }
  }

  private Entity findEntityBasedOnKeyValue(String keyword, EntityType entityType, Session source, String entityTypeName) {
    // A null result means the entity type has no key to decode against. That case is logged at
    // debug level and resolves to no entity.
    Object[] key = ContentUtil.decodeKey(keyword, entityType.getKey());
    if (key == null) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("Referenced table '" + entityTypeName + "' has no key.", LOGGER);
      }
      return null;
    }
    return source.find(entityTypeName, key);
  }

  @Override public OptionModel getOptionModel(SpecialistsBroker specialistsBroker, Language language, boolean release) {
    // The model reuses this factory, so the options it creates follow the same key-column rules as
    // find and create.
    return new ContentOptionModel(specialistsBroker, getTable(), _queryParams, this, language, release);
  }

  /**
   * Option implementation based on the enclosing factory class.
   */
  class ContentOption extends OptionImpl {

    /**
     * Holds the current key value.
     */
    private String _key;

    /**
     * Holds the labels.
     */
    private Map<String, String> _labels;

    private Object _identifier;
    private Object _keyValue;

    /**
     * Ctor.
     *
     * @param entity the backing entity
     */
    ContentOption(Entity entity) {
      super(entity);
    }

    @Override
    public Entity getValue() {
      return (Entity) super.getValue();
    }

    /**
     * @see Option#getKey()
     */
    @Override public String getKey() {
      // The key is computed once and cached. Later changes to the entity's key column are not
      // reflected.
      if (_key == null) {
        _key = String.valueOf(getKeyValue());
      }
      return _key;
    }

    public String getPersistence() {
      return String.valueOf(getIdentifier());
    }

    /**
     * @see Option#getLabel(String)
     */
    @Override public String getLabel(String lang) {
      String label = getLabels().get(lang);
      if (label == null) {
        // The item expression falls back to the option key when evaluation fails, so a label can
        // always be produced.
        label = getItem(lang, getValue(), new Generator<String>() {
          @Override
          public String invoke() {
            return getKey();
          }
        });
        // The evaluated label is cached per language, so the item expression runs at most once per
        // language.
        putLabel(lang, label);
      }
      // An empty label is shown as a single space, so list renderers never get an empty cell.
      return StringUtil.isEmpty(label) ? " " : label;
    }

    /**
     * Gets the label for the specified language.
     *
     * @param language the language. May be {@code null}.
     * @return the label
     */
    @Override
    public String getLabel(final Language language) {
      // The language must not be null here, because its abbreviation is read directly.
      return getLabel(language.getAbbreviation());
    }

    /**
     * Puts a label, an implementation may provide multiple language specific labels.
     *
     * @param lang  the language. May be {@code null}.
     * @param label the label
     */
    @Override
    public void putLabel(String lang, String label) {
      getLabels().put(lang, label);
    }

    /**
     * Puts a label, an implementation may provide multiple language specific labels.
     *
     * @param language the language. May be {@code null}.
     * @param label    the label
     */
    @Override
    public void putLabel(Language language, String label) {
      // The language must not be null here, because its abbreviation is read directly.
      putLabel(language.getAbbreviation(), label);
    }

    private Map<String, String> getLabels() {
      if (_labels == null) {
        _labels = new HashMap<String, String>();
      }
      return _labels;

    }

    /**
     * Determines the value of the entity. If the factory has a key column, it is used, else the entity itself is used as value.
     *
     * @return a non-null value
     */
    private Object getKeyValue() {
      if (_keyValue == null) {
        Object object;
        // Without a key column, the whole entity becomes the edit value. With one, only that
        // column's value is used.
        if (getKeyColumn() == null) {
          object = getValue();
        } else {
          // Use the value of the key column.
          object = getValue().getValue(getKeyColumn());
          // A null column value is reported as a missing column. This message also appears when
          // the column exists but holds null.
          if (object == null) {
            // The object has a null value in the key column.
            throw new IllegalStateException("Column '" + getKeyColumn() + "' does not exist in table '" + getValue()
              .getEntityType()
              .getName() + "'!");
          }
        }
        _keyValue = ContentUtil.determineEditValue(object);
      }
      return _keyValue;
    }

    /**
     * Determines the identifier of the entity. If the factory has a key column, it is used, else the entity GID is used, if the GID
     * does not exist the entity is used directly.
     *
     * @return a non-null value
     */
    private Object getIdentifier() {
      if (_identifier == null) {
        Object object;
        // The persisted identifier prefers the GID over the entity, so it stays stable
        // independently of the entity object.
        if (getKeyColumn() == null) {
          Entity entity = getValue();
          UUID gid = entity.getGid();
          if (gid != null) {
            object = gid;
          } else {
            object = entity;
          }
        } else {
          // Use the value of the key column.
          object = getValue().getValue(getKeyColumn());
          if (object == null) {
            // The object has a null value in the key column.
            throw new IllegalStateException("Column '" + getKeyColumn() + "' does not exist in table '" + getValue()
              .getEntityType()
              .getName() + "'!");
          }
        }
        // Both the identifier and the key value pass through the same conversion before caching,
        // so they may share a representation when a key column is set.
        _identifier = ContentUtil.determineEditValue(object);
      }
      return _identifier;

    }
  }

  /**
   * Configuration for <code>ContentStore</code> object providers.
   *
   * @since 4.2
   */
  @GomDoc(description = "Configuration for ContentStore based options.", since = "4.2") public static final class Configuration extends
    AbstractGomElement implements GomCheckable {
    private static final long serialVersionUID = 1L;

    private GomTableInnerText _table;
    private GomQuery _query;

    private GomInnerText _key;

    @Override
    protected String getDefaultTag() {
      return "DATABASE_CONFIG";
    }

    @Override
    public void verify() throws IllegalStateException {
      if (getTable() == null) {
        throw new IllegalStateException("The table must be set.");
      }
    }

    @Override public void validate(Context context) throws GomValidationError {
      // The table is checked first, because both branches below dereference it.
      verify();
      final GomQuery query = _query;
      if (query != null) {
        // The provider exposes the configured table as read-only. setTable calls from the query
        // validation are ignored.
        query.validate(context, new GomTableTemplateProvider() {
          @Override
          public TableTemplateReference getTable() {
            return TableTemplateReference.valueOf(_table.getText());
          }

          @Override
          public void setTable(TableTemplateReference value) {
            // do nothing
          }
        }, _table);
      } else {
        AbstractGomTableTemplateElement.validateTableTemplate(context, TableTemplateReference.valueOf(_table.getText()), _table);
      }
    }

    /**
     * Returns the reference to the table template.
     *
     * @return the reference
     */
    @Mandatory
    @GomDoc(description = "Reference to the table template.", since = "4.2")
    public GomTableInnerText getTable() {
      return _table;
    }

    /**
     * Sets the table reference.
     *
     * @param table the new reference
     */
    public void setTable(final GomTableInnerText table) {
      _table = table;
    }

    /**
     * Returns the reference to the query.
     *
     * @return the reference
     */
    @GomDoc(description = "Reference to the query.", since = "4.2.410")
    public GomQuery getQuery() {
      // Calling this getter creates an empty query. After that, getQueryParams no longer returns
      // null, because the null check there depends on the field.
      if (_query == null) {
        _query = new GomQuery();
      }
      return _query;
    }

    /**
     * Gets the stored query parameters, if any.
     *
     * @return the query parameters, or <code>null</code> if no query is defined
     */
    public QueryParams getQueryParams() {
      return _query != null ? QueryParams.from(_query) : null;
    }

    /**
     * Gets the key of the table element.
     *
     * @return the key
     */
    @GomDoc(description = "Optional key providing the entry identifying value.", since = "4.2")
    public GomInnerText getKey() {
      return _key;
    }

    /**
     * Sets the key of the table element.
     *
     * @param primary the new key
     */
    public void setKey(final GomInnerText primary) {
      _key = primary;
    }

    /**
     * Returns the table (convenience method).
     *
     * @return the table
     */
    public String table() {
      return getTable().getText();
    }

    /**
     * Returns the key (convenience method).
     *
     * @return the key
     */
    public String key() {
      // The key is optional. Null here means the factory uses GIDs or primary keys instead of a
      // key column.
      return getKey() == null ? null : getKey().getText();
    }
  }
}
