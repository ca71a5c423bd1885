/*
 * Turns the tokens of a textual Java stack trace into a StackTrace. The input is an optional
 * "FSVersion=" line, a header with the exception class and message, then "at" frames, "... N more"
 * and lines starting with a minus, and finally an optional "Caused by:" section that is parsed
 * recursively as the cause. Most steps read the tokenizer directly with peek(1) and consume().
 * Frame parsing instead counts lookahead in _peeked through peekNext(), so nothing is consumed
 * until consumePeeked() runs. The parser ends only on EOF; any other leftover token raises a
 * ParsingException.
 */
package de.galbevo.analysis;

import de.galbevo.common.parser.CommonTokenType;
import de.galbevo.common.parser.NumberToken;
import de.galbevo.common.parser.TextToken;
import de.galbevo.common.parser.Token;
import de.galbevo.common.parser.Tokenizer;
import de.galbevo.common.util.Pair;
import de.galbevo.tda.FsVersion;

import java.util.LinkedList;

public class StackTraceParser {

  private final Tokenizer _tokenizer;
  /**
   * Number of tokens looked at by peekNext() but not yet consumed; it must be zero whenever the
   * tokenizer is read directly.
   */
  private int _peeked;


  public StackTraceParser(final Tokenizer tokenizer) {
    _tokenizer = tokenizer;
  }


  private Token peekNext() {
    // Each call looks one token further ahead without consuming: the first call returns peek(1),
    // the second peek(2), and so on.
    return _tokenizer.peek(++_peeked);
  }


  private void consumePeeked() {
    while (_peeked > 0) {
      _tokenizer.consume();
      _peeked--;
    }
  }


  private int getLine() {
    return _tokenizer.getLine();
  }


  private int getColumn() {
    return _tokenizer.getColumn();
  }


  /**
   * Reads one trace from the current position up to EOF; a cause is handled by a recursive call
   * that also stops at EOF.
   */
  public StackTrace parseStackTrace() {
    final StackTrace stackTrace = new StackTrace(getLine(), getColumn());

    // check for FSVersion line
    String fsVersionString = parseFsVersion();
    if (fsVersionString != null) {
      // The version line is the concatenated token texts, e.g. "FSVersion=5.2#123", which leaves
      // "5.2#123" here; the '#' split below gives license id 123 and version "5.2". Text after '#'
      // that is not a number makes Long.parseLong throw NumberFormatException.
      fsVersionString = fsVersionString.substring("FSVersion=".length());

      if (fsVersionString.contains("#")) {
        final int hashIndex = fsVersionString.indexOf('#');
        final long fsLicenseId = Long.parseLong(fsVersionString.substring(hashIndex + 1));
        stackTrace.setFsLicenseId(fsLicenseId);
        fsVersionString = fsVersionString.substring(0, hashIndex);
      }

      stackTrace.setFsVersion(FsVersion.fromString(fsVersionString));
    }

    // parse the exception and message
    parseHeader(stackTrace);

    boolean mayAddElements = true;
    Token token;

    // parse stack trace elements
    initLoop:
    while (true) {
      consumeNewLines();
      token = _tokenizer.peek(1);

      if (TextToken.TYPE.equals(token.getType())) {
        final String text = token.getText();
        if (mayAddElements && "at".equals(text)) {
          _tokenizer.consume();
          try {
            stackTrace.add(parseStackTraceElement());
          } finally {
            // Consumes exactly the tokens the frame parser peeked, even when it threw, so the next
            // round starts after them.
            consumePeeked();
          }
        } else if ("caused".equalsIgnoreCase(text) && "by".equalsIgnoreCase(_tokenizer.peek(2).getText()) && CommonTokenType.COLON.equals(_tokenizer.peek(3).getType())) {
          _tokenizer.consume();
          _tokenizer.consume();
          _tokenizer.consume();
          // The recursive call stops at EOF without consuming it, so this loop then sees EOF again
          // and returns; the flag blocks further frames for the outer trace.
          stackTrace.setCause(parseStackTrace());
          mayAddElements = false;
        } else {
          throw new ParsingException("Unexpected token " + token.getText(), getLine(), getColumn());
        }

      } else if (mayAddElements && CommonTokenType.DOT.equals(token.getType()) && CommonTokenType.DOT.equals(_tokenizer.peek(1).getType()) && CommonTokenType.DOT.equals(_tokenizer.peek(2).getType())) {
        _tokenizer.consume();
        _tokenizer.consume();
        _tokenizer.consume();

        // ... 42 more
        final Token hidden = _tokenizer.consume();
        if (NumberToken.TYPE.equals(hidden.getType())) {
          stackTrace.setHiddenLines(((Number) hidden.getValue()).intValue());

          final Token more = _tokenizer.consume();
          if (TextToken.TYPE.equals(more.getType()) && "more".equalsIgnoreCase(more.getText())) {
            // After "... N more" no more frames may follow; only skipped lines, a cause or EOF are
            // accepted.
            mayAddElements = false;
          } else {
            throw new ParsingException("Unexpected token " + token.getText(), getLine(), getColumn());
          }
        }

      } else if (CommonTokenType.MINUS.equals(token.getType())) { // skipped lines
        // The skipped line keeps its leading minus, because parseToEndOfLineOrFile starts at that
        // token.
        stackTrace.addSkippedLine(parseToEndOfLineOrFile());
      } else {
        break initLoop;
      }
    }

    // The loop is only left on a token it cannot handle, so reaching EOF is the only successful
    // end.
    if (CommonTokenType.EOF.equals(token.getType())) {
      return stackTrace;
    }
    throw new ParsingException("Unexpected token " + token.getText(), getLine(), getColumn());
  }


