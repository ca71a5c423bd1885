package de.galbevo.or;

import de.galbevo.common.StringUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.TableDataListener;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Store the data of a single Table.<br>
 * <ul>
 * <li>Multiple rows can be added using {@link #newRow} and {@link #add} methods</li>
 * <li>When writing to a writer, the dump data have to be finalized using {@link #finish()}</li>
 * <li>Use {@link #clearData} along with the {@link DumpData#DumpData(String)} constructor to
 * to reuse a single DumpData object with row-value dumps</li>
 * </ul>
 * A DumpData containing a single table row can be created by :
 * <pre>
 *    DumpData dd = new DumpData("MyTableName");
 *    dd.add("MyColumn1", columnValue1);
 *    dd.add("MyColumn2", columnValue2);
 *    ...
 * </pre>
 * In order to create a DumpData for multiple table rows, call {@link #newRow()} before
 * the values of each row are added.
 */
public class DumpData implements Serializable {
   private static final long serialVersionUID = 0L;

   public static final String TABLE_TAG_NAME = "TABLE";
   public static final String TABLE_INFO_TAG_NAME = "TABLEINFO";
   public static final String ROW_TAG_NAME = "ROW";
   public static final String COLUMN_TAG_NAME = "COLUMN";
   public static final String NAME_ATTR = "name";
   public static final String ROWS_ATTR = "rows";
   public static final String INDEX_ATTR = "index";

   /**
    * @deprecated Use {@link #getCurrentDataTime} instead
    */
   @Deprecated
   private long _createdTime;

   private final String _entityTypeName;
   private String _tableName;
   private final Map<String, Integer> _attributeToIndex;
   private final List<List<Object>> _datas;

   /**
    * Writer mode is when _writer is set. Rows go straight to the writer, and _attributeToIndex and
    * _datas stay null. Otherwise rows are collected in memory. These two fields are not
    * serialized.
    */
   private transient Writer _writer;
   private transient List<Object> _row;
   private boolean _prefixWritten = false;
   private int _rowIndex = 0;
   /**
    * -1 means no row has been opened yet, so newRow() closes a previous ROW only from the second
    * call on.
    */
   private int _lastRowIndex = -1;

   /**
    * Holds the date of the dump.
    */
   private long _currentDataTime;

   public DumpData() {
      this(null);
   }

   public DumpData(String name) {
      _entityTypeName = name;
      // Only the in-memory constructor records this. The writer constructor leaves it 0.
      _createdTime = System.currentTimeMillis();
      _attributeToIndex = new TreeMap<String, Integer>();
      _datas = new ArrayList<List<Object>>();
      _currentDataTime = -1L;
   }

   public DumpData(Writer writer, String name) {
      _entityTypeName = name;
      _writer = writer;
      _attributeToIndex = null;
      _datas = null;
      _currentDataTime = -1L;
   }

   public void clearData() {
      if (_datas != null) {
         _datas.clear();
         _row = null;
      }
   }

   public int rowCount() {
      // This is -1 in writer mode. The real count is written later by finish() in TABLEINFO.
      return _datas != null ? _datas.size() : -1;
   }

   // Starts a new row: written directly in writer mode, otherwise collected in memory
   public void newRow() {
      if (_writer != null) {
         try {
            if (_lastRowIndex > -1) {
               _writer.write("</");
               _writer.write(ROW_TAG_NAME);
               _writer.write(">");
            }
            // The TABLE start tag is written with the first row, so a writer-mode dump without
            // rows writes nothing at all.
            if (!_prefixWritten) {
               writeTablePrefix(_writer);
            }
            _writer.write("<");
            _writer.write(ROW_TAG_NAME);
            _writer.write(" ");
            _writer.write(INDEX_ATTR);
            _writer.write("=\"");
            _writer.write(Integer.toString(_rowIndex));
            _writer.write("\">");
            // Rows are numbered from 0. After three newRow() calls _rowIndex is 3, which finish()
            // writes as the row count.
            _lastRowIndex = _rowIndex;
            _rowIndex++;
         }
         catch (IOException e) {
            throw new DataWriteException("error writing row data for '" + getEntityTypeName() + "', rowIndex=" + _rowIndex, e);
         }
      } else {
         createNewRow();
      }
   }

   private List<Object> createNewRow() {
      // The row is pre-filled with one null per known attribute, so add() can set any known index.
      // With 3 attributes the row is [null, null, null].
      _row = new ArrayList<Object>(_attributeToIndex.size());
      for (int i = 0; i < _attributeToIndex.size(); i++) {
         _row.add(null);
      }
      _datas.add(_row);
      return _row;
   }

   public List<Object> getRow() {
      return _row;
   }

   private void writeTablePrefix(Writer writer) throws IOException {
      // In writer mode this writes rows="-1" into the TABLE tag.
      final int rowCount = rowCount();
      writer.write("<");
      writer.write(TABLE_TAG_NAME);
      writer.write(" ");
      writer.write(NAME_ATTR);
      writer.write("=\"");
      String entityTypeName = getEntityTypeName();
      writer.write(XmlUtilities.normalizeAttribute(entityTypeName != null ? entityTypeName : ""));
      writer.write("\" ");
      writer.write(ROWS_ATTR);
      writer.write("=\"");
      writer.write(Integer.toString(rowCount));
      writer.write("\">");
      _prefixWritten = true;
   }

   /**
    * Only use this for backwards compatibility in consuming code.
    * Has no effect in writer mode.
    *
    * @param attribute attribute to remove for this DumpData
    */
   @Deprecated
   public void remove(String attribute) {
      // Does nothing in writer mode.
      if (_attributeToIndex != null && _datas != null) {
         int index = getIndexOf(attribute);
         if (index != -1) {
            _attributeToIndex.remove(attribute);
            // Entries are iterated from a copy while the map is updated. Removing b from a=0, b=1,
            // c=2 leaves a=0, c=1.
            Set<Map.Entry<String, Integer>> entries = new HashSet<Map.Entry<String, Integer>>(_attributeToIndex.entrySet());
            for (Map.Entry<String, Integer> entry : entries) {
               int i = entry.getValue();
               if (i > index) {
                  _attributeToIndex.put(entry.getKey(), i - 1);
               }
            }
            for (List<Object> row : _datas) {
               // Rows created before the attribute existed can be shorter and are left unchanged.
               if (row.size() > index) {
                  row.remove(index);
               }
            }
         }
      }
   }

   public void add(String attribute, Object value) {
      if (_writer != null) {
         // Null values are skipped entirely. An empty string value is written as a self-closing
         // COLUMN.
         if (value != null) {
            try {
               _writer.write("<");
               _writer.write(COLUMN_TAG_NAME);
               _writer.write(" ");
               _writer.write(NAME_ATTR);
               _writer.write("=\"");
               _writer.write(XmlUtilities.normalizeAttribute(attribute));
               _writer.write("\"");
               String text = OrUtil.valueToString(value);
               if (text.length() != 0) {
                  _writer.write(">");
                  XmlUtilities.normalizeText(text, _writer);
                  _writer.write("</");
                  _writer.write(COLUMN_TAG_NAME);
                  _writer.write(">");
               } else {
                  _writer.write("/>");
               }
            }
            catch (IOException e) {
               throw new DataWriteException("error writing attribute data for attribute '" + attribute + "', row=" + _rowIndex, e);
            }
         }
      } else {
         // Calling add() without a prior newRow() implicitly starts the first row.
         List<Object> row = _row == null ? createNewRow() : _row;
         Integer index = _attributeToIndex.get(attribute);
         // A new attribute gets the next free index and is appended to the current row only. That
         // row already holds every earlier index, so the position matches. Earlier rows stay
         // shorter.
         if (index == null) {
            _attributeToIndex.put(attribute, _attributeToIndex.size());
            row.add(value);
         } else {
            row.set(index, value);
         }
      }
   }

   public String getName() {
      // The entity type name takes precedence over the table name.
      if (_entityTypeName != null) {
         return _entityTypeName;
      }
      return _tableName;
   }

   public String getEntityTypeName() {
      return _entityTypeName;
   }

   public String getTableName() {
      return _tableName;
   }

   public void setTableName(String name) {
      _tableName = name;
   }

   public List<List<Object>> getDatas() {
      return _datas;
   }

   public List<String> getAttributes() {
      if (_attributeToIndex != null) {
         List<String> attributes = new ArrayList<String>(_attributeToIndex.size());
         // Pre-filled with nulls so names can be set by index. Indices run without gaps from 0 to
         // size - 1.
         for (int i = 0; i < _attributeToIndex.size(); i++) {
            attributes.add(null);
         }
         Set<Map.Entry<String, Integer>> entries = _attributeToIndex.entrySet();
         for (Map.Entry<String, Integer> entry : entries) {
            attributes.set(entry.getValue(), entry.getKey());
         }
         return attributes;
      }
      return Collections.emptyList();
   }

   /**
    * @deprecated Only use this for backwards compatibility in consuming code.
    *             Fails in writer mode.
    */
   @Deprecated
   public int getIndexOf(String attribute) {
      if (_attributeToIndex.containsKey(attribute)) {
         return _attributeToIndex.get(attribute);
      }
      return -1;
   }

   /**
    * Returns a view of the row.
    *
    * @param index index of the row
    * @return Row-view, or {@code null} in writer mode.
    */
   @Deprecated
   public List<Object> getRow(int index) {
      return _datas != null ? _datas.get(index) : null;
   }

   /**
    * Gets the createdtime of the dump
    *
    * @return long-based unix-timestamp
    * @deprecated Use {@link #getCurrentDataTime} instead
    */
   @Deprecated
   public long getCreatedTime() {
      return _createdTime;
   }

   /**
    * Gets the date of the dump
    *
    * @return the date of the dump
    */
   public long getCurrentDataTime() {
      return _currentDataTime;
   }

   /**
    * Sets the date of the dump.
    *
    * @param currentDataTime the date of the dump
    */
   public void setCurrentDataTime(long currentDataTime) {
      _currentDataTime = currentDataTime;
   }

   @Override
   public String toString() {
      StringBuilder buffer;
      if (_datas != null) {
         // Capacity estimate of 256 characters per row.
         buffer = new StringBuilder(256 * _datas.size());
      } else {
         buffer = new StringBuilder(256);
      }
      buffer.append(_entityTypeName);
      buffer.append('/');
      buffer.append(_tableName);
      buffer.append('\n');
      buffer.append("===============================\n");
      if (_attributeToIndex != null) {
         List<Object> names = new ArrayList<Object>(_attributeToIndex.size());
         for (int i = 0; i < _attributeToIndex.size(); i++) {
            names.add(null);
         }
         for (String name : _attributeToIndex.keySet()) {
            int index = _attributeToIndex.get(name);
            names.set(index, name);
         }
         buffer.append(StringUtil.toString(names));
      }
      buffer.append('\n');
      buffer.append("===============================\n");
      if (_datas != null) {
         for (List<Object> values : _datas) {
            buffer.append(StringUtil.toString(values));
            buffer.append('\n');
         }
      }
      return buffer.toString();
   }

   /**
    * Finishes the dump writing progress from the dump with rows added previously.
    * Please note, that the dump could get corrupted, if the previous writing
    * process was started using another technique than setting rows using {@link #newRow()}.
    */
   public void finish() {
      // This only acts after at least one newRow() in writer mode. It closes the last open ROW,
      // writes TABLEINFO with the number of rows, and closes TABLE. Call it once, after the last
      // row.
      if (!_prefixWritten) {
         return;
      }
      try {
         _writer.write("</");
         _writer.write(ROW_TAG_NAME);
         _writer.write(">");

         _writer.write("<");
         _writer.write(TABLE_INFO_TAG_NAME);
         _writer.write(" rows=\"");
         _writer.write(Integer.toString(_rowIndex));
         _writer.write("\"/>");
         _writer.write("</");
         _writer.write(TABLE_TAG_NAME);
         _writer.write(">");
      }
      catch (IOException e) {
         throw new DataWriteException("error writing table suffix", e);
      }
   }

   /**
    * Writes the DumpData as XML to the given writer.
    *
    * @param writer   write-destination
    * @param listener dumplistener for ui-displaying the dumping-progress
    * @throws IOException while writing XML
    */
   public void toXML(Writer writer, TableDataListener listener) throws IOException {
      // Uses the in-memory rows. In writer mode the data list is null and the method returns right
      // after the TABLE start tag.
      final int rowCount = rowCount();

      writeTablePrefix(writer);

      List<List<Object>> datas = getDatas();
      if (datas == null) {
         return;
      }

      List<String> names = getAttributes();

      for (int i = 0; i < rowCount; i++) {
         List<Object> row = datas.get(i);

         writer.write("<");
         writer.write(ROW_TAG_NAME);
         writer.write(" ");
         writer.write(INDEX_ATTR);
         writer.write("=\"");
         writer.write(Integer.toString(i));
         writer.write("\">");

         if (listener != null) {
            // The listener receives 1-based row numbers.
            listener.setCurrentRow(i + 1);
         }

         int columnCount = row.size();
         for (int j = 0; j < columnCount; j++) {
            Object value = row.get(j);
            // Null values produce no COLUMN element, so a missing column stands for null.
            if (value != null) {
               writer.write("<");
               writer.write(COLUMN_TAG_NAME);
               writer.write(" ");
               writer.write(NAME_ATTR);
               writer.write("=\"");
               // Attribute names are in index order, matching the value positions within each row.
               writer.write(XmlUtilities.normalizeAttribute(names.get(j)));
               writer.write("\"");

               String text = OrUtil.valueToString(value);

               if (text.length() != 0) {
                  writer.write(">");
                  XmlUtilities.normalizeText(text, writer);
                  writer.write("</");
                  writer.write(COLUMN_TAG_NAME);
                  writer.write(">");
               } else {
                  writer.write("/>");
               }
            }
         }
         writer.write("</");
         writer.write(ROW_TAG_NAME);
         writer.write(">");
      }
      writer.write("</");
      writer.write(TABLE_TAG_NAME);
      writer.write(">");
   }

   /**
    * Thrown if writing fails with an {@link IOException}.
    */
   public static class DataWriteException extends RuntimeException {
      private static final long serialVersionUID = 0L;

      public DataWriteException(String error, IOException writeError) {
         super(error, writeError);
      }
   }
}
