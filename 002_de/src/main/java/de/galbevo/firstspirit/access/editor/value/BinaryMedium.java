package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;

/**
 * Media field value addressed by a remote name; a leading prefix marks a media or media folder
 * reference.
 */
public interface BinaryMedium {

    /**
     * The prefix used by {@link #getRemoteName() remote names} to indicate a media reference.
     */
    String MEDIA_REF_PREFIX = ReferenceType.MEDIA.prefix();

    /** @see #MEDIA_REF_PREFIX */
    String MEDIA_FOLDER_REF_PREFIX = ReferenceType.MEDIAFOLDER.prefix();

    /**
     * Sets a remote name for the medium. The remote name can either be the name of the medium,
     * which means it is a local medium, or can start with a prefix ({@link #MEDIA_REF_PREFIX} for medium references,
     * {@link #MEDIA_FOLDER_REF_PREFIX} for media folder references). If there is no
     * prefix, it is assumed that the name is the name of a local medium.
     *
     * @param remoteName the name
     * @since 4.0
     */
    @ApiDoc(
        comment = "Sets a remote name for the medium",
        since = "4.0")
    void setRemoteName(String remoteName);

    /**
     * Sets an alt text for the medium.
     *
     * @param altText the alt text
     * @since 4.0
     */
    @ApiDoc(
        comment = "Sets an alt text for the medium.",
        since = "4.0")
    void setAltText(String altText);

    /**
     * Returns the medium of the binary medium. If the remote name of the media field is a medium,
     * it tries to fetch the medium from the respective input mediastore.
     * If it cannot find the medium, null is returned.
     * <p>
     * If the remote name is a media folder reference, null is returned.
     *
     * @return the medium or null if the medium could not be fetched or the binary medium indicates a media folder reference
     * @since 4.0
     */
    @ApiDoc(
        comment = "Returns the medium of the binary medium.",
        since = "4.0")
    Media getMedium();

    /**
     * Sets the medium of the binary medium. Updates the remote name accordingly.
     *
     * @param element the medium to be set
     * @since 4.0
     */
    @ApiDoc(
        comment = "Sets the medium of the binary medium.",
        since = "4.0")
    void setMedium(Media element);

    /**
     * Returns the folder of the binary medium. If the remote name of the media field is a media folder,
     * it tries to fetch the media folder from the respective input mediastore.
     * If it cannot find the medium, null is returned.
     * <p>
     * If the remote name is a medium reference, null is returned.
     *
     * @return the media folder
     * @since 4.0.69
     */
    @ApiDoc(
        comment = "Returns the folder of the binary medium.",
        since = "4.0.69")
    MediaFolder getFolder();

    /**
     * Sets the folder of the binary medium.
     *
     * @param element the medium folder to be set
     * @since 4.0.69
     */
    @ApiDoc(
        comment = "Sets the folder of the binary medium.",
        since = "4.0.69")
    void setFolder(MediaFolder element);

    /**
     * Returns the picture of the binary medium. Same as {@link #getMedium()} but casts the element to {@link Picture}.
     *
     * @return the medium
     * @since 4.0.69
     */
    @ApiDoc(
        comment = "Returns the picture of the binary medium.",
        since = "4.0.69")
    Picture getPicture();

    /**
     * Returns the file of the binary medium. Same as {@link #getMedium()} but casts the element to {@link File}.
     *
     * @return the medium
     * @since 4.0.69
     */
    @ApiDoc(
        comment = "Returns the file of the binary medium.",
        since = "4.0.69")
    File getFile();

    /**
     * Returns the element of the binary medium.
     *
     * @return the element
     * @since 4.0.101
     */
    @ApiDoc(
        comment = "Returns the element of the binary medium.",
        since = "4.0.101")
    Referenceable getElement();

    /**
     * Sets the name of the element to be set. Must be either a media folder or a medium.
     *
     * @param element The element to be set
     * @since 4.1.10
     */
    @ApiDoc(
        comment = "Set the element name.",
        since = "4.1.10")
    void setElementName( String element );

    /**
     * Returns the element name of the binary medium.
     *
     * @return the element
     * @since 4.1.10
     */
    @ApiDoc(
        comment = "Returns the element name of the binary medium.",
        since = "4.1.10")
    String getElementName();

    /**
     * Returns the remote name. Can be null.
     *
     * @return the remote name
     * @since 4.0
     */
    @ApiDoc(
        comment = "Returns the remote name.",
        since = "4.0")
    String getRemoteName();

    /**
     * Returns the language of the binary medium. The language is null if the medium is local or does not have a defined language.
     *
     * @return the language
     * @since 4.0
     */
    @ApiDoc(
        comment = "Returns the language of the binary medium.",
        since = "4.0")
    Language getLanguage();

