/*
 * Turns the characters of a CharInput into FSQL tokens on demand. consumeToken skips whitespace
 * and then chooses by the next character: punctuation, a one- or two-character comparator, a
 * quoted word or a plain word, where consumeWord collects the characters. eatToken adds each token
 * to a look-ahead queue together with the input position read just before it. peek fills that
 * queue but keeps the reported position, while consume takes the head and reports that token's
 * recorded position.
 */
package de.galbevo.firstspirit.query.fsql;

import de.galbevo.common.io.CharInput;
import de.galbevo.common.parser.CommonTokenType;
import de.galbevo.common.parser.NumberToken;
import de.galbevo.common.parser.TextToken;
import de.galbevo.common.parser.Token;
import de.galbevo.common.parser.Tokenizer;
import de.galbevo.common.parser.TokenizingException;
import de.galbevo.common.parser.UnexpectedCharacterTokenizingException;
import de.galbevo.common.parser.UnmatchedQuoteTokenizingException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedList;

/**
 * The tokenizer for the FirstSpirit Query Language.
 * Quoted strings are a special case: Everything between a quote and the corresponding quote
 * is a single token string - whitespace is included, escaped characters are unescaped.
 */
public class FsqlTokenizer implements Tokenizer {
    private final CharInput _in;
    /**
     * Tokens already read from the input but not yet consumed, kept in input order.
     */
    private final LinkedList<TokenizedItem> _lookAhead;

    /**
     * Position reported by getLine/getColumn; consume sets it to the recorded start of the token
     * it returns.
     */
    private int _line;
    private int _col;

    /**
     * Starts from wherever the input currently is.
     */
    public FsqlTokenizer(final CharInput in) {
        _in = in;
        _lookAhead = new LinkedList<TokenizedItem>();
        _line = in.getLine();
        _col = in.getColumn();
    }

    @Override
    public int getColumn() {
        return _col;
    }

    @Override
    public int getLine() {
        return _line;
    }

    /**
     * The index is 1-based: peek(1) is the token the next consume returns, peek(3) the third.
     * Tokens are read only as far as needed and are kept for later peek and consume calls.
     */
    @Override
    public Token peek(final int i) throws TokenizingException {
        if (_lookAhead.size() >= i) {
            return _lookAhead.get(i - 1).token;
        }
        // eatToken overwrites the reported position, so it is saved here and restored below;
        // peeking never moves getLine/getColumn.
        final int line = _line;
        final int col = _col;
        do {
            eatToken();
        } while (_lookAhead.size() < i);
        _line = line;
        _col = col;
        return _lookAhead.get(i - 1).token;
    }

    @Override
    public Token consume() throws TokenizingException {
        // With nothing buffered, exactly one token is read; otherwise the oldest peeked token is
        // returned first, which keeps the input order.
        if (_lookAhead.isEmpty()) {
            eatToken();
        }
        final TokenizedItem la = _lookAhead.removeFirst();
        _line = la.line;
        _col = la.col;
        return la.token;
    }

    private void eatToken() throws TokenizingException {
        try {
            // The position is taken before consumeToken skips leading whitespace, so a token's
            // recorded position can point at that whitespace rather than at its first character.
            _line = _in.getLine();
            _col = _in.getColumn();
            addItem(consumeToken(), _line, _col);
        } catch (final IOException e) {
            // I/O failures from the input are rethrown as tokenizing errors, so callers handle
            // only TokenizingException.
            throw new TokenizingException(e);
        }
    }

    private void addItem(final Token token, final int line, final int col) {
        _lookAhead.add(new TokenizedItem(token, line, col));
    }

    private Token consumeToken() throws IOException {
        consumeWhitespace();
        final char c = _in.peek();
        switch (c) {
            // A '\0' character is treated as the end of input and yields the EOF token.
            case '\0':
                _in.read();
                return CommonTokenType.EOF.token();
            case '(':
                _in.read();
                return CommonTokenType.LEFT_PARENTHESIS.token();
            case ')':
                _in.read();
                return CommonTokenType.RIGHT_PARENTHESIS.token();
            case '{':
                _in.read();
                return CommonTokenType.LEFT_BRACE.token();
            case '}':
                _in.read();
                return CommonTokenType.RIGHT_BRACE.token();
            case '[':
                _in.read();
                return CommonTokenType.LEFT_BRACKET.token();
            case ']':
                _in.read();
                return CommonTokenType.RIGHT_BRACKET.token();
            case ',':
                _in.read();
                return CommonTokenType.COMMA.token();
            // Two-character operators are matched greedily after the first character is read.
            // "/=", "<>" and "!=" all give NOT_EQUAL, "==" gives IDENTITY, and a lone "=" gives
            // EQUAL.
            case '/':
                _in.read();
                if (_in.peek() == '=') {
                    _in.read();
                    return Comparator.NOT_EQUAL.token();
                } else {
                    return CommonTokenType.DIV.token();
                }
            case ':':
                _in.read();
                return CommonTokenType.COLON.token();
            case '=':
                _in.read();
                if (_in.peek() == '=') {
                    _in.read();
                    return Comparator.IDENTITY.token();
                } else {
                    return Comparator.EQUAL.token();
                }
            case '<':
                _in.read();
                final char peek = _in.peek();
                if (peek == '=') {
                    _in.read();
                    return Comparator.LESS_OR_EQUAL.token();
                } else if (peek == '>') {
                    _in.read();
                    return Comparator.NOT_EQUAL.token();
                } else {
                    return Comparator.LESS.token();
                }
            case '>':
                _in.read();
                if (_in.peek() == '=') {
                    _in.read();
                    return Comparator.GREATER_OR_EQUAL.token();
                } else {
                    return Comparator.GREATER.token();
                }
            case '!':
                _in.read();
                if (_in.peek() == '=') {
                    _in.read();
                    return Comparator.NOT_EQUAL.token();
                } else {
                    // '!' only exists as part of "!="; on its own it is rejected.
                    throw new UnexpectedCharacterTokenizingException('!');
                }
            case '.':
                _in.read();
                return CommonTokenType.DOT.token();
            case '"':
            case '\'':
                // The position of the opening quote is captured before it is read, so an
                // unmatched-quote error points at where the string began.
                final int line = _in.getLine();
                final int column = _in.getColumn();
                final char insideQuote = _in.read();
                // Passing the quote character makes consumeWord keep whitespace, punctuation and
                // the other quote kind, and stop only at the same quote. The result can still be
                // numeric: '42' becomes a QuotedToken wrapping a NumberToken for 42.
                final Token word = consumeWord(insideQuote);
                if (_in.peek() == insideQuote) {
                    _in.read();
                    return new QuotedToken(word);

                } else {
                    throw new UnmatchedQuoteTokenizingException(insideQuote, word, line, column);
                }
            // Every other character starts an unquoted word, which ends at whitespace, punctuation
            // or a quote.
            default:
                return consumeWord('\0');
        }
    }

