package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.template.ParsingError;

/**
 * An element whose content is held as an embedded XML string.
 */
public interface GomEmbeddedXml extends GomElement
{
  /**
   * Setzt Smg-Elemente aus der word Import Schnittstelle.
   */
  void setEmbeddedXml( String xml ) throws ParsingError;

  /**
   * Liefert XML für das Smg-Elemente aus der word Import Schnittstelle.
   */
  String getEmbeddedXml();
}
