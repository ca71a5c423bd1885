/*
 * Builds configurable schedule tasks and their DTOs from one module specification, taking names,
 * descriptions, icons, data containers and executors from the specification's application.
 * createDto makes a DTO carrying the specification's signature, and createTask pairs a DTO with
 * the application's executor. isFactoryFor matches DTOs by signature and tasks by executor class.
 * Most failures while querying the application are logged and replaced by fallbacks or null.
 */
package de.galbevo.firstspirit.scheduling;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.module.ScheduleTaskSpecification;
import de.galbevo.firstspirit.scheduling.aspects.IconProviding;
import de.galbevo.firstspirit.scheduling.aspects.ProjectRequirementOverriding;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * This class is handed over to the module to generate the {@link ConfigurableScheduleTaskDto} from an {@link de.galbevo.firstspirit.module.ScheduleTaskSpecification}. It is
 * basically a simplified factory that gets the needed information from its {@link ScheduleTaskApplication} provided by the specification.
 */
public class ConfigurableScheduleTaskFactory implements ScheduleTaskFactory<ConfigurableScheduleTaskDto, ConfigurableScheduleTask> {

    private final ScheduleTaskSpecification _specification;

    public ConfigurableScheduleTaskFactory(final ScheduleTaskSpecification specification) {
        _specification = specification;
    }

    @Override
    public Class<ConfigurableScheduleTask> getApiType() {
        return ConfigurableScheduleTask.class;
    }

    @Override
    public Class<ConfigurableScheduleTaskDto> getDtoType() {
        return ConfigurableScheduleTaskDto.class;
    }

    @Override
    public String getDisplayName() {
        try {
            // The locale comes from the ResourceBundle registered with LookUp; if that lookup or
            // the application throws a RuntimeException, the plain specification name is returned.
            final Locale locale = LookUp.getNotNull(ResourceBundle.class).getLocale();
            return getApplication().getName(locale);
        } catch (final RuntimeException e) {
            Logging.logDebug("Failed retrieving display name for '" + _specification.getName() + "'. " + e.getMessage(), ConfigurableScheduleTaskFactory.class);
            return _specification.getName();
        }
    }

    @Override
    public String getDescription() {
        // Falls back in three steps: the application's description for the current locale, then
        // the specification's description, then its name. Example: an application that throws plus
        // a specification without a description gives the specification name.
        String description = null;
        try {
            description = getApplication().getDescription(LookUp.getNotNull(ResourceBundle.class).getLocale());
        } catch (final RuntimeException e) {
            Logging.logDebug("Failed retrieving description for '" + _specification.getName() + "'. " + e.getMessage(), ConfigurableScheduleTaskFactory.class);
        }

        if (description == null) {
            description = _specification.getDescription();
        }

        if (description == null) {
            description = _specification.getName();
        }
        return description;
    }

