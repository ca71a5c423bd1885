package de.galbevo.or.impl.query;

import java.io.PrintWriter;

/**
 * Base of the XML writers of queries: indentation and escaped attribute values.
 */
public abstract class XMLSerializer implements XMLConstants {

  private static final String INDENT = "  ";

  /** Starts a line with the indentation of the given level. */
  public static void printLinePrefix(final PrintWriter out, final int indent) {
    for (int i = 0; i < indent; i++) {
      out.print(INDENT);
    }
  }

  /** Prints {@code ="value"} with the value escaped for XML. */
  public static void printAttribute(final PrintWriter out, final Object value) {
    out.print("=\"");
    // A null value is printed as the text "null".
    final String text = String.valueOf(value);
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      switch (c) {
        case '<': out.print("&lt;"); break;
        case '>': out.print("&gt;"); break;
        case '&': out.print("&amp;"); break;
        // The quote must be escaped because the value is written between double quotes.
        case '"': out.print("&quot;"); break;
        // Line breaks and tabs go out as character references because XML parsers turn literal
        // ones in attribute values into spaces.
        case '\n': out.print("&#10;"); break;
        case '\r': out.print("&#13;"); break;
        case '\t': out.print("&#9;"); break;
        default: out.print(c);
      }
    }
    out.print('"');
  }
}
