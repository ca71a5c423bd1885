/*
 * Converts a graph of Java objects into an XML document of nested CLASS, field and NULL elements,
 * and rebuilds such a graph from that XML using reflection over instance fields. On the write
 * side, the static save and toXml methods create one instance that holds the writer and the
 * highest character code that may be written raw. That instance recurses through write, which
 * dispatches on the runtime type to array, map, collection or field writers, and an ObjectPath of
 * ancestors rejects cycles. On the read side, load and fromXml drive a pull parser into
 * readObject, which dispatches on the name attribute and recurses the same way. Both sides share a
 * per-thread field cache, which the public entry points clear in their finally blocks.
 */
package de.galbevo.firstspirit.common.xml;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.EncodingUtil;
import de.galbevo.common.xml.DomWriter;
import de.galbevo.common.xml.XmlParser;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.firstspirit.common.FileBackup;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.server.PasswordPropertyContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides loading and saving of arbitrary trees of java objects to XML and from XML.
 *
 * All values stored in fields of the objects within the tree to be stored must be
 * of one of the well known java types like numbers, boolean, String, other objects (though,
 * these also must be subject to the above rules), arrays, collections and maps.
 *
 * String values are passed through {@link PasswordPropertyContext} when written and read, so that
 * passwords are stored in encrypted form and do not appear in plain text in the written xml.
 */
public class XmlSerializer
{
  /**
   * Class object handed to the Logging calls as their category, not a logger instance.
   */
  private static final Class<XmlSerializer> LOGGER = XmlSerializer.class;

  /**
   * The StringWriter holds chars, so the charset name passed on only decides the encoding named in
   * the XML declaration and which characters get escaped. An IOException cannot come from a
   * StringWriter in practice, but it is rethrown unchecked to keep the signature free of it.
   */
  public static String toXml(Object rootObject)
  {
    StringWriter out = new StringWriter();
    try
    {
      save(rootObject, "UTF8", out);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      // Drops this thread's cached field maps so reflection data does not stay attached to a
      // pooled thread after the call.
      CACHE.remove();
    }
    return out.toString();
  }

  /**
   * Writes to fileName plus ".new" first, for example "conf/a.xml" becomes "conf/a.xml.new", and
   * moves that file over the target only after serialization succeeded. A failure therefore leaves
   * the old target file untouched.
   */
  public static void save(Object rootObject, String fileName, boolean createBackupFile) throws IOException
  {
    File targetFile = new File(fileName);
    final File tmpFile = new File(fileName + ".new");
    File parentDir = targetFile.getParentFile();
    if (parentDir != null)
    {
      // The result is ignored; if the directories cannot be created, opening the stream on the
      // next line fails instead.
      parentDir.mkdirs();
    }
    FileOutputStream out = new FileOutputStream(tmpFile);
    boolean saved = false;
    try
    {
      save(rootObject, out);
      saved = true;
    }
    finally
    {
      // The temp file is closed before it is deleted or moved so that its content is complete and,
      // on some platforms, so that it can be renamed at all.
      out.close();
      if (!saved)
      {
        // On failure only the partial temp file goes away, and the exception from save keeps
        // propagating out of the finally block.
        tmpFile.delete();
      }
      else if (createBackupFile)
      {
        // create backup
        FileBackup.createBackupFile(targetFile.getCanonicalPath(), true);
        // After the backup step the code expects the target to be gone; if it is still there, the
        // failure is logged and the target is deleted so the move below can take its place.
        if (targetFile.exists())
        {
          Logging.logError("Backup failed for " + targetFile.getAbsolutePath(), XmlSerializer.class);
          targetFile.delete();
        }
        de.galbevo.common.io.IoUtil.move(tmpFile, targetFile);
      }
      else
      {
        // Without a backup the old target is deleted first so the move does not collide with an
        // existing file.
        targetFile.delete();
        de.galbevo.common.io.IoUtil.move(tmpFile, targetFile);
      }
    }
  }

