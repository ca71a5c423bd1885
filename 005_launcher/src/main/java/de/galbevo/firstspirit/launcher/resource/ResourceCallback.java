package de.galbevo.firstspirit.launcher.resource;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The callback interface for the result of a resource request.
 */
public interface ResourceCallback {

    /**
     * Invoked when the download has been completed and verified successfully.
     *
     * @param path The path on this local system pointing to the downloaded resource.
     */
    void onSuccess(@NotNull Path path);

    /**
     * Invoked when the download was not successful.
     *
     * @param cause The exception that caused the download failure.
     */
    void onFailure(@NotNull Throwable cause);

}
