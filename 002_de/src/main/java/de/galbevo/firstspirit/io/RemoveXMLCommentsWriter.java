package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Removes the comments from a character stream that looks like XML data. The filter supports '<code>&lt;!-- comment
 * --&gt;</code>' comments and comments containing lines ending in a double '<code>-</code>'. Comments are not
 * nested; the first closing tag ends the comment. This means that
 * <pre>{@code<!-- <!-- -->}</pre> is removed as a single comment.
 * <p>
 * It does <b>not</b> support starting comment tags (<pre>{@code<!--}</pre>) with no more than one '<code>-</code>'.
 * </p>
 */
public class RemoveXMLCommentsWriter extends Writer
{
  /** The actual output writer. */
  private Writer _out;


  /**
   * Whether the current position is inside of a comment.
   */
  private boolean _inComment = false;

  /**
   * when _inComment, the number of consecutive '-' encountered<br>
   * else the number of characters that might be part of a comment prefix (the following strings): <code>&lt;!--</code>
   */
  private int _commentPrefix = 0;

  /** {@code "<!--"} */
  private static char[] COMMENT_START = new char[]{'<', '!', '-', '-'};


  public RemoveXMLCommentsWriter ( Writer out )
  {
    _out = out;
  }


  @Override
  public void close () throws IOException
  {
    if ( !_inComment && _commentPrefix != 0 )
    {
      // A prefix still pending at close is a partial "<!-" that never became a comment, so it is
      // written out rather than dropped; an unterminated comment is dropped.
      _out.write( COMMENT_START, 0, _commentPrefix );
    }

    _out.close();
  }


  @Override
  public void flush () throws IOException
  {
    _out.flush();
  }


  @Override
  public void write ( char cbuf[], int off, int len ) throws IOException
  {
    for ( int i = off; i < off + len; i++ )
    {
      writeChar( cbuf[i] );
    }
  }


  @Override
  public void write ( char cbuf[] ) throws IOException
  {
    for ( int i = 0; i < cbuf.length; i++ )
    {
      writeChar( cbuf[i] );
    }
  }


  @Override
  public void write ( int c ) throws IOException
  {
    // Only the low 16 bits are kept, as specified by Writer.
    writeChar( (char) c );
  }


  /**
   * Handles a character of the input text.
   *
   * @param c
   *          The character to handle.
   * @throws IOException
   *           If an I/O error occurs
   */
  public void writeChar ( char c ) throws IOException
  {
    if ( _inComment )
    {
      switch ( c )
      {
        case '-':
          // The count saturates at 2 because only the last two dashes before '>' matter; "--->"
          // still closes the comment.
          if ( _commentPrefix < 2 ) { _commentPrefix++; }
          break;
        case '>':
          // A '>' preceded by fewer than two dashes is part of the comment text and does not end
          // it.
          if ( _commentPrefix > 1 )
          {
            _inComment = false;
            _commentPrefix = 0;
          }
          break;
        default:
          // Any other character breaks a run of dashes, so "- ->" does not close the comment.
          _commentPrefix = 0;
          break;
      }
    }
    else
    {
      if ( _commentPrefix == 0 )
      {
        // A '<' is held back until the following characters show whether it starts "<!--".
        if ( c == '<' )
        {
          _commentPrefix = 1;
        }
        else
        {
          _out.write( c );
        }
      }
      else
      {
        switch ( c )
        {
          case '!':
            if ( _commentPrefix == 1 )
            {
              _commentPrefix = 2;
              return;
            }
            break;
          case '-':
            switch ( _commentPrefix )
            {
              case 2:
                _commentPrefix = 3;
                return;
              case 3:
                // The full "<!--" has been seen; none of its four characters is ever written, and
                // the counter is reused for dashes inside the comment.
                _inComment = true;
                _commentPrefix = 0;
                return;
              default:
                break;
            }
            break;
          default:
            break;
        }

        // The candidate did not become "<!--": the held-back prefix and this character are written
        // verbatim. A second '<' here is written directly, so "<<!--" is not recognised as a
        // comment.
        _out.write( COMMENT_START, 0, _commentPrefix );
        _out.write( c );
        _commentPrefix = 0;
      }
    }
  }

}
