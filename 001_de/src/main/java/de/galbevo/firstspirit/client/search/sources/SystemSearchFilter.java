/*
 * Contract for a named value of type T, read and replaced through get and set.
 */
package de.galbevo.firstspirit.client.search.sources;

abstract public interface SystemSearchFilter<T> {
    public String getName();

    public T get();

    public void set(T p);
}
