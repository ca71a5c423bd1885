/*
 * Models entity identifiers in two shapes: a generic one holding a table's primary-key column
 * names and values, and temporal ones holding an id, valid-from, valid-to and release-to quadruple
 * with upper- or lower-case column names. The static factories choose the shape: a temporal schema
 * plus a name that resolves to an entity type gives a temporal identifier whose name case follows
 * the schema's CaseMode, and anything else gives a generic identifier. writeIds and readIds stream
 * a list of identifiers of one kind as entity type name, kind byte and a per-kind payload. The
 * list size is not written, so the reader must get it from the caller.
 */
package de.galbevo.or.impl;

import de.galbevo.or.CaseMode;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;
import de.galbevo.or.schema.TemporalIdentifier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Represents the unique identifier of an entity.<br/>
 * The identifier is composed by one or more values.
 */
public abstract class IdentifierImpl implements Identifier
{
  private static final long serialVersionUID = 0L;

  /** The name of the {@link de.galbevo.or.schema.EntityType} to which the identifier belongs. */
  final String _entityTypeName;

  /**
   * Creates an identifier from the values of a dto.
   * @param schema the schema
   * @param column the name of the entity type or table
   * @param dto the dto holding the key values, may be null
   */
  public static IdentifierImpl createIdentifier(final Schema schema, final String column, final EntityDTO dto)
  {
    // The name is tried as an entity type first; a null result means it is treated as a table name
    // in the generic branch.
    final EntityType type = schema.getEntityType(column);
    // A temporal schema still yields a generic identifier when the name does not resolve to an
    // entity type.
    if (schema.isTemporal() && type != null) {
      // LOWER_CASE and LOWER_CASE_IGNORED_FOR_COMPARE give lower-case key column names, UPPER_CASE
      // and MIXED_CASE upper-case ones, and any other mode throws.
      switch (schema.getCaseMode()) {
        case LOWER_CASE:
        case LOWER_CASE_IGNORED_FOR_COMPARE:
          return new TemporalIdentifierLC(column, dto);
        case UPPER_CASE:
        case MIXED_CASE:
          return new TemporalIdentifierUC(column, dto);
        default:
          throw new IllegalStateException(String.valueOf(schema.getCaseMode()));
      }
    }
    else {
      Table table;
      if (type != null) {
        table = type.getTable();
      }
      else {
        table = schema.getTable(column);
      }
      // A null dto still produces an identifier, with a null value for each key column.
      return new GenericIdentifier(table, column, dto);
    }
  }

  /**
   * Creates an identifier from a map of key values.
   * @param schema Schema
   * @param entityType String
   * @param fields Map<String,Object>
   */
  public static IdentifierImpl createIdentifier(final Schema schema, final String entityType, final Map<String, Object> fields)
  {
    // The same selection as the DTO factory, with the key values taken from the map.
    final EntityType type = schema.getEntityType(entityType);
    if (schema.isTemporal() && type != null) {
      switch (schema.getCaseMode()) {
        case LOWER_CASE:
        case LOWER_CASE_IGNORED_FOR_COMPARE:
          return new TemporalIdentifierLC(entityType, fields);
        case UPPER_CASE:
        case MIXED_CASE:
          return new TemporalIdentifierUC(entityType, fields);
        default:
          throw new IllegalStateException(String.valueOf(schema.getCaseMode()));
      }
    }
    else {
      Table table;
      if (type == null) {
        table = schema.getTable(entityType);
      }
      else {
        table = type.getTable();
      }
      return new GenericIdentifier(table, entityType, fields);
    }
  }

  /**
   * Method createTemporalIdentifier.
   * @param schema Schema
   * @param entityType String
   * @param id long
   * @param validFrom long
   * @param validTo long
   * @param releaseTo long
   * @return TemporalIdentifierImpl
   */
  static TemporalIdentifierImpl createTemporalIdentifier(final Schema schema, final String entityType,
                                                         final long id, final long validFrom, final long validTo, final long releaseTo)
  {
    // Delegates to the CaseMode overload, so the global id stays null here.
    return createTemporalIdentifier(schema.getCaseMode(), entityType, id, validFrom, validTo, releaseTo);
  }

