package de.galbevo.firstspirit.client.gui.applications;

/**
 * The Interface Ole represents the Windows implementation for edit documents inside an embedded frame in FirstSpirit.
 * 
 * The supported document types are the same as supported by the installed office documents.
 * 
 */
@Deprecated
public interface Ole extends OfficeApp {

}
