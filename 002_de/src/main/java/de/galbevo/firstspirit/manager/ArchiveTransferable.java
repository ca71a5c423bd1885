package de.galbevo.firstspirit.manager;

import java.io.Serializable;

/**
 * Marker interface for all classes to be transferred to the client by the archive manager.
 */
public interface ArchiveTransferable extends Serializable {

}
