/*
 * Declares an empty interface with no methods, which types can implement.
 */
package de.galbevo.common.base.ui;

public interface Gadget {
}
