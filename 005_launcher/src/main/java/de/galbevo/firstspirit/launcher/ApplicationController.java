/*
 * Keeps the launcher's running applications, last used application DTOs and last used servers. It
 * stores the last two lists as JSON in data.json in the launcher directory. The public constructor
 * loads saved data into a second, plain controller and copies its lists. It then restores the
 * current server, starts a one-minute save thread and registers handlers on the context's event
 * manager. The handlers keep the lists in step with application and server events and set a dirty
 * flag. saveData writes only while that flag is set and is called by the save thread and on
 * shutdown.
 */
package de.galbevo.firstspirit.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.application.ApplicationPrepareEvent;
import de.galbevo.firstspirit.launcher.event.application.ApplicationStartedEvent;
import de.galbevo.firstspirit.launcher.event.application.ApplicationStoppedEvent;
import de.galbevo.firstspirit.launcher.event.application.RemoveLastUsedApplicationEvent;
import de.galbevo.firstspirit.launcher.event.application.WebClientStartedEvent;
import de.galbevo.firstspirit.launcher.event.launcher.PrepareShutdownEvent;
import de.galbevo.firstspirit.launcher.event.plugin.UpdatePluginsEvent;
import de.galbevo.firstspirit.launcher.event.server.RemoveServerDTOEvent;
import de.galbevo.firstspirit.launcher.event.server.UpdateServerDTOEvent;
import de.galbevo.firstspirit.launcher.event.server.UpdateServerEvent;
import de.galbevo.firstspirit.launcher.event.view.ViewSelectionEvent;
import de.galbevo.firstspirit.launcher.logging.Logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Controls the launcher applications.
 *
 */
public class ApplicationController {

    /** Gson instance only includes fields annotated with {@link Expose}. */
    private static final Gson GSON_EXPOSED_ONLY = new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create();

    /** Save data file name. */
    private static final String DATA_FILENAME = "data.json";

    /** Empty server dto in case no servers are available. */
    private static final ServerDTO EMPTY_SERVER_DTO = new ServerDTO(new EmptyServerConfiguration());

    /** Type token for this controller. */
    private static final TypeToken<ApplicationController> TYPE_TOKEN = new TypeToken<ApplicationController>() {};

    /** {@link LauncherContext launcher context}, used for global events. */
    private final LauncherContext _context;

    /** Flag if data has changed. */
    private final AtomicBoolean _dataChanged = new AtomicBoolean();

    /** Contains all running {@link Application applications}. */
    private final Model<Application> _runningApplications;

    /** Current {@link ServerDTO server}. */
    private ServerDTO _currentServer;

    /** Contains all last used {@link ApplicationDTO applications}. */
    @Expose
    @SerializedName("lastUsedApplications")
    private final Model<ApplicationDTO> _lastUsedApplications;

    /** Contains all last used {@link ServerDTO servers}. */
    @Expose
    @SerializedName("lastUsedServers")
    private final Model<ServerDTO> _lastUsedServers;

    ApplicationController(@NotNull final LauncherContext context) {
        // Loads saved data and wires the save thread and event handlers.
        this(context, true);
    }

    /**
     * With loadData false, the instance is only a holder for empty lists: no file access, no
     * thread, no handlers.
     */
    ApplicationController(@NotNull final LauncherContext context, final boolean loadData) {
        _context = context;
        _runningApplications = new Model<>(context);
        _lastUsedApplications = new Model<>(context, false);
        _lastUsedServers = new Model<>(context, false);

        if (loadData) {
            // loadData returns a controller built with loadData false, so loading never recurses;
            // only its two lists are copied over.
            final ApplicationController loadedApplicationController = loadData();
            _lastUsedApplications.add(loadedApplicationController._lastUsedApplications.getAll());
            _lastUsedServers.add(loadedApplicationController._lastUsedServers.getAll());

            // The first saved server is the most recent one, because the list is sorted by
            // last-used time before it is saved.
            if (!_lastUsedServers.isEmpty()) {
                _currentServer = _lastUsedServers.getElement(0);
            }

            // The save thread starts after the lists are filled, and the dirty flag is still
            // false, so the first save attempt writes nothing.
            createSaveThread();
            createEventHandlers();
        }
    }

