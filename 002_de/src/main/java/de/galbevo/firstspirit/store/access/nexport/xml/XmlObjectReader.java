package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Marshaler that reads FirstSpirit-XML back into Java.
 *
 */
public class XmlObjectReader implements Closeable {
/** Map that converts java-primitive names to their classes. */
  private static final Map<String, Class<?>> PRIMITIVE_TYPE_2_CLASS;

  static {
    // Keys are Class.getName() values, such as "int" for int and "[I" for int[].
    // ClassLoader.loadClass cannot resolve these names, so readArray looks them up here first.
    final Map<String, Class<?>> types = new HashMap<>();
    types.put(boolean.class.getName(), boolean.class);
    types.put(char.class.getName(), char.class);
    types.put(byte.class.getName(), byte.class);
    types.put(short.class.getName(), short.class);
    types.put(int.class.getName(), int.class);
    types.put(long.class.getName(), long.class);
    types.put(float.class.getName(), float.class);
    types.put(double.class.getName(), double.class);
    types.put(boolean[].class.getName(), boolean[].class);
    types.put(char[].class.getName(), char[].class);
    types.put(byte[].class.getName(), byte[].class);
    types.put(short[].class.getName(), short[].class);
    types.put(int[].class.getName(), int[].class);
    types.put(long[].class.getName(), long[].class);
    types.put(float[].class.getName(), float[].class);
    types.put(double[].class.getName(), double[].class);
    PRIMITIVE_TYPE_2_CLASS = Collections.unmodifiableMap(types);
  }

  private final Reader _reader;

  private final ClassLoader _classLoader;
  /**
   * Constructs a new reader that reads at expected firstspirit objects.
   *
   * @param reader      the reader that reads the xml-markup
   * @param classLoader the classLoader to be used
   */
  public XmlObjectReader(final Reader reader, final ClassLoader classLoader) {
    // The reader is held until close(), which closes it.
    _reader = reader;
    _classLoader = classLoader;
  }

