package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.common.util.OrderedSet;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.generate.TransferConstraint;

import java.util.StringTokenizer;

/**
 * Wrapper for <code>CMS_INPUT_IMAGEMAP</code>.
 * <p>
 * An image map is based on an image input, but contains hot spots as well, to provide some kind of links.
 */
@GomDoc(
        description = "Image Map based links.",
        since       = "3.1"
)
public class GomImageMap extends GomFile implements GomTransferReceiver {

    private static final long serialVersionUID = 1L;

    /** Elementary constant for XML-name. */
    public static final String TAG = "CMS_INPUT_IMAGEMAP";

    private String _resolution;

    private YesNo _simpleMode;

    private GomLinkEditorList _linkEditors;

    @Override
    protected String getDefaultTag() { return TAG; }

    /**
     * Returns the list of editors, that can be selected to edit hotspots.
     */
    @GomDoc(
            description = "List of link editors valid for this element.",
            since       = "4.0"
    )
    public GomLinkEditorList getLinkEditors() {
        // The list is created on first access, so callers never receive null and entries added
        // through this getter stick to this element.
        if (_linkEditors == null) {
            _linkEditors = new GomLinkEditorList();
        }
        return _linkEditors;
    }

    /**
     * Some editor modes don't use the full functionality of this element. Setting simple mode to <code>YES</code> will
     * reduce the functions available to the essentials.
     */
    @GomDoc(
            description = "Limit the functional range.",
            since       = "5.1"
    )
    @Default("NO")
    public YesNo getSimpleMode() {
        return _simpleMode;
    }

    /** Setter for property {@link #getSimpleMode()}. */
    public void setSimpleMode(final YesNo simpleMode) {
        _simpleMode = simpleMode;
    }

    /** Convenience-method to request state of property {@link #getSimpleMode()}. */
    public boolean simpleMode() {
        // A null simple mode counts as not simple, matching the declared default of NO.
        return getSimpleMode() == YesNo.YES;
    }

    /**
     * Defines the uid of the resolution that should be used.
     */
    @GomDoc(
            description = "Defines the uid of the resolution that should be used.",
            since       = "5.1"
    )
    public String getResolution() {
        return _resolution;
    }

    /** Setter for property {@link #getResolution()}. */
    public void setResolution(final String resolution) {
        _resolution = resolution;
    }

    /**
     * Image maps always report fixed values here, whatever the markup says.
     */
    @Override
    public YesNo getNoBreak() { return YesNo.NO; }

    @Override
    public ConvertEntity getConvertEntities() { return ConvertEntity.NONE; }

    @Override
    public YesNo getAllowFolder() { return YesNo.NO; }

    @Override
    @GomDoc(
            description = "Allow uploading media.",
            since       = "5.2.2105"
    )
    public YesNo getUpload() {
        return super.getUpload();
    }

    @Override
    public String getUploadFolder() {
        return super.getUploadFolder();
    }

    @Override
    public String getRemoteUploadFolder() {
        return super.getRemoteUploadFolder();
    }

    /**
     * Always YES regardless of configuration; the deprecated property cannot be switched off.
     */
    @Override
    @Deprecated
    public YesNo getAllowLanguageDependentUpload() {
        return YesNo.YES;
    }

    /**
     * Restricts transfers to pictures from the media store; plain files are refused, and upload
     * follows allowsUpload().
     */
    @Override
    public TransferConstraint getTransferConstraints(final SpecialistsBroker broker) {
        final TransferConstraint.TransferConstraintBuilder builder = TransferConstraint.builder();
        builder.addElementTypeAllow(StoreElementType.MS_MEDIA);
        builder.addStoreType(StoreType.MEDIA);
        builder.allowPictures(true);
        builder.allowFiles(false);
        builder.allowUpload(allowsUpload());
        return builder.create();
    }

    //CHECKSTYLE:OFF
    public OrderedSet<String> linkEditors() {
        // Keeps the editor names in list order; a name listed twice appears only once.
        final OrderedSet<String> linkEditors = new OrderDecoratingSet<>();
        for (GomNamedEntry entry : getLinkEditors()) {
            linkEditors.add(entry.getName());
        }
        return linkEditors;
    }
    //CHECKSTYLE:ON

    /** @deprecated Use {@link #getLinkEditors()}. */
    @GomDoc(
            description = "Define allowed editors.",
            since       = "2.0"
    )
    @Deprecated
    public String getAllowedEditors() { return null; }

    /** @deprecated Use {@link #getLinkEditors()}. */
    @Deprecated
    public void setAllowedEditors(final String csv) {
        // Splits on commas and trims each name, so "a, b" adds two entries; empty input adds
        // nothing, and every call appends to the existing list.
        final StringTokenizer tokenizer = new StringTokenizer(csv, ",");
        while (tokenizer.hasMoreElements()) {
            final String editor = (String) tokenizer.nextElement();
            getLinkEditors().add(new GomNamedEntry("LINKEDITOR", editor.trim()));
        }
    }

}
