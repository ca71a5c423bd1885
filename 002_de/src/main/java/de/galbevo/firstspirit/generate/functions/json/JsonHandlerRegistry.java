package de.galbevo.firstspirit.generate.functions.json;

import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.DefaultJsonGomFormElementHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonAreaHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonCatalogCardHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonCircularReferenceHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonDatasetContainerHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonDatasetReferenceHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonDomHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonDomTableHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonElementHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonFileHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonFormDataHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonFormFieldHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonGomDateHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonGomIndexHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonIndexHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonIndexRecordHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonLinkHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonMapHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonMappingMediumHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonMediaHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonMediaMetaDataHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonOptionHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonPageRefHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonReferenceHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonResolutionHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonSectionListEntryHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonSectionListValueHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes.JsonBodyHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes.JsonContent2SectionHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes.JsonDatasetHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes.JsonPageHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes.JsonProjectPropertiesPageHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes.JsonSectionHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.hierarchicalTypes.JsonTemplateHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes.JsonBooleanHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes.JsonDateHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes.JsonIterableHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes.JsonNumberHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes.JsonStringHandler;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.values.JsonNullValue;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages the registered JsonHandlers.
 */

public class JsonHandlerRegistry
{
    /**
     * registers all default handlers
     */
    public static class DefaultJsonHandlerRegistry extends JsonHandlerRegistry
    {
        /**
         * Registration order matters only when two handlers report the same supported class:
         * register keeps the first one, so a later duplicate has no effect. A subclass can replace
         * a default by calling override after this constructor has run.
         */
        public DefaultJsonHandlerRegistry()
        {
            register( new JsonAreaHandler() );
            register( new JsonBooleanHandler() );
            register( new JsonNumberHandler() );
            register( new JsonStringHandler() );
            register( new JsonDateHandler() );
            register( new JsonFileHandler() );
            register( new JsonIterableHandler() );
            register( new JsonBodyHandler() );
            register( new JsonCatalogCardHandler() );
            register( new JsonContent2SectionHandler() );
            register( new JsonDatasetContainerHandler() );
            register( new JsonDatasetHandler() );
            register( new JsonDatasetReferenceHandler() );
            register( new JsonDomHandler() );
            register( new JsonDomTableHandler() );
            register( new JsonElementHandler() );
            register( new JsonFormDataHandler() );
            register( new JsonFormFieldHandler() );
            register( new JsonIndexHandler() );
            register( new JsonIndexRecordHandler() );
            register( new JsonLinkHandler() );
            register( new JsonMapHandler() );
            register( new JsonMappingMediumHandler() );
            register( new JsonMediaHandler());
            register( new JsonMediaMetaDataHandler() );
            register( new JsonOptionHandler() );
            register( new JsonPageHandler() );
            register( new JsonProjectPropertiesPageHandler() );
            register( new JsonPageRefHandler() );
            register( new JsonLinkHandler() );
            register( new JsonCircularReferenceHandler() );
            register( new JsonReferenceHandler() );
            register( new JsonResolutionHandler() );
            register( new JsonSectionHandler() );
            register( new JsonSectionListEntryHandler() );
            register( new JsonSectionListValueHandler() );
            register( new JsonTemplateHandler() );
            register( new DefaultJsonGomFormElementHandler<>() );
            // JsonGomDateHandler is registered only while this feature toggle is on; otherwise its
            // objects go through the normal interface and superclass lookup.
            if ( TsFeatures.CORE_12823.isEnabled() )
            {
                register( new JsonGomDateHandler() );
            }
            register( new JsonGomIndexHandler() );
        }
    }

    /**
     * Keys are the exact classes or interfaces that handlers report as supported. Lookups walk the
     * type hierarchy against these keys. The concurrent map lets lookups run while handlers are
     * being registered.
     */
    private final Map<Class<?>, JsonHandler<?>> _registerStore = new ConcurrentHashMap<>();

    /**
     * registers a handler.
     * If a handler is already registered for the supported class, the new handler won't be added.
     *
     * @param handler handler to register
     */
    public <T> void register( final JsonHandler<T> handler )
    {
        // putIfAbsent keeps the handler that was registered first for a class. Use override to
        // replace it.
        _registerStore.putIfAbsent( handler.getSupportedClass(), handler );
    }

    /**
     * overrides an existing handler.
     * If a handler is already registered for the supported class, it is replaced by the given handler.
     *
     * @param handler handler to override the other handler
     */
    <T> void override( final JsonHandler<T> handler )
    {
        // The previous handler for the same class is replaced without notice.
        _registerStore.put( handler.getSupportedClass(), handler );
    }

    /**
     * handles a object depending on the specified type.
     *
     * @param context {@link JsonGenerationContext} to use
     * @param object  handles the specified object
     *
     * @return json tree
     */
    public < T > JsonElement<?> handle( final JsonGenerationContext context, final T object )
    {
        // internalHandle needs the attribute stack, which only JsonGenerationContextImpl provides.
        // Any other context implementation is rejected.
        if ( context instanceof JsonGenerationContextImpl )
        {
            // When no handler matches, the result is an error object rather than an empty result
            // or an exception.
            return internalHandle( (JsonGenerationContextImpl) context, object )
                .orElseGet( () -> JsonHandlerUtils.createErrorObject( context, object ) );
        }
        else
        {
            throw new UnsupportedOperationException( "Invalid JsonGenerationContext!" );
        }
    }

