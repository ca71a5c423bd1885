/*
 * Contract for export rewriters, where accept and perform each receive the schema together with a
 * DOM element.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.firstspirit.access.store.templatestore.Schema;

import org.w3c.dom.Element;

public interface SchemaExportTransformer
{
  boolean accept(Schema schema, Element element);
  
  void perform(Schema schema, Element element);
}
