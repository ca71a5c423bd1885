package de.galbevo.firstspirit.access.schedule;

/**
 * Erlaubt das erzeugen von E-Mail Downloads (Resolvern) in der Aufgabenplanung.
 */
public interface MailTask extends ScheduleTask
{
	/**
	 * <p>getUseEntryAllocator.</p>
	 *
	 * @return a boolean.
	 */
	boolean getUseEntryAllocator();


	/**
	 * <p>setUseEntryAllocator.</p>
	 *
	 * @param u a boolean.
	 */
	void setUseEntryAllocator( boolean u );


	/**
	 * <p>getEmail.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	String getEmail();


	/**
	 * <p>setEmail.</p>
	 *
	 * @param email a {@link java.lang.String} object.
	 */
	void setEmail( String email );


	/**
	 * <p>getSubject.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	String getSubject();


	/**
	 * <p>setSubject.</p>
	 *
	 * @param subject a {@link java.lang.String} object.
	 */
	void setSubject( String subject );


	/**
	 * <p>getText.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	String getText();


	/**
	 * <p>setText.</p>
	 *
	 * @param text a {@link java.lang.String} object.
	 */
	void setText( String text );


	/**
	 * <p>getAppendLogFiles.</p>
	 *
	 * @return a boolean.
	 */
	boolean getAppendLogFiles();


	/**
	 * <p>setAppendLogFiles.</p>
	 *
	 * @param appendLogFiles a boolean.
	 */
	void setAppendLogFiles( boolean appendLogFiles );

}
