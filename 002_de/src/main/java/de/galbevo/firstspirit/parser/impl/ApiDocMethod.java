/*
 * Implements the apiDoc template method. Parsing requires a positional first parameter and accepts
 * ALL as the only named parameter. eval lists the methods Invoker reports for a class, or for an
 * instance's class, and wraps each in ApiMethodWrapper. The wrappers' equality, hash and order
 * rest on method name and parameter types, so a HashSet merges equal ones and the result is
 * sorted. Without ALL:true, only methods that carry a comment are kept.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.eval.ClassEnhancer;
import de.galbevo.firstspirit.parser.eval.Invoker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the template method
 * <code>$apiDoc( &lt;instance&gt;|&lt;class&gt; [, ALL:&lt;boolean&gt; ] )$</code>
 * <p>
 * Returns the metainformations of the methods of a class or an instance as a sorted list.
 * <p>
 * The first parameter must be a class or instance expression. By default only methods
 * with an api comment are listed; with <code>ALL:true</code> all methods are listed.
 * Other parameter names are rejected.
 */

public class ApiDocMethod
		extends MethodImpl
{
	
	public static final String NAME = "apiDoc";
	/**
	 * Set from the ALL entry in eval and read in the same call when filtering methods.
	 */
	private boolean showAll;


	public ApiDocMethod( int line, int col )
	{
		super( NAME, line, col );

	}

    @Override
	public void addParameter( Expression param ) throws ParsingError
	{
		// Rejects a named parameter in first position, because eval reads argument 0 as the class
		// or instance to inspect.
		if (getParameters().size() == 0 && param instanceof NamedParameter)
		{
			throw new ParsingError( NAME+": first parameter must be class or instance expression", param.getSourceLine(), param.getSourceColumn() );
		}

		super.addParameter( param );

	}

	private final String ALL_PARAMETER_NAME = "ALL";

	@Override
	protected void checkParameter( NamedParameter param ) throws ParsingError
	{
		// ALL is the only accepted name, and only expressions that are AbstractExpression get the
		// boolean check.
		if ( this.ALL_PARAMETER_NAME.equals( param.getName() ) )
		{
			if ( param.getExpression() instanceof AbstractExpression )
			{
				AbstractExpression expr = (AbstractExpression) param.getExpression();
				if ( ! expr.mayReturnBoolean() )
				{
					throw new ParsingError( "apiDoc: unsupported parameter value for '"+param.getName() + "' - must be a boolean expression", param.getSourceLine(), param.getSourceColumn() );
				}
			}
		}
		else
		{
			throw new ParsingError( "apiDoc: unsupported parameter name '"+param.getName() + "'", param.getSourceLine(), param.getSourceColumn() );
		}

	}


	@Override
	public void checkSyntax() throws ParsingError
	{
		// Only an empty parameter list is rejected here, because named parameters are checked one
		// by one in checkParameter.
		if (getParameters().size() == 0)
		{
			throw new ParsingError( "apiDoc: needs at least one parameter 'class' or 'instance' expression", getSourceLine(), getSourceColumn() );
		}
		
	}

	@Override
    @SuppressWarnings({ "deprecation", "unchecked" })
	public Object eval( Evaluator evaluator ) throws Exception
	{
		List<Object> arguments =  getArguments( evaluator );
		Object param = arguments.get(0);
		// With more than one argument, the last one is cast to a map of named values. Only a value
		// equal to Boolean.TRUE turns showAll on, so null or any other value sets it to false.
		if (arguments.size() > 1)
		{
			// process control map
			final Map<String,Object> map = (Map<String,Object>) arguments.get(arguments.size()-1);
			this.showAll = Boolean.TRUE.equals( map.get(ALL_PARAMETER_NAME) );

		}

		Set<ApiMethodWrapper> result = new HashSet<ApiMethodWrapper>();
		Class type;
		// A Class argument is inspected directly, and any other value through its runtime class.
		if (param instanceof Class) type = (Class)param;
		else type = param.getClass();

		Set<Invoker.MethodWrapper> registeredInstanceMethods = Invoker.getAllMethods( type );
		for ( Invoker.MethodWrapper mWrap : registeredInstanceMethods )
		{
			if ( showAll  || mWrap.getComment() != null )
			{
				result.add( new ApiMethodWrapper( mWrap ) );
			}
		}

		// The set drops wrappers that compare equal before compareTo sorts the rest.
		List<ApiMethodWrapper> resultList = new ArrayList< ApiMethodWrapper>( result );
		Collections.sort( resultList );
		return resultList;
	}

	
	public static class ApiMethodWrapper implements Comparable< ApiMethodWrapper > 
	{
		private final Invoker.MethodWrapper _methodWrapper;
		private final Class[] _signature;
		private final int _hash;

		private ApiMethodWrapper( Invoker.MethodWrapper methodWrapper )
		{
			_methodWrapper = methodWrapper;
			_signature = methodWrapper.getSignature();
			
			// Computed once from name, parameter count and parameter types, e.g. foo(String, int)
			// gives "foo".hashCode() + 31*2 + 31*String.class.hashCode() +
			// 31*int.class.hashCode().
			int hash = _methodWrapper.getMethodName().hashCode() + 31 * _signature.length;
			for ( Class typeClass : _signature )
			{
				hash+=31*typeClass.hashCode();
			}
			_hash = hash;
			
		}

		
		// begin $qluenter ignore
		public Class		getDeclaringClass	()
		{
			return _methodWrapper.getDeclaringClass();
		}
		// end $qluenter ignore


		@ApiDoc( comment = "returns the name of the underlying method", since = "4.0.0" )
		public String		getMethodName	()
		{
			return _methodWrapper.getMethodName();
		}

		@ApiDoc( comment = "return type", since = "4.0.0" )
		public Class	getReturnType	()
		{
			return _methodWrapper.getReturnType();
		}

		@ApiDoc( comment = "parameter types", since = "4.0.0" )
		public Class[]		getSignature	()
		{
			// Returns a copy, so callers cannot change the array that hashing and comparison
			// depend on.
			return _signature.clone();
		}

		@ApiDoc( comment = "default api comment", since = "4.0.0" )
		public String		getComment	()
		{
			String comment = _methodWrapper.getComment();
			if ( comment != null ) return comment;
			return "";
		}

		@ApiDoc( comment = "a version string (e.g. 4.0.0) to indicate since when this method is available", since = "4.0.0" )
		public String getSince()
		{
			return _methodWrapper.getSince();
		}

		@ApiDoc( comment = "a list of version numbers (e.g. [\"4\", \"0\", \"0\"]) to indicate since when this method is available", since = "4.0.0" )
		public List<String> getVersions()
		{
			final String since = getSince();
			if (since == null)
			{
				return Collections.emptyList();
			}
			// The dot is escaped because a bare dot in a regex matches any character; "4.0.0"
			// becomes ["4", "0", "0"].
			return Arrays.asList( since.split( "\\." ) );
		}

		@ApiDoc( comment = "returns 'true' when the usage of the method is deprecated", since = "4.0.0" )
		public boolean	getDeprecated	()
		{
			return _methodWrapper.isDeprecated();
		}

		@Override
		public String toString()
		{
			
			// Builds an optional @Deprecated prefix, the return type, the name and comma-separated
			// parameter types, each type rendered by ClassEnhancer.
			final StringBuffer buf = new StringBuffer( 128 );
			if ( getDeprecated() )
			{
				buf.append( "@Deprecated " );
			}
			buf.append( ClassEnhancer.toString( getReturnType() ) );
			buf.append( " " );
			buf.append( _methodWrapper.getMethodName() );
			buf.append( "(" );
			if ( _signature.length > 0 ) 
			{
				buf.append( ClassEnhancer.toString( _signature[0] ) );
				for ( int i = 1 ; i < _signature.length; i++ )
				{
					buf.append( ", " );
					buf.append( ClassEnhancer.toString( _signature[ i ] ) );
				}
			}
			buf.append( ")");
			return buf.toString();
		}

		public int compareTo( ApiMethodWrapper o )
		{
		
			// Orders by name, then by parameter count, then by Invoker.compareClass on each
			// parameter in turn. For example, foo() sorts before foo(String) because 0 - 1 is
			// negative.
			int nameCompare = getMethodName().compareTo( o.getMethodName() );
			if ( nameCompare == 0 )
			{
				// compare method signatures
				if ( _signature.length != o._signature.length )
				{
					return _signature.length - o._signature.length;
				}
				for ( int i = 0 ; i < _signature.length ; i++ )
				{
					int result = Invoker.compareClass( _signature[ i ], o._signature[ i ] );
					if ( result != 0 )
					{
						return result;
					}
				}
				return 0;
			}
			return nameCompare;
		}

		@Override
		public int hashCode()
		{
			return _hash;
		}

		@Override
		public boolean equals( Object obj )
		{
			// Equality follows compareTo, so wrappers around different MethodWrapper objects are
			// equal when compareTo returns 0.
			return obj instanceof ApiMethodWrapper && ( obj == this || compareTo( (ApiMethodWrapper) obj ) == 0 );
		}

		

		
	}

}
