/*
 * Stores image dimensions and spacing as Integer values through the inherited get and set by name,
 * keyed by the constants below, and accepts only picture media or none. The typed getters and
 * setters read and write those keys. equals and hashCode extend the inherited comparison with all
 * five values.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.Media;

/**
 * Represents a Media element integrated into a text element.
 *
 */
public class GraphicalMediumImpl extends BinaryMediumImpl implements GraphicalMedium {

    // -------------------------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------------------------

    // property names
    public static final String WIDTH = "width";
    /**
     * These strings are the keys passed to the inherited set and get, so reading and writing one
     * value must use the same key.
     */
    public static final String HEIGHT = "height";
    public static final String HSPACE = "hspace";
    public static final String VSPACE = "vspace";
    public static final String BORDER = "border";

    // -------------------------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------------------------

    public GraphicalMediumImpl(final Language language) {
        super(language);
    }

    /**
     * Each of the five values is stored through set after the superclass has taken media, alt and
     * longdesc; null arguments are passed on as they are.
     */
    public GraphicalMediumImpl(final Language language, final Media media, final String alt, final String longdesc, final Integer width, final Integer height, final Integer hspace, final Integer vspace, final Integer border) {
        super(language, media, alt, longdesc);
        set(WIDTH, width);
        set(HEIGHT, height);
        set(HSPACE, hspace);
        set(VSPACE, vspace);
        set(BORDER, border);
    }


    // only images (media type 1) are allowed here
    @Override
    protected boolean accepts(final Media media) {
        // A null medium passes; a non-null one passes only with type PICTURE.
        return (media == null || media.getType() == Media.PICTURE);
    }

    @Override
    public Integer getBorderWidth() {
        // The cast assumes an Integer under the key; any other stored type throws
        // ClassCastException.
        return (Integer) get(BORDER);
    }

    @Override
    public void setBorderWidth(final Integer i) {
        set(BORDER, i);
    }

    @Override
    public Integer getHeight() {
        return (Integer) get(HEIGHT);
    }

    @Override
    public void setHeight(final Integer height) {
        set(HEIGHT, height);
    }

    @Override
    public Integer getHorizontalSpace() {
        return (Integer) get(HSPACE);
    }

    @Override
    public void setHorizontalSpace(final Integer hspace) {
        set(HSPACE, hspace);
    }

    @Override
    public Integer getVerticalSpace() {
        return (Integer) get(VSPACE);
    }

    @Override
    public void setVerticalSpace(final Integer vspace) {
        set(VSPACE, vspace);
    }

    @Override
    public Integer getWidth() {
        return (Integer) get(WIDTH);
    }

    @Override
    public void setWidth(final Integer width) {
        set(WIDTH, width);
    }

    // -------------------------------------------------------------------------------------------
    // Comparisons
    // -------------------------------------------------------------------------------------------

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality needs a GraphicalMediumImpl, the inherited equality, and matching border,
        // height, width, horizontal spacing and vertical spacing.
        return obj instanceof GraphicalMediumImpl && super.equals(obj) && Objects.equal(getBorderWidth(), ((GraphicalMediumImpl) obj).getBorderWidth()) &&
            Objects.equal(getHeight(), ((GraphicalMediumImpl) obj).getHeight()) &&
                Objects.equal(getWidth(), ((GraphicalMediumImpl) obj).getWidth()) &&
                Objects.equal(getHorizontalSpace(), ((GraphicalMediumImpl) obj).getHorizontalSpace()) &&
                Objects.equal(getVerticalSpace(), ((GraphicalMediumImpl) obj).getVerticalSpace());
    }

    @Override
    public int hashCode() {
        // Starts from the seed 713 and folds in the inherited hash and the same five values that
        // equals compares, so objects equal here hash alike when the inherited pair agrees.
        int result = 713;
        result = HashCodeBuilder.hash(result, super.hashCode());
        result = HashCodeBuilder.hash(result, getBorderWidth());
        result = HashCodeBuilder.hash(result, getHeight());
        result = HashCodeBuilder.hash(result, getWidth());
        result = HashCodeBuilder.hash(result, getHorizontalSpace());
        result = HashCodeBuilder.hash(result, getVerticalSpace());
        return result;
    }
}
