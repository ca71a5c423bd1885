/*
 * Writes all registry databases of a project, plus the BLOBs their values reference, into the
 * archive under registry/. transfer first writes db.ini describing each database's primary and
 * secondary keys. It then iterates each database with an ExportValueListener, which serializes
 * every value into its own entry and exports the referenced BLOBs, and it sums the per-database
 * counters. Finally it reports the totals as status and writes them to stats.txt. Registry
 * exceptions are wrapped in an IOException with the original as its cause.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.StringUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.registry.BlobHandle;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryUtil;
import de.galbevo.firstspirit.registry.ServerRegistryManager;
import de.galbevo.firstspirit.registry.ValueListener;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Transfers the registry databases and their BLOBs to the export.
 *
 */
public class RegistryHandler implements ExportHandler {

	public static final String ENTRY_PREFIX = "registry/";
	public static final String DB_DIR = "db/";
	public static final String DB_FILE = "db.ini";
	public static final String BLOB_DIR = "blob/";
	public static final String STATS_FILE = "stats.txt";

	@Override
	public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
		final ServerRegistryManager registryManager = exporter.getManager(ServerRegistryManager.class);
		final long projectId = exporter.getProject().getID();

		exporter.setStatus("Exporting registry databases and BLOBs", true);
		// db.ini is written before any value entry, and the returned list of name pairs drives the
		// loop below, so both cover the same databases.
		final List<Pair<String, String>> dbs = exportDbInfos(projectId, registryManager, out);
		long entryCount = 0L;
		long entryBytes = 0L;
		long blobCount = 0L;
		long blobBytes = 0L;
		try {
			for (final Pair<String, String> db : dbs) {
				final String dbPath = RegistryUtil.getDbName(db.getKey(), db.getValue());
				exporter.setStatus("Exporting registry database " + dbPath, false);
				// A fresh listener for each database keeps separate counters, which are added to
				// the running totals after its iteration ends.
				final ExportValueListener listener = new ExportValueListener(exporter, dbPath, out);
				registryManager.iterateValues(projectId, db.getKey(), db.getValue(), listener, -1L);
				entryCount += listener.getEntryCount();
				entryBytes += listener.getEntryBytes();
				blobCount += listener.getBlobCount();
				blobBytes += listener.getBlobBytes();
			}
		} catch (final RegistryException e) {
			final IOException ioe = new IOException("Error reading registry - " + e);
			// initCause attaches the registry exception, and the message also includes its text,
			// so neither the cause nor its description is lost.
			ioe.initCause(e);
			throw ioe;
		}

