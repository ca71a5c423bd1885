package de.galbevo.firstspirit.launcher.resource;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.utils.Localization;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The resource control class handles and merges requests for resources and
 * stores all data in one file.
 */
public class ResourceControl {

    private final Path _file;
    private final ResourceProcessor _processor;
    /**
     * Guards _download and the choice between joining a running download and starting a new one.
     */
    private final Object _lock;
    private final List<ResourceCallback> _callbacks;

    /**
     * Set to null on success only, so after a failure the finished download stays until a later
     * request replaces it once it stops running.
     */
    private ResourceDownload _download;

    ResourceControl(@NotNull final Path file, @Nullable final ResourceProcessor processor) {
        _file = file;
        _processor = processor;
        _lock = new Object();
        _callbacks = new CopyOnWriteArrayList<>();
    }

    /**
     * Merges and processes multiple requests from the application for the
     * given file and stores the data to a file.
     * <p>
     * This operation is asynchronous.
     *
     * @param context  The application context to handle events.
     * @param resource The resource to download.
     * @param callback Invoked when the download succeeded or failed.
     */
    public void request(@NotNull final ApplicationContext context, @NotNull final Resource resource, @NotNull final ResourceCallback callback) {
        synchronized (_lock) {
            // While a download runs, an unmodified resource is rejected with a failure, and a
            // modified one is attached to the running download.
            if (_download != null && _download.isRunning()) {
                if (!_download.isModified(resource)) {
                    callback.onFailure(new IllegalStateException(Localization.getString("Exceptions.downloadInProgress")));

                    return;
                }

                // Events from the running download are also routed to this caller's context.
                _download.attachEventsTo(context);
                _callbacks.add(callback);
            } else {
                _download = new ResourceDownload(context, resource, _file, _processor);
                _download.attachEventsTo(context);
                _callbacks.add(callback);

                // The callback is registered before the download starts, so a fast completion
                // still reaches it.
                _download.update(new DownloadCallback());
            }
        }
    }

    /**
     * Returns the file represented by this resource control class.
     *
     * @return The requested file.
     */
    @NotNull
    Path getFile() {
        return _file;
    }

    /**
     * The download callback handles the result of a download process and
     * informs all previously attached ResourceCallback instances.
     */
    private class DownloadCallback implements ResourceCallback {

        /**
         * Invoked when the download has been completed and verified successfully.
         *
         * @param path The path on this local system pointing to the downloaded resource.
         */
        @Override
        public void onSuccess(@NotNull final Path path) {
            final List<ResourceCallback> waitingCallbacks;
            // Cleared before the callbacks run so a request made from inside a callback starts a
            // new download instead of joining the finished one.
            synchronized (ResourceControl.this._lock) {
                ResourceControl.this._download = null;
                // Taken and cleared before notifying, so each callback is invoked at most once per
                // successful download and callbacks of later requests are kept.
                waitingCallbacks = new ArrayList<>(ResourceControl.this._callbacks);
                ResourceControl.this._callbacks.clear();
            }
            waitingCallbacks.forEach(waiting -> {
                try {
                    waiting.onSuccess(path);
                } catch (final AssertionError ex) {
                    throw ex;
                } catch (final Throwable failure) {
                    Logging.error("Invoking ResourceCallback failed", failure, DownloadCallback.class);
                }
            });
        }

        /**
         * Invoked when the download was not successful.
         *
         * @param cause The exception that caused the download failure.
         */
        @Override
        public void onFailure(@NotNull final Throwable cause) {
            final List<ResourceCallback> waitingCallbacks;
            // Like onSuccess, callbacks are taken and cleared before notifying, so they are not
            // notified again by the next download this control runs.
            synchronized (ResourceControl.this._lock) {
                waitingCallbacks = new ArrayList<>(ResourceControl.this._callbacks);
                ResourceControl.this._callbacks.clear();
            }
            waitingCallbacks.forEach(waiting -> {
                try {
                    waiting.onFailure(cause);
                } catch (final AssertionError ex) {
                    throw ex;
                } catch (final Throwable failure) {
                    Logging.error("Invoking ResourceCallback failed", failure, DownloadCallback.class);
                }
            });
        }

    }

}
