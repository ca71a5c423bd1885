package de.galbevo.common.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.galbevo.common.FactoryRegistry;

public class BootstrapTest {

	/**
	 * Static, so the application created through the registry can report back to the test.
	 */
	static volatile AppEnvironment started;
	static volatile boolean stopped;

	public static class RecordingApplication implements Application {
		@Override
		public void start(final AppEnvironment appEnvironment) {
			started = appEnvironment;
		}

		@Override
		public void shutdown() {
			stopped = true;
		}
	}

	/**
	 * Runs before and after each test so no registry or registry file setting carries over to
	 * other tests.
	 */
	@Before
	@After
	public void clearRegistry() {
		System.clearProperty(FactoryRegistry.REGISTRY_FILE_PROPERTY);
		FactoryRegistry.setDefaultInstance(null);
	}

	@Test
	public void startsTheRegisteredApplicationWithPropertiesFromTheArguments() {
		// The registry file reaches the application only as an encoded system property in the
		// arguments.
		final String encoded = BootstrapSetup.parameters2String(
				Collections.singletonMap(FactoryRegistry.REGISTRY_FILE_PROPERTY, "bootstrap-test-registry.properties"), true);
		final Bootstrap bootstrap = BootstrapSetup.setup(new String[] {BootstrapSetup.ARGUMENT_SYSTEM_PROPERTIES, encoded});
		bootstrap.start();

		assertTrue(bootstrap.isRunning());
		// The test registry file must map Application to RecordingApplication.
		assertTrue(started.getFactoryRegistry().newFactory(Application.class) instanceof RecordingApplication);

		bootstrap.shutdown(AppEnvironment.SUCCESS);
		assertTrue(stopped);
		assertFalse(bootstrap.isRunning());
		assertEquals(AppEnvironment.SUCCESS, bootstrap.getShutDownCode());
	}
}