    private Token consumeWord(final char insideQuote) throws IOException {
        // isNumber stays true only while every appended character was a digit read directly; any
        // escape or other character turns the word into text.
        boolean isNumber = true;
        final StringBuilder b = new StringBuilder();
        SWITCH:
        for (; ; ) {
            final char c = _in.peek();
            switch (c) {
                // A backslash is dropped. The following character decides the outcome: an unquoted
                // escaped line break or tab ends the word, a quoted one is kept verbatim, and
                // anything else is unescaped. For example, "1\2" yields the text "12" rather than
                // a number.
                case '\\':
                    _in.read();
                    isNumber = false;
                    final char next = _in.peek();
                    switch (next) {
                        case '\r':
                        case '\n':
                        case '\t':
                            if (insideQuote == '\0') {
                                break SWITCH; // these characters are a hard whitespace if not quoted
                            }
                            b.append(_in.read()); // as is
                            continue;
                        case '\0':
                            _in.read();
                            // The end marker is consumed here together with the backslash.
                            break SWITCH; // there doesn't seem to be anything we could unescape
                        default:
                            final char escaped = _in.read();
                            b.append(convertEscapedChar(escaped));
                            continue;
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
                    b.append(_in.read());
                    continue;
                case '(':
                case ')':
                case '{':
                case '}':
                case '[':
                case ']':
                case ',':
                case '/':
                case ':':
                case '=':
                case '<':
                case '>':
                case '!':
                case '.':
                case '\r':
                case '\n':
                case '\t':
                    // Unquoted, these characters end the word without being read, so the next
                    // consumeToken call turns them into their own token or skips them.
                    if (insideQuote == '\0') {
                        break SWITCH; // these characters are a hard break
                    }
                    isNumber = false;
                    b.append(_in.read()); // as is
                    continue;
                case '"':
                case '\'':
                    // An unquoted word stops at any quote. A quoted word stops only at its own
                    // quote, leaving it unread for consumeToken to check; the other quote kind is
                    // ordinary content.
                    if (insideQuote == '\0' || insideQuote == c) {
                        break SWITCH;
                    } else {
                        isNumber = false;
                        b.append(_in.read()); // as is
                        continue;
                    }
                case '\0':
                    // The end marker is consumed, so a quoted word cut off here fails the
                    // closing-quote check in consumeToken.
                    _in.read();
                    break SWITCH;
                default:
                    if (insideQuote == '\0' && Character.isWhitespace(c)) {
                        break SWITCH;
                    } else {
                        isNumber = false;
                        b.append(_in.read());
                        continue;
                    }
            }
        }
        return createToken(b.toString(), isNumber);
    }

    /**
     * Maps the escapes n, r and t to control characters; any other character stands for itself, so
     * "\\" gives a backslash and "\"" a quote.
     */
    private char convertEscapedChar(final char c) {
        switch (c) {
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 't':
                return '\t';
            default:
                return c;
        }
    }

    private Token createToken(final String value, final boolean asNumber) {
        // An empty word is never a number. BigInteger accepts digit strings of any length without
        // overflow, for example "007" gives 7.
        if (asNumber && !value.isEmpty()) {
            return new NumberToken(new BigInteger(value));
        } else {
            return new TextToken(value);
        }
    }

    /**
     * Reads past line breaks, tabs and any other Character.isWhitespace character. '\0' is not
     * whitespace, so the loop stops at the end marker.
     */
    private void consumeWhitespace() throws IOException {
        for (; ; ) {
            final char c = _in.peek();
            switch (c) {
                case '\r':
                case '\n':
                case '\t':
                    _in.read();
                    continue;
                default:
                    if (Character.isWhitespace(c)) {
                        _in.read();
                    } else {
                        return;
                    }
            }
        }
    }

    /**
     * Pairs a buffered token with the input position read just before the token was scanned.
     */
    private static class TokenizedItem {
        final Token token;
        final int line;
        final int col;

        TokenizedItem(final Token token, final int line, final int col) {
            this.token = token;
            this.line = line;
            this.col = col;
        }
    }
}
