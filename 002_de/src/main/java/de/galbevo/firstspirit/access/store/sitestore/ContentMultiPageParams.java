/*
 * Splits the result of a content select into pages. The outer class runs the query lazily through
 * the session, caches the entity list and derives the page count. Its inner page-parameter classes
 * either slice that shared list per page or, when a page shows one entity, resolve a single
 * entity. A page is found either by index or by a parameter map carrying a contentId, which is
 * mapped to the page holding that entity. Before any query runs, the constructor replaces Now and
 * Today values in the select's constraint with the preview time through a constraint visitor.
 */
package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.Now;
import de.galbevo.common.Today;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.or.EntityList;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.query.Compare;
import de.galbevo.or.query.ConstraintVisitor;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.TemporalIdentifier;

import java.util.AbstractList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Multi page parameters over the entities returned by a content select.
 *
 * @see ContentPageParams
 */
public class ContentMultiPageParams extends MultiPageParams implements Iterable<Entity> {

	/**
	 * Property name used by {@link #getPageParams(Map)} to determine an entity's id.
	 */
	public static final String PARAMETER_CONTENT_ID = "contentId";

	/**
	 * Logging category passed to Logging.logError when the last change time cannot be read.
	 */
	private static final Class<?> LOGGER = ContentMultiPageParams.class;

	/**
	 * Upper bound on pages; 0 means no bound, as the checks in calculatePageCount and
	 * getPageParams show.
	 */
	private final int _maxPageCount;
	private final Session _session;
	private final Select _select;
	/**
	 * Result of the select, fetched on the first getData call and reused afterwards, so the query
	 * runs once per instance.
	 */
	private EntityList _data;
	/**
	 * -1 means not yet computed; getPageCount fills it lazily.
	 */
	private int _pageCount;
	/**
	 * -1 marks the single-root-page mode where all records go on one page.
	 */
	private final int _entitiesPerPage;

	public ContentMultiPageParams(Session session, Select select, int entitiesPerPage, int maxPageCount, Date previewTime) {
		_maxPageCount = maxPageCount;
		// A value of 0 selects single-page mode; negative values fall into the else branch and are
		// kept as given.
		if (entitiesPerPage == 0) {
			// single root page will be created:
			_pageCount = 1;
			_entitiesPerPage = -1;
		}
		else {
			_entitiesPerPage = entitiesPerPage;
			_pageCount = -1; // page count unknown
		}
		_session = session;
		_select = select;

		// Caps the query at the most records any page can show, e.g. 10 per page and 5 pages fetch
		// at most 50.
		if (entitiesPerPage > 0 && maxPageCount > 0) {
			_select.setMaxResultCount(entitiesPerPage * maxPageCount);
		}
    adjustTime(select, previewTime);
	}


	/**
	 * Rewrites the select in place and does nothing without a preview time or a constraint.
	 */
	public static void adjustTime(final Select select, final Date previewTime) {
		if (previewTime != null && select.getConstraint() != null) {
      select.getConstraint().accept(new SelectTimeValueAdjuster(select, previewTime));
		}
	}


	@Override
	public String getType() {
		return "content";
	}

	public int getEntitiesPerPage() {
		// In single-page mode one page holds every record, so the page size is the size of the
		// whole result.
		if (_entitiesPerPage == -1) {
			return getData().size();
		}
		return _entitiesPerPage;
	}

	public EntityList getData() {
		EntityList result = _data;
		if (result == null) {
			// Sets the same cap as the constructor again just before the query executes.
			if (_maxPageCount > 0 && _entitiesPerPage > 0) {
				_select.setMaxResultCount(_maxPageCount * _entitiesPerPage);
			}
			result = _session.executeQuery(_select);
			_data = result;
		}
		return result;
	}

	@Override
	public int getPageCount() {
		if (_pageCount == -1) {
			_pageCount = calculatePageCount();
		}
		return _pageCount;
	}

	private int calculatePageCount() {
		// Only reached while _pageCount is -1, which the constructor sets only outside single-page
		// mode.
		assert _entitiesPerPage != -1;
		final int dataSize = getData().size();
		// An empty result still yields one page.
		if (dataSize == 0) {
			return 1;
		}

		// Rounds up and applies the page limit. For example, 23 records at 10 per page give 3
		// pages, cut to 2 when _maxPageCount is 2. Exactly 20 records give 2 pages.
		final int count = dataSize / _entitiesPerPage;
		if (count * _entitiesPerPage < dataSize) {
			return _maxPageCount == 0 ? count + 1 : Math.min(_maxPageCount, count + 1);
		}
		return _maxPageCount == 0 ? count : Math.min(_maxPageCount, count);
	}

