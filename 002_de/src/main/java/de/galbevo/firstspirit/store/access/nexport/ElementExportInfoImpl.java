package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.BasicElementInfo;

/**
 * Export information of a store element.
 */
public class ElementExportInfoImpl extends ExportInfoImpl implements ElementExportInfo {

    private final BasicElementInfo _elementInfo;

    /**
     * @param exportStatus The status of the exported element. Must not be {@code null}.
     * @param elementInfo  The exported element.
     */
    ElementExportInfoImpl(final ExportStatus exportStatus, final BasicElementInfo elementInfo) {
        super(Type.ELEMENT, exportStatus);
        _elementInfo = elementInfo;
    }

    @Override
    public BasicElementInfo getElementInfo() {
        return _elementInfo;
    }

    @Override
    public String getName() {
        // The name of an element export is the uid of the element, not its display name.
        return _elementInfo.getUid();
    }

    @Override
    public String toString() {
        return "ElementExportInfo { " + _elementInfo + " }"; // NON-NLS
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getType()).append(_elementInfo).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the element info is compared. Every instance has the type ELEMENT, so the hash
        // code, which also mixes in the type, stays consistent with this.
        return obj instanceof ElementExportInfoImpl && _elementInfo.equals(((ElementExportInfoImpl) obj)._elementInfo);
    }
}