    /**
     * Gets a comment.
     *
     * @return the comment
     * @since 4.0
     */
    @ApiDoc(
        comment = "Gets a comment.",
        since = "4.0")
    String getComment();

    /**
     * Sets a comment.
     *
     * @param comment the comment
     * @since 4.0
     */
    @ApiDoc(
        comment = "Sets a comment.",
        since = "4.0")
    void setComment(String comment);

    /**
     * Checks if this binary medium is empty. The binary medium is empty if its remote name is null or empty.
     *
     * @return {@code true}, if this binary medium is empty, {@code false} otherwise
     * @since 4.0
     */
    @ApiDoc(
        comment = "Checks if this binary medium is empty.",
        since = "4.0")
    boolean isEmpty();

    /**
     * Returns the alt text.
     *
     * @return the alt text
     * @since 4.0
     */
    @ApiDoc(
        comment = "Returns the alt text.",
        since = "4.0")
    String getAltText();

    /**
     * Returns the type of this binary medium. If there is no remote name set the result is {@link BinaryMedium.Type#UNDEFINED}.
     *
     * @return the type
     * @since 4.0.69
     */
    @ApiDoc(
        comment = "Returns the type of this binary medium.",
        since = "4.0.69")
    Type getType();

    /**
     * Constants describing the type of a binary medium.
     */
    enum Type {

        /**
         * An undefined value, for example if a binary medium has no remote name.
         */
        UNDEFINED(null) {
            // UNDEFINED matches only a null element, so fromElement never returns it.
            @Override
            public boolean isTypeOf(final IDProvider element) {
                return element == null;
            }
        },
        /**
         * The type that represents {@link Media}
         */
        MEDIUM(MEDIA_REF_PREFIX) {
            @Override
            public boolean isTypeOf(final IDProvider element) {
                return element instanceof Media;
            }
        },

        /**
         * The type that represents {@link MediaFolder}
         */
        FOLDER(MEDIA_FOLDER_REF_PREFIX) {
            @Override
            public boolean isTypeOf(final IDProvider element) {
                return element instanceof MediaFolder;
            }
        };

        /**
         * A descriptive prefix of this medium type.
         */
        private final String prefix;

        public String getPrefix() {
            return prefix;
        }

        /**
         * UNDEFINED has a null prefix, which fromPrefix skips and nameFor would render as the text
         * "null".
         */
        Type(final String prefix) {
            this.prefix = prefix;
        }

        public abstract boolean isTypeOf(IDProvider element);

		/**
		 * <p>Returns the descriptive name of this medium type for the given element,
		 * i.e. the {@link #getPrefix() prefix} followed by the element's name.</p>
		 * @param element the {@link IDProvider element} of the medium.
		 * @return the descriptive name of this medium type.
		 */
		public String nameFor(final IDProvider element) {
			// The element must be non-null; a null element throws NullPointerException.
			return prefix + element.getName();
		}

        /**
         * <p>Returns the {@code Type} from a given type descriptor ({@link #getPrefix() prefix}).</p>
         * @param value descriptive prefix of the type.
         * @return the reference type
         */
        public static Type fromPrefix(final String value) {
            // Null or empty input maps to UNDEFINED instead of throwing.
            if (StringUtil.isEmpty(value)) {
                return UNDEFINED;
            }
            // The first type, in declaration order, whose prefix starts the value wins; a value
            // starting with no known prefix throws IllegalArgumentException.
            for (Type linkType: values()) {
                if (linkType.prefix != null && value.startsWith(linkType.prefix)) {
                    return linkType;
                }
            }
            throw new IllegalArgumentException("No valid medium type '" + value + "'!");
        }
        /**
         * <p>Returns the descriptive name ({@link #getPrefix() prefix} followed by the element's name) for given {@link IDProvider element}.
         * @param element the {@link IDProvider element} of the medium. May be {@code null}.
         * @return the descriptive name, or {@code null} if the element has no matching type.
         */
        public static String getNameFor(final IDProvider element) {
            final Type type = fromElement(element);
            // Null for a null element, or for one that is neither a medium nor a media folder.
            return type == null ? null : type.prefix + element.getName();
        }

        /**
         * <p>Returns the {@code Type} for given {@link IDProvider element}.
         * @param element the {@link IDProvider element} of the medium. May be {@code null}.
         * @return the reference type
         */
        public static Type fromElement(final IDProvider element) {
            // Checks types in declaration order and returns the first match; null if none matches
            // or the element is null.
            if (element != null) {
                for (Type type : values()) {
                    if (type.isTypeOf(element)) {
                        return type;
                    }
                }
            }
            return null;
        }

    }

}
