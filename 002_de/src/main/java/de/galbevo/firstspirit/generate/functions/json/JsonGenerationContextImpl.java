/*
 * Tracks the state of one JSON extraction inside a generation context: a stack of objects whose
 * handling is in progress, a stack of attribute scopes and a per-project cache of GID agents.
 * create() stores one instance in the generation context's variables and returns that same
 * instance on later calls, copying in attribute values passed from a previous context. handle()
 * routes objects to the handler registry. It keeps each object on the in-progress stack while its
 * handler runs. An object met again while still on the stack becomes a circular reference, and a
 * dataset nested beyond the configured depth becomes a dataset reference. Logging and settings
 * come from the generation context.
 */
package de.galbevo.firstspirit.generate.functions.json;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.common.GidAgent;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonCircularReferenceHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.impl.JsonDatasetReferenceHandler;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Context for JsonHandler to do Json based handling on objects.<br>
 * The purpose of this class is to provide knowledge about the current state of JSON extraction. This enables to track handled objects and to find
 * circular dependencies. It also holds information about the current {@link Language}.<br>
 * This is used by the handlers durring the Json extraction.
 *
 * @see de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler
 */
public class JsonGenerationContextImpl implements JsonGenerationContext, JsonGenerationContext.JsonLogger {

    /**
     * Sentinel compared by identity, marking a scope that was opened but not yet written to. It is
     * immutable, so setAttribute replaces it with a real map before the first put.
     */
    private static final Map<String, Object> UNINITIALIZED_MAP = Collections.emptyMap();
    static final String CURRENT_JSON_GENERATION_CONTEXT_VAR = "JSON_GENERATION_CONTEXT";

    public static final String DATASET_DEPTH_FROM_PREVIOUS_CONTEXT_VAR =
            "DATASET_DEPTH";

    public static final String ATTR_PREVIOUS_CONTEXT_VALUES =
            "PREVIOUS_CONTEXT_VALUES";

    public static final String ATTR_CURRENT_CONTEXT_PAGE =
            "CURRENT_CONTEXT_PAGE";

    public static final String ATTR_CURRENT_CONTEXT_PAGEREF =
            "CURRENT_CONTEXT_PAGEREF";

    public static final String ATTR_CURRENT_CONTEXT_SECTION =
            "CURRENT_CONTEXT_SECTION";


    private final AbstractGenerationContext _generationContext;
    private final JsonHandlerRegistry _handlerRegistry;

    /**
     * The first element is the innermost scope; lookups go from first to last, so inner values
     * shadow outer ones.
     */
    private final Deque<Map<String, Object>> _attributes;
    /**
     * Objects currently being handled, innermost first; used for cycle detection and for counting
     * nested datasets.
     */
    private final Deque<Object> _handledElements;
    /**
     * GID agents cached by project id so the broker lookup runs once per project.
     */
    private final Map<Long, GidAgent> _gidAgents;


    public static JsonGenerationContextImpl create(final AbstractGenerationContext generationContext, final JsonHandlerRegistry handlerRegistry) {
        // reuse JsonGenerationContextImpl if it already exists
        final Object existingJsonGenerationContext = generationContext.getVariableValue(CURRENT_JSON_GENERATION_CONTEXT_VAR);
        // False when the variable is unset or holds anything else, in which case a fresh context
        // is created and registered.
        if (existingJsonGenerationContext instanceof JsonGenerationContextImpl) {
            final JsonGenerationContextImpl jsonGenerationContext = (JsonGenerationContextImpl) existingJsonGenerationContext;

            // get values from previous context if there are any
            final Object valuesInContext = generationContext.getVariableValue(ATTR_PREVIOUS_CONTEXT_VALUES);
            if (valuesInContext instanceof Map) {
                // Each entry goes through setAttribute into the current scope, so an entry with a
                // null value removes that name instead of storing it.
                for (final Map.Entry<String, Object> entry : ((Map<String, Object>) valuesInContext).entrySet()) {
                    jsonGenerationContext.setAttribute(entry.getKey(), entry.getValue());
                }
            }

            return jsonGenerationContext;
        }
        // create and register new context
        final JsonGenerationContextImpl newGenerationContext = new JsonGenerationContextImpl(generationContext, handlerRegistry);
        // Registered so that nested create() calls in the same generation context reuse this
        // instance and its stacks.
        generationContext.setVariableValue(CURRENT_JSON_GENERATION_CONTEXT_VAR, newGenerationContext);
        return newGenerationContext;
    }

