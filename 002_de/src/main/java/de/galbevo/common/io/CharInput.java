/*
 * Reads characters from an abstract source into a fixed window buffer, offering look-ahead with
 * peek and consumption with read while tracking line and column. A subclass supplies the raw read
 * and must call init once before use. Each refill moves the unconsumed tail to the front and fills
 * the rest, and an exhausted source yields char 0.
 */
package de.galbevo.common.io;

import java.io.IOException;

public abstract class CharInput {
  public static final int MAX_LOOKAHEAD = 1024;

  private int _line;
  private int _column;

  private int _pos = -1;
  private int _len;
  private char[] _chars;

  private boolean _eof = false;

  protected CharInput() {
    this(1, 1);
  }

  protected CharInput(int line, int column) {
    _line = line;
    _column = column;
  }

  protected void init() throws IOException {
    assert _chars == null : "init may not be called more than once";
    _chars = initBuffer();
    readInternal();
  }

  @SuppressWarnings("UnusedDeclaration")
  protected char[] initBuffer() {
    return new char[MAX_LOOKAHEAD];
  }

  public char peek() throws IOException {
    return peek(1);
  }

  /**
   * Looks i characters past the last consumed one, so peek(1) is what read() returns next. i must
   * not exceed the buffer length, since a compacted buffer holds at most that many unread
   * characters.
   */
  public char peek(int i) throws IOException {
    do {
      int pos = _pos + i;
      if (pos < _len) {
        return _chars[pos];
      }
      if (_eof) {
        return 0;
      }
      readInternal();
    } while (true);
  }

  public void read(int count) throws IOException {
    while (count-- > 0) {
      read();
      if (eof()) {
        break;
      }
    }
  }

  public char read() throws IOException {
    char _last = readChar();
    switch (_last) {
      // Char 0 marks end of input, or a literal NUL, and leaves line and column unchanged.
      case 0: break;
      case '\n':
        _line++;
        _column = 1;
        break;
      default:
        _column++;
        break;
    }
    return _last;
  }

  private char readChar() throws IOException {
    do {
      _pos++;
      if (_pos < _len) {
        return _chars[_pos];
      }
      if (_eof) {
        return 0;
      }
      readInternal();
    } while (true);
  }

  private void readInternal() throws IOException {
    if (_pos > -1) {
      // Example: _pos 9 and _len 12 move characters 10 and 11 to slots 0 and 1, leaving _len 2 and
      // _pos back at -1.
      if (_len > _pos) {
        _pos++;
        _len -= _pos;
        System.arraycopy(_chars, _pos, _chars, 0, _len);
      } else {
        _len = 0;
      }
      _pos = -1;
    }
    final int amount = read(_chars, _len, _chars.length - _len);
    if (amount == -1) {
      _eof = true;
    } else {
      _len += amount;
    }
  }

  public abstract int read(char cbuf[], int off, int len) throws IOException;


  public int getLine() {
    return _line;
  }

  public int getColumn() {
    return _column;
  }

  private boolean eof() {
    return _eof && _pos >= _len;
  }

}