  /**
   * Method createTemporalIdentifier, with the global id (may be null) of the entity.
   */
  static TemporalIdentifierImpl createTemporalIdentifier(final Schema schema, final String entityType, final long id,
                                                         final UUID gid, final long validFrom, final long validTo, final long releaseTo)
  {
    final TemporalIdentifierImpl result = createTemporalIdentifier(schema.getCaseMode(), entityType, id, validFrom, validTo, releaseTo);
    // The global id takes no part in equals or hashCode, so setting it after construction does not
    // change how the identifier compares or hashes.
    result.setGid(gid);
    return result;
  }

  /**
   * Method createTemporalIdentifier.
   * @param schema CaseMode
   * @param entityType String
   * @param id long
   * @param validFrom long
   * @param validTo long
   * @param releaseTo long
   * @return TemporalIdentifierImpl
   */
  static TemporalIdentifierImpl createTemporalIdentifier(final CaseMode schema, final String entityType,
                                                         final long id, final long validFrom, final long validTo, final long releaseTo)
  {
    // The parameter named schema is a CaseMode, mapped to the lower- or upper-case class exactly
    // as in the factories.
    switch (schema) {
      case LOWER_CASE:
      case LOWER_CASE_IGNORED_FOR_COMPARE:
        return new TemporalIdentifierLC(entityType, id, validFrom, validTo, releaseTo);
      case UPPER_CASE:
      case MIXED_CASE:
        return new TemporalIdentifierUC(entityType, id, validFrom, validTo, releaseTo);
      default:
        throw new IllegalStateException(String.valueOf(schema));
    }
  }

  /**
   * Creates an identifier
   *
   * @param entityTypeName the name of the {@link de.galbevo.or.schema.EntityType}
   */
  IdentifierImpl(final String entityTypeName) {
    _entityTypeName = entityTypeName;
  }

  /**
   * Gets the name of the {@link de.galbevo.or.schema.EntityType} which denotes which entity values are
   * expected as key.
   *
   * @return The name of the entity type to which the identifier belongs
   */
  public String getEntityTypeName() {
    return _entityTypeName;
  }
  
  /**
   *
   * @param stream ObjectOutputStream
   * @param ids List<IdentifierImpl>
   * @throws IOException
   */
  public static void writeIds(final java.io.ObjectOutputStream stream,
                              final List<IdentifierImpl> ids) throws IOException
  {
    // An empty list writes nothing at all, not even the entity type name; readIds mirrors this by
    // reading nothing when size is 0.
    if (ids.size() == 0) {
      return;
    }
    
    // Only the first element supplies the entity type name and the kind byte. The per-kind writers
    // cast every element, so a list that mixes kinds fails with a ClassCastException.
    final IdentifierImpl identifier = ids.get(0);
    stream.writeUTF(identifier.getEntityTypeName());
    
    final int identifiertype;
    // Kind byte 0 is generic, 1 lower-case temporal and 2 upper-case temporal. readIds maps 1 and
    // 2 to LOWER_CASE and UPPER_CASE, which createTemporalIdentifier turns back into the same
    // classes.
    if (identifier instanceof GenericIdentifier) {
      identifiertype = 0;
    }
    else if (identifier instanceof TemporalIdentifierLC) {
      identifiertype = 1;
    }
    else if (identifier instanceof TemporalIdentifierUC) {
      identifiertype = 2;
    }
    else {
      throw new IllegalArgumentException(identifier.getClass().getName());
    }
    stream.writeByte(identifiertype);
    
    switch (identifiertype) {
      case 0:
        GenericIdentifier.writeIds(stream, ids, (GenericIdentifier)identifier);
        break;
      case 1:
      case 2:
        // Both temporal kinds share one payload layout; only the kind byte tells the classes
        // apart.
        TemporalIdentifierLC._writeIds(stream, ids);
        break;
      default:
        throw new IllegalStateException(Integer.toString(identifiertype));
    }
  }
  
