package de.galbevo.firstspirit.webedit.plugin.report;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;

/**
 * Describes the serializable structure of a generic key/value map in order to be reconstructed
 * by same key object methods later on.
 */
@Deprecated
@GwtCompatible
public
interface ParameterMap extends Serializable
{

	/**
	 * Adds an element identified by the parameter to the value map.
	 * 
	 * @param  parameter  Parameter the map element is identified by.
	 * @param  value      Value to be saved in the map.
	 */
	<T>
	void
	put(
		Parameter<T> parameter,
		T value
	);


	/**
	 * Returns the value which is associated with this parameter.
	 *  
	 * @param  parameter  Parameter the value is hold by.
	 *  
	 * @return  value to be hold in the map, may be null.
	 */
	<T>
	T
	get(
		Parameter<T> parameter
	);
}