  private void consumeNewLines() {
    for (; ; ) {
      final Object type = _tokenizer.peek(1).getType();
      if (!CommonTokenType.EOLN.equals(type)) {
        return;
      }
      _tokenizer.consume();
    }
  }


  /**
   * Stops before the EOLN or EOF, leaving it for the caller.
   */
  private void skipToEndOfLineOrFile() {
    Object type;
    do {
      type = _tokenizer.peek(1).getType();
      if (CommonTokenType.EOLN.equals(type) || CommonTokenType.EOF.equals(type)) {
        return;
      }
      _tokenizer.consume();
    }
    while (true);
  }


  /**
   * Called after "at" has been consumed. Every token here is only peeked, so the caller or
   * parseExceptionMessage decides whether to consume them.
   */
  private StackTraceElement parseStackTraceElement() {
    final int line = getLine();
    final int column = getColumn();

    final Pair<ClassPath, String> pathAndMethod = parseClassPathAndMethodName();
    final Pair<String, Integer> filenameAndLine = parseFilenameAndLineNumber();

    return new StackTraceElement(line, column, pathAndMethod.getKey(), pathAndMethod.getValue(), filenameAndLine.getKey(), filenameAndLine.getValue());
  }


  /**
   * Expects the tokens after '('. For example "Foo.java:42)" gives ("Foo.java", 42) and
   * "Foo.java:-1)" gives -1. "Native Method)" gives (null, -2), "Unknown Source)" gives (null,
   * -1), and a name without a colon, such as "Foo.java)", gives -1.
   */
  private Pair<String, Integer> parseFilenameAndLineNumber() {
    Pair<String, Integer> filenameAndLine;
    Token token = peekNext();
    if (!TextToken.TYPE.equals(token.getType())) {
      throw new ParsingException("Unexpected token " + token.getText(), getLine(), getColumn());
    }

    String name = token.getText();
    token = peekNext();
    if (TextToken.TYPE.equals(token.getType())) {
      name += ' ' + token.getText();
      token = peekNext();
      if (CommonTokenType.RIGHT_PARENTHESIS.equals(token.getType())) {
        if ("Native Method".equalsIgnoreCase(name)) {
          return Pair.create(null, -2);
        } else if ("Unknown Source".equalsIgnoreCase(name)) {
          return Pair.create(null, -1);
        }
      }
    } else {
      // Checks the token after the dot without advancing _peeked, so a dot followed by something
      // else does not become part of the name.
      if (CommonTokenType.DOT.equals(token.getType()) && TextToken.TYPE.equals(_tokenizer.peek(_peeked + 1).getType())) {
        name += '.' + peekNext().getText();
        token = peekNext();
      }

      if (CommonTokenType.COLON.equals(token.getType())) {
        token = peekNext();
        final int factor;
        if (CommonTokenType.MINUS.equals(token.getType())) {
          factor = -1;
          token = peekNext();
        } else {
          factor = 1;
        }

        if (NumberToken.TYPE.equals(token.getType())) {
          filenameAndLine = Pair.create(name, factor * ((Number) token.getValue()).intValue());
          token = peekNext();
          if (CommonTokenType.RIGHT_PARENTHESIS.equals(token.getType())) { // the number is really the lineNumber and not part of the filename
            return filenameAndLine;
          }
        }
      } else if (CommonTokenType.RIGHT_PARENTHESIS.equals(token.getType())) {
        return Pair.create(name, -1);
      }
    }
    throw new ParsingException("Unexpected token " + token.getText(), getLine(), getColumn());
  }