  /**
   *
   * @param stream ObjectInputStream
   * @param size int
   * @param id List<IdentifierImpl>
   * @throws java.io.IOException
   * @throws ClassNotFoundException
   */
  public static void readIds(final java.io.ObjectInputStream stream, final int size,
                             final List<IdentifierImpl> id) throws IOException, ClassNotFoundException
  {
    if (size == 0) {
      return;
    }
    
    // The reads follow the write order exactly: name, kind byte, then payload.
    final String entityTypeName = stream.readUTF();
    
    // readByte is signed, which is fine for the kinds 0 to 2; any other value throws.
    final int identifiertype = stream.readByte();
    switch (identifiertype) {
      case 0:
        GenericIdentifier.readIds(stream, size, id, entityTypeName);
        break;
      case 1:
        TemporalIdentifierImpl.readIds(stream, size, id, entityTypeName, CaseMode.LOWER_CASE);
        break;
      case 2:
        TemporalIdentifierImpl.readIds(stream, size, id, entityTypeName, CaseMode.UPPER_CASE);
        break;
      default:
        throw new IllegalStateException(Integer.toString(identifiertype));
    }
  }
  
  /**
   * This class is used to represent the identifier of an entity. It may contain a
   * multivalued key.
   */
  static final class GenericIdentifier extends IdentifierImpl
  {
    private final static long serialVersionUID = 0L;

    /**
     * _names and _values are parallel lists: index i holds the i-th primary-key column name and
     * its value, in the order the table's primary key lists them.
     */
    private final List<String> _names;
    private final List<Object> _values;
    /**
     * Lazily computed hash. 0 means "not yet computed", so a key whose hash really is 0 is
     * recomputed on every call.
     */
    private int _hash;

    GenericIdentifier(final Table table, final String entityName, final EntityDTO dto) {
      super(entityName);
      final List<Column> keyColumns = table.getPrimaryKey().getColumns();

      _values = new ArrayList<Object>(keyColumns.size());
      _names  = new ArrayList<String>(keyColumns.size());
      for (Column column : keyColumns) {
        _names.add(column.getName());
        if (dto != null) {
          _values.add(dto.get(column.getName()));
        }
        else {
          _values.add(null);
        }
      }
    }

    GenericIdentifier(final Table table, final String entityName, final Map<String, Object> fields) {
      super(entityName);
      final List<Column> keyColumns = table.getPrimaryKey().getColumns();

      _values = new ArrayList<Object>(keyColumns.size());
      _names = new ArrayList<String>(keyColumns.size());
      for (Column column : keyColumns) {
        _names.add(column.getName());
        // A key column missing from the map gets a null value.
        _values.add(fields.get(column.getName()));
      }
    }
    
    GenericIdentifier(final String entityName, final List<String> names, final List<Object> values) {
      super(entityName);
      
      // The lists are taken as given, without copying; readIds passes the same names list to every
      // identifier it builds.
      _names = names;
      _values = values;
    }

    /**
     * Gets the value of the colName at position pos
     *
     * @param pos Index of column of the key
     * @return The value
     */
    public Object getValue(final int pos) {
      return _values.get(pos);
    }

    /**
     * Gets the value of the column with the given name
     *
     * @param name the name of the column
     * @return the value of the column
     */
    public Object getValue(final String name) {
      // Lookup by name is a linear search. An unknown name throws here, whereas the temporal
      // getValue(String) returns null.
      int idx = _names.indexOf(name);
      if (idx != -1) {
        return getValue(idx);
      }
      throw new IllegalArgumentException("Identifier of the entity type '" + getEntityTypeName() + "' " +
                                         "doesn't define a value for: " + name + ", defined names are " + _names);
    }

