/*
 * Contract for one parsed thread: its header line, name and stack trace, the lock addresses it
 * holds or waits on, its deadlock flag and its state.
 */
package de.galbevo.tda;

import java.util.List;
import java.util.regex.Pattern;

public interface Thread extends DumpElement {
    String getThread();

    String getName();

    StackTrace getStackTrace();

    List<String> getLocked();

    boolean isLocked();

    List<String> getWaiting();

    boolean isWaiting();

    boolean inDeadlock();

    State getState();

    /**
     * Each state carries a regex that is tested against a thread's header line, and only a match
     * of the whole string selects that state.
     */
    enum State {
        RUNNABLE(Pattern.compile(".*(runnable).*")),
        BLOCKED(Pattern.compile(".*(waiting for monitor entry).*")),
        WAITING(Pattern.compile(".*(waiting on condition|Object\\.wait\\(\\)|Thread\\.join\\(\\)|LockSupport\\.park\\(\\)).*")),
        TIMED_WAITING(Pattern.compile(
                ".*(Object\\.wait\\(\\w+\\)|Thread\\.join\\(\\w+\\)|Thread\\.sleep\\(\\w+\\)|LockSupport\\.parkNanos\\(\\w*\\)|LockSupport\\.parkUntil\\(\\w*\\)).*"));

        private Pattern _pattern;

        State(Pattern pattern) {
            _pattern = pattern;
        }

        public boolean matches(String string) {
            return _pattern.matcher(string).matches();
        }

        /**
         * Exact, case-sensitive match on the constant name, returning null when none matches; e.g.
         * "BLOCKED" gives BLOCKED but "blocked" gives null.
         */
        public static State forName(String name) {
            for (State state : values()) {
                if (name.equals(state.name())) {
                    return state;
                }
            }
            return null;
        }
    }
}
