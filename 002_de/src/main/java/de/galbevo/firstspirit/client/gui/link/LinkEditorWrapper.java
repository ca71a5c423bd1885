/*
 * Wraps the XML of a link input and brings older values into a LANG/LINK form before the base
 * wrapper receives them. The declared editor tag is compared with the tag guessed from the data.
 * The constructor only logs a warning when they differ, while both setData overloads throw
 * instead. getOneLiner reads the text attribute of the first CMS_LINK element to give a short
 * display string.
 */
package de.galbevo.firstspirit.client.gui.link;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LinkEditorWrapper extends EditorWrapper {

  private static final Class<?> LOGGER = LinkEditorWrapper.class;
  private static final long serialVersionUID = 475867110398053L;

  private static final String VALUE_BEGIN = "<VALUE>";
  private static final String VALUE_END = "</VALUE>";
  private static final String EDITOR_TAG = "CMS_INPUT_LINK";

  public LinkEditorWrapper(final String xml) {
    // migrate is static so it can run on the raw string before the superclass constructor receives
    // it.
    super(migrate(xml));
    final String guessedEditorTag = guessEditorTag(getData());
    if ((guessedEditorTag != null) && !EDITOR_TAG.equals(guessedEditorTag)) {
      Logging.logWarning("editor wrongly declared as deprecated link type. expected it to be " + guessedEditorTag, LOGGER);
    }
  }

  private static String migrate(String data) {
    if (data == null) return null;

    // data already migrated => do not change
    if (data.contains("<LANG")) return data;

    // extract link from VALUE-tag
    String link = data.trim();
    // Example: "<VALUE>x</VALUE>" gives begin 7 and end length minus 8, leaving "x", which becomes
    // <VALUE><LANG><LINK>x</LINK></LANG></VALUE>. Input without these tags is wrapped whole.
    final int begin = link.startsWith(VALUE_BEGIN) ? (VALUE_BEGIN.length()) : 0;
    final int end = link.endsWith(VALUE_END) ? (link.length() - VALUE_END.length()) : link.length();
    link = link.substring(begin, end);

    return VALUE_BEGIN + "<LANG><LINK>" + link + "</LINK></LANG>" + VALUE_END;
  }

  @Override
  public Element getValue(final String langAbbreviation) {
    // The language abbreviation is ignored, so every language gets the same data element.
    return getData();
  }

  @Override
  public void setData(final Element value) {
    // The element is checked before it is stored, so a rejected element never reaches the
    // superclass.
    checkEditorTag(guessEditorTag(value));
    super.setData(value);
  }

  @Override
  protected void setData(final String value) {
    super.setData(value);
    // The tag can only be guessed after the string is stored, so a mismatch throws after the data
    // has already been replaced.
    checkEditorTag(guessEditorTag(getData()));
  }

  private void checkEditorTag(final String guessedEditorTag) {
    if ((guessedEditorTag != null) && !EDITOR_TAG.equals(guessedEditorTag)) {
      throw new IllegalArgumentException("invalid editor " + guessedEditorTag);
    }
  }

  @Override
  public String getOneLiner() {
    final Element data = super.getData();
    if (data == null) return "";

    final NodeList linkElements = data.getElementsByTagName("CMS_LINK");
    if (linkElements.getLength() > 0) {
      final Element linkElement = (Element)linkElements.item(0);
      final String text = linkElement.getAttribute("text");
      return StringUtil.isEmpty(text) ? "<no text>" : text;
    }
    return "";
  }

  @Override
  protected String getEditorTag() {
    return EDITOR_TAG;
  }
}
