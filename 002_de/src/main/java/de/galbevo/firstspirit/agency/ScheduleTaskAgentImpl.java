/*
 * Collects schedule task factories from the module manager reached through the connection, into a
 * new set on each call. Factories come from public module classes of the factory type, created via
 * no-argument constructors. Further ones come from component descriptors, each wrapped as a
 * configurable factory built from its configuration text. Entries that fail to load are logged and
 * skipped so the rest are still returned. Without a module manager the set is empty.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.ScheduleTaskSpecification;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.scheduling.ConfigurableScheduleTaskFactory;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Local implementation of the {@link ScheduleTaskAgent}.
 */
public class ScheduleTaskAgentImpl implements ScheduleTaskAgent {	
	private final Connection _connection;

	public ScheduleTaskAgentImpl(Connection connection) {
		super();
		_connection = connection;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask>> getTaskFactories() {
		final Set<ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask>> factories
			= new HashSet<ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask>>();
		// getManager yields null when the connection is not a ManagerProvider, which leads to an
		// empty result.
		final ModuleManager manager = getManager(ModuleManager.class);
		if (manager == null) {
			return factories;
		}
		// instantiate factories from public module classes
		final Collection<Class<? extends ScheduleTaskFactory>> publicFactories = manager.getPublicClasses(ScheduleTaskFactory.class);
		for (Class<? extends ScheduleTaskFactory> factoryClass : publicFactories) {
			try {
				// newInstance needs an accessible no-argument constructor; the raw class type
				// makes this an unchecked conversion, hence the suppression.
				@SuppressWarnings("unchecked") final ScheduleTaskFactory<ScheduleTaskFactory.TaskDto, ScheduleTask> factory = factoryClass.newInstance();
				factories.add(factory);
			} catch (IllegalAccessException e) {
				Logging.logError("failed creating task factory '" + factoryClass.getName() + "' - " + e, e, ScheduleTaskAgent.class);
			} catch (InstantiationException e) {
				Logging.logError("failed creating task factory '" + factoryClass.getName() + "' - " + e, e, ScheduleTaskAgent.class);
			}
		}
		// create factories from descriptors
		for (final ComponentDescriptor metaData : manager.getComponents(ScheduleTaskSpecification.class)) {
			final String moduleName = metaData.getModuleName();
			final String name = metaData.getName();
			final String configuration = metaData.getConfiguration();
			// Without configuration text no specification can be built, so the descriptor is
			// logged and skipped.
			if (configuration == null) {
				Logging.logError(moduleName + '.' + name + ": configuration is missing", ScheduleTaskAgent.class);
				continue;
			}
			try {
				final String description = metaData.getDescription();
				final ScheduleTaskSpecification specification =
					new ScheduleTaskSpecification(moduleName, name, description, manager.getClassLoader(moduleName), new Property(configuration));
				factories.add(new ConfigurableScheduleTaskFactory(specification));
			} catch (RuntimeException e) {
				Logging.logError(moduleName + '.' + name + ": failed to load - " + e, e, ScheduleTaskAgent.class);
			}
		}
		return factories;
	}

	private <M> M getManager(final Class<M> type) {
		if (_connection instanceof ManagerProvider) {
			final ManagerProvider provider = (ManagerProvider) _connection;
			return provider.getManager(type);
		}
		return null;
	}
}
