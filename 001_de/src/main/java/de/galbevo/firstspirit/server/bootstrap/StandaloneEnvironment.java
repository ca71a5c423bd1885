package de.galbevo.firstspirit.server.bootstrap;

import de.galbevo.common.bootstrap.BootstrapEnvironment;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * This is the implementation of the application environment for standalone
 * mode.
 */
public class StandaloneEnvironment implements BootstrapEnvironment {

    /**
     * The presence of the "wrapper.version" system property is taken as running under the Tanuki
     * wrapper.
     */
    private final boolean _isRunningWithTanukiWrapper;

    public StandaloneEnvironment() {
        _isRunningWithTanukiWrapper = System.getProperty("wrapper.version") != null;
    }

    @Override
    public void shutdown(int shutdownCode) {
        // when running with the Tanuki wrapper we ask it to shut us down
        if (_isRunningWithTanukiWrapper) {
            // Lets the wrapper stop the JVM itself instead of seeing an unexpected exit.
            WrapperManager.stop(shutdownCode);
        } else {
            // or just exit JVM
            System.exit(shutdownCode);
        }
    }

}