    /**
     * Gets the column name at position pos
     *
     * @param pos Index of column
     */
    public String getName(final int pos) {
      return _names.get(pos);
    }

    /**
     * Gets the column names of all columns in the identifier
     *
     * @return List of column names in order of definition in the schema
     */
    public List<String> getNames() {
      // Read-only views over the internal lists, so callers cannot change the key through them.
      return Collections.unmodifiableList(_names);
    }
    
    /**
     * Gets the values of the identifier in the order of definition in the schema. NULL values are represented as <code>null</code>.
     *
     * @return List of values
     */
    public List<Object> getValues()
    {
      return Collections.unmodifiableList(_values);
    }

    /**
     * Gets the number of values in the identifier. This might be more than 1 for multivalued entity types.
     *
     * @return Number of values in the identifier.
     */
    public int size() {
      return _names.size();
    }

    public int hashCode() {
      int h = _hash;
      if (h == 0) {
        // The hash starts from the entity type name; for each column it multiplies by 31 and adds
        // the value's hash, and a null value adds nothing. Example: values (5, null) with name
        // hash n give (n*31+5)*31. Column names are not mixed in.
        h = getEntityTypeName().hashCode();
        for (int i = 0; i < _names.size(); i++) {
          h *= 31;
          final Object v = _values.get(i);
          if (v != null) {
            h += v.hashCode();
          }
        }
        _hash = h;
      }
      return h;
    }

    public boolean equals(final Object o) {
      // The exact class is required, so a subclass or a temporal identifier is never equal.
      return o == this || o != null && o.getClass() == GenericIdentifier.class && equals(((GenericIdentifier) o));
    }

    private boolean equals(final GenericIdentifier o) {
      // Compares the type name and value count, then each value by this identifier's column names.
      // o.getValue throws IllegalArgumentException if o lacks one of those names.
      if (_entityTypeName.equals(o._entityTypeName) && _values.size() == o._values.size()) {
        for (String name : _names) {
          if (!equals(getValue(name), o.getValue(name))) {
            return false; // one of the values differ -> unequal
          }
        }
        return true;
      }
      return false;
    }

    public String toString()
    {
      // The initial capacity is an estimate of about 16 characters per value; the builder grows if
      // the text is longer.
      final StringBuilder sb = new StringBuilder(getEntityTypeName().length() + _values.size() * 16);
      sb.append(getClass().getName());
      sb.append('{');
      sb.append(getEntityTypeName());
      for (int i = 0; i < _values.size(); i++)
      {
        sb.append(", ");
        sb.append(_names.get(i));
        sb.append('=');
        sb.append(_values.get(i));
      }
      sb.append('}');
      return sb.toString();
    }

    private boolean equals(final Object a, final Object b) {
      // Null-safe equality: two nulls are equal, and null never equals a non-null value.
      return a == b || a != null && a.equals(b);
    }
    
    public static void writeIds(final java.io.ObjectOutputStream stream,
                                final List<IdentifierImpl> ids,
                                final GenericIdentifier identifier) throws IOException
    {
      // The names are written once, from the first identifier, and then only the values of every
      // identifier in list order. All identifiers must share the same columns in the same order.
      // Example: two identifiers with two columns write one list and then four objects.
      final List<String> names = identifier._names;
      stream.writeObject(names);
      
      for (IdentifierImpl id : ids) {
        final List<Object> values = ((GenericIdentifier)id)._values;
        for (Object value : values) {
          stream.writeObject(value);
        }
      }
    }
    
