/*
 * Strategy that decides whether two elements share a group and renders a thread as text.
 */
package de.galbevo.tda;

public interface Grouper<E extends DumpElement> {

    boolean sameGroup(E elementA, E elementB);
    public String getFilteredThread(Thread dump);

}
