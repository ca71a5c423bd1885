/*
 * Root of the FSQL syntax tree; each node dispatches itself to a StatementVisitor.
 */
package de.galbevo.firstspirit.query.fsql;

public abstract class FsqlStatement
{
	public abstract void accept( StatementVisitor visitor );
}