    @Override
    public Icon getIcon() {
        // Icons are optional: without the IconProviding aspect, or when getIcon throws a
        // RuntimeException, the result is null. An exception from getAspect itself is not caught.
        final IconProviding iconProviding = getApplication().getAspect(IconProviding.TYPE);
        if (iconProviding != null) {
            try {
                return iconProviding.getIcon();
            } catch (final RuntimeException e) {
                Logging.logDebug("Failed retrieving icon for '" + _specification.getName() + "'. " + e.getMessage(), ConfigurableScheduleTaskFactory.class);
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker broker) {
        // Reports licensed for every broker without consulting it.
        return true;
    }

    @Override
    public boolean mayExecuteWithoutProject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean mayExecuteWithProject() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext context) {
        // The application decides from the edited entry's context, which can tell whether a
        // project is present.
        return getApplication().isApplicable(context);
    }

    @Override
    public ConfigurableScheduleTaskDto<?> createDto() {
        final String name = _specification.getName();
        final String signature = _specification.getSignature();
        // Every DTO names this generic executor, not the application's executor; its run and test
        // cast the context's task to ConfigurableScheduleTask and call execute or validate.
        final String executorClassName = ConfigurableScheduleTaskExecutor.class.getName();

        final ProjectRequirementOverriding projectRequirementOverriding = getApplication().getAspect(ProjectRequirementOverriding.TYPE);
        // A project is required unless the override aspect exists and allows running without one.
        // Example: no aspect gives true; an aspect returning true gives false.
        final boolean requiresProject = projectRequirementOverriding == null || !projectRequirementOverriding.tasksMayOperateWithoutProject();

        ScheduleTaskData data = null;
        try {
            // Any exception from createData is logged, and the DTO is built with null custom data.
            data = getApplication().createData();
        } catch (final Exception e) {
            Logging.logDebug("Failed creating data container for '" + _specification.getName() + "'. " + e.getMessage(), ConfigurableScheduleTaskFactory.class);
        }

        return ConfigurableScheduleTaskDto.create(name, signature, executorClassName, requiresProject, data);
    }

    private ScheduleTaskApplication<?> getApplication() {
        return _specification.getApplication();
    }

    @Override
    public ConfigurableScheduleTask<?> createTask(final ScheduleEntry scheduleEntry, final ConfigurableScheduleTaskDto dto) {
        // The entry must be a ScheduleEntryImpl, or the cast fails.
        return createTypedTask((ScheduleEntryImpl) scheduleEntry, dto);
    }

    private <D extends ScheduleTaskData> ConfigurableScheduleTask<D> createTypedTask(final ScheduleEntryImpl scheduleEntry,
                                                                                     final ConfigurableScheduleTaskDto<D> dto) {

        // Unchecked cast: the DTO's data type is taken to match the executor's type parameter.
        final ScheduleTaskExecutor<D> executor = (ScheduleTaskExecutor<D>) getApplication().getExecutor();

        return new ConfigurableScheduleTask<>(scheduleEntry, dto, executor);
    }

    @Override
    public boolean isFactoryFor(final ScheduleTask task) {
        if (task instanceof ConfigurableScheduleTask) {
            try {
                // Tasks match by the runtime class of their executors; a null executor on either
                // side raises the NullPointerException handled below.
                return ((ConfigurableScheduleTask) task).getExecutor().getClass() == getApplication().getExecutor().getClass();
            } catch (final NullPointerException npe) {
                Logging.logWarning("Schedule application " + _specification.getName() + "does not provide an executor.", ConfigurableScheduleTaskFactory.class);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isFactoryFor(final ScheduleTaskDTO dto) {
        if (dto instanceof ConfigurableScheduleTaskDto) {
            final ConfigurableScheduleTaskDto taskDto = (ConfigurableScheduleTaskDto) dto;
            // DTOs match by signature; a DTO with a null signature makes this call throw.
            return taskDto.getSignature().equals(_specification.getSignature());
        }
        return false;
    }

    @Override
    public TaskExecutor createTaskExecutor() {
        return new ConfigurableScheduleTaskExecutor();
    }

    @Override
    public <E> E createEditorFactory(final Class<E> factoryType, final ConfigurableScheduleTask task) {
        if (ScheduleTaskDialogFactory.class.isAssignableFrom(factoryType)) {
            try {
                final GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
                // The dialog factory class is loaded by name with this class's loader and needs a
                // public constructor taking the task and the specification. Every failure returns
                // null, as do factory types that are not dialog factories.
                final Class<?> concreteClass = classFactory.loadClass("de.galbevo.firstspirit.scheduling.ConfigurableScheduleTaskDialogFactory", getClass().getClassLoader());
                final Object object = concreteClass.getConstructor(ConfigurableScheduleTask.class, ScheduleTaskSpecification.class).newInstance(task, _specification);
                return factoryType.cast(object);
            } catch (final ClassNotFoundException e) {
                Logging.logError("Editor factory of '" + _specification.getName() + "' not found. " + e.getMessage(), e, ConfigurableScheduleTaskFactory.class);
                return null;
            } catch (final Exception e) {
                Logging.logError("Editor factory of '" + _specification.getName() + "' could not be created." + e.getMessage(), ConfigurableScheduleTaskFactory.class);
                return null;
            }
        }

        return null;
    }
}
