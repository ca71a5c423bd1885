/*
 * Turns the XmlParser token codes into readable names for messages. The enum declares no
 * constants, so it only holds the static method.
 */
package de.galbevo.common.xml;

public enum XmlParsers {;
    public static String getTokenName(int token) {
        switch (token) {
            case XmlParser.TOKEN_START_ELEMENT:
                return "Start tag";
            case XmlParser.TOKEN_END_ELEMENT:
                return "Closing tag";
            case XmlParser.TOKEN_ATTRIBUTE:
                return "Attribute";
            case XmlParser.TOKEN_TEXT:
                return "Text";
            case XmlParser.TOKEN_EOF:
                return "End of file";
            case XmlParser.TOKEN_CDATA:
                return "Raw data";
            // Any code other than 0 to 5, such as -1 or 6, ends up here.
            default:
                return "(Unknown token)";
        }
    }
}
