/*
 * Turns the statistics getters of DBConnectionManager.ManagerMBean into one JMX CompositeData row
 * per pool. A static initialiser scans that interface once and keeps each parameterless get or is
 * method with a numeric, boolean or String result. From these it builds a CompositeType whose
 * first item is the pool's MBean name. getCompositeData then calls the kept getters on a given
 * MBean in the same order.
 */
package de.galbevo.or.impl.connection;

import de.galbevo.common.ApiDoc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Utility class to create a JMX attr collection from a {@link DBConnectionManager.ManagerMBean}.
 */
class DBConnectionMBeanUtil
{
	private static final String NAME = "DBConnectionMBean";
	private static final String DESCRIPTION = "Connection pool information provided by DBConnectionManager";
	private static final String MBEAN_NAME_NAME = "MBeanName";
	private static final String MBEAN_NAME_DESCRIPTION = "JMX name of connection pool MBean";
	/**
	 * METHODS[i] supplies the item named METHOD_NAMES[i + 1]; index 0 always holds the MBean name.
	 */
	private static final Method[] METHODS;
	private static final String[] METHOD_NAMES;
	private static final CompositeType TYPE;

	static
	{
		final List<Method> methods = new ArrayList<Method>();
		final List<String> names = new ArrayList<String>();
		final List<String> descriptions = new ArrayList<String>();
		final List<OpenType<?>> types = new ArrayList<OpenType<?>>();

		names.add(MBEAN_NAME_NAME);
		descriptions.add(MBEAN_NAME_DESCRIPTION);
		types.add(SimpleType.STRING);
		// getDeclaredMethods returns no fixed order, but methods and names are filled in the same
		// pass and so stay aligned; an int getPoolSize annotated with ApiDoc becomes item PoolSize
		// of type INTEGER, described by the annotation comment.
		for (final Method method: DBConnectionManager.ManagerMBean.class.getDeclaredMethods())
		{
			final OpenType<?> type = getReturnType(method);
			if (type != null)
			{
				methods.add(method);
				names.add(getName(method));
				descriptions.add(getDescription(method));
				types.add(type);
			}
		}
		METHODS = methods.toArray(new Method[methods.size()]);
		METHOD_NAMES = names.toArray(new String[names.size()]);
		try
		{
			TYPE = new CompositeType(NAME, DESCRIPTION,
				METHOD_NAMES, descriptions.toArray(new String[descriptions.size()]),
				types.toArray(new OpenType[types.size()]));
		}
		catch (final OpenDataException e)
		{
			// A type that cannot be built, such as one where getFoo and isFoo both map to item
			// Foo, makes class initialisation fail.
			throw new IllegalStateException(e);
		}
	}

	static CompositeData getCompositeData(final String mBeanName, final DBConnectionManager.ManagerMBean mBean)
	{
		try
		{
			final Object[] values = new Object[METHODS.length + 1];
			values[0] = mBeanName;
			for (int i = 0; i < METHODS.length; i++)
			{
				// Each getter runs on the given MBean with no arguments, and its boxed result
				// matches the item type chosen at scan time.
				values[i + 1] = METHODS[i].invoke(mBean);
			}
			return new CompositeDataSupport(TYPE, METHOD_NAMES, values);
		}
		catch (final OpenDataException | InvocationTargetException | IllegalAccessException e)
		{
			// A failing getter or a value that does not fit its item type surfaces as
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	private static OpenType<?> getReturnType(final Method method)
	{
		// Void and parameterised methods are left out of the row, and an is method is accepted for
		// every listed return type, not only boolean.
		if ((method.getName().startsWith("get") || method.getName().startsWith("is")) && method.getParameterTypes().length == 0)
		{
			final Class<?> type = method.getReturnType();
			if (int.class.equals(type) || Integer.class.equals(type))
			{
				return SimpleType.INTEGER;
			}
			if (long.class.equals(type) || Long.class.equals(type))
			{
				return SimpleType.LONG;
			}
			if (float.class.equals(type) || Float.class.equals(type))
			{
				return SimpleType.FLOAT;
			}
			if (double.class.equals(type) || Double.class.equals(type))
			{
				return SimpleType.DOUBLE;
			}
			if (boolean.class.equals(type) || Boolean.class.equals(type))
			{
				return SimpleType.BOOLEAN;
			}
			if (String.class.equals(type))
			{
				return SimpleType.STRING;
			}
		}
		return null;
	}

	private static String getName(final Method method)
	{
		final String name = method.getName();
		// The length checks keep a method named just get or is under its full name rather than an
		// empty item name.
		if (name.startsWith("get") && name.length() > 3)
		{
			return name.substring(3);
		}
		if (name.startsWith("is") && name.length() > 2)
		{
			return name.substring(2);
		}
		return name;
	}

	private static String getDescription(final Method method)
	{
		final ApiDoc doc = method.getAnnotation(ApiDoc.class);
		if (doc != null)
		{
			return doc.comment();
		}
		// Without an ApiDoc annotation the method name serves as the item description.
		return method.getName();
	}
}
