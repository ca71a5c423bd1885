package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

/**
 * Provides different properties of task or workflow ID
 * <p>
 * <b>Warning:</b> This class is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface IdProperty extends Serializable {
}
