package de.galbevo.firstspirit.client.access.editor;

/**
 * A reference holder for an external reference.
 */
public interface ExternalReferenceHolder extends ReferenceHolder {

    /**
     *
     * @return the resource name of the external reference
     */
    String getResource();

    /**
     *
     * @return the category of the external reference
     */
    String getCategory();

}
