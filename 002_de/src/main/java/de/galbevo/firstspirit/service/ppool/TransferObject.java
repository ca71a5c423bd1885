package de.galbevo.firstspirit.service.ppool;

import java.io.Serializable;

/**
 * Base class for objects that are transferred during package processing.
 * <p>
 * Before an instance can be used on the receiving side, it has to be initialized with the
 * {@link #init(PackageManagerAdapter packageManager)} method.
 * </p>
 *
 */
public abstract class TransferObject implements Serializable {
	private static final long serialVersionUID = -6012557658695161509L;

	/**
	 * Transient, so a deserialized instance starts with null here and must go through init before
	 * getPackageManager succeeds.
	 */
	private transient PackageManagerAdapter _packageManger;

	/**
	 * Initializes this object with the service needed to provide access to the appropriate store.
	 */
	protected void init(PackageManagerAdapter packageManager) {
		_packageManger = packageManager;
	}

	/**
	 * Obtains the service to be used to provide access to the appropriate client side store.
	 *
	 * @throws IllegalStateException if not initialized
	 */
	public final PackageManagerAdapter getPackageManager() {
		if (_packageManger == null) {
			throw new IllegalStateException("not initialized");
		}
		return _packageManger;
	}

	/**
	 * Obtains the service without checking for initialization.
	 */
	final PackageManagerAdapter _getPackageManager() {
		return _packageManger;
	}
}