  /**
   * The backup is taken before the handle's stream is opened. The whole document is built in
   * memory, and only then copied to the handle, so the handle receives either the complete XML or
   * nothing from this call. IoUtil.safeClose runs in every case.
   */
  public static void save(Object rootObject, FileHandle fileHandle, boolean createBackupFile) throws IOException
  {
    if (createBackupFile)
    {
      FileBackup.createBackupFile(fileHandle);
    }
    OutputStream fileHandleOut = fileHandle.getOutputStream();

    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      save(rootObject, out);
      out.writeTo(fileHandleOut);
    }
    finally
    {
      IoUtil.safeClose(fileHandleOut);
    }
  }

  public static void save(Object rootObject, OutputStream out) throws IOException
  {
    try
    {
      // The OutputStreamWriter is flushed by write(Object) but not closed, so the caller's stream
      // stays open and remains the caller's to close. An UnsupportedEncodingException is only
      // logged, which leaves the stream without any content.
      save(rootObject, "UTF8", new OutputStreamWriter(out, "UTF8"));
    }
    catch (UnsupportedEncodingException e)
    {
      Logging.logError(e.getMessage(), e, LOGGER);
    }
    finally
    {
      CACHE.remove();
    }
  }

  /**
   * Unlike the other save overloads, this entry point does not clear CACHE, so the thread keeps
   * its field cache until a later call to toXml, save(Object, OutputStream) or a fromXml entry
   * point removes it.
   */
  public static void save(Object o, String charsetName, Writer writer) throws IOException
  {

    new XmlSerializer(charsetName, writer).write(o);
  }

  private final Writer _out;
  /**
   * Highest character code written raw; characters above it are written as hexadecimal character
   * references by writeCharSequence.
   */
  private final int _maxCharCode;
  /**
   * Per-class lists of fields that writeFields skips; each serializer starts with an empty map.
   */
  private final Map<Class<?>,List<Field>> _ignoreFields;

  private XmlSerializer(String charsetName, Writer out) throws IOException
  {
    _out = out;
    _ignoreFields = new HashMap<Class<?>, List<Field>>();
    final String mimeEncoding = EncodingUtil.getMimeFormat(charsetName);
    _maxCharCode = DomWriter.getMaxCharCode(mimeEncoding);
    // The declaration is written as soon as the instance is created, so it always comes before the
    // root element.
    _out.write("<?xml version=\"1.0\" encoding=\"" + mimeEncoding + "\"?>\n");
  }

  private void write(Object o) throws IOException
  {
    // The root is wrapped in CLASSES at indent 1 with an empty path, so it has no ancestors to
    // clash with. The final flush pushes buffered characters through to an underlying stream.
    _out.write("<CLASSES>\n");
    write(new ObjectPath(), o, 1);
    _out.write("</CLASSES>");
    _out.flush();
  }

  private void write(ObjectPath path, Object o, int indent) throws IOException
  {

    // The indent is written before anything else, so every branch below only has to write its own
    // element, starting at the correct column.
    writeIndent(indent);

    if (o == null)
    {
      _out.write("<NULL/>\n");
      return;
    }

    // The hook runs before the cycle check and before any output for this object, so it can
    // prepare the state that the fields will show.
    if (o instanceof XMLSerializerHook)
    {
      ((XMLSerializerHook) o).beforeSave();
    }

    // The path holds only the containers on the way down from the root, compared by identity. An
    // object reached twice through sibling branches is simply written twice. Only a chain that
    // leads back to an ancestor throws: for A.b = B and B.a = A, the second A meets the path [A,
    // B].
    if (path.contains(o))
    {
      throw new IllegalStateException("The given object contains a circular reference:\n" + path.toString());
    }

    Class<?> c = o.getClass();
    // Arrays are checked before everything else because their elements are written by writeArray
    // with its own element layout.
    if (c.isArray())
    {
      writeArray(path, c, o, indent);
      return;
    }

    // Class objects are stored only by their name and are reloaded through the class loader on
    // read.
    if (c == Class.class)
    {
      _out.write("<CLASS name=\"Class\" className=\"");
      _out.write(((Class) o).getName());
      _out.write("\"/>\n");
      return;
    }

    // The runtime class name goes into the name attribute, so the reader can recreate the exact
    // subclass, for example a Date subclass or a TreeMap.
    _out.write("<CLASS name=\"");
    _out.write(c.getName());

    _out.write("\"");

    if (o instanceof Boolean)
    {
      if (Boolean.TRUE.equals(o))
      {
        _out.write(" value=\"true\"/>\n");
      }
      else
      {
        _out.write(" value=\"false\"/>\n");
      }
      return;
    }
    if (o instanceof java.util.Date)
    {
      java.util.Date date = (java.util.Date) o;
      _out.write(" millis=\"");
      _out.write(Long.toString(date.getTime()));
      _out.write("\"/>\n");
      return;
    }
    // A calendar needs both the instant and the zone ID so that readCalendar can restore its
    // fields in the same zone.
    if (o instanceof java.util.Calendar)
    {
      java.util.Calendar calendar = (java.util.Calendar) o;
      _out.write(" millis=\"");
      _out.write(Long.toString(calendar.getTimeInMillis()));
      _out.write("\" tz=\"");
      _out.write(calendar.getTimeZone().getID());
      _out.write("\"/>\n");
      return;
    }
    // Numbers are stored by toString. On read, string2object turns them back through a public
    // String constructor, for example Integer "42" or BigDecimal "1.50"; AtomicInteger and
    // AtomicLong have no such constructor and are handled separately there.
    if (o instanceof Number)
    {
      _out.write(" value=\"");
      _out.write(o.toString());
      _out.write("\"/>\n");
      return;
    }
    // Strings and StringBuffers become the element's text, not an attribute. The text passes
    // through PasswordPropertyContext.encryptPasswordProperty, whose context comes from the
    // property name pushed by writeFields or writeMap. It is escaped by writeCharSequence.
    if (o instanceof String || o instanceof StringBuffer)
    {
      _out.write(">");
      final CharSequence encodedString = PasswordPropertyContext.encryptPasswordProperty(o.toString());
      writeCharSequence(encodedString);
      _out.write("</CLASS>\n");
      return;
    }

    // Enums are stored by their constant name, which readEnum resolves with Enum.valueOf.
    if (o instanceof Enum)
    {
      _out.write(" value=\"");
      _out.write(((Enum) o).name());
      _out.write("\"/>\n");
      return;
    }

    // Locale.toString gives, for example, "de_DE"; readLocale splits it again on underscores.
    if (o instanceof java.util.Locale)
    {
      _out.write(" value=\"");
      _out.write(o.toString());
      _out.write("\"/>\n");
      return;
    }

    if (o instanceof java.util.UUID)
    {
      UUID uuid = (UUID) o;
      _out.write(" uuid=\"");
      _out.write(uuid.toString());
      _out.write("\"/>\n");
      return;
    }

    if (o instanceof Map)
    {
      // The key type of an EnumMap is read from its private keyType field, so that even an empty
      // EnumMap can be rebuilt. If that reflection fails, no type attribute is written, and
      // readMap then takes the key class from the first key.
      if (o instanceof EnumMap)
      {
        try
        {
          Field field = o.getClass().getDeclaredField("keyType");
          field.setAccessible(true);
          //noinspection unchecked
          Class value = (Class) field.get(o);
          // Restores the accessibility flag of the Field object once the value has been read.
          field.setAccessible(false);
          _out.write(" type=\"");
          _out.write(value.getName());
          _out.write("\"");
        }
        catch (Exception e)
        {
          // ignore all.
        }
      }
      _out.write(">\n");
      // Entries go one level deeper than the map's own element, which is closed at this object's
      // indent below.
      writeMap(path, (Map) o, indent + 1);
    }
    else
    {
      _out.write(">\n");
      // Any other object is either a collection, written as a list of entries, or a plain object,
      // written through its reflected fields.
      if (o instanceof Collection)
      {
        writeCollection(path, (Collection) o, indent + 1);
      }
      else
      {
        writeFields(path, o, indent + 1);
      }
    }
    writeIndent(indent);
    _out.write("</CLASS>\n");
  }

  /**
   * Byte arrays become one Base64 text node instead of one element per byte. Other arrays keep
   * their component type and length. For example, int[]{1, 2} becomes componentType="int"
   * length="2" with two java.lang.Integer children, because Array.get boxes each element.
   */
  private void writeArray(ObjectPath path, Class<?> c, Object o, int indent) throws IOException
  {

    int arraySize = Array.getLength(o);

    if (o instanceof byte[])
    {
      _out.write("<CLASS name=\"ByteArray\">");
      _out.write(Base64.encode((byte[]) o, false));
      _out.write("</CLASS>\n");
    }
    else
    {
      _out.write("<CLASS name=\"Array\" componentType=\"");
      _out.write(c.getComponentType().getName());
      _out.write("\" length=\"");
      _out.write(Integer.toString(arraySize));
      // A zero-length array is self-closing, so the reader finds no child elements.
      if (arraySize == 0)
      {
        _out.write("\"/>\n");
      }
      else
      {
        _out.write("\">\n");

        for (int i = 0; i < arraySize; i++)
        {
          // The array itself joins the path, labelled for example "int[0]", so an element that
          // refers back to the array is caught as a cycle.
          write(path.add(o, c.getComponentType().getName() + '[' + i + ']'), Array.get(o, i), indent + 1);
        }

        writeIndent(indent);
        _out.write("</CLASS>\n");
      }
    }
  }

  /**
   * Escapes text content for XML and for the target charset. Only &, < and > are escaped, not
   * quotes, because the result always lands in element text and never in an attribute.
   */
  private void writeCharSequence(final CharSequence s) throws IOException
  {
    final int len = s.length();
    for(int i = 0; i < len; i++)
    {
      final char c = s.charAt(i);
      switch(c)
      {
        // escape XML special characters
        case '&':
          _out.write("&amp;");
          break;
        case '<':
          _out.write("&lt;");
          break;
        case '>':
          _out.write("&gt;");
          break;
        case '\r':
          // A raw carriage return would be turned into a line feed by any XML parser's line-end
          // handling, so it is kept as a character reference.
          _out.write("&#xD;");
          break;
        default:
          // characters that are invalid in XML are replaced by '?'
          if(Character.isHighSurrogate(c) && i + 1 < len && Character.isLowSurrogate(s.charAt(i + 1)))
          {
            final int cp = Character.toCodePoint(c, s.charAt(++i));
            if(cp > _maxCharCode)
            {
              _out.write("&#x" + Integer.toHexString(cp) + ';');
            }
            else
            {
              _out.write(c);
              _out.write(s.charAt(i));
            }
          }
          else if(!(c >= 0x0020 && c <= 0xD7FF || c >= 0xE000 && c != 0xfffe && c != 0xffff || c == 0x0009 || c == 0x000A))
          {
            // drop character
            _out.write('?');
          }
          else if(c > _maxCharCode)
          {
            // escape character
            _out.write("&#x");
            _out.write(Integer.toHexString(c));
            _out.write(';');
          }
          else
          {
            // write raw
            _out.write(c);
          }
      }
    }
  }

  private void writeMap(ObjectPath path, Map<?, ?> map, int indent) throws IOException
  {
    // Comparators are not recorded, and the reader rebuilds sorted maps with their no-arg
    // constructor, which uses natural ordering. A sorted map with its own comparator is therefore
    // refused instead of being read back in a different order.
    if (map instanceof SortedMap)
    {
      final Comparator<?> comparator = ((SortedMap) map).comparator();
      if (comparator != null)
      {
        throw  new IllegalStateException("unsupported type " + comparator.getClass().getName());
      }
    }

    // The replacement map is built only for its exception. A Collections wrapper that the reader
    // does not know fails before any entry is written.
    if (isJavaUtilsCollectionsClass(map.getClass()))
    {
      // fails early for map types that cannot be read back
      createReplacementMap(map.getClass());
    }

    for (Map.Entry<?, ?> entry : map.entrySet())
    {
      // Key and value are written as consecutive sibling elements at the same indent with no
      // wrapper element, so readMap depends on strict key/value alternation.
      write(path.add(map, map.getClass().getName() + "#key"), entry.getKey(), indent);
      // The key is pushed as the property name while the value is written, so that
      // PasswordPropertyContext sees the same name for the value's strings that readMap pushes on
      // the way back in.
      try (final PasswordPropertyContext.PopPropertyName ignored = PasswordPropertyContext.pushPropertyName(entry.getKey()))
      {
        write(path.add(map, map.getClass().getName() + "#value"), entry.getValue(), indent);
      }
    }
  }

  private void writeCollection(ObjectPath path, Collection<?> col, int indent) throws IOException
  {
    // Same rule as for sorted maps: a set with its own comparator could not be rebuilt with the
    // same ordering.
    if (col instanceof SortedSet)
    {
      final Comparator<?> comparator = ((SortedSet) col).comparator();
      if (comparator != null)
      {
        throw  new IllegalStateException("unsupported type " + comparator.getClass().getName());
      }
    }

    if (isJavaUtilsCollectionsClass(col.getClass()))
    {
      // fails early for collection types that cannot be read back
      createReplacementCollection(col.getClass());
    }

    // Entries are written in iteration order as sibling elements, and readCollection adds them
    // back in that order.
    for (Object o : col)
    {
      write(path.add(col, col.getClass().getName() + "#entry"), o, indent);
    }
  }

  private void writeFields(ObjectPath path, Object o, int indent) throws IOException
  {
    Class<?> c = o.getClass();
    // The map comes from the per-thread cache and includes the superclass fields chosen by
    // collectFields.
    Map<String, Field> name2field = getFields(c);
    for (Field field : name2field.values())
    {
      // this$0 is the reference an inner class holds to its enclosing instance. Writing it would
      // pull the whole outer object into the output.
      if ("this$0".equals(field.getName()))
      {
        continue;
      }
      int modifiers = field.getModifiers();
      List<Field> ignoreFields = _ignoreFields.get(c);
      if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || (ignoreFields != null && ignoreFields.contains(field)))
      {
        continue;
      }
      field.setAccessible(true);
      Class<?> type = field.getType();
      String name = field.getName();
      writeIndent(indent);
      _out.write("<field name=\"");
      _out.write(name);
      try
      {
        Object value = field.get(o);
        // Primitive fields are written inline, for example int count = 3 becomes <field
        // name="count" type="int" value="3"/>. parseFields reads this form through
        // getPrimitiveWrapper.
        if (type.isPrimitive())
        {
          _out.write("\" type=\"");
          _out.write(type.getName());
          _out.write("\" value=\"");
          _out.write(value.toString());
          _out.write("\"/>\n");
        }
        else
        {
          _out.write("\">\n");
          // The field name is the property context for any strings inside the value and is popped
          // again when the try block ends, even if writing fails.
          try (final PasswordPropertyContext.PopPropertyName ignored = PasswordPropertyContext.pushPropertyName(name))
          {
            write(path.add(o, c.getName() + '#' + field.getName()), value, indent + 1);
          }
          writeIndent(indent);
          _out.write("</field>\n");
        }
      }
      catch (IllegalAccessException e)
      {
        // An inaccessible field turns into NotSerializableException named as Class#field, which
        // lets the caller see which member blocked the write.
        throw new NotSerializableException(c.getName() + '#' + field.getName());
      }
    }
  }

  private void writeIndent(int indent) throws IOException
  {
    for (int i = 0; i < indent; i++)
    {
      _out.write('\t');
    }
  }

  /**
   * Uses the shared DEFAULT_CLASS_LOADER, which caches the classes it has resolved.
   */
  public static Object load(String fileName, boolean tryBackup)
  {
    return load(fileName, tryBackup, DEFAULT_CLASS_LOADER);
  }

  public static Object load(FileHandle fileHandle, boolean tryBackup)
  {
    return load(fileHandle, tryBackup, DEFAULT_CLASS_LOADER);
  }

  /**
   * A missing or empty file counts as absent. Without tryBackup it yields null; with it, the
   * latest backup is loaded instead. If parsing fails, one fallback to the backup is attempted.
   * tryBackupUsed and the false passed to the nested load limit the fallback to a single step.
   */
  public static Object load(FileHandle fileHandle, boolean tryBackup, ClassLoader classLoader)
  {
    boolean tryBackupUsed = false;
    if (!fileHandle.exists() || fileHandle.getSize() == 0)
    {
      if (!tryBackup)
      {
        Logging.logInfo("File '" + fileHandle.getPath() + "' not found", LOGGER);
        return null;
      }
      String path = fileHandle.getPath();
      Logging.logInfo("could not find xml file '" + path + "' - using backup", LOGGER);
      fileHandle = FileBackup.getLatestBackupFileHandle(fileHandle);

      tryBackupUsed = true;
      if (fileHandle == null || !fileHandle.exists())
      {
        Logging.logInfo("no backup file found for file '" + path + '\'', LOGGER);
        return null;
      }
    }
    try
    {
      // fromXml closes the reader, and with it the handle's input, in its finally block.
      return fromXml(new InputStreamReader(fileHandle.load(), "UTF8"), classLoader);
    }
    catch (RuntimeException e)
    {
      if (tryBackup && !tryBackupUsed)
      {
        FileHandle latestBackupFileHandle = FileBackup.getLatestBackupFileHandle(fileHandle);
        if (latestBackupFileHandle != null)
        {
          Logging.logError("error reading xml file '" + fileHandle.getPath() + "' - " + e + " --> using backup", LOGGER);
          return load(latestBackupFileHandle, false, classLoader);
        }
      }
      Logging.logError("error reading xml file '" + fileHandle.getPath() + '\'', LOGGER);
      throw e;
    }
    catch (IOException e)
    {
      if (tryBackup && !tryBackupUsed)
      {
        // For I/O failures the backup is located by file name and loaded through the String-based
        // overload.
        String backupPath = FileBackup.getLatestBackupFilename(fileHandle.getPath());
        if (backupPath != null)
        {
          return load(backupPath, false, classLoader);
        }
        Logging.logInfo("no backup file found for file '" + fileHandle.getPath() + '\'', LOGGER);
        return null;
      }
      throw new IOError("error reading '" + fileHandle.getPath() + '\'', e);
    }
  }

  /**
   * A ClassLoader is created inside doPrivileged because, under a security manager, constructing
   * one needs a permission that the calling code may lack. One instance, and so one class cache,
   * is shared by every load that does not pass its own loader.
   */
  private static final ClassLoader DEFAULT_CLASS_LOADER = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>()
  {
    @Override
    public ClassLoader run()
    {
      return new DefaultClassLoader(XmlSerializer.class.getClassLoader());
    }
  });

  public static Object load(String fileName, boolean tryBackup, ClassLoader classLoader)
  {
    return load(fileName, tryBackup, classLoader, DefaultErrorHandler.INSTANCE);
  }

  /**
   * loads an object from an XML file.
   *
   * @param fileName the file's path
   * @param tryBackup if true the latest backup file will be loaded if the file specified by fileName does not exist,
   *                  is empty or cannot be read.
   * @param classLoader a class loader to be used to find the classes for the serialized data
   * @param errorHandler handles classes that cannot be found
   * @return the deserialized object, or null
   */
  public static Object load(String fileName, boolean tryBackup, ClassLoader classLoader, ErrorHandler errorHandler)
  {
    // Follows the same backup rules as the FileHandle overload: an absent or empty file with
    // tryBackup switches to the latest backup. A failure on the original file falls back once, and
    // a failure on a backup propagates, because tryBackupUsed is set.
    File file = new File(fileName);
    boolean tryBackupUsed = false;
    if (!file.exists() || file.length() == 0)
    {
      if (!tryBackup)
      {
        Logging.logInfo("File '" + fileName + "' not found", LOGGER);
        return null;
      }
      Logging.logInfo("could not find xml file '" + fileName + "' - using backup", LOGGER);
      String backupPath = FileBackup.getLatestBackupFilename(fileName);
      if (backupPath != null)
      {
        file = new File(backupPath);
        tryBackupUsed = true;
      }
      if (backupPath == null || !file.exists())
      {
        Logging.logInfo("no backup file found for file '" + fileName + '\'', LOGGER);
        return null;
      }
    }
    try
    {
      // The FileInputStream is closed by fromXml through the reader it wraps.
      return fromXml(new InputStreamReader(new FileInputStream(file), "UTF8"), classLoader, errorHandler);
    }
    catch (RuntimeException e)
    {
      if (tryBackup && !tryBackupUsed)
      {
        Logging.logError("error reading xml file '" + fileName + "' - using backup", LOGGER);
        String backupPath = FileBackup.getLatestBackupFilename(fileName);
        if (backupPath != null)
        {
          // The retry passes tryBackup false, so a damaged backup ends the chain instead of
          // looking for another one.
          return load(backupPath, false, classLoader);
        }
        Logging.logInfo("no backup file found for file '" + fileName + '\'', LOGGER);
        return null;
      }
      Logging.logError("error reading xml file '" + fileName + '\'', LOGGER);
      throw e;
    }
    catch (IOException e)
    {
      if (tryBackup && !tryBackupUsed)
      {
        String backupPath = FileBackup.getLatestBackupFilename(fileName);
        if (backupPath != null)
        {
          return load(backupPath, false, classLoader);
        }
        Logging.logInfo("no backup file found for file '" + fileName + '\'', LOGGER);
        return null;
      }
      throw new IOError("error reading '" + file.getPath() + '\'', e);
    }
  }

  /**
   * Checked parser and reflection exceptions are wrapped in IllegalStateException, while runtime
   * exceptions pass through unchanged. The thread's field cache is cleared either way.
   */
  public static Object fromXml(String xmlData)
  {
    try
    {
      return fromXml(XmlPullParser.create(xmlData), DEFAULT_CLASS_LOADER, DefaultErrorHandler.INSTANCE);
    }
    catch (RuntimeException e)
    {
      throw  e;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      CACHE.remove();
    }
  }

  public static Object fromXml(Reader in) throws IOException
  {
    return fromXml(in, DEFAULT_CLASS_LOADER);
  }

  public static Object fromXml(Reader in, ClassLoader classLoader) throws IOException
  {
    return fromXml(in, classLoader, DefaultErrorHandler.INSTANCE);
  }

  public static Object fromXml(Reader in, ClassLoader classLoader, ErrorHandler errorHandler) throws IOException
  {
    XmlPullParser parser = new XmlPullParser(in);
    try
    {
      // Null arguments fall back to this class's own loader and to the rethrowing handler.
      return fromXml(parser,
          (classLoader != null) ? classLoader : XmlSerializer.class.getClassLoader(),
          (errorHandler != null) ? errorHandler : DefaultErrorHandler.INSTANCE);
    }
    catch (RuntimeException e)
    {
      if (Logging.isDebugEnabled(LOGGER))
      {
        // Only the debug log records the parser position at which the failure happened; the
        // rethrown exception itself carries no position.
        Logging.logDebug("at " + parser.getLine() + ", " + parser.getCol() + ": " + e.toString(), e, LOGGER);
      }
      throw  e;
    }
    catch (Exception e)
    {
      if (Logging.isDebugEnabled(LOGGER))
      {
        Logging.logDebug("at " + parser.getLine() + ", " + parser.getCol() + ": " + e.toString(), e, LOGGER);
      }
      throw new IllegalStateException(e);
    }
    finally
    {
      // Closing here means the reader passed in always belongs to this method, whether parsing
      // succeeds or not.
      in.close();
      CACHE.remove();
    }
  }

  // parser token codes: 0 = start tag, 1 = end tag, 2 = attribute, 3/5 = text, 4 = end of document
  private static Object fromXml(XmlPullParser parser,ClassLoader classLoader, ErrorHandler errorHandler)
      throws IOException, IllegalAccessException, InstantiationException,
             ClassNotFoundException, InvocationTargetException, NoSuchMethodException
  {

    // Sets the parser modes before the first token is read.
    parser.setInternNamesMode(false);
    parser.setMixedContentMode(false);

    int token = parser.readToken();
    // Empty input yields null rather than an error.
    if (token == XmlParser.TOKEN_EOF)
    {
      return null;
    }

    // A bare CLASS root is accepted as well as the CLASSES wrapper.
    if (token != XmlParser.TOKEN_START_ELEMENT || !("CLASSES".equals(parser.getTagName()) || "CLASS".equals(parser.getTagName())))
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }

    if ("CLASSES".equals(parser.getTagName()))
    {
      // After CLASSES, the next token is either its end tag, so "<CLASSES></CLASSES>" gives null,
      // or the first child's start tag, which is the position readObject requires.
      if (parser.readToken() == XmlParser.TOKEN_END_ELEMENT)
      {
        return null;
      }
    }

    return readObject(parser, classLoader, null, errorHandler);
  }


  /**
   * On entry the current token must be the start tag of a CLASS or NULL element, and on return the
   * parser stands on that element's end tag, so callers read one more token to move on. owner is
   * only non-null when an array is being filled, and it is passed to the error handler.
   */
  private static Object readObject(final XmlPullParser parser,
                                   ClassLoader classLoader,
                                   Object owner,
                                   final ErrorHandler errorHandler) throws IOException, ClassNotFoundException, IllegalAccessException,
                                                    InstantiationException, InvocationTargetException, NoSuchMethodException
  {
    try
    {

      if ("NULL".equals(parser.getTagName()))
      {
        if (parser.readToken() != XmlParser.TOKEN_END_ELEMENT)
        {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }
        return null;
      }

      if (!"CLASS".equals(parser.getTagName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      // The name attribute must come first, because everything else is chosen by it.
      if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE || !"name".equals(parser.getAttributeName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      String className = parser.getAttributeValue();

      // These pseudo names are handled before loadClass because "ByteArray", "Array" and "Class"
      // are not loadable class names. "string" is accepted as a second name for String.
      if ("string".equals(className) || "java.lang.String".equals(className))
      {
        return readString(parser);
      }

      if ("java.lang.StringBuffer".equals(className))
      {
        return readStringBuffer(parser);
      }

      if ("ByteArray".equals(className)) { return readByteArray(parser); }

      if ("Array".equals(className))
      {
        return readArray(parser, classLoader, errorHandler);
      }

      if ("Class".equals(className)) { return readClass(parser, classLoader); }

      // A ClassNotFoundException from here is caught at the end of this method and handed to the
      // error handler.
      Class<?> clazz = classLoader.loadClass(className);

      if (Date.class.isAssignableFrom(clazz))
      {
        //noinspection unchecked
        return readDate(parser, (Class<Date>) clazz);
      }

      if (Calendar.class.isAssignableFrom(clazz))
      {
        //noinspection unchecked
        return readCalendar(parser, (Class<Calendar>) clazz);
      }

      if (Map.class.isAssignableFrom(clazz)) { return readMap(parser, clazz, classLoader, errorHandler); }

      if (Collection.class.isAssignableFrom(clazz))
      {
        // An EnumSet has no public constructor, so its entries are read into an ArrayList and
        // copied into a new EnumSet.
        if (EnumSet.class.isAssignableFrom(clazz))
        {
          //noinspection unchecked
          return EnumSet.copyOf((Collection) readCollection(parser, ArrayList.class, classLoader, errorHandler));
        }
        return readCollection(parser, clazz, classLoader, errorHandler);
      }

      if (Enum.class.isAssignableFrom(clazz)) { return readEnum(parser, clazz); }

      if (Locale.class.isAssignableFrom(clazz)) { return readLocale(parser); }

      if (UUID.class.isAssignableFrom(clazz)) { return readUUID(parser); }

      // An attribute after name means a single-value type, such as Boolean or a Number, written in
      // the value form.
      if (parser.readToken() == XmlParser.TOKEN_ATTRIBUTE)
      {
        if (!"value".equals(parser.getAttributeName()))
        {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }

        Object result = string2object(clazz, parser.getAttributeValue());

        if (parser.readToken() != XmlParser.TOKEN_END_ELEMENT)
        {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }
        return result;
      }

      Object result;
      // Plain objects need a no-arg constructor of any visibility, which setAccessible opens.
      // Without one, NoSuchMethodException reaches the caller.
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      result = constructor.newInstance();

      if (parser.lastToken() == XmlParser.TOKEN_START_ELEMENT)
      {
        parseFields(parser, result, classLoader, errorHandler);
      }

      // afterLoad runs only after every field has been set.
      if (result instanceof XMLSerializerHook)
      {
        ((XMLSerializerHook)result).afterLoad();
      }
      return result;

    }
    catch (ClassNotFoundException e)
    {
      try
      {
        // The handler's result stands in for the object that could not be read. skipCurrentElement
        // runs even when the handler rethrows, so that tokens up to the element's end tag are
        // consumed.
        return errorHandler.onError(e, owner);
      }
      finally
      {
        skipCurrentElement(parser);
      }
    }
  }

  /**
   * Counts nesting, starting at 1 for the element whose start tag was already read, and returns on
   * its matching end tag. For <CLASS name="x"><field><CLASS/></field></CLASS> the depth goes 2, 3,
   * 2, 1, 0 and the method stops at the outer end tag.
   */
  private static void skipCurrentElement(final XmlPullParser parser)
  {
    int depth = 1;
    int token;
    do
    {
      token = parser.readToken();
      switch(token)
      {
        case XmlParser.TOKEN_START_ELEMENT:
          depth++;
          break;
        case XmlParser.TOKEN_END_ELEMENT:
          if(--depth == 0)
          {
            return;
          }
          break;
      }
    }
    while (true);
  }

  /**
   * The millis attribute is set on a new instance of the recorded calendar class, created with its
   * public no-arg constructor, and the zone from tz is applied after it.
   */
  private static Calendar readCalendar(XmlPullParser parser, Class<Calendar> clazz) throws IllegalAccessException, InstantiationException {

    if (parser.readToken() == XmlParser.TOKEN_ATTRIBUTE)
    {
      if (!"millis".equals(parser.getAttributeName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      Calendar calendar = clazz.newInstance();
      calendar.setTimeInMillis(Long.parseLong(parser.getAttributeValue()));

      if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE || !"tz".equals(parser.getAttributeName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      calendar.setTimeZone(TimeZone.getTimeZone(parser.getAttributeValue()));

      parser.readToken();
      assert parser.lastToken() == XmlParser.TOKEN_END_ELEMENT : parser.getDebugText();
      return calendar;
    }
    else if (parser.lastToken() == XmlParser.TOKEN_START_ELEMENT && "field".equals(parser.getTagName())) {
      int token;
      do
      {
        token = parser.readToken();
      }
      while (token != XmlParser.TOKEN_END_ELEMENT);

      do
      {
        token = parser.readToken();
      }
      while (token != XmlParser.TOKEN_END_ELEMENT);

      return clazz.newInstance();
    }

    throw new IllegalStateException("parsing error - " + parser.getDebugText());
  }

  /**
   * The millis value is read as epoch milliseconds and set on a new instance of the recorded Date
   * class, created through its public no-arg constructor, so subclasses survive the round trip.
   */
  private static Date readDate(XmlPullParser parser, Class<Date> clazz) throws IllegalAccessException, InstantiationException
  {

    if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE)
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }

    if (!"millis".equals(parser.getAttributeName()))
    {
      if (!"value".equals(parser.getAttributeName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE && !"millis".equals(parser.getAttributeName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

    }

    long time = Long.parseLong(parser.getAttributeValue());

    Date date = clazz.newInstance();
    date.setTime(time);

    parser.readToken();
    assert parser.lastToken() == XmlParser.TOKEN_END_ELEMENT : parser.getDebugText();

    return date;
  }

  private static UUID readUUID(XmlPullParser parser)
  {

    if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE)
    {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }

    if (!"uuid".equals(parser.getAttributeName()))
    {
        throw new IllegalStateException("parsing error - expected attribute name 'uuid' " + parser.getDebugText());
    }

    // UUID.fromString throws IllegalArgumentException on malformed text.
    UUID uuid = UUID.fromString(parser.getAttributeValue());
    parser.readToken();
    assert parser.lastToken() == XmlParser.TOKEN_END_ELEMENT : parser.getDebugText();

    return uuid;
  }

  /**
   * Checks the special cases in order and then falls back to a public constructor taking one
   * String. Booleans accept "true" in any case or "1", so "TRUE" and "1" both give true. Dates use
   * the long constructor with epoch milliseconds. A class without a String constructor causes an
   * IllegalStateException.
   */
  public static <T> T string2object(Class<T> clazz, String attributeValue) throws IllegalAccessException, InvocationTargetException,
                                                                         InstantiationException
  {
    if (clazz == String.class)
    {
      return clazz.cast(attributeValue);
    }
    else if (Date.class.isAssignableFrom(clazz))
    {
      return createInstance(clazz, long.class, Long.parseLong(attributeValue));
    }
    else if (Boolean.class.isAssignableFrom(clazz))
    {
      return clazz.cast(("true".equalsIgnoreCase(attributeValue) || "1".equals(attributeValue)) ? Boolean.TRUE : Boolean.FALSE);
    }
    else if (AtomicInteger.class == clazz)
    {
      return clazz.cast(new AtomicInteger(Integer.parseInt(attributeValue)));
    }
    else if (AtomicLong.class == clazz)
    {
      return clazz.cast(new AtomicLong(Long.parseLong(attributeValue)));
    }
    else if (UUID.class == clazz)
    {
      return clazz.cast(UUID.fromString(attributeValue));
    }
    return createInstance(clazz, String.class, attributeValue);
  }

  /**
   * Dates become epoch milliseconds, matching string2object, and anything else becomes its
   * toString. value must not be null.
   */
  public static String object2string(Object value)
  {
    if (value instanceof String)
    {
      return (String) value;
    }
    else if (value instanceof Date)
    {
      return Long.toString(((Date) value).getTime());
    }
    else if (value instanceof Number)
    {
      return value.toString();
    }
    return value.toString();
  }

  private static <T> T createInstance(Class<T> clazz, Class<?> paramClass, Object initarg) throws InstantiationException,
                              IllegalAccessException, InvocationTargetException {
    Constructor<T> constructor;
    try
    {
      // getConstructor finds only public constructors, unlike the no-arg lookup in readObject.
      constructor = clazz.getConstructor(paramClass);
      return constructor.newInstance(initarg);
    }
    catch (NoSuchMethodException e)
    {
      throw new IllegalStateException("cannot instantiate " + clazz.getName() + ", no constructor (" + paramClass.getName() + ')');
    }
  }


  /**
   * Accepts three layouts: a value attribute, a text or CDATA child, or an immediate end tag. An
   * empty string is written as ">" followed directly by "</CLASS>", so the end-tag case returns ""
   * without going through decryption. The other two layouts are passed through
   * decryptPasswordProperty.
   */
  private static String readString(XmlPullParser parser)
  {
    String value;
    int token = parser.readToken();
    if (token == XmlParser.TOKEN_ATTRIBUTE)
    {
      if (!"value".equals(parser.getAttributeName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      final String attributeValue = parser.getAttributeValue();
      value = PasswordPropertyContext.decryptPasswordProperty(attributeValue);
    }
    else if (token == XmlParser.TOKEN_TEXT || token == XmlParser.TOKEN_CDATA)
    {
      final String textValue = parser.getTextValue();
      value = PasswordPropertyContext.decryptPasswordProperty(textValue);
    }
    else if (token == XmlParser.TOKEN_END_ELEMENT)
    {
      return "";
    }
    else
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    if (parser.readToken() != XmlParser.TOKEN_END_ELEMENT)
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    return value;
  }

  private static Object readStringBuffer(XmlPullParser parser)
  {
    // Reuses the text reading of readString, so the content goes through the same decryption call.
    return new StringBuffer(readString(parser));
  }

  private static byte[] readByteArray(XmlPullParser parser)
  {
    // The Base64 text is read by readString and therefore also passes through
    // decryptPasswordProperty before it is decoded.
    final String base64Data = readString(parser);
    return Base64.decode(base64Data);
  }

  private static Object readEnum(XmlPullParser parser, Class<?> clazz)
  {
    if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE)
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }

    // Either attribute name is accepted. Enum.valueOf throws IllegalArgumentException for a
    // constant name the enum does not have.
    if (!("value".equals(parser.getAttributeName())) && !("name".equals(parser.getAttributeName())))
    {
      throw new IllegalStateException("expected attribute 'value' - " + parser.getDebugText());
    }

    Object result = Enum.valueOf((Class) clazz, parser.getAttributeValue());

    parser.readToken();
    assert parser.lastToken() == XmlParser.TOKEN_END_ELEMENT : parser.getDebugText();

    return result;
  }

  private static Locale readLocale(XmlPullParser parser)
  {
    if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE)
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }

    if (!("value".equals(parser.getAttributeName())))
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }

    final String localeString = parser.getAttributeValue();
    // Up to three parts become language, country and variant, with missing parts left empty:
    // "de_DE" gives language de and country DE, and "en" gives language en only.
    final String[] localeParts = localeString.split("_");
    final Locale result = new Locale(
      localeParts.length > 0 ? localeParts[0] : "",
      localeParts.length > 1 ? localeParts[1] : "",
      localeParts.length > 2 ? localeParts[2] : ""
    );

    parser.readToken();
    assert parser.lastToken() == XmlParser.TOKEN_END_ELEMENT : parser.getDebugText();

    return result;
  }

  private static Object readMap(XmlPullParser parser, Class<?> clazz, ClassLoader classLoader, final ErrorHandler errorHandler)
      throws IOException, ClassNotFoundException, IllegalAccessException,
             InstantiationException, InvocationTargetException, NoSuchMethodException
  {
    // A Collections wrapper such as an unmodifiable map is filled through a mutable replacement
    // and wrapped again at the end.
    boolean useCollectionClass = isJavaUtilsCollectionsClass(clazz);
    
    Map<Object, Object> result;
    if (useCollectionClass)
    {
      result = createReplacementMap(clazz);
    }
    else if (EnumMap.class.isAssignableFrom(clazz))
    {
      // Without a type attribute, the key class of an EnumMap is taken from the first key. That
      // first key and its value are read here, and the loop below reads the remaining pairs.
      int token = parser.readToken();
      if (token == XmlParser.TOKEN_START_ELEMENT)
      {
        Enum<?> key = (Enum<?>) readObject(parser, classLoader, null, errorHandler);
        if (key == null)
        {
          throw new IllegalStateException("parsing error, enum key is missing - " + parser.getDebugText());

        }
        result = new EnumMap(key.getClass());
        if (parser.readToken() != XmlParser.TOKEN_START_ELEMENT)
        {
          throw new IllegalStateException("parsing error - " + parser.getDebugText());
        }

        result.put(key, readObject(parser, classLoader, null, errorHandler));
      }
      else if (token == XmlParser.TOKEN_ATTRIBUTE)
      {
        // EnumMap
        if (!"type".equals(parser.getAttributeName()))
        {
          throw new IllegalStateException("parsing error - missing attribute 'type' - " + parser.getDebugText());
        }

        String typeClass = parser.getAttributeValue();
        Class<?> value = classLoader.loadClass(typeClass);
        result = new EnumMap(value);

      }
      else
      {
        Logging.logError("parsing error - could not specify key type for enum map - " + parser.getDebugText(), LOGGER);
        // An EnumMap element with neither a type attribute nor a first entry reads back as null.
        return null;
      }
    }
    else
    {
      // Other maps need a public no-arg constructor; a TreeMap created this way uses natural
      // ordering, matching the comparator check in writeMap.
      result = (Map<Object, Object>)clazz.newInstance();
    }

    Object key, value;
    // Each round reads one key and then its value, each leaving the parser on its end tag. The
    // loop ends when the map's own end tag appears where a key was expected.
    while (parser.readToken() == XmlParser.TOKEN_START_ELEMENT)
    {
      key = readObject(parser, classLoader, null, errorHandler);

      if (parser.readToken() != XmlParser.TOKEN_START_ELEMENT)
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      // Pushes the key as the property name, mirroring writeMap, so the value's strings are
      // decrypted in the same context in which they were encrypted.
      try (final PasswordPropertyContext.PopPropertyName ignored = PasswordPropertyContext.pushPropertyName(key))
      {
        value = readObject(parser, classLoader, null, errorHandler);
        result.put(key, value);
      }
    }
    
    if (useCollectionClass)
    {
      return replace(result, clazz);
    }
    
    return result;
  }


  private static boolean isJavaUtilsCollectionsClass(Class<?> clazz)
  {
    // Matches nested classes of java.util.Collections, such as
    // "java.util.Collections$UnmodifiableMap".
    return clazz.getName().startsWith(Collections.class.getName() + '$');
  }

  private static Map<Object, Object> createReplacementMap(Class<?> clazz)
  {
    String clazzName = clazz.getName();
    // The part after the first '$', for example "SynchronizedMap" from
    // "java.util.Collections$SynchronizedMap".
    final String cname = clazzName.substring(clazzName.indexOf('$') + 1);
    switch (cname)
    {
    case "EmptyMap":
      // No entries are expected for an empty map, so the shared immutable empty map is returned
      // directly.
      return Collections.emptyMap();
    case "SingletonMap":
    case "UnmodifieableMap":
    case "UnmodifiableMap":
    case "SynchronizedMap":
      return new HashMap<Object, Object>();
    case "UnmodifiableSortedMap":
      return new TreeMap<Object, Object>();
    default:
      throw new IllegalArgumentException("unsupported type: " + clazz);
    }
  }
  
  /**
   * Rebuilds the wrapper named by the recorded class around the entries that were read. The
   * SynchronizedMap case creates a new wrapper with its own lock.
   */
  private static Map<Object, Object> replace(Map<Object, Object> result, Class<?> clazz)
  {
    String clazzName = clazz.getName();
    final String cname = clazzName.substring(clazzName.indexOf('$') + 1);
    switch (cname)
    {
    case "EmptyMap":
      {
        return result;
      }
    case "SingletonMap":
      {
        // A singleton map needs at least one entry to have been read, and it takes the first one.
        final Map.Entry<Object, Object> singletonEntry = result.entrySet().iterator().next();
        return Collections.singletonMap(singletonEntry.getKey(), singletonEntry.getValue());
      }
    case "UnmodifieableMap":
    case "UnmodifiableMap":
      {
        return Collections.unmodifiableMap(result);
      }
    case "UnmodifiableSortedMap":
      {
        // The replacement for UnmodifiableSortedMap is a TreeMap, so the cast holds.
        return Collections.unmodifiableSortedMap((SortedMap)result);
      }
    case "SynchronizedMap":
      {
        return Collections.synchronizedMap(result);
      }
    default:
      throw new IllegalArgumentException("unsupported type: " + clazz);
    }
  }
  
  private static Object readCollection(XmlPullParser parser, Class<?> clazz, ClassLoader classLoader, final ErrorHandler errorHandler)
      throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException,
             NoSuchMethodException
  {
    // Works like readMap for single entries: Collections wrappers are filled through a mutable
    // replacement and wrapped again, and other classes come from their public no-arg constructor.
    boolean useCollectionClass = isJavaUtilsCollectionsClass(clazz);
    Collection<Object> result;
    if (useCollectionClass)
    {
      result = createReplacementCollection(clazz);
    }
    else
    {
      result = (Collection<Object>)clazz.newInstance();
    }

    while (parser.readToken() == XmlParser.TOKEN_START_ELEMENT)
    {
      result.add(readObject(parser, classLoader, null, errorHandler));
    }

    // Any token other than the collection's end tag here means the element held something besides
    // child objects.
    if (parser.lastToken() != XmlParser.TOKEN_END_ELEMENT)
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    
    if (useCollectionClass)
    {
      return replace(result, clazz);
    }
    
    return result;
  }
  
  /**
   * The list replacements are chosen so that wrapping them again yields the same wrapper class:
   * Collections.synchronizedList gives SynchronizedRandomAccessList for an ArrayList and
   * SynchronizedList for a LinkedList.
   */
  private static Collection<Object> createReplacementCollection(Class<?> clazz)
  {
    String clazzName = clazz.getName();
    final String cname = clazzName.substring(clazzName.indexOf('$') + 1);
    switch (cname)
    {
    case "EmptySet":
      return Collections.emptySet();
    case "EmptyList":
      return Collections.emptyList();
    case "SingletonSet":
    case "UnmodifieableSet":
    case "UnmodifiableSet":
    case "SynchronizedSet":
      return new HashSet<Object>();
    case "SingletonList":
    case "UnmodifieableList":
    case "UnmodifiableList":
    case "UnmodifiableRandomAccessList":
    case "SynchronizedRandomAccessList":
      return new ArrayList<Object>();
    case "SynchronizedList":
      return new LinkedList<Object>();
    case "UnmodifiableSortedSet":
      return new TreeSet<Object>();
    default:
      throw new IllegalArgumentException("unsupported type: " + clazz);
    }
  }
  private static Collection<Object> replace(Collection<Object> result, Class<?> clazz)
  {
    String clazzName = clazz.getName();
    final String cname = clazzName.substring(clazzName.indexOf('$') + 1);
    switch (cname)
    {
    case "EmptySet":
      return result;
    case "SingletonSet":
      {
        // A singleton set or list takes the first element read and needs at least one.
        return Collections.singleton(result.iterator().next());
      }
    case "UnmodifiableSortedSet":
      {
        return Collections.unmodifiableSortedSet((SortedSet)result);
      }
    case "UnmodifieableSet":
    case "UnmodifiableSet":
      {
        return Collections.unmodifiableSet((Set)result);
      }
    case "SynchronizedSet":
      {
        return Collections.synchronizedSet((Set)result);
      }
    case "EmptyList":
      return result;
    case "SingletonList":
      {
        return Collections.singletonList(result.iterator().next());
      }
    case "UnmodifiableRandomAccessList":
    case "UnmodifieableList":
    case "UnmodifiableList":
      {
        return Collections.unmodifiableList((List)result);
      }
    case "SynchronizedList":
    case "SynchronizedRandomAccessList":
      {
        return Collections.synchronizedList((List)result);
      }
    default:
      throw new IllegalArgumentException("unsupported type: " + clazz);
    }
  }

  private static Object readArray(XmlPullParser parser, ClassLoader classLoader, final ErrorHandler errorHandler)
      throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException,
             NoSuchMethodException
  {
    String componentTypeName;
    // Attribute order is fixed: componentType, then length ("len" is also accepted), then an
    // optional primitive marker.
    if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE || (!"componentType".equals(parser.getAttributeName())))
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    componentTypeName = parser.getAttributeValue();

    if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE ||
        (!"length".equals(parser.getAttributeName()) && !"len".equals(parser.getAttributeName())))
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    int len = Integer.parseInt(parser.getAttributeValue());


    Class<?> clazz;
    // loadClass cannot resolve primitive names such as "int", so the table is consulted first. The
    // table also covers names like "[I" for the component type of an int[][].
    if (parser.readToken() == XmlParser.TOKEN_ATTRIBUTE)
    {
      if (!"primitive".equals(parser.getAttributeName()) && !"1".equals(parser.getAttributeValue()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      clazz = PRIMITIVE_TYPE_2_CLASS.get(componentTypeName);
    }
    else
    {
      if (PRIMITIVE_TYPE_2_CLASS.containsKey(componentTypeName))
      {
        clazz = PRIMITIVE_TYPE_2_CLASS.get(componentTypeName);
      }
      else
      {
        clazz = classLoader.loadClass(componentTypeName);
      }
    }

    // The array is sized from the length attribute, so a child count above len ends in
    // ArrayIndexOutOfBoundsException from Array.set.
    Object result = Array.newInstance(clazz, len);
    int i = 0;

    if (parser.lastToken() == XmlParser.TOKEN_ATTRIBUTE)
    {
      if (!"primitive".equals(parser.getAttributeName()) && !"1".equals(parser.getAttributeValue()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }
      // With the primitive marker present, this read moves to the first child's start tag or to
      // the array's end tag.
      parser.readToken(); // end-tag
    }

    while (parser.lastToken() == XmlParser.TOKEN_START_ELEMENT)
    {
      // Array.set unboxes values for primitive arrays, so an Integer read from a child fills an
      // int[] slot. Each readObject leaves the parser on the child's end tag, and the next
      // readToken moves to the following sibling or the array's end tag.
      Array.set(result, i++, readObject(parser, classLoader, result, errorHandler));
      parser.readToken();
    }

    assert parser.lastToken() == XmlParser.TOKEN_END_ELEMENT : parser.getDebugText();

    return result;
  }

  /**
   * Maps Class.getName results to classes: the eight primitive names, such as "int", and the
   * one-dimensional primitive array names, such as "[I" for int[].
   */
  private static final Map<String, Class<?>> PRIMITIVE_TYPE_2_CLASS;

  static {
    // Sixteen entries, so the initial capacity is set to 16.
    PRIMITIVE_TYPE_2_CLASS = new HashMap<String, Class<?>>(16);

    Class<?>[] classes = new Class[] {
                boolean.class,
                char.class,
                byte.class,
                short.class,
                int.class,
                long.class,
                float.class,
                double.class,
                boolean[].class,
                char[].class,
                byte[].class,
                short[].class,
                int[].class,
                long[].class,
                float[].class,
                double[].class
              };

    for (final Class<?> c : classes)
    {
      PRIMITIVE_TYPE_2_CLASS.put(c.getName(), c);
    }
  }

  private static Class<?> readClass(XmlPullParser parser, ClassLoader classLoader) throws ClassNotFoundException
  {
    // readObject has already consumed the name attribute "Class", so the attribute here is
    // normally className, as written by write.
    if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE || (!"name".equals(parser.getAttributeName()) && !"className".equals(parser.getAttributeName())))
    {
      throw new IllegalStateException("parsing error - " + parser.getDebugText());
    }
    String className = parser.getAttributeValue();
    parser.readToken(); // end-tag
    return classLoader.loadClass(className);
  }

  /**
   * On entry the current token is the first field's start tag. Each round reads one field and then
   * one more token, so the loop ends on the object's own end tag. Names missing from the cached
   * field map are logged and their element skipped, so leftover data from removed fields does not
   * stop the load.
   */
  private static void parseFields(XmlPullParser parser, Object object, ClassLoader classLoader, final ErrorHandler errorHandler)
      throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
             InvocationTargetException, NoSuchMethodException
  {
    Map<String, Field> name2fields = getFields(object.getClass());

    while (parser.lastToken() != XmlParser.TOKEN_END_ELEMENT)
    {
      if (parser.lastToken() != XmlParser.TOKEN_START_ELEMENT || !"field".equals(parser.getTagName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE || !"name".equals(parser.getAttributeName()))
      {
        throw new IllegalStateException("parsing error - " + parser.getDebugText());
      }

      final String fieldName = parser.getAttributeValue();
      final Field field = name2fields.get(fieldName);
      if (field == null)
      {
        Logging.logWarning("no field " + object.getClass().getName() + '#' + fieldName, LOGGER);
        parser.skipElement();
      }
      else
      {
        Object fieldValue;
        // An attribute after name marks the inline primitive form, with type and value attributes;
        // otherwise the field holds a nested CLASS or NULL element.
        if (parser.readToken() == XmlParser.TOKEN_ATTRIBUTE)
        {
          if (!"type".equals(parser.getAttributeName()))
          {
            throw new IllegalStateException("parsing error - " + parser.getDebugText());
          }
          String fieldType = parser.getAttributeValue();
          if (parser.readToken() != XmlParser.TOKEN_ATTRIBUTE || !"value".equals(parser.getAttributeName()))
          {
            throw new IllegalStateException("parsing error - " + parser.getDebugText());
          }
          String valueString = parser.getAttributeValue();
          fieldValue = getPrimitiveWrapper(fieldType, valueString);
        }
        else
        {
          try (final PasswordPropertyContext.PopPropertyName ignored = PasswordPropertyContext.pushPropertyName(fieldName))
          {
            fieldValue = readObject(parser, classLoader, null, errorHandler);
          }
        }
        parser.readToken(); // end-tag
        assert parser.lastToken() == XmlParser.TOKEN_END_ELEMENT : parser.getDebugText();
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers))
        {
          field.setAccessible(true);
          // A value whose class does not fit the declared type is passed to convert, for example
          // an ArrayList into a field declared as HashSet. A non-collection mismatch is left as it
          // is, and Field.set then throws IllegalArgumentException.
          if (fieldValue != null && !field.getType().isPrimitive() &&
              !field.getType().isAssignableFrom(fieldValue.getClass()))
          {
            //noinspection unchecked
            field.set(object, convert(fieldValue, field.getType()));
          }
          else
          {
            field.set(object, fieldValue);
          }
        }
      }
      // Moves to the next field's start tag or to the end tag of the enclosing object.
      parser.readToken(); // next field
    }
  }

  /**
   * Converts a collection into the given collection type using its copy constructor. Returns the value unchanged
   * if it is not a collection or the conversion fails.
   */
  private static Object convert(Object value, Class<?> targetType)
  {
    if (Collection.class.isAssignableFrom(targetType) && value instanceof Collection)
    {
      try
      {
        @SuppressWarnings("unchecked")
        Constructor<?> constructor = targetType.getConstructor(Collection.class);
        // For example, a List holding "a", "a" copied into a HashSet keeps a single "a".
        return constructor.newInstance(value);
      }
      catch (NoSuchMethodException e) { }
      catch (InvocationTargetException e) { }
      catch (InstantiationException e) { }
      catch (IllegalAccessException e) { }
    }
    return value;
  }

  /**
   * Looks only at fields declared by the instance's exact class, not inherited ones. Failures are
   * rethrown as RuntimeException carrying the message alone.
   */
  public static void setField(String fieldName, Object instance, Object fieldValue)
  {
    try
    {
      Field field = instance.getClass().getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(instance, fieldValue);
    }
    catch (NoSuchFieldException e)
    {
      throw new RuntimeException(e.getMessage());
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Each thread has its own map, so lookups need no locking. The overridden get creates a map when
   * none is set, so after remove() the next get starts with an empty cache.
   */
  private static final ThreadLocal<Map<Class<?>, Map<String,Field>>> CACHE = new ThreadLocal<Map<Class<?>, Map<String,Field>>>()
  {
    @Override
    public Map<Class<?>, Map<String, Field>> get()
    {
      Map<Class<?>, Map<String, Field>> result = super.get();
      if (result == null)
      {
        result = new HashMap<Class<?>, Map<String,Field>>();
        set(result);
      }
      return result;
    }
  };

  private static Map<String, Field> getFields(Class<?> c)
  {
    final Map<Class<?>, Map<String, Field>> cache = CACHE.get();
    Map<String, Field> result = cache.get(c);
    if (result == null)
    {
      // The map is filled once per class and thread, and both writing and reading use the same
      // field set.
      result = collectFields(c, new HashMap<String, Field>());
      cache.put(c, result);
    }
    return result;
  }

  /**
   * Collects the non-static declared fields of c and then, if allowed, of its superclass, which
   * makes its own decision in the recursive call. A superclass is included by default only when
   * its name starts with the package prefix checked below. Because superclass fields are put after
   * subclass fields, a field name declared in both ends up mapped to the superclass field.
   */
  private static Map<String,Field> collectFields(Class<?> c, HashMap<String,Field> name2field)
  {
    final Class<?> superclass = c.getSuperclass();
    boolean serializeSuperClass = (superclass != null) && superclass.getName().startsWith("de.galbevo.");

    Field[] declaredFields = c.getDeclaredFields();
    for (Field field : declaredFields)
    {
      if (!Modifier.isStatic(field.getModifiers()))
      {
        name2field.put(field.getName(), field);
      }
      else if ("SERIALIZE_SUPER_CLASS".equals(field.getName()))
      {
        try
        {
          field.setAccessible(true);
          final Object value = field.get(null);
          // A static SERIALIZE_SUPER_CLASS field overrides the prefix rule: any value other than
          // Boolean.FALSE, null included, turns the superclass on, and FALSE turns it off.
          serializeSuperClass = !Boolean.FALSE.equals(value);
        }
        catch (Exception e)
        {
          // ignore
        }
      }
    }
    if (serializeSuperClass && superclass != null)
    {
      collectFields(superclass, name2field);
    }
    return name2field;
  }

  private static Object getPrimitiveWrapper(String type, String valueString)
  {
    if ("boolean".equals(type))
    {
      // Only the exact text "true" gives true, unlike string2object, which also accepts "1" and
      // other letter cases.
      return "true".equals(valueString);
    }
    else if ("char".equals(type))
    {
      // Only the first character is used, so an empty value throws
      // StringIndexOutOfBoundsException.
      return valueString.charAt(0);
    }
    else if ("int".equals(type))
    {
      return Integer.parseInt(valueString);
    }
    else if ("long".equals(type))
    {
      return Long.parseLong(valueString);
    }
    else if ("short".equals(type))
    {
      return Short.parseShort(valueString);
    }
    else if ("float".equals(type))
    {
      return Float.parseFloat(valueString);
    }
    else if ("double".equals(type))
    {
      return Double.parseDouble(valueString);
    }
    else if ("byte".equals(type))
    {
      return Byte.parseByte(valueString);
    }
    else if ("java.lang.String".equals(type))
    {
      return valueString;
    }
    else
    {
      throw new IllegalStateException("type = '" + type + "', value = '" + valueString + '\'');
    }
  }

  private static final String UUID_ATTR = "uuid";

  /**
   * Resolves names through the GenericClassFactory from FactoryRegistry, with the wrapped loader
   * as parent. Results are cached in weak references, so the cache does not keep classes
   * reachable. A cleared reference falls through to a new lookup.
   */
  private static class DefaultClassLoader extends ClassLoader
  {
    private final ConcurrentMap<String, Reference<Class<?>>> _cache = new ConcurrentHashMap<String, Reference<Class<?>>>();

    DefaultClassLoader(ClassLoader parent)
    {
      super(parent);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
      // classes are cached in weak references for faster retrieval.
      final Reference<Class<?>> ref = _cache.get(name);
      if (ref != null)
      {
        final Class<?> clazz = ref.get();
        if (clazz != null)
        {
          return clazz;
        }
      }
      final GenericClassFactory factory = FactoryRegistry.getFactory(GenericClassFactory.class);
      final Class<?> clazz = factory.loadClass(name, getParent());
      // putIfAbsent keeps an entry another thread stored first; the class found by this call is
      // returned either way.
      _cache.putIfAbsent(name, new WeakReference<Class<?>>(clazz));
      return clazz;
    }
  }

  private static class ObjectPathElement
  {
    private final Object _object;
    private final String _text;

    private ObjectPathElement(Object object, String text)
    {
      _object = object;
      _text = text;
    }

    public boolean matches(Object obj)
    {
      // Identity comparison, so two equal but distinct objects are not taken for a cycle.
      return _object == obj;
    }

    public String toString()
    {
      return _text;
    }
  }

  /**
   * Each add copies the list, so sibling branches never see each other's entries and a returned
   * path never changes afterwards. The cost is a copy per level of depth.
   */
  private static class ObjectPath
  {
    private final List<ObjectPathElement> _path;

    ObjectPath()
    {
      _path = new ArrayList<ObjectPathElement>();
    }

    ObjectPath(List<ObjectPathElement> path)
    {
      _path = path;
    }

    public boolean contains(Object object)
    {
      for (ObjectPathElement element : _path)
      {
        if (element.matches(object))
        {
          return true;
        }
      }

      return false;
    }

    public ObjectPath add(Object object, String text)
    {
      final List<ObjectPathElement> path = new ArrayList<ObjectPathElement>(_path);
      path.add(new ObjectPathElement(object, text));
      return new ObjectPath(path);
    }

    public String toString()
    {
      // Lists the labels one per line for the cycle exception, for example "com.x.A#b" followed by
      // "com.x.B#a".
      return StringUtil.implode(_path, "\n\t- ");
    }
  }

  // always propagate errors
  public static class DefaultErrorHandler implements XmlSerializer.ErrorHandler
  {
    /**
     * Shared instance used when no handler is given, so any missing class aborts the whole load.
     */
    public static final ErrorHandler INSTANCE = new DefaultErrorHandler();

    @Override
    public Object onError(final ClassNotFoundException cause, final Object owner) throws ClassNotFoundException
    {
      throw cause;
    }
  }

  public interface ErrorHandler
  {
    /**
     * The returned object replaces the element whose class could not be found. owner is the array
     * being filled or null, and throwing aborts the load.
     */
    Object onError(ClassNotFoundException cause, Object owner) throws ClassNotFoundException;
  }
}
