/*
 * Turns an FSQL query into a tree of FsqlStatement nodes by recursive descent over FsqlTokenizer
 * tokens. Each parse call creates its own tokenizer and RealParser, and tokenizing failures become
 * FsqlParserException with the tokenizer's position. RealParser reads a clause or a parenthesized
 * statement, then optionally a combinator word and a right-hand statement, regrouping by Junction
 * precedence. The namespace, combinator and comparator tables are fixed when the Builder creates
 * the parser and are only read while parsing.
 */
package de.galbevo.firstspirit.query.fsql;

import de.galbevo.common.io.CharInput;
import de.galbevo.common.io.StringCharInput;
import de.galbevo.common.parser.CommonTokenType;
import de.galbevo.common.parser.Token;
import de.galbevo.common.parser.TokenizingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FsqlParserImpl implements FsqlParser
{
	private final Map<String,Namespace> _namespaces;
	private final Map<String,Junction> _combinators;
	private final Map<String,Comparator> _comparators;
	/**
	 * When true, any unregistered qualifier resolves to the any-field namespace; when false, only
	 * the data qualifier gets that fallback.
	 */
	private final boolean _allowAnyNamespace;

	private FsqlParserImpl( Map<String,Namespace> namespaces, boolean allowAnyNamespace )
	{
		_namespaces = namespaces;
		_allowAnyNamespace = allowAnyNamespace;

		// Keyed by each constant's text, so a word matches a junction or comparator only by exact,
		// case-sensitive equality with that text.
		_combinators = new HashMap<String,Junction>();
		for ( Junction junction : Junction.values() )
		{
			_combinators.put( junction.text(), junction );
		}

		_comparators = new HashMap<String,Comparator>();
		for ( Comparator comp : Comparator.values() )
		{
			_comparators.put( comp.text(), comp );
		}
	}

	public FsqlStatement parse( final String query ) throws FsqlParserException
	{
		return parse( new StringCharInput( query ) );
	}

	public FsqlStatement parse( final CharInput query ) throws FsqlParserException
	{
		final FsqlTokenizer tokenizer = new FsqlTokenizer( query );
		try
		{
			return new RealParser( tokenizer ).parseStatement();
		}
		catch ( TokenizingException e )
		{
			// The position is read from the tokenizer after the failure, and the original
			// exception is kept as the cause.
			throw new FsqlParserException( "failed reading query: " + e.getMessage(), tokenizer.getLine(), tokenizer.getColumn(), e );
		}
	}

	/**
	 * Builds an FSQL parser.
	 */
	public static class Builder
	{
		private HashMap<String,Namespace> _namespaces;
		private boolean _allowAnyNamespace;

		public Builder addNamespace( final String name, final Namespace namespace )
		{
			if( _namespaces == null )
			{
				_namespaces = new HashMap<String, Namespace>();
			}
			_namespaces.put( name, namespace );
			return this;
		}

		public Builder allowAnyNamespace( final boolean value )
		{
			_allowAnyNamespace = value;
			return this;
		}

		public FsqlParserImpl build()
		{
			// Without any addNamespace call the parser gets an empty map, so only the data
			// fallback or allowAnyNamespace resolves qualifiers.
			final Map<String,Namespace> namespaces = _namespaces == null ? Collections.<String,Namespace>emptyMap() : _namespaces;
			final FsqlParserImpl parser = new FsqlParserImpl( namespaces, _allowAnyNamespace );
			// Dropping the reference leaves the map to the built parser alone, so later
			// addNamespace calls start a fresh map; allowAnyNamespace is not reset and carries
			// over to later builds.
			_namespaces = null;
			return parser;
		}
	}

	private class RealParser
	{
		private final FsqlTokenizer _tokenizer;

		RealParser( FsqlTokenizer tokenizer )
		{
			_tokenizer = tokenizer;
		}

		private FsqlStatement parseStatement() throws FsqlParserException
		{
			final FsqlStatement result = _parseStatement();
			final Token nextToken = _tokenizer.peek( 1 );
			if ( nextToken.getType() != CommonTokenType.EOF )
			{
				// Consumed before throwing so the reported position lies after the offending
				// token.
				_tokenizer.consume();
				throw new FsqlParserException( "unexpected '" + nextToken.getValue() + '\'', _tokenizer.getLine(), _tokenizer.getColumn() );
			}
			return result;
		}

		private FsqlStatement _parseStatement() throws FsqlParserException
		{
			// Captured before any token is consumed so errors can point at the start of this
			// statement.
			final int line = _tokenizer.getLine();
			final int column = _tokenizer.getColumn();
			final Token token = _tokenizer.peek( 1 );

			if ( CommonTokenType.EOF.equals( token.getType() ) )
			{
				// This also covers a trailing combinator: its right side becomes the empty
				// statement.
				return FsqlParser.EMPTY_STATEMENT;
			}

			final FsqlStatement statement;
			if ( CommonTokenType.LEFT_PARENTHESIS.equals( token.getType() ) )
			{
				_tokenizer.consume();
				// The nested call reads a whole joined statement and leaves the closing
				// parenthesis as the next token.
				statement = new FsqlParentheticStatement( _parseStatement() );
				final Token ending = _tokenizer.consume();
				if ( !CommonTokenType.RIGHT_PARENTHESIS.equals( ending.getType() ) )
				{
					// The message names where the group opened; the exception's own position is
					// where the mismatch was found.
					throw new FsqlParserException( "expected paranthesis for (" + line + ',' + column + ')', _tokenizer.getLine(), _tokenizer.getColumn() );
				}
			}
			else
			{
				statement = parseClause();
				if ( statement == null )
				{
					throw new FsqlParserException( "statement expected", line, column );
				}
			}

			// A word after a complete statement must be a combinator; with fs registered, 'fs.id =
			// a b' ends the clause after a, and b is reported as an unknown combinator.
			final FsqlWord word = FsqlWord.from( _tokenizer.peek( 1 ) );
			if ( word == null )
			{
				return statement;
			}

			Junction junction = getCombinator( word );
			if ( junction == null )
			{
				throw new FsqlParserException( "unknown combinator '" + word.getWord() + '\'', _tokenizer.getLine(), _tokenizer.getColumn() );
			}
			_tokenizer.consume();

			FsqlStatement leftStatement = statement;
			// Parsed recursively, so a chain x J1 y J2 z first arrives here as x J1 (y J2 z).
			FsqlStatement rightStatement = _parseStatement();
			if ( rightStatement instanceof FsqlJoinedStatement )
			{
				// check precedence rules and adjust parenthesis accordingly
				final FsqlJoinedStatement joinedRightStatement = (FsqlJoinedStatement) rightStatement;
				final Junction rightJunction = joinedRightStatement.getJunction();
				// If J1 precedes J2 the chain is regrouped to (x J1 y) J2 z; if J2 precedes J1 the
				// right side is wrapped; with neither it stays as parsed. Only the top node of the
				// right side is examined.
				if ( junction.precedes( rightJunction ) )
				{
					final FsqlJoinedStatement joinedStatement = new FsqlJoinedStatement( statement, junction, joinedRightStatement.getLeftStatement() );
					leftStatement = new FsqlParentheticStatement( joinedStatement );
					rightStatement = ((FsqlJoinedStatement)rightStatement).getRightStatement();
					junction = rightJunction;
				}
				else if ( rightJunction.precedes( junction ) )
				{
					rightStatement = new FsqlParentheticStatement( rightStatement );
				}
			}
			return new FsqlJoinedStatement( leftStatement, junction, rightStatement );
		}

		private FsqlStatement parseClause() throws FsqlParserException
		{
			Object expression = parseWordOrIdentifier();
			if ( expression instanceof FsqlWord )
			{
				final ArrayList<FsqlWord> words = new ArrayList<FsqlWord>();
				words.add( (FsqlWord) expression );
				// Collects further words until a non-word token or an unquoted combinator word,
				// which _parseStatement then handles.
				appendWords( words );
				return new FsqlWords( words );
			}
			if ( expression instanceof FsqlIdentifier )
			{
				final FsqlIdentifier identifier = (FsqlIdentifier) expression;

				final Token token = _tokenizer.peek( 1 );
				final Comparator comparator = getComparator( token );
				if ( comparator == null )
				{
					_tokenizer.consume();
					throw new FsqlParserException( "unknown comparator '" + token.getText() + '\'', _tokenizer.getLine(), _tokenizer.getColumn() );
				}

				_tokenizer.consume();
				final FsqlWord word = FsqlWord.from( _tokenizer.peek( 1 ) );
				_tokenizer.consume();
				if ( word == null )
				{
					throw new FsqlParserException( "missing comparison value for identifier '" + identifier + '\'', _tokenizer.getLine(), _tokenizer.getColumn() );
				}
				// A value equal to a combinator's text is rejected unless quoted, since
				// getCombinator ignores quoted words.
				if ( getCombinator( word ) != null )
				{
					throw new FsqlParserException( "missing word before '" + word.getWord() + '\'', _tokenizer.getLine(), _tokenizer.getColumn() );
				}
				return new FsqlClause( identifier, comparator, word );
			}
			throw new FsqlParserException( "cannot handle expression", _tokenizer.getLine(), _tokenizer.getColumn() );
		}

		private Comparator getComparator( final Token comparator )
		{
			// Quoted tokens never count as comparators, so quoted comparator text is read as an
			// ordinary word.
			if ( comparator instanceof QuotedToken )
			{
				return null;
			}
			return _comparators.get( comparator.getText() );
		}

		private Junction getCombinator( final FsqlWord word )
		{
			if ( word.isQuoted() )
			{
				return null;
			}
			return _combinators.get( word.getWord() );
		}

		private void appendWords( final ArrayList<FsqlWord> words )
		{
			while( true )
			{
				final FsqlWord word = FsqlWord.from( _tokenizer.peek( 1 ) );
				if( word != null && getCombinator( word ) == null )
				{
					_tokenizer.consume();
					words.add( word );
				}
				else
				{
					return;
				}
			}
		}

		/**
		 * Consumes a clause's first token: 'q.field' becomes a qualified identifier, a bare
		 * identifier directly followed by a comparator becomes a data field, and any other word is
		 * returned, possibly composed.
		 */
		private Object parseWordOrIdentifier() throws FsqlParserException
		{
			final FsqlWord word = FsqlWord.from( _tokenizer.consume() );
			if ( word == null )
			{
				throw new FsqlParserException( "word expected", _tokenizer.getLine(), _tokenizer.getColumn() );
			}

			if ( word.isIdentifier() )
			{
				final Token token = _tokenizer.peek( 1 );
				if ( CommonTokenType.DOT.equals( token.getType() ) )
				{
					final String qualifier = word.getWord();
					final Namespace namespace = getNamespace( qualifier );
					if ( namespace == null )
					{
						throw new FsqlParserException( "unknown qualifier '" + qualifier + '\'', _tokenizer.getLine(), _tokenizer.getColumn() );
					}

					// discard dot
					_tokenizer.consume();

					final FsqlWord name = FsqlWord.from( _tokenizer.consume() );
					if ( name != null && name.isIdentifier() )
					{
						final String field = name.getWord();
						// The namespace decides which names are valid: DataNamespace rejects every
						// name, and FsNamespace accepts only the keys of FsNamespace.Var.
						if ( namespace.accepts( field ) )
						{
							return new FsqlIdentifier( field, qualifier );
						}
						throw new FsqlParserException( "unknown field '" + field + "' for qualifier '" + qualifier + '\'', _tokenizer.getLine(), _tokenizer.getColumn() );
					}
					throw new FsqlParserException( "qualified identifier expected", _tokenizer.getLine(), _tokenizer.getColumn() );
				}
				else if ( getComparator( token ) != null )
				{
					final String field = word.getWord();
					final Namespace namespace = getNamespace( DataNamespace.DATA_NAME );
					// Never null here: an unregistered data qualifier falls back to
					// ANYFIELD_NAMESPACE.
					assert namespace != null;
					if ( namespace.accepts( field ) )
					{
						return new FsqlIdentifier( field, DataNamespace.DATA_NAME );
					}
					throw new FsqlParserException( "unknown field '" + field + "' for qualifier '" + DataNamespace.DATA_NAME + '\'', _tokenizer.getLine(), _tokenizer.getColumn() );
				}
				else if ( !word.isQuoted() )
				{
					return parseComposedWord( word.getWord(), false ); // Only identifiers can have spaces included...
				}
			}

			return word;
		}

		/**
		 * Joins unquoted words separated by one or more DIV tokens into one space-separated word,
		 * so a DIV DIV b DIV c becomes 'a b c'. Any joined result is flagged quoted, which keeps
		 * it from being taken as a combinator.
		 */
		private FsqlWord parseComposedWord( final String first, final boolean quoted )
		{
			if ( CommonTokenType.DIV.equals( _tokenizer.peek( 1 ).getType() ) )
			{
				while ( CommonTokenType.DIV.equals( _tokenizer.peek( 1 ).getType() ) )
				{
					_tokenizer.consume();
				}
				final FsqlWord second = FsqlWord.from( _tokenizer.peek( 1 ) );
				// If the DIV run is not followed by an unquoted word, the DIV tokens stay consumed
				// and the word built so far is returned.
				if ( second != null && !second.isQuoted() )
				{
					_tokenizer.consume();
					return parseComposedWord( first + ' ' + second.getWord(), true );
				}
			}
			return new FsqlWord( first, quoted );
		}

		private Namespace getNamespace( final String qualifier )
		{
			final Namespace namespace = _namespaces.get( qualifier );
			// A registered namespace takes priority over this fallback, so a DataNamespace
			// registered under data makes every data field fail its accepts check.
			if ( namespace == null && (_allowAnyNamespace || DataNamespace.DATA_NAME.equals( qualifier )) )
			{
				return Namespace.ANYFIELD_NAMESPACE;
			}
			return namespace;
		}
	}
}
