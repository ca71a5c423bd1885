package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import org.w3c.dom.Element;

/**
 * Holder for access editors.
 *
 */
public interface AccessEditorHolder
{

  /**
   * A shared instance, since the wrapper keeps no state and its constructor is package-private.
   */
  public static final EditorValueWrapper WRAPPER = new EditorValueWrapper();

  /**
   * Creates the logical access editor value for this storebased editor value in persistance-mode.
   *
   * @param userService   the user service
   * @param preferDefault fall back to default
   * @return the access editor value
   */
  EditorValue<?> getAccessEditor(UserService userService, boolean preferDefault);

  /**
   * Creates the logical access editor value for this storebased editor value in persistance-mode for the given Broker.
   *
   * @param broker        SpecialistsBroker for which the access editor will be returned.
   * @param preferDefault fall back to default
   * @return the access editor value
   * @see #getAccessEditor(de.galbevo.firstspirit.access.UserService, boolean)
   */
  EditorValue<?> getAccessEditor(SpecialistsBroker broker, boolean preferDefault);

  /**
   * Adds data element according to passed name.
   *
   * @param name of DataValue which is added
   * @return added element
   */
  Element getDataElement(String name);

  /**
   * Returns a single-line text form of the held value.
   */
  String getOneLiner();


  // ----- Inner Classes -----

  /**
   * Helper class for wrapping editor values.
   */
  public static class EditorValueWrapper
  {
    public static final String NAME_ATTRIBUTE = "name";
    public static final String TAG_ATTRIBUTE = "tag";

    /**
     * Package-private, so outside code uses the shared WRAPPER instead of creating its own.
     */
    EditorValueWrapper()
    {
    }

    /**
     * Wrap around a given value.
     *
     * <p>Tag is set as xml-attribute on &lt;CMS_VALUE&gt;-tag.</p>
     *
     * @param value   value to wrap, must not be {@code null}
     * @param forLang optional language to obtain a language-specific value
     * @return String-XML for the given value
     * @throws NullPointerException if {@code value} is {@code null}
     */
    public String wrapXml(EditorValue<?> value, Language forLang)
    {
      // Checked first so a null value fails with a clear message before any XML is built.
      if (value == null)
      {
        throw new NullPointerException("value must not be null!");
      }

      final StringBuilder valueXml = new StringBuilder();
      valueXml.append("<CMS_VALUE");
      // The name attribute is written only when a form exists; its value is the form's name.
      if (value.getForm() != null)
      {
        // Attribute values are appended without XML escaping, so a quote in the form name or tag
        // name would break the output.
        valueXml.append(" ").append(NAME_ATTRIBUTE).append("=\"").append(value.getForm().name()).append("\"");
      }
      if (value.getTagName() != null)
      {
        valueXml.append(" ").append(TAG_ATTRIBUTE).append("=\"").append(value.getTagName()).append("\"");
      }
      valueXml.append(">");
      // With no language, the language-neutral serialisation is used instead of a
      // language-specific one.
      if (forLang == null)
      {
        // For example, a form "title" with tag "t1" gives <CMS_VALUE name="title"
        // tag="t1">xml</CMS_VALUE>.
        valueXml.append(value.toXml());
      }
      else
      {
        valueXml.append(value.toXml(forLang));
      }

      valueXml.append("</CMS_VALUE>");

      return valueXml.toString();
    }
  }
}
