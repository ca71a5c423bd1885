package de.galbevo.firstspirit.generate.functions.json;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.json.JsonElement;

import java.util.Optional;

/**
 * Context for creating JSON output. Intended to be used by
 * {@link de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler JsonHandler} implementations.
 *
 * @see de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler
 */
@SuppressWarnings("unused")
public interface JsonGenerationContext {

    /**
     * Decorated logger for JSON generator logs.
     */
    interface JsonLogger {
        /**
         * All methods are expected to forward to the generation context's log of the same level.
         */
        void logDebug(String message);
        void logInfo(String message);
        void logWarning(String message);
        void logError(String message);
        void logError(String message, Throwable throwable);
    }

    /**
     * Generates an output for any object.
     *
     * @param object
     *         the object to create the output for.
     * @param <T>
     *         type of the object.
     * @return Output for given object
     */
    <T> JsonElement<?> handle(T object);

    /**
     * @return current JSON Logger instance.
     */
    JsonLogger getLogger();

    /**
     * Sets an attribute in this context.
     *
     * @param name
     *         name of the attribute.
     * @param value
     *         the value of the attribute that can be accessed later during the generation.
     * @param <O>
     *         The type of the value.
     */
    <O> void setAttribute(String name, O value);

    /**
     * Retrieves a previously set attribute of this context.
     *
     * @param name
     *         name of the attribute.
     * @param <O>
     *         expected type of the attribute.
     * @return the value of the attribute. Be aware of the type cast exceptions in case the attribute does not match the desired type!
     */
    <O> Optional<O> getAttribute(String name);

    /**
     * Whether output is produced for the release state rather than the current one.
     */
    boolean isRelease();

    Language getLanguage();

    /**
     * Settings such as the dataset render depth read during handling.
     */
    JsonSettings getSettings();
}
