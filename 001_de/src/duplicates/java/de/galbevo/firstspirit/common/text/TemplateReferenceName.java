package de.galbevo.firstspirit.common.text;

import de.galbevo.common.GomDoc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unique template name of arbitrary length. Must consist only of the following characters: A-Z, a-z, _, - and 0-9
 * 
 * @since 4.0
 */
@GomDoc(description = "Unique template name of arbitrary length. Must consist only of the following characters: A-Z, a-z, _, - and 0-9",
        since = "4.0")
@Deprecated
public class TemplateReferenceName extends ReferenceName
{
  
  /** Serialization ID */
  private static final long serialVersionUID = 1L;

  /** All values that ever have been created through valueOf() */
  private static final Map<String, TemplateReferenceName> _Values = new ConcurrentHashMap<String, TemplateReferenceName>();

  /**
   * Constructor.
   * Not part of the API! Don't call.
   * 
   * @param text the string value
   */
  private TemplateReferenceName(final String text)
  {
    super(text, null);
  }
    
  /**
   * Returns a template reference name for the specified string value.
   * @param string the string
   * @return a template reference name for the string.
   */
  public static TemplateReferenceName valueOf(final String string)
  {
    if (string == null) {
      return null;
    }
    else {
      // Values are cached per string, so repeated calls with equal text return the same instance.
      TemplateReferenceName referenceName = _Values.get(string);
      // Between get and put two threads can each create an instance for the same string; the later
      // put wins and each caller keeps its own.
      if (referenceName == null) {
        referenceName = new TemplateReferenceName(string);
        // Entries are never removed, so the cache grows with every distinct string passed in.
        _Values.put(string, referenceName);
      }
      return referenceName;
    }
  }
}
