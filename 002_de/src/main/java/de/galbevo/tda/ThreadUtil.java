/*
 * Static helpers that read a thread's name from its header line and work out its state from
 * several dump formats. The state sources are tried in a fixed order, with RUNNABLE as the
 * fallback.
 */
package de.galbevo.tda;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadUtil {

	private static final Pattern THREAD_STATE_PATTERN = Pattern.compile(".*java.lang.Thread.State: (\\w+).*");
	private static final Pattern THREAD_STATE_PATTERN_INTELLIJ = Pattern.compile(".*, status: '(\\w+)'.*");
	private static final Pattern THREAD_STATE_PATTERN_JSTACK_15 = Pattern.compile(".*\\(state = (\\w+)\\).*");
	/**
	 * Translates the quoted status words captured from one alternate header format into states;
	 * any other word maps to null.
	 */
	private static final Map<String, Thread.State> MAPPING_INTELLIJ = new HashMap<String, Thread.State>();

	static {
		MAPPING_INTELLIJ.put("RUNNING", Thread.State.RUNNABLE);
		MAPPING_INTELLIJ.put("MONITOR", Thread.State.BLOCKED);
		MAPPING_INTELLIJ.put("WAIT", Thread.State.WAITING);
		MAPPING_INTELLIJ.put("SLEEPING", Thread.State.TIMED_WAITING);

	}

	private ThreadUtil() {
	}

	static public String extractThreadName(String thread) {
		// A quoted header yields the text between the first pair of quotes, e.g. "main" prio=5
		// gives main; otherwise the name is the text before any @, or the whole header.
		if (thread.contains("\"")) {
			String[] threadArray = thread.split("\"");
			return threadArray[1];
		}
		int atIndex = thread.indexOf("@");
		if (atIndex != -1) {
			return thread.substring(0, atIndex);
		}
		return thread;
	}

	static public Thread.State extractState(Thread thread) {

		Thread.State state = null;
		Iterator<String> iterator = thread.getStackTrace().iterator();
		// Only the first trace line is checked for a java.lang.Thread.State entry, and the word it
		// holds must be an exact constant name.
		if (iterator.hasNext()) {
			Matcher matcher = THREAD_STATE_PATTERN.matcher(iterator.next());
			if (matcher.matches()) {
				state = Thread.State.forName(matcher.group(1));
			}
		}

		if (state == null) {
			// The loop has no break, so when several patterns match the header, the last matching
			// constant in declaration order wins.
			for (Thread.State aState : Thread.State.values()) {
				if (aState.matches(thread.getThread())) {
					state = aState;
				}
			}
		}
		if (state == null) {
			Matcher matcher = THREAD_STATE_PATTERN_JSTACK_15.matcher(thread.getThread());
			if (matcher.matches()) {
				state = Thread.State.forName(matcher.group(1));
			}
		}
		if (state == null) {
			Matcher matcher = THREAD_STATE_PATTERN_INTELLIJ.matcher(thread.getThread());
			if (matcher.matches()) {
				state = MAPPING_INTELLIJ.get(matcher.group(1));
			}
		}

		return state != null ? state : Thread.State.RUNNABLE;
	}
}
