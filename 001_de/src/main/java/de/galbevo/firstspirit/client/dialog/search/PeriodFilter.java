/*
 * Search filter that limits results to a from/until date pair and is tied to a Role. The selected
 * Period decides what get() returns. Each named period is computed from the current date and time
 * on every call, while CUSTOM falls back to the pair held by the base class. The constructor
 * stores a pair from seven days ago to now and selects CURRENT_MONTH, so get() returns that stored
 * pair only once CUSTOM is chosen.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.search.query.Role;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PeriodFilter extends AbstractSearchFilter<Pair<Date, Date>> {
	/**
	 * A period.
	 */
	enum Period {
		/**
		 * Filter by today's date.
		 */
		TODAY(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_Today")),
		/**
		 * Filter by current week.
		 */
		CURRENT_WEEK(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_CurrentWeek")),
		/**
		 * Filter by last week.
		 */
		LAST_WEEK(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_LastWeek")),
		/**
		 * Filter by current month.
		 */
		CURRENT_MONTH(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_CurrentMonth")),
		/**
		 * Filter by last month.
		 */
		LAST_MONTH(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_LastMonth")),
		/**
		 * Filter by current year.
		 */
		CURRENT_YEAR(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_CurrentYear")),
		/**
		 * Filter by last year.
		 */
		LAST_YEAR(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_LastYear")),
		/**
		 * Filter within a user-defined period.
		 */
		CUSTOM(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_UserDefined"));

		/**
		 * Labels are read from the resource bundle once, when the enum is initialised; toString
		 * returns them, so a combo box shows the localised text.
		 */
		private String _label;

		private Period(final String label) {
			_label = label;
		}

		@Override
		public String toString() {
			return _label;
		}
	}

	private static final Period DEFAULT_PERIOD = Period.CURRENT_MONTH;

	private Role _role;

	private Period _period;

	/**
	 * Create an optional period filter.
	 *
	 * @param role role which to consider
	 * @param name name of the filter
	 */
	public PeriodFilter(final Role role, final String name) {
		super(name);
		_role = role;
		final Date now = new Date();
		// Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The long literals
		// keep the product in long arithmetic.
		final Date from = new Date(now.getTime() - (7L * 24L * 60L * 60L * 1000L));
		setPeriod(DEFAULT_PERIOD);
		set(Pair.create(from, now));
	}

	@Override
	public Pair<Date, Date> get() {
		Date from = null, until = null;
		// The calendar uses the resource bundle's locale, and that locale sets the first day of
		// the week used by the week cases.
		Calendar cal = GregorianCalendar.getInstance(CMSResourceBundle.getLocale());
		cal.setTime(new Date());
		switch (_period) {
			case TODAY:
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				from = cal.getTime();
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
				until = cal.getTime();
				break;
			case LAST_WEEK:
				// Stepping back seven days first means the week search below lands in the previous
				// week.
				cal.add(Calendar.DAY_OF_MONTH, -7);
				/*
				 * fallthrough
				 */
			case CURRENT_WEEK:
				int firstDayOfWeek = cal.getFirstDayOfWeek();
				// Walks back one day at a time to the locale's first weekday, then spans six more
				// days. Example: with Monday first and today a Thursday, from is Monday 00:00:00
				// and until is Sunday 23:59:59.
				while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
					cal.add(Calendar.DAY_OF_MONTH, -1);
				}
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				from = cal.getTime();
				cal.add(Calendar.DAY_OF_MONTH, 6);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
				until = cal.getTime();
				break;
			case LAST_MONTH:
				// Calendar clamps the day when the earlier month is shorter (31 March becomes the
				// last day of February), so the month span below still uses the intended month.
				cal.add(Calendar.MONTH, -1);
				/*
				 * fallthrough
				 */
			case CURRENT_MONTH:
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);

				from = cal.getTime();
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
				until = cal.getTime();
				break;
			case LAST_YEAR:
				// Lowers the year by one; the year cases then span 1 January 00:00:00 to 31
				// December 23:59:59.
				cal.roll(Calendar.YEAR, false);
				/*
				 * fallthrough
				 */
			case CURRENT_YEAR:
				cal.set(cal.get(Calendar.YEAR),
						cal.getActualMinimum(Calendar.MONTH),
						cal.getActualMinimum(Calendar.DAY_OF_MONTH),
						0, 0, 0);
				from = cal.getTime();
				// The day is set to 1 first, so the date stays valid before the real length of
				// that month is read.
				cal.set(cal.get(Calendar.YEAR),
						cal.getActualMaximum(Calendar.MONTH),
						1,
						23, 59, 59);
				// last day of the last month, determined once that month is set
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				until = cal.getTime();
				break;
		}
		// Only CUSTOM, which matches no case, leaves both bounds null and so gets the stored pair.
		if ((from == null) || (until == null)) {
			return super.get();
		}
		return Pair.create(from, until);
	}

	public Period getPeriod() {
		return _period;
	}

	public void setPeriod(final Period period) {
		_period = period;
	}

	public Role getRole() {
		return _role;
	}

	@Override
	public void visit(final SearchFilterVisitor visitor) {
		visitor.visit(this);
	}
}
