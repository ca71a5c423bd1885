/*
 * Maps timestamped objects onto a horizontal pixel timeline that is split at one present instant
 * into a past axis (negative positions) and a future axis (positive positions). init stamps the
 * present, sets each axis's range and loads its points through the object knowledge. setWidth and
 * getTuples then turn timestamps into pixel positions and group nearby points into tuples, rebuilt
 * lazily whenever a modified flag is set. Both axes share the present Date and listen for
 * selection changes, because a selection far from the present widens an axis's range. Pixel
 * positions convert back into timestamps, optionally rounded to a unit that fits the current
 * scale.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.common.util.NullSafe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The standard timeline implementation.
 */
class TimelineModelImpl<T> implements TimelineModel<T> {

	/**
	 * The rounding units in minutes.
	 */
	private final static int[] UNITS_MINUTES = new int[]{
		5,
		10,
		15,
		30,
		60
	};

	/**
	 * The rounding units in hours.
	 */
	private final static int[] UNITS_HOURS = new int[]{
		1,
		2,
		3,
		4,
		6,
		12,
		24
	};

	/**
	 * Distance in pixel in which objects in a timeline are gathered in a tuple.
	 */
	private final static int TUPLE_RANGE = 5;

	/**
	 * Pixel distance within which a position snaps to an existing tuple.
	 */
	private final static int TUPLE_SNAP_DISTANCE = 3;

	/**
	 * Default timeline range. ~ four weeks.
	 */
	private final static long DEFAULT_RANGE = 1000L * 60L * 60L * 24L * 28L;

	/**
	 * Supplies the timestamp of each object loaded in init.
	 */
	private final ObjectKnowledge<T> _knowledge;

	/**
	 * Single Date shared by the present point and both axes; init resets it in place, so every
	 * position and range is measured from the same instant.
	 */
	private final Date _present;

	/**
	 * Both axes add themselves here from their constructors, so they are notified before any
	 * listener added later.
	 */
	private final List<SelectionListener<T>> _selectionListeners = new ArrayList<>();
	
	/**
	 * Chosen whenever the selection is cleared; it sits at position 0, which belongs to neither
	 * axis.
	 */
	private final TimelinePointPresent _presentPoint;
	private final TimelineAxisImpl _past;
	private final TimelineAxisImpl _future;

	/**
	 * Never null, because select replaces null with the present point.
	 */
	private TimelinePoint<T> _selection;


	TimelineModelImpl(final ObjectKnowledge<T> knowledge) {
		_knowledge = knowledge;

		_present = new Date();

		// The present point and the selection are set before the axes exist, so determineRange
		// always has a selection to read.
		_presentPoint = new TimelinePointPresent();
		_selection = _presentPoint;

		// Sign -1 makes the past axis accept only timestamps before the present and negative
		// positions; +1 does the reverse for the future axis.
		_past = new TimelineAxisImpl(-1);
		_future = new TimelineAxisImpl(1);
	}


	@Override
	public TimelineAxis<T> getPast() {
		return _past;
	}


	@Override
	public TimelinePoint<T> getPresent() {
		return _presentPoint;
	}


	@Override
	public TimelineAxis<T> getFuture() {
		return _future;
	}


	public void init(
		final Collection<T> past,
		final long pastRange,
		final Collection<T> future,
		final long futureRange
	) {
		// Moves the shared present to now, which shifts every existing position, so ranges and
		// points are reset after it.
		_present.setTime(System.currentTimeMillis());

		// setRange computes a provisional range from the points still held at this moment; it also
		// marks the axis modified, so the next getTuples recomputes the range from the points
		// added below.
		_past.setRange(pastRange);
		_past.clear();
		for (final T object : past) {
			_past.addPoint(_knowledge.getTimestamp(object), object);
		}

		_future.setRange(futureRange);
		_future.clear();
		for (final T object : future) {
			_future.addPoint(_knowledge.getTimestamp(object), object);
		}
	}


	@Override
	public TimelinePoint<T> getSelection() {
		return _selection;
	}


