/*
 * Entry points for turning objects into XML text and back, plus the reflective field lookup the
 * writer uses. Each save overload opens an XmlObjectWriter declaring UTF-8, may register fields to
 * skip and one field serializer, writes the object and closes the writer, which passes the
 * caller's Writer to IoUtil.safeClose. toXml does the same into a string, and fromXml delegates to
 * XmlObjectReader. getFields builds a name-sorted field map for each class and caches it.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.SortedMap;
import java.util.TreeMap;

public class XmlSerializerUtil {

    public static final String TAG_OBJECT = "OBJECT";
    public static final String TAG_CLASS = "CLASS";
    public static final String TAG_FIELD = "FIELD";
    public static final String TAG_NULL = "NULL";
    public static final String TAG_ARRAY = "ARRAY";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_CLASS = "class";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_TIMEZONE = "timezone";
    /**
     * Name of a static field a class can declare to decide whether its superclass's fields are
     * included. Any value other than Boolean.FALSE, including null, turns inclusion on.
     */
    public static final String SERIALIZE_SUPER_CLASS = "SERIALIZE_SUPER_CLASS";

    public static final String GALBEVO_PACKAGE_PREFIX = "de.galbevo.";
    public static final String ENCODING = "UTF-8";

    /**
     * A missing entry is rebuilt by getFields, so the cache only saves repeated reflection.
     */
    private static final Cache<Class<?>, SortedMap<String, Field>> FIELD_CACHE =
            Cache.Factory.create(CacheType.SOFT);

    public static void save(final Object o, final Writer out) throws IOException {
        // The cast selects the varargs overload with a null array, so no extra fields are skipped.
        save(o, out, (Field[]) null);
    }

    public static void save(final Object o, final Writer out,
                            final Field... ignoreFields) throws IOException {
        try (XmlObjectWriter writer = new XmlObjectWriter(out, ENCODING)) {
            // Fields are registered only for a non-null object; a null object is written as a NULL
            // element.
            if (o!=null && ignoreFields!=null) {
                writer.addTransientFields(ignoreFields);
            }
            writer.write(o);
        }
    }

    public static void save(final Object o, final Writer out,
                            final XmlFieldSerializer serializer) throws IOException {
        try (XmlObjectWriter writer = new XmlObjectWriter(out, ENCODING)) {
            if (o!=null && serializer!=null) {
                writer.addFieldSerializers(serializer);
            }
            writer.write(o);
        }
    }

    public static void save(final Object o, final Writer out,
                            final XmlFieldSerializer serializer, final Field... ignoreFields) throws IOException {
        try (XmlObjectWriter writer = new XmlObjectWriter(out, ENCODING)) {
            if (o!=null) {
                if (serializer!=null) {
                    writer.addFieldSerializers(serializer);
                }
                if (ignoreFields!=null) {
                    writer.addTransientFields(ignoreFields);
                }
            }
            writer.write(o);
        }
    }

    /**
     * An IOException becomes an IllegalStateException. Reading a StringWriter after closing it
     * still returns its text.
     */
    public static String toXml(final Object o) {
        final StringWriter out = new StringWriter();
        try {
            final XmlObjectWriter writer = new XmlObjectWriter(out, ENCODING);
            writer.write(o);

            writer.close();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        } finally {
            IoUtil.safeClose(out);
        }

        return out.toString();
    }

    public static Object fromXml(final String xml, final ClassLoader classLoader) throws IOException {
        return fromXml(new StringReader(xml), classLoader);
    }

    /**
     * Starting from null lets the finally block handle a constructor failure and still close the
     * reader when read throws.
     */
    public static Object fromXml(final Reader in, final ClassLoader classLoader) throws IOException {
        XmlObjectReader reader = null;
        try {
            reader = new XmlObjectReader(in, classLoader);
            return reader.read();
        } finally {
            IoUtil.safeClose(reader);
        }
    }

    /**
     * The returned map is the cached instance itself and must not be modified. Concurrent first
     * calls may each build a map for the same class.
     */
    static SortedMap<String, Field> getFields(final Class<?> clazz) {
        SortedMap<String, Field> map = FIELD_CACHE.get(clazz);
        if (map==null) {
            map = addFields(clazz, new TreeMap<String, Field>());
            FIELD_CACHE.set(clazz, map);
        }
        return map;
    }

    /**
     * Walks upward from the given class, putting its fields before its superclass's. Because keys
     * are names, a superclass field put later takes the place of a same-named subclass field.
     */
    private static SortedMap<String, Field> addFields(final Class<?> clazz, final SortedMap<String, Field> fields) {
        final Class<?> superClass = clazz.getSuperclass();
        // By default, superclass fields are included only for classes in the de.galbevo. package
        // tree, so fields of JDK and third-party base classes are left out.
        boolean serializeSuperClass = superClass!=null && superClass.getName().startsWith(GALBEVO_PACKAGE_PREFIX);
        for (final Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                if (SERIALIZE_SUPER_CLASS.equals(field.getName())) {
                    try {
                        field.setAccessible(true);
                        // For example, SERIALIZE_SUPER_CLASS = Boolean.TRUE includes even a JDK
                        // superclass, while FALSE stops the walk here. Each level's own flag
                        // decides whether the walk goes one level further.
                        serializeSuperClass = !Boolean.FALSE.equals(field.get(null));
                    } catch (final IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            } else {
                fields.put(field.getName(), field);
            }
        }

        // The recursion ends at Object, whose superclass is null.
        if (serializeSuperClass && superClass!=null) {
            addFields(superClass, fields);
        }
        return fields;
    }
}