    public static void readIds(final java.io.ObjectInputStream stream,
                               final int size, 
                               final List<IdentifierImpl> ids,
                               final String entityTypeName) throws IOException, ClassNotFoundException
    {
      @SuppressWarnings("unchecked")
      final List<String> names = (List<String>)stream.readObject();
      // Each identifier consumes exactly numFields objects, matching the flat value sequence
      // written by writeIds.
      final int numFields = names.size();
      
      for (int i=0; i < size; i++) {
        final List<Object> values = new ArrayList<Object>(numFields);
        for (int field=0; field < numFields; field++) {
          final Object value = stream.readObject();
          values.add(value);
        }
        ids.add(new GenericIdentifier(entityTypeName, names, values));
      }
    }
  }
  
  
  /**
   * This class is used to represent the identifier of a temporal entity.
   */
  public static abstract class TemporalIdentifierImpl extends IdentifierImpl implements TemporalIdentifier
  {
    private final static long serialVersionUID = 0L;

    /**
     * An _id of -1 marks the empty identifier, built from a null dto or a missing id value.
     */
    final long _id;
    final long _validFrom;
    final long _validTo;
    final long _releaseTo;
    /**
     * The optional global id. It is mutable, ignored by equals and hashCode, and not written by
     * _writeIds, so readIds leaves it null.
     */
    UUID _gid;

    TemporalIdentifierImpl(final String entityType, final long id, final long validFrom, final long validTo, final long releaseTo) {
      super(entityType);
      
      _id = id;
      _validFrom = validFrom;
      _validTo = validTo;
      _releaseTo = releaseTo;
    }

    TemporalIdentifierImpl(final String entityType, final List<String> names, final EntityDTO dto) {
      super(entityType);

      // names lists the column names in the order id, valid-from, valid-to, release-to. A null dto
      // or a null id yields id -1 with all three dates 0.
      final Number val = dto != null ? (Number)dto.get(names.get(0)) : null;
      if (val != null) {
        // The id is read as a long, so ids outside the int range keep their value.
        _id = val.longValue();
        // A date column that is missing or null reads as 0.
        _validFrom = attributeToLong(dto, names.get(1));
        _validTo = attributeToLong(dto, names.get(2));
        _releaseTo = attributeToLong(dto, names.get(3));
      }
      else {
        _id = -1L;
        _validFrom = 0L;
        _validTo = 0L;
        _releaseTo = 0L;
      }
    }

    private long attributeToLong(final EntityDTO dto, final String name) {
      // A value that is not a Number fails here with a ClassCastException.
      final Number n = (Number)dto.get(name);
      return n != null ? n.longValue() : 0L;
    }

    TemporalIdentifierImpl(final String entityType, final List<String> names, final Map<String, Object> map) {
      super(entityType);

      // Once the id entry is present, all three date entries must be present Numbers too; unlike
      // the DTO variant, a missing one is not defaulted to 0.
      final Number val = (Number)map.get(names.get(0));
      if (val != null) {
        _id = val.longValue();
        _validFrom = ((Number)map.get(names.get(1))).longValue();
        _validTo = ((Number)map.get(names.get(2))).longValue();
        _releaseTo = ((Number)map.get(names.get(3))).longValue();
      }
      else {
        _id = -1L;
        _validFrom = 0L;
        _validTo = 0L;
        _releaseTo = 0L;
      }
    }

    public long getId() {
      return _id;
    }

    public UUID getGid() {
      return _gid;
    }

    public void setGid(final UUID gid) {
      _gid = gid;
    }

    /** Gives the copy the global id of this identifier. */
    TemporalIdentifierImpl withGid(final TemporalIdentifierImpl copy) {
      copy._gid = _gid;
      return copy;
    }

    public long getValidFrom() {
      return _validFrom;
    }

    public long getValidTo() {
      return _validTo;
    }

    public long getReleaseTo() {
      return _releaseTo;
    }

    public Object getValue(final int pos) {
      // For the empty identifier every position returns null, even one outside 0 to 3.
      if (_id == -1L) {
        return null;
      } else {
        switch (pos) {
          case 0:
            return _id;
          case 1:
            return _validFrom;
          case 2:
            return _validTo;
          case 3:
            return _releaseTo;
          default:
            throw new IndexOutOfBoundsException(Integer.toString(pos));
        }
      }
    }