	@Override
	public void select(final Date timestamp) {
		// A timestamp equal to the present belongs to neither axis and, like null, ends in
		// selecting the present point.
		if (timestamp == null) {
			select((TimelinePoint<T>)null);
		} else if (_past.belongsTo(timestamp)) {
			select(_past.getPoint(timestamp));
		} else if (_future.belongsTo(timestamp)) {
			select(_future.getPoint(timestamp));
		} else {
			select((TimelinePoint<T>)null);
		}
	}


	@Override
	public void select(final TimelinePoint<T> selection) {
		// Listeners receive the stored value, so they get the present point rather than null.
		_selection = NullSafe.nvl(selection, _presentPoint);

		for (final SelectionListener<T> listener : _selectionListeners) {
			listener.onSelect(_selection);
		}
	}


	@Override
	public void addSelectionListener(final SelectionListener<T> listener) {
		_selectionListeners.add(listener);
	}

// ====================================================================== //

	private class TimelinePointPresent implements TimelinePoint<T> {

		@Override
		public int getPosition() {
			return 0;
		}


		@Override
		public Date getTimestamp() {
			return _present;
		}


		@Override
		public T getObject() {
			return null;
		}


		@Override
		public TimelineTuple<T> getTuple() {
			return null;
		}


		@Override
		public TimelinePoint<T> prev() {
			return _past.last();
		}


		@Override
		public TimelinePoint<T> next() {
			return _future.first();
		}

	}

// ====================================================================== //

	private class TimelineAxisImpl implements TimelineAxis<T>, TimelineModel.SelectionListener<T> {

		/**
		 * Ordered by timestamp only after getTuples sorts it; first, last, prev and next all read
		 * this order.
		 */
		private final List<TimelinePoint<T>> _points = new ArrayList<>();

		private final int _sign;
		/**
		 * Tuples from the last rebuild; findTuple and a point's getTuple read this cache without
		 * rebuilding it.
		 */
		private List<TimelineTupleImpl> _tuples;
		/**
		 * Axis length in pixels; 0 disables positions and tuples.
		 */
		private int _width;
		/**
		 * Effective span in milliseconds that is mapped onto _width; setRange and each rebuild
		 * recompute it.
		 */
		private long _range;
		/**
		 * Span requested through setRange; 0 or less means the span is derived from the points.
		 */
		private long _rangeSet;
		/**
		 * Set by changes to width, range or points, or by a range-changing selection; getTuples
		 * clears it when it rebuilds.
		 */
		private boolean _modified;


		private TimelineAxisImpl(final int sign) {
			_sign = sign;

			// Registers for selection changes so that a selection outside the current range can
			// widen it.
			TimelineModelImpl.this.addSelectionListener(this);
		}


		@Override
		public int getWidth() {
			return _width;
		}


		@Override
		public long getRange() {
			return _range;
		}


		@Override
		public List<TimelineTuple<T>> getTuples() {
			// Without a width no positions exist, so an empty list is returned and the cache is
			// left untouched.
			if (_width > 0) {
				if (_modified || _tuples == null) {
					_modified = false;
					// The range is recomputed before sorting and grouping because every point
					// position depends on it.
					_range = determineRange();

					Collections.sort(_points, new SortByTimestamp<T>());
					_tuples = new ArrayList<>();

					// Past points are grouped from the newest, nearest the present, outward, and
					// each new tuple is inserted at the front so the list still runs from earliest
					// to latest. Example with positions -3, -5 and -8: -3 and -5 form one tuple,
					// while -8 lies 5 pixels from that tuple's far end -3 and starts a new one.
					if (_sign < 0) {
						TimelineTupleImpl tuple = null;
						for (int i = _points.size() - 1; i >= 0; i--) {
							final TimelinePoint<T> point = _points.get(i);
							if (tuple == null || !tuple.canAdd(point)) {
								tuple = new TimelineTupleImpl();
								_tuples.add(0, tuple);
							}
							tuple.addPoint(point);
						}
					} else if (_sign > 0) {
						TimelineTupleImpl tuple = null;
						for (final TimelinePoint<T> point : _points) {
							if (tuple == null || !tuple.canAdd(point)) {
								tuple = new TimelineTupleImpl();
								_tuples.add(tuple);
							}
							tuple.addPoint(point);
						}
					}
				}
				return Collections.unmodifiableList(_tuples);
			}
			return Collections.emptyList();
		}


