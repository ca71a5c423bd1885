/*
 * In-memory model of one database table: columns keyed by upper-cased name, foreign keys keyed by
 * their own name, an optional primary key, and the plain, symbolic, schema-qualified and aliased
 * names. Column lookups ignore case because every name is upper-cased with the English locale
 * before it is used as a key. getExtName joins the qualified name and alias and caches the result,
 * and setName, setAlias and setSchemaName each clear that cache. updatePrimaryKey rebuilds the key
 * from entity key attributes and flagged columns, and setCaseMode and attributeNameChanged rewrite
 * names in place.
 */
package de.galbevo.or.impl.schema;

import de.galbevo.or.CaseMode;
import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class TableImpl implements Table
{
  /**
   * Prefix for a foreign key's attribute name when it stands for the reverse direction of an
   * attribute; getForeignKeyToTable searches for it when an aggregate attribute has no opposed
   * attribute.
   */
  public static final String REVERSE_ATTRIBUTE_PREFIX = "<-";

  private static final long serialVersionUID = 0L;
  private static final String EMPTY = "";

  private final boolean _readonly;
  private String _name;
  private String _symbolicName;
  private String _alias;
  private String _qualifiedName;
  /**
   * Cached "name alias" string; being transient, it is null after deserialization and getExtName
   * rebuilds it on demand.
   */
  private transient String _nameAndAlias;
  private boolean _hidden;

  /**
   * Keys are upper-cased column names, so iteration (getColumns, toString) follows that sorted
   * order, not insertion order.
   */
  private final Map<String, Column> _nameToColumn;
  /**
   * Keys are the foreign key names with their case kept; getForeignKey adds the case-insensitive
   * fallback.
   */
  private final Map<String, ForeignKey> _nameToForeignKey;

  private PrimaryKeyImpl _primaryKey;
  private boolean _relation;
  /** Gid of the table, kept across renamings; null if none was set. */
  private UUID _uuid;

  /**
   * Creates an unnamed table of type "editable".
   */
  public TableImpl()
  {
    this(EMPTY, false);
  }

  public TableImpl(String name)
  {
    this(name, false);
  }

  public TableImpl(String name, boolean readonly)
  {
    _name = name;
    _readonly = readonly;
    _nameToColumn = new TreeMap<String, Column>();
    _nameToForeignKey = new TreeMap<String, ForeignKey>();
  }

  public void setRelation(boolean flag)
  {
    _relation = flag;
  }

  public UUID getUuid()
  {
    return _uuid;
  }

  public void setUuid(final UUID uuid)
  {
    _uuid = uuid;
  }

  public Column getColumn(String columnName) throws SchemaException
  {
    // Locale.ENGLISH keeps upper-casing independent of the default locale, so "name" always maps
    // to key "NAME".
    final Column column = _nameToColumn.get(columnName.toUpperCase(Locale.ENGLISH));

    if(column == null)
    {
      throw new SchemaException("The table " + _name + " doesn't have the column " + columnName);
    }
    return column;
  }

  public List<Column> getColumns()
  {
    // A copy sorted by upper-cased name, so callers changing the list do not touch the table.
    return new ArrayList<Column>(_nameToColumn.values());
  }

  public boolean contains(String columnName)
  {
    return _nameToColumn.containsKey(columnName.toUpperCase(Locale.ENGLISH));
  }

  /**
   * Duplicates are rejected ignoring case: adding "Id" after "ID" throws; a column added after
   * setAlias takes the current alias, which needs a ColumnImpl.
   */
  public void add(Column column) throws SchemaException
  {
    final String name = column.getName();
    final String upperCaseName = name.toUpperCase(Locale.ENGLISH);
    if(_nameToColumn.containsKey(upperCaseName))
    {
      throw new SchemaException("The column '" + name + "' is already defined for the table '" + getName() + '\'');
    }
    if(_alias != null)
    {
      ((ColumnImpl) column).setTableAlias(_alias);
    }
    _nameToColumn.put(upperCaseName, column);
  }

  public void removeColumn(String name)
  {
    _nameToColumn.remove(name.toUpperCase(Locale.ENGLISH));
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    // Resetting the qualified name drops any schema prefix, so setSchemaName has to be called
    // again after a rename.
    _name = name;
    _qualifiedName = name;
    _nameAndAlias = null;
  }

  public String getSymbolicName()
  {
    if(_symbolicName != null)
    {
      return _symbolicName;
    }
    // Falls back to the table name when no symbolic name was set.
    return _name;
  }

  public void setSymbolicName(String value)
  {
    _symbolicName = value;
  }

  /**
   * Prefers the qualified name: with qualified name "S.T" and alias "a" the result is "S.T a";
   * without an alias it is just "S.T".
   */
  public String getExtName()
  {
    final String name;
    if(_qualifiedName != null)
    {
      name = _qualifiedName;
    }
    else
    {
      name = _name;
    }
    if(_alias == null)
    {
      return name;
    }
    if(_nameAndAlias == null)
    {
      _nameAndAlias = name + ' ' + _alias;
    }
    return _nameAndAlias;
  }

  /**
   * Does not cache, and always adds a space: alias "a" and prefix "x_" give "S.T x_a", and with no
   * alias the result ends in the bare prefix.
   */
  public String getExtName(String prefix)
  {
    final String name;
    if(_qualifiedName != null)
    {
      name = _qualifiedName;
    }
    else
    {
      name = _name;
    }
    assert(_alias != null);
    if(_alias != null)
    {
      return name + ' ' + prefix + _alias;
    }
    return name + ' ' + prefix;
  }

  public void setAlias(String alias)
  {
    _alias = alias;
    _nameAndAlias = null;
    // Pushes the alias to every existing column so they match columns added later through
    // add(Column).
    for(Column column : _nameToColumn.values())
    {
      ((ColumnImpl) column).setTableAlias(alias);
    }
  }

  public String getAlias()
  {
    return _alias;
  }

  /**
   * A null or empty schema name makes the qualified name equal the plain name. The cached ext name
   * is reset in both branches.
   */
  public void setSchemaName(String name)
  {
    // Uses the current _name: schema "S" and name "T" give "S.T".
    if(name != null && !name.isEmpty())
    {
      _qualifiedName = name + '.' + _name;
    }
    else
    {
      _qualifiedName = _name;
    }
    _nameAndAlias = null;
  }

  public String getQualifiedName()
  {
    return _qualifiedName;
  }

  public boolean isHidden()
  {
    return _hidden;
  }

  public void setHidden(boolean hidden)
  {
    _hidden = hidden;
  }

  public ForeignKey getForeignKey(String name)
  {
    final ForeignKey result = _nameToForeignKey.get(name);

    // Exact key first; on a miss a case-insensitive scan, so "fk_a" finds a key stored as "FK_A";
    // null when neither matches.
    return result == null ? getForeignKeyByIteration(name) : result;
  }

  private ForeignKey getForeignKeyByIteration(String name)
  {
    for(ForeignKey foreignKey : _nameToForeignKey.values())
    {
      if(name.equalsIgnoreCase(foreignKey.getName()))
      {
        return foreignKey;
      }
    }
    return null;
  }

  public boolean contains(ForeignKey foreignKey)
  {
    // Matches by name ignoring case, via getForeignKey.
    return getForeignKey(foreignKey.getName()) != null;
  }

  public void add(ForeignKey foreignKey) throws SchemaException
  {
    if(contains(foreignKey))
    {
      throw new SchemaException("The foreign key " + foreignKey.getName() + " is already defined in the table " + _name);
    }
    // In a relation table, when a second foreign key arrives and the first has no attribute name,
    // the first gets "<-" plus the new key's attribute name, e.g. "orders" gives "<-orders".
    if(isRelationTable() && _nameToForeignKey.size() == 1)
    {
      ForeignKeyImpl fk1 = (ForeignKeyImpl) _nameToForeignKey.values().iterator().next();
      if(fk1.getAttributeName() == null)
      {
        fk1.setAttributeName("<-" + foreignKey.getAttributeName());
      }
    }
    _nameToForeignKey.put(foreignKey.getName(), foreignKey);
  }

  public PrimaryKey getPrimaryKey()
  {
    return _primaryKey;
  }

  /**
   * Ensures that the primary key contains all columns which have been marked as key.
   */
  public void updatePrimaryKey(String name, EntityType entityType) throws SchemaException
  {
    final List<Column> keyColumns = new ArrayList<Column>(4);

    /* first: the columns of the entity type's key attributes */
    if(entityType != null && entityType.getKey() != null)
    {
      final List<SimpleAttribute<?>> keyAttributes = entityType.getKey().getAttributes();

      for(SimpleAttribute<?> attribute : keyAttributes)
      {
        if(attribute.getColumn() != null)
          keyColumns.add(attribute.getColumn());
      }
    }

    // Flagged columns follow the entity key attribute columns, skipping any already listed, so the
    // key order is attribute order first, then upper-cased name order.
    for(Column column : getColumns())
    {
      if(column.isKey() && !keyColumns.contains(column))
      {
        keyColumns.add(column);
      }
    }
    // With no key columns an existing primary key is kept, not cleared.
    if(keyColumns.isEmpty())
    {
      return;
    }
    // Replaced only when there is no key yet or isDefinedBy reports a different column set.
    if(_primaryKey == null || !_primaryKey.isDefinedBy(keyColumns))
    {
      final PrimaryKeyImpl primaryKey;
      // An existing key keeps its name and auto-increment flag; the name argument is used only
      // when no key existed, otherwise IdentifierUtil derives one from the table name.
      if(_primaryKey != null)
      {
        primaryKey = new PrimaryKeyImpl(_primaryKey.getName(), keyColumns);
        primaryKey.setAutoIncrement(_primaryKey.isAutoIncrement());
      }
      else if(name != null)
      {
        primaryKey = new PrimaryKeyImpl(name, keyColumns);
      }
      else
      {
        primaryKey = new PrimaryKeyImpl(IdentifierUtil.createPrimaryKeyName(getName()), keyColumns);
      }

      _primaryKey = primaryKey;
    }
  }

  public Collection<ForeignKey> getForeignKeys()
  {
    // A view of the map values, not a copy, so later additions show through.
    return _nameToForeignKey.values();
  }

  public boolean isRelationTable()
  {
    return _relation;
  }

  public boolean isReadOnly()
  {
    return _readonly;
  }

  /**
   * With opposed, it seeks a key whose parent is the target type's table and whose attribute name
   * is the attribute's name. Otherwise the parent is the owner's table and the name is the opposed
   * attribute's name, or "<-items" for an attribute "items" with none. It throws if no key
   * matches.
   */
  public ForeignKey getForeignKeyToTable(AggregateAttribute attribute, boolean opposed) throws SchemaException
  {
    final Table tbl;
    final String name;
    if(opposed)
    {
      tbl = attribute.getTargetType().getTable();
      name = attribute.getName();
    }
    else
    {
      tbl = attribute.getOwner().getTable();

      final AbstractComposedAttribute<?> opposedAttribute = attribute.getOpposedAttribute();
      if(opposedAttribute != null)
      {
        name = opposedAttribute.getName();
      }
      else
      {
        name = REVERSE_ATTRIBUTE_PREFIX + attribute.getName();
      }
    }

    for(ForeignKey foreignKey : _nameToForeignKey.values())
    {
      if(tbl.equals(foreignKey.getParentTable()) && name.equals(foreignKey.getAttributeName()))
      {
        return foreignKey;
      }
    }
    throw new SchemaException("No foreign key is defined from the table " + getName() + " to the table " + tbl.getName());
  }

  public boolean equals(Object o)
  {
    // Equality and hash code both depend only on the concrete class and the case-sensitive name,
    // so renaming a table changes its hash code.
    return o != null && o.getClass().equals(getClass()) && _name.equals(((Table) o).getName());
  }

  public int hashCode()
  {
    return _name.hashCode();
  }

  public String toString()
  {
    final StringBuffer buffer = new StringBuffer(512);

    toString(buffer);
    return buffer.toString();
  }

  protected void toString(StringBuffer buffer)
  {
    // Object.toString supplies the class name and identity hash before the table details.
    buffer.append(super.toString());
    buffer.append(", name: ").append(getName()).append(", hidden: ").append(_hidden).append('\n');
    if(_primaryKey != null)
    {
      buffer.append(_primaryKey.toString());
      buffer.append('\n');
    }
    for(Column column : _nameToColumn.values())
    {
      buffer.append(column);
      buffer.append('\n');
    }
    buffer.append('\n');
    for(ForeignKey foreignKey : _nameToForeignKey.values())
    {
      buffer.append(foreignKey.toString());
      buffer.append('\n');
    }
  }

  ///// Package visible

  void setCaseMode(CaseMode caseMode)
  {
    // Columns are renamed in place, but their map keys stay the upper-cased old names.
    final Collection<Column> columns = getColumns();

    for(Column column : columns)
    {
      final String oldName = column.getName();
      final String newName = caseMode.convertCase(oldName);
      if(!oldName.equals(newName))
      {
        column.setName(newName);
      }
    }

    if(_primaryKey != null)
    {
      final String oldName = _primaryKey.getDBName();
      final String newName = caseMode.convertCase(oldName);
      if(!oldName.equals(newName))
      {
        _primaryKey.setDBName(newName);
      }
    }
    // Iterates a copy because the loop removes and re-inserts map entries, which would break
    // iteration over the live values view.
    Collection<ForeignKey> foreignKeys = new ArrayList<ForeignKey>(getForeignKeys());
    for(ForeignKey foreignKey : foreignKeys)
    {
      final String oldName = foreignKey.getDBName();
      final String newName = caseMode.convertCase(oldName);
      if(!oldName.equals(newName))
      {
        // Removed before the rename and put back after it, so the map key follows whatever getName
        // returns once the DB name has changed.
        _nameToForeignKey.remove(foreignKey.getName());
        foreignKey.setDBName(newName);
        _nameToForeignKey.put(foreignKey.getName(), foreignKey);
      }
    }
  }

  void attributeNameChanged(String oldName, String newName)
  {
    // Matching is exact and case-sensitive; every foreign key with the old attribute name is
    // updated.
    for(ForeignKey foreignKey : _nameToForeignKey.values())
    {
      if(oldName.equals(foreignKey.getAttributeName()))
      {
        foreignKey.setAttributeName(newName);
      }
    }
  }
}