  /**
   * Reads alternating text and dot tokens. The flag tells whether a dot is expected next. For
   * "com.x.Foo.bar(" the last text, "bar", is the method and com, x, Foo form the path. If the
   * list ends with a dot before '(', the method is named "<init>". The token that stops the loop
   * stays counted in _peeked.
   */
  private Pair<ClassPath, String> parseClassPathAndMethodName() {
    final ClassPath path = new ClassPath(getLine(), getColumn());

    final LinkedList<String> segments = new LinkedList<String>();
    boolean dot = false;
    Token token;

    initLoop:
    for (; ; ) {
      token = peekNext();
      if (dot && CommonTokenType.DOT.equals(token.getType())) {
        dot = false;
        continue initLoop;
      }

      if (!dot && TextToken.TYPE.equals(token.getType())) {
        segments.add(token.getText());
        dot = true;
      } else {
        break initLoop;
      }
    }

    if (CommonTokenType.LEFT_PARENTHESIS.equals(token.getType())) {
      final String methodName;
      if (dot) {
        methodName = segments.removeLast();
      } else {
        // constructor
        methodName = "<init>";
      }

      for (final String segment : segments) {
        path.add(segment);
      }

      return Pair.create(path, methodName);
    }
    throw new ParsingException("Unexpected token " + token.getText(), getLine(), getColumn());
  }


  /**
   * Returns null and consumes nothing unless the first token is a text starting with "FSVersion=".
   * Otherwise it consumes dot, text and number tokens up to and including the EOLN.
   */
  private String parseFsVersion() {
    final StringBuilder fsVersion = new StringBuilder();
    Token token = _tokenizer.peek(1);
    if (TextToken.TYPE.equals(token.getType()) && token.getText().startsWith("FSVersion=")) {
      fsVersion.append(_tokenizer.consume().getText());
    } else {
      return null;
    }
    for (; ; ) {
      token = _tokenizer.peek(1);
      if (CommonTokenType.DOT.equals(token.getType()) || TextToken.TYPE.equals(token.getType()) || NumberToken.TYPE.equals(token.getType())) {
        fsVersion.append(_tokenizer.consume().getText());
      } else if (CommonTokenType.EOLN.equals(token.getType())) {
        _tokenizer.consume();
        return fsVersion.toString();
      } else {
        throw new ParsingException("Unexpected token " + token.getText(), getLine(), getColumn());
      }
    }
  }


