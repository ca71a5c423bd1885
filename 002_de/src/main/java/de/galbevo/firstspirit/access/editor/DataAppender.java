package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSearchRelevancy;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUtil;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;

/**
 * Appends the content of a given Iterable object containing DataValues
 * to a given StringBuilder.
 *
 */
public class DataAppender
{

  /**
   * Appends the content of a given Iterable object containing DataValues
   * to a given StringBuilder.
   *
   * @param sb         StringBuilder to append the data to.
   * @param language   Appends will be performed implicitly in the specified Language.
   * @param dataValues An Iterable object containing the DataValues.
   */
  public static void append(final StringBuilder sb, final Language language, final Data dataValues)
  {
    // Values come in the iteration order of the data, and each one appended is followed by a
    // single space.
    for (DataValue dataValue : dataValues)
    {
      // The editor is dereferenced without a check, so each data value must carry one.
      final EditorValue<?> editor = dataValue.getEditor();

      // use actual relevancy
      final Relevancy relevancy = getRelevancy(editor);

      // append if not NONE
      if (relevancy != Relevancy.NONE)
      {
        // Only DOM and String values add text; any other value type, including null, is skipped
        // silently.
        final Object value = editor.get(language);
        if (value instanceof DomElement)
        {
          // The DOM tree is flattened into the builder starting from its root element.
          GomUtil.traverse(((DomElement) value).getRoot(), sb);
          sb.append(' ');
        }
        else if (value instanceof String)
        {
          sb.append((String) value).append(' ');
        }
      }
    }
  }

  /**
   * Returns the Relevancy from the formElement, if it exists or the default Relevancy.
   *
   * @param editorValue EditorValue
   * @return Relevancy
   */
  private static Relevancy getRelevancy(EditorValue<?> editorValue)
  {
    // Only forms that declare a search relevancy can change it; any other form gets DEFAULT.
    final GomFormElement formElement = editorValue.getForm();
    if (formElement instanceof GomSearchRelevancy)
    {
      final Relevancy relevancy = ((GomSearchRelevancy) formElement).getSearchRelevancy();
      // A form that returns a null relevancy also falls back to DEFAULT, so a null relevancy never
      // reaches the NONE check.
      if (relevancy != null)
      {
        return relevancy;
      }
    }
    return Relevancy.DEFAULT;
  }

  // utility class, not to be instantiated
  private DataAppender()
  {
    // Throws even when called by reflection, so no instance can ever exist.
    throw new UnsupportedOperationException("No appender for you!");
  }
}
