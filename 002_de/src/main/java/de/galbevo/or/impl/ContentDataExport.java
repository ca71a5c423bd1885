package de.galbevo.or.impl;

import java.io.InputStream;
import java.io.Serializable;

public interface ContentDataExport {

	InputStream exportContentData(final String type, final ExportParameter param, final TableDataListener listener);

	/**
	 * The parameter object for the exportContentData method
	 */
	class ExportParameter implements Serializable {

		private static final long serialVersionUID = 0L;

		private final long _from;
		private final long _to;
		private final boolean _isSnapshot;
		private final boolean _isBackup;

		/**
		 * @param to the last transaction number that is to be exported
		 */
		public ExportParameter(final long to) {
			_to = to;
			// -2 marks a snapshot; check isSnapshot rather than reading from.
			_from = -2; // Not used when a snapshot is requested
			_isSnapshot = true;
			_isBackup = false;
		}

		/**
		 * Sets up the parameter to export the incremental changes between the given from and to transactions.
		 * @param from the first transaction number which should be exported
		 * @param to the last transaction number that is to be exported
		 */
		public ExportParameter(final long from, final long to) {
			this(from, to, false);
		}

		/**
		 * Sets up the parameter to export the incremental changes between the given from and to transactions.
		 * @param from the first transaction number which should be exported
		 * @param to the last transaction number that is to be exported
		 * @param isBackup if <code>true</code> the data will be prepared for the use of a backup client
		 */
		public ExportParameter(final long from, final long to, final boolean isBackup) {
			_from = from;
			_to = to;
			_isSnapshot = false;
			_isBackup = isBackup;
		}

		public boolean isSnapshot() {
			return _isSnapshot;
		}

		public boolean isBackup() {
			return _isBackup;
		}

		public long getFrom() {
			return _from;
		}

		public long getTo() {
			return _to;
		}
	}
}