  /**
   * Alternates text and dot as in parseClassPathAndMethodName, but consumes each token.
   * "java.lang.IllegalStateException: boom" ends on the colon after a text token, so it gives the
   * exception name and the message "boom".
   */
  private void parseHeader(final StackTrace stackTrace) {
    Token token;
    boolean dot = false;

    final StringBuilder exception = new StringBuilder();

    for (; ; ) {
      token = _tokenizer.peek(1);
      if (dot && CommonTokenType.DOT.equals(token.getType())) {
        exception.append(_tokenizer.consume().getText());
        dot = !dot;
      } else if (!dot && TextToken.TYPE.equals(token.getType())) {
        exception.append(_tokenizer.consume().getText());
        dot = !dot;
      } else {
        break;
      }
    }

    // A name counts only if it ended on a text token (dot is true) and is followed by EOF, EOLN or
    // a colon.
    if (dot && (CommonTokenType.EOF.equals(token.getType()) || CommonTokenType.EOLN.equals(token.getType()) || CommonTokenType.COLON.equals(token.getType()))) {
      stackTrace.setException(exception.toString());

      final Object type = _tokenizer.peek(1).getType();
      if (CommonTokenType.COLON.equals(type)) {
        _tokenizer.consume();
        stackTrace.setDescription(parseExceptionMessage());
      } else {
        skipToEndOfLineOrFile();
      }

    } else {
      // no exception class name found, the whole line becomes the description
      stackTrace.setException("Unknown");
      // For "Exception in thread main" the loop stops at "in" after "Exception", so a space is put
      // between them and the description becomes "Exception in thread main".
      stackTrace.setDescription(exception.toString() +
          ((TextToken.TYPE.equals(token.getType()) || NumberToken.TYPE.equals(token.getType())) ? " " : "") +
          parseToEndOfLineOrFile());
    }
  }


  /**
   * The message may span several lines. It ends at EOF or just before the first line that parses
   * as an "at" frame, which stays unconsumed for parseStackTrace.
   */
  private String parseExceptionMessage() {
    final StringBuilder message = new StringBuilder();

    for (; ; ) {
      message.append(parseToEndOfLineOrFile());
      Token next = _tokenizer.peek(1);
      if (next.getType() == CommonTokenType.EOF) {
        return message.toString();
      } else {
        try {
          // Position 1 is the EOLN that ended the line, so starting at 1 makes peekNext() return
          // the first token of the next line.
          _peeked = 1;
          final Token token = peekNext();
          if (token.getType() == TextToken.TYPE && "at".equals(token.getText())) {
            try {
              parseStackTraceElement();
              return message.toString();
            } catch (ParsingException ignore) {
              // not a stack trace element, the line still belongs to the message
            }
          }
        } finally {
          // Resetting to zero drops the trial lookahead without consuming it, whether or not the
          // frame parsed.
          _peeked = 0;
        }
        message.append('\n');
        // Consumes only the EOLN; the next line's tokens are read again by parseToEndOfLineOrFile.
        _tokenizer.consume();
      }
    }
  }


  /**
   * A space is put only between two text or number tokens in a row, so "a.b: c" comes back as
   * "a.b:c". The ending EOLN or EOF is not consumed.
   */
  private String parseToEndOfLineOrFile() {
    final StringBuilder description = new StringBuilder();
    boolean lastTokenWasText = false;

    for (; ; ) {
      final Object type = _tokenizer.peek(1).getType();

      if (CommonTokenType.EOF.equals(type) || CommonTokenType.EOLN.equals(type)) {
        return description.toString();
      }

      if (lastTokenWasText && (TextToken.TYPE.equals(type) || NumberToken.TYPE.equals(type))) {
        description.append(' ');
      }
      description.append(_tokenizer.consume().getText());
      lastTokenWasText = TextToken.TYPE.equals(type) || NumberToken.TYPE.equals(type);
    }
  }
}
