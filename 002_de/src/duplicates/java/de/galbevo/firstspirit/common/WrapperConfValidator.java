/*
 * Checks the text of a wrapper configuration file line by line and either returns true or throws
 * WrapperConfNotValidException describing the first problem found. Every line that is not a
 * comment or blank must be a key=value pair whose key appears only once and fully matches one of
 * the regular expressions in VALID_EXPRESSIONS. During the same pass it records the
 * wrapper.ignore_sequence_gaps setting and collects the numbered wrapper.java.additional.N keys.
 * After the pass, unless gaps are ignored, it checks that those indices form an unbroken run
 * starting at the lowest one. All working state lives in locals of validate; the only shared data
 * is the static pattern list, which this code only reads.
 */
package de.galbevo.firstspirit.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has only static members, so it is used without creating an instance, and nothing carries over
 * from one validate call to the next.
 */
public class WrapperConfValidator {

    /**
     * Each entry is a regular expression that the whole key must match, because String.matches
     * anchors at both ends. \w+ stands for one name segment without dots and \d+ for a numeric
     * index, so set.default.X fails the first entry but matches the second. The three maillog
     * format, lines and loglevel entries accept only the literal event name default. Accepting a
     * new property means adding its pattern here.
     */
    private final static List<String> VALID_EXPRESSIONS = new ArrayList<String>(Arrays.asList(
        "set\\.\\w+",
        "set\\.default\\.\\w+",
        "wrapper\\.adviser",
        "wrapper\\.anchor\\.poll_interval",
        "wrapper\\.anchorfile",
        "wrapper\\.anchorfile\\.poll_interval",
        "wrapper\\.anchorfile\\.umask",
        "wrapper\\.app\\.parameter\\.\\d+",
        "wrapper\\.app\\.parameter_file",
        "wrapper\\.app\\.parameter_file\\.required",
        "wrapper\\.app\\.parameter_file\\.stripquotes",
        "wrapper\\.backend\\.type",
        "wrapper\\.check\\.deadlock",
        "wrapper\\.check\\.deadlock\\.action",
        "wrapper\\.check\\.deadlock\\.interval",
        "wrapper\\.check\\.deadlock\\.output",
        "wrapper\\.child\\.status\\.loglevel",
        "wrapper\\.command\\.poll_interval",
        "wrapper\\.commandfile",
        "wrapper\\.commandfile\\.enable_tests",
        "wrapper\\.commandfile\\.poll_interval",
        "wrapper\\.console\\.direct",
        "wrapper\\.console\\.error_to_stderr",
        "wrapper\\.console\\.fatal_to_stderr",
        "wrapper\\.console\\.flush",
        "wrapper\\.console\\.format",
        "wrapper\\.console\\.loglevel",
        "wrapper\\.console\\.title",
        "wrapper\\.console\\.title\\.\\w+",
        "wrapper\\.console\\.warn_to_stderr",
        "wrapper\\.cpu\\.timeout",
        "wrapper\\.cpu_affinity\\.\\d+",
        "wrapper\\.cpu_affinity\\.default",
        "wrapper\\.cpu_affinity\\.set",
        "wrapper\\.cpu_affinity\\.strict",
        "wrapper\\.daemonize",
        "wrapper\\.debug",
        "wrapper\\.description",
        "wrapper\\.disable_console_input",
        "wrapper\\.disable_forced_shutdown",
        "wrapper\\.disable_restarts",
        "wrapper\\.disable_restarts\\.automatic",
        "wrapper\\.disable_shutdown_hook",
        "wrapper\\.disable_tests",
        "wrapper\\.displayname",
        "wrapper\\.environment\\.dump",
        "wrapper\\.environment\\.dump\\.loglevel",
        "wrapper\\.event\\.\\w+\\.command\\.argv\\.\\d+",
        "wrapper\\.event\\.\\w+\\.command\\.block",
        "wrapper\\.event\\.\\w+\\.command\\.block\\.action",
        "wrapper\\.event\\.\\w+\\.command\\.block\\.timeout",
        "wrapper\\.event\\.\\w+\\.command\\.loglevel",
        "wrapper\\.event\\.\\w+\\.command\\.on_exit\\.\\d+",
        "wrapper\\.event\\.\\w+\\.command\\.on_exit\\.default",
        "wrapper\\.event\\.\\w+\\.email",
        "wrapper\\.event\\.\\w+\\.email\\.attach_log",
        "wrapper\\.event\\.\\w+\\.email\\.body",
        "wrapper\\.event\\.\\w+\\.email\\.client\\.host",
        "wrapper\\.event\\.\\w+\\.email\\.debug",
        "wrapper\\.event\\.\\w+\\.email\\.maillog",
        "wrapper\\.event\\.default\\.email\\.maillog\\.format",
        "wrapper\\.event\\.default\\.email\\.maillog\\.lines",
        "wrapper\\.event\\.default\\.email\\.maillog\\.loglevel",
        "wrapper\\.event\\.\\w+\\.email\\.receive\\.timeout",
        "wrapper\\.event\\.\\w+\\.email\\.recipient",
        "wrapper\\.event\\.\\w+\\.email\\.sender",
        "wrapper\\.event\\.\\w+\\.email\\.send\\.timeout",
        "wrapper\\.event\\.\\w+\\.email\\.smtp\\.auth\\.password",
        "wrapper\\.event\\.\\w+\\.email\\.smtp\\.auth\\.type",
        "wrapper\\.event\\.\\w+\\.email\\.smtp\\.auth\\.userid",
        "wrapper\\.event\\.\\w+\\.email\\.smtp\\.host",
        "wrapper\\.event\\.\\w+\\.email\\.smtp\\.port",
        "wrapper\\.event\\.\\w+\\.email\\.subject",
        "wrapper\\.event\\.\\w+\\.loglevel",
        "wrapper\\.event\\.\\w+\\.message",
        "wrapper\\.event\\.\\w+\\.set_environment",
        "wrapper\\.exit_code\\.error",
        "wrapper\\.filter\\.action\\.\\d+",
        "wrapper\\.filter\\.allow_wildcards\\.\\d+",
        "wrapper\\.filter\\.message\\.\\d+",
        "wrapper\\.filter\\.trigger\\.\\d+",
        "wrapper\\.ignore_sequence_gaps",
        "wrapper\\.ignore_signals",
        "wrapper\\.ignore_user_logoffs",
        "wrapper\\.java\\.additional\\.\\d+",
        "wrapper\\.java\\.additional\\.\\d+\\.java_version\\.max",
        "wrapper\\.java\\.additional\\.\\d+\\.java_version\\.min",
        "wrapper\\.java\\.additional\\.\\d+\\.stripquotes",
        "wrapper\\.java\\.additional\\.auto_bits",
        "wrapper\\.java\\.additional\\.auto_bits\\.\\w+",
        "wrapper\\.java\\.additional\\.default\\.stripquotes",
        "wrapper\\.java\\.additional_file",
        "wrapper\\.java\\.additional_file\\.required",
        "wrapper\\.java\\.additional_file\\.stripquotes",
        "wrapper\\.java\\.classpath\\.\\d+",
        "wrapper\\.java\\.classpath\\.missing\\.loglevel",
        "wrapper\\.java\\.classpath\\.use_environment",
        "wrapper\\.java\\.command",
        "wrapper\\.java\\.command\\.loglevel",
        "wrapper\\.java\\.command\\.resolve",
        "wrapper\\.java\\.cpu_affinity\\.\\d+",
        "wrapper\\.java\\.cpu_affinity\\.default",
        "wrapper\\.java\\.cpu_affinity\\.set",
        "wrapper\\.java\\.cpu_affinity\\.strict",
        "wrapper\\.java\\.detect_debug_jvm",
        "wrapper\\.java\\.errfile",
        "wrapper\\.java\\.idfile",
        "wrapper\\.java\\.idfile\\.umask",
        "wrapper\\.java\\.initmemory",
        "wrapper\\.java\\.initmemory\\.percent",
        "wrapper\\.java\\.library\\.path\\.\\d+",
        "wrapper\\.java\\.library\\.path\\.append_system_path",
        "wrapper\\.java\\.mainclass",
        "wrapper\\.java\\.maxmemory",
        "wrapper\\.java\\.maxmemory\\.percent",
        "wrapper\\.java\\.outfile",
        "wrapper\\.java\\.pidfile",
        "wrapper\\.java\\.pidfile\\.umask",
        "wrapper\\.java\\.statusfile",
        "wrapper\\.java\\.statusfile\\.umask",
        "wrapper\\.java\\.tmpdir\\.required",
        "wrapper\\.java\\.tmpdir\\.warn_silently",
        "wrapper\\.java\\.umask",
        "wrapper\\.java\\.version\\.max",
        "wrapper\\.java\\.version\\.min",
        "wrapper\\.java\\.version\\.output",
        "wrapper\\.java\\.version\\.timeout",
        "wrapper\\.javaio\\.buffer_size",
        "wrapper\\.javaio\\.use_thread",
        "wrapper\\.jvm\\.encoding",
        "wrapper\\.jvm\\.port",
        "wrapper\\.jvm\\.port\\.max",
        "wrapper\\.jvm\\.port\\.min",
        "wrapper\\.jvm_cleanup\\.timeout",
        "wrapper\\.jvm_detach_started",
        "wrapper\\.jvm_exit\\.timeout",
        "wrapper\\.jvm_kill\\.delay",
        "wrapper\\.lang",
        "wrapper\\.lang\\.domain",
        "wrapper\\.lang\\.encoding",
        "wrapper\\.lang\\.folder",
        "wrapper\\.lang\\.\\w+\\.encoding",
        "wrapper\\.license\\.debug",
        "wrapper\\.license\\.dev_application",
        "wrapper\\.license\\.features",
        "wrapper\\.license\\.host_id",
        "wrapper\\.license\\.id",
        "wrapper\\.license\\.key\\.\\d+",
        "wrapper\\.license\\.lease_term\\.begin_date",
        "wrapper\\.license\\.lease_term\\.end_date",
        "wrapper\\.license\\.licensee",
        "wrapper\\.license\\.type",
        "wrapper\\.license\\.upgrade_term\\.begin_date",
        "wrapper\\.license\\.upgrade_term\\.end_date",
        "wrapper\\.listener\\.force_stop",
        "wrapper\\.lockfile",
        "wrapper\\.lockfile\\.umask",
        "wrapper\\.log\\.lf_delay\\.threshold",
        "wrapper\\.log\\.warning\\.threshold",
        "wrapper\\.logdialog\\.enable",
        "wrapper\\.logdialog\\.format",
        "wrapper\\.logdialog\\.lines",
        "wrapper\\.logdialog\\.loglevel",
        "wrapper\\.logfile",
        "wrapper\\.logfile\\.close\\.timeout",
        "wrapper\\.logfile\\.flush\\.timeout",
        "wrapper\\.logfile\\.format",
        "wrapper\\.logfile\\.inactivity\\.timeout",
        "wrapper\\.logfile\\.loglevel",
        "wrapper\\.logfile\\.maxfiles",
        "wrapper\\.logfile\\.maxsize",
        "wrapper\\.logfile\\.purge\\.pattern",
        "wrapper\\.logfile\\.purge\\.sort",
        "wrapper\\.logfile\\.rollmode",
        "wrapper\\.logfile\\.umask",
        "wrapper\\.max_failed_invocations",
        "wrapper\\.monitor_thread_count",
        "wrapper\\.max_hostid_timeout",
        "wrapper\\.name",
        "wrapper\\.native_library",
        "wrapper\\.ntservice\\.account",
        "wrapper\\.ntservice\\.account\\.prompt",
        "wrapper\\.ntservice\\.console",
        "wrapper\\.ntservice\\.dependency\\.\\d+",
        "wrapper\\.ntservice\\.description",
        "wrapper\\.ntservice\\.displayname",
        "wrapper\\.ntservice\\.generate_console",
        "wrapper\\.ntservice\\.hide_console",
        "wrapper\\.ntservice\\.interactive",
        "wrapper\\.ntservice\\.load_order_group",
        "wrapper\\.ntservice\\.name",
        "wrapper\\.ntservice\\.password",
        "wrapper\\.ntservice\\.password\\.prompt",
        "wrapper\\.ntservice\\.password\\.prompt\\.mask",
        "wrapper\\.ntservice\\.pausable",
        "wrapper\\.ntservice\\.pausable\\.stop_jvm",
        "wrapper\\.ntservice\\.preshutdown",
        "wrapper\\.ntservice\\.preshutdown\\.timeout",
        "wrapper\\.ntservice\\.process_priority",
        "wrapper\\.ntservice\\.recovery\\.\\d+\\.delay",
        "wrapper\\.ntservice\\.recovery\\.\\d+\\.failure",
        "wrapper\\.ntservice\\.recovery\\.command",
        "wrapper\\.ntservice\\.recovery\\.reboot_msg",
        "wrapper\\.ntservice\\.recovery\\.reset",
        "wrapper\\.ntservice\\.starttype",
        "wrapper\\.on_exit\\.\\d+",
        "wrapper\\.on_exit\\.default",
        "wrapper\\.pausable",
        "wrapper\\.pausable\\.stop_jvm",
        "wrapper\\.pause_on_startup",
        "wrapper\\.pidfile",
        "wrapper\\.pidfile\\.strict",
        "wrapper\\.pidfile\\.umask",
        "wrapper\\.ping\\.alert\\.loglevel",
        "wrapper\\.ping\\.alert\\.threshold",
        "wrapper\\.ping\\.interval",
        "wrapper\\.ping\\.interval\\.logged",
        "wrapper\\.ping\\.timeout",
        "wrapper\\.ping\\.timeout\\.action",
        "wrapper\\.port",
        "wrapper\\.port\\.address",
        "wrapper\\.port\\.max",
        "wrapper\\.port\\.min",
        "wrapper\\.properties\\.dump\\.format",
        "wrapper\\.properties\\.dump\\.loglevel",
        "wrapper\\.property_warning\\.loglevel",
        "wrapper\\.registry\\.java_home",
        "wrapper\\.registry\\.java_version",
        "wrapper\\.request_thread_dump_on_failed_jvm_exit",
        "wrapper\\.request_thread_dump_on_failed_jvm_exit\\.delay",
        "wrapper\\.restart\\.delay",
        "wrapper\\.restart\\.reload_configuration",
        "wrapper\\.share\\.\\d+\\.account",
        "wrapper\\.share\\.\\d+\\.location",
        "wrapper\\.share\\.\\d+\\.password",
        "wrapper\\.share\\.\\d+\\.shutdown\\.unmap",
        "wrapper\\.share\\.\\d+\\.shutdown\\.unmap\\.force",
        "wrapper\\.share\\.\\d+\\.startup\\.failure",
        "wrapper\\.share\\.\\d+\\.startup\\.max_retries",
        "wrapper\\.share\\.\\d+\\.startup\\.premapped",
        "wrapper\\.share\\.\\d+\\.startup\\.retry_interval",
        "wrapper\\.share\\.\\d+\\.target",
        "wrapper\\.share\\.\\d+\\.type",
        "wrapper\\.shutdown\\.timeout",
        "wrapper\\.signal\\.mode\\.hup",
        "wrapper\\.signal\\.mode\\.usr1",
        "wrapper\\.signal\\.mode\\.usr2",
        "wrapper\\.single_invocation",
        "wrapper\\.single_invocation\\.notify",
        "wrapper\\.single_invocation\\.notify\\.focus_window",
        "wrapper\\.single_invocation\\.notify\\.show_splashscreen",
        "wrapper\\.single_invocation\\.notify\\.timeout",
        "wrapper\\.single_invocation\\.timeout",
        "wrapper\\.splashscreen\\.mode",
        "wrapper\\.startup\\.delay",
        "wrapper\\.startup\\.delay\\.console",
        "wrapper\\.startup\\.delay\\.service",
        "wrapper\\.startup\\.timeout",
        "wrapper\\.startup_thread\\.timeout",
        "wrapper\\.statusfile",
        "wrapper\\.statusfile\\.umask",
        "wrapper\\.successful_invocation_time",
        "wrapper\\.syslog\\.facility",
        "wrapper\\.syslog\\.ident",
        "wrapper\\.syslog\\.ident\\.enable",
        "wrapper\\.syslog\\.local\\.host",
        "wrapper\\.syslog\\.loglevel",
        "wrapper\\.syslog\\.remote\\.host",
        "wrapper\\.syslog\\.remote\\.port",
        "wrapper\\.syslog\\.split_messages",
        "wrapper\\.test\\.no_jvm",
        "wrapper\\.thread_count_delay",
        "wrapper\\.thread_dump_control_code",
        "wrapper\\.timer\\.\\d+\\.action",
        "wrapper\\.timer\\.\\d+\\.interval",
        "wrapper\\.timer\\.max_catchup",
        "wrapper\\.timer_fast_threshold",
        "wrapper\\.timer_slow_threshold",
        "wrapper\\.timezone",
        "wrapper\\.timezone\\.debug_timestamps",
        "wrapper\\.timezone\\.folder",
        "wrapper\\.timezone\\.use_summer_time",
        "wrapper\\.ulimit\\.\\w+\\.hard",
        "wrapper\\.ulimit\\.\\w+\\.soft",
        "wrapper\\.ulimit\\.\\w+\\.strict",
        "wrapper\\.ulimit\\.loglevel",
        "wrapper\\.umask",
        "wrapper\\.use_javaio_thread",
        "wrapper\\.use_system_time",
        "wrapper\\.wait_for_hostid",
        "wrapper\\.working\\.dir"
    ));

