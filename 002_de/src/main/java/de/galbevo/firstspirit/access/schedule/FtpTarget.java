package de.galbevo.firstspirit.access.schedule;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Fuer die Kommunikation per FTP.<br>
 * <u>Klartext</u><br>
 * Beim normalen Login muss der Benutzername und das Passwort explizit uebergeben werden.
 * <p/>
 * <u>Login ueber SSO-Karten (Standard)</u><br>
 * Hier muss diese Einstellung explizit gesetzt werden, da eine Authentifizierung
 * auf der Hex-Dump Ausgabe des SSO-Karten FTP-Protokolls basiert.
 * Hierdurch ist gewaehrleistet, dass kein Klartext-Passwort gesendet wird.
 * Diese Auswahl setzt allerdings voraus, dass die Schluesseldateien auf dem
 * ausfuehrenden Server vorhanden und gueltig sind.
 */
public interface FtpTarget extends DeployTarget
{
	/**
	 * Values for setProxyType and getProxyType.
	 */
	enum FtpProxyType
	{
		UserAtSite,

		UserWithLogin
	}


	/**
	 * Kennzeichnung fuer FTP-Server Typen
	 */
	enum FtpServerType
	{
		/**
		 * Unix-Server
		 */
		UNIX( "UNIX" ),

		/**
		 * Windows-Server
		 */
		WIN( "WINDOWS" ),

		/**
		 * OS/400-Server
		 */
		OS400( "OS/400" ),

		/**
		 * VMS-Server
		 */
		VMS( "VMS" ),

		/**
		 * MVS-Server
		 */
		MVS( "MVS" ),

		/**
		 * AIX-Server<br />
		 * AIX wird per UNIX repraesentiert, aber erlaubt das Anlegen von mixed-case Dateinamen.
		 */
		AIX( "de.galbevo.firstspirit.server.scheduler.AixFtpEntryParser", "AIX" );

		/**
		 * The value forId matches against. For every constant except AIX it equals the display
		 * name, e.g. WIN has both id and display name "WINDOWS".
		 */
		private final String _id;
		/**
		 * Text shown in the GUI. It differs from the id only for AIX.
		 */
		private final String _displayName;


		/**
		 * For constants whose id and display name are the same string.
		 */
		FtpServerType( final String id )
		{
			// Delegates so both fields are assigned in one place.
			this( id, id );
		}


		/**
		 * Only AIX uses this form. Its id is a class name string, while its display name is the
		 * short "AIX".
		 */
		FtpServerType( final String id, final String displayName )
		{
			_id = id;
			_displayName = displayName;
		}


		/**
		 * Returns the id required for several FTP*Config_getRemoteServer(). Be aware that this id is
		 * neither needed to configure a ftp server nor is it displayed in the GUI.
		 *
		 * @return the id
		 */
		public String getId()
		{
			// The deprecated SYST_* constants are initialised from this value when the interface
			// loads, so changing an id changes them too.
			return _id;
		}


		/**
		 * Returns the ftp server type matching the given id
		 *
		 * @param id
		 *          the id, see {@link #getId()}
		 * @return the server type, or null if no {@link FtpServerType} instance wih the given id can be found
		 */
		public static FtpServerType forId( final String id )
		{
			// Scans all six constants in declaration order and returns the first match. Since ids
			// are distinct, at most one can match.
			for( FtpServerType type : values() )
			{
				// id must not be null: equals is called on the argument, so null throws
				// NullPointerException instead of returning null. Matching is case-sensitive, so
				// "unix" finds nothing.
				if( id.equals( type.getId() ) )
				{
					return type;
				}
			}
			// Unknown ids yield null. This includes display names that are not ids: forId("AIX")
			// is null because AIX's id is the class name string.
			return null;
		}


		/**
		 * Returns the name to display in the GUI
		 *
		 * @return the display name
		 */
		public String getDisplayName()
		{
			// Used only for display and never for lookup; forId ignores it.
			return _displayName;
		}
	}

