package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Change detail for XML changes.
 */
public class XmlChangeDetail extends RevisionChangeDetailImpl {

	/**
	 * The value is fixed at 0. Changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 0;

	/** PersistenceUtil for XmlChangeDetail. **/
	final static RevisionChangePersistenceUtil<XmlChangeDetail> PERSISTENCE_UTIL = new PersistenceUtil();

	/**
	 * XML details carry no data of their own, so the change type is the only thing that tells them
	 * apart.
	 */
	public ChangeType getChangeType() {
		return ChangeType.XML;
	}

	/**
	 * Writes exactly one marker byte. load() consumes exactly one byte, so both sides must change
	 * together or the stream goes out of step.
	 */
	@Override
	public void save(DataOutput out) throws IOException {
		// the values below are mandatory and must not be changed - they mark the beginning of the subtype-data
		out.write('1');
	}


	/**
	 * Reads back the form written by save(). There is no payload, so elementInfos is not used.
	 */
	private final static class PersistenceUtil implements RevisionChangePersistenceUtil<XmlChangeDetail> {


		/**
		 * Whatever the marker byte holds, the result is always a fresh, empty detail.
		 */
		@Override
		public XmlChangeDetail load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
			// the value of readByte() below is mandatory and indicates the start of the subtype data
			in.readByte();
			// no further data follows
			final XmlChangeDetail detail = new XmlChangeDetail();

			// Returned without any state, matching the empty save().
			return detail;
		}

	}

}
