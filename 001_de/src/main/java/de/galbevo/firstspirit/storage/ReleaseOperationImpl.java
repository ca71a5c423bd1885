/*
 * Revision operation for a release. The first released element becomes the additional element and
 * is exposed as the release root, and later ones are added as ordinary elements. save writes a
 * version byte '1' and then the state written by the superclass. PersistenceUtil reads the version
 * byte, loads elements through loadElements, and passes the first one to addReleasedElement.
 * Because the operation is new, that element becomes the root.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * RevisionAction implementation for the OperationType RELEASE
 */
public class ReleaseOperationImpl extends AbstractReleaseOperationImpl implements ReleaseOperation {

	private static final long serialVersionUID = 1L;

	static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new ReleaseOperationImpl.PersistenceUtil();

	// constructor

	public ReleaseOperationImpl() {
		// The public constructor always creates a RELEASE operation; the package-private one lets
		// code in this package choose another operation type.
		this(RevisionOperation.OperationType.RELEASE);
	}

	ReleaseOperationImpl(final RevisionOperation.OperationType type) {
		super(type);
	}

	@Override
	public BasicElementInfo getReleaseRootElement() {
		return getAdditionalElement();
	}


	// the first released element becomes the release root, all further ones are added as elements

	@Override
	public void addReleasedElement(final BasicElementInfoImpl releasedElement) {
		// Example: releasing A, then B, then C makes A the root and adds B and C as elements.
		if (getAdditionalElement() == null) {
			setAdditionalElement(releasedElement);
		} else {
			addElement(releasedElement);
		}
	}


	/**
	 * Persists an instance of this class
	 */
	@Override
	public void save(final DataOutput out) throws IOException {
		// The character '1' is written as byte 0x31 ahead of the superclass data.
		out.writeByte('1');
		super.save(out);
	}

	private static final class PersistenceUtil extends BasicElementInfoOperationImpl.BasicElementInfoPersistanceUtil implements RevisionActionPersistanceUtil<ReleaseOperationImpl> {
		@Override
		public ReleaseOperationImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
			final ReleaseOperationImpl releaseOperation = new ReleaseOperationImpl();
			in.readByte(); // version
			// The list must not be empty, because get(0) on an empty list throws
			// IndexOutOfBoundsException.
			final List<BasicElementInfoImpl> additionalElements = loadElements(in, elementInfos, releaseOperation, 1);
			// The operation created above has no additional element yet, so this element becomes
			// the release root.
			releaseOperation.addReleasedElement(additionalElements.get(0));
			return releaseOperation;
		}
	}

}
