package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link java.net.URLClassLoader} with an extended {@link #toString()}.
 *
 */
public class ExtendedUrlClassLoader extends URLClassLoader
{
	/**
	 * Used both as the logging category and to detect exact instances of this class.
	 */
	private static final Class<?> LOGGER = ExtendedUrlClassLoader.class;


	/**
	 * Shared across all instances, so each loader gets a distinct id for toString.
	 */
	private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();

	/**
	 * an empty URL array
	 */
	static final URL[] EMPTY_URL_ARRAY = new URL[ 0 ];

	/**
	 * the individual id of this instance
	 */
	private final int _id = INSTANCE_COUNTER.getAndIncrement();

	/**
	 * description of the loader for debugging (e.g. mode and module), may be null
	 */
	private String _name;

	/**
	 * Creates a new instance of the {@link java.net.URLClassLoader}.
	 *
	 * @param urls urls used for searching for resources
	 * @return An instance of the {@link java.net.URLClassLoader}.
	 */
	public static ExtendedUrlClassLoader createExtendedUrlClassLoader( final URL[] urls )
	{
		return createExtendedUrlClassLoader( urls, null, null );
	}


	/**
	 * Creates a new instance of the {@link java.net.URLClassLoader}.
	 *
	 * @param urls    urls used for searching for resources
	 * @param parent  parent class loader
	 * @return An instance of the {@link java.net.URLClassLoader}.
	 */
	public static ExtendedUrlClassLoader createExtendedUrlClassLoader( final URL[] urls, final ClassLoader parent )
	{
		return createExtendedUrlClassLoader( urls, parent, null );
	}


	/**
	 * Creates a new instance of the {@link java.net.URLClassLoader}.
	 *
	 * @param urls    urls used for searching for resources
	 * @param parent  parent class loader
	 * @param factory stream handler factory to be used
	 * @return An instance of the {@link java.net.URLClassLoader}.
	 */
	public static ExtendedUrlClassLoader createExtendedUrlClassLoader( URL[] urls, ClassLoader parent, final URLStreamHandlerFactory factory )
	{
		if ( urls == null )
		{
			// A null URL array is treated as no URLs.
			urls = EMPTY_URL_ARRAY;
		}
		if ( parent == null )
		{
			// With no explicit parent, the thread context loader is used, then the system loader
			// if that is also null.
			parent = Thread.currentThread().getContextClassLoader();
			if ( parent == null )
			{
				parent = ClassLoader.getSystemClassLoader();
			}
		}

		return _create( urls, parent, factory );
	}

	/**
	 * Creates a new instance of the {@link java.net.URLClassLoader}.
	 *
	 * @param urls    urls to be used for the {@link java.net.URLClassLoader}
	 * @param parent  parent class loader to be used
	 * @param factory stream handler factory to be used
	 * @return class loader
	 */
	private static ExtendedUrlClassLoader _create( final URL[] urls, final ClassLoader parent, final URLStreamHandlerFactory factory )
	{
		// Always execute privileged
		return AccessController.doPrivileged( new PrivilegedAction<ExtendedUrlClassLoader>()
		{
			@Override
			public ExtendedUrlClassLoader run()
			{
				if ( factory != null )
				{
					// The factory constructor is used only when a factory was given; otherwise the
					// default URL handlers apply.
					return new ExtendedUrlClassLoader( urls, parent, factory );
				}
				else
				{
					return new ExtendedUrlClassLoader( urls, parent );
				}
			}
		} );

	}


	/**
	 * Creates a new instance of the {@link java.net.URLClassLoader}.
	 */
	ExtendedUrlClassLoader()
	{
		super( EMPTY_URL_ARRAY );
		traceCreation();
	}


	/**
	 * Creates a new instance of the {@link java.net.URLClassLoader}.
	 *
	 * @param urls   urls used for searching for resources
	 * @param parent parent class loader
	 */
	ExtendedUrlClassLoader( final URL[] urls, final ClassLoader parent )
	{
		super( urls, parent );
		traceCreation();
	}


	private ExtendedUrlClassLoader( final URL[] urls, final ClassLoader parent, final URLStreamHandlerFactory factory )
	{
		super( urls, parent, factory );
		traceCreation();
	}


	/**
	 * Creates a new instance with a description for debugging.
	 */
	public ExtendedUrlClassLoader( final String name, final ClassLoader parent, final URL... urls )
	{
		this( name, parent, urls, null );
	}


	/**
	 * Creates a new instance with a description for debugging and an optional url stream handler factory.
	 */
	public ExtendedUrlClassLoader( final String name, final ClassLoader parent, final URL[] urls, final URLStreamHandlerFactory factory )
	{
		super( urls, parent, factory );
		_name = name;
		traceCreation();
	}


	public int getId()
	{
		return _id;
	}


	/**
	 * @return the description followed by ", ", or an empty string without description
	 */
	public String getDebugInfo()
	{
		return _name != null ? _name + ", " : "";
	}


	private void traceCreation()
	{
		// Traces only for exact instances, not subclasses such as CombinedClassLoader, whose
		// toString may read fields not yet set while the superclass constructor runs.
		if ( getClass() == LOGGER && Logging.isTraceEnabled( LOGGER ) )
		{
			// The exception is never thrown; it only records the creating call stack in the log.
			Logging.logTrace( "created " + this, new Exception( "backtrace" ), LOGGER );
		}
	}


	@Override
	protected Class<?> findClass( final String name ) throws ClassNotFoundException
	{
		return super.findClass( name );
	}


	@Override
	public String toString()
	{
		// Appends the instance id, e.g. "...URLClassLoader@1b2c3d-7", to tell apart loaders with
		// equal hashes in logs.
		return super.toString() + '-' + _id;
	}
}
