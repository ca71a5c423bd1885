package de.galbevo.firstspirit.io.file;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.Language;

import java.util.List;

/**
 * ExternalFileAttributes describe custom informations to an ExternalFile. It knows
 * multilingual information, as well as system-defined ones.
 *
 * @see ExternalFile
 */
public interface ExternalFileAttributes {
    /**
     * Convenience-Generator, which generates an ExternalFileAttributes.
     */
    Generator<ExternalFileAttributes> GENERATOR = new Generator<ExternalFileAttributes>() {
        // Each call returns a new, empty ExternalFileAttributesImpl, so builders given this
        // generator never share one attribute set.
        @Override
        public ExternalFileAttributes invoke() {
            // A generator that returns null is not an error here: ExternalFileImpl.getAttributes
            // replaces a null result with an empty instance.
            return new ExternalFileAttributesImpl();
        }
    };

    /**
     * Getting the value for attribute.
     * @param    name  attributes name
     * @return   the value or <code>null</code> when the value wasn't set
     */
    String getAttribute(String name);

    /**
     * Sets the value for attribute.
     * @param    name  attributes name
     * @param    value the value (<code>null</code> to reset it)
     */
    void setAttribute(String name, String value);

    /**
     * Getting the displayname for a language.
     * @param language language for the displayname
     * @return the display name (or <code>null</code> if none is set)
     */
    String getDisplayName(Language language);

    /**
     * Sets the displayname for a language.
     * @param language    language for the displayname (<code>null</code> for default)
     * @param displayName displayname to set (<code>null</code> to reset)
     */
    void setDisplayName(Language language, String displayName);

    /**
     * Getting the comment.
     * @return the comment value (<code>null</code> if not set)
     */
    String getComment();

    /**
     * Setting the comment.
     * @param comment the comment (<code>null</code> to reset)
     */
    void setComment(String comment);

    /**
     * Getting the value of a meta attribute.
     * @param name the name of the attribute
     * @return     the value to the name (<code>null</code> if undefined)
     */
    String getMetaAttribute(String name);

    /**
     * Getting all meta attribute names stored.
     * @return A list of attributes names
     */
    List<String> getMetaAttributeNames();

    /**
     * Sets the value of a meta attribute.
     * @param name  the name of the attribute
     * @param value the value for the name
     */
    void setMetaAttribute(String name, String value);
}
