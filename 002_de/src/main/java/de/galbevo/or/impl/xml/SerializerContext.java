/*
 * Carries mutable bookkeeping that serializers pass along while a schema is read or written. It
 * tracks tables already handled, aggregate attributes waiting on relation tables, and the primary
 * key columns each relation table references. It also records the first primary key column per
 * table and attribute renames per element. An optional database name overrides the one found in
 * the XML when SchemaSerializer.read builds the schema.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerializerContext {

	/**
	 * Held in a list, so isProcessed is a linear search by Table.equals, and adding a table twice
	 * stores it twice.
	 */
	private final List<Table> _processedTables = new ArrayList<Table>();

	/**
	 * Entries are taken out by removeAttribute, so each registered attribute is handed out at most
	 * once; an absent table yields null.
	 */
	private final Map<Table, AggregateAttribute> _relationTableToAttribute = new HashMap<Table, AggregateAttribute>();

	/**
	 * Keyed by the real table name; presence alone marks a relation table, even while its list is
	 * still empty.
	 */
	private final Map<String, List<String>> _relationTableToRefPKeys = new HashMap<String, List<String>>();

	private final Map<String, String> _nameToRelationTableName = new HashMap<String, String>();

  private final Map<String, String> _tableToPKColumn = new HashMap<String, String>();

	private final Map<String, Map<String, String>> _mappedAttributes = new HashMap<String, Map<String, String>>();

	/**
	 * Null means no override: SchemaSerializer.read then uses the XML dbName, or the schema name
	 * if that is empty.
	 */
	private final String _dbName;

	public SerializerContext() {
		_dbName = null;
	}

	public SerializerContext(final String dbName) {
		_dbName = dbName;
	}

	String getDBName() {
		return _dbName;
	}

	void add(final Table table) {
		_processedTables.add(table);
	}

	boolean isProcessed(final Table table) {
		return _processedTables.contains(table);
	}

	AggregateAttribute removeAttribute(final Table table) {
		return _relationTableToAttribute.remove(table);
	}

	void add(final Table table, final AggregateAttribute attribute) {
		_relationTableToAttribute.put(table, attribute);
	}

  /**
   * The first registration wins, so addPKColumn("T","A") followed by addPKColumn("T","B") keeps
   * "A".
   */
  void addPKColumn(final String tableName, final String pkColumnName) {
    if(!_tableToPKColumn.containsKey(tableName)) {
      _tableToPKColumn.put(tableName, pkColumnName);
    }
  }

  String getPKColumn(final String tableName) {
    return _tableToPKColumn.get(tableName);
  }

	/**
	 * Runs only once per tableName, so a later call with a different symName for a known table
	 * records no alias. The alias is stored only when symName differs from the table name.
	 */
	void addRelationTable(final String symName, final String tableName) {
		if(!_relationTableToRefPKeys.containsKey(tableName)) {
			if(!symName.equals(tableName)) {
				_nameToRelationTableName.put(symName, tableName);
			}
			// a relationtable normally has PK-columns of exactly 2 different tables
			_relationTableToRefPKeys.put(tableName, new ArrayList<String>(2));
		}
	}

	boolean containsRelationTable(final String tableName) {
    return _relationTableToRefPKeys.containsKey(tableName);
  }

	/**
	 * Ignored for tables not registered by addRelationTable; duplicate column names are skipped so
	 * the list stays distinct.
	 */
	void addReferencedPK(final String relationTableName, final String tablePKColName) {
		if(_relationTableToRefPKeys.containsKey(relationTableName)) {
			final List<String> nnForeignKeyNames = _relationTableToRefPKeys.get(relationTableName);
			if(!nnForeignKeyNames.contains(tablePKColName)) {
				nnForeignKeyNames.add(tablePKColName);
			}
		}
	}

	List<String> getReferencedPKs(final String relationTableName) {
		return _relationTableToRefPKeys.get(relationTableName);
	}

	/**
	 * The per-element rename map is created lazily; mapping the same oldName again overwrites the
	 * earlier target.
	 */
	public void addMapping(final String elName, final String oldName, final String newName) {
		Map<String, String> renames = _mappedAttributes.get(elName);
		if(renames == null) {
			renames = new HashMap<String, String>();
			_mappedAttributes.put(elName, renames);
		}
		renames.put(oldName, newName);
	}

	/**
	 * Falls back to old when nothing is mapped: after addMapping("E","a","b"), "a" yields "b" but
	 * "c" yields "c".
	 */
	public String getNewAttributeName(final String elName, final String old) {
		final Map<String, String> renames = _mappedAttributes.get(elName);
		if(renames != null) {
			final String newOne = renames.get(old);
			if(newOne != null) {
				return newOne;
			}
		}
		return old;
	}

	/**
	 * Returns the live internal map rather than a copy, so changes show through in both
	 * directions.
	 */
	public Map<String, Map<String, String>> getMappedAttributes() {
		return _mappedAttributes;
	}

	public Map<String, String> getMappedRelationTables() {
		return _nameToRelationTableName;
	}

}