	@Override
	public ContentPageParams getPageParams(final int index) {
		// Shortcut for the first page with one entity per page while nothing is loaded. A clone
		// limited to one result fetches just that record, and the shared select and full list stay
		// untouched.
		if (index == 0 && _data == null && _entitiesPerPage == 1) {
			final Select listSelect = _select.clone();
			listSelect.setMaxResultCount( 1 );
			final SingleContentPageParams result = new SingleContentPageParams( 0 );
			result._data = _session.executeQuery(listSelect); // do this now to have _data initialized with non-null list
			return result;
		}

		// Index 0 is exempt from the page-count check, so page 0 can be requested without running
		// the full query.
		if (index < 0 || (_maxPageCount != 0 && index >= _maxPageCount) || index != 0 && index >= getPageCount()) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		// Covers the single-page sentinel: one page starting at offset 0.
		if (_entitiesPerPage < 1) {
			return new ContentPageParams(0, 0);
		}

		if (_entitiesPerPage == 1) {
			return new SingleContentPageParams(index);
		}
		else {
			// The offset is the index of the page's first record, e.g. page 2 at 10 per page
			// starts at 20.
			return new ContentPageParams(index, index * _entitiesPerPage);
		}
	}


	@Override
	public PageParams getPageParams(final Map<String, ?> params) {

		// In single-page mode every request gets the one root page.
		if(_entitiesPerPage < 0) {
			return new ContentPageParams(0,0);
		}

		final long entityId = getEntityId(params);

    // no contentId specified
		if (entityId == -1) {
			return super.getPageParams(params);
		}

		// With one entity per page, the page is built from the id alone, and the entity is looked
		// up only when its data is read.
		if (getEntitiesPerPage() == 1) {
			return new FastSingleContentPageParams(entityId);
		}

		final int index = getPageParamsIndex(entityId);

		// An id not found in the result falls back to the superclass lookup.
		return index == -1 ? super.getPageParams(params) : getPageParams(index);
	}


	/**
	 * Returns the id of the specified entity or -1 if there is no entity id specified in the parameters.
	 *
	 * @see #PARAMETER_CONTENT_ID
	 */
	private long getEntityId(final Map<String, ?> params) {
		final Object id = params.get(PARAMETER_CONTENT_ID);
		if (id == null) {
			return -1;
		}
		if (id instanceof Number) {
			return ((Number) id).longValue();
		}
		if (id instanceof String) {
			// A non-numeric string throws NumberFormatException; an explicit id of -1 counts as no
			// id.
			return Long.parseLong((String) id);
		}

		throw new IllegalArgumentException("illegal type for parameter  '" + PARAMETER_CONTENT_ID + "': " + id.getClass());
	}


	public boolean renders(Map<String, ?> params) {
		return rendersEntityId(getEntityId(params));
	}

	public boolean rendersEntityId(final long entityId) {
		if (entityId == -1) {
			return false;
		}

		// Picks the cheapest check. With no constraint and exactly one ordering, a lookup by id
		// suffices. With loaded data or a result limit, the entity must appear in the fetched
		// list. Otherwise the check is delegated to OrUtil.passes for the session, select and id.
		if (_select.getConstraint() == null && _select.getOrders().size() == 1) {
			return _session.find(_select.getEntityTypeName(), entityId) != null;
		}
		else if (_data != null || _select.getMaxResultCount() != 0) {
			return getPageParamsIndex(entityId) != -1;
		}
		else {
			return OrUtil.passes(_session, _select, entityId);
		}
	}


	private int getPageParamsIndex(final long entityId) {
		if (entityId == -1) {
			return -1;
		}

		final KeyValue keyValue = new KeyValue(_select.getEntityTypeName(), entityId);
		// indexOfId gives the entity's position in the full result; -1 (absent) and 0 (first page)
		// are returned unchanged.
		int result = getData().indexOfId(keyValue);
		if (result <= 0) {
			return result;
		}
		// Converts a position to a page index, e.g. position 23 at 10 per page is page 2.
		return result / getEntitiesPerPage();
	}


	@Override
	public Iterator<Entity> iterator() {
		return getData().iterator();
	}


	public Entity get(final int index) {
		return getData().get(index);
	}

	/**
	 * Compares the last elements by identity, which holds for page slices because they share
	 * element references with the full list. Two empty lists count as equal.
	 */
	private static <T> boolean isLastEntrySame(List<T> a, List<T> b) {
		int sizeA = a.size();
		int sizeB = b.size();
		if (sizeA == 0) {
			return sizeB == 0;
		}
		else {
			if (sizeB == 0) {
				return false;
			}
			return a.get(sizeA - 1) == b.get(sizeB - 1);
		}
	}