    public List<Object> getValues()
    {
      // Unlike getValue, this returns the raw fields even for the empty identifier, e.g. (-1, 0,
      // 0, 0).
      return Arrays.asList(_id, _validFrom, _validTo, _releaseTo);
    }

    public String getName(final int pos) {
      return getNames().get(pos);
    }

    public int size() {
      return 4;
    }

    public Object getValue(final String name) {
      // An unknown name returns null instead of throwing.
      int idx = getNames().indexOf(name);
      return idx == -1 ? null : getValue(idx);
    }

    public String toString() {
      final List<String> names = getNames();
      // super.toString is Object's form: class name, '@' and the hex of this identifier's
      // hashCode.
      return super.toString() +
              '{' +
              getEntityTypeName() + ',' +
              names.get(0) + '=' + _id + ',' +
              names.get(1) + '=' + _validFrom + ',' +
              names.get(2) + '=' + _validTo + ',' +
              names.get(3) + '=' + _releaseTo +
              '}';
    }

    @Override
    public int hashCode() {
      // Each long is folded to an int by XOR-ing its high and low halves, then combined with the
      // usual factor 31; the global id is left out.
      int result = _entityTypeName.hashCode();
      result  = 31 * result + (int)(_id       ^ (_id       >>> 32));
      result  = 31 * result + (int)(_validFrom ^ (_validFrom >>> 32));
      result  = 31 * result + (int)(_validTo  ^ (_validTo  >>> 32));
      result  = 31 * result + (int)(_releaseTo ^ (_releaseTo >>> 32));
      return result;
    }

    @Override
    public boolean equals(final Object o) {
      // Comparing getClass() means lower- and upper-case identifiers with the same values are
      // never equal.
      return o == this || o != null && o.getClass() == getClass() && _equals((TemporalIdentifierImpl)o);
    }

    private boolean _equals(final TemporalIdentifierImpl o) {
      return _id == o._id &&
             _entityTypeName.equals(o._entityTypeName) &&
             _validFrom == o._validFrom &&
             _validTo == o._validTo &&
             _releaseTo == o._releaseTo;
    }

    static void _writeIds(final java.io.ObjectOutputStream stream, final List<IdentifierImpl> ids) throws IOException {
      for (IdentifierImpl id : ids) {
        final TemporalIdentifierImpl idObj = (TemporalIdentifierImpl)id;

        // Each flag is true when the value is not Long.MAX_VALUE and therefore has to be written.
        final boolean validToMaxValue = idObj._validTo != Long.MAX_VALUE;
        final boolean releaseToMaxValue = idObj._releaseTo != Long.MAX_VALUE;

        // A set sign bit on id marks that validTo follows, a set sign bit on validFrom
        // marks that releaseTo follows; otherwise both default to Long.MAX_VALUE
        if (validToMaxValue) {
          // Example: id 5 with validTo 100 writes Long.MIN_VALUE ^ 5, which is negative; readIds
          // sees the sign bit, XORs it away to get 5 back and then reads validTo. This needs id
          // and validFrom to be non-negative, since a value whose sign bit is already set would be
          // read as a flag.
          stream.writeLong(Long.MIN_VALUE ^ idObj._id);
        }
        else {
          stream.writeLong(idObj._id);
        }

        if (releaseToMaxValue) {
          stream.writeLong(Long.MIN_VALUE ^ idObj._validFrom);
        }
        else {
          stream.writeLong(idObj._validFrom);
        }
        
        // The record is id, validFrom, then validTo and releaseTo only when flagged, so each
        // identifier takes 16 to 32 bytes.
        if (validToMaxValue) {
          stream.writeLong(idObj._validTo);
        }
        
        if (releaseToMaxValue) {
          stream.writeLong(idObj._releaseTo);
        }
      }
    }
    