		@Override
		public TimelineTuple<T> findTuple(final int position, final boolean snap) {
			// Reads the tuples cached by the last getTuples, so it finds nothing before a rebuild
			// with a positive width. Snapping only widens the match to TUPLE_SNAP_DISTANCE pixels
			// beyond a tuple's ends, and the first matching tuple wins.
			if (_tuples != null) {
				for (final TimelineTupleImpl tuple : _tuples) {
					if (tuple.contains(position) || (snap ? tuple.snap(position) : false)) {
						return tuple;
					}
				}
			}
			return null;
		}


		public void clear() {
			// Does not set _modified itself; init relies on the setRange call just before this to
			// force a rebuild.
			_points.clear();
		}


		public void addPoint(final Date timestamp, final T object) {
			_points.add(new TimelinePointImpl(timestamp, object));
			_modified = true;
		}


	    @Override
	    public void setWidth(final int width) {
	    	_width = width;
	    	_modified = true;
	    }


	    public void setRange(final long range) {
	        _rangeSet = range;
	        _range = determineRange();
	        _modified = true;
	    }


	    @Override
	    public TimelinePoint<T> getPoint(final Date timestamp) {
	    	if (belongsTo(timestamp)) {
	    		// The probe point carries no object and is not stored on the axis, so prev and
	    		// next locate its neighbours by timestamp.
	    		return new TimelinePointImpl(timestamp, null);
	    	}
	    	return null;
	    }


	    @Override
	    public TimelinePoint<T> getPoint(final int position, final boolean roundTime) {
	    	final Date timestamp = determineTimestamp(position, roundTime);
	    	if (timestamp != null) {
	    		return new TimelinePointImpl(timestamp, null);
	    	}
	    	return null;
	    }


	    public boolean belongsTo(final Date timestamp) {
	    	// The sign of Date.compareTo must equal _sign, so the present instant itself belongs
	    	// to neither axis.
	    	return (_sign == Math.signum(timestamp.compareTo(_present)));
	    }


	    @Override
	    public boolean belongsTo(final TimelinePoint<T> point) {
	    	return (_sign == Math.signum(point.getTimestamp().compareTo(_present)));
	    }


	    public int determinePosition(final Date timestamp) {
	        // Example: a range of 28 days over 280 pixels gives 8,640,000 ms (2.4 hours) per
	        // pixel, so a timestamp one day ahead lands at 86,400,000 / 8,640,000 = 10 and one day
	        // back at -10; the cast truncates toward zero.
	        final double delta = timestamp.getTime() - _present.getTime();
	        if (_width > 0) {
	            final double timePerPixel = (double)_range / (double)_width;
	            return (int)(delta / timePerPixel);
	        }
	        return 0;
	    }


	    public boolean belongsTo(final int position) {
	    	return (_sign == Math.signum(position));
	    }


	    public Date determineTimestamp(final int position, final boolean round) {
	    	// Position 0 and positions on the other side of the present yield null.
	    	if (belongsTo(position)) {
	            if (_width > 0) {
	                final double timePerPixel = (double)_range / (double)_width;
	                // Inverse of determinePosition: at 2.4 hours per pixel, position -10 gives the
	                // present minus 86,400,000 ms.
	                long timestamp = _present.getTime() + (_sign * Math.round(Math.abs(position) * timePerPixel));
	                if (round) { // round timestamp
	                    timestamp = roundTime(timestamp, timePerPixel);
	                }
	                return new Date(timestamp);
	            }
	            // With no width every position on this side maps to a copy of the present.
	            return new Date(_present.getTime());
	    	}
	    	return null;
	    }


