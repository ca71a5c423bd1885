package de.galbevo.firstspirit.parser.impl;

import java.io.Serializable;

/**
 * FirstSpirit Template Parser Token.
 */
public interface Token extends Serializable
{
	//~ Types ----------------------------------------------------------------------------------------------------------
	/**
	 * end-of-file
	 */
	int	EOF					= -1;
	/**
	 * verbatim text
	 */
	int	TEXT				= 0;
	/**
	 * end-of parenthesis for CMS commands:<br>
	 * <code>&#60;bracket-close></code> ::= &#41;
	 */
	int	CLOSE				= 1;
	/**
	 * constant expression:<br>
	 * <code>&#60;constant></code> ::= <code>&#60;quote>&#60;character>&#42;&#60;quote></code>
	 *                    | &#60;plus>&#42;&#60;digit>&#42;&#60;point>&#42;&#60;digit>&#42;
	 *                    | &#60;plus>&#42;&#60;digit>&#42;
	 *                    | <code>&#60;true</code>
	 *                    |<code>&#60;false</code>
	 *                    | &#60;null>
	 * <br><code>&#60;quote</code> ::= &#34; | &#39;
	 */
	int	CONSTANT			= 2;
	/**
	 * variable indentifier <code>&#60;letter>(&#60;letter> | &#60;digit> | &#95;)*</code> <br>
	 * Variable names may not be reserverd words
	 */
	int	IDENTIFIER			= 3;
	/**
	 * comment
	 */
	int	COMMENT				= 4;
	/**
	 * command token <code>$CMS_VALUE(</code>
	 */
	int	CMS_VALUE			= 5;
	/**
	 * command token <code>$CMS_SET(</code>
	 */
	int	CMS_SET				= 6;
	/**
	 * command token <code>$CMS_SWITCH(</code>
	 */
	int	CMS_SWITCH			= 7;
	/**
	 * command token <code>$CMS_FOR(</code>
	 */
	int	CMS_FOR				= 8;
	/**
	 * command token <code>$CMS_IF(</code>
	 */
	int	CMS_IF				= 9;
	/**
	 * command token <code>$CMS_REF(</code>
	 */
	int	CMS_REF				= 10;
	/**
	 * command token <code>$CMS_RENDER(</code>
	 */
	int	CMS_RENDER			= 11;
	/**
	 * command token <code>$CMS_ELSIF(</code>
	 */
	int	CMS_ELSIF			= 12;
	/**
	 * command token <code>$CMS_ELSE$</code>
	 */
	int	CMS_ELSE			= 13;
	/**
	 * command token <code>$CMS_END_IF$</code>
	 */
	int	CMS_END_IF			= 14;
	/**
	 * command token <code>$CMS_END_FOR$</code>
	 */
	int	CMS_END_FOR			= 15;
	/**
	 * command token <code>$CMS_END_SET$</code>
	 */
	int	CMS_END_SET			= 16;
	/**
	 * command token <code>$CMS_END_SWITCH$</code>
	 */
	int	CMS_END_SWITCH		= 17;
	/**
	 * command token <code>$CMS_CASE(</code>
	 */
	int	CMS_CASE			= 18;
	/**
	 * token for range boundaries<br>
	 * <code>&#46;&#46;</code> ::= '&#46;' '&#46;'
	 */
	int	DOTDOT				= 19;
	/**
	 * <code>=></code> ::= '=' '>'
	 */
	int	IMPLIES				= 20;
	/**
	 * <code>==</code> ::= '=' '='
	 */
	int	EQUAL				= 21;
	/**
	 * <code>!=</code> ::= '!' '='
	 */
	int	NEQUAL				= 22;
	/**
	 * <code>&#60;=</code> ::= '&#60;' '='
	 */
	int	LTEQUAL				= 23;
	/**
	 * <code>>=</code> ::= '>' '='
	 */
	int	GTEQUAL				= 24;
	/**
	 * command alias token <code>$CMS_TRIM(</code>
	 */
	int	CMS_TRIM			= 1000;
	/**
	 * command alias token <code>$CMS_END_TRIM$</code>
	 */
	int	CMS_END_TRIM		= 1001;
	/**
	 * empty <code>&#60;CMS_HEADER/></code> element
	 */
	int	CMS_HEADER			= 1002;
	/**
	 * command token <code>$CMS_INCLUDE(</code>
	 */
	int	CMS_INCLUDE			= 1005;
    /**
     * command token <code>$CMS_BLOCK(</code>
     */
    int CMS_BLOCK           = 1100;
    /**
     * command token <code>$CMS_END_BLOCK$</code>
     */
    int CMS_END_BLOCK       = 1101;
	/**
	 * <code>&#46;</code> ::= '&#46;'
	 */
	int	DOT					= '.';
	/**
	 * <code>&#44;</code> ::= '&#44;'
	 */
	int	COMMA				= ',';
	/**
	 * <code>&#58;</code> ::= '&#58;'
	 */
	int	DOUBLE_COLON		= ':';
	/**
	 * <code>&#33;</code> ::= '&#33;'
	 */
	int	NOT					= '!';
	/**
	 * <code>&#38;</code> ::= '&#38;'
	 */
	int	AND					= '&';
	/**
	 * <code>&#124;</code> ::= &#124;
	 */
	int	OR					= '|';
	/**
	 * <code>&#40;</code> ::= '&#40;'
	 */
	int	BRACKET_OPEN		= '(';
	/**
	 * <code>&#41;</code> ::= '&#41;'
	 */
	int	BRACKET_CLOSE		= ')';
	/**
	 * <code>&#91;</code> ::= &#91;
	 */
	int	LIST_OPEN			= '[';
	/**
	 * <code>&#93;</code> ::= '&#93;'
	 */
	int	LIST_CLOSE			= ']';
	/**
	 * <code>&#123;</code> ::= '&#123;'
	 */
	int	SET_OPEN			= '{';
	/**
	 * <code>&#125;</code> ::= '&#125;'
	 */
	int	SET_CLOSE			= '}';
	/**
	 * <code>&#60;</code> ::= '&#60;'
	 */
	int	LESS				= '<';
	/**
	 * <code>&#62;</code> ::= '&#62;'
	 */
	int	GREATER				= '>';
	/**
	 * <code>&#45;</code> ::= '&#45;'
	 */
	int	MINUS				= '-';
	/**
	 * <code>&#43;</code> ::= '&#43;'
	 */
	int	ADD					= '+';
	/**
	 * <code>&#42;</code> ::= '&#42;'
	 */
	int	MULT				= '*';
	/**
	 * <code>&#47;</code> ::= '&#47;'
	 */
	int	DIV					= '/';
	/**
	 * The modulo operator
	 */
	int MOD                 = '%';

