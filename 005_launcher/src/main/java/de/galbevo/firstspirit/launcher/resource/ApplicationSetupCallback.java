package de.galbevo.firstspirit.launcher.resource;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The application setup callback is invoked when the JRE and client.jar
 * were downloaded and verified.
 */
public interface ApplicationSetupCallback {

    /**
     * This method is invoked if all needed classes for the application context are
     * ready to launch the client.jar.
     *
     * @param java   The path pointing to the java executable.
     * @param jar    The path pointing to the verified client.jar.
     * @param policy The path pointing to the policy file, if needed.
     */
    void onSuccess(@NotNull Path java, @NotNull Path jar, @Nullable Path policy);

    /**
     * This method is invoked when some resource was not available or verifiable.
     *
     * @param cause The exception that was caught during the operation.
     */
    void onFailure(@NotNull Throwable cause);

}