	public class ContentPageParams extends PageParams implements Iterable<Entity> {

		/**
		 * Package-visible so the outer class can preset it with an already fetched list.
		 */
		@HideJavaDoc
		List<Entity> _data;
		private Boolean _last;

		private final int _offset;

		ContentPageParams(final int index, final int offset) {
			super(index, false);
			_offset = offset;
		}

		@Override
		public boolean isLast() {
			if (_last == null) {
				// A page is last if it is empty or ends with the same entity object as the full
				// result; the answer is cached.
				_last = getData().size() == 0 || isLastEntrySame(getAll(), getData());
			}
			return _last;
		}

		public int getOffset() {
			return _offset;
		}

		public EntityList getAll() {
			return ContentMultiPageParams.this.getData();
		}

		public List<Entity> getData() {
			if (_data == null) {
				final List<Entity> all = getAll();
				int entitiesPerPage = ContentMultiPageParams.this.getEntitiesPerPage();
				if (entitiesPerPage == -1) {
					_data = all;
				}
				else {
					// Slices the shared list and clips at its end, e.g. offset 20 with 10 per page
					// over 23 records yields 3 entities.
					_data = all.subList(_offset, Math.min(_offset + entitiesPerPage, all.size()));
				}
			}
			return _data;
		}

		@Override
		public int getSize() {
			return getData().size();
		}

		/**
		 * Only temporal schemas are asked for a change time, and that time covers the whole select
		 * rather than this page. Read failures are logged and answered with afterTime.
		 */
		@Override
		public long getLastChangeDate(final long afterTime) {
			final SchemaImpl schema = (SchemaImpl) _session.getSchema();
			if (schema.isTemporal()) {
				try {
					return _session.getLastChangeTime(_select, afterTime);
				}
				catch (final ORException e) {
					Logging.logError("cannot calculate last change date - " + e, e, LOGGER);
					return afterTime;
				}
			}
			return afterTime;
		}

		@Override
		public Iterator<Entity> iterator() {
			return getData().iterator();
		}

		public Entity get(final int index) {
			return getData().get(index);
		}
	}


	/**
	 * Page parameters for a page showing a single entity.
	 */
	@HideJavaDoc
	public class SingleContentPageParams extends ContentPageParams {

		SingleContentPageParams(final int index) {
			// Passing the index as offset makes the slice in getData hold just the one entity at
			// that position.
			super(index, index);
		}

		@Override
		public int getOffset() {
			return getIndex();
		}

		@Override
		public int getSize() {
			// Reports 1 even when the slice is empty.
			return 1;
		}

		private Entity getEntity() {
			return getData().get(0);
		}

		@Override
		public String getPageSuffix() {
			// With no entity there is no suffix.
			if (getData().size() == 0) {
				return "";
			}

			final Entity entity = getEntity();
			final Identifier identifier = entity.getIdentifier();

			// Temporal entities use their numeric id; other entities use their key values.
			if (identifier instanceof TemporalIdentifier) {
				return Long.toString(((TemporalIdentifier) identifier).getId());
			}

			final KeyValue value = entity.getKeyValue();

			assert value != null;

			final int size = value.size();
			if (size == 1) {
				return value.getValue(0).toString();
			}

			// compound keys are encoded as "cs" + key1 + '_' + key2 + ...
			final StringBuffer buffer = new StringBuffer(size * 16);
			buffer.append("cs");
			buffer.append(value.getValue(0).toString());

			for (int i = 1; i < size; i++) {
				buffer.append('_');
				buffer.append(value.getValue(i).toString());
			}

			return buffer.toString();
		}

		/**
		 * Compound keys 4 and 7 give "contentId=4_7". A single-column key returns its value
		 * after the parameter name.
		 */
		@Override
		public String getPreviewSuffix() {
			if (getData().size() == 0) {
				return "";
			}
			final Entity entity = getEntity();
			final Identifier identifier = entity.getIdentifier();

			// Temporal entities give "contentId=" followed by the numeric id.
			if (identifier instanceof TemporalIdentifier) {
				return PARAMETER_CONTENT_ID + '=' + ((TemporalIdentifier) identifier).getId();
			}

			final KeyValue value = entity.getKeyValue();

			assert value != null;

			final int size = value.size();

			// compound keys are simply appended to the parameter name
			final StringBuffer buffer = new StringBuffer((size + 1) * 16);
			buffer.append(PARAMETER_CONTENT_ID);
			buffer.append('=');
			buffer.append(value.getValue(0).toString());

			for (int i = 1; i < size; i++) {
				buffer.append('_');
				buffer.append(value.getValue(i).toString());
			}

			return buffer.toString();
		}