    /**
     * handles a object depending on the specified type.
     *
     * @param context extended {@link JsonGenerationContext} to use
     * @param object  handles the specified object
     *
     * @return json tree, empty if no valid handler was found, if object was <code>null</code>, a json null value is returned
     */
    < T > Optional<JsonElement<?>> internalHandle( final JsonGenerationContextImpl context, final T object )
    {
        // A null object yields a JSON null value, not an empty result. This keeps "no handler
        // found" distinct from null input.
        if ( object == null )
        {
            return Optional.of( JsonNullValue.NULL );
        }
        // Objects that are already JSON trees pass through unchanged, without a handler lookup or
        // an attribute push.
        if ( object instanceof JsonElement )
        {
            return Optional.of( (JsonElement<?>) object );
        }

        final JsonHandler<? super T> jsonHandler = retrieveHandlerFor( object );
        if ( jsonHandler == null )
        {
            return Optional.empty();
        }

        // Attributes set from here on are scoped to this object's handling. Nested internalHandle
        // calls push their own level, so an inner page, page reference or section shadows the
        // outer one only while it is being handled.
        context.pushAttributeStack();
        // Only one of the three context attributes is set per level, chosen in this order. An
        // object that is both a Page and a Section is recorded only as the page.
        if ( object instanceof Page )
        {
            context.setAttribute( "CURRENT_CONTEXT_PAGE", object );
        }
        else if ( object instanceof PageRef )
        {
            context.setAttribute( "CURRENT_CONTEXT_PAGEREF", object );
        }
        else if ( object instanceof Section )
        {
            context.setAttribute( "CURRENT_CONTEXT_SECTION", object );
        }

        final JsonElement jsonElement = jsonHandler.handle( context, object );

        // This pops the level pushed above, so the caller's context attributes are visible again
        // after this call.
        context.popAttributeStack();

        return Optional.of( jsonElement );
    }

    /**
     * retrieves the appropriate handler for the given object
     *
     * @param object object to handle
     *
     * @return the appropriate handler for the given object, or <code>null</code> if no handler is found.
     */
    @SuppressWarnings( "unchecked" )
    <T> JsonHandler<T> retrieveHandlerFor( final T object )
    {
        // A null object has no class to look up, so the result is "no handler".
        if ( object == null )
        {
            return null;
        }
        // The lookup uses the runtime class, not the static type T.
        return retrieveHandlerForClass( object.getClass() );
    }

    /**
     * retrieves the appropriate handler for the object class
     * The priority on candidates are as follows:
     * <p>
     * 1. match on the parameter class, <code>clazz</code>.
     * This may be because it has an exact match or matches one of the direct implemented interfaces.
     * In this case the corresponding JsonHandler is returned.
     * <p>
     * 2. examine the direct parent class of the given <code>clazz</code>.
     * If a match exists, the corresponding JsonHandler is returned.
     * <p>
     * 3. recursively look up the interface and parent class handlers.
     *
     * @param clazz object class to handle
     *
     * @return handler to use
     */
    public <T> JsonHandler<T> retrieveHandlerForClass( final Class<?> clazz )
    {
        // This ends the superclass recursion: the superclass of Object, of interfaces and of
        // primitives is null.
        if ( clazz == null )
        {
            return null;
        }
        // check for exact match
        @SuppressWarnings( "unchecked" )
        final JsonHandler<T> jsonHandler = (JsonHandler<T>) _registerStore.get( clazz );
        // Lookup order is exact class first, then the interfaces the class directly declares
        // (searched recursively), then the superclass chain. For example, a class with no handler
        // of its own that implements an interface with a handler gets that handler, even if its
        // superclass also has a handler.
        if ( jsonHandler == null )
        {
            // check for interface match then check super class
            final JsonHandler<T> interfaceHandler = findInterfaceHandler( clazz );
            if ( interfaceHandler != null )
            {
                return interfaceHandler;
            }
            else
            {
                return findSuperClassHandler( clazz );
            }
        }
        else
        {
            return jsonHandler;
        }
    }

    /**
     * finds a handler by scanning through {@link Class#getInterfaces()}
     *
     * @param clazz object class
     *
     * @return found handler, <code>null</code> if no handler was found
     */
    @SuppressWarnings( "unchecked" )
    private < T > JsonHandler<T> findInterfaceHandler( final Class<?> clazz )
    {
        // priority on all interfaces
        final Class<?>[] directInterfaces = clazz.getInterfaces();
        // Interfaces are tried in the order getInterfaces returns them, which is the declaration
        // order. The first match wins, so when two declared interfaces both have handlers, the one
        // listed first decides.
        for ( Class<?> directInterface : directInterfaces )
        {
            JsonHandler<T> jsonHandler = (JsonHandler<T>) _registerStore.get( directInterface );
            if ( jsonHandler == null )
            {
                // recursive lookup, with new interface
                jsonHandler = retrieveHandlerForClass( directInterface );
            }
            if ( jsonHandler != null )
            {
                return jsonHandler;
            }
        }
        return null;
    }

    /**
     * finds a handler by scanning through {@link Class#getSuperclass()}
     *
     * @param clazz object class
     * @param <T>   object type
     *
     * @return found handler, <code>null</code> if no handler was found
     */
    @SuppressWarnings( "unchecked" )
    private < T > JsonHandler<T> findSuperClassHandler( final Class<?> clazz )
    {
        // third priority on super classes
        final Class<?> superclass = clazz.getSuperclass();
        // Only the direct superclass is checked here. Its own interfaces and further ancestors are
        // handled by the recursive call below.
        if ( superclass != null )
        {
            JsonHandler<T> jsonHandler = (JsonHandler<T>) _registerStore.get( superclass );
            if ( jsonHandler != null )
            {
                return jsonHandler;
            }
        }
        // recursive lookup, with new super class
        return retrieveHandlerForClass( superclass );
    }
}
