/*
 * Splits characters from a CharInput into tokens for the stack trace parser: numbers, words,
 * punctuation, whitespace, line ends and EOF. peek(i) tokenizes ahead into a lookahead queue and
 * consume() takes tokens from its front. getLine()/getColumn() report where the token last
 * consumed started; they stay at the input's start position until the first consume(). When
 * enabled, spaces and tabs are skipped before each token.
 */
package de.galbevo.analysis;

import de.galbevo.common.io.CharInput;
import de.galbevo.common.parser.CommonTokenType;
import de.galbevo.common.parser.NumberToken;
import de.galbevo.common.parser.TextToken;
import de.galbevo.common.parser.Token;
import de.galbevo.common.parser.Tokenizer;
import de.galbevo.common.parser.TokenizingException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedList;

public class StackTraceTokenizer implements Tokenizer {

  private CharInput _in;

  private int _line;
  private int _col;

  private LinkedList<TokenizedItem> _lookAhead;
  /**
   * When true, eatToken skips blanks before each token, so no SPACE or TAB tokens appear.
   */
  private boolean _consumeWhitespaces;


  public StackTraceTokenizer(final CharInput in) {
    _in = in;
    _line = in.getLine();
    _col = in.getColumn();

    _lookAhead = new LinkedList<TokenizedItem>();
  }


  public void setConsumeWhitespaces(final boolean consumeWhitespaces) {
    _consumeWhitespaces = consumeWhitespaces;
  }


  public int getColumn() {
    return _col;
  }


  public int getLine() {
    return _line;
  }


  /**
   * Tokenizes until at least i items are queued, then restores _line/_col, because eatToken
   * overwrites them and peeking must not move the reported position.
   */
  public Token peek(final int i) throws TokenizingException {
    if (_lookAhead.size() >= i) {
      return _lookAhead.get(i - 1).token;
    }

    final int line = _line;
    final int col = _col;
    do {
      eatToken();
    }
    while (_lookAhead.size() < i);

    _line = line;
    _col = col;

    return _lookAhead.get(i - 1).token;
  }


  public Token consume() throws TokenizingException {
    if (_lookAhead.isEmpty()) {
      eatToken();
    }

    // The reported position becomes the start of this token, as recorded when it was tokenized.
    final TokenizedItem la = _lookAhead.removeFirst();
    _line = la.line;
    _col = la.col;

    return la.token;
  }


  private void eatToken() throws TokenizingException {
    final Token token;
    try {
      if (_consumeWhitespaces) {
        consumeWhitespace();
      }
      // Taken after blanks are skipped, so it is where the token itself starts.
      _line = _in.getLine();
      _col = _in.getColumn();

      token = consumeToken();
    } catch (final IOException e) {
      throw new TokenizingException(e);
    }

    addItem(token, _line, _col);
  }


  private void addItem(final Token consumeToken, final int line, final int col) {
    _lookAhead.add(new TokenizedItem(consumeToken, line, col));
  }


  private Token consumeToken() throws IOException {
    char c = _in.peek();
    switch (c) {
      // A '\0' character marks the end of input.
      case '\0': {
        _in.read();
        return CommonTokenType.EOF.token();
      }
      case '\t': {
        _in.read();
        return CommonTokenType.TAB.token();
      }
      case '\n': {
        _in.read();
        return CommonTokenType.EOLN.token();
      }
      case '\r': {
        _in.read();
        // A carriage return makes no token of its own; "\r\n" yields just one EOLN.
        return consumeToken();
      }
      case ' ': {
        _in.read();
        return CommonTokenType.SPACE.token();
      }
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        return consumeNumber();
      case '(': {
        _in.read();
        return CommonTokenType.LEFT_PARENTHESIS.token();
      }
      case ')': {
        _in.read();
        return CommonTokenType.RIGHT_PARENTHESIS.token();
      }
      case '.': {
        _in.read();
        return CommonTokenType.DOT.token();
      }
      case ':': {
        _in.read();
        return CommonTokenType.COLON.token();
      }
      case ',': {
        _in.read();
        return CommonTokenType.COMMA.token();
      }
      case '-': {
        _in.read();
        return CommonTokenType.MINUS.token();
      }
      default:
        // A word can never start with a digit or '-', since those cases are taken above.
        return consumeWord();
    }
  }


  /**
   * Reads a run of digits into a BigInteger, so long runs do not overflow; "42)" yields 42 and
   * leaves ')' unread.
   */
  private Token consumeNumber() throws IOException {
    final StringBuffer b = new StringBuffer();
    char c;

    num_loop:
    while (true) {
      c = _in.peek();
      switch (c) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9': {
          b.append(_in.read());
          break;
        }
        default: {
          break num_loop;
        }
      }
    }
    return new NumberToken(new BigInteger(b.toString()));
  }


  /**
   * Digits and '-' do not end a word, so "x-1" forms a single text token.
   */
  private Token consumeWord() throws IOException {
    final StringBuilder b = new StringBuilder();
    char c;

    word_loop:
    while (true) {
      c = _in.peek();
      switch (c) {

        case '\0': {
          _in.read();
          return new TextToken(b.toString());
        }
        case '\t':
        case '\n':
        case '\r':
        case 0x20:
        case '(':
        case ')':
        case '.':
        case ':':
        case ',': {
          break word_loop;
        }
        default: {
          b.append(_in.read());
        }
      }
    }

    return new TextToken(b.toString());
  }


  /**
   * Stops before '\n' so that EOLN is still tokenized. A '\r' is consumed and ends the skipping.
   */
  private void consumeWhitespace() throws IOException {
    char c;

    while (true) {
      c = _in.peek();

      switch (c) {
        case '\t':
        case 0x20: {
          _in.read();
          break;
        }
        case '\n':
          return;
        case '\r':
          _in.read();
          return;
        default: {
          if (Character.isWhitespace(c)) {
            _in.read();
          } else {
            return;
          }
        }
      }
    }
  }


  /**
   * Holds a queued token together with the line and column where it started.
   */
  private static class TokenizedItem {
    final Token token;
    final int line;
    final int col;


    protected TokenizedItem(final Token token, final int line, final int col) {
      this.token = token;
      this.line = line;
      this.col = col;
    }
  }
}