    void createEventHandlers() {
        // A running application is tracked from its prepare event until its stopped event, not
        // from the started event.
        getEventManager().addEventHandler(ApplicationPrepareEvent.TYPE, event -> _runningApplications.add(event.getApplication()));
        getEventManager().addEventHandler(ApplicationStoppedEvent.TYPE, event -> _runningApplications.remove(event.getApplication()));

        // A successfully started application moves to the front of the last used list and marks
        // the data for the next save.
        getEventManager().addEventHandler(ApplicationStartedEvent.TYPE, event -> {
            addLastUsedApplication(event.getApplication().getApplicationDTO());
            _dataChanged.set(true);
        });

        // A web client has no local process, so it is recorded as last used but never enters the
        // running list.
        getEventManager().addEventHandler(WebClientStartedEvent.TYPE, event -> {
            addLastUsedApplication(event.getApplicationDTO());
            _dataChanged.set(true);

            // Select the last used applications view
            getEventManager().fireEvent(new ViewSelectionEvent("lastUsedApplications"));
        });

        // Removal is driven only by events, and each change sets the dirty flag so the periodic
        // save picks it up.
        getEventManager().addEventHandler(RemoveLastUsedApplicationEvent.TYPE, event -> {
            final ApplicationDTO applicationDTO = event.getApplicationDTO();

            Logging.info("Removing '" + applicationDTO.getDisplayName() + "' (type: " + applicationDTO.getType() + ") from last used application...", ApplicationController.class);
            _lastUsedApplications.remove(applicationDTO);
            _dataChanged.set(true);
        });

        getEventManager().addEventHandler(RemoveServerDTOEvent.TYPE, event -> {
            final ServerDTO serverDTO = event.getServerDTO();

            Logging.info("Removing '" + serverDTO.getName() + "' from last used servers...", ApplicationController.class);
            _lastUsedServers.remove(serverDTO);
            _dataChanged.set(true);
        });

        // Each server update builds a fresh ServerDTO from the incoming configuration and records
        // only non-legacy servers.
        getEventManager().addEventHandler(UpdateServerEvent.TYPE, event -> {
            Logging.info("Launching application...", ApplicationController.class);

            final Configuration configuration = event.getConfiguration();
            final ServerDTO serverDTO = new ServerDTO(configuration);

            // Legacy servers change nothing here: no list update, no save flag and no follow-up
            // events.
            if (!serverDTO.isLegacyServer()) {
                Logging.info("Adding '" + serverDTO.getName() + "' to last used servers...", ApplicationController.class);

                _currentServer = serverDTO;
                // When an equal server is already stored, that stored element is updated in place
                // and no new one is added. _currentServer still refers to the DTO built above, not
                // to the stored element.
                final int index = _lastUsedServers.indexOf(serverDTO);
                if (index > -1) {
                    _lastUsedServers.getElement(index).update(configuration);
                } else {
                    _lastUsedServers.add(serverDTO);
                }

                // Sort the server elements descending by last used timestamp
                _lastUsedServers.sort((dto1, dto2) -> Long.compare(dto2.getLastUsed(), dto1.getLastUsed()));

                // Set after the list is changed and sorted, so the next save writes the new order.
                _dataChanged.set(true);

                // Notify about the updated server
                getEventManager().fireEvent(new UpdateServerDTOEvent(serverDTO));

                // Notify about the plugins of the configuration
                getEventManager().fireEvent(new UpdatePluginsEvent(configuration.getPrimaryPlugins(), configuration.getSecondaryPlugins()));
            } else {
                Logging.info("Ignoring legacy server in last used servers...", ApplicationController.class);
            }
        });

        // Forces a final save on shutdown; it writes only if something changed since the last
        // save.
        getEventManager().addEventHandler(PrepareShutdownEvent.TYPE, event -> prepareShutdown());
    }

    @NotNull
    EventManager getEventManager() {
        // The context itself is the event manager, because LauncherContext extends the event
        // manager implementation.
        return _context;
    }

    /**
     * Inserts at the head and then trims from the tail. With 10 entries, adding one gives 11, and
     * the entry at index 10 (the oldest) is removed.
     */
    void addLastUsedApplication(@NotNull final ApplicationDTO applicationDTO) {
        Logging.info("Adding '" + applicationDTO.getDisplayName() + "' (type: " + applicationDTO.getType() + ") as last used application...", ApplicationController.class);

        _lastUsedApplications.add(0, applicationDTO);

        // A loop rather than a single removal, so the list is brought down to the limit even if it
        // was over it before the insert.
        while (_lastUsedApplications.size() > getMaxLastUsedApplications()) {
            _lastUsedApplications.remove(_lastUsedApplications.size() - 1);
        }
    }

    /**
     * Package-private and overridable; it caps the last used applications at 10.
     */
    int getMaxLastUsedApplications() {
        return 10;
    }

    private void prepareShutdown() {
        Logging.info("Shutting down...", ApplicationController.class);
        saveData();
    }

