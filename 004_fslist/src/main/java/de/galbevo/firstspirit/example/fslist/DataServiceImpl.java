package de.galbevo.firstspirit.example.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.Service;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Implementation of {@link de.galbevo.firstspirit.example.fslist.DataService}.
 *
 */
public class DataServiceImpl implements DataService, Service<DataService> {

	/**
	 * Upper bound on the number of ids a single call of find returns.
	 */
	private static final int MAX_RESULT_SIZE = 500;

	private static final String FORM_FILENAME = "form.xml";
	private static final String DATA_FILENAME = "data.txt";
	private static final String COLUMN_NAMES_FILENAME = "columns.txt";

	public Map<Long, List<String>> _store;

	public List<String> _columns;

	public String _guiXml;

	private ServerEnvironment _environment;
	private boolean _running;

	@Override
	public void init(final ServiceDescriptor descriptor, final ServerEnvironment environment) {
		_environment = environment;
	}

	/**
	 * Deletes the copied config files so the next start copies the bundled defaults again.
	 */
	public void installed() {
		cleanConfDir();
	}

	public void uninstalling() {
		// nop
	}

	public void updated(final String oldVersionString) {
		// clean environment to apply new default form and columns files
		cleanConfDir();
	}

	/*
	 * Deletes all plain files in the configuration directory; directories are kept.
	 */
	private void cleanConfDir() {
		try {
			final FileHandle confDir = _environment.getConfDir().obtain("");
			for (final FileHandle file : confDir.listFiles()) {
				if (file.isFile()) {
					Logging.logInfo("deleting file " + file.getPath(), DataServiceImpl.class);
					file.delete();
				}
			}
		} catch (final IOException e) {
			Logging.logError(e.toString(), e, DataServiceImpl.class);
		}
	}

	@Override
	public void start() {
		// load gui and init data store
		try {
			// Columns must be loaded first, because the record split below depends on their count.
			initColumnNames();

			_guiXml = contentToString(getFileHandle(FORM_FILENAME));

			_store = new HashMap<Long, List<String>>();
			final FileHandle dataFile = getFileHandle(DATA_FILENAME);
			final InputStream dataStream = dataFile.load();
			try {
				final LineNumberReader lnr = new LineNumberReader(new InputStreamReader(dataStream, "UTF-8"));
				List<String> entry = Collections.emptyList();
				String line;
				while ((line = lnr.readLine()) != null) {
					// Each record spans one line per column, and line numbers start at 1. With 3
					// columns, lines 1 and 4 each begin a new record.
					final int propertyIndex = (lnr.getLineNumber() - 1) % _columns.size();
					if (propertyIndex == 0) {
						// Stores the previous record. The empty list held before the first line is
						// skipped by addEntry.
						addEntry(entry);
						entry = new ArrayList<String>();
					}
					// A line reading literally "null" is stored as a null value.
					entry.add("null".equals(line) ? null : line);
				}
				// Stores the last record, even if it has fewer lines than there are columns.
				addEntry(entry);
			} finally {
				dataStream.close();
			}
		} catch (final IOException e) {
			// A failed load aborts start, so _running stays false.
			throw new IllegalStateException(e);
		}

		_running = true;
	}

	@Override
	public void stop() {
		_running = false;
	}

	@Override
	public boolean isRunning() {
		return _running;
	}

	@Override
	public Class<DataService> getServiceInterface() {
		return DataService.class;
	}

	@Override
	public Class<? extends ServiceProxy<DataService>> getProxyClass() {
		return null;
	}

	@Override
	public List<String> getColumns() {
		return _columns;
	}

	@Override
	public List<Long> find(String query) {
		if (query == null || query.length() == 0) {
			// empty query: return all ids up to limit
			if (_store.size() <= MAX_RESULT_SIZE) {
				return new ArrayList<Long>(_store.keySet());
			} else {
				// Takes the first ids in HashMap iteration order, which is unspecified.
				final ArrayList<Long> result = new ArrayList<Long>(MAX_RESULT_SIZE);
				for (final Long id : _store.keySet()) {
					result.add(id);
					if (result.size() == MAX_RESULT_SIZE) {
						break;
					}
				}
				return result;
			}
		} else {
			// The query is quoted and wrapped in ".*", so this is a literal substring test on each
			// value.
			query = ".*" + Pattern.quote(query) + ".*";
			final Pattern pattern = Pattern.compile(query);
			final List<Long> result = new ArrayList<Long>();
			// find all ids matching query up to limit
			for (final Map.Entry<Long, List<String>> entry : _store.entrySet()) {
				final Long id = entry.getKey();
				for (final String value : entry.getValue()) {
					// Null values never match. An id is added at most once, on its first matching
					// value.
					if (value != null && pattern.matcher(value).matches()) {
						result.add(id);
						if (result.size() == MAX_RESULT_SIZE) {
							return result;
						} else {
							break;
						}
					}
				}
			}
			return result;
		}
	}

	@Override
	public List<List<String>> get(final List<Long> ids) {
		final List<List<String>> result = new ArrayList<List<String>>(ids.size());
		for (final Long id : ids) {
			// An unknown id yields a null element, which keeps positions aligned with ids.
			result.add(get(id));
		}
		return result;
	}

	@Override
	public List<String> get(final Long id) {
		return _store.get(id);
	}

	@Override
	public String getGuiXml() {
		return _guiXml;
	}

	private void initColumnNames() throws IOException {
		final String columnConfig = contentToString(getFileHandle(COLUMN_NAMES_FILENAME));
		// Column names come from one comma-separated list, and whitespace around each name is
		// trimmed.
		final String[] columns = columnConfig.split(",");
		for (int i = 0; i < columns.length; i++) {
			columns[i] = columns[i].trim();
		}
		_columns = Arrays.asList(columns);
	}

	private FileHandle getFileHandle(final String name) throws IOException {
		// If the file is missing from the config directory, it is created from the bundled
		// resource of the same name.
		final FileHandle dataFile = _environment.getConfDir().obtain(name);

		if (!dataFile.exists()) {
			dataFile.save(getClass().getResourceAsStream(name));
			Logging.logInfo("created file " + dataFile.getPath(), DataServiceImpl.class);
		}
		return dataFile;
	}

	private String contentToString(final FileHandle fileHandle) throws IOException {
		final InputStream stream = fileHandle.load();

		try {
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for (int b; (b = stream.read()) != -1; ) {
				bout.write(b);
			}
			// The whole file is decoded as UTF-8.
			return new String(bout.toByteArray(), "UTF-8");
		} finally {
			close(stream);
		}
	}

	private void close(final InputStream inputStream) {
		try {
			inputStream.close();
		} catch (final IOException e) {
			// IGNORE
		}
	}

	/**
	 * The ID is mandatory, so add entries that have an ID only
	 *
	 * @param entry
	 */
	private void addEntry(final List<String> entry) {
		if (entry.size() > 0) {
			// The first value is the id. If it does not parse as a long, start fails with
			// NumberFormatException.
			final Long id = Long.parseLong(entry.get(0));
			if (id != null) {
				_store.put(id, entry);
			}
		}
	}
}
