package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.QuerySegmentProviding;
import de.galbevo.firstspirit.client.search.SegmentProvider;

import java.util.NoSuchElementException;

/**
 * Default implementation of a {@link SegmentProvider} for the index.
 */
public class IndexSegmentProvider<D> implements SegmentProvider {

	private final IndexSnippetGridModel<D> _model;
	private final QuerySegmentProviding<D> _segmentProviding;

	/**
	 * Creates a segment provider for the given list of data and segment creator.
	 * @param model The model, which provides the basic data.
	 * @param segmentProviding The provider, which returns the segment of a single entry.
	 */
	public IndexSegmentProvider(final IndexSnippetGridModel<D> model, final QuerySegmentProviding<D> segmentProviding) {
		_model = model;
		_segmentProviding = segmentProviding;
	}

	@Override
	public String getSegment() {
		// Example: three records with the second unresolvable give "s1 and s3".
		final StringBuilder segment = new StringBuilder();
		// all entries with resolvable data, joined by " and "
		for (int i = 0; i < _model.size(); i++) {
			try {
				final Index.Record record = _model.get(i);
				// Records whose data cannot be resolved are skipped silently, and no separator is
				// added for them.
				final D data = _model.getData(record);
				if(segment.length() > 0){
					segment.append(" and ");
				}
				segment.append(_segmentProviding.getQuerySegment(data));
			} catch (final NoSuchElementException ignore) {
			}
		}
		return segment.toString();
	}
}