    public static void readIds(final java.io.ObjectInputStream stream,
                               final int size,
                               final List<IdentifierImpl> ids,
                               final String entityTypeName,
                               final CaseMode type) throws IOException
    {
      for (int i=0; i < size; i++) {
        long id = stream.readLong();
        long valfrom = stream.readLong();
        // These defaults stand whenever the matching flag bit is clear, which restores the values
        // that were left unwritten.
        long valto = Long.MAX_VALUE;
        long releaseto = Long.MAX_VALUE;

        if (id < 0L) {
          id ^= Long.MIN_VALUE;
          valto = stream.readLong();
        }
        
        if (valfrom < 0L) {
          valfrom ^= Long.MIN_VALUE;
          releaseto = stream.readLong();
        }

        // type is LOWER_CASE or UPPER_CASE as chosen by IdentifierImpl.readIds. The identifier is
        // created without a global id.
        final TemporalIdentifierImpl val = IdentifierImpl.createTemporalIdentifier(type, entityTypeName, id, valfrom, valto, releaseto);
        ids.add(val);
      }
    }

  }

  /**
   * Temporal identifier with upper-case column names. Its setters return new instances that carry
   * over the global id and leave this one unchanged.
   */
  private final static class TemporalIdentifierUC extends TemporalIdentifierImpl {
    private final static long serialVersionUID = 0L;
    private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList("FS_ID", "FS_VALID_FROM", "FS_VALID_TO", "FS_RELEASE_TO"));

    TemporalIdentifierUC(final String entityType, final EntityDTO dto)                                                           {super(entityType, NAMES, dto);}
    TemporalIdentifierUC(final String entityType, final Map<String, Object> values)                                              {super(entityType, NAMES, values);}
    TemporalIdentifierUC(final String entityType, final long id, final long validFrom, final long validTo, final long releaseTo) {super(entityType, id, validFrom, validTo, releaseTo);}

    @Override
    public List<String> getNames() {
      return NAMES;
    }

    @Override
    public TemporalIdentifier setValidFrom(final long validFrom) {
      // _id and _validTo are copied unchanged; only valid-from differs in the copy.
      return withGid(new TemporalIdentifierUC(_entityTypeName, _id, validFrom, _validTo, _releaseTo));
    }

    @Override
    public TemporalIdentifier setReleaseTo(final long releaseTo) {
      return withGid(new TemporalIdentifierUC(_entityTypeName, _id, _validFrom, _validTo, releaseTo));
    }
  }

  private final static class TemporalIdentifierLC extends TemporalIdentifierImpl
      {
    private final static long serialVersionUID = 0L;
    /**
     * Lower-casing with Locale.ENGLISH keeps the names the same under any default locale, where
     * for example Turkish rules would change the letter i.
     */
    private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList("FS_ID".toLowerCase(Locale.ENGLISH), "FS_VALID_FROM".toLowerCase(Locale.ENGLISH), "FS_VALID_TO".toLowerCase(Locale.ENGLISH), "FS_RELEASE_TO".toLowerCase(Locale.ENGLISH)));

    TemporalIdentifierLC(final String entityType, final EntityDTO dto)                                                           {super(entityType, NAMES, dto);}
    TemporalIdentifierLC(final String entityType, final Map<String, Object> values)                                              {super(entityType, NAMES, values);}
    TemporalIdentifierLC(final String entityType, final long id, final long validFrom, final long validTo, final long releaseTo) {super(entityType, id, validFrom, validTo, releaseTo);}

    @Override
    public List<String> getNames() {
      return NAMES;
    }

    @Override
    public TemporalIdentifier setValidFrom(final long validFrom) {
      // The copy keeps the entity type, id and validity end; withGid carries over the global id.
      return withGid(new TemporalIdentifierLC(_entityTypeName, _id, validFrom, _validTo, _releaseTo));
    }

    @Override
    public TemporalIdentifier setReleaseTo(final long releaseTo) {
      return withGid(new TemporalIdentifierLC(_entityTypeName, _id, _validFrom, _validTo, releaseTo));
    }
  }
}
