package de.galbevo.firstspirit.logging;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * LogInfo objects represent log messages.
 * <p>A LogInfo object holds exactly one log message which might span several lines. To access the entire log message the complete
 * text can be retrieved by calling the method <code>getFulltext()</code>.</p>
 * <p>Most of the methods of a LogInfo object only access information held in the first line of the complete log message.</p>
 * <p>The first line of a log message may have the following parts:</p>
 * <ul>
 * <li><i>Log message level:</i> The first letters (5 characters) of the message header determine the log level of the log message: <code>DEBUG</code>, <code>ERROR</code>, <code>FATAL</code> or <code>WARN&nbsp;</code>.
 * <li><i>Log message date:</i> The next 23 letters of the message header tell the date when the log message was generated.
 * <li><i>Mapped diagnostic context (MDC):</i> Any number of MDC value pairs enclosed in curly braces (without any blanks) is appended to the previous date part if any.
 * <li><i>Log message text:</i> Finally the log text represents the log message itself.
 * </ul>
 */
public class LogInfo implements Serializable {

    /**
     * For serialisation.
     */
    private static final long serialVersionUID = 7782432498640080239L;

    /**
     * Pre-compiled abbreviation patterns. The key contains the pattern to match and the value contains the replacement.
     */
    private static final Map<Pattern, String> ABBREVIATION_PATTERNS = new HashMap<Pattern, String>();

    static {
        // HashMap order is undefined, so these patterns must not overlap; chained replacements
        // would depend on iteration order.
        ABBREVIATION_PATTERNS.put(Pattern.compile("de\\.espirit\\.firstspirit\\."), "fs.");
        ABBREVIATION_PATTERNS.put(Pattern.compile("de\\.espirit\\.storage\\."), "rep.");
        ABBREVIATION_PATTERNS.put(Pattern.compile("de\\.espirit\\.common\\."), "cmn.");
        ABBREVIATION_PATTERNS.put(Pattern.compile("de\\.espirit\\.ormapper\\."), "or.");
    }

    /**
     * The position of the log level in the first line of the entire log message.
     */
    private static final int LEVEL_END = 5;

    /**
     * The position of the date in the first line of the entire log message.
     */
    private static final int TIME_START = 6;

    /**
     * The position of the end of the date in the first line of the entire log message.
     */
    private static final int TIME_END = 29;

    /**
     * The position of the content in the first line of the entire log message.
     */
    public static final int CONTENT_START = 30;

    /**
     * Transient cached values parsed from the first line; only _lines is serialized, and these are
     * rebuilt lazily after deserialization.
     */
    private transient LogLevel _level;
    private transient Long _time;
    private transient Date _date;
    private transient Map<String, String> _mdcs;
    /**
     * -1 marks the value as not yet computed; it is never reset, so it must not depend on lines
     * added after the first.
     */
    private transient int _fulltextStart = -1;
    private transient String _abstract;
    private transient String _fulltext = null;

    /**
     * The complete log text.
     */
    private final ArrayList<String> _lines = new ArrayList<String>();

    /**
     * Creates a new LogInfo object with the given message as the first line of the entire log message.
     * If the message equals <code>null</code> or is empty nothing is added.
     *
     * @param message the message for the first line of the entire log message.
     */
    public LogInfo(String message) {
        add(message);
    }

    /**
     * Adds the log message in the given String to the complete log text of this LogInfo object.
     * If the string is neither <code>null</code> nor empty it is added as a new line to the end of the entire log text. The full log text may consist of several lines.
     *
     * @param line the log message to add to the existing entire log text.
     */
    public void add(String line) {
        if (line == null || line.length() <= 0) {
            return;
        }

        _lines.add(line);
        // Only the full text is invalidated, because the other caches depend on the first line
        // alone, and that never changes once set.
        _fulltext = null; // Invalidate
    }

    /**
     * Returns the time in milliseconds when this log message was generated. The time value is determined from the first line of the entire log text.
     *
     * @return the log message time in milliseconds.
     */
    public long getLogTime() {
        return getTime();
    }

    /**
     * Returns the log message text for this LogInfo object, all lines joined by line breaks.
     *
     * @return the log message text of this LogInfo object.
     */
    public String getMessage() {
        return toString();
    }

    /**
     * Returns the first line of the entire log message.
     *
     * @return the first line of the entire log text of this log message or an empty string if it does not exist.
     */
    protected String getFirstLine() {
        if (_lines.size() == 0 || _lines.get(0) == null) {
            return "";
        } else {
            return _lines.get(0);
        }
    }

    /**
     * Returns the number of lines for the entire log message of this LogInfo object.
     *
     * @return the number of lines of this LogInfo.
     */
    public int getLineCount() {
        return _lines.size();
    }

    /**
     * Returns the log level object of this log message. The level is retrieved from the first line of the entire log message.
     *
     * @return the log level object or <code>null</code> if the LogInfo object was created with a null or empty string and therefore there is no level specification.
     */
    public LogLevel getLevel() {
        // A line shorter than five characters, or an unknown level name, leaves the level null and
        // it is parsed again on every call.
        if (_level == null && getFirstLine().length() >= LEVEL_END) {
            _level = LogLevel.fromLogName(getFirstLine().substring(0, LEVEL_END));
        }
        return _level;
    }

