/*
 * A permission always named "ClassContextPermission" that carries a call stack depth and,
 * optionally, a broker. The four constants hold depths 1 to 4 with no broker, and create copies a
 * constant's depth onto a given broker.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.security.BasicPermission;

/**
 * A permission carrying a broker and a call stack index.
 */
public final class ContextPermission extends BasicPermission {

	private static final long serialVersionUID = 3515485062969106243L;
	public static final ContextPermission DEPTH_1 = new ContextPermission(null, 1);
	public static final ContextPermission DEPTH_2 = new ContextPermission(null, 2);
	public static final ContextPermission DEPTH_3 = new ContextPermission(null, 3);
	public static final ContextPermission DEPTH_4 = new ContextPermission(null, 4);

	/**
	 * Transient, so a serialized permission loses its broker and reads back null.
	 */
	private final transient SpecialistsBroker _broker;
	private final int _stackIndex;

	private ContextPermission(final SpecialistsBroker broker, final int stackIndex) {
		super("ClassContextPermission");
		_broker = broker;
		_stackIndex = stackIndex;
	}

	public static ContextPermission create(SpecialistsBroker broker, ContextPermission permission) {
		return new ContextPermission(broker, permission.getStackIndex());
	}

	public SpecialistsBroker getBroker() {
		return _broker;
	}
	
	int getStackIndex() {
		return _stackIndex;
	}
}