	/**
	 * Returns the id for UNIX servers. For doc of this id:
	 * see {@link FtpServerType#getId()}.
	 *
	 * @deprecated Use {@link FtpServerType#UNIX}
	 */
	@Deprecated
	String SYST_UNIX = FtpServerType.UNIX.getId();

	/**
	 * Returns the id for NT/Windows servers. For doc of this id:
	 * see {@link FtpServerType#getId()}.
	 *
	 * @deprecated Use {@link FtpServerType#WIN}
	 */
	@Deprecated
	String SYST_NT = FtpServerType.WIN.getId();

	/**
	 * Returns the id for OS400 servers. For doc of this id:
	 * see {@link FtpServerType#getId()}.
	 *
	 * @deprecated Use {@link FtpServerType#OS400}
	 */
	@Deprecated
	String SYST_OS400 = FtpServerType.OS400.getId();

	/**
	 * Returns the id for VMS servers. For doc of this id:
	 * see {@link FtpServerType#getId()}.
	 *
	 * @deprecated Use {@link FtpServerType#VMS}
	 */
	@Deprecated
	String SYST_VMS = FtpServerType.VMS.getId();

	/**
	 * Returns the id for MVS servers. For doc of this id:
	 * see {@link FtpServerType#getId()}.
	 *
	 * @deprecated Use {@link FtpServerType#MVS}
	 */
	@Deprecated
	String SYST_MVS = FtpServerType.MVS.getId();


	/**
	 * Returns the host address of this instance.
	 *
	 * @return host address
	 */
	String getHost();


	/**
	 * Set the host address of this instance.
	 *
	 * @param host
	 *          host address
	 */
	void setHost( String host );


	/**
	 * Return the user id of this instance.
	 *
	 * @return user id
	 */
	String getLogin();


	/**
	 * Set the user id of this instance.
	 *
	 * @param user
	 *          user id
	 */
	void setLogin( String user );


	/**
	 * Return the user password of this instance.
	 *
	 * @return user password
	 */
	String getPassword();


	/**
	 * Set the user password of this instance.
	 *
	 * @param password
	 *          user password
	 */
	void setPassword( String password );


	/**
	 * Returns the id of the FTP server type.
	 *
	 * @return server type
	 * @see FtpServerType
	 */
	String getFtpServerType();


	/**
	 * Sets the FTP server type.
	 *
	 * @param serverType
	 *          server type
	 * @see FtpServerType
	 */
	void setFtpServerType( String serverType );


	/**
	 * <p>getLocalActiveMode.</p>
	 *
	 * @return a boolean.
	 */
	boolean getLocalActiveMode();


	/**
	 * <p>setLocalActiveMode.</p>
	 *
	 * @param localActiveMode a boolean.
	 */
	void setLocalActiveMode( boolean localActiveMode );


	/**
	 * Returns the path to the source directory on the FTP server
	 *
	 * @return source directory, may be <code>null</code>
	 */
	String getSourceDirectory();


	/**
	 * Sets the source directory of the file on the FTP server.
	 *
	 * @param sourceDirectory
	 *          source directory, may be <code>null</code>
	 */
	void setSourceDirectory( String sourceDirectory );

	/**
	 * Return the TimeZone of the remote FTP Server
	 * @return The Time zone to use on the remote side.
	 */
	TimeZone getServerTimeZone();


	/**
	 * Set the TimeZone of the remote FTP Server
	 * @param timeZone the Time zone to use on the remote side.
	 */
	void setServerTimeZone( TimeZone timeZone );

	/**
	 * Set the Default Local Language of the FTP Server. This will be used, when the ftp command
	 * <code>LANG ...</code> was no success.
	 * @return the local language
	 */
	Locale getServerLanguageLocale();


	/**
	 * set the Default local language of the FTP Server. The Locale must be a valid locale.
	 * otherwise the default Locale of the server will be used.
	 * @param lang the language to use on the remote side.
	 */
	void setServerLanguageLocale( Locale lang );


	/**
	 * Default TimeFormat Of the remote FTP server if not set the format is read through the Language command.
	 * @return the format of the remote server
	 */
	String getDefaultTimeFormat();


