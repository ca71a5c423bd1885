package de.galbevo.firstspirit.generate.functions.json;

import java.io.IOException;
import java.io.Writer;

/**
 * A {@link Writer} decorator that encodes special characters in a string to a JSON string.
 * For the encoding rules see: <a href="https://tools.ietf.org/html/rfc8259#section-7">RFC 8259</a>
 */

public class JsonStringEscapeWriter extends Writer
{
    private final Writer _delegate;

    /**
     * Creates a new {@link JsonStringEscapeWriter} instance.
     *
     * @param delegate the destination writer
     */
    public JsonStringEscapeWriter( final Writer delegate )
    {
        _delegate = delegate;
    }

    /**
     * @see Writer#write(int)
     */
    @Override
    public void write( final int c ) throws IOException
    {
        switch ( c )
        {
            case '"':
            case '\\':
            case '/':
                _delegate.write( "\\" );
                _delegate.write( c );
                break;
            case '\b':
                _delegate.write( "\\b" );
                break;
            case '\t':
                _delegate.write( "\\t" );
                break;
            case '\n':
                _delegate.write( "\\n" );
                break;
            case '\f':
                _delegate.write( "\\f" );
                break;
            case '\r':
                _delegate.write( "\\r" );
                break;
            default:
                // control characters (U+0000 - U+001F) should be escaped
                if ( c <= 0x001F )
                {
                    if ( c < 0x0010 )
                    {
                        _delegate.write( "\\u000" );
                    }
                    else
                    {
                        _delegate.write( "\\u00" );
                    }

                    _delegate.write( Integer.toHexString( c ) );
                }
                else
                {
                    _delegate.write( (char)c );
                }
        }
    }

    /**
     * @see Writer#write(char[], int, int)
     */
    public void write( final char[] chars, final int off, final int len ) throws IOException
    {
        for ( int i = off, ce = off + len; i < ce; i++ )
        {
            write( chars[ i ] );
        }
    }

    /**
     * @see Writer#flush()
     */
    public void flush() throws IOException
    {
        _delegate.flush();
    }

    /**
     * @see Writer#close()
     */
    public void close() throws IOException
    {
        _delegate.close();
    }
}