    /**
     * Returns the log text of this LogInfo object without its header part, including all further lines.
     * The header part containing the level, date and MDCs is skipped in the first line.
     *
     * @return the complete log message of this LogInfo object.
     * @see #getMessage()
     */
    public String getFulltext() {
        if (_fulltext == null && getFirstLine().length() > getFulltextStart()) {
            _fulltext = toString().substring(getFulltextStart());
        }

        return _fulltext == null ? "" : _fulltext;
    }

    /**
     * Returns the time in milliseconds when this log message was generated. The time value is determined from the first line of the entire log text.
     *
     * @return the log message time in milliseconds or 0 if the date does not exist.
     */
    public long getTime() {
        if (_time == null && getDate() != null) {
            _time = Long.valueOf(getDate().getTime());
        }

        return _time == null ? 0 : _time;
    }

    /**
     * Returns the date when this log message was generated. If no date information can be retrieved <code>null</code> is returned.
     *
     * @return the date or <code>null</code>.
     */
    public Date getDate() {
        if (_date == null && getFirstLine().length() >= TIME_END) {
            // The substring starts at the date but runs to the end of the line, so parseDateString
            // must accept trailing text.
            String date = getFirstLine().substring(TIME_START);

            try {
                _date = StringUtil.parseDateString(date);
            } catch (NumberFormatException e) {
                _date = null; // Darf nicht kaputt sein!
            }
        }

        // A copy is returned so callers cannot change the cached Date.
        return _date == null ? null : (Date) _date.clone();
    }

    /**
     * Returns the text of the first line without its header and with known package names abbreviated. This is useful
     * to create an abstract for text comparisons. Returns null if the first line holds no text after the header.
     *
     * @return new log-message
     */
    public String getAbstract() {
        // Returns null when the first line has no text after the header, and the method is called
        // again on each use until text exists.
        if (_abstract == null && getFirstLine().length() > getFulltextStart()) {
            _abstract = getAbstract(getFirstLine().substring(getFulltextStart()));
        }
        return _abstract;
    }

    /**
     * Returns the value of the mapped diagnosic context with the given key.
     *
     * @param key the key of the MDC value.
     * @return the value of the MDC with the given key if exists otherwise null.
     */
    public String getMdc(String key) {
        return getMdcs().get(key);
    }

    /**
     * Returns the mapped diagnosic contexts from the first line of the log message.
     * The resulting map contains all the MDC pairs. If the log entry does not contain any MDC fields, an empty map is returned.
     *
     * @return a map containing the MDC pairs as key values of the first line of the log message if any contained otherwise an empty map.
     */
    protected Map<String, String> getMdcs() {
        if (_mdcs == null) {
            final HashMap<String, String> mdcs = new HashMap<String, String>();

            // Two characters come back from the text start: the closing brace and the following
            // space. Example: "{a=b} x" at 30 gives text start 36, so mdcEnd is 34 and "a=b" is
            // read from 31 to 34.
            final int mdcEnd = getFulltextStart() - 2;
            if (mdcEnd > CONTENT_START) {
                final String[] mdcTokens = getFirstLine().substring(CONTENT_START + 1, mdcEnd).split(",");
                for (String mdcToken : mdcTokens) {
                    final String[] mdcSubTokens = mdcToken.split("=");
                    // Tokens without exactly one '=' are dropped, which includes values that
                    // themselves contain '='.
                    if (mdcSubTokens.length == 2) {
                        mdcs.put(mdcSubTokens[0], mdcSubTokens[1]);
                    }
                }
            }

            _mdcs = mdcs;
        }

        return _mdcs;
    }

    /**
     * Returns the position of the log message text inside the first line of this LogInfo object.
     * If the header contains an MDC block in curly braces, the text starts after that block.
     *
     * @return the location of the log text inside the first line of the entire log message or 0 if the first line is shorter than the header.
     */
    private int getFulltextStart() {
        if (_fulltextStart == -1) {
            final String thisString = getFirstLine();

            // Lines shorter than the header give 0, so the whole first line counts as text.
            if (thisString.length() < CONTENT_START) {
                _fulltextStart = 0;
            } else {
                if (thisString.charAt(CONTENT_START) == '{') {
                    int position = thisString.indexOf('}', CONTENT_START);
                    // A closing brace at the very end of the line, or none at all, leaves no text;
                    // the start is then the line length.
                    if (position > 0 && position + 1 < thisString.length()) {
                        _fulltextStart = position + 2;
                    } else {
                        _fulltextStart = thisString.length();
                    }
                } else {
                    _fulltextStart = CONTENT_START;
                }
            }
        }

        return _fulltextStart;
    }

    /**
     * Returns all lines of this LogInfo joined by line breaks.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        boolean first = true;
        for (String line : _lines) {
            if (first) {
                first = false;
            } else {
                // Lines are joined with '\n' and nothing is added after the last line.
                builder.append('\n');
            }
            builder.append(line);
        }

        return builder.toString();
    }

    public static String getAbstract(String message) {
        // Throws NullPointerException when message is null.
        String abstractText = message.trim();

        for (Map.Entry<Pattern, String> pattern : ABBREVIATION_PATTERNS.entrySet()) {
            abstractText = pattern.getKey().matcher(abstractText).replaceAll(pattern.getValue());
        }

        return abstractText;
    }
}
