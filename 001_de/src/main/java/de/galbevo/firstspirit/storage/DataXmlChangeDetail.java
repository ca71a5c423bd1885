/*
 * Data change detail of type DATA_XML that writes version byte '2' before the inherited editor and
 * language layout. Its loader returns an empty detail for version '1' and otherwise reads the
 * inherited layout after the version byte.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Holds the changed elements for dataXml
 */
public class DataXmlChangeDetail extends DataChangeDetailImpl {
	private static final long serialVersionUID = 0;

	static final RevisionChangePersistenceUtil<DataXmlChangeDetail> PERSISTENCE_UTIL = new PersistenceUtil();


	public ChangeType getChangeType() {
		return ChangeType.DATA_XML;
	}

	@Override
	public void save(final DataOutput out) throws IOException {
		// Version marker; the loader reads the editor changes only when this byte is not '1'.
		out.writeByte((byte)'2');
		super.save(out);
	}

	private static final class PersistenceUtil extends DataPersistenceUtil implements RevisionChangePersistenceUtil<DataXmlChangeDetail> {

		@Override
		public DataXmlChangeDetail load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
			final char version = (char)in.readByte();
			final DataXmlChangeDetail dataChangeDetail = new DataXmlChangeDetail();
			// For version '1' nothing after the version byte is read, so the stream is left right
			// after that byte.
			if (version == '1') {
				return dataChangeDetail; // ignore old dataChangeDetails for compatibility
			}
			load(in, dataChangeDetail);
			return dataChangeDetail;
		}
	}
}
