package de.galbevo.firstspirit.agency;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

/**
 * Provides methods to create new {@link TransferType} instances (that can be used to model copy-pasted or drag-'n-dropped data).
 */
public interface TransferAgent {
    /** {@link #TYPE SpecialistType} for clients */
    public static final SpecialistType<TransferAgent> TYPE = new SpecialistType<TransferAgent>() {};

    /**
     * Create aspect interface {@link TransferType} for copying single elements.
     *
     * @param target object class to provide transfer type for.
     * @param <T>    type of the objects to be transferred/used in transfers
     * @return the transfer type.
     */
    public <T extends IDProvider> TransferType<T> getType(Class<T> target);

    /**
     * Get a transfer type for {@link Media} elements.
     *
     * @param target The specific class of the elements to be transfered
     * @param <T>    Type of the elements to be transfered
     * @return The {@link TransferType}
     */
    public <T extends MediaElement> TransferType<Media> getMediaType(Class<T> target);

    /**
     * Create aspect interface {@link de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType} for copying
     * data of <b>foreign types</b>.
     *
     * @param mimeType     mime type to use
     * @param targetObject claas the content of the flavor can be transformed to.
     * @return the transfer type.
     */
    public <T> TransferType<T> getType(String mimeType, Class<T> targetObject);

    /**
     *
     * @return All-texts data flavor whose text is considered by the agent.
     * @see #getPlainTextType()
     * @see #getHtmlTextType()
     * @see #getStringType()
     */
    public TransferType<String> getAllTextsType();

    /**
     * Access system text representation (text/plain).
     *
     * @return the data flavor for plain text.
     * @see #getStringType()
     */
    public TransferType<String> getPlainTextType();

    /**
     * Create aspect interface {@link de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType} for copying&pasting
     * HTML text.
     *
     * @return the data flavor for HTML text.
     * @see #getPlainTextType()
     * @see String
     */
    public TransferType<String> getHtmlTextType();

    /**
     * Create transfer type for files neither natively supported nor internal files.
     *
     * @return the transfer type for external files.
     * @see #getStringType()
     */
    @HideJavaDoc
    public TransferType<EnhancedFile> getExternalType();

    /**
     * Returns the transfer type for Java strings ({@link java.awt.datatransfer.DataFlavor#stringFlavor}).
     *
     * @return transfer type for character data
     * @see #getAllTextsType()
     * @see #getHtmlTextType()
     * @see #getPlainTextType()
     */
    public TransferType<String> getStringType();

    /**
     * Returns a special transfer type for types that de.galbevo.firstspirit.ui.gadgets.aspects.valueholder.RawValueType
     * declares that are specific to this connection only.
     *
     * @param target type of the value holder
     * @param <T>    type of the value holder
     * @return transfer type for value holder contents
     */
    public <T> TransferType<T> getRawValueType(Class<T> target);

    /**
     * Returns a special transfer type for types that de.galbevo.firstspirit.ui.gadgets.aspects.valueholder.RawValueType
     * declares that are specific to this connection.
     * RawValueTypes  of value holders providing this type can be transferred as string.
     *
     * @return transfer type for value holder contents
     */
    public TransferType<String> getRawValueToStringType();

    /**
     * @return special type to dump the whole content of FormData
     */
    public TransferType<FormData> getFormDataType();

    /**
     * @return special type to dump the value of an Option
     */
    public TransferType<Option> getOptionType();

    /**
     * Returns the SegmentProvider data flavor.
     *
     * @return the data flavor
     */
    public TransferType<SegmentProvider> getQuerySegmentType();

}
