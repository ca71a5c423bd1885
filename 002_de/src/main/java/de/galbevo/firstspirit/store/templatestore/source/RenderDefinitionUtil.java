/*
 * Holds the token tables and character classes used by the render definition suggester.
 * TOKEN_CMS_OPEN and TOKEN_CMS_CLOSE decide whether the caret sits inside an expression.
 * TOKEN_FRAGMENTS are the snippets offered outside one, and TOKEN_METHODS are names offered along
 * with variables. The three predicates classify characters while expressions are scanned.
 */
package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.firstspirit.parser.impl.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Definition of tokens.
 */
class RenderDefinitionUtil {
	/**
	 * Tokens after which an expression starts; isExpression uses whichever of them ends latest
	 * before the caret.
	 */
	static final List<Token> TOKEN_CMS_OPEN;

	static {
		TOKEN_CMS_OPEN = Arrays.asList(
				Token.TOKEN_CMS_VALUE,
				Token.TOKEN_CMS_SET,
				Token.TOKEN_CMS_SWITCH,
				Token.TOKEN_CMS_CASE,
				Token.TOKEN_CMS_FOR,
				Token.TOKEN_CMS_IF,
				Token.TOKEN_CMS_REF,
				Token.TOKEN_CMS_RENDER,
				Token.TOKEN_CMS_ELSIF,
				Token.TOKEN_CMS_TRIM,
				Token.TOKEN_CMS_INCLUDE,
				Token.TOKEN_CMS_BLOCK);
	}

	/**
	 * A close token after the latest opening token means the caret is no longer inside an
	 * expression.
	 */
	static final Token TOKEN_CMS_CLOSE = Token.TOKEN_CLOSE;
	
	/**
	 * Snippets offered outside expressions. addCursor marks where the caret goes after insertion,
	 * and the newlines put end tokens on their own lines.
	 */
	static final List<SuggestionContent> TOKEN_FRAGMENTS;

	static {
		TOKEN_FRAGMENTS = new ArrayList<SuggestionContent>();

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_VALUE.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()));

		// The value snippet again, followed by a default parameter whose value is an empty quoted
		// string.
		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_VALUE.getText()).addCursor().append(",default:\"\"").append(Token.TOKEN_CLOSE.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_REF.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_SET.getText()).addCursor().append(",").append(Token.TOKEN_CLOSE.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_SET.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_END_SET.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_IF.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_END_IF.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_IF.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_ELSE.getText()).append("\n").append(Token.TOKEN_CMS_END_IF.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_IF.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_ELSIF.getText()).append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_ELSE.getText()).append("\n").append(Token.TOKEN_CMS_END_IF.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_FOR.getText()).addCursor().append(",").append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_END_FOR.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_SWITCH.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_CASE.getText()).append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_END_SWITCH.getText()));

		// The trim snippet places the cursor after the literal level: parameter name.
		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_TRIM.getText()).append("level:").addCursor().append(Token.TOKEN_CLOSE.getText()).append("\n").append(Token.TOKEN_CMS_END_TRIM.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_INCLUDE.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()));

		TOKEN_FRAGMENTS.add(new SuggestionContent().append(Token.TOKEN_CMS_RENDER.getText()).addCursor().append(Token.TOKEN_CLOSE.getText()));

		// The only fragment not built from Token texts: the cursor sits between "$--" and "--$".
		TOKEN_FRAGMENTS.add(new SuggestionContent().append("$--").addCursor().append("--$"));
	}
	
	/**
	 * Offered after the variables when a single segment is typed, filtered the same way by prefix
	 * or exact match.
	 */
	static final List<String> TOKEN_METHODS = Arrays.asList(
			"lambda",
			"eval",
			"if",
			"class",
			"apiDoc",
			"guiDoc",
			"isSet",
			"editorId",
			"previewId",
			"dataAssociation",
			"font",
			"ref",
			"fsbutton");

	/**
	 * Only space, tab and newline count as whitespace; a carriage return is not included.
	 */
	static boolean isWhitespaceCharacter(char c) {
		return c == ' ' || c == '\t' || c == '\n';
	}

	/**
	 * ASCII letters, digits, '_' and '#'. Unlike the character set in readCmsToken, this one
	 * includes digits and excludes '$' and '-'.
	 */
	static boolean isIdentifierCharacter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '#';
	}

	/**
	 * Single and double quotes; readExpression uses this in strict mode to detect a string literal
	 * right after the caret.
	 */
	static boolean isQuotationCharacter(char c) {
		return c == '\'' || c == '"';
	}
}
