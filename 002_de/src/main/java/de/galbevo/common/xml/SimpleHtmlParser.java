/*
 * Extends the XML parser with an entity reader that collects a reference made of letters, digits
 * and '#', ended by ';', and decodes it with EntityDecoder.
 */
package de.galbevo.common.xml;

import de.galbevo.org.apache.commons.lang.EntityDecoder;

class SimpleHtmlParser extends SimpleXmlParser {

  private static final int ENTITY_MAX_LENGTH = 16;
  private static final char ENTITY_START = '&';
  private static final char ENTITY_END = ';';
  private static final String ENTITY_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789#";

  SimpleHtmlParser(String text) {
    super(text);
  }

  char readEntity() throws XmlParsingError {
    final StringBuilder entity = new StringBuilder(ENTITY_MAX_LENGTH);
    entity.append(ENTITY_START);
    // Scanning stops at ';', at the first character that is not a letter, digit or '#', or once
    // the entity reaches 16 characters.
    for (int i = 1; i < ENTITY_MAX_LENGTH; i++) {
      final char c = la(i);
      if (ENTITY_CHARACTERS.indexOf(c) > -1 || c == ENTITY_END) {
        entity.append(c);
        if (c == ENTITY_END) {
          break;
        }
      } else {
        break;
      }
    }
    // At least three characters ending in ';' are needed, so "&;" is rejected while "&lt;" goes to
    // the decoder; a name the decoder refuses becomes a parsing error that quotes the entity.
    if (entity.length() >= 3 && entity.charAt(entity.length() - 1) == ENTITY_END) {
      try {
        final char decoded = EntityDecoder.decode(entity.toString());
        // Consumes the length minus one, e.g. "&amp;" (5 characters) consumes 4.
        consume(entity.length() - 1);
        return decoded;
      } catch (IllegalArgumentException e) {
        throw constructParsingError(entity.toString());
      }
    } else {
      throw constructParsingError();
    }
  }

}
