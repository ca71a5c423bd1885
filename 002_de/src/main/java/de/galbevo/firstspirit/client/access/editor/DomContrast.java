package de.galbevo.firstspirit.client.access.editor;

import org.w3c.dom.Element;

/**
 * Readonly Container zum Aufnehmen eines Differenzzustandes, um die HTML-Repraesentation des Difference-Werts zu erzeugen.
 */
public class DomContrast {

  /**
   * Holds the computed difference element next to the reference it was diffed against.
   */
  private final Element _difference;
  private final Element _reference;

  public DomContrast(final Element differenceElement, final Element reference) {
    _difference = differenceElement;
    _reference = reference;
  }

  public Element getDifference() {
    return _difference;
  }

  public Element getReference() {
    return _reference;
  }
}
