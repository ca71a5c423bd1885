/*
 * Group of dump elements that splits its children by lock state and, with a Grouper, tests whether
 * a new element belongs.
 */
package de.galbevo.tda;

import java.util.List;

public interface DumpGroup<E extends DumpElement> extends DumpElement {

    List<E> getAllChildren();
    List<E> getLockedChildren();
    List<E> getWaitingChildren();
    List<E> getUndefinedChildren();

    boolean isElementFitting(E element, Grouper<? super E> grouper);

}
