/*
 * Answers JAAS callbacks for a login attempt from one HTTP request. The constructor takes the user
 * and password from a Basic Authorization header if one is present. handle falls back to request
 * data when the header gave no value: it tries several names in order, and for each name it checks
 * the request parameter, then the session attribute, then the cookie, then a "/name=value" URI
 * segment. A found value of the form "$cookie.x" or "$session.x" is replaced by that cookie or
 * session attribute.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.access.auth.PropertyCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebCallbackHandler implements CallbackHandler
{
	public static final String RESOLVE_COOKIE = "$cookie.";
	public static final String RESOLVE_SESSION = "$session.";

	private final HttpServletRequest _request;
	private final HttpServletResponse _response;
	private String _user;
	private String _password;

	public WebCallbackHandler(final HttpServletRequest request, final HttpServletResponse response)
	{
		_request = request;
		_response = response;
		String authorization = request.getHeader( "Authorization" );
		if ( authorization != null )
		{
			// substring(6) skips "Basic " and the password is split at the first colon, so decoded
			// "user:pa:ss" gives user "user" and password "pa:ss". A header of only "Basic", or
			// decoded text without a colon, throws inside the try, and both values become null.
			if ( authorization.startsWith( "Basic" ) )
			{
				try
				{
					// new String(byte[]) decodes with the platform default charset.
					String userAndPass = new String( CryptoUtilities.base64Decode(
							authorization.substring( 6 ).trim() ) );
					int index = userAndPass.indexOf( ':' );
					_user = userAndPass.substring( 0, index );
					_password = userAndPass.substring( index + 1 );
				}
				catch ( Exception e )
				{
					_user = null;
					_password = null;
					Logging.logWarning( "couldn't get basic authentication!", e, WebCallbackHandler.class );
				}
			}
			else
			{
				// no basic authentication
				_user = null;
				_password = null;
			}
		}
		else
		{
			_user = null;
			_password = null;
		}
	}

	@Override
	public void handle( final Callback[] callbacks ) throws IOException, UnsupportedCallbackException
	{
		// Callbacks are filled in array order. An unsupported one throws in the middle of the
		// array, after the earlier callbacks have already been filled.
		for ( final Callback callback : callbacks )
		{
			if ( callback instanceof NameCallback )
			{
				NameCallback nameCallback = (NameCallback) callback;
				if ( _user != null )
				{
					nameCallback.setName( _user );
				}
				else
				{
					nameCallback.setName( findParameter( _request, "j_user", "login.user", "login.name" ) );
				}
			}
			else if ( callback instanceof PasswordCallback )
			{
				PasswordCallback pwdCallback = (PasswordCallback) callback;
				if ( _password != null )
				{
					pwdCallback.setPassword( _password.toCharArray() );
				}
				else
				{
					String password = findParameter( _request, "j_password", "login.password", "login.plainPassword" );
					pwdCallback.setPassword( ( password != null ) ? password.toCharArray() : null );
				}
			}
			else if ( callback instanceof PropertyCallback )
			{
				PropertyCallback propertyCallback = (PropertyCallback) callback;

				final String name = propertyCallback.getPropertyName();
				if ( "invalidate".equals( name ) )
				{
					// The value is "false" for HEAD requests and for Java Web Start clients, whose
					// user agent starts with "JNLP/" and contains " javaws/". It is "true" for all
					// others.
					boolean headRequest = "HEAD".equals( _request.getMethod() );
					if ( ! headRequest )
					{
						// Java Web Start requests are treated like HEAD requests
						String userAgent = _request.getHeader( "user-agent" );
						if (userAgent != null && userAgent.startsWith( "JNLP/" ) && userAgent.contains( " javaws/" ))
						{
							headRequest = true;
						}
					}
					propertyCallback.setPropertyValue( String.valueOf( ! headRequest ) );
				}
				else
				{
					// Any other property is looked up under its bare name, then with a "login."
					// prefix, then with an "FS_" prefix; the first value found wins.
					String value = findParameter( _request, name, "login." + name, "FS_" + name );
					propertyCallback.setPropertyValue( value );
				}
			}
			else if ( callback instanceof WebCallback )
			{
				WebCallback webCallback = (WebCallback) callback;
				webCallback.setRequest( _request );
				webCallback.setResponse( _response );
			}
			else
			{
				throw new UnsupportedCallbackException( callback, "unsupported callback!" );
			}
		}
	}

	private String getParameter( final HttpServletRequest request, final String name )
	{
		String result = request.getParameter( name );
		if ( result == null )
		{
			// getSession() creates a session if the request has none.
			result = (String) request.getSession().getAttribute( name );
			if ( result == null )
			{
				String cookie = getCookieValue( request, name );
				if ( cookie != null )
				{
					return cookie;
				}
				String uri = request.getRequestURI();
				// For name "j_user" and URI "/fs/j_user=abc/start", pos is the slash before
				// "j_user", so the value starts at pos+2+6 and ends at the next slash, giving
				// "abc". With no later slash it runs to the end of the URI.
				int pos = uri.indexOf( '/' + name + '=' );
				if ( pos >= 0 )
				{
					int next = Math.max( uri.indexOf( '/', pos + 1 ), uri.indexOf( '?', pos + 1 ) );
					result = ( next > 0 ) ? uri.substring( pos + 2 + name.length(), next ) : uri.substring( pos + 2 + name.length() );
				}
			}
		}
		return result;
	}

	private String findParameter( final HttpServletRequest request, final String... names )
	{
		for ( String name : names )
		{
			final String result = getParameter( request, name );
			if ( result != null )
			{
				// Only the first value found is resolved, and it is resolved only once, so a
				// cookie holding "$session.x" is returned as written.
				return resolveParameter( request, result );
			}
		}
		return null;
	}

	private String getCookieValue( final HttpServletRequest request, final String name )
	{
		Cookie[] cookies = request.getCookies();
		if ( cookies != null )
		{
			for ( Cookie cookie : cookies )
			{
				if ( name.equals( cookie.getName() ) )
				{
					// the cookie value may be URL-encoded
					return mayDecode( cookie.getValue() );
				}
			}
		}
		return null;
	}

	private String mayDecode( final String value )
	{
		try
		{
			// Decoding happens only when a '%' is present, so "a+b" stays "a+b" while "a+b%21"
			// becomes "a b!".
			return ( value != null && value.contains( "%" ) ) ? URLDecoder.decode( value, "UTF-8" ) : value;
		}
		catch ( UnsupportedEncodingException e )
		{
			return value;
		}
	}

	/**
	 * simple parameter substitution...
	 */
	private String resolveParameter( final HttpServletRequest request, final String parameter )
	{
		if ( parameter == null )
		{
			return null;
		}

		if ( parameter.startsWith( RESOLVE_COOKIE ) )
		{
			return getCookieValue( request, parameter.substring( RESOLVE_COOKIE.length() ) );
		}
		else if ( parameter.startsWith( RESOLVE_SESSION ) )
		{
			final Object obj = request.getSession().getAttribute( parameter.substring( RESOLVE_SESSION.length() ) );
			if ( obj != null )
			{
				return obj.toString();
			}
			return null;
		}
		return parameter;
	}
}
