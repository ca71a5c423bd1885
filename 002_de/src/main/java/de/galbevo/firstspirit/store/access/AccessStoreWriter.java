/*
 * Serialises a store element tree to XML text, either compact or pretty with tab indentation and a
 * newline after each tag. Both writers recurse over the element's children. When child store
 * elements are excluded, only BasicStoreElement children are requested, and DefaultStoreElement
 * children after the first are skipped as well. Before its attributes are written, each element's
 * updateAttributes is called, and text and attribute values pass through XmlUtilities
 * normalisation.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.xml.XmlUtilities;

import java.util.Iterator;

public class AccessStoreWriter {

  private AccessStoreWriter() {
  }

  /**
   * Uses a 512-character buffer and picks the pretty or compact writer by the pretty flag.
   */
  public static String storeElementToString(final AbstractStoreElement storeElement, final boolean includeChildStoreElements,
                                            final boolean pretty) {
    final StringBuilder buffer = new StringBuilder(512);
    writeStoreElement(buffer, storeElement, includeChildStoreElements, pretty);
    return buffer.toString();
  }

  private static void writeStoreElement(final StringBuilder buffer,
                                        final AbstractStoreElement storeElement,
                                        final boolean includeChildStoreElements,
                                        final boolean pretty) {
    if (pretty) {
      _writeStoreElement(buffer, storeElement, includeChildStoreElements, 0, true);
    } else {
      _writeStoreElement(buffer, storeElement, includeChildStoreElements);
    }
  }

  /**
   * Pretty writer, where depth is the count of leading tabs and indent says whether to write them.
   * An element with neither children nor text becomes '<tag .../>' plus a newline. Text follows
   * '>' with no newline, and the first child is then written without indent so that it stays on
   * the text line. Every later child is indented one level deeper.
   */
  private static void _writeStoreElement(final StringBuilder buffer,
                                         final AbstractStoreElement storeElement,
                                         final boolean includeChildStoreElements, final int depth, final boolean indent) {
    final String textContent = storeElement.getTextContent();
    final boolean hasText = textContent != null;
    final Class<? extends AbstractStoreElement> childType = includeChildStoreElements ? AbstractStoreElement.class : BasicStoreElement.class;
    final Iterator<? extends AbstractStoreElement> it = storeElement.getChildren(childType).iterator();
    if (indent) {
      _writeIndent(buffer, depth);
    }
    buffer.append('<');
    buffer.append(storeElement.getTagName());
    writeAttributes(buffer, storeElement);
    AbstractStoreElement child = it.hasNext() ? it.next() : null;
    if (child == null && !hasText) {
      buffer.append("/>\n");
    } else {
      buffer.append('>');
      if (hasText) {
        buffer.append(XmlUtilities.normalizeText(textContent));
      } else {
        buffer.append('\n');
      }
      if (child != null) {
        _writeStoreElement(buffer, child, includeChildStoreElements, depth + 1, !hasText);
        while (it.hasNext()) {
          child = it.next();
          if (includeChildStoreElements || !(child instanceof DefaultStoreElement)) {
            _writeStoreElement(buffer, child, includeChildStoreElements, depth + 1, true);
          }
        }
        // The closing tag is indented to the element's own depth only when children were written;
        // a text-only element closes on the same line as its text.
        _writeIndent(buffer, depth);
      }
      buffer.append("</");
      buffer.append(storeElement.getTagName());
      buffer.append(">\n");
    }
  }

  private static void _writeIndent(final StringBuilder buffer, final int depth) {
    for (int i = 0; i < depth; i++) {
      buffer.append('\t');
    }
  }

  /**
   * Compact writer with the same structure as the pretty one but no indentation or newlines; a
   * null element writes nothing.
   */
  private static void _writeStoreElement(final StringBuilder buffer,
                                         final AbstractStoreElement storeElement,
                                         final boolean includeChildStoreElements) {
    if (storeElement == null) {
      return;
    }
    final String textContent = storeElement.getTextContent();
    final Class<? extends AbstractStoreElement> childType = includeChildStoreElements ? AbstractStoreElement.class : BasicStoreElement.class;
    final Iterator<? extends AbstractStoreElement> it = storeElement.getChildren(childType).iterator();

    AbstractStoreElement child = it.hasNext() ? it.next() : null;

    buffer.append('<');
    buffer.append(storeElement.getTagName());
    writeAttributes(buffer, storeElement);
    if (child == null && textContent == null) {
      buffer.append("/>");
    } else {
      buffer.append('>');
      if (textContent != null) {
        buffer.append(XmlUtilities.normalizeText(textContent));
      }
      if (child != null) {
        _writeStoreElement(buffer, child, includeChildStoreElements);
        while (it.hasNext()) {
          child = it.next();
          if (!includeChildStoreElements && (child instanceof DefaultStoreElement)) {
            continue;
          }
          _writeStoreElement(buffer, child, includeChildStoreElements);
        }
      }
      buffer.append("</");
      buffer.append(storeElement.getTagName());
      buffer.append('>');
    }
  }

  /**
   * Each attribute is written as a space, its name and its normalised value in double quotes; a
   * name whose value is null is left out entirely rather than written as an empty value.
   */
  private static void writeAttributes(final StringBuilder buffer, final AbstractStoreElement storeElement) {
    storeElement.updateAttributes();
    for (final String name : storeElement.getAttributeNames()) {
      final String attrValue = storeElement.getAttribute(name);
      if (attrValue == null) continue;

      buffer.append(' ');
      buffer.append(name);
      buffer.append("=\"");
      buffer.append(XmlUtilities.normalizeAttribute(attrValue));
      buffer.append('"');
    }
  }
}