    /**
     * Instantiates a new JsonGenerationContextImpl.
     *
     * @param generationContext
     *         The generation context to use.
     * @param handlerRegistry
     *         The registry of the handlers to use.
     */

    protected JsonGenerationContextImpl(final AbstractGenerationContext generationContext, final JsonHandlerRegistry handlerRegistry) {
        this._generationContext = generationContext;
        this._handlerRegistry = handlerRegistry;
        this._attributes = new ArrayDeque<>();
        this._handledElements = new ArrayDeque<>();
        this._gidAgents = new HashMap<>();
    }

    @Override
    public JsonLogger getLogger() {
        return this;
    }

    @Override
    public <T> JsonElement<?> handle(final T object) {
        if (object == null) {
            // Null input short-circuits without touching the stacks or the registry.
            return JsonNullValue.NULL;
        }

        // The depth check runs before the cycle check, and the wrapped reference is handled
        // without pushing the dataset.
        if (datasetRenderLevelReached(object)) return _handlerRegistry.handle(this, JsonDatasetReferenceHandler.DatasetReference.wrap(object));

        if (!isRecursive(object)) {
            // The object stays on the stack while its handler runs, so nested handle() calls from
            // that handler see it. The pop in finally keeps the stack balanced even when the
            // handler throws.
            _handledElements.addFirst(object);
            try {
                return _handlerRegistry.handle(this, object);
            } finally {
                _handledElements.removeFirst();
            }
        } else {
            // E.g. handling A calls handle(B), and B's handler calls handle(A); A is still on the
            // stack, so it is emitted as a circular reference.
            getLogger().logInfo("Circular dependency to '" + object + "' detected in JsonOutput -> handled as reference");
            return _handlerRegistry.handle(this, JsonCircularReferenceHandler.CircularReference.wrap(object));
        }
    }

    public UUID getGidEntry(final IDProvider idProvider) {
        return getGidAgent(idProvider).getGid(idProvider);
    }

    private GidAgent getGidAgent(final IDProvider idProvider) {
        return _gidAgents.computeIfAbsent(
                idProvider.getProject().getId(),
                (projectId) -> {
                    // The project is cast to ProjectImpl to reach its connection broker, and the
                    // project-specific broker supplies the GidAgent.
                    final ProjectImpl project = (ProjectImpl) idProvider.getProject();
                    BrokerAgent brokerAgent = project.getConnection().getBroker().requireSpecialist(BrokerAgent.TYPE);
                    return brokerAgent.getBrokerByProjectId(projectId).requireSpecialist(GidAgent.TYPE);
                }
        );
    }

    @Override
    public synchronized <O> Optional<O> getAttribute(final String name) {
        // The first scope containing the name wins, even over an outer scope holding another
        // value. The unchecked cast means a type mismatch only surfaces as ClassCastException at
        // the caller.
        for (final Map<String, Object> attributes : _attributes) {
            if (attributes.containsKey(name)) {
                return Optional.ofNullable((O) attributes.get(name));
            }
        }
        return Optional.empty();
    }

    @Override
    public synchronized <O> void setAttribute(final String name, final O value) {
        // A null value removes the name from the innermost scope only; a value in an outer scope
        // stays visible to getAttribute.
        if (value != null) {
            Map<String, Object> currentMap;
            // With no scope at all, the empty stack is treated like a placeholder, so the first
            // set creates a bottom scope without removing anything.
            if (_attributes.isEmpty()) {
                currentMap = UNINITIALIZED_MAP;
            } else {
                currentMap = _attributes.peekFirst();
            }
            if (currentMap == UNINITIALIZED_MAP) {
                // replace the placeholder of the current scope by a real map
                if (!_attributes.isEmpty()) _attributes.removeFirst();
                currentMap = Collections.synchronizedMap(new HashMap<>());
                _attributes.addFirst(currentMap);
            }
            currentMap.put(name, value);
        } else {
            if (_attributes.isEmpty()) return;
            _attributes.peekFirst().remove(name);
        }
    }

