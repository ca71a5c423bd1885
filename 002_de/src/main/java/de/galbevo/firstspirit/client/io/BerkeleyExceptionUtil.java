/*
 * Walks an exception and each of its causes, and for every class whose name marks it as a
 * com.sleepycat.je or com.sleepycat7.je exception, puts a new ThreadLocal into any transient
 * ThreadLocal field that holds null. fixBerkeleyExceptionNPE drives the walk,
 * patchBerkeleyExceptionFields climbs the class hierarchy, and patchBerkeleyExceptionField handles
 * one field.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class BerkeleyExceptionUtil
{
	public static void fixBerkeleyExceptionNPE(final Throwable t)
	{
		Throwable ex = t;
		// Every link of the cause chain is patched, not just the top exception.
		while (ex != null)
		{
			final Class<? extends Throwable> exceptionClass = ex.getClass();
			BerkeleyExceptionUtil.patchBerkeleyExceptionFields(exceptionClass, ex);
			ex = ex.getCause();
		}
	}

	private static boolean isBerkeleyException(final Class<?> exceptionClass)
	{
		if (exceptionClass == null)
		{
			return false;
		}
		else
		{
			final String name = exceptionClass.getName();
			// Both the prefix and the "Exception" suffix must match, so
			// com.sleepycat.je.DatabaseException passes but com.sleepycat.je.Environment does not.
			return (name.startsWith("com.sleepycat.je.") || name.startsWith("com.sleepycat7.je.")) && name.endsWith("Exception");
		}
	}

	private static void patchBerkeleyExceptionFields(final Class<?> exceptionClass, final Throwable exception)
	{
		if (BerkeleyExceptionUtil.isBerkeleyException(exceptionClass))
		{
			for (final Field field : exceptionClass.getDeclaredFields())
			{
				BerkeleyExceptionUtil.patchBerkeleyExceptionField(field, exception);
			}
			// Recursion climbs superclasses only while they pass the name test, so inherited
			// fields are covered and Throwable ends the climb.
			BerkeleyExceptionUtil.patchBerkeleyExceptionFields(exceptionClass.getSuperclass(), exception);
		}
	}

	// Restores transient ThreadLocal fields that are null after deserialization.
	private static void patchBerkeleyExceptionField(final Field field, final Throwable exception)
	{
		if (ThreadLocal.class.equals(field.getType()) && Modifier.isTransient(field.getModifiers()))
		{
			try
			{
				field.setAccessible(true);
				final Object value = field.get(exception);
				// A ThreadLocal that is already set is left untouched.
				if (value == null)
				{
					final ThreadLocal<Object> threadLocal = new ThreadLocal<Object>();
					field.set(exception, threadLocal);
				}
			}
			catch (IllegalAccessException | RuntimeException e)
			{
				// A failure on one field is only logged, so the remaining fields are still
				// patched.
				Logging.logDebug("Unable to access field '" + field + "' - " + e, BerkeleyExceptionUtil.LOGGER);
			}
		}
	}


	private static final Class<?> LOGGER = BerkeleyExceptionUtil.class;
}
