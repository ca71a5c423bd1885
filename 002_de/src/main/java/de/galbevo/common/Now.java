package de.galbevo.common;

import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Represents the point in time when it is <em>then</em> evaluated, it is actually a flag, but
 * formal inherits from java.lang.Date.
 * 
 */
public final class Now extends ImmutableDate {
	/**
	 * Serial version unique id.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Global statically one and only instance.
	 */
	private static final Now INSTANCE = new Now();


	/**
	 * Get the only instance. Ever.
	 * <p/>
	 * Hint: As singleton it is <strong>not</strong> allowed to call {@link #setTime(long)} as this
	 * causes the very same whenever this is instance is used. Well known code lines:
	 * <p/>
	 * <code><pre>
	 *              simpleCalendar.setTime(Now.getInstance());
	 * <br/>
	 *              nowDate.setTime(someTimeStamp);
	 * <br/>
	 *              ...
	 * </pre></code>
	 * 
	 * @return The magic {@link Now the 'now' object}.
	 */
	public static Now getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructs an new Now object. This is only called once for the static instance.
	 */
	private Now() {
		super();
	}


	// Constructors that should not be used for singleton.
	private Now(final long date) {
		super();
	}

	private Now(final int year, final int month, final int date) {
		super();
	}

	private Now(final int year, final int month, final int date, final int hrs, final int min) {
		super();
	}

	private Now(final int year, final int month, final int date, final int hrs, final int min, final int sec) {
		super();
	}

	private Now(final String s) {
		super();
	}

    /**
     * Always reports the current clock, so two calls rarely return the same value and the instance
     * never holds a fixed time.
     */
    @Override
	public long getTime() {
		return System.currentTimeMillis();
	}

    @Override
	public int getYear() {
		// The inherited field accessors read the stored time, so it is refreshed from the clock
		// before each read.
		updateTime();
		return super.getYear();
	}

    @Override
    public int getMonth() {
		updateTime();
		return super.getMonth();
	}

    @Override
    public int getDate() {
		updateTime();
		return super.getDate();
	}

    @Override
	public int getDay() {
		updateTime();
		return super.getDay();
	}

    @Override
	public int getHours() {
		updateTime();
		return super.getHours();
	}

    @Override
	public int getMinutes() {
		updateTime();
		return super.getMinutes();
	}

    @Override
	public int getSeconds() {
		updateTime();
		return super.getSeconds();
	}

    @Override
    public boolean before(Date when) {
		updateTime();
		return super.before(when);
	}

    @Override
	public boolean after(Date when) {
		updateTime();
		return super.after(when);
	}

    @Override
    public int compareTo(Date anotherDate) {
		updateTime();
		return super.compareTo(anotherDate);
	}

    @Override
	public boolean equals(Object obj) {
		// Only identity counts: the moment keeps changing, so no other Date can equal this one.
		return (obj == this);
	}

    @Override
    public int hashCode() {
		// A fixed value keeps hashCode consistent with identity-based equals while the time keeps
		// moving.
		return 83092;
	}


	/**
	 * Updates the internal time stamp to the actual time. Whenever something is accessed/queried.
	 * 
	 * @see #getMonth
	 * @see #getYear
	 * @see #after
	 * @see #before
	 */
	private void updateTime() {
		// Uses _setTime rather than setTime.
		_setTime(System.currentTimeMillis());
	}

    @Override
	public String toString() {
		// Prints a fixed name instead of a date, because the value changes on every read.
		return "now";
	}


	/**
	 * Writes nothing; the singleton is restored by {@link #readResolve()}.
	 * 
	 * @param s The output stream for serialization.
	 */
	private void writeObject(java.io.ObjectOutputStream s) {
	}

	/**
	 * Replaces the instance after <em>de-</em>serialization by the singleton. This method
	 * explicitly must be found from the VM and thus cannot split up in two methods.
	 * 
	 * @return The single instance.
	 */
	final Object readResolve() {
		// Deserialization would otherwise make a second Now that fails the identity check in
		// equals.
		return getInstance();
	}

} // class Now