    @Override
    public boolean isRelease() {
        return getGenerationContext().isRelease();
    }

    @Override
    public Language getLanguage() {
        return getGenerationContext().getLanguage();
    }

    @Override
    public JsonSettings getSettings() {
        return getGenerationContext().getJson();
    }

    public AbstractGenerationContext getGenerationContext() {
        return _generationContext;
    }

    private boolean isRecursive(final Object object) {
        // Uses equals() via Deque.contains. AbstractGomElement instances are never treated as
        // recursive and are handled again even when already on the stack.
        return _handledElements.contains(object) && !(object instanceof AbstractGomElement);
    }

    // opens a new attribute scope; its map is created on the first set
    synchronized void pushAttributeStack() {
        // Every push must be paired with popAttributeStack; popping an empty ArrayDeque throws
        // NoSuchElementException.
        _attributes.addFirst(UNINITIALIZED_MAP);
    }

    // closes the current attribute scope
    synchronized void popAttributeStack() {
        _attributes.removeFirst();
    }

    public synchronized Map<String, Object> getCurrentAttributes() {
        // Iterating innermost first with putIfAbsent keeps the innermost value, e.g. outer x=1 and
        // inner x=2 give x=2.
        Map<String, Object> current = new HashMap<>();
        for(Map<String, Object> attributes: _attributes) {
            attributes.forEach((name, value) -> current.putIfAbsent(name, value));
        }
        return current;
    }

    public <T> boolean isHandlerRegistered(final T object) {
        // True when the registry returns a non-null handler for the object.
        return _handlerRegistry.retrieveHandlerFor(object) != null;
    }

    private <T> boolean datasetRenderLevelReached(final T object) {
        // Only datasets are subject to the depth limit.
        if (!(object instanceof Dataset)) return false;

        final int datasetRenderDepth = getSettings().getDataRenderDepth();
        // datasets nested in datasets count:
        final long currentDatasetCount = countNumberOfType(Dataset.class);

        // check if we have a depth from a previous JSON context:
        // e.g.: section template -> formdata-handler -> link-handler -> [we are here!] -> next page -> datasets are
        // counted from the beginning, otherwise

        // use it only for section templates
        if (getGenerationContext().getJson().isSectionTemplateRendering()) {
            // Datasets counted by an earlier JSON context are added only during section template
            // rendering.
            return currentDatasetCount + datasetsFromPreviousContext() >= datasetRenderDepth;
        }

        return currentDatasetCount >= datasetRenderDepth;
    }

    private long datasetsFromPreviousContext() {
        final Object datasetsFromPreviousContext = getGenerationContext().getVariableValue(DATASET_DEPTH_FROM_PREVIOUS_CONTEXT_VAR);
        // An unset (Undefined) or null variable counts as 0; any other value is cast to long, so
        // it must be a Long.
        return datasetsFromPreviousContext instanceof Undefined || datasetsFromPreviousContext == null ? 0 : ((long) datasetsFromPreviousContext);
    }

    public <T> long countNumberOfType(final Class<T> clazz) {
        // isAssignableFrom also counts subclasses and implementations of the given type.
        return _handledElements.stream().filter(o -> clazz.isAssignableFrom(o.getClass())).count();
    }

    @Override
    public void logDebug(final String message) {
        // getLogger() returns this context, so every logger call forwards to the generation
        // context's own logging.
        getGenerationContext().logDebug(message);
    }

    @Override
    public void logInfo(final String message) {
        getGenerationContext().logInfo(message);
    }

    @Override
    public void logWarning(final String message) {
        getGenerationContext().logWarning(message);
    }

    @Override
    public void logError(final String message) {
        getGenerationContext().logError(message);
    }

    @Override
    public void logError(final String message, final Throwable throwable) {
        getGenerationContext().logError(message, throwable);
    }
}
