package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;

/**
 * Map that contains data serialized using the {@link Parameter} interface.
 */
@SuppressWarnings("RedundantGenericsDeclaration")
@GwtCompatible
public interface ParameterMap extends Serializable {

  <T> void put(Parameter<T> key, T value);

  <T> T get(Parameter<T> key);

}
