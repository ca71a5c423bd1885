package de.galbevo.firstspirit.generate.functions.json.handler;

import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.json.JsonElement;

/**
 * Interface of a general purpose json handler to handle a given {@code T}.
 * 也就是Json版本的Handler.
 * @param <T> - the supported type to process by this handler.
 */
public interface JsonHandler<T> {

	/**
	 * The method to handle/render the given {@code T} for the given context.
	 *
	 * @param context - the context to use for rendering.
	 * @param value   - the value to render/handle.
	 * @return a json-element rendered for the given parameters.
	 */
	JsonElement<?> handle(JsonGenerationContext context, T value);

	/**
	 * Returns the concrete type this handler accepts as value, so callers can match a value to its
	 * handler by its class.
	 */
	Class<T> getSupportedClass();
}