	    public long determineRange() {
	    	final long present = _present.getTime();
	        long range = _rangeSet;
	        // With no requested range, the largest distance from the present to any point of this
	        // axis is used; points 3 and 10 days ahead give 10 days, and an axis without points
	        // gets the default.
	        if (range <= 0) {
	        	for (final TimelinePoint<T> point : _points) {
		        	final long time = point.getTimestamp().getTime();
		        	
		        	// expand range
					final long delta = Math.max(present, time) - Math.min(present, time);
					range = Math.max(range, delta);
	        	}
	        	
		        if (range <= 0) { // fall-back to default range
		        	range = DEFAULT_RANGE;
		        }
	        }

	        // check user selection to expand range
	        final Date timestamp = _selection.getTimestamp();
	        if (belongsTo(timestamp)) {
	        	final long time = timestamp.getTime();
	        	
	        	// expand range
				final long delta = Math.max(present, time) - Math.min(present, time);
				range = Math.max(range, delta);
	        }

	        return range;
	    }


	    public TimelinePoint<T> first() {
	    	// Gives the earliest point once getTuples has sorted the list; the present point uses
	    	// it as its successor.
	    	return (!_points.isEmpty()) ? _points.get(0) : null;
	    }


	    public TimelinePoint<T> last() {
	    	// Gives the latest past point once the list is sorted; the present point returns it as
	    	// its predecessor.
	    	return (!_points.isEmpty()) ? _points.get(_points.size() - 1) : null;
	    }


	    @Override
	    public void onSelect(final TimelinePoint<T> selection) {
	    	// Only marks the axis for a rebuild; the next getTuples updates _range itself.
	    	if (_range != determineRange()) {
	    		_modified = true;
	    	}
	    }

	// --------------------------------------------------------------------- //

		private class TimelinePointImpl implements TimelinePoint<T> {
	    	private final Date _timestamp;
	    	private final T _object;


	    	TimelinePointImpl(final Date timestamp, final T object) {
	    		_timestamp = timestamp;
	    		_object = object;
	    	}


			@Override
			public int getPosition() {
				// Computed on each call from the current range and width, so positions follow zoom
				// and resize without rebuilding points.
				return determinePosition(_timestamp);
			}


	    	@Override
	    	public Date getTimestamp() {
	    		return _timestamp;
	    	}


	    	@Override
	    	public T getObject() {
	    		return _object;
	    	}


			@Override
			public TimelineTuple<T> getTuple() {
				// Searches the cached tuples through equals, so it finds nothing until getTuples
				// has run.
				if (_tuples != null) {
					for (final TimelineTuple<T> tuple : _tuples) {
						if (tuple.getPoints().contains(this)) {
							return tuple;
						}
					}
				}
				return null;
			}


			@Override
			public TimelinePoint<T> prev() {
		    	// indexOf uses equals, so a probe point with the same timestamp and a null object
		    	// is found like the stored point.
		    	int index = _points.indexOf(this);
		    	if (index > -1) {
			    	if (index > 0) {
			    		return _points.get(index - 1);
			    	}
		    	} else { // not part of the axis, search by timestamp
					// Falls back to the latest stored point that is earlier than this timestamp.
					for (int i = _points.size() - 1; i >= 0; i--) {
						final TimelinePoint<T> point = _points.get(i);
						if (point.getTimestamp().compareTo(_timestamp) < 0) {
							return point;
						}
					}
		    	}
		    	if (_sign > 0) { // this is a future point
		    		// the nearest point is always 'present'
		    		return _presentPoint;
		    	}
		    	// this is already the first point
		    	// no points available anymore
		        return null;
			}


