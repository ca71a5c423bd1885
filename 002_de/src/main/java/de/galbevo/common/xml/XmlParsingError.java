/*
 * Unchecked parse failure that can carry a line and column and the offending token, and adds the
 * position to its message when one is known.
 */
package de.galbevo.common.xml;

import java.io.IOException;

public class XmlParsingError
    extends RuntimeException
{
    private static final long serialVersionUID = 0L;
    
    /**
     * -1 marks an unknown position. Constructors without line and column keep both at -1.
     */
    private int    _line  = -1;
    private int    _col   = -1;
    private String _token;

    public XmlParsingError(String message) {
        super(message);
    }

    public XmlParsingError(Throwable t) {
        super(t);
    }

    public XmlParsingError(String message, Throwable t) {
        super(message, t);
    }

    public XmlParsingError(String message, int line, int col) {
        super(message);
        _line = line;
        _col  = col;
    }

    public XmlParsingError(String message, int line, int col, String token) {
        this(message, line, col);
        _token = token;
    }

    public XmlParsingError(IOException e, int line, int col) {
        super(e);
        _line = line;
        _col  = col;
    }

    @Override
    public String getMessage() {
        if ( _line != -1 ) {
            return super.getMessage() + " at " + _line + ", " + _col;
        }
        else {
            return super.getMessage();
        }
    }

    public int getLine() {
        return _line;
    }

    public int getColumn() {
        return _col;
    }

    /**
     * Stays null unless the four-argument constructor was used.
     */
    public String getToken() {
        return _token;
    }
}
