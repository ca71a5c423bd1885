package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Search filter for a period of time.
 */
public class SearchPeriodFilter<T extends Pair<Date, Date>> extends AbstractSystemSearchFilter<T> {

    /**
     * Role of user who has created or changed the element.
     */
    enum Role {
        CHANGED_BY("changeDate", "fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_UserDateFilter_changed"),
        CREATED_BY("creationDate", "fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_UserDateFilter_created");

        private final String _type;
        private final String _i18n;

        Role(final String type, final String i18n) {
            _type = type;
            _i18n = i18n;
        }

        public String getType() {
            return _type;
        }

        public String getI18n() {
            return _i18n;
        }
    }

    /**
     * Available time periods.
     */
    enum Period {
        /**
         * Labels are read from the resource bundle once, when the enum is loaded, so they follow
         * the locale in effect at that time.
         */
        TODAY(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_Today")),
        CURRENT_WEEK(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_CurrentWeek")),
        LAST_WEEK(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_LastWeek")),
        LAST_TWO_WEEKS(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_LastTwoWeeks")),
        CURRENT_MONTH(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_CurrentMonth")),
        LAST_MONTH(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_LastMonth")),
        CURRENT_YEAR(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_CurrentYear")),
        LAST_YEAR(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_LastYear")),
        CUSTOM(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilter_UserDefined"));

        private String _label;
        /**
         * Used by CUSTOM. Because the enum constant is shared, any dates set here are seen by
         * every filter that uses it.
         */
        private Date[] _dates;

        Period(String label) {
            _label = label;
        }

        public String getLabel() {
            return _label;
        }

        @Override
        public String toString() {
            return _label;
        }

        public void setLabel(final String label) {
            _label = label;
        }

        public void setDates(final Date... dates) {
            _dates = dates;
        }

        public Date[] getDates() {
            // When no dates were set, today from 00:00:00 to 23:59:59 is used, e.g. 5 March gives
            // 5 March 00:00:00 to 5 March 23:59:59.
            if (_dates == null) {
                final Calendar cal = GregorianCalendar.getInstance(CMSResourceBundle.getLocale());
                cal.setTime(new Date());
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                final Date from = cal.getTime();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                final Date until = cal.getTime();
                setDates(from, until);
            }
            return _dates;
        }
    }

    /*
        ---------------------------------------------------------
        --- I N S T A N C E   M E M B E R   V A R I A B L E S ---
        ---------------------------------------------------------
     */

    private static final Period DEFAULT_PERIOD = Period.CURRENT_MONTH;
    private Period _period;

    /*
        ---------------------------------------------------
        --- C O N S T R U C T O R   D E F I N I T I O N ---
        ---------------------------------------------------
     */
    public SearchPeriodFilter(final String name) {
        super(name);
        final Date now = new Date();
        // Seven days in milliseconds, 604,800,000, which still fits in an int. This starting pair
        // is what get() falls back to when it works out no range.
        final Date from = new Date(now.getTime() - 1000 * 60 * 60 * 24 * 7);
        setPeriod(DEFAULT_PERIOD);
        final Pair<Date, Date> pair = Pair.create(from, now);
        set((T) pair);
    }

    /*
        -----------------------------------------------------------
        --- I N S T A N C E   M E T H O D S   D E F I N I T I O N ---
        -----------------------------------------------------------
     */

    @findbugs.SuppressWarnings(value = {"SF_SWITCH_FALLTHROUGH", "SF_SWITCH_NO_DEFAULT"})
    @Override
    public T get() {
        Date from = null;
        Date until = null;
        final Calendar cal = GregorianCalendar.getInstance(CMSResourceBundle.getLocale());
        cal.setTime(new Date());
        // Cases fall through on purpose: LAST_WEEK and LAST_TWO_WEEKS step back and then go on to
        // the week logic, LAST_MONTH into the month logic, LAST_YEAR into the year logic.
        switch (_period) {
            case TODAY:
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                from = cal.getTime();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                until = cal.getTime();
                break;
            case LAST_TWO_WEEKS:
                cal.add(Calendar.DATE, -7);
            case LAST_WEEK:
                // Each case steps back one more week before the week logic below.
                cal.add(Calendar.DATE, -7);
            case CURRENT_WEEK:
                final int firstDayOfWeek = cal.getFirstDayOfWeek();
                // Steps back a day at a time to the locale's first day of the week, crossing into
                // the previous month when needed.
                while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
                    cal.add(Calendar.DATE, -1);
                }
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                from = cal.getTime();
                // add carries into the next month, so a week that crosses a month boundary ends
                // in the following month.
                cal.add(Calendar.DATE, 6);
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                until = cal.getTime();
                break;
            case LAST_MONTH:
                cal.add(Calendar.MONTH, -1);
            case CURRENT_MONTH:
                // Month bounds: day 1 at 00:00:00 to the last day of the month at 23:59:59, e.g.
                // February 2024 runs from the 1st to the 29th.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                from = cal.getTime();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
                until = cal.getTime();
                break;
            case LAST_YEAR:
                cal.roll(Calendar.YEAR, false);
            case CURRENT_YEAR:
                // Year bounds: January 1 at 00:00:00 to December 31 at 23:59:59.
                cal.set(cal.get(Calendar.YEAR), cal.getActualMinimum(Calendar.MONTH), cal.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);
                from = cal.getTime();
                cal.set(cal.get(Calendar.YEAR), cal.getActualMaximum(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
                until = cal.getTime();
                break;
            case CUSTOM:
                final Date[] dates = _period.getDates();
                from = dates[0];
                until = dates[1];
                break;
        }
        // If no case gave a range, the stored pair is returned.
        if (from == null || until == null) {
            return super.get();
        }
        final Pair<Date, Date> pair = Pair.create(from, until);
        return (T) pair;
    }

    public void setPeriod(final Period period) {
        // A null period resets to the default, CURRENT_MONTH.
        if (period == null) {
            _period = DEFAULT_PERIOD;
        } else {
            _period = period;
        }
    }
}
