package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * A counterpart of FormTag <code>text</code>.
 */
public interface TextGomFormElement extends GomFormElement {

}
