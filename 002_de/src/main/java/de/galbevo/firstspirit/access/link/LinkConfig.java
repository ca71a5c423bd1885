/*
 * A deprecated class with a private constructor and no members, so it cannot be instantiated.
 */
package de.galbevo.firstspirit.access.link;

@Deprecated
public class LinkConfig {

    private LinkConfig() {
    }
}
