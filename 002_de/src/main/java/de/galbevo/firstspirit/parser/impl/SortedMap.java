/*
 * Tree map whose keys are ordered by FailSafeComperator.instance; map literals evaluate into it.
 */
package de.galbevo.firstspirit.parser.impl;

import java.util.TreeMap;

@SuppressWarnings({"rawtypes", "serial"})
class SortedMap extends TreeMap<Object, Object> {
	SortedMap() {
		super(FailSafeComperator.instance);
	}
}
