/*
 * Marker type shared by threads and groups, so both can sit in a DumpGroup.
 */
package de.galbevo.tda;

public interface DumpElement {

}