		// Sizes are rendered in human-readable units only for the status; stats.txt receives the
		// exact byte counts.
		exporter.setStatus(dbs.size() + " registry databases exported (" + entryCount + " entries, " +
				StringUtil.getHumanReadableSize(entryBytes, StringUtil.SizeUnit.DYNAMIC, true) + ')', true);
		exporter.setStatus(blobCount + " registry BLOBs exported (" + StringUtil.getHumanReadableSize(blobBytes,
				StringUtil.SizeUnit.DYNAMIC, true) + ')', true);
		exportStats(dbs.size(), entryCount, entryBytes, blobCount, blobBytes, out);
	}

	/**
	 * Produces INI-like text: one [dbName] section per database, a name:types line for the primary
	 * key and then one for each secondary key, and a blank line after each section. With no
	 * databases, an empty db.ini is still written.
	 */
	static List<Pair<String, String>> exportDbInfos(final long projectId, final ServerRegistryManager registryManager, final TgzOutputStream out) throws IOException {
		try {
			final List<Pair<String, String>> dbs = registryManager.listAllDbs(projectId);
			final StringBuilder dbInfos = new StringBuilder();
			for (final Pair<String, String> db : dbs) {
				final String dbName = RegistryUtil.getDbName(db.getKey(), db.getValue());
				dbInfos.append('[').append(dbName).append("]\n");
				writeKeyInfo(dbInfos, registryManager.getPrimaryKey(projectId, db.getKey(), db.getValue()));
				for (final Key<?> key : registryManager.getSecondaryKeys(projectId, db.getKey(), db.getValue())) {
					writeKeyInfo(dbInfos, key);
				}
				dbInfos.append('\n');
			}
			ExportUtil.writeExportEntry(out, ENTRY_PREFIX + DB_FILE, dbInfos.toString());
			return dbs;
		} catch (final RegistryException e) {
			final IOException ioe = new IOException("Error reading registry - " + e);
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Writes five name=value lines; e.g. 2 dbs, 10 entries of 4096 bytes and no BLOBs give dbs=2,
	 * entries=10, entryBytes=4096, blobs=0, blobBytes=0.
	 */
	static void exportStats(final int dbCount, final long dbEntryCount, final long dbByteCount, final long blobCount, final long blobBytes, final TgzOutputStream out) throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append("dbs=").append(dbCount).append('\n');
		sb.append("entries=").append(dbEntryCount).append('\n');
		sb.append("entryBytes=").append(dbByteCount).append('\n');
		sb.append("blobs=").append(blobCount).append('\n');
		sb.append("blobBytes=").append(blobBytes).append('\n');
		ExportUtil.writeExportEntry(out, ENTRY_PREFIX + STATS_FILE, sb.toString());
	}

	private static void writeKeyInfo(final StringBuilder properties, final Key<?> key) {
		properties.append(key.getName()).append(':');
		// Composite keys list all of their component types, and other keys list their single type.
		if (key instanceof CompositeKey) {
			properties.append(RegistryUtil.typesToString(((CompositeKey) key).getTypes()));
		} else {
			properties.append(RegistryUtil.typesToString(key.getType()));
		}
		properties.append('\n');
	}

	/**
	 * Callback for one database's value iteration. Its counters start at zero and only grow, so
	 * they are read once the iteration has finished. With the default bounds of 0 and
	 * Long.MAX_VALUE, every value is exported, along with every BLOB whose change time lies in [0,
	 * Long.MAX_VALUE).
	 */
	static class ExportValueListener implements ValueListener {

		private final ProjectExporter _exporter;
		private final ServerRegistryManager _registryManager;
		private final String _dbPath;
		private final TgzOutputStream _out;
		private long _minChangedTime;
		private long _maxChangedTime;
		private long _entryCount;
		private long _entryBytes;
		private long _blobCount;
		private long _blobBytes;

		ExportValueListener(final ProjectExporter exporter, final String dbPath, final TgzOutputStream out) {
			_exporter = exporter;
			// The registry manager is looked up once here and then used for every BLOB read.
			_registryManager = _exporter.getManager(ServerRegistryManager.class);
			_dbPath = dbPath;
			_out = out;
			_minChangedTime = 0;
			_maxChangedTime = Long.MAX_VALUE;
			_entryCount = 0;
			_entryBytes = 0;
			_blobCount = 0;
			_blobBytes = 0;
		}

		/**
		 * Sets the bounds for the registry entry last changed time and the blob
		 * {@link BlobHandle#getLastChangeTime() change time} to filter entries.
		 * The lower bound is inclusive and the upper bound is exclusive.
		 * Blobs with a last changed time {@code t} are only exported, if {@code minChangedTime <= t < maxChangedTime}.
		 * @param minChangedTime the minimum changed time (inclusive)
		 * @param maxChangedTime the maximum changed time (exclusive)
		 */
		@SuppressWarnings("UnusedDeclaration")
		public void setChangedTimeBounds(long minChangedTime, long maxChangedTime) {
			_minChangedTime = minChangedTime;
			_maxChangedTime = maxChangedTime;
		}

		public long getEntryCount() {
			return _entryCount;
		}

		public long getEntryBytes() {
			return _entryBytes;
		}

		public long getBlobCount() {
			return _blobCount;
		}

		public long getBlobBytes() {
			return _blobBytes;
		}

		@Override
		public boolean nextValue(final ValueMap<?> value) throws IOException {
			// Stop the iteration at the first registry value changed at or after the upper bound
			long changedTime = (Long) value.get("_lastChanged");
			if (changedTime >= _maxChangedTime) {
				// Returning false ends the whole iteration rather than skipping just this value;
				// _lastChanged must hold a Long, or the unboxing cast fails.
				return false;
			}
			// Serialize registry value
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oout = null;
			try {
				oout = new ObjectOutputStream(bout);
				oout.writeObject(value);
			} finally {
				// Closing the object stream flushes its buffered bytes into bout, so the size read
				// afterwards is complete.
				IoUtil.safeClose(oout);
			}
			// Transfer registry value to export
			_entryBytes += bout.size();
			// Entry path is registry/db/<dbPath>/<valueId>; e.g. dbPath x and id 5 give
			// registry/db/x/5, whose length is given up front from bout.
			_out.putNextEntry(ENTRY_PREFIX + RegistryHandler.DB_DIR + _dbPath + '/' + value.getId(), bout.size());
			_out.write(bout.toByteArray());
			_out.closeEntry();

			_entryCount++;
			_exporter.setStatus("Exporting registry entry " + _entryCount, false);

			for (final Object obj : value.values()) {
				if (obj instanceof BlobHandle) {
					final BlobHandle handle = (BlobHandle) obj;
					// Half-open check: with bounds 100 and 200, a BLOB changed at 100 is exported
					// and one changed at 200 is not. The value itself is checked only against the
					// upper bound.
					if (handle.getLastChangeTime() >= _minChangedTime && handle.getLastChangeTime() < _maxChangedTime) {
						// Transfer registry blob to export
						exportBlob(handle.getBlobId());
					}
				}
			}

			return true;
		}

		/**
		 * Reads a BLOB by project id and BLOB id and writes it as registry/blob/<id>. A null
		 * stream adds nothing and leaves the counters unchanged.
		 */
		public void exportBlob(final long blobId) throws IOException {
			try {
				FixedLengthInputStream in = _registryManager.getBlobValue(_exporter.getProject().getID(), blobId);
				if (in != null) {
					try {
						// The stream's declared length is added before writing, so a failure in
						// the write still leaves it counted in blobBytes while blobCount is not
						// increased.
						_blobBytes += in.getLength();
						try {
							ExportUtil.writeExportEntry(_out, ENTRY_PREFIX + BLOB_DIR + blobId, in);
						} finally {
							IoUtil.safeClose(in);
						}

						_blobCount++;
						_exporter.setStatus("Exporting registry BLOB " + _blobCount, false);
					} finally {
						IoUtil.safeClose(in);
					}
				}
			} catch (final RegistryException e) {
				final IOException ioe = new IOException("Error reading registry - " + e);
				ioe.initCause(e);
				throw ioe;
			}
		}
	}

}
