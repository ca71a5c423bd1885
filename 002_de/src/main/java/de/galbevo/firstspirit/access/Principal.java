/*
 * Names a principal by id, name and GROUP or USER type.
 */
package de.galbevo.firstspirit.access;

public interface Principal extends Comparable<Principal> {
	int GROUP = 0;
	int USER = 1;

	int getType();

	String getName();

	long getId();
}
