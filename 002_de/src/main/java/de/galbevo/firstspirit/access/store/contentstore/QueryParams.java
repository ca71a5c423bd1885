package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.common.InvalidElementException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParamImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomQuery;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.EntityType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The following class represents a query.
 */
public final class QueryParams implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The query UID.
   */
  private final String _queryUid;

  /**
   * The query parameters.
   */
  private final Map<String, String> _params;

  /**
   * The logger.
   */
  private static final Class<QueryParams> LOGGER = QueryParams.class;

  /**
   * Cached select statement.
   */
  private Select _select;

  /**
   * Constructor.
   *
   * @param queryUid the query UID
   * @param params the query params
   */
  public QueryParams(final String queryUid, final Map<String, String> params) {
    _queryUid = queryUid;
    _params = params;
  }

  /**
   * Constructor. Creates a queryParams instance with query, which can be "preresolved" by the
   * owner of the instance.
   * @param query the resolved Query
   * @param select the resolved Select statement
   */
  public QueryParams(Query query, final Select select) {
    // Starts with an empty parameter map; the given select is cached and returned as is by
    // getQuerySelect, so no parameters are applied to it.
    this(query.getUid(), new ConcurrentHashMap(0, 0.75f, 1));
    _select = select;
  }


  /**
   * Creates a new {@code QueryParams} for the specified query statement.
   *
   * @param query the query statement (GOM)
   * @return the result query params, may be null, if no reference name is attached (directly).
   */
  public static QueryParams from(GomQuery query) {
    // A query without a reference name cannot be looked up later by uid, so no params object is
    // built for it.
    if (null == query.getName()) {
      return null;
    }

    // Parameters with the same name overwrite each other; the last one in query order wins.
    final Map<String, String> params = new ConcurrentHashMap<String, String>(0, 0.75f, 1);
    for (final GomParamImpl gomParam : query) {
      params.put(gomParam.getName(), gomParam.getText());
    }

    return new QueryParams(query.getName(), params);
  }

  /**
   * Returns the UID of the query.
   *
   * @return the query UID
   */
  public String getQueryUid() {
    return _queryUid;
  }


  /**
   * Returns the parameter for the query.
   *
   * @return list of parameter for the query
   */
  public Map<String, String> getParams() {
    return _params;
  }

  /**
   * Returns the query from the TemplateStore for this descriptor object.
   *
   * @param storeAgent the store agent for determine the template store
   * @return the query from the templatestore
   */
  public Query getQuery(StoreAgent storeAgent) {
    // Returns null, after logging, when the uid resolves to nothing or to an element that is not a
    // Query.
    final IDProvider storeElement = storeAgent.getStore(Store.Type.TEMPLATESTORE).getStoreElement(getQueryUid(), Query.UID_TYPE);
    if (storeElement instanceof Query) {
      return ((Query) storeElement);
    } else {
      Logging.logError("Requested query '" + getQueryUid() + "' does not exist!", LOGGER);
      return null;
    }
  }

  /**
   * Returns a GOM select object for the specified query with the prepared parameter, according to the specified entity
   * type.
   *
   * @param storeAgent the store agent for determine the template store
   * @param tableTemplateEntityType       the entity type
   * @param tableTemplateUid              the {@link TableTemplate} UID used for logging in case of errors
   * @return the select query
   * @throws InvalidElementException the invalid element exception
   */
  public Select getQuerySelect(StoreAgent storeAgent, EntityType tableTemplateEntityType, String tableTemplateUid)
      throws InvalidElementException
  {
    final Query query = getQuery(storeAgent);
    if (query != null) {
      // The query must produce rows of the same entity type as the table; on mismatch the result
      // is null rather than a select of the wrong type.
      if (!Objects.equal(tableTemplateEntityType.getName(), query.getResultTableName())) {
        Logging.logError("The result entity type '" + query.getResultTableName()
                + "' of query '" + getQueryUid()
                + "' does not match the entity type '"
                + tableTemplateEntityType.getName()
                + "' specified by table '" + tableTemplateUid + '\'', LOGGER);
        return null;
      }

      // A preresolved select is checked against the entity type but returned without parameter
      // binding or order filtering; those steps run only on a freshly obtained statement.
      if ( _select != null )
        return _select;

      final Select select = query.getSelectStatement();

      // Each stored value is parsed into the class the select declares for that parameter. A value
      // that fails to parse is logged and skipped, so the parameter keeps whatever value the
      // statement already had.
      for (final Map.Entry<String, String> param2Value : getParams().entrySet()) {
        final String paramName = param2Value.getKey();
        if (select.containsParameter(paramName)) {
          final String value = param2Value.getValue();

          final Class<?> valueClazz = select.getParameter(paramName).getValueClass();
          try {
            final Object o = XmlSerializer.string2object(valueClazz, value);
            select.setParameter(paramName, o);
          } catch (final Exception e) {
            Logging.logError("cannot parse parameter '" + paramName + "', class='" + valueClazz + "', value='" + value + '\'', e, LOGGER);
          }
        } else {
          // Names unknown to the select are only warned about and do not stop the remaining
          // parameters.
          Logging.logWarning('\'' + paramName + "' is no valid identifier for query '" + getQueryUid() + '\'', LOGGER);
        }
      }

      //remove language specific order criteria
      final List<Order> orders = new ArrayList<Order>(select.getOrders());
      // Orders are copied before clearing so they can be re-added in their original sequence,
      // minus the language specific ones.
      select.clearOrdering();
      for (final Order order : orders) {
        final String orderAttribute = order.getAttribute();
        // Matches the placeholder in any case, so every spelling is dropped.
        if (orderAttribute.toLowerCase(Locale.ENGLISH).contains("%lang%")) {
          Logging.logInfo("ignoring language specific order criteria '" + orderAttribute + "' - not supported", LOGGER);
        } else {
          select.add(order);
        }
      }

      return select;
    }
    return null;
  }

}
