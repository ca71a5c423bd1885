/*
 * Lets a browser page run scripts and classes: inject builds an instance and registers it with the
 * browser under the JC_API name, and the page then calls execute or reload. Each of these calls
 * first checks a license state kept in the GUI properties. It registers an application tab slot
 * with the server only while the state is unchecked, and saves the state only when it changed.
 * execute turns a script:UID or class:FQCN identifier into an Executable, adds a context variable
 * to the parameters, runs it and returns its result, or null.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.gui.applications.Browser;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollector;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.LogEntry;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ClientApplicationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This simple implementation of the JavaClient API executes the requested script using the FirstSpirit Java API.
 */
public class JavaClientApiImpl implements JavaClientApi {
    /**
     * A Class object used as the logging category.
     */
    public static final Class<JavaClientApiImpl> LOGGER = JavaClientApiImpl.class;
    public static final String JC_API_NAME_SCOPE = "JC_API";
    public static final String APPTAB_DISPLAY_NAME = "JavaClient API";

    private final Browser _browser;
    private final SpecialistsBroker _broker;
    private final GuiPropertiesHandler.GuiPropertyHandler _propertyHandler;
    /**
     * Obtained once in the constructor from the page store's server connection; it is used only
     * for license registration.
     */
    private final ClientApplicationManager _clientAppManager;

