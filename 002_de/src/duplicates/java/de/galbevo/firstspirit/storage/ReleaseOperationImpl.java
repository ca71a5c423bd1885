/*
 * Represents a release as an operation whose additional element is the release root and whose
 * element list holds the other released elements. save writes a version byte ahead of the
 * superclass data. The nested PersistenceUtil reads that byte, loads one element and passes it to
 * addReleasedElement so it becomes the root again.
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
 * An {@code ActionImpl} representing a release operation.
 */
public class ReleaseOperationImpl extends AbstractReleaseOperationImpl implements ReleaseOperation {

    private static final long serialVersionUID = 1L;

    static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

    /**
     * Create a new instance
     */
    public ReleaseOperationImpl() {
        this(OperationType.RELEASE);
    }

    /**
     * Create a new instance with given {@code OperationType}.
     *
     * @param actionType {@code OperationType} for this instance
     */
    ReleaseOperationImpl(final OperationType actionType) {
        // The no-argument constructor passes RELEASE; this one lets code in the package pick
        // another OperationType.
        super(actionType);
    }

    @Override
    public BasicElementInfo getReleaseRootElement() {
        return getAdditionalElement();
    }

    /**
     * Once the root is set, every later element goes to the element list, so callers must add the
     * root first.
     */
    @Override
    public void addReleasedElement(final BasicElementInfoImpl releasedElement) {
        // the first released element is the release root
        if (getAdditionalElement() == null) {
            setAdditionalElement(releasedElement);
        } else {
            addElement(releasedElement);
        }
    }

    @Override
    public void save(final DataOutput out) throws IOException {
        // version
        out.writeByte('1');
        super.save(out);
    }

    private static final class PersistenceUtil extends BasicElementInfoOperationImpl.BasicElementInfoPersistanceUtil implements RevisionActionPersistanceUtil<ReleaseOperationImpl> {

        @Override
        public ReleaseOperationImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
            final ReleaseOperationImpl releaseOperation = new ReleaseOperationImpl();
            // version
            in.readByte();
            // Requests exactly one element, read after the version byte, matching what save writes
            // after its own version byte; get(0) requires the returned list to be non-empty.
            final List<BasicElementInfoImpl> additionalElements = loadElements(in, elementInfos, releaseOperation, 1);
            releaseOperation.addReleasedElement(additionalElements.get(0));
            return releaseOperation;
        }
    }

}
