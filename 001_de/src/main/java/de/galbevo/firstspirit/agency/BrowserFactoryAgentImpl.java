/*
 * Keeps a per-engine map of browser factories in step with the client view model and creates
 * browsers from it. The constructor wires a dispatcher that copies each ClientViewModel's
 * factories into the map, and registers a listener with the action processor that forwards model
 * types and change events to that dispatcher. Synchronous creation returns null for an engine with
 * no factory. The callback variant instead asks the action processor to load the engine first,
 * then looks up the map again.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.client.ClientViewHandler;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.gui.applications.Browser;
import de.galbevo.firstspirit.client.gui.applications.BrowserFactory;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BrowserFactoryAgentImpl implements BrowserFactoryAgent {

    private final ActionProcessor _actionProcessor;

    /**
     * Filled only by the model-change receiver; a concurrent map lets that receiver write while
     * the creation and availability methods read, without extra locking.
     */
    private final ConcurrentMap<EngineType, BrowserFactory> _factories =
            new ConcurrentHashMap<EngineType, BrowserFactory>();

    public BrowserFactoryAgentImpl(final ActionProcessor actionProcessor) {
        _actionProcessor = actionProcessor;

        final ModelChangeDispatcher dispatcher = new ModelChangeDispatcher();
        ClientViewHandler.enrolForDispatch(dispatcher, new ModelChangeReceiver<ClientViewHandler.ClientViewModel>() {
            @Override
            public void onModelChange(final ActionProcess actionProcess, ClientViewHandler.ClientViewModel model) {
                // A null model leaves the map unchanged; otherwise every engine type is visited,
                // so an engine whose factory became null is removed rather than kept stale.
                if (model != null) {
                    for (final EngineType type : EngineType.values()) {
                        final BrowserFactory factory = model.getBrowserFactory(type);
                        if (factory != null) {
                            _factories.put(type, factory);
                        } else {
                            _factories.remove(type);
                        }
                    }
                }
            }
        });

        // Without this forwarding listener the dispatcher would never see an event, and the map
        // would stay empty.
        actionProcessor.register(new ModelChangeListener() {
            @Override
            public Collection<ModelType> getModelTypes() {
                return dispatcher.getModelTypes();
            }

            @Override
            public void onModelChange(final ActionProcess actionProcess, final ModelChangeEvent modelChangeEvent) {
                dispatcher.onModelChange(actionProcess, modelChangeEvent);
            }
        });
    }

    @Override
    public Browser createBrowser() {
        return createBrowser(EngineType.DEFAULT);
    }

    public Browser createBrowser(final EngineType engineType) {
        final BrowserFactory factory = _factories.get(engineType);
        // Null means no factory is known for this engine yet; no load is triggered here.
        return factory != null ? factory.create() : null;
    }

    @Override
    public void createBrowser(final EngineType engineType, final UnaryProcedure<Browser> callback) {
        final BrowserFactory factory = _factories.get(engineType);
        // With a known factory the callback runs at once on the caller's thread.
        if (factory != null) {
            callback.invoke(factory.create());
        } else {
            _actionProcessor.process(ApplicationEvents.loadBrowserEngine(engineType), new DoneCallback() {
                @Override
                public void onDone() {
                    // Looks the factory up again after loading, so if the load did not register
                    // one the callback still gets null.
                    callback.invoke(createBrowser(engineType));
                }

                @Override
                public void onFailure(final Throwable cause) {
                    // A failed load is reported only as a null browser; the cause is not passed
                    // on.
                    callback.invoke(null);
                }
            });
        }
    }

    @Override
    public boolean isAvailable() {
        return isAvailable(EngineType.DEFAULT);
    }

    public boolean isAvailable(final EngineType engineType) {
        // True only after a model change has supplied a factory for this engine.
        return _factories.get(engineType) != null;
    }
}