  /**
   * Reads an object from stream and returns it.
   *
   * @return the read object
   * @throws IOException if something went wrong
   */
  public Object read() throws IOException {
    // A new parser is made on each call, and one token is read so that readObject starts on the
    // root start element.
    try {
      final XmlPullParser parser = new XmlPullParser(_reader);
      parser.setInternNamesMode(false);
      parser.setMixedContentMode(false);
      parser.readToken();
      return readObject(parser, _classLoader);
    } catch (final IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (final InstantiationException e) {
      throw new IllegalStateException(e);
    } catch (final InvocationTargetException e) {
      throw new IllegalStateException(e);
    } catch (final NoSuchMethodException e) {
      throw new IllegalStateException(e);
    } catch (final ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Closes the inner reader.
   *
   */
  @Override
  public void close() throws IOException {
    IoUtil.safeClose(_reader);
  }

  /**
   * Reads tokens and returns appropriate objects (recursively, if necessary).
   *
   * @param parser the parser to use
   * @param classLoader the classLoader to use, if necessary
   * @return the read object
   * @throws IOException if something went wrong on IO-level
   * @throws IllegalAccessException if something went wrong on reflection-level
   * @throws InstantiationException if something went wrong on reflection-level
   * @throws InvocationTargetException if something went wrong on reflection-level
   * @throws NoSuchMethodException if something went wrong on reflection-level
   * @throws ClassNotFoundException if something went wrong on reflection-level
   */
  private static Object readObject(final XmlPullParser parser, final ClassLoader classLoader)
      throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException,
      NoSuchMethodException, ClassNotFoundException {
    // Precondition: the parser is on a start element. On return the last token is the matching end
    // element, which is why callers read one more token to reach the next sibling. A NULL element
    // must be empty and yields null.
    if ("NULL".equals(parser.getTagName())) {
      if (parser.readToken() != XmlPullParser.TOKEN_END_ELEMENT) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      return null;
    }


    // ARRAY
    if ("ARRAY".equals(parser.getTagName())) {
      // The "type" attribute must come directly after the tag and names the component type, not
      // the array type.
      if (parser.readToken() == XmlPullParser.TOKEN_ATTRIBUTE) {
        if (!"type".equals(parser.getAttributeName())) {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }
        final String typeName = parser.getAttributeValue();
        return readArray(parser, classLoader, typeName);
      }
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }


    // CLASS
    if ("CLASS".equals(parser.getTagName())) {
      if (parser.readToken() == XmlPullParser.TOKEN_ATTRIBUTE) {
        if (!"name".equals(parser.getAttributeName())) {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }
        final String name = parser.getAttributeValue();
        if (parser.readToken() != XmlPullParser.TOKEN_END_ELEMENT) {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }
        // Yields the Class object itself, not an instance of it.
        return classLoader.loadClass(name);
      }
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }


    // OBJECT
    if ("OBJECT".equals(parser.getTagName())) {
      if (parser.readToken() != XmlPullParser.TOKEN_ATTRIBUTE || !"class".equals(parser.getAttributeName())) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      String className = parser.getAttributeValue();
      // String-like classes are handled before loadClass, so the short name "string" never has to
      // be loadable.
      if ("string".equals(className) || "java.lang.String".equals(className)) {
        return readString(parser);
      }
      if ("java.lang.StringBuilder".equals(className)) {
        return readStringBuilder(parser);
      }
      if ("java.lang.StringBuffer".equals(className)) {
        return readStringBuffer(parser);
      }

      // Order matters: Date and Calendar are matched before the Map, Collection and Enum checks,
      // and all of these come before the generic text and field handling.
      Class<?> clazz = classLoader.loadClass(className);
      if (Date.class.isAssignableFrom(clazz)) {
        return readDate(parser, (Class<Date>) clazz);
      }
      if (Calendar.class.isAssignableFrom(clazz)) {
        return readCalendar(parser, (Class<Calendar>) clazz);
      }

      if (Map.class.isAssignableFrom(clazz)) {
        return readMap(parser, clazz, classLoader);
      }
      if (Collection.class.isAssignableFrom(clazz)) {
        return readCollection(parser, clazz, classLoader);
      }
      if (Enum.class.isAssignableFrom(clazz)) {
        return readEnum(parser, clazz);
      }
      if (Locale.class.isAssignableFrom(clazz)) {
        return readLocale(parser);
      }
      if (UUID.class.isAssignableFrom(clazz)) {
        return readUUID(parser);
      }

      // value given as text
      String value = null;
      // The token after the class attribute decides the form: a NULL child gives null, text or
      // CDATA goes through string2object, and anything else is built by reflection from FIELD
      // children.
      int tokenType = parser.readToken();
      if ("NULL".equals(parser.getTagName())) {
        if (parser.readToken() != XmlPullParser.TOKEN_END_ELEMENT) {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }
        return null;
      }
      if (tokenType == XmlPullParser.TOKEN_CDATA || tokenType == XmlPullParser.TOKEN_TEXT) {
        value = parser.getTextValue();
        if (parser.readToken() != XmlPullParser.TOKEN_END_ELEMENT) {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }
        return string2object(clazz, value);
      }

      // normal object
      final Constructor<?> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      final Object result = constructor.newInstance();

      // If the element closes right away, the fields keep the values the constructor gave them.
      if (parser.lastToken() == XmlPullParser.TOKEN_START_ELEMENT) {
        parseFields(parser, result, classLoader);
      }

      // afterLoad runs only after every field has been set.
      if (result instanceof XMLSerializerHook) {
        ((XMLSerializerHook) result).afterLoad();
      }
      return result;
    }

    throw new IllegalStateException("parsing error - " + parser.getDebugText());
  }

  /**
   * Parses a {@link Calendar}-object from the inner xml.
   *
   * @param parser the parser to use
   * @param calendarClass needed for creation of the {@link Calendar}-object
   * @return the created object
   * @throws IllegalAccessException if something went wrong on reflection-level
   * @throws InstantiationException if something went wrong on reflection-level
   */
  private static Calendar readCalendar(final XmlPullParser parser, Class<Calendar> calendarClass) throws IllegalAccessException, InstantiationException {
    // calendar with timezone
    if (parser.readToken() != XmlPullParser.TOKEN_ATTRIBUTE || !"timezone".equals(parser.getAttributeName())) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    // Needs a public no-argument constructor, so naming the abstract Calendar class itself fails
    // with InstantiationException.
    final Calendar calendar = calendarClass.newInstance();
    calendar.setTimeZone(TimeZone.getTimeZone(parser.getAttributeValue()));

    final String value = readString(parser);
    if (value == null) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    calendar.setTimeInMillis(Long.parseLong(value));
    return calendar;
  }

  /**
   * Parses a {@link Date}-object from the inner xml.
   *
   * @param parser the parser to use
   * @param dateClass needed for creation of the {@link Date}-object
   * @return the created object
   * @throws IllegalAccessException if something went wrong on reflection-level
   * @throws InstantiationException if something went wrong on reflection-level
   */
  private static Date readDate(final XmlPullParser parser, final Class<Date> dateClass) throws IllegalAccessException, InstantiationException {
    // seems to be a Date
    final String value = readString(parser);
    // An empty element gives "", and Long.parseLong then throws an unwrapped
    // NumberFormatException. The Date subclass needs a public (long) constructor.
    if (value == null) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    try {
      return createInstance(dateClass, long.class, Long.parseLong(value));
    } catch (final InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Reads a uuid-object.
   *
   * @param parser the parser to use
   * @return the created object
   */
  private static UUID readUUID(final XmlPullParser parser) {
    final String value = readString(parser);
    if (value == null) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    // An empty value makes UUID.fromString throw IllegalArgumentException.
    return UUID.fromString(value);
  }

  /**
   * Tries to create an instance of the special class from a given string by calling the appropriate constructor.
   *
   * @param type class to use
   * @param value string-value
   * @param <T> the classes generic type
   * @return if successful, an instance of the class
   * @throws IllegalAccessException in case of reflection-errors
   * @throws InvocationTargetException in case of reflection-errors
   * @throws InstantiationException in case of reflection-errors
   * @throws IllegalStateException if there is no suitable constructor
   */
  private static <T> T string2object(final Class<T> type, final String value) throws IllegalAccessException, InvocationTargetException, InstantiationException {
    if(type == String.class) {
      return type.cast(value);
    }
    if (Date.class.isAssignableFrom(type)) {
      return createInstance(type, long.class, Long.parseLong(value));
    }
    if (Boolean.class.isAssignableFrom(type)) {
      // Only "true" in any case, or "1", counts as true. Every other text is false and never
      // fails. getPrimitiveWrapper is stricter and accepts only exact "true".
      return type.cast("true".equalsIgnoreCase(value) || "1".equals(value) ? Boolean.TRUE : Boolean.FALSE);
    }
    if (AtomicInteger.class == type) {
      return type.cast(new AtomicInteger(Integer.parseInt(value)));
    }
    if (AtomicLong.class == type) {
      return type.cast(new AtomicLong(Long.parseLong(value)));
    }
    if (UUID.class == type) {
      return type.cast(UUID.fromString(value));
    }
    // Fallback for other types: a public one-String constructor, as Integer and BigDecimal have.
    return createInstance(type, String.class, value);
  }

  /**
   * Creates an instance of a given class using the appropriate constructor.
   *
   * @param type class to use
   * @param paramType parameter-class to use
   * @param initArg parameter to use
   * @param <T> generic type of the class
   * @return the created object
   * @throws InstantiationException in case of reflection-errors
   * @throws IllegalAccessException in case of reflection-errors
   * @throws InvocationTargetException in case of reflection-errors
   * @throws IllegalStateException if there is no suitable constructor
   */
  private static <T> T createInstance(final Class<T> type, final Class<?> paramType, final Object initArg)
      throws InstantiationException, IllegalAccessException, InvocationTargetException {
    try {
      // getConstructor finds only public constructors.
      final Constructor<T> constructor = type.getConstructor(paramType);
      return constructor.newInstance(initArg);
    } catch (final NoSuchMethodException e) {
      throw new IllegalStateException("cannot instantiate " + type.getName() + ", no constructor (" + paramType.getName() + ')');
    }
  }

  /**
   * Parses a string from the inner xml.
   *
   * @param parser the parser to use
   * @return <code>null</code> or the string
   */
  private static String readString(final XmlPullParser parser) {
    // Returns null for a NULL child, "" for an empty element, and the text otherwise. On return
    // the last token must be the end of the enclosing element, so a child element other than NULL
    // throws.
    int tokenType = parser.readToken();

    String stringValue = null;

    if ("NULL".equals(parser.getTagName())) {
      if (parser.readToken() != XmlPullParser.TOKEN_END_ELEMENT) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      // Moves past the NULL child's end to the enclosing element's end.
      tokenType = parser.readToken();
    } else {
      if (tokenType == XmlPullParser.TOKEN_END_ELEMENT) {
        // empty tags are mapped to empty Strings
        stringValue = "";
      } else if (tokenType == XmlPullParser.TOKEN_CDATA || tokenType == XmlPullParser.TOKEN_TEXT) {
        stringValue = parser.getTextValue();
        tokenType = parser.readToken();
      }
    }
    if (parser.lastToken() != XmlPullParser.TOKEN_END_ELEMENT) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }

    return stringValue;
  }

  /**
   * Parses the inner xml for a {@link StringBuffer}.
   *
   * @param parser the parser to use
   * @return the extracted {@link StringBuffer}
   */
  private static Object readStringBuffer(final XmlPullParser parser) {
    final String value = readString(parser);
    if (value == null) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    return new StringBuffer(value);
  }

  /**
   * Parses the inner xml for a {@link StringBuilder}.
   *
   * @param parser the parser to use
   * @return the extracted {@link StringBuilder}
   */
  private static Object readStringBuilder(final XmlPullParser parser) {
    final String value = readString(parser);
    if (value == null) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    return new StringBuilder(value);
  }

  /**
   * Parses an enum-object from the inner xml.
   *
   * @param parser the parser to use
   * @param clazz needed for creation of the enum-object
   * @return the created object
   */
  private static Object readEnum(final XmlPullParser parser, final Class<?> clazz) {
    final String value = readString(parser);
    if (value == null) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    // The raw cast is needed because the class is only known as a wildcard. The text must match a
    // constant name exactly, or Enum.valueOf throws IllegalArgumentException.
    return Enum.valueOf((Class) clazz, value);
  }

  /**
   * Parses a {@link Locale}-object from the inner xml.
   *
   * @param parser the parser to use
   * @return the created object
   */
  private static Locale readLocale(final XmlPullParser parser) {
    final String value = readString(parser);
    if (value == null) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    // "de_DE" gives language "de" and country "DE"; parts after the third are ignored. "_" splits
    // into an empty array because trailing empty strings are dropped, which is why even parts[0]
    // is guarded.
    final String[] parts = value.split("_");
    return new Locale(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
  }

  /**
   * Parses a {@link Map}-object from the inner xml.
   *
   * @param parser the parser to use
   * @param classLoader needed to interpretate inner xml
   * @param clazz needed for creation of the Map-object
   * @return the created object
   * @throws IOException if something went wrong on IO-level
   * @throws ClassNotFoundException if something went wrong on reflection-level
   * @throws IllegalAccessException if something went wrong on reflection-level
   * @throws InstantiationException if something went wrong on reflection-level
   * @throws InvocationTargetException if something went wrong on reflection-level
   * @throws NoSuchMethodException if something went wrong on reflection-level
   */
  private static Object readMap(final XmlPullParser parser, final Class<?> clazz, final ClassLoader classLoader)
      throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException
  {
    final Map<Object, Object> map;
    // EnumMap has no no-argument constructor, so its key enum class comes from the mandatory
    // "type" attribute. Other maps need a public no-argument constructor.
    if (EnumMap.class.isAssignableFrom(clazz)) {
      if (parser.readToken() != XmlPullParser.TOKEN_ATTRIBUTE || !"type".equals(parser.getAttributeName())) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      String value = parser.getAttributeValue();
      if (value == null) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      Class<?> enumClass = classLoader.loadClass(value);
      map = new EnumMap(enumClass);
    } else {
      map = (Map<Object, Object>) clazz.newInstance();
    }
    // Children alternate key and value. A key with no following value element throws, and a
    // repeated key keeps the later value.
    while (parser.readToken() == XmlPullParser.TOKEN_START_ELEMENT) {
      final Object key = readObject(parser, classLoader);
      if (parser.readToken() != XmlPullParser.TOKEN_START_ELEMENT) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      final Object value = readObject(parser, classLoader);
      map.put(key, value);
    }
    return map;
  }

  /**
   * Parses a {@link Collection}-object from the inner xml.
   *
   * @param parser the parser to use
   * @param classLoader needed to interpretate inner xml
   * @param clazz needed for creation of the Collection-object
   * @return the created object
   * @throws IOException if something went wrong on IO-level
   * @throws ClassNotFoundException if something went wrong on reflection-level
   * @throws IllegalAccessException if something went wrong on reflection-level
   * @throws InstantiationException if something went wrong on reflection-level
   * @throws InvocationTargetException if something went wrong on reflection-level
   * @throws NoSuchMethodException if something went wrong on reflection-level
   */
  private static Object readCollection(final XmlPullParser parser, final Class<?> clazz, final ClassLoader classLoader)
      throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException
  {
    final Collection<Object> collection = (Collection<Object>) clazz.newInstance();
    // Elements are added in document order until the first token that is not a start element,
    // which must be the collection's end.
    while (parser.readToken() == XmlPullParser.TOKEN_START_ELEMENT) {
      final Object value = readObject(parser, classLoader);
      collection.add(value);
    }
    if (parser.lastToken() != XmlPullParser.TOKEN_END_ELEMENT) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    return collection;
  }

  /**
   * Parses an array-object from the inner xml.
   *
   * @param parser the parser to use
   * @param classLoader needed to interpretate inner xml
   * @param typeName needed for creation of the array-object
   * @return the created object
   * @throws IOException if something went wrong on IO-level
   * @throws ClassNotFoundException if something went wrong on reflection-level
   * @throws IllegalAccessException if something went wrong on reflection-level
   * @throws InstantiationException if something went wrong on reflection-level
   * @throws InvocationTargetException if something went wrong on reflection-level
   * @throws NoSuchMethodException if something went wrong on reflection-level
   */
  private static Object readArray(final XmlPullParser parser, final ClassLoader classLoader, final String typeName) throws IOException,
      ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
    // special case of a byte[]-array -> just use base64
    if (typeName.equals(byte.class.getName())) {
      final String v = readString(parser);
      if (v == null) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      return Base64.decode(v);
    }


    // all other cases of arrays
    Class<?> componentType = PRIMITIVE_TYPE_2_CLASS.get(typeName);
    if (componentType == null) {
      componentType = classLoader.loadClass(typeName);
    }

    // The element count is only known at the end tag, so values are gathered in a list before the
    // array is sized.
    final List<Object> values = new ArrayList<Object>();
    while (parser.readToken() == XmlPullParser.TOKEN_START_ELEMENT) {
      final Object value = readObject(parser, classLoader);
      values.add(value);
    }
    if (parser.lastToken() != XmlPullParser.TOKEN_END_ELEMENT) {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }

    final Object array = Array.newInstance(componentType, values.size());
    int i = 0;
    for (final Object value : values) {
      // For primitive component types Array.set unwraps the wrapper. A null or a mismatched
      // wrapper throws IllegalArgumentException.
      Array.set(array, i, value);
      i++;
    }
    return array;
  }

  /**
   * Parses a number of fields from the inner xml.
   *
   * @param parser the parser to use
   * @param object the object where the fields have to be added
   * @param classLoader needed to interpretate inner xml
   * @throws IOException if something went wrong on IO-level
   * @throws ClassNotFoundException if something went wrong on reflection-level
   * @throws IllegalAccessException if something went wrong on reflection-level
   * @throws InstantiationException if something went wrong on reflection-level
   * @throws InvocationTargetException if something went wrong on reflection-level
   * @throws NoSuchMethodException if something went wrong on reflection-level
   */
  private static void parseFields(final XmlPullParser parser, final Object object, final ClassLoader classLoader) throws IOException,
      ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
    // fields
    final Map<String, Field> name2fields = XmlSerializerUtil.getFields(object.getClass());

    // Loops over FIELD children until the object's end element. Each FIELD must carry a "name"
    // attribute first.
    while (parser.lastToken() != XmlPullParser.TOKEN_END_ELEMENT) {
      if (parser.lastToken() != XmlPullParser.TOKEN_START_ELEMENT || !"FIELD".equals(parser.getTagName())) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      if (parser.readToken() != XmlPullParser.TOKEN_ATTRIBUTE || !"name".equals(parser.getAttributeName())) {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      final String fieldName = parser.getAttributeValue();

      // field does not exists/not found -> skip field
      final Field field = name2fields.get(fieldName);
      // Names not found among the class's fields are skipped instead of failing.
      if (field == null) {
        parser.skipElement();
      } else {

        // read the field-value
        final Object fieldValue;

        // could be a primitive wrapper
        if (parser.readToken() == XmlPullParser.TOKEN_ATTRIBUTE) {
          if (!"type".equals(parser.getAttributeName())) {
            throw new IllegalStateException("parsing error - " + parser.getDebugText());
          }
          final String type = parser.getAttributeValue();

          final String value = readString(parser);
          if (value == null) {
            throw new IllegalStateException("parsing error - " + parser.getDebugText());
          }

          fieldValue = getPrimitiveWrapper(type, value);
        } else {
          fieldValue = readObject(parser, classLoader);
          // readObject stops at the nested element's end; this moves on to the FIELD end.
          parser.readToken();
        }
        if (parser.lastToken() != XmlPullParser.TOKEN_END_ELEMENT) {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }

        // set the field to the object
        if (!Modifier.isStatic(field.getModifiers())) {
          field.setAccessible(true);
          // A mismatched collection is copied through the field type's Collection constructor, for
          // example an ArrayList value into a LinkedList field. Interface field types have no such
          // constructor and throw, and other mismatches reach field.set unchanged.
          if (fieldValue != null && !field.getType().isPrimitive() && !field.getType().isAssignableFrom(fieldValue.getClass())) {
            field.set(object, convert(fieldValue, field.getType()));
          } else {
            field.set(object, fieldValue);
          }
        }
      }

      // Moves to the next FIELD start or to the object's end element.
      parser.readToken();
    }
  }

  /**
   * To convert a Collection implementation to the field's collection type.
   *
   * @param value the value to convert
   * @param targetType the type to which the value is to be converted
   * @return the converted value
   */
  private static Object convert(final Object value, final Class<?> targetType) {
    if(Collection.class.isAssignableFrom(targetType)) {
      if(value instanceof Collection) {
        try {
          Constructor<?> targetTypeConstructor = targetType.getConstructor(Collection.class);
          return targetTypeConstructor.newInstance(value);
        } catch (NoSuchMethodException e) {
          throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
          throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        } catch (InstantiationException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return value;
  }

  /**
   * Sets a field-value for an object.
   *
   * @param fieldName nameo of the field to set
   * @param object where to write the field-value
   * @param value value to set
   */
  public static void setField(final String fieldName, final Object object, final Object value) {
    try {
      // getDeclaredField sees only fields declared on the runtime class itself, so inherited
      // fields throw.
      final Field field = object.getClass().getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(object, value);
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Tries to create the corresponding primitive-wrapper for a given primitive class, converted from string.
   *
   * @param type the primitive class
   * @param value the value to convert
   * @return if successful the wrapper-object
   */
  private static Object getPrimitiveWrapper(final String type, final String value) {
    if ("boolean".equals(type)) {
      // Only exact "true" gives true. "TRUE" or "1" give false here, unlike string2object.
      return "true".equals(value);
    } else if ("char".equals(type)) {
      // Takes the first character, so "abc" gives 'a', and an empty value throws
      // StringIndexOutOfBoundsException.
      return value.charAt(0);
    } else if ("int".equals(type)) {
      return Integer.parseInt(value);
    } else if ("long".equals(type)) {
      return Long.parseLong(value);
    } else if ("short".equals(type)) {
      return Short.parseShort(value);
    } else if ("float".equals(type)) {
      return Float.parseFloat(value);
    } else if ("double".equals(type)) {
      return Double.parseDouble(value);
    } else if ("byte".equals(type)) {
      // Out-of-range text throws NumberFormatException; for example "200" is rejected for byte.
      return Byte.parseByte(value);
    } else if ("java.lang.String".equals(type)) {
      return value;
    }
    // Any type not listed above, including wrapper class names, ends in an exception.
    throw new IllegalStateException("type = '" + type + "', value = '" + value + '\'');
  }
}
