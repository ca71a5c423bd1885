package de.galbevo.firstspirit.client.gui.applications;

/**
 * The Interface OleEngine.
 * 
 * This engine creates OLE implementations. For further usage see {@link Ole}
 * 
 */
@Deprecated
public interface OleEngine extends OfficeEngine<Ole> {

}