    private JavaClientApiImpl(final Browser browser, final SpecialistsBroker broker, final GuiPropertiesHandler.GuiPropertyHandler propertyHandler) {
        _browser = browser;
        _broker = broker;
        _propertyHandler = propertyHandler;

        // Requires the page store's user service connection to be a ServerConnection, or the cast
        // fails.
        final ServerConnection connection = (ServerConnection) _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.PAGESTORE, false).getUserService().getConnection();
        _clientAppManager = connection.getManager(ClientApplicationManager.class);
    }

    /**
     * Injects the JavaClient API into the given {@link Browser}.
     *
     * @param browser The browser.
     * @param broker  The specialists broker. Must not be null.
     * @return Whether the injection was successful.
     */
    public static boolean inject(final Browser browser, final SpecialistsBroker broker, final GuiPropertiesHandler.GuiPropertyHandler propertyHandler) {
        // A null browser yields false without creating an instance.
        if (browser != null) {
            // An IllegalStateException raised while building or injecting the instance is logged
            // at trace level and turned into false; other exceptions propagate.
            try {
                // Measured only when trace logging is on; the duration log below relies on
                // startTime from the first check.
                long startTime = 0;

                if (Logging.isTraceEnabled(LOGGER)) {
                    startTime = System.nanoTime();

                    Logging.logTrace("JC_API injection started", LOGGER);
                }

                final JavaClientApiImpl apiInstance = new JavaClientApiImpl(browser, broker, propertyHandler);
                browser.inject(apiInstance, JavaClientApi.class, JC_API_NAME_SCOPE);

                if (Logging.isTraceEnabled(LOGGER)) {
                    final long duration = System.nanoTime() - startTime;

                    Logging.logTrace("JC_API injection finished in " + TimeUnit.NANOSECONDS.toMillis(duration) + " ms", LOGGER);
                }
            } catch (IllegalStateException ignore) {
                Logging.logTrace("JC_API only supported for html documents - " + ignore, LOGGER);
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Object execute(String identifier) {
        // Passes a fresh mutable map, since execute adds the context entry to it.
        return execute(identifier, new HashMap<String, Object>());
    }

    private boolean checkLicense() {
        // The state persists between calls through the property handler; a missing entry starts as
        // unchecked, unlicensed and unchanged.
        JavaClientApiLicenseState state = (JavaClientApiLicenseState) _propertyHandler.getProperty(JC_API_NAME_SCOPE);
        if (state == null) {
            state = new JavaClientApiLicenseState();
        }

        if (!state.licenseChecked()) {
            // setLicensed marks the state checked, so once it has been saved, later calls skip
            // this registration.
            final ClientApplicationManager.AppTabRegisterStatus status = _clientAppManager.registerAppTabSlot(JC_API_NAME_SCOPE, APPTAB_DISPLAY_NAME);

            state.setLicensed(status.isRegistered());

            if (!status.isRegistered()) {
                Logging.logError("Number of 'Application Integration' licenses exceeded! Injection of 'JC_API' not permitted.", LOGGER);
            } else if (status.isExtra()) {
                String message = "The number of licensed application integrations has been exceeded! Nevertheless, 'JC_API' will be injected for demonstration purposes.";

                Logging.logWarning(message, LOGGER);

                final ClientExceptionCollector collector = LookUp.get(ClientExceptionCollector.class);
                if (collector != null) {
                    collector.notify(message, LogEntry.LogLevel.WARN, true);
                }
            }
        }

        // update the license state only if necessary
        if (state.hasChanged()) {
            // The flag is cleared before storing, so a stored state does not read back as changed
            // and is written only after a new check.
            state.resetChanged();
            _propertyHandler.setProperty(JC_API_NAME_SCOPE, state);
        }

        return state.isLicensed();
    }

    /**
     * {@inheritDoc}
     */
    public Object execute(final String scriptIdentifier, final Map<String, Object> params) {
        // When not licensed, execute returns null without looking at the identifier.
        if (!checkLicense()) {
            return null;
        }

        Logging.logDebug("executing script '" + scriptIdentifier + '\'', LOGGER);

        Executable executable = null;

        // A script: identifier names a template store script; the prefix is stripped before the
        // lookup by name.
        if (scriptIdentifier.startsWith("script:")) {
            // look up the script by its uid
            final TemplateStoreRoot templateStoreRoot = (TemplateStoreRoot) _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
            final Script script = templateStoreRoot.getScripts().getScriptByName(scriptIdentifier.substring("script:".length()));
            if (script == null) {
                throw new IllegalArgumentException("no script with uid '" + scriptIdentifier + "' found");
            } else {
                // let's take the first imported TemplateSet
                final TemplateSet templateSet = _broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets().get(0);
                // The executable is bound to the first template set that the project agent
                // returns.
                executable = script.getExecutable(templateSet);
            }
        } else if (scriptIdentifier.startsWith("class:")) {
            final String classname = scriptIdentifier.substring("class:".length());
            // Each failure caught here is logged and leaves executable null, which ends in the
            // IllegalArgumentException below, so the caller sees an invalid-identifier error after
            // the load error is logged.
            try {
                final ModuleAgent moduleAgent = _broker.requireSpecialist(ModuleAgent.TYPE);
                @SuppressWarnings("unchecked")
                Class<? extends Executable> clazz = (Class<? extends Executable>) moduleAgent.getTypeForName(classname, Executable.class);
                if (clazz == null) {
                    clazz = moduleAgent.getClassLoader().loadClass(classname).asSubclass(Executable.class);
                }
                // Requires an accessible no-argument constructor.
                executable = clazz.newInstance();
            } catch (ClassCastException e) {
                Logging.logError("class '" + classname + "' doesn't implement " + Executable.class.getName(), LOGGER);
            } catch (ClassNotFoundException e) {
                Logging.logError("cannot load executable class '" + classname + "' - " + e, LOGGER);
            } catch (InstantiationException e) {
                Logging.logError("cannot instantiate executable class '" + classname + '\'', e, LOGGER);
            } catch (IllegalAccessException e) {
                Logging.logError("cannot instantiate executable class '" + classname + '\'', e, LOGGER);
            } catch (IllegalStateException e) {
                Logging.logError("cannot instantiate executable class '" + classname + '\'', e, LOGGER);
            }
        }

        // Also null when the identifier has neither prefix.
        if (executable != null) {
            try {
                // context variable
                params.put("context", BaseContextImpl.createContext(_broker));

                // The context entry is put into the caller's map and replaces any context value
                // passed in, so the map must be mutable.
                return executable.execute(params);
            } catch (RuntimeException e) {
                // A runtime failure of the executable is logged and ends in a null result.
                Logging.logError("Execution failed: " + e.getMessage(), e, LOGGER, false);
            }
        } else {
            throw new IllegalArgumentException("invalid identifier '" + scriptIdentifier + "'. Use 'script:UID' or 'class:FQCN'");
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void reload() {
        if (!checkLicense()) {
            return;
        }

        // Refreshes the browser page only when licensed.
        _browser.refresh();
    }

    /**
     * Mutable license state stored under JC_API in the GUI properties; its changed flag tells
     * checkLicense whether the state must be written back.
     */
    public static class JavaClientApiLicenseState {
        private boolean _licenseChecked;
        private boolean _changed;
        private boolean _licensed;

        public boolean licenseChecked() {
            return _licenseChecked;
        }

        public boolean hasChanged() {
            return _changed;
        }

        public void resetChanged() {
            _changed = false;
        }

        public boolean isLicensed() {
            return _licensed;
        }

        public void setLicensed(final boolean licensed) {
            // Every call marks the state as checked and changed, even when the licensed value does
            // not change.
            _licenseChecked = true;
            _licensed = licensed;
            _changed = true;
        }
    }
}
