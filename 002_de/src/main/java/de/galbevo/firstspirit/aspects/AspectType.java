package de.galbevo.firstspirit.aspects;

import de.galbevo.common.lang.TypeToken;

/**
 * An AspectType is used to define a specific type when implementing
 * {@link Aspectable}.
 */
public abstract class AspectType<T> extends TypeToken<T> {
}
