/*
 * Filters characters written to an underlying writer by a whitespace-trimming level chosen in
 * create, from level 0, which passes everything through, to level 4, which turns every whitespace
 * run into one space. All write overloads feed single characters into the subclass's write(char).
 * That method tracks PASS, WS and LB flags in _state and emits kept text with push, which bypasses
 * the filter. Whitespace a level still holds leaves only through finish, which flush calls, or
 * through handOver. Building a TrimWriter on another one makes the outer writer hand over its
 * pending whitespace, and the new writer then writes straight to the outer writer's target.
 */
package de.galbevo.firstspirit.parser.impl;

import java.io.IOException;
import java.io.Writer;

abstract class TrimWriter extends Writer
{

  /**
   * Bit flags combined in _state: PASS marks that visible text is passing, WS that whitespace is
   * pending, and LB that a line break is pending. Each level reads the combinations in its own
   * way.
   */
  static final int PASS = 1;
  static final int WS = 2;
  static final int LB = 4;
  static final int WS_LB = WS | LB;

  /**
   * Only levels 1 and 3 receive lineSeperator for the breaks they emit; levels 0, 2 and 4 get an
   * empty separator. A level outside 0 to 4 throws IllegalArgumentException.
   */
  public static TrimWriter create(int level, Writer w, String lineSeperator)
    throws IOException
  {
    switch (level)
    {
      case 0:
        return new TrimWriterLevel0(w);
      case 1:
        return new TrimWriterLevel1(w, lineSeperator);
      case 2:
        return new TrimWriterLevel2(w);
      case 3:
        return new TrimWriterLevel3(w, lineSeperator);
      case 4:
        return new TrimWriterLevel4(w);
      default:
        throw new IllegalArgumentException("invalid level: " + level);
    }
  }

  private TrimWriter(Writer w, String lineSeperator)
    throws IOException
  {
    // Nesting does not stack filters. The outer writer first emits its pending whitespace through
    // handOver, and then this writer shares its target, so text written here skips the outer
    // level's filtering.
    if (w instanceof TrimWriter)
    {
      final TrimWriter outer = (TrimWriter) w;
      outer.handOver();
      _out = outer._out;
    }
    else
    {
      _out = w;
    }
    _lineSeperator = lineSeperator;
    // Starting with PASS set makes level 3 drop whitespace before the first visible character.
    // Levels 1, 2 and 4 set their own start state in their constructors.
    _state = WS_LB | PASS;
  }

  public abstract void write(char c)
    throws IOException;

  /**
   * Closes the target without calling finish, so text a level still holds is emitted only if flush
   * ran first.
   */
  public final void close()
    throws IOException
  {
    _out.close();
  }

  public final void flush()
    throws IOException
  {
    // finish runs first so that a level's buffered whitespace reaches the target before the target
    // is flushed.
    finish();
    _out.flush();
  }

  public void finish()
    throws IOException
  {
  }

  /**
   * Each overload routes every char to write(char), so the filter state carries across calls and
   * buffer boundaries.
   */
  public final void write(char[] cbuf, int off, int len)
    throws IOException
  {
    for (int i = 0; i < len; i++)
    {
      write(cbuf[off + i]);
    }
  }

  public final void write(int c)
    throws IOException
  {
    write((char) c);
  }

  /**
   * Writes straight to the target and skips the level's filtering; the levels use it to emit the
   * text they keep.
   */
  public final void push(char c)
    throws IOException
  {
    _out.write(c);
  }

  public final void push(CharSequence cs)
    throws IOException
  {
    _out.append(cs);
  }

  public final void write(char[] cbuf)
    throws IOException
  {
    write(cbuf, 0, cbuf.length);
  }

  public final void write(String str)
    throws IOException
  {
    write(str, 0, str.length());
  }

  public final void write(String str, int off, int len)
    throws IOException
  {
    for (int i = 0; i < len; i++)
    {
      write(str.charAt(off + i));
    }
  }

