/*
 * Class loader that renames requested class names using name=value lines of mapping text. Exact
 * names are looked up first, then prefix entries marked by a trailing asterisk, where the first
 * matching prefix in file order wins. loadClass returns a class already loaded under the requested
 * name, otherwise loads the mapped name through the parent chain; findClass only succeeds when a
 * mapping actually changes the name. A shared instance can be built from a classpath resource, a
 * file or a stream.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"UnusedDeclaration"})
public class ClassMapper extends ClassLoader
{
  private final static Class<?> LOGGER = ClassMapper.class;

  public static final String MAPPING_FILE =
    "de/galbevo/firstspirit/server/classmapping.ini";

  // Exact-name mappings, checked before any prefix entry.
  private final Map<String, String> _equals = new HashMap<String, String>();
  // Prefix pairs of old prefix and new prefix, in the order they appear in the mapping text.
  private String[][] _startsWith;

  private boolean _initalized;

  private static ClassMapper _instance;

  public ClassMapper(final String mappings)
  {
    init(mappings);
  }

  public ClassMapper(final String mappings, ClassLoader parent)
  {
    super(parent);
    init(mappings);
  }

  private void init(final String mappings)
  {
    final List<String[]> startsWith = new ArrayList<String[]>();
    final BufferedReader reader = new BufferedReader(new StringReader(mappings));
    while(true)
    {
      try
      {
        final String line = reader.readLine();
        if(line == null)
        {
          break;
        }
        if(line.indexOf('=') == -1)
        {
          continue;
        }
        // Splits at the first '=', so a value may itself contain '='.
        final int i = line.indexOf('=');
        final String name = line.substring(0, i);
        final String value = line.substring(i + 1);
        if(name.endsWith("*"))
        {
          // Both sides lose their last character, so the line "a.b.*=c.d.*" stores the prefixes
          // "a.b." and "c.d.".
          startsWith.add(new String[] {
            name.substring(0, name.length() - 1),
            value.substring(0, value.length() - 1) });
        }
        else
        {
          _equals.put(name, value);
        }
      }
      catch(IOException e)
      {
        Logging.logError("failure in mapping" + e, e, LOGGER);
      }
    }
    _startsWith = startsWith.toArray(new String[startsWith.size()][2]);
    _initalized = true;
  }

  public String mapClassName(final String oldName)
  {
    if (_equals != null && _equals.containsKey(oldName)) {
      return _equals.get(oldName);
    }
    if (_startsWith != null) {
      for (String[] entry : _startsWith) {
        final String name = entry[0];
        if (oldName.startsWith(name)) {
          // Continuing the example, "a.b.X" becomes "c.d.X".
          return entry[1] + oldName.substring(name.length());
        }
      }
    }
    // Names with no mapping come back unchanged, which findClass uses to detect a miss.
    return oldName;
  }

  public boolean initialized()
  {
    return _initalized;
  }

  // Returns null when the resource is missing, and tries again on the next call.
  public static ClassMapper getInstance()
  {
    if(_instance == null)
    {
      final InputStream in = ClassMapper
          .class.getClassLoader().getResourceAsStream(MAPPING_FILE);
      if(in != null)
      {
        _instance = new ClassMapper(FileUtilities.inputStreamToString(in));
      }
      else
      {
        Logging.logError(MAPPING_FILE + " not found!", LOGGER);
      }
    }
    return _instance;
  }

  // Unlike the getInstance methods, this always replaces the shared instance.
  public static void init(File file) {
    _instance = new ClassMapper(FileUtilities.fileToString(file));
  }

  // The stream is read only when no instance exists yet; otherwise it is ignored.
  public static ClassMapper getInstance(final InputStream classMapping)
  {
    if(_instance == null)
    {
      _instance = new ClassMapper(
        FileUtilities.inputStreamToString(classMapping));
    }
    return _instance;
  }


  protected synchronized Class<?> loadClass(final String name,
                                            final boolean resolve) throws ClassNotFoundException
  {
    // A class already loaded under the requested name is returned before any mapping is applied.
    final Class<?> clazz = findLoadedClass(name);
    if(clazz != null)
    {
      return clazz;
    }

    final String mappedName = mapClassName(name);
    return super.loadClass(mappedName, resolve);
  }

  @Override
  protected Class<?> findClass(final String name) throws ClassNotFoundException
  {
    final String mappedName = mapClassName(name);
    // An unmapped name would only repeat the lookup that already failed, so it fails at once.
    if(mappedName.equals(name))
    {
      if (Logging.isTraceEnabled(LOGGER))
        Logging.logTrace("cannot find class " + name, LOGGER);
      throw new ClassNotFoundException(name);
    }
    if (Logging.isTraceEnabled(LOGGER))
      Logging.logTrace("try to find class " + mappedName + " for requested class " + name, LOGGER);
    return super.loadClass(mappedName, true);
  }
}