			@Override
			public TimelinePoint<T> next() {
		    	int index = _points.indexOf(this);
		    	if (index > -1) {
			    	if (index + 1 < _points.size()) {
			    		return _points.get(index + 1);
			    	}
		    	} else { // not part of the axis, search by timestamp
					// Mirrors the search in prev: it takes the earliest stored point later than
					// this timestamp, and past points end at the present point.
					for (final TimelinePoint<T> point : _points) {
						if (point.getTimestamp().compareTo(_timestamp) > 0) {
							return point;
						}
					}
		    	}
		    	if (_sign < 0) { // this is a past point
		    		// the nearest point is always 'present'
		    		return _presentPoint;
		    	}
		    	// this is already the last point
		    	// no points available anymore
		        return null;
			}


			@Override
			public boolean equals(final Object obj) {
				// Any TimelinePoint with the same timestamp and object counts as equal, whatever
				// its class.
				return obj instanceof TimelinePoint<?>
					&& _timestamp.equals(((TimelinePoint<?>)obj).getTimestamp())
					&& NullSafe.equal(_object, ((TimelinePoint<?>)obj).getObject());
			}


			@Override
			public int hashCode() {
				// Uses only the timestamp, which equal points always share, so it stays consistent
				// with equals.
				return 42 ^ _timestamp.hashCode();
			}


			@Override
			public String toString() {
				return this.getClass().getSimpleName() + "[" +
					_timestamp + ", " + _object +
				"]@" + hashCode();
			}

	    }

	// --------------------------------------------------------------------- //

		private class TimelineTupleImpl implements TimelineTuple<T> {
			/**
			 * Kept sorted by timestamp, so the first and last entries hold the smallest and
			 * largest positions.
			 */
			private final List<TimelinePoint<T>> _points = new ArrayList<>();


			@Override
			public int getPosition() {
				if (!_points.isEmpty()) {
					final int min = _points.get(0).getPosition();
					final int max = _points.get(_points.size() - 1).getPosition();
					
					// round cursor position up or down depending on timeline side
					final double center = min + ((max- min) / 2.0);

					// Rounds the midpoint away from the present: past positions -8 and -5 give
					// -6.5 and then -7, and future positions 5 and 8 give 6.5 and then 7.
					return (int)((_sign < 0)
						? Math.floor(center)
						: Math.ceil(center)
					);
				}
				return 0;
			}


			@Override
			public List<TimelinePoint<T>> getPoints() {
				return _points;
			}


			public void clear() {
				_points.clear();
			}


			public void addPoint(final TimelinePoint<T> point) {
				_points.add(point);

				Collections.sort(_points, new SortByTimestamp<T>());
			}


			public boolean canAdd(final TimelinePoint<T> point) {
				if (_points.isEmpty()) { // always add to empty list
					return true;
				}
				// A point joins only if the tuple would still span less than TUPLE_RANGE pixels,
				// as contains checks.
				final int position = point.getPosition();
				return contains(position);
			}


			public boolean contains(final int position) {
				if (_points.isEmpty()) {
					return false;
				}
				final int min = _points.get(0).getPosition();
				final int max = _points.get(_points.size() - 1).getPosition();
				// Below the span, a candidate joins only while the far end stays less than
				// TUPLE_RANGE away: with min 10 and max 12, position 8 is 4 pixels away and joins,
				// and position 7 is 5 away and does not. The check above the span mirrors this.
				if (position < min && max - position < TUPLE_RANGE) {
					return true;
				}
				if (position > max && position - min < TUPLE_RANGE) {
					return true;
				}
				if (position >= min && position <= max) {
					return true;
				}
				return false;
			}


			public boolean snap(final int position) {
				if (_points.isEmpty()) {
					return false;
				}
				final int min = _points.get(0).getPosition();
				final int max = _points.get(_points.size() - 1).getPosition();
				// Outside the span a position snaps only within TUPLE_SNAP_DISTANCE of the nearer
				// end; inside the span it always matches.
				if (position < min) {
					return Math.abs(min - position) <= TUPLE_SNAP_DISTANCE;
				}
				if (position > max) {
					return Math.abs(position - max) <= TUPLE_SNAP_DISTANCE;
				}
				return true;
			}

		}

	}

// ====================================================================== //

