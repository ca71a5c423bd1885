package de.galbevo.firstspirit.ui.gadgets.aspects.synchronization;

import de.galbevo.common.HideJavaDoc;

/**
 * Represents a certain synchronization request.
 */
public interface SynchronizationRequest {

  /**
   * Returns the {@link SynchronizationRequest.Type} of this {@link SynchronizationRequest}
   *
   * @return the type
   */
  Type getType();

  /**
   * Possible types for {@link SynchronizationRequest SynchronizationRequests}.
   *
   */
  class Type {

	  /**
	   * Instances are only compared by identity; no equals is defined, so two types made with the
	   * same name are different.
	   */
	  private final String _name;

	  /**
	   * Private so create is the only way to obtain a type.
	   */
	  private Type(final String name) {
          this._name = name;
        }

	  @HideJavaDoc
	  @Override
        public String toString() {
          // The "SRT@" prefix marks the text as a synchronization request type in output.
          return "SRT@" + _name;
        }

	  /**
	   * Creates a new instance of the {@link Type}.
	   *
	   * @param name the name
	   * @return the type
	   */
	  public static Type create(final String name) {
          // Each call gives a new instance, so callers should keep and share a single type
          // constant.
          return new Type(name);
        }
    }
}
