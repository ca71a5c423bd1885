package de.galbevo.or.schema;

/**
 * Instances of this interface are validating the entity via event driven method calls, if this interface is passed as entity validator to the {@code EntityType} object.
 */
public interface EntityValidator extends Validator<Entity> {
}