	private static long roundTime(final long timestamp, final double timePerPixel) {
        // check for minutes
        for (final int unit : UNITS_MINUTES) {
            // Picks the smallest unit longer than one pixel's duration: 8 minutes per pixel rounds
            // to 10 minutes, and 2.4 hours per pixel rounds to 3 hours. Getting past the 24-hour
            // unit means at least a day per pixel, so the day unit is at least 1; 2.5 days per
            // pixel gives 2.
            if (timePerPixel < unit * 1000L * 60L) {
            	return roundMinutes(timestamp, unit);
            }
        }

        // check for hours
        for (final int unit : UNITS_HOURS) {
            if (timePerPixel < unit * 1000L * 60L * 60L) {
            	return roundHours(timestamp, unit);
            }
        }

        // go for dates
        return roundDays(timestamp, (int)Math.floor(
        	timePerPixel / (1000.0 * 60.0 * 60.0 * 24.0)
        ));
	}


	/**
	 * Round each day until a unit of days is reached.
	 */
	@SuppressWarnings("deprecation")
	private static long roundDays(final long timestamp, final int unit) {
		final Date date = new Date(timestamp);

		// Takes the day of month plus the fraction of the day modulo the unit, cuts the day back
		// to a multiple of the unit and moves it up one unit when the rest exceeds half. For unit
		// 2 on the 15th at 18:00 the rest is 15.75 % 2 = 1.75, so the day drops to 14 and rises to
		// 16 at midnight. These accessors work in the default time zone.
		final double rest =
			  (date.getDate()
			+ (date.getHours() / 24.0)
			+ (date.getMinutes() / 60.0 / 24.0)
			+ (date.getSeconds() / 60.0 / 60.0 / 24.0))
			% unit;
		date.setDate(date.getDate() - (date.getDate() % unit));

		if (rest > 0.0 && rest > unit / 2.0) {
			date.setDate(date.getDate() + unit);
		}

		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);

		return date.getTime();
	}


	/**
	 * Round each hour until a unit of hours is reached.
	 */
	@SuppressWarnings("deprecation")
	private static long roundHours(final long timestamp, final int unit) {
		final Date date = new Date(timestamp);

		// Example with unit 3 at 14:50: the rest is 14.83 % 3 = 2.83, above 1.5, so the hour is
		// cut to 12 and raised to 15:00; an hour of 24 rolls into the next day because Date
		// normalises fields.
		final double rest =
			  (date.getHours()
			+ (date.getMinutes() / 60.0)
			+ (date.getSeconds() / 60.0 / 60.0))
			% unit;
		date.setHours(date.getHours() - (date.getHours() % unit));

		if (rest > 0.0 && rest > unit / 2.0) {
			date.setHours(date.getHours() + unit);
		}

		date.setMinutes(0);
		date.setSeconds(0);

		return date.getTime();
	}


	/**
	 * Round each minute until a unit of minutes is reached.
	 */
	@SuppressWarnings("deprecation")
	private static long roundMinutes(final long timestamp, final int unit) {
		final Date date = new Date(timestamp);

		// Example with unit 15 at 10:38:30: the rest is 38.5 % 15 = 8.5, above 7.5, so the minutes
		// go to 30 and then 45, and exactly half a unit rounds down. Setting 60 minutes rolls into
		// the next hour because Date normalises out-of-range fields.
		final double rest = (date.getMinutes() + (date.getSeconds() / 60.0)) % unit;
		date.setMinutes(date.getMinutes() - (date.getMinutes() % unit));

		if (rest > 0.0 && rest > unit / 2.0) {
			date.setMinutes(date.getMinutes() + unit);
		}

		date.setSeconds(0);

		return date.getTime();
	}

// ====================================================================== //

	private static class SortByTimestamp<T> implements Comparator<TimelinePoint<T>> {

		@Override
		public int compare(final TimelinePoint<T> o1, final TimelinePoint<T> o2) {
			// Sorts ascending by timestamp; positions never decrease with time, so this also
			// orders by position.
			return o1.getTimestamp().compareTo(o2.getTimestamp());
		}
		
	}

}
