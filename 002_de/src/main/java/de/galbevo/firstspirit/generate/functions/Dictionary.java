package de.galbevo.firstspirit.generate.functions;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal class which represents a dictionary for
 * translation messages.
 * To get the translated value from a dictionary instance you
 * have to call the {@link Dictionary#get(String, Object)} method
 *
 * <p>The method {@link Dictionary#getFallback()} returns the configured fallback
 * abbreviation of a language. In the {@link #get(String, Object)} method,
 * the fallback language is used for returning a value of a key when the
 * given language has no translations at all. The fallback defaults to "EN".
 */
public class Dictionary extends HashMap<String, Map<Object, Object>>
{
  private String _fallback = "EN";
  private static final long serialVersionUID = -5813731931018472653L;

  @Override
  public Object clone()
  {
    return super.clone();
  }

  public void setFallback(final String languageKey)
  {
    _fallback = languageKey;
  }

  public String getFallback()
  {
    return _fallback;
  }

  public void set(final String language, final Map<Object, Object> map)
  {
    put(language, map);
  }

  public void add(final String language, final Map<Object, Object> values)
  {
    if (values == null)
    {
      return;
    }
    Map<Object, Object> map = get(language);
    if (map == null)
    {
      map = new HashMap<Object, Object>();
      put(language, map);
    }
    // Merges into the existing language map. Incoming keys overwrite existing ones.
    map.putAll(values);
  }

  public void set(final String language, final Object key, final String value)
  {
    Map<Object, Object> map = get(language);
    if (map == null)
    {
      // Removing a key from a missing language changes nothing and creates no empty map.
      if (value == null)
      {
        return;
      }

      map = new HashMap<Object, Object>();
      put(language, map);
    }
    if (value == null)
    {
      map.remove(key);
    }
    else
    {
      map.put(key, value);
    }
  }

  public Object get(final String language, final Object key)
  {
    final Map<Object, Object> map = get(language);
    if (map == null)
    {
      // The fallback applies only when the language has no map at all. A present map that lacks
      // the key returns null. Recursion ends because a missing fallback map leads to the equals
      // check.
      if (_fallback == null || language.equals(_fallback))
      {
        return null;
      }
      else
      {
        return get(_fallback, key);
      }
    }
    else
    {
      return map.get(key);
    }
  }
    
  /**
     * Return the complete message HashMap of a given {@code language}.
     *
     * @param language the abbreviation of the language
     * @return Map with all translation messages of the given {@code language}
     */
    public Map<Object,Object> getAll(final String language)
    {
      // The returned map is stored in the dictionary, so edits to it change the dictionary.
      Map<Object, Object> map = get(language);
      if (map == null)
      {
        map = new HashMap<Object, Object>();
        put(language, map);
      }
      return map;
    }
}
