/*
 * Ordered list of trace lines built through the two of factories, which drop blank lines and strip
 * a leading [java] prefix. toString rejoins the kept lines with newlines and adds no trailing
 * newline.
 */
package de.galbevo.tda;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StackTrace implements Iterable<String> {

	/**
	 * Matches only lines that begin with [java] and captures the rest; e.g. "[java] at x.y()"
	 * keeps " at x.y()" with its leading space.
	 */
	private static final Pattern JAVA = Pattern.compile("(?:\\[java\\])(.*)");

	private final LinkedList<String> _traceLines;

	private StackTrace() {
		_traceLines = new LinkedList<String>();
	}

	public static StackTrace of(String stackTrace) {
		StackTrace trace = new StackTrace();
		// A null string yields an empty trace.
		if (stackTrace != null) {
			for (String traceLine : stackTrace.split("\n")) {
				// Lines that are empty after trimming are skipped, but the lines that are kept are
				// stored untrimmed.
				if (!"".equals(traceLine.trim())) {
					trace.add(traceLine);
				}
			}
		}
		return trace;
	}

	public static StackTrace of(List<String> stackTrace) {
		StackTrace trace = new StackTrace();
		for (String traceLine : stackTrace) {
			if ("".equals(traceLine.trim())) {
				continue;
			}
			trace.add(traceLine);
		}
		return trace;
	}

	private void add(String traceLine) {
		Matcher matcher = JAVA.matcher(traceLine);
		if (matcher.matches()) {
			_traceLines.add(matcher.group(1));
		} else {
			_traceLines.add(traceLine);
		}

	}

	public String get(int lineIndex) {
		return _traceLines.get(lineIndex);
	}

	public int size() {
		return _traceLines.size();
	}

	public boolean isEmpty() {
		return _traceLines.isEmpty();
	}

	public List<String> toList() {
		// Returns the backing list itself, so callers see the stored lines and can change them.
		return _traceLines;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		Iterator<String> i = iterator();
		while (i.hasNext()) {
			buffer.append(i.next());
			if (i.hasNext()) {
				buffer.append("\n");
			}
		}
		return buffer.toString();
	}

	@Override
	public Iterator<String> iterator() {
		return _traceLines.iterator();
	}
}
