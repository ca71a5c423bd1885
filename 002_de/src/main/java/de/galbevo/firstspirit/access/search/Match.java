package de.galbevo.firstspirit.access.search;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A match is an offset based reference to a substring of a string denoting a
 * search query.
 *
 */
public class Match implements Serializable {

    private static final long serialVersionUID = -8207288539023769706L;

    /**
     * End is exclusive. For example, begin 2 and end 5 mark the three characters at offsets 2, 3
     * and 4.
     */
    private final int _end, _begin;
    private final Set<PatternClause> _clauses;

    /**
     * Creates a new match to mark the substring between the given offsets.
     *
     *
     * @param clause the pattern clause that produces this substring
     * @param begin the start offset of the highlighted text
     * @param end the offset of the first unmarked character behind the marked text
     */
    public Match( PatternClause clause, int begin, int end ) {
        // The singleton set cannot be modified, so getClauses returns a set that callers cannot
        // change for this kind of match.
        _clauses = Collections.singleton( clause );
        _begin = begin;
        _end = end;
    }

    /**
	 * Creates a new match for the given set of clauses.
	 *
	 * This type of match has no substring position; begin and end are -1.
	 *
	 *
	 * @param clauses
	 *          A set of PatternClauses.
	 */
	public Match( final Set<PatternClause> clauses )
	{
		// The set is stored as passed, not copied, so later changes by the caller show through
		// getClauses.
		this._clauses = clauses;
		// Both offsets are -1 because this match has no substring. Callers must check before using
		// them with substring.
		this._begin = -1;
		this._end = -1;
	}

	/**
	 * Returns the clauses in this match.
	 *
	 *
	 * @return the clauses in this match.
	 */
	public Set<PatternClause> getClauses()
	{
		return this._clauses;
	}

	/**
	 * Returns the offset of the first character of the marked substring.
	 *
	 *
	 * @return the offset of the first character of the marked substring.
	 */
	public int getBegin()
	{
		return this._begin;
	}

	/**
	 * Returns the offset of the first character behind the marked substring,
	 * following the semantics of {@link String#substring(int, int)}.
	 *
	 *
	 * @return the offset of the first character behind the marked substring.
	 */
	public int getEnd()
	{
		return this._end;
	}

}
