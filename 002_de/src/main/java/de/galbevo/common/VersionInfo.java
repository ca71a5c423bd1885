package de.galbevo.common;

import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.SuspendableThread;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The <code>VersionInfo</code> contains information about the version of the SDK and
 * system information like the Java version and the operating system.
 */
public enum VersionInfo {

    /**
     * The single instance of this class.
     */
    INSTANCE;

    /**
     * Interval between wake-ups of the background thread started by start(); 60000 ms is one
     * minute.
     */
    private static final int SLEEP_MILLISECONDS = 60000;

    /**
     * The prefix of the version info.
     */
    public static final String VERSION_INFO_PREFIX = VersionManager.getVersionInfoPrefix();

    private static final String VERSION_WITH_REVISION = VersionManager.getVersionWithRevision();
    /**
     * Version string without any license Id, returned by getVersionWithLicenseId() until start()
     * has been called.
     */
    private static final String FULL_VERSION_STRING = VERSION_INFO_PREFIX + VERSION_WITH_REVISION;

    /**
     * Ends with "Date=" on purpose, so that callers can append a formatted date directly after it.
     */
    private static final String SYSTEM_INFO_STRING = String.format("JDK=%s %sbit %s;OS=%s %s %s;Date=",
            OsUtil.getJavaVersion(), OsUtil.getArchDataModel(), OsUtil.getJvmVendor(), OsUtil.getOSName(), OsUtil.getOSVersion(), OsUtil.getOSArch());

    /**
     * These are volatile because start() writes them on one thread while the static getters may
     * read them on others. Until start() runs they stay null, and the getters then fall back to
     * the strings without the license Id.
     */
    private static volatile String VERSION_WITH_LICENSE_ID;
    private static volatile String FULL_INFO_STRING;
    /**
     * Unlike the two fields above, this one is not volatile, so a reader on another thread may
     * still see null and return the fallback value.
     */
    private static String FULL_VERSION_WITHOUT_PREFIX;

    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance must stay on one
     * thread at a time.
     */
    static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Retrieves the single instance of this class.
     *
     * @return the single instance
     */
    public static VersionInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the {@code VersionInfo} with the given Id for the current license.
     *
     * @param licenseId Id of the current license
     */
    public void start(final String licenseId) {
        // Calling start() again overwrites these values and starts a further thread, because
        // nothing here guards against a second call.
        VERSION_WITH_LICENSE_ID = FULL_VERSION_STRING + '#' + licenseId;
        FULL_INFO_STRING = VERSION_WITH_LICENSE_ID + ';' + SYSTEM_INFO_STRING;
        FULL_VERSION_WITHOUT_PREFIX = VERSION_WITH_REVISION + '#' + licenseId;

        // The thread carries the full info string in its name, so the version and license show up
        // in thread dumps. Its body does nothing except sleep.
        final Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(new Mark());
        // As a daemon thread, it never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName(FULL_INFO_STRING + DATE_FORMAT.format(new Date()) + VersionManager.getVersionSuffix());
        thread.start();
    }

    /**
     * Returns the prefix of the version info.
     */
    public static String getVersionInfoPrefix() {
        return VERSION_INFO_PREFIX;
    }

    /**
     * Returns a detailed system info string. Contains the version of the jre, the used operating
     * system and the system date.
     *
     * @return the detailed system info string
     */
    public static String getFullSystemInfoString() {
        final StringBuffer buffer = new StringBuffer();
        appendFullSystemInfoString(buffer);
        return buffer.toString();
    }

    /**
     * Appends a detailed system info string to a buffer. See {@link #getFullSystemInfoString()}
     * for more information.
     *
     * @param buffer the buffer the system info string will be appended to
     */
    public static void appendFullSystemInfoString(final StringBuffer buffer) {
        appendFullSystemInfoString(buffer, new GregorianCalendar());
    }

    /**
     * Appends a detailed system info string to a buffer. See {@link #getFullSystemInfoString()}
     * for more information.
     *
     * @param buffer   the buffer the system info string will be appended to
     * @param cal      the calendar which contains the date and time for the info string
     */
    public static void appendFullSystemInfoString(final StringBuffer buffer, final Calendar cal) {
        // Before start(), the license part "#id" is left out and the output looks like
        // "<version>;JDK=...;Date=".
        buffer.append(FULL_INFO_STRING == null ? FULL_VERSION_STRING + ';' + SYSTEM_INFO_STRING : FULL_INFO_STRING);
        StringUtil.appendDateStringWithoutMillis(buffer, cal);
        buffer.append(VersionManager.getVersionSuffix());
    }

    /**
     * Returns a detailed system info string. Contains the version of the jre, the used operating
     * system and the system date.
     *
     * @param timeStamp the time stamp for the system info string in milliseconds since January 1, 1970, 00:00:00 GMT/UTC
     * @return the detailed system info string
     */
    public static String getFullSystemInfoString(final long timeStamp) {
        final GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeStamp);
        final StringBuffer buffer = new StringBuffer();
        appendFullSystemInfoString(buffer, cal);
        return buffer.toString();
    }

    /**
     * Returns the full version string with the license Id of the current license.
     *
     * @return the version string with the license Id of the current license
     */
    public static String getVersionWithLicenseId() {
        return VERSION_WITH_LICENSE_ID == null ? FULL_VERSION_STRING : VERSION_WITH_LICENSE_ID;
    }

    /**
     * Gets the FullVersionWithoutPrefix of this <code>VersionInfo</code>.
     *
     * @return the FullVersionWithoutPrefix
     */
    public static String getFullVersionWithoutPrefix() {
        // Returns the revision without the "#licenseId" suffix until start() has been called.
        return FULL_VERSION_WITHOUT_PREFIX == null ? VERSION_WITH_REVISION : FULL_VERSION_WITHOUT_PREFIX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "VersionInfo[" + getFullSystemInfoString() + ']';
    }

    /**
     * Sleeps forever in one-minute steps. An interrupt is logged and cleared, and then the loop
     * goes on, so this thread never ends.
     */
    private static final class Mark implements Runnable {

        /**
         * {@inheritDoc}
         */
        public void run() {
            while (true) {
                try {
                    Thread.sleep(SLEEP_MILLISECONDS);
                } catch (InterruptedException e) {
                    de.galbevo.common.base.Logging.logWarning("VersionInfo interrupted.", e, VersionInfo.class);
                    SuspendableThread.interrupted(); // clear interruption
                }
            }
        }
    }

}
