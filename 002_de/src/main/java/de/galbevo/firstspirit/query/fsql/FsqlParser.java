package de.galbevo.firstspirit.query.fsql;

import de.galbevo.common.io.CharInput;

/**
 * The FSQL parser.
 * 
 */
public interface FsqlParser
{
	/**
	 * The symbol of the empty statement.
	 */
	FsqlStatement EMPTY_STATEMENT = new FsqlStatement() {
        // Returned for a query with no tokens at all, so callers get a statement rather than null.
        @Override
        public void accept( StatementVisitor visitor )
        { /* the empty statement does not need to perform any action on the visitor */}
        
        @Override
        public String toString()
        { return ""; }
    };
    
	/**
	 * Parses the specified FSQL query into an AST.
	 * 
	 * @param query the FSQL query string
	 * @return a syntax tree representing the parsed query
	 * @throws FsqlParserException if parsing the query resulted in an invalid syntax
	 */
	FsqlStatement parse( final String query ) throws FsqlParserException;
	
	/**
	 * Parses the specified FSQL query into an AST.
	 * 
	 * @param query a {@link CharInput} providing the FSQL query string
	 * @return a syntax tree representing the parsed query
	 * @throws FsqlParserException if parsing the query resulted in an invalid syntax
	 */
	FsqlStatement parse( final CharInput query ) throws FsqlParserException;
}
