/*
 * Serializes an object graph to XML text by reflection. The constructor writes the XML declaration
 * and works out the highest character code the encoding can carry. write(Object) then recurses
 * through write(o, indent), which picks a tag shape by runtime type: simple values become one
 * OBJECT element with text; maps, collections and arrays nest their elements; any other object
 * lists its fields as FIELD elements. Fields to skip and field serializers must be registered
 * before write is called, because writeFields consults them for each field. Unsorted maps and sets
 * are sorted, so the same graph always gives the same text.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.EncodingUtil;
import de.galbevo.common.xml.DomWriter;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.Closeable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;

public class XmlObjectWriter implements Closeable {
  /**
   * Orders elements by their toString() text, so unsorted maps and sets come out in the same order
   * every time. A null element is ordered by the text "null".
   */
  private static final Comparator<Object> OBJECT_COMPARATOR = new Comparator<Object>() {
    public int compare(Object o1, Object o2) {
      return String.valueOf(o1).compareTo(String.valueOf(o2));
    }
  };

  /**
   * Target stream; flushed after each top-level write and closed by close().
   */
  private final Writer _out;
  /**
   * Characters above this code point are written as hexadecimal character references instead of
   * raw characters.
   */
  private final int _maxCharCode;
  /**
   * Fields skipped by writeFields in addition to static and transient ones. They are matched with
   * Field.equals, so a superclass field listed here is skipped in every subclass too.
   */
  private final Set<Field> _transientFields;
  /**
   * Checked in insertion order for each field; only the first serializer whose accept returns true
   * replaces the value, and later ones are not asked.
   */
  private final List<XmlFieldSerializer> _serializers;

  /**
   * The declaration is written at once, so a new writer has already produced output even if write
   * is never called.
   */
  public XmlObjectWriter(final Writer out, final String encoding) throws IOException {
    _out = out;
    _transientFields = new HashSet<Field>();
    _serializers = new ArrayList<XmlFieldSerializer>();

    final String mimeEncoding = EncodingUtil.getMimeFormat(encoding);
    _maxCharCode = DomWriter.getMaxCharCode(mimeEncoding);

    _out.write("<?xml version=\"1.0\" encoding=\"" + mimeEncoding + "\"?>\n");
  }

  public void addTransientFields(final Field... fields) {
    Collections.addAll(_transientFields, fields);
  }

  public void addFieldSerializers(final XmlFieldSerializer... serializers) {
    Collections.addAll(_serializers, serializers);
  }

  /**
   * Each call appends one root element at depth zero after the single declaration, then flushes.
   */
  public void write(final Object o) throws IOException {
    write(o, 0);
    _out.flush();
  }

  @Override
  public void close() {
    IoUtil.safeClose(_out);
  }

  /**
   * Each element starts with indent tabs, and nested content is written one level deeper.
   */
  private void write(final Object o, final int indent) throws IOException {
    writeIndent(indent);
    if (o==null) {
      _out.write("<NULL/>\n");
      return;
    }

    // beforeSave runs before the type dispatch, so any state it changes is what gets written.
    if (o instanceof XMLSerializerHook) {
      ((XMLSerializerHook) o).beforeSave();
    }
    final Class<?> c = o.getClass();

    // Every branch up to UUID writes a complete element ending in a newline. Only the final else
    // writes a separate, indented closing tag after the nested content.
    if (c.isArray()) {
      writeArray(c, o, indent);
    } else if (c==Class.class) {
      _out.write("<" + XmlSerializerUtil.TAG_CLASS + " " + XmlSerializerUtil.ATTRIBUTE_NAME + "=\"");
      _out.write(((Class) o).getName());
      _out.write("\"/>\n");
    } else if (o instanceof Boolean) {
      writeObjectTag(c.getName(), String.valueOf(o), true);
    } else if (o instanceof Date) {
      final Date date = (Date) o;
      // Dates become epoch milliseconds; for example, the epoch itself gives the text "0".
      writeObjectTag(c.getName(), Long.toString(date.getTime()), true);
    } else if (o instanceof Calendar) {
      final Calendar calendar = (Calendar) o;
      writeObjectTag(c.getName(), Long.toString(calendar.getTimeInMillis()), true, XmlSerializerUtil.ATTRIBUTE_TIMEZONE, calendar.getTimeZone().getID());
    } else if (o instanceof Number) {
      writeObjectTag(c.getName(), o.toString(), true);
    } else if (o instanceof CharSequence) {
      // The text stays on the tag's line, so no indentation is added inside the string. An empty
      // string gives an open and close pair rather than a self-closing tag.
      writeObjectTag(c.getName(), null, false);
      writeCharSequence((CharSequence) o);
      _out.write("</" + XmlSerializerUtil.TAG_OBJECT + ">\n");
    } else if (o instanceof Enum) {
      writeObjectTag(c.getName(), ((Enum<?>) o).name(), true);
    } else if (o instanceof Locale) {
      writeObjectTag(c.getName(), o.toString(), true);
    } else if (o instanceof UUID) {
      writeObjectTag(c.getName(), o.toString(), true);
    } else {
      if (o instanceof EnumMap) {
        // The key enum class goes in the type attribute, so it is recorded even when the map is
        // empty.
        writeObjectTag(c.getName(), null, false, XmlSerializerUtil.ATTRIBUTE_TYPE, getKeyType((EnumMap) o));
        _out.write('\n');

        writeMap((Map<?, ?>) o, indent + 1);
      } else if (o instanceof Map) {
        writeObjectTag(c.getName(), null, false);
        _out.write('\n');

        writeMap((Map<?, ?>) o, indent + 1);
      } else if (o instanceof Collection) {
        writeObjectTag(c.getName(), null, false);
        _out.write('\n');

        writeCollection((Collection<?>) o, indent + 1);
      } else {
        writeObjectTag(c.getName(), null, false);
        _out.write('\n');

        // Any type not matched above is written field by field.
        writeFields(o, indent + 1);
      }

      // Indented to the opening tag's depth because the nested content ended with a newline.
      writeIndent(indent);
      _out.write("</" + XmlSerializerUtil.TAG_OBJECT + ">\n");
    }
  }

  private void writeFields(final Object o, final int indent) throws IOException {
    final Class<?> c = o.getClass();

    // getFields returns fields sorted by name, so they are written in a stable alphabetical order.
    for (final Field field : XmlSerializerUtil.getFields(c).values()) {
      // Skips the synthetic field an inner class holds for its outer instance.
      if ("this$0".equals(field.getName())) {
        continue;
      }
      final int modifiers = field.getModifiers();
      if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || _transientFields.contains(field)) {
        continue;
      }
      // Lets private fields be read. An IllegalAccessException still becomes a
      // NotSerializableException naming class#field.
      field.setAccessible(true);
      final Class<?> type = field.getType();
      final String name = field.getName();

      writeIndent(indent);
      _out.write("<" + XmlSerializerUtil.TAG_FIELD + " " + XmlSerializerUtil.ATTRIBUTE_NAME + "=\"");
      _out.write(name);

      try {
        Object value = field.get(o);

        // The serializer's result replaces the value, but the branch below still uses the declared
        // type. A primitive field therefore gets a type attribute and the replacement's toString
        // text.
        for (final XmlFieldSerializer serializer : _serializers) {
          if (serializer.accept(o, field)) {
            value = serializer.serialize(o, field, value);
            break;
          }
        }

        // For example, an int field count holding 3 gives <FIELD name="count"
        // type="int">3</FIELD>.
        if (type.isPrimitive()) {
          _out.write("\" " + XmlSerializerUtil.ATTRIBUTE_TYPE + "=\"");
          _out.write(type.getName());
          _out.write("\">");
          assert value!=null;
          writeCharSequence(value.toString());
        } else if (value==null) {
          // The comment holds Class.toString of the declared type, e.g. "class java.lang.String".
          _out.write("\"><" + XmlSerializerUtil.TAG_NULL + "/><!-- " + type + " -->");
        } else {
          _out.write("\">\n");
          // The nested element records the value's runtime class, not the field's declared type.
          write(value, indent + 1);
          writeIndent(indent);
        }
        _out.write("</" + XmlSerializerUtil.TAG_FIELD + ">\n");
      } catch (final IllegalAccessException e) {
        throw new NotSerializableException(c.getName() + '#' + field.getName());
      }
    }
  }

  private void writeArray(final Class<?> c, final Object o, final int indent) throws IOException {
    _out.write("<" + XmlSerializerUtil.TAG_ARRAY + " " + XmlSerializerUtil.ATTRIBUTE_TYPE + "=\"");
    _out.write(c.getComponentType().getName());
    // A byte array becomes one Base64 text. Any other array, primitive ones included, writes each
    // element through write, where Array.get boxes primitives into wrapper objects.
    if (o instanceof byte[]) {
      _out.write("\">");
      _out.write(Base64.encode((byte[]) o, false));
    } else if (o==null) {
      _out.write("\"><" + XmlSerializerUtil.TAG_NULL + "/>");
    } else {
      _out.write("\">\n");
      for (int i = 0; i < Array.getLength(o); i++) {
        write(Array.get(o, i), indent + 1);
      }
      writeIndent(indent);
    }
    _out.write("</" + XmlSerializerUtil.TAG_ARRAY + ">\n");
  }

  private void writeMap(final Map<?, ?> map, final int indent) throws IOException {
    // Keys are copied so that sorting leaves the map untouched; a SortedMap keeps its own order.
    final List<?> keys = new ArrayList<Object>(map.keySet());
    if (!(map instanceof SortedMap)) {
      Collections.sort(keys, OBJECT_COMPARATOR); // sort to be stable
    }
    for (final Object key : keys) {
      // Each entry is two sibling elements, key then value, at the same depth with no wrapper, so
      // pairs are told apart only by position.
      write(key, indent);
      write(map.get(key), indent);
    }
  }

  private void writeCollection(final Collection<?> collection, final int indent) throws IOException {
    // Only unordered sets are sorted. Lists and other collections keep their iteration order, and
    // since Collections.sort is stable, elements with equal text keep their relative order.
    if (collection instanceof Set && !(collection instanceof SortedSet)) {
      final List<?> items = new ArrayList<Object>(collection);
      Collections.sort(items, OBJECT_COMPARATOR); // sort to be stable
      for (final Object o : items) {
        write(o, indent);
      }
    } else {
      for (final Object o : collection) {
        write(o, indent);
      }
    }
  }

  /**
   * attributes holds name/value pairs in alternating positions and must have an even length. With
   * closingTag the element is finished and followed by a newline; without it the element is left
   * open with no newline, and the caller writes the content and the closing tag.
   */
  private void writeObjectTag(final String className, final String text, final boolean closingTag, final String... attributes) throws IOException {
    _out.write('<');
    _out.write(XmlSerializerUtil.TAG_OBJECT);
    writeAttribute(XmlSerializerUtil.ATTRIBUTE_CLASS, className);

    if (attributes!=null && attributes.length > 0) {
      for (int i = 0; i < attributes.length; i += 2) {
        writeAttribute(attributes[i], attributes[i + 1]);
      }
    }

    if (closingTag) {
      if (text==null || text.isEmpty()) {
        _out.write("/>");
      } else {
        _out.write('>');
        writeCharSequence(text);
        _out.write("</");
        _out.write(XmlSerializerUtil.TAG_OBJECT);
        _out.write('>');
      }
      _out.write('\n');
    } else {
      _out.write('>');
      if (text!=null && !text.isEmpty()) {
        writeCharSequence(text);
      }
    }
  }

  /**
   * The value is written verbatim. Callers pass class names, type names and time zone IDs.
   */
  private void writeAttribute(final String name, final String value) throws IOException {
    _out.write(' ');
    _out.write(name);
    _out.write("=\"");
    _out.write(value);
    _out.write('\"');
  }

  /**
   * '\r' becomes a character reference so that XML line-end normalization does not turn it into
   * '\n' when the text is parsed.
   */
  private void writeCharSequence(final CharSequence s) throws IOException {
    for (int i = 0, len = s.length(); i < len; i++) {
      final char c = s.charAt(i);
      switch (c) {
        case '<':
          _out.write("&lt;");
          break;
        case '>':
          _out.write("&gt;");
          break;
        case '&':
          _out.write("&amp;");
          break;
        case '\r':
          _out.write("&#xD;");
          break;
        default:
          // Characters XML 1.0 does not allow are replaced by '?'. These are controls other than
          // tab and newline, lone surrogates (0xD800–0xDFFF), and 0xFFFE/0xFFFF. A complete
          // surrogate pair is written as one character.
          if (Character.isHighSurrogate(c) && i + 1 < len && Character.isLowSurrogate(s.charAt(i + 1))) {
            final int cp = Character.toCodePoint(c, s.charAt(++i));
            // For example, if _maxCharCode is 0xFFFF, U+1F600 is written as "&#x1f600;", since
            // toHexString gives lowercase digits.
            if (cp > _maxCharCode) {
              _out.write("&#x");
              _out.write(Integer.toHexString(cp));
              _out.write(';');
            } else {
              _out.write(c);
              _out.write(s.charAt(i));
            }
          } else if ((c < 0x20 || c > 0xD7FF) && (c < 0xE000 || c==0xFFFE || c==0xFFFF) && c!='\t' && c!='\n') {
            _out.write('?');
          } else if (c > _maxCharCode) {
            _out.write("&#x");
            _out.write(Integer.toHexString(c));
            _out.write(';');
          } else {
            _out.write(c);
          }
      }
    }
  }

  private void writeIndent(final int indent) throws IOException {
    for (int i = 0; i < indent; i++) {
      _out.write('\t');
    }
  }

  /**
   * Reads EnumMap's private keyType field by reflection; any failure becomes an
   * IllegalStateException.
   */
  private static String getKeyType(final EnumMap<?, ?> map) {
    try {
      final Field field = map.getClass().getDeclaredField("keyType");
      field.setAccessible(true);
      final Class<?> value = (Class<?>) field.get(map);
      return value.getName();
    } catch (final NoSuchFieldException e) {
      throw new IllegalStateException(e);
    } catch (final IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
