/*
 * Describes a pull-style XML tokenizer whose readToken steps forward and returns one of the TOKEN_
 * codes below, while the getters report the current token's details.
 */
package de.galbevo.common.xml;

public interface XmlParser {
    int TOKEN_START_ELEMENT = 0;
    int TOKEN_END_ELEMENT   = 1;
    int TOKEN_ATTRIBUTE     = 2;
    int TOKEN_TEXT          = 3;
    int TOKEN_EOF           = 4;
    int TOKEN_CDATA         = 5;

    int readToken() throws XmlParsingError;

    String getTagName();

    String getAttributeName();

    String getAttributeValue();

    String getTextValue();

    int lastToken();

    String getTokenName(int token);
}
