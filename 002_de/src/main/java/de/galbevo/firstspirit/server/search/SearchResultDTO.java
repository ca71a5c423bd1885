package de.galbevo.firstspirit.server.search;

import java.io.Serializable;

/**
 * The data transfer object to send search results to the client.
 */
public class SearchResultDTO implements Serializable, Comparable<SearchResultDTO> {

	public static final String SORT_INDEX_KEY = "~SI";
	
	private static final long serialVersionUID = 1L;

	/**
	 * @return Returns the index to sort the search result DTO. Lower indices indicate a higher ranking.
	 */
	public int getSortIndex() {
		// The default puts items without their own index after all ranked ones.
		return Integer.MAX_VALUE;
	}

	@Override
	public final int compareTo(SearchResultDTO o) {
		int mySortIndex = getSortIndex();
		int otherSortIndex = o.getSortIndex();
		// Integer.compare avoids the overflow a subtraction of two indices could cause.
		return Integer.compare(mySortIndex, otherSortIndex);
	}

	protected float getScore() {
		return _score;
	}

	public void setScore(float score) {
		_score = score;
	}

	private float _score;

}
