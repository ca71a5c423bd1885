package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.or.schema.Entity;

/**
 * Control aspect that enables specific conversion between plain value
 * and {@link de.galbevo.or.schema.Entity Entity} representation.
 *
 */
public interface EntityMapping
{
	/**
	 * The type (singleton) for this control aspect.
	 */
	static final SessionAspectType<EntityMapping> TYPE = SessionAspectType.create( EntityMapping.class );

	/**
	 * <p>Converts the given plain value to the entity representation.</p>
	 *
	 * <p>In case the provided value is not supported for conversion, it
	 * will grant the {@link de.galbevo.firstspirit.access.entity.EntitySupport#mapJavaToEntity(Object) default mapping},
	 * hence the plugin does not have to dispatch all classes in the control.</p>
	 *
	 * <p>In the other case where the value is to be handled by the plugin, but has
	 * a malicious content that cannot be resolved against an entity, it
	 * depends on the implementation what will turn out as the specific {@link IllegalArgumentException}.</p>
	 *
	 * @param value value to convert to an entity
	 * @return does not return null, except for the case, when the related entity implementation
	 * does not support null-values
	 * @throws IllegalArgumentException caused by the entity implementation
	 * @see de.galbevo.firstspirit.access.entity.EntitySupport#mapJavaToEntity(Object)
	 */
	Entity getAsEntity( Object value ) throws IllegalArgumentException;

	/**
	 * <p>Converts the given entity to the plain value representation.</p>
	 *
	 * <p>In case the provided entity does not accept conversion, it will
	 * grant the {@link de.galbevo.firstspirit.access.entity.EntitySupport#mapEntityToJava(de.galbevo.or.schema.Entity) default mapping},
	 * hence the plugin does not have to dispatch all classes in the control.</p>
	 *
	 * <p>In the other case where the entity is to be handled by the plugin, but has
	 * a malicious content that cannot be resolved against a value, it
	 * depends on the implementation what will turn out as the specific {@link IllegalArgumentException}.</p>
	 *
	 * @param entity the entity to process
	 * @return does not return null, except for the case, when the related entity implementation
	 * does not support null-values
	 * @throws IllegalArgumentException caused by the entity implementation
	 * @see de.galbevo.firstspirit.access.entity.EntitySupport#mapEntityToJava(de.galbevo.or.schema.Entity)
	 */
	Object getAsValue( Entity entity ) throws IllegalArgumentException;
}