		@Override
		public long getLastChangeDate(final long afterTime) {
			// Without an entity, the given time is returned unchanged.
			if (getData().size() == 0) {
				return afterTime;
			}
			final SchemaImpl schema = (SchemaImpl) _session.getSchema();
			if (schema.isTemporal()) {
				// In a temporal schema the identifier is cast to TemporalIdentifier, and the
				// result is the later of its validFrom and afterTime.
				final TemporalIdentifier identifier = (TemporalIdentifier) getEntity().getIdentifier();
				return Math.max(identifier.getValidFrom(), afterTime);
			}
			return afterTime;
		}
	}


	/**
	 * Page parameters for a single entity that is looked up lazily by its id.
	 */
	@HideJavaDoc
	public class FastSingleContentPageParams extends ContentPageParams {

		private final Long _id;
		private Entity _entity;

		@HideJavaDoc
		FastSingleContentPageParams(final Long id) {
			// Index and offset start at -1; getIndex replaces the index on first use, and the
			// offset is never used for slicing here.
			super(-1, -1);
			_id = id;
		}

		@Override
		public List<Entity> getData() {
			if (_data == null) {
				// The SingleList defers the lookup until its element is read.
				_data = new SingleList(this);
			}
			return _data;
		}

		@Override
		public int getSize() {
			return 1;
		}

		Entity getEntity() {
			if (_entity == null) {
				final Session session = _session;
				_entity = session.find(_select.getEntityTypeName(), _id);

				if (_entity == null) {
					// A contentId that names no entity fails here on first access rather than when
					// the page object is created.
					throw new IllegalArgumentException("not found: " + PARAMETER_CONTENT_ID + "=" + _id + ", " + session);
				}
			}
			return _entity;
		}

		@Override
		public int getIndex() {
			if (_index == -1) {
				// Computing the index loads the full result list.
				_index = calculateIndex();
			}
			return _index;
		}

		private int calculateIndex() {
			final int index = getAll().indexOf(getEntity());
			// An entity missing from the list is placed at index 0.
			return index == -1 ? 0 : index;
		}

		@Override
		public String getPageSuffix() {
			// Both suffixes use the requested id directly, so building a URL never loads the
			// entity.
			return _id.toString();
		}

		@Override
		public String getPreviewSuffix() {
			return PARAMETER_CONTENT_ID + '=' + _id;
		}
	}


	/**
	 * List with exactly one element, the entity resolved by its source.
	 */
	@HideJavaDoc
	public static class SingleList extends AbstractList<Entity> {

		private final FastSingleContentPageParams _source;


		protected SingleList(final FastSingleContentPageParams source) {
			_source = source;
		}


		@Override
		public int size() {
			// The size is fixed at 1 without checking that the entity exists.
			return 1;
		}

		@Override
		public Entity get(final int index) {
			if (index == 0) {
				return _source.getEntity();
			}
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}
	}


	private static final class SelectTimeValueAdjuster extends ConstraintVisitor.Adaptor {

		private final Select _select;

		private final Date _time;

		private Date _today;


	SelectTimeValueAdjuster(final Select select, final Date time) {
			_select = select;
			_time = time;
		}


		@Override
		public void visitCompare(Compare constraint) {
			final Parameter parameter = constraint.getParameter();
			if (parameter != null) {
				final Object value = _select.getParameterValue(parameter.getIdentifier());
				if (value instanceof Now) {
					_select.setParameter(parameter.getIdentifier(), _time);
				}
				else if (value instanceof Today) {
					_select.setParameter(parameter.getIdentifier(), getToday());
				}
			}
			else {
				if (constraint.getValue() instanceof Now) {
					constraint.setValue(_time);
				}
				else if (constraint.getValue() instanceof Today) {
					constraint.setValue(getToday());
				}
			}
		}



	/**
	 * Computed once per adjuster and reused for every Today value.
	 */
	public Date getToday() {
		if (_today == null) {
			// truncate the time to the start of its day
			final long t = _time.getTime();
			// Drops seconds and milliseconds, then zeroes hours and minutes in the local time
			// zone, e.g. 14:37:52.250 becomes 00:00:00.000 of the same day.
			_today = new Date(t - t % (60 * 1000));
			_today.setHours(0);
			_today.setMinutes(0);
		}

		return _today;
	}

}
}