    /**
     * validates a given wrapper.conf ( java wrapper).
     * @param confContent content of a wrapper.conf file as string
     * @return true if valid
     * @throws WrapperConfNotValidException wrapper.conf is not valid
     */
    public static boolean validate(String confContent) throws WrapperConfNotValidException {

        // A null argument fails here with a NullPointerException. Splitting on \n alone leaves the
        // \r of CRLF files at the line ends, and the loop strips it. An empty string yields one
        // empty line, which passes as blank, so validate returns true.
        final String[] lines = confContent.split("\n");
        // Holds every key seen so far. contains is a linear scan, so the duplicate check grows
        // quadratically with the number of keys. The comparison is exact and case-sensitive.
        final List<String> keys = new ArrayList<String>();
        // Holds the exact key strings of the form wrapper.java.additional.N, which are searched as
        // strings after the loop. An index written as 01 is therefore stored as typed.
        final List<String> tmpAdditional = new ArrayList<String>();
        // Stays false unless a wrapper.ignore_sequence_gaps line has the value true. It is read
        // only after the loop, so that line may come before or after the numbered keys.
        boolean ignoreSequenceGaps = false;
        // One-based count of every physical line, including comments and blanks, so error messages
        // point at the real line in the file.
        int lineNumber = 0;
        // lowest index found among the wrapper.java.additional.N keys
        int additionalStartIndex = Integer.MAX_VALUE;

        for (String one : lines) {
            // Removes carriage returns anywhere in the line, not only at its end, and also NUL
            // characters. This happens before any matching, so CRLF files or stray NULs do not
            // make a valid line fail the key pattern.
            one = one.replaceAll("\r", "").replaceAll("\0", "");
            lineNumber++;

            // A key line must start in the first column with letters, digits, underscores or dots
            // followed directly by =. Leading whitespace or a space before = sends the line to the
            // illegal-line branch. The value after = is never checked against anything.
            if (one.matches("^[A-Za-z0-9_\\.]+=.*$")) {
                // Splitting on every = turns a value like a=b into three parts, but only pair[0]
                // and pair[1] are used. A line key= yields a single element because split drops
                // trailing empty strings, which is why the value check below tests the length
                // first.
                final String[] pair = one.split("=");

                // A key repeated anywhere in the file is rejected at its second occurrence, and
                // the message carries that second line's number.
                if (keys.contains(pair[0])) {
                    throw new WrapperConfNotValidException("duplicate entry '" + pair[0]
                        + "' in line " + lineNumber);
                }

                keys.add(pair[0]);

                if ("wrapper.ignore_sequence_gaps".equals(pair[0])) {
                    // Boolean.parseBoolean accepts only true, in any letter case. A value such as
                    // yes, or true followed by a space, leaves gap checking on. An empty value
                    // gives a one-element pair and counts as false.
                    ignoreSequenceGaps = pair.length > 1 && Boolean.parseBoolean(pair[1]);
                }

                // Only the bare numbered form matches, since matches needs the whole key. Sub-keys
                // such as wrapper.java.additional.3.stripquotes are not counted in the sequence.
                if (pair[0].matches("wrapper\\.java\\.additional\\.\\d+")) {
                    final int i = pair[0].lastIndexOf('.');
                    // The digits after the last dot give the index, which is tracked as a running
                    // minimum; for keys 3, 5 and 4 it ends at 3. Digits too large for an int make
                    // parseInt throw NumberFormatException, which this method does not catch.
                    additionalStartIndex = Math.min(additionalStartIndex, Integer.parseInt(pair[0].substring(i + 1)));
                    tmpAdditional.add(pair[0]);
                }

                boolean valid = false;

                // Searches the patterns in order and stops at the first full match. Every
                // String.matches call compiles its regex again, so the work grows with the number
                // of keys times the number of patterns.
                for (String pattern : VALID_EXPRESSIONS) {
                    if (pair[0].matches(pattern)) {
                        valid = true;
                        break;
                    }
                }

                // A key with legal characters that matches no pattern, such as a misspelt property
                // name, stops validation at that line.
                if (!valid) {
                    throw new WrapperConfNotValidException("unexpected configuration property key '"
                        + pair[0] + "' in line " + lineNumber);
                }
            } else if (!one.startsWith("#") && !one.matches("^\\s*$")) {
                // A line that is not key=value is allowed only if it begins with # in the very
                // first column or contains nothing but whitespace. An indented comment is
                // therefore reported as an illegal line.
                throw new WrapperConfNotValidException("illegal configuration property '"
                    + one + "' in line " + lineNumber);
            }

        }
        // The sequence check runs once, after all lines have been read, and is skipped entirely
        // when gaps are ignored.
        if (!ignoreSequenceGaps) {
            for (int i = 0; i < tmpAdditional.size(); i++) {
                // The expected indices start at the lowest index found and cover as many values as
                // there are numbered keys. Keys 1, 2 and 4 give start 1 and size 3, so indices 1,
                // 2 and 3 are checked and 3 is reported missing. Keys 5 and 6 give start 5 and
                // size 2, so 5 and 6 are checked and both are found. With no numbered keys the
                // loop never runs, so Integer.MAX_VALUE is never added to.
                int counter = i  + additionalStartIndex;
                // The key is rebuilt from the decimal counter, so it must equal the stored text
                // exactly. For keys 01 and 2, start is 1 and size is 2, and
                // wrapper.java.additional.1 is reported missing even though 01 parsed to 1.
                if (!tmpAdditional.contains("wrapper.java.additional." + counter)) {
                    throw new WrapperConfNotValidException("missing property 'wrapper.java.additional."
                        + counter + '\'');
                }
            }
        }

        // Reached only when every line and the sequence check have passed. The method never
        // returns false, so callers learn of failure only through the exception.
        return true;
    }

    /**
     * Checked exception whose message names the offending key, line or missing index. The
     * constructor is package-private, so code outside this package can catch the exception but
     * cannot create it.
     */
    public static class WrapperConfNotValidException extends Exception {
        /**
         * Fixed serialization version, so serialized instances stay compatible as long as the
         * class's fields do not change.
         */
        private static final long serialVersionUID = 0L;

        WrapperConfNotValidException(String message) {
            super(message);
        }
    }
}
