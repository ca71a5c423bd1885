package de.galbevo.firstspirit.scheduling;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.ClassLoaderObjectInputStream;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * The DTO for the scheduler task.
 *
 * @param <D> custom data type of the task set by the schedule entry configuration
 */
public final class ConfigurableScheduleTaskDto<D extends ScheduleTaskData> extends ScheduleTaskDTO {

	/**
	 * Changing this breaks reading DTOs that were serialized with the current value.
	 */
	private static final long serialVersionUID = 3L;

	/** Logger instance. */
	private static final Class<?> LOGGER = ConfigurableScheduleTaskDto.class;

	/** Unique signature of the associated specification. */
	private String _signature;

	/** Class name of the corresponding executor. */
	private String _executorClassName;

	/** {@code true} if and only if this task requires a project to operate on. */
	private boolean _requiresProject;

	/** The custom data contained in this task. Will be {@code null} if the data is transferred in a serialized form. */
	private D _customData;

	/** The serialized form of the {@link #_customData}. */
	private String _serialData;


	// ----- constructors -------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Constructs an uninitialized DTO that is filled thereafter, e.g. by deserialization.
	 */
	ConfigurableScheduleTaskDto() {}

	/**
	 * Constructs the DTO using the values provided by the {@link de.galbevo.firstspirit.scheduling.ScheduleTaskApplication}.
	 *
	 * @param name {@link ScheduleTaskSpecification#getName()}
	 * @param signature {@link ScheduleTaskSpecification#getSignature()}
	 * @param executorClassName {@link Class#getName()} of the executor
	 * @param requiresProject whether a project is required
	 * @param data the custom data
	 */
	private ConfigurableScheduleTaskDto(final String name, final String signature, final String executorClassName, final boolean requiresProject, D data) {
		super(name);
		_signature = signature;
		_executorClassName = executorClassName;
		_requiresProject = requiresProject;

		// The data is stored as given, not copied. ConfigurableScheduleTask.setCustomData does the
		// cloning.
		_customData = data;
	}

	/**
	 * Factory method to create the DTO.
	 *
	 * @param name {@link ScheduleTaskSpecification#getName()}
	 * @param signature {@link ScheduleTaskSpecification#getSignature()}
	 * @param executorClassName {@link Class#getName()} of the executor
	 * @param requiresProject whether a project is required
	 * @param data the custom data
	 * @param <T> the custom data implementation type
	 * @return the created DTO.
	 */
	static <T extends ScheduleTaskData> ConfigurableScheduleTaskDto<T> create(final String name, final String signature, final String executorClassName, final boolean requiresProject, final T data) {
		return new ConfigurableScheduleTaskDto<>(name, signature, executorClassName, requiresProject, data);
	}


	// ----- public api ---------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Getter for the signature of the associated specification.
	 *
	 * @return the signature.
	 */
	public String getSignature() {
		return _signature;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExecutorClassName() {
		return _executorClassName;
	}

	/**
	 * Getter for the custom data contained in this task.
	 *
	 * @return the custom data.
	 */
	public D getCustomData() {
		return _customData;
	}

	/**
	 * Setter for the custom data contained in this task.
	 *
	 * @param customData the custom data.
	 */
	public void setCustomData(final D customData) {
		_customData = customData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isProjectTask() {
		return _requiresProject;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConfigurableScheduleTaskDto<D> clone() {
		// Custom data is deep-copied via its own clone(). All other fields are as super.clone()
		// leaves them.
		final ConfigurableScheduleTaskDto<D> clone = (ConfigurableScheduleTaskDto<D>) super.clone();
		if (_customData != null) {
			clone._customData = (D) _customData.clone();
		}

		return clone;
	}


	// ----- internal api -------------------------------------------------------------------------------------------------------------------------------------

	Object writeReplace() {
		if (_customData == null)
			return this;

		final ConfigurableScheduleTaskDto<D> clone = clone();
		// Only the XML form is written. It is built from this instance's data, because the clone's
		// data has just been cleared.
		clone.setCustomData(null);
		clone._serialData = AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				return XmlSerializer.toXml(_customData);
			}
		});

		return clone;
	}

	/**
	 * Rebuilds the data from XML with the stream's class loader when one is supplied, otherwise
	 * with the loader of this class. The XML is then dropped, so only one form is held at a time.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		if (_serialData != null) {
			final ClassLoader classLoader = in instanceof ClassLoaderObjectInputStream ? ((ClassLoaderObjectInputStream) in).getClassLoader() : getClass().getClassLoader();
			_customData = loadFromXml(_serialData, classLoader);
			_serialData = null;
		}
	}

	private static <T> T loadFromXml(final String data, final ClassLoader classLoader) throws IOException {
      // A class that cannot be found is logged as a warning and that object becomes null, instead
      // of an exception being thrown.
      XmlSerializer.ErrorHandler errorHandler = new XmlSerializer.ErrorHandler() {
         @Override
         public Object onError(final ClassNotFoundException e, final Object object) {
            Logging.logWarning("failed to read custom data from " + data + ", class '" + e.getMessage() + "' not found, trying to skip...", LOGGER);
            return null;
         }
      };
    	// While the feature is enabled, the XML is read without the privileged block.
    	if (TsFeatures.TS_180337.isEnabled()) {
	      return (T) XmlSerializer.fromXml(new StringReader(data), classLoader, errorHandler);
      }
      else
      {
    		try {
    			return AccessController.doPrivileged(new PrivilegedExceptionAction<T>() {
    				@Override
    				public T run() throws IOException {
    					return (T) XmlSerializer.fromXml(new StringReader(data), classLoader, errorHandler);
    				}
    			});
    		}
    		catch (final PrivilegedActionException e) {
    			// An IOException is rethrown unchanged. Any other cause is passed to
    			// Objects.rethrowException.
    			final Throwable cause = e.getCause();
    			if (cause instanceof IOException)
    				throw (IOException) cause;
    			Objects.rethrowException(cause);
    		}
      }
		return null; // throwing statement above does not actually return
	}
}
