/*
 * Splits a text stream into thread dumps and fills each dump from the parser that the registry
 * picks for its text. The stream pass starts a new dump at each "Full thread dump" line, but only
 * when the text gathered so far has a parser. The list pass then parses every dump, drops any dump
 * that yields no threads and carries that dump's raw text into the next one.
 */
package de.galbevo.tda;

import de.galbevo.tda.parser.ThreadDumpParserRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThreadDumpParser {

	private static final String REGEX_THREAD_DUMP = "Full thread dump.*";

	private ThreadDumpParser() {
	}

	public static List<ThreadDump> parse(InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			List<ThreadDump> dumps = new ArrayList<ThreadDump>();
			ThreadDumpImpl dump = new ThreadDumpImpl();
			dumps.add(dump);

			StringBuffer buffer = new StringBuffer();

			String line;
			while ((line = reader.readLine()) != null) {
				// Text for which the registry has no parser stays in the buffer, so it joins the
				// next section instead of becoming its own dump.
				if (isNewThreadDump(line) && buffer.length() > 0) {
					String raw = buffer.toString();
					de.galbevo.tda.parser.ThreadDumpParser parser = ThreadDumpParserRegistry.getParser(raw);
					if (parser != null) {
						dump.setRaw(raw);
						dump = new ThreadDumpImpl();
						dumps.add(dump);
						buffer = new StringBuffer();
					}
				}
				buffer.append(line);
				buffer.append("\n");
			}
			// The final section becomes the last dump's raw text only when a parser exists for it;
			// otherwise that dump keeps a null raw value.
			if (dump.getRaw() == null && buffer.length() > 0) {
				String raw = buffer.toString();
				de.galbevo.tda.parser.ThreadDumpParser parser = ThreadDumpParserRegistry.getParser(raw);
				if (parser != null) {
					dump.setRaw(raw);
				}
			}
			parse(dumps);
			return dumps;

		}
		finally {
			reader.close();
		}
	}

	public static void parse(List<ThreadDump> dumps) throws IOException {

		Iterator<ThreadDump> iterator = dumps.iterator();
		String lastUnusedRaw = null;
		while (iterator.hasNext()) {
			// Every entry must be a ThreadDumpImpl, or this cast fails.
			ThreadDumpImpl dump = (ThreadDumpImpl) iterator.next();

			dump.getThreads().clear();
			if (lastUnusedRaw != null) {
				// Text from a dropped dump goes in front of this dump's text; e.g. dropped "A" and
				// raw "B" become "A\nB".
				dump.setRaw(dump.getRaw() != null ? lastUnusedRaw + "\n" + dump.getRaw() : lastUnusedRaw);
				lastUnusedRaw = null;
			}
			String raw = dump.getRaw();
			if (raw != null) {
				de.galbevo.tda.parser.ThreadDumpParser parser = ThreadDumpParserRegistry.getParser(raw);

				if (parser != null) {
					dump.setHeadline(parser.getHeadline());
					dump.setThreads(parser.getThreads());
					dump.setDeadlocks(parser.getDeadlocks());
					dump.setHeapInformation(parser.getHeapInformation());
				}
			}
			if (dump.getThreads().isEmpty()) {
				lastUnusedRaw = dump.getRaw();
				iterator.remove();
			}
		}
	}

	private static boolean isNewThreadDump(String line) {
		return line.matches(REGEX_THREAD_DUMP);
	}
}