	/**
	 * Token types cover several ranges. Named command and operator tokens use 0-24,
	 * single-character punctuation uses its character code, the extension commands start at 1000
	 * and 1100, and this type uses 2000; new values must not clash with any of these.
	 */
	int LAMBDA              = 2000;

	/**
	 * predefined end-of-file token.
	 */
	Token	TOKEN_EOF					= new SimpleToken(EOF, "EOF");
	/**
	 * predefined command end token.
	 */
	Token	TOKEN_CLOSE					= new SimpleToken(CLOSE, ")$");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_VALUE				= new SimpleToken(CMS_VALUE, "$CMS_VALUE(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_SET				= new SimpleToken(CMS_SET, "$CMS_SET(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_SWITCH			= new SimpleToken(CMS_SWITCH, "$CMS_SWITCH(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_CASE				= new SimpleToken(CMS_CASE, "$CMS_CASE(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_END_SWITCH		= new SimpleToken(CMS_END_SWITCH, "$CMS_END_SWITCH$");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_FOR				= new SimpleToken(CMS_FOR, "$CMS_FOR(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_END_FOR			= new SimpleToken(CMS_END_FOR, "$CMS_END_FOR$");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_END_SET			= new SimpleToken(CMS_END_SET, "$CMS_END_SET$");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_IF				= new SimpleToken(CMS_IF, "$CMS_IF(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_REF				= new SimpleToken(CMS_REF, "$CMS_REF(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_RENDER			= new SimpleToken(CMS_RENDER, "$CMS_RENDER(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_ELSIF				= new SimpleToken(CMS_ELSIF, "$CMS_ELSIF(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_ELSE				= new SimpleToken(CMS_ELSE, "$CMS_ELSE$");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_END_IF			= new SimpleToken(CMS_END_IF, "$CMS_END_IF$");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_TRIM				= new SimpleToken(CMS_TRIM, "$CMS_TRIM(");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_END_TRIM			= new SimpleToken(CMS_END_TRIM, "$CMS_END_TRIM$");
	/**
	 * predefined command token.
	 */
	Token	TOKEN_CMS_INCLUDE			= new SimpleToken(CMS_INCLUDE, "$CMS_INCLUDE(");
    /**
     * predefined command token.
     */
    Token   TOKEN_CMS_BLOCK             = new SimpleToken(CMS_BLOCK, "$CMS_BLOCK(");
    /**
     * predefined command token.
     */
    Token   TOKEN_CMS_END_BLOCK         = new SimpleToken(CMS_END_BLOCK, "$CMS_END_BLOCK$");

	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_DOT					= new SimpleToken(DOT, ".");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_DOTDOT				= new SimpleToken(DOTDOT, "..");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_COMMA					= new SimpleToken(COMMA, ",");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_DOUBLE_COLON			= new SimpleToken(DOUBLE_COLON, ":");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_BRACKET_OPEN			= new SimpleToken(BRACKET_OPEN, "(");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_BRACKET_CLOSE			= new SimpleToken(BRACKET_CLOSE, ")");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_LIST_OPEN				= new SimpleToken(LIST_OPEN, "[");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_LIST_CLOSE			= new SimpleToken(LIST_CLOSE, "]");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_SET_OPEN				= new SimpleToken(SET_OPEN, "{");
	/**
	 * predefined punctuation token.
	 */
	Token	TOKEN_SET_CLOSE				= new SimpleToken(SET_CLOSE, "}");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_NOT					= new SimpleToken(NOT, "!");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_AND					= new SimpleToken(AND, "&&");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_OR					= new SimpleToken(OR, "||");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_IMPLIES				= new SimpleToken(IMPLIES, "=>");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_LESS					= new SimpleToken(LESS, "<");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_GREATER				= new SimpleToken(GREATER, ">");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_EQUAL					= new SimpleToken(EQUAL, "==");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_NEQUAL				= new SimpleToken(NEQUAL, "!=");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_LTEQUAL				= new SimpleToken(LTEQUAL, "<=");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_GTEQUAL				= new SimpleToken(GTEQUAL, ">=");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_MOD					= new SimpleToken(MOD, "%");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_MULT					= new SimpleToken(MULT, "*");
	/**
	 * predefined operator token.
	 */
	Token	TOKEN_ADD					= new SimpleToken(ADD, "+");
	/**
	 * predefined operator token.
	 */
	Token TOKEN_MINUS					= new SimpleToken(MINUS, "-");
	/**
	  * predefined operator token.
	  */
	Token TOKEN_DIV					= new SimpleToken(DIV, "/");
	/**
	  * predefined empty $CMS_HEADER$ element token.
	  */
	Token TOKEN_CMS_HEADER_EMPTY	= new SimpleToken(CMS_HEADER, "<CMS_HEADER/>");
	/**
	 * predefined lambda token
	 */
	Token TOKEN_LAMBDA = new SimpleToken(LAMBDA, "->");

	//~ Methods --------------------------------------------------------------------------------------------------------

	Object getValue();
	/**
	 * Compare this against the constants above; TOKEN_AND uses the AND type even though its text
	 * is "&&".
	 */
	int getType();
	String getText();
}