  public String getLineSeperator()
  {
    return _lineSeperator;
  }

  /**
   * Accepts tab, line feed, form feed, carriage return, space and the listed control codes. Below
   * 255 nothing else qualifies, so characters 128 to 254 are never whitespace here, while from 255
   * up Character.isWhitespace decides.
   */
  public static boolean isWhitespace(char c)
  {
    switch (c)
    {
      case '\t':
      case '\n':
      case 11:
      case '\f':
      case '\r':
      case ' ':
      case 28:
      case 29:
      case 30:
      case 31:
        return true;
      default:
        return (c >= 255) && Character.isWhitespace(c);
    }
  }

  /**
   * Runs when another TrimWriter is built on this one. The base version only calls finish, and the
   * levels override it to emit pending whitespace first.
   */
  void handOver()
    throws IOException
  {
    finish();
  }

  final Writer _out;
  int _state;
  private final String _lineSeperator;

  /**
   * Writes every character unchanged.
   */
  static final class TrimWriterLevel0 extends TrimWriter
  {

    private TrimWriterLevel0(Writer w)
      throws IOException
    {
      super(w, "");
    }

    public void write(char c)
      throws IOException
    {
      push(c);
    }

  }

  /**
   * Keeps all text but collapses each run of line breaks into one separator and drops
   * whitespace-only lines, while trailing spaces on a line with text stay. For example, "a  \n\n
   * b" becomes "a  ", the separator, then "  b".
   */
  static final class TrimWriterLevel1 extends TrimWriter
  {

    TrimWriterLevel1(Writer w, String linebreak)
      throws IOException
    {

      super(w, linebreak);
      _state = 0;
      _whitespaces = new StringBuilder("");
    }

    public void write(char c)
      throws IOException
    {
      // The first break after text pushes that line's trailing whitespace, and the buffer then
      // holds one separator. Further breaks, and whitespace-only lines, replace that buffer rather
      // than add to it.
      if ((c == '\n') || (c == '\r'))
      {
        if (_state != LB)
        {
          if (((_state & PASS) > 0) &&
              (_whitespaces.length() > 0))
          {
            push(_whitespaces);
          }
          if (_whitespaces.length() > 0)
          {
            _whitespaces = new StringBuilder();
            _whitespaces.append(getLineSeperator());
          }
          else if ((_state == PASS) || (_state == 0))
          {
            _whitespaces.append(getLineSeperator());
          }
          _state = LB;
        }
      }
      else if (isWhitespace(c))
      {
        _state |= WS;
        _whitespaces.append(c);
      }
      else
      {
        // Pending whitespace, including a buffered separator, is emitted only once visible text
        // follows.
        if ((_state != 0) && (_whitespaces.length() > 0))
        {
          push(_whitespaces);
          _whitespaces = new StringBuilder();
        }
        _state = PASS;
        push(c);
      }
    }

    /**
     * A pending break leaves as a single separator without the spaces after it, and pending
     * whitespace without a break is written as is. PASS makes a later break keep the whitespace
     * before it.
     */
    public void finish()
      throws IOException
    {
      if (_whitespaces.length() > 0)
      {
        if ((_state & LB) == LB)
        {
          push(getLineSeperator());
        }
        else
        {
          push(_whitespaces);
        }
        _whitespaces = new StringBuilder();
      }
      _state = PASS;
      super.finish();
    }

    private StringBuilder _whitespaces;

  }

  /**
   * Removes lines made only of whitespace, together with their line break, and passes all other
   * text through, including indentation and trailing whitespace. For example, "a\n  \nb" becomes
   * "a\nb".
   */
  static final class TrimWriterLevel2 extends TrimWriter
  {

    TrimWriterLevel2(Writer w)
      throws IOException
    {

      super(w, "");
      _state = 0;
      _whitespaces = new StringBuilder();
    }

