/*
 * Collects the rows of tables named with the "rel " prefix into one map per table. Each table's
 * map is keyed by the value of the entity type's single key attribute. Callers in this package
 * later take rows out by key or one at a time. The callbacks share state for the current table
 * (_releasedDatas, _keyAttribute) and for the current row (_data, _row). So they must run in this
 * order: startTable, then for each row startRow, startColumn/endColumn pairs and endRow, then
 * endTable.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the functionality to import released entities.
 */
@Deprecated
public class ReleaseDataImportHandler31 extends AbstractImportHandler
{
  private static final Class<?> LOGGER = ReleaseDataImportHandler31.class;

  /**
   * Prefix of the table name for all release entity types.
   */
  static final String RELEASE_TABLE_PREFIX = "rel ";

  /**
   * Released rows per table name, stored by endTable and drained by removeDatas/removeNext; each
   * inner map goes from key value to one row's attribute-name-to-value map.
   */
  private final Map<String,Map<Object, Map<String, Object>>> _nameToReleasedDatas = new HashMap<String,Map<Object, Map<String, Object>>>();

  private Map<Object, Map<String, Object>> _releasedDatas;
  private int _row;
  private Map<String, Object> _data;
  private String _keyAttribute;

  /**
   * Creates a new import handler.
   *
   * @param context the context to import into
   * @param schema the schema to import into
   * @param entityTypeToNames the names of entity type and columns used for / by import
   */
  public ReleaseDataImportHandler31(final IdContext context, final Schema schema,
    final Map<String, Map<String, String>> entityTypeToNames)
  {
    super(context, schema, entityTypeToNames);
  }

  @Override
  protected void reset()
  {
    super.reset();
    _releasedDatas = null;
    _data = null;
  }

  @Override
  protected String startTable(final String name, final int rows)
  {
    // Only non-empty "rel " tables with a known entity type are handled. For example, "rel
    // Products" with 5 rows resolves type "Products" and presizes the map to 10. Every other table
    // yields null.
    if (rows > 0 && name.startsWith(RELEASE_TABLE_PREFIX)) {
      final String entityTypeName = name.substring(RELEASE_TABLE_PREFIX.length());
      final EntityType entityType = getSchema().getEntityType(entityTypeName);
      if (entityType != null) {
        _releasedDatas = new HashMap<Object, Map<String, Object>>(rows * 2);
        final Key key = entityType.getKey();
        final List<SimpleAttribute<?>> attributes = key.getAttributes();
        // Rows can only be keyed by one value, so a composite key leaves _keyAttribute null (as
        // endTable left it), and endRow then logs and drops every row of that table.
        if (attributes.size() == 1) {
          _keyAttribute = attributes.get(0).getName();
        } else {
          Logging.logError("The key value of the entity type '" + name + "' has " + attributes.size() + " attribute(s),"
            + " therefore import of released datas is not supported", DataImportHandler.class);
        }
        return entityTypeName;
      }
    }
    return null;
  }

  @Override
  protected void endTable(final String name)
  {
    _nameToReleasedDatas.put(name, _releasedDatas);
    _releasedDatas = null;
    _keyAttribute = null;
  }

  @Override
  protected void startRow(final int row)
  {
    _row = row;
    _data = new HashMap<String, Object>();
  }

  @Override
  protected void endRow()
  {
    final Object keyValue;
    // A row whose key attribute is missing or has a null value is logged and not stored.
    if (_keyAttribute != null) {
      keyValue = _data.get(_keyAttribute);
    } else {
      keyValue = null;
    }
    if (keyValue != null) {
      // A duplicate key value replaces the earlier row of the same table.
      _releasedDatas.put(keyValue, _data);
    } else {
      Logging.logError("No key value for the row " + _row + " of the type " + getNameOfTableTag(), LOGGER);
    }
    _data = null;
  }

  @Override
  protected String startColumn(final String name)
  {
    return getNewAttributeName(getNameOfTableTag(), name);
  }

  @Override
  protected void endColumn(final String attributeName, final Object value)
  {
    _data.put(attributeName, value);
  }

  /**
   * Removing means each released row is handed out at most once; an unknown table name or key
   * gives null.
   */
  Map<String, Object> removeDatas(final String name, final Object key)
  {
    final Map<Object, Map<String, Object>> releaseDatas = _nameToReleasedDatas.get(name);
    if (releaseDatas != null) {
      return releaseDatas.remove(key);
    } else {
      return null;
    }
  }

  Map<String, Object> removeNext(final String name)
  {
    final Map<Object, Map<String, Object>> releaseDatas = _nameToReleasedDatas.get(name);
    if (releaseDatas != null && releaseDatas.size() > 0) {
      // Takes whichever key the HashMap iterator yields first, so the order in which rows come out
      // is unspecified.
      return releaseDatas.remove(releaseDatas.keySet().iterator().next());
    } else {
      return null;
    }
  }

}
