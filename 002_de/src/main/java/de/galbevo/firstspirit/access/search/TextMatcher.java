package de.galbevo.firstspirit.access.search;

import de.galbevo.common.util.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class TextMatcher {
	private TextMatcher() {
		// Nothing to do here.
	}

	/**
	 * Find ordered list of patterns, preserving the order and information if they are wrapped within wildcard '*'.
	 *
	 * @param patternString  The string to be parsed
	 * @param wholeWordOnly  Only search whole words when true, otherwise search sub words when false.
	 */
	public static List<String> findPatterns(final String patternString, final boolean wholeWordOnly) {
		final ArrayList<String> result = new ArrayList<String>();

		if (patternString != null) {
			// Matches a double quote, then any non-quote characters, up to a closing quote or the
			// end of input. An unterminated phrase therefore runs to the end of the string.
			Pattern pattern = Pattern.compile("\"[^\"]*(\"|$)");
			Matcher matcher = pattern.matcher(patternString);

			int start;
			// Starts at -1 so the first append, which begins at end + 1, covers the text from
			// index 0.
			int end = -1;

			while (matcher.find()) {
				start = matcher.start();
				append(patternString, result, start, end, wholeWordOnly); // The non matching parts.
				end = matcher.end();

				// A quote found as the last character has nothing after it, so it adds no phrase.
				if (start < patternString.length() - 1) {// Skips a lone quote at the very end.
					// The closing quote is dropped only if it exists. For example, with
					// wholeWordOnly false, a "b c" d gives [*a*, b c, *d*].
					final String subString = patternString.substring(start + 1, patternString.charAt(end - 1) == '\"' ? end - 1 : end);
					result.add(subString.trim());
				}
			}
			append(patternString, result, patternString.length(), end, wholeWordOnly); // The trailing non matching part.
		}

		return result;
	}

	/*
	 * Splits the unquoted part between end and start into words and adds them normalized.
	 */
	private static void append(
		final String patternString,
		final ArrayList<String> result,
		final int start,
		final int end,
		final boolean wholeWordOnly
	) {
		// Only acts when at least one character lies between the previous match and this one.
		if (start > end + 1) {
			final String subString = patternString.substring(end + 1, start).trim();
			// Splits on single spaces; the empty tokens that repeated spaces produce are skipped.
			for (final String token : subString.split(" ")) {
				if (!token.isEmpty()) {
					result.add(normalize(token, wholeWordOnly));
				}
			}
		}
	}

	public static String normalize(final String word, final boolean wholeWordOnly) {
		if (word == null) {
			return "";
		}

		// Reads the first and last characters, so the word must be non-empty; append only ever
		// passes non-empty tokens.
		final boolean leadingWildcard = (word.charAt(0) == '*');
		final boolean trailingWildcard = (word.charAt(word.length() - 1) == '*');

		if (wholeWordOnly) {
			final int chopHeadCount = leadingWildcard ? 1 : 0; // Removes leading wildcard
			// For whole words, one star is cut from each end: *foo* becomes foo.
			final int chopTailCount = Math.max(chopHeadCount, trailingWildcard ? word.length() - 1 : word.length()); // Removes trailing wildcard
			return word.substring(chopHeadCount, chopTailCount);
		} else {
			final StringBuilder result = new StringBuilder();
			// Only words without any star get wrapped: foo becomes *foo*, while foo* and *foo stay
			// as they are.
			if (!leadingWildcard && !trailingWildcard) {
				result.append("*"); // No wildcards defined, trap the entire string
			}
			result.append(word);
			if (!leadingWildcard && !trailingWildcard) {
				result.append("*"); // No wildcards defined, trap the entire string
			}
			return result.toString();
		}
	}

	/**
	 * Find all matches in the text for the clauses of the request accepted by the given filter.
	 */
	public static List<Match> findMatches(final String text, final Request parseFilter, final Filter<PatternClause> preFilter) {
		List<Match> result = new ArrayList<Match>();
		if (text != null) {
			for (PatternClause clause : parseFilter.getClauses()) {
				if (preFilter.accept(clause)) {
					// Each pattern must have a capturing group 1, because the match range is taken
					// from that group.
					Pattern pattern = parseFilter.toPattern(clause);
					Matcher matcher = pattern.matcher(text);
					boolean found = matcher.find();
					if (found) {
						result.add(new Match(clause, matcher.start(1), matcher.end(1)));
						while (matcher.find()) {
							result.add(new Match(clause, matcher.start(1), matcher.end(1)));
						}
					} else {
						// With AND, one accepted clause without a hit empties the whole result.
						// With OR, the other clauses keep their matches.
						if (parseFilter.getJunction() == Request.Junction.AND) {
							// An immutable empty list is returned in that case, so callers cannot
							// add to it.
							result = Collections.emptyList();
							break;
						}
					}
				}
			}
		}
		return result;
	}

}
