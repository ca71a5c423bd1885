/*
 * Context holding exactly one variable under a fixed name: _getValue returns the stored value for
 * that name and null for any other, and setVariableValue ignores any other name.
 */
package de.galbevo.firstspirit.parser;

import java.util.Collections;
import java.util.Set;

public class SingleContext extends AbstractContext {
	private Object _value;
	private final String _varName;
	
	public SingleContext(String name) {
		this(name, null);
	}
	
	public SingleContext(String name, Object value) {
		this._varName = name;
		this._value = value;
	}

	public String getName() {
		return "anonymous";
	}
	
	public Object _getValue(String varName) {
		if (_varName.equals(varName)) {
			return _value;
		}
		return null;
	}
	
	public void setVariableValue(String varName, Object value) {
		if (_varName.equals(varName)) {
			this._value = value;
		}
	}
	
	/**
	 * Replaces the value without checking any name.
	 */
	public void setSingleValue(Object value) {
		this._value = value;
	}
	
	public Set<String> getVariableNames() {
		return Collections.singleton(_varName);
	}

	public String getVariableName() {
		return _varName;
	}
}
