package de.galbevo.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A localizable <code>RuntimeException</code> carrying an optional error code.
 * 
 * 
 */
public class UncheckedException extends RuntimeException implements LocalizableError
{

	/**
	 * Global statically defined serial version unique id.
	 */
	private static final long serialVersionUID = 1L;
		
	/**
	 * Error code of this exception, see {@link #getErrorCode()}.
	 */
	private String _errorCode;
	private boolean _info;
	
	/**
	 * Constructs an instance.
	 */
	public UncheckedException() {
		super();
	}

	/**
	 * Constructs an instance with a given detail message.
	 */
	public UncheckedException(final String message) {
		super(message);
	}

	/**
	 * Constructs an instance with a given detail message and cause.
	 */
	public UncheckedException(final String message, final Throwable cause) {
		super(message, cause);
	}

    /**
     * Constructs an instance with a given detail message, cause and error code.
     */
    public UncheckedException(final String message, final Throwable cause, final String errorCode) {
        super(message, cause);
        setErrorCode(errorCode);
    }

    /**
     * Constructs an instance with a given cause.
     */
    public UncheckedException(final Throwable cause) {
        super(cause);
        // Takes the code from a LocalizableError cause so the code is kept when the cause is
        // wrapped.
        if (cause instanceof LocalizableError) {
            setErrorCode(((LocalizableError) cause).getErrorCode());
        }
    }

    /**
     * Constructs an instance with a given cause and error code.
     */
    public UncheckedException(final Throwable cause, final String errorCode) {
        super(cause);
        setErrorCode(errorCode);
    }

    /**
     * Constructs an instance with a given detail message and error code.
     */
    public UncheckedException(final String message, final String errorCode) {
        super(message);
        setErrorCode(errorCode);
    }

    /**
	 * Convenience-method to wrap the cause in an UncheckedException in case the
	 * cause can't be threw directly (because of the
	 * <code>RuntimeException</code>-signatur).
	 * 
	 * @param cause
	 *            the cause, possibly null (will be ignored)
	 */
	public static void wrapOrRethrow(final Throwable cause) {
		// A null cause returns normally, so code after the call still runs.
		if (cause != null) {
			// Runtime exceptions are rethrown as they are, not wrapped, so callers still see the
			// original type.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			} else {
				throw new UncheckedException(cause);
			}
		}
	}
	
	
	/**
	 * Adds the error code to our exception.
	 * @param errorCode
	 */
	public final void setErrorCode(final String errorCode) {
		_errorCode = errorCode;
	}
	
	/**
	 * Default error code collected from <code>LocalizableError</code> cause instances.
	 * Use the method {@link #setErrorCode(String)} to add code to our exception.
	 */
	@Override
	public String getErrorCode() {
		// Falls back to the cause's code only for this exact class; subclasses must set their own
		// code.
		if ((_errorCode == null) && (getClass() == UncheckedException.class) && (getCause() instanceof LocalizableError)) {
			return ((LocalizableError)getCause()).getErrorCode();
		}
		
		return _errorCode;
	}
	
	@Override
	public String getLocalizedMessage(final ResourceBundle bundle) {
        String errorCode = getErrorCode();

        if (errorCode == null) {
            final String className = getClass().getName();
            // Used only for the debug log entry that shows where the exception was created.
            final StackTraceElement allocatedAt = getStackTrace()[0];
            de.galbevo.common.base.Logging.logDebug("instance of class " + className + " has no error code, created at " + allocatedAt.getClassName() + '(' + allocatedAt.getFileName() + ':' + allocatedAt.getLineNumber() + ')', UncheckedException.class);
            // Strips the 12-character "firstspirit." prefix, e.g. firstspirit.Foo gives the key
            // fs-resource.Foo.
            if (className.startsWith("firstspirit.")) {
                errorCode = "fs-resource." + className.substring(12);
            } else {
                errorCode = "fs-resource." + className;
            }
        }
        
		String result;
		try {
			result = bundle.getString(errorCode);
		} catch (MissingResourceException e) {
			result = null;
		}
		// A missing bundle key falls back to the message, and the message falls back to toString,
		// so the result is never null.
		if (result == null) {
            result = getLocalizedMessage();
        }
		
		if (result != null) {
            return result;
        } else {
            return toString();
        }
	}
	
    @Override
    public Map<String, Object> getContext() {
        // A plain wrapper shows its cause's context, matching how getErrorCode falls back to the
        // cause.
        if ((getClass() == UncheckedException.class) && (getCause() instanceof LocalizableError)){
            return ((LocalizableError)getCause()).getContext();
        }

        return constructContext(this);
    }

    /**
     * Constructs a map with all public methods containing getX() of the given object and their invoked value.
     * 
     * @param instance The object to create the context information for.
     * @return A map with property names and their current value.
     */
	public static Map<String, Object> constructContext(final Object instance) {
		final Map<String, Object> context = new HashMap<String, Object>();
		// getMethods covers inherited public methods, including getClass, so a "class" entry is
		// always added.
		for (Method method : instance.getClass().getMethods()) {
			final String name = method.getName();
			if (
				Modifier.isPublic(method.getModifiers())
			  &&method.getParameterTypes().length == 0
			  &&name.length() > 3
              &&name.startsWith("get")
              &&!"getContext".equals(method.getName())){
				method.setAccessible(true);
				try {
					// Turns the getter name into a property key by dropping "get" and lowercasing
					// the next letter, e.g. getErrorCode gives errorCode.
					context.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), method.invoke(instance));
				} catch (IllegalAccessException e) {
                    de.galbevo.common.base.Logging.logError("UncheckedException.constructContext() - " + e, e, UncheckedException.class);
                } catch (InvocationTargetException e) {
                    de.galbevo.common.base.Logging.logError("UncheckedException.constructContext() - " + e, e, UncheckedException.class);
				}
			}
		}
		
		return context;
	}
	
	/**
	 * Returns this so the call can be chained onto the constructor in a throw statement.
	 */
	public UncheckedException setInfo(){
		_info = true;
		return this;
	}
	
	@Override
	public boolean isInfoOnly(){
		return _info;
	}
}