	/**
	 * set the Default Time Format of the remote FTP server. If this value is <code>null</code> the
	 * format is read through the Language command.
	 * @param format the new format to use
	 */
	void setDefaultTimeFormat( final String format );


	/**
	 * The Fallback Time FOrmat to be used as long the real format is not found for real.
	 * @return the fall back time format.
	 */
	String getFallbackTimeFormat();


	/**
	 * set the new Fallback TimeFormat of the remote FTP server. If this value is <code>null</code> the
	 * format is read through the Language command.
	 * @param format the new format to use
	 */
	void setFallbackTimeFormat( final String format );

	/**
	 * returns <code>true</code> if the data transmission will be done in ASCII mode.
	 * @return true when data will be transmitted in ascii
	 */
	boolean getUseAsciiMode();


	/**
	 * set the new ascii mode.
	 * @param ascii <code>true</code> to transmit data in ascii, otherwise binary
	 */
	void setUseAsciiMode( final boolean ascii );


	/**
	 * <p>getUseProxy.</p>
	 *
	 * @return a boolean.
	 */
	boolean getUseProxy();


	/**
	 * <p>setUseProxy.</p>
	 *
	 * @param useProxy a boolean.
	 */
	void setUseProxy( final boolean useProxy );


	/**
	 * <p>getProxyHost.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	String getProxyHost();


	/**
	 * <p>setProxyHost.</p>
	 *
	 * @param proxyHost a {@link java.lang.String} object.
	 */
	void setProxyHost( final String proxyHost );


	/**
	 * <p>getProxyPort.</p>
	 *
	 * @return a int.
	 */
	int getProxyPort();


	/**
	 * <p>setProxyPort.</p>
	 *
	 * @param proxyPort a int.
	 */
	void setProxyPort( final int proxyPort );


	/**
	 * <p>getProxyType.</p>
	 *
	 * @return a {@link FtpTarget.FtpProxyType} object.
	 */
	FtpProxyType getProxyType();


	/**
	 * <p>setProxyType.</p>
	 *
	 * @param proxyType a {@link FtpTarget.FtpProxyType} object.
	 */
	void setProxyType( final FtpProxyType proxyType );


	/**
	 * <p>getProxyLogin.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	String getProxyLogin();


	/**
	 * <p>setProxyLogin.</p>
	 *
	 * @param proxyLogin a {@link java.lang.String} object.
	 */
	void setProxyLogin( final String proxyLogin );


	/**
	 * <p>getProxyPassword.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	String getProxyPassword();


	/**
	 * <p>setProxyPassword.</p>
	 *
	 * @param proxyPassword a {@link java.lang.String} object.
	 */
	void setProxyPassword( final String proxyPassword );


	/**
	 * Connection timeout for the control connection.
	 *
	 * @param timeout Time in milli seconds for the SO_TIMEOUT. 0 to disable the
	 *           timeout; cannot be less than 0.
	 */
	void setConnectionTimeout( Long timeout );


	/**
	 * Return the timeout in millis for the control connection. 0 means no timeout.
	 *
	 * @return the timeout, 0 means no timeout
	 */
	long getConnectionTimeout();


	/**
	 * Set the timeout for the data connection.
	 *
	 * @param timeout Time in milli seconds for the SO_TIMEOUT
	 */
	void setDataTimeout( Long timeout );


	/**
	 * Return the timeout in millis for the data connection. 0 means no timeout.
	 *
	 * @return the timeout, 0 means no timeout
	 */
	long getDataTimeout();


	/**
	 * Setting for transferring data in block mode.
	 *
	 * @return <code>true</code> if data is transferred in block mode
	 */
	boolean useBlockTransferMode();


	/**
	 * Setting if FS2 should transfer data in block mode.
	 *
	 * @param useBlockTransferMode
	 *            <code>true</code> if the filehandle.deliver method is called,
	 *            <code>false</code> if the deliverStream method is called.
	 */
	void setUseBlockTransferMode( boolean useBlockTransferMode );

}
