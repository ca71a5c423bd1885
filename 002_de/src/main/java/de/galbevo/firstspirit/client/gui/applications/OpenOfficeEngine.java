package de.galbevo.firstspirit.client.gui.applications;

/**
 * The Interface OpenOfficeEngine.
 * 
 * This engine creates OpenOffice-implementations. For further usage see
 * {@link OpenOffice}
 * 
 */
@Deprecated
public interface OpenOfficeEngine extends OfficeEngine<OpenOffice> {

}