    /**
     * The loop saves and then sleeps one minute. On interrupt it restores the interrupt flag,
     * which the loop condition checks, so the thread ends.
     */
    void createSaveThread() {
        final Thread saveThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    saveData();
                    Thread.sleep(TimeUnit.MINUTES.toMillis(1));
                } catch (final InterruptedException e) {
                    Logging.error(e.getMessage(), e, ApplicationController.class);
                    Thread.currentThread().interrupt();
                }
            }
        });
        // As a daemon, the save thread does not keep the JVM alive; the save on shutdown covers
        // the final state.
        saveThread.setDaemon(true);
        saveThread.start();
    }

    /**
     * Saves all data to gson file {@link #getOutputStream()}.
     */
    void saveData() {
        // compareAndSet clears the flag atomically, so the save thread and a shutdown save never
        // both write the same change. If the write then fails, the flag stays cleared until
        // another change sets it.
        if (_dataChanged.compareAndSet(true, false)) {
            Logging.info("Saving data...", ApplicationController.class);

            try (
                OutputStream outputStream = getOutputStream()
            ) {
                // Only the @Expose fields are written, so the JSON holds just lastUsedApplications
                // and lastUsedServers.
                final String json = GSON_EXPOSED_ONLY.toJson(this);
                outputStream.write(json.getBytes(StandardCharsets.UTF_8));

                Logging.info("Data saved!", ApplicationController.class);
            } catch (final IOException e) {
                Logging.error(e.getMessage(), e, ApplicationController.class);
            }
        }
    }

    /**
     * Gets the output stream for the data file in the launcher directory of the {@link #_context registered launcher context}.
     *
     * @return OutputStream - never {@code null}.
     * @throws IOException If an I/O error occurs.
     */
    @NotNull
    OutputStream getOutputStream() throws IOException {
        // Default open options create or truncate the file, so each save replaces its whole
        // content.
        return Files.newOutputStream(_context.getLauncherDir().resolve(DATA_FILENAME));
    }

    /**
     * Loads saved data from the data file and returns an {@link ApplicationController}.
     * Otherwise a new instance is returned.
     *
     * @return An {@link ApplicationController} - never {@code null}.
     */
    @NotNull
    ApplicationController loadData() {
        // Falls back to an empty controller when the file is missing or unreadable, when the JSON
        // fails to parse, or when Gson yields null.
        Logging.info("Loading data...", ApplicationController.class);

        try {
            final Path data = _context.getLauncherDir().resolve(DATA_FILENAME);
            // A missing or unreadable file skips parsing and logs no warning.
            if (Files.exists(data) && Files.isReadable(data)) {
                final byte[] bytes = Files.readAllBytes(data);
                final String string = new String(bytes, StandardCharsets.UTF_8);

                // Loading data from file with JsonReader.
                final JsonReader jsonReader = new JsonReader(new StringReader(string));

                // Gson returns null for empty content, which also falls through to an empty controller.
                final ApplicationController loadedController = GSON_EXPOSED_ONLY.fromJson(jsonReader, TYPE_TOKEN.getType());

                if (loadedController != null) {
                    Logging.info("Data loaded!", ApplicationController.class);
                    return loadedController;
                }
            }
        } catch (final RuntimeException | IOException e) {
            // Gson parse errors are runtime exceptions, so malformed JSON is logged here and also
            // ends in the empty fallback.
            Logging.warn(e.getMessage(), e, ApplicationController.class);
        }

        Logging.info("No valid data found.", ApplicationController.class);
        // Built with loadData false, so the fallback neither reloads nor starts threads or
        // handlers.
        return new ApplicationController(_context, false);
    }

    @NotNull
    public Model<Application> getRunningApplications() {
        return _runningApplications;
    }

    @NotNull
    public Model<ApplicationDTO> getLastUsedApplications() {
        return _lastUsedApplications;
    }

    @NotNull
    public Model<ServerDTO> getLastUsedServers() {
        return _lastUsedServers;
    }

    @NotNull
    public ServerDTO getCurrentServer() {
        // Returns the placeholder whenever the list is empty, even if _currentServer still holds a
        // server that was since removed.
        if (_lastUsedServers.isEmpty() || _currentServer == null) {
            return EMPTY_SERVER_DTO;
        }

        return _currentServer;
    }

    @NotNull
    public ServerDTO getFirstServer() {
        // Index 0 is the most recently used server, given the descending sort applied on each
        // server update.
        if (_lastUsedServers.isEmpty()) {
            return EMPTY_SERVER_DTO;
        }

        return _lastUsedServers.getElement(0);
    }

    /**
     * If no servers are available an empty configuration will be used.
     */
    private static class EmptyServerConfiguration extends Configuration {

        /**
         * Returns an empty URL because the placeholder stands for "no server".
         */
        @Override
        public String getUrl() {
            return "";
        }

        @Override
        public boolean isLegacy() {
            // Reports legacy, so code that skips legacy configurations also skips the placeholder.
            return true;
        }

    }

}
