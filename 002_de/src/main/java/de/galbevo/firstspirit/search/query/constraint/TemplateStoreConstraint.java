/*
 * Serializable marker for the constraints that FromFactory.templateStore accepts.
 */
package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

public interface TemplateStoreConstraint extends Serializable {
}
