/*
 * Orders User objects by one key taken from the nested Order enum and fixed when the comparator is
 * built. doCompare switches on that key, and the three-argument constructor passes its direction
 * flag to AbstractComparator.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.server.usermanagement.UserStatistic;

import java.util.Date;
import java.util.Locale;

public class UserComparator extends AbstractComparator<User> {

    private Order _order;

    public UserComparator() {
        _order = Order.NAME;
    }

    public UserComparator(Order order) {
        _order = order;
    }

    public UserComparator(Order order, boolean forward) {
        super(forward);
        _order = order;
    }

    @Override
    protected int doCompare(User a, User b) {
        // NAME, EMAIL and LOGIN ignore case, but ABBREVIATION does not; NAME is also the default
        // branch.
        switch (_order) {
            case NAME:
                return a.getName().compareToIgnoreCase(b.getName());
            case LASTLOGIN:
                return Objects.compare(getLastLogin(a), getLastLogin(b));
            case ABBREVIATION:
                return a.getAbbreviation().compareTo(b.getAbbreviation());
            case ID:
                // Explicit branches, not id1 - id2, so huge ids cannot overflow the int result.
                long id1 = a.getId();
                long id2 = b.getId();
                if (id1 < id2) return -1;
                if (id1 > id2) return 1;
                return 0;
            case EMAIL:
                return a.getEMail().compareToIgnoreCase(b.getEMail());
            case LOGIN:
                return a.getLoginName().compareToIgnoreCase(b.getLoginName());
            default:
                return a.getName().compareToIgnoreCase(b.getName());
        }
    }

    private Date getLastLogin(User user) {
        // Every user compared by LASTLOGIN must be a UserImpl, or this cast throws
        // ClassCastException.
        UserStatistic statistic = ((UserImpl) user).getStatistic();
        return statistic == null ? null : statistic.getLastLogin();
    }

    public enum Order {
        NAME,
        LASTLOGIN,
        ABBREVIATION,
        ID,
        EMAIL,
        LOGIN;

        private final String _name;

        private Order() {
            // For example, LASTLOGIN gets the name "lastlogin".
            _name = toString().toLowerCase(Locale.ENGLISH);
        }

        public String getName() {
            return _name;
        }

        /**
         * Uppercases first, so "email" gives EMAIL; an unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        public static Order forName(String orderName) {
            return valueOf(orderName.toUpperCase(Locale.ENGLISH));
        }
    }
}
