package de.galbevo.common.tools;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Diese Klasse stellt statische Methoden zur Arbeit mit {@link org.w3c.dom.Document}-Objekten bereit.
 *
 */
public enum XmlDocuments
{
  ;

  /**
   * Bereitet einen String für die Verwendung als XML-Attribut auf, d.h. führt die zugehörigen Maskierungen durch.
   *
   * @param value der XML-Attribut String
   * @return das normalisierte Ergebnis
   */
  public static String normalizeAttribute(String value)
  {
    // A null attribute is turned into "" first. normalizeText below passes null on unchanged.
    return XmlUtilities.normalizeAttribute(Strings.notNull(value));
  }

  /**
   * Bereitet einen String für die Verwendung als XML-Text auf, d.h. führt die zugehörigen Maskierungen durch.
   *
   * @param text der XML- String
   * @return das normalisierte Ergebnis
   */
  public static String normalizeText(String text)
  {
    return XmlUtilities.normalizeText(text);
  }

  /**
   * Baut ein XML-Dokument aus einem {@code InputStream} zusammen.
   *
   * @param xml der XML-Stream, der geparsed werden soll.
   * @return Das erzeugte XML-Dokument.
   * @throws IOException  Wenn beim Lesen des {@link InputStream}s ein Fehler auftritt.
   * @throws SAXException Wenn das Parsen des {@link InputStream}s nicht möglich war.
   * @implNote Es wird kein "catch" gemacht, da der {@link SAXException} alle nötigen
   *           Informationen für eine Fehlermeldung enthält (Konfigurationsfehler,
   *           fehlerhaftes XML-Dokument)
   */
  public static Document parse(final InputStream xml) throws IOException, SAXException
  {
    try
    {
      // A null stream fails here, before parsing. The finally block still runs with null.
      return XmlUtilities.parse(java.util.Objects.requireNonNull(xml, "xml must not be null"));
    }
    finally
    {
      // The stream is closed on both success and failure, so callers must not reuse it afterwards.
      IoUtil.safeClose(xml);
    }
  }

  /**
   * Baut ein XML-Dokument aus einem {@code String} zusammen.
   *
   * @param xml der String, der geparsed werden soll.
   * @return Das erzeugte XML-Dokument.
   * @throws IOException  Wenn beim Lesen ein Fehler auftritt.
   * @throws SAXException Wenn das Parsen des Strings nicht möglich war.
   * @implNote Es wird kein "catch" gemacht, da der {@link SAXException} alle nötigen
   *           Informationen für eine Fehlermeldung enthält (Konfigurationsfehler,
   *           fehlerhaftes XML-Dokument)
   */
  public static Document parse(final String xml) throws IOException, SAXException
  {
    // Unlike the stream overload, nothing needs closing here.
    return XmlUtilities.parse(java.util.Objects.requireNonNull(xml, "xml must not be null"));
  }

  /**
   * Gibt den String zurück, der den XML-Baum ab dem angegebenen Element (bzw. des Documents)
   * repräsentiert (ohne Einschluss der XML-Deklaration).
   *
   * @param element Element von dem aus ein String erzeugt werden soll.
   * @return Der XML-Baum als String.
   */
  public static String toString(final Node element)
  {
    // Both false flags are passed to XmlUtilities; as documented above, the XML declaration is
    // left out.
    return XmlUtilities.getXML(element, false, false);
  }
}
