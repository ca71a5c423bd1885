package de.galbevo.common;

import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Today date represenation
 * 
 */
public class Today extends Date {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "today";

	private static final Today INSTANCE = new Today();

	/**
	 * Global statically one and only instance.
	 * 
	 * @return the singleton.
	 */
	public static Today getInstance() {
		return INSTANCE;
	}

	private Today() {
		super();
	}

	private Today(String s) {
		super();
	}

	private Today(int year, int month, int date) {
		super();
	}

	private Today(int year, int month, int date, int hrs, int min) {
		super();
	}

	private Today(int year, int month, int date, int hrs, int min, int sec) {
		super();
	}

	private Today(long date) {
		super();
	}

	public String toString() {
		return NAME;
	}

	@findbugs.SuppressWarnings("CN_IDIOM_NO_SUPER_CALL")
	public Object clone() {
		return this;
	}

	public int compareTo(Date anotherDate) {
		// The inherited comparison reads the stored time, so it is set to midnight of the current
		// day first.
		super.setTime(getTime());
		return super.compareTo(anotherDate);
	}

	/**
	 * Only the singleton counts as equal, so a Date holding the same millis is not equal to Today.
	 */
	public boolean equals(Object obj) {
		return Today.is(obj);
	}

	public long getTime() {
		// Gives the start of the current day in the default time zone, e.g. 00:00:00.000 local
		// time, so the value moves forward at each midnight.
		Calendar calendar = Calendar.getInstance();
		int h = 0;
		int m = 0;
		int s = 0;
		int ms = 0;
		calendar.set(Calendar.HOUR_OF_DAY, h);
		calendar.set(Calendar.MINUTE, m);
		calendar.set(Calendar.SECOND, s);
		calendar.set(Calendar.MILLISECOND, ms);
		return calendar.getTimeInMillis();
	}

	public boolean before(Date when) {
		// Uses super.setTime because this class's setTime always throws.
		super.setTime(getTime());
		return super.before(when);
	}

	public boolean after(Date when) {
		super.setTime(getTime());
		return super.after(when);
	}

    @Override
    public int hashCode() {
		return NAME.hashCode();
	}

	// -------------------------------------

	public void setTime(long time) {
		// Blocks callers from changing the shared instance; internal refreshes go through
		// super.setTime.
		throw new UnsupportedOperationException("Today is immutable!");
	}

	private void writeObject(java.io.ObjectOutputStream out) {
	}

	private Object readResolve() {
		return INSTANCE;
	}

	/**
	 * Query if the given object is an instance of Today.
	 *
	 * @param object the data or null
	 * @return true, if the object is today
	 */
	public static boolean is(final Object object) {
		return (INSTANCE == object);
	}

	/**
	 * Query if the given simple text is denoting today.
	 *
	 * @param name the parameter or null
	 * @return true, if the name is today
	 */
	public static boolean hasName(final String name) {
		// Matching ignores case, so both "Today" and "TODAY" count; null gives false.
		return NAME.equalsIgnoreCase(name);
	}
}
