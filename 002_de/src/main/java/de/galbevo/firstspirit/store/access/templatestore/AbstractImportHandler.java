/*
 * Reads a SAX stream of DATA, TABLE, ROW and COLUMN elements and feeds it, step by step, to the
 * subclass callbacks startTable, startRow, startColumn, endColumn, endRow and endTable. Only
 * elements nested inside DATA are handled. A table for which startTable returns null is skipped
 * along with its rows and columns. Each column's text is converted to a typed value using the
 * entity type or table in the schema. Numeric values of user columns are remapped through the
 * IdContext when one is given. Registered listeners receive the current table, the total row count
 * and the current row.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.or.ValueViolationException;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractImportHandler extends DefaultHandler {

	public static final String DATA_TAG_NAME = "DATA";

	private final IdContext _context;
	private final Schema _erSchema;
	/**
	 * Optional map from entity type to a map of old attribute name to new attribute name, read by
	 * getNewAttributeName. When it is null, names are returned unchanged.
	 */
	private final Map<String, Map<String, String>> _entityTypeToNames;

	/**
	 * Collects the character data of the element being read. Every startElement clears it.
	 */
	private String _value;
	private boolean _import;
	/**
	 * The table name returned by startTable. Null means the current table is being skipped, so ROW
	 * and COLUMN elements inside it are ignored.
	 */
	private String _name;
	private String _attributeName;
	/**
	 * Current row number. Each TABLE start resets it to 0.
	 */
	private int _row;

	/**
	 * Used as a weak set: the values are always null, and a listener that nothing else references
	 * can be dropped without a call to removeImportListener.
	 */
	private final WeakHashMap<TableDataListener, Object> _listeners;

	public void addImportListener(final TableDataListener listener) {
		if (listener != null) {
			_listeners.put(listener, null);
		}
	}

	public void removeImportListener(final TableDataListener listener) {
		if (listener != null) {
			_listeners.remove(listener);
		}
	}

	@Override
	public void characters(final char ch[], final int start, final int length) throws SAXException {
		// SAX may split the text of one element into several chunks, so the chunks are joined. A
		// null or empty value is replaced rather than appended to, which gives the same text.
		if (_value != null && !_value.isEmpty()) {
			_value += new String(ch, start, length);
		} else {
			_value = new String(ch, start, length);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		reset();
	}

	@Override
	public void endDocument() throws SAXException {
		reset();
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		_value = null;

		if (qName.equals(DATA_TAG_NAME)) {
			_import = true;
		} else if (_import) {

			if (qName.equals("TABLE")) {
				final String name = attributes.getValue("name");
				// The rows attribute must be present and numeric, or parseInt throws
				// NumberFormatException.
				final int rows = Integer.parseInt(attributes.getValue("rows"));
				_name = startTable(name, rows);
				if (_name != null) {
					// Listeners get the tag's name attribute rather than the name returned by
					// startTable.
					updateListeners(name, rows);
				}
				_row = 0;
			} else if (qName.equals("ROW") && _name != null) {
				final String index = attributes.getValue("index");
				// An explicit index wins; otherwise the row number counts on. For example,
				// unindexed rows after a TABLE get 1, 2, 3, and an unindexed row after index="5"
				// gets 6.
				if (index != null) {
					_row = Integer.parseInt(index);
				} else {
					_row++;
				}
				startRow(_row);
				setCurrentRow(_row);
			} else if (qName.equals("COLUMN") && _name != null) {
				final String name = attributes.getValue("name");
				_attributeName = startColumn(name);
				// Starting from "" means an empty COLUMN element ends with "" rather than null.
				_value = "";
			}

		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		if (qName.equals(DATA_TAG_NAME)) {
			_import = false;
		} else if (_import) {
			if (qName.equals("TABLE") && _name != null) {
				endTable(_name);
				_name = null;
			} else if (qName.equals("ROW") && _name != null) {
				endRow();
			} else if (qName.equals("COLUMN") && _name != null) {
				try {
					Object value;
					// Conversion order: for an entity type, a SimpleAttribute goes through
					// stringToValue and then converts to the attribute's type. Otherwise a column
					// of the entity's table converts by its type code. Anything else stays the raw
					// string. Names without an entity type are looked up as plain (sub)tables in
					// the same way.
					final EntityType entityType = getSchema().getEntityType(_name);
					if (entityType != null) {
						final Attribute<?> attribute = entityType.getAttribute(_attributeName);
						if (attribute instanceof SimpleAttribute) {
							value = OrUtil.stringToValue((SimpleAttribute) attribute, _value);
							final Class<?> clazz = attribute.getType();
							value = Conversion.convert(value, clazz, _name, _attributeName);
						} else {
							final Table table = entityType.getTable();
							if (table.contains(_attributeName)) {
								final Column column = table.getColumn(_attributeName);
								value = Conversion.convert(_value, Conversion.mapTypeCodeToJavaClass(column.getTypeCode()), _name, _attributeName);
							} else {
								value = _value;
							}
						}
					} else {
						// subtable tag
						final Table table = getSchema().getTable(_name);
						if (table != null && table.contains(_attributeName)) {
							final Column column = table.getColumn(_attributeName);
							value = Conversion.convert(_value, Conversion.mapTypeCodeToJavaClass(column.getTypeCode()), _name, _attributeName);
						} else {
							value = _value;
						}
					}
					// Applies only when a context was given, the column is "edited by", "released
					// by" or "changed by", and the converted value is numeric. The old id is then
					// replaced by the context's new id.
					if (_context != null && isUserAttribute(_attributeName) && value instanceof Number) {
						value = _context.getNewId(((Number) value).longValue());
					}
					endColumn(_attributeName, value);
				} catch (ValueViolationException e) {
					final String message = "Unable to set value for column '" + _name + '.' + _attributeName + "' to '"
							+ _value + "': " + e.getMessage();
					Logging.logError(message, e, getClass());
					throw new IllegalAccessError(message);
				}

				// Cleared so that text outside the next COLUMN does not carry over.
				_attributeName = null;
				_value = null;
			}
		}
	}

	AbstractImportHandler(final IdContext context, final Schema schema) {
		this(context, schema, null);
	}

	AbstractImportHandler(final IdContext context, final Schema schema,
			final Map<String, Map<String, String>> entityTypeToNames) {
		_context = context;
		_erSchema = schema;
		_entityTypeToNames = entityTypeToNames;
		_listeners = new WeakHashMap<>();
	}

	/**
	 * Returns the name under which the table is imported, or null to skip the table.
	 */
	protected abstract String startTable(String name, int rowCount);

	protected abstract void endTable(String name);

	protected abstract void startRow(int index);

	protected abstract void endRow();

	protected abstract String startColumn(String name);

	protected abstract void endColumn(String name, Object value);

	IdContext getImportContext() {
		return _context;
	}

	/**
	 * _row is left alone here because every TABLE start resets it.
	 */
	protected void reset() {
		_value = null;
		_import = false;
		_name = null;
		_attributeName = null;
	}

	Schema getSchema() {
		return _erSchema;
	}

	String getNameOfTableTag() {
		return _name;
	}

	private boolean isUserAttribute(final String name) {
      return "edited by".equals(name)
		   || "released by".equals(name)
		   || "changed by".equals(name);
   }

	private void setCurrentRow(final int index) {
		final Set<TableDataListener> listeners = _listeners.keySet();
		for (final TableDataListener listener : listeners) {
			listener.setCurrentRow(index);
		}
	}

	private void updateListeners(final String name, final int rowCount) {
		final Set<TableDataListener> listeners = _listeners.keySet();
      for (final TableDataListener listener : listeners) {
         // A row count of zero or less leaves each listener's total unchanged, but the current
         // table is still set.
         if (rowCount > 0) {
            listener.setTotalRows(rowCount);
         }

         listener.setCurrentTable(name);
      }
	}

	/**
	 * Returns the mapped name. Falls back to old when there is no map, no entry for the entity
	 * type or no entry for old.
	 */
	String getNewAttributeName(final String entityType, final String old) {
		if (_entityTypeToNames != null) {
			final Map<String, String> oldToNew = _entityTypeToNames.get(entityType);
			if (oldToNew != null) {
				final String newOne = oldToNew.get(old);
				if (newOne != null) {
					return newOne;
				}
			}
		}
		return old;
	}
}
