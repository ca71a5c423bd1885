/*
 * Contract for DOM element rewriters: accept selects an element and perform changes it.
 */
package de.galbevo.firstspirit.transport.xml.transformer;

import org.w3c.dom.Element;

public interface XmlImportTransformer
{
  boolean accept(Element element);
  void perform(Element element);
}
