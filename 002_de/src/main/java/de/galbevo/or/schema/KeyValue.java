package de.galbevo.or.schema;

import de.galbevo.common.HideJavaDoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents the business keys (see <code>Entity</code>-class) of managed entities. It could be used for
 * direct lookups to one distinct instance of a given <code>EntityType</code> inside the operating <code>Session</code>.
 */
public class KeyValue implements Serializable {
   private static final long serialVersionUID = 0L;

   private int _hash;
   private final String _entityTypeName;
   private final List<Object> _values;


   public static KeyValue createKeyValue(final Schema schema, final Identifier identifier) {
      final String entityTypeName = identifier.getEntityTypeName();
      // A temporal identifier is keyed by its numeric id alone, so it forms a one-value key not
      // based on the key attributes of the schema.
      if (identifier instanceof TemporalIdentifier) {
         // The singleton list is immutable, so add() on a KeyValue created this way throws.
         return new KeyValue(entityTypeName, Collections.singletonList(Long.valueOf(((TemporalIdentifier) identifier).getId())));
      }
      // The values are taken in the order of the key attributes, looked up by column name, so
      // equal keys always produce the same value order.
      final List<SimpleAttribute<?>> attributes = schema.getEntityType(entityTypeName).getKey().getAttributes();
      final KeyValue result = new KeyValue(entityTypeName, attributes.size());
      for (final SimpleAttribute<?> attribute : attributes) {
         result.add(identifier.getValue(attribute.getColumn().getName()));
      }
      return result;
   }


   private KeyValue(final String entityTypeName, final int valueCount) {
      _entityTypeName = entityTypeName;
      // The list is growable, so add() works only for values built this way.
      _values = new ArrayList<Object>(valueCount);
   }

   private KeyValue(final String entityTypeName, final List<Object> keyValues) {
      _entityTypeName = entityTypeName;
      _values = keyValues;
   }

   /**
    * Creates a new <code>KeyValue</code> object.
    *
    * @param entityTypeName The <code>EntityType</code> name.
    * @param keyValues      Object varargs which represent the business key of the desired <code>Entity</code>.
    */
   public KeyValue(final String entityTypeName, final Object... keyValues) {
      _entityTypeName = entityTypeName;
      // The list is backed by the varargs array and has a fixed size, so add() throws
      // UnsupportedOperationException.
      _values = Arrays.asList(keyValues);
   }

   /**
    * Return the type of the entity or entity type this identifier belongs to.
    */
   public String getEntityTypeName() {
      return _entityTypeName;
   }

   /**
    * Adds the given key-object to the current keyvalue.
    *
    * @param keyValue The given key-object.
    */
   public void add(final Object keyValue) {
      // Changing the values after hashCode has been called leaves a stale cached hash.
      _values.add(keyValue);
   }

   /**
    * Returns a all values of the key.
    *
    * @return All values of the key.
    */
   public List<Object> getValues() {
      return Collections.unmodifiableList(_values);
   }

   /**
    * Returns the value of the <code>KeyValue</code> at the given position.
    *
    * @param index The index of the desired value within the current KeyValue.
    * @return The value at the specified position.
    */
   public Object getValue(final int index) {
      return _values.get(index);
   }

   /**
    * Return the count of key values.
    * This count should be equal to entity type count of identifier names.
    */
   public int size() {
      return _values.size();
   }

   @Override
   public boolean equals(final Object o) {
      // Only exact KeyValue instances compare equal; a subclass never equals a KeyValue.
      return o != null && (o == this || o.getClass() == KeyValue.class && equals((KeyValue) o));
   }

   private boolean equals(final KeyValue kv) {
      if (_values.size() == kv._values.size() && _entityTypeName.equals(kv._entityTypeName)) {
         for (int i = 0; i < _values.size(); i++) {
            if (!same(_values.get(i), kv._values.get(i))) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * The hash is computed once and cached; a hash that really equals 0 is recomputed on every
    * call.
    */
   @Override
   public int hashCode() {
      int h = _hash;
      if (h == 0) {
         // Starts from the type name so the same values of different entity types usually hash
         // differently.
         h = _entityTypeName.hashCode();
         for (final Object value : _values) {
            h = 31 * h + hash(value);
         }
         _hash = h;
      }
      return _hash;
   }

   @Override
   public String toString() {
      final StringBuilder buffer = new StringBuilder(128);
      buffer.append("Entity type: ");
      buffer.append(_entityTypeName);
      buffer.append(" (");
      final Iterator<Object> keyIter = _values.iterator();
      while (keyIter.hasNext()) {
         final Object keyValue = keyIter.next();
         buffer.append(keyValue);
         if (keyIter.hasNext()) {
            buffer.append(", ");
         }
      }
      buffer.append(')');
      return buffer.toString();
   }

   /**
    * Debugging method to get all contained values ordered inside a string, like {@code Product(1005)}.
    *
    * @return A string with all values, separated by slash.
    */
   @HideJavaDoc
   public String debugString() {
      final StringBuilder buffer = new StringBuilder(64);
      buffer.append(_entityTypeName);
      buffer.append("(");
      final Iterator<Object> keyIter = _values.iterator();
      while (keyIter.hasNext()) {
         final Object keyValue = keyIter.next();
         buffer.append(keyValue);
         if (keyIter.hasNext()) {
            buffer.append('/');
         }
      }
      buffer.append(')');
      return buffer.toString();
   }

   private int hash(final Object o) {
      if (o == null) {
         return 0;
      }
      if (o instanceof Number) {
         // Every number hashes like its long value (high and low halves XORed, as Long.hashCode
         // does), so equal numbers of different types land in the same bucket as equals requires:
         // Integer -1 and Long -1 both hash to 0.
         final long value = ((Number) o).longValue();
         return (int) (value ^ (value >>> 32));
      }
      return o.hashCode();
   }

   private boolean same(final Object a, final Object b) {
      //noinspection SimplifiableIfStatement
      if (a != null) {
         // Numbers are compared by longValue, so Integer 5 equals Long 5; fractional parts are
         // truncated, so 5.7 and 5 also count as equal.
         if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
         }
         return a.equals(b);
      }
      return b == null;
   }
}