    public void write(char c)
      throws IOException
    {
      if (_state == (PASS | LB))
      {
        // A carriage return was just written; a line feed directly after it belongs to the same break.
        _state = 0;
        if (c == '\n')
        {
          push(c);
          return;
        }
      }
      // Once a line has visible text, everything up to and including its break passes. A line feed
      // returns the state to 0, and a carriage return sets PASS|LB so that a following line feed
      // is also passed.
      if (_state == PASS)
      {
        push(c);
        if ((c == '\n') || (c == '\r'))
        {
          _state = (c == '\r') ? (PASS | LB) : 0;
        }
      }
      else if ((c == '\n') || (c == '\r'))
      {
        if (_whitespaces.length() > 0)
        {
          _whitespaces = new StringBuilder();
        }
        _state = LB;
      }
      else if (isWhitespace(c))
      {
        _state |= WS;
        _whitespaces.append(c);
      }
      else
      {
        if (_whitespaces.length() > 0)
        {
          push(_whitespaces);
          _whitespaces = new StringBuilder();
        }
        _state = PASS;
        push(c);
      }
    }

    /**
     * Emits the buffered indentation before the base handOver calls finish, which would otherwise
     * discard it.
     */
    void handOver()
      throws IOException
    {
      if (_whitespaces.length() > 0)
      {
        push(_whitespaces);
      }
      super.handOver();
    }

    /**
     * Discards whitespace after the last line with text. PASS lets whitespace written after a
     * flush go straight out.
     */
    public void finish()
      throws IOException
    {
      if (_whitespaces.length() > 0)
      {
        _whitespaces = new StringBuilder();
      }
      _state = PASS;
      super.finish();
    }

    private StringBuilder _whitespaces;

  }

  /**
   * Collapses each whitespace run to one space, or to one separator if the run holds a line break,
   * and drops leading whitespace. A run is written only when the next visible character arrives;
   * for example, "  a \n\t b" becomes "a", the separator, then "b".
   */
  static final class TrimWriterLevel3 extends TrimWriter
  {

    public void write(char c)
      throws IOException
    {
      if ((c == '\n') || (c == '\r'))
      {
        _state |= LB;
      }
      else if (isWhitespace(c))
      {
        _state |= WS;
      }
      else
      {
        // States with PASS set, including the initial WS_LB | PASS, match no case, so nothing is
        // written before the character.
        switch (_state)
        {
          case WS:
            push(' ');
            break;
          case LB:
          case WS_LB:
            push(getLineSeperator());
            break;
        }
        _state = 0;
        push(c);
      }
    }

    /**
     * Emits the pending space or separator, because finish alone would drop it.
     */
    void handOver()
      throws IOException
    {
      switch (_state)
      {
        case WS:
          push(' ');
          break;
        case LB:
        case WS_LB:
          push(getLineSeperator());
          break;
      }
      super.handOver();
    }

    /**
     * Pending whitespace is dropped. State 0 means whitespace written after a flush again becomes
     * a space instead of being dropped as leading.
     */
    public void finish()
      throws IOException
    {
      super.finish();
      _state = 0;
    }

    TrimWriterLevel3(Writer w, String lineSeperator)
      throws IOException
    {
      super(w, lineSeperator);
    }
  }

  /**
   * Turns every whitespace run, line breaks included, into one space and drops leading whitespace.
   * Starting in LB makes the first run end as LB | WS, which writes nothing. Trailing whitespace
   * stays unwritten unless handOver emits it.
   */
  static final class TrimWriterLevel4 extends TrimWriter
  {

    TrimWriterLevel4(Writer w)
      throws IOException
    {
      super(w, "");
      _state = LB;
    }

    public void write(char c)
      throws IOException
    {
      if (isWhitespace(c))
      {
        _state |= WS;
      }
      else
      {
        if (_state == WS)
        {
          push(' ');
        }
        _state = 0;
        push(c);
      }
    }

    void handOver()
      throws IOException
    {
      if (_state == WS)
      {
        push(' ');
      }
      _state = 0;
      super.handOver();
    }
  }


}
