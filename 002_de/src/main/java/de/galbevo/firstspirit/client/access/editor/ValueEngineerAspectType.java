package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.lang.TypeToken;

/**
 * Specifies the types of aspects the {@link ValueEngineer} is declared to be capable to offer.
 *
 * @param <T> strongly typing the actual type of the aspect.
 *
 * @see ValueEngineer#getAspect(ValueEngineerAspectType)
 */
public abstract class ValueEngineerAspectType<T> extends TypeToken<T> { }
