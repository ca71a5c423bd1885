package de.galbevo.firstspirit.aspects;

/**
 * A class implementing this interface is aspectable. Aspects are objects of
 * arbitrary application defined classes. They may be accessed solely by the
 * AspectType associated with them. Therefore it is possible to add multiple
 * aspects of the same class.
 */
public interface Aspectable {
  <T> T getAspect(AspectType<T> aspectType);
}
