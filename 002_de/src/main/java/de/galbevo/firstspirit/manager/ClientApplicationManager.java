package de.galbevo.firstspirit.manager;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.server.clientapp.ResourceFile;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This manager provides the access to client applications deposited on the FirstSpirit server.
 */
@PublicManager
public interface ClientApplicationManager {

	/**
	 * Name of this manager in client.
	 */
	String NAME = "ClientAppManager";

	/**
	 * File name of version file for client apps.
	 */
	String VERSION_FILE_NAME = "version.txt";

	/**
	 * File name of CRC file for client apps.
	 */
	String CRC_FILE_NAME = "crc.txt";

	/**
	 * Encoding of file contents for client apps.
	 */
	String FILE_ENCODING = "ASCII";

	/**
	 * Name of jxBrowser4 app.
	 */
	String JXBROWSER4_APP_NAME = "jxbrowser4";

	/**
	 * Name of file for jxBrowser4 app.
	 */
	String JXBROWSER4_FILE_NAME = "jxbrowser4.zip";

	/**
	 * Name of comfyJ app.
	 */
	String COMFYI_APP_NAME = "comfyj";

	/**
	 * Name of file for comfyJ app.
	 */
	String COMFYI_FILE_NAME = "comfyj.zip";

	/**
	 * Name of OpenOffice app.
	 */
	String OPENOFFICE_APP_NAME = "openoffice";

	/**
	 * Path segment of windows specific assets.
	 */
	String OS_DIR_WINDOWS = "windows";

	/**
	 * Path segment of linux specific assets.
	 */
	String OS_DIR_LINUX = "linux";

	/**
	 * Path segment of macOS specific assets.
	 */
	String OS_DIR_MAC = "osx";

	/**
	 * Path segment of aix specific assets.
	 */
	String OS_DIR_AIX = "aix";

	/**
	 * Path segment of solaris specific assets.
	 */
	String OS_DIR_SOLARIS = "solaris";

	/**
	 * Path segment of common assets.
	 */
	String OS_DIR_COMMON = "common";

	/**
	 * Path segments of OS specific assets.
	 */
	String[] OS_DIRS = { OS_DIR_WINDOWS, OS_DIR_LINUX, OS_DIR_MAC, OS_DIR_AIX, OS_DIR_SOLARIS, OS_DIR_COMMON };

	/**
	 * Prefix of resource file for client apps.
	 */
	String RESOURCES_FILE_PREFIX = "resources_";

	/**
	 * Suffix of resource file for client apps.
	 */
	String RESOURCES_FILE_SUFFIX = ".tgz";

	/** List of client apps that are obsolete. */
	String[] OBSOLETE_CLIENT_APPS = {
			"webrenderer",
			"jxbrowser",
			"jexplorer"
	};

	/** Client App tab name prefix for apps executing inline Scripts */
	String SCRIPT_TAB_PREFIX = "Script-";

	/** Client App tab name prefix for apps executing InlineClass */
	String CLASS_TAB_PREFIX = "Class-";

	/**
	 * Get the client app names installed on the server.
	 * @return list of app/provider names
	 */
	List<String> getClientApps();


	/**
	 * Get the version of a specific client app.
	 * @param provider name of the client app
	 * @return version string
	 * @throws java.io.IOException If an error occurs.
	 */
	String getVersion( String provider ) throws IOException;


	/**
	 * Get the CRC checksum of a specific version of client resources
	 * @param provider name of the client app
	 * @param os the target operating system
	 * @return CRC checksum
	 * @throws java.io.IOException a server side exception
	 */
	long getCrc( String provider, String os ) throws IOException;


	/**
	 * Get the list of resource files of a specific client app.
	 * @param provider name of the client app
	 * @param os the target operating system
	 * @return a list of resource file descriptors
	 * @throws java.io.IOException a server side exception
	 */
	List<ResourceFile> getResources( String provider, String os ) throws IOException;


	/**
	 * @return the number of app tabs permitted by the current server license
	 */
	int getLicensedAppTabSlots();


	/**
	 * Get an InputStream to transfer the content of resource files from server to client.
	 * @param provider name of the client app
	 * @param os the target operating system
	 * @param filenames list of filenames to be transferred
	 * @return the input stream
	 * @throws java.io.IOException a server side exception
	 */
	@IOBuffer( size = 3 * 1024 * 256 )
	@ServerCallCompression( parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.NONE )
	FixedLengthInputStream loadResources( String provider, String os, List<String> filenames ) throws IOException;


	/**
	 * Register an app tab slot.
	 * @param appId identifies the app to be registered
	 * @param appTitle title of the registered app
	 * @return the registration status
	 */
	AppTabRegisterStatus registerAppTabSlot( String appId, String appTitle );

	/**
	 * @return a map of registered apps consisting of the appID as key and display name as value
	 */
	Map<String,String> getRegisteredAppTabs();


	/**
	 * Retrieve the feature license status for installing / maintaining app center applications.
	 * @return <c>true</c>, if the feature is available on the server
	 */
	boolean isAppCenterFeatureLicensed();


	/**
	 * Resets the app tab slots.
	 * @throws IllegalStateException if the slots cannot be reset.
	 */
	void resetAppTabSlots() throws IllegalStateException;

	/**
	 * An app id is recorded together with a URL, and several URLs can be held for each id, as
	 * getRegisteredAppUrls shows.
	 */
	void registerAppTabUrl( String appId, String url );

	Map<String,List<String>> getRegisteredAppUrls();

	/**
	 * This gives the number of URLs registered under the given app id.
	 */
	int getRegisteredAppUrlsCount( String appId );


	/**
	 * Instances travel between server and client through Java serialization. Keep serialVersionUID
	 * stable while the fields stay compatible.
	 */
	class AppTabRegisterStatus implements Serializable {

		/**
		 * Changing this value makes status objects already serialized on the other side
		 * unreadable.
		 */
		private static final long serialVersionUID = 0x01L;


		private final String _identifier;
		private final boolean _registered;
		private final boolean _isExtra;
		private final boolean _demo;


		/**
		 * The three-argument form always sets demo to true.
		 */
		public AppTabRegisterStatus( String identifier, boolean registered, boolean isExtra ) {
			this( identifier, registered, isExtra, true );
		}


		public AppTabRegisterStatus( String identifier, boolean registered, boolean isExtra, boolean demo ) {
			_identifier = identifier;
			_registered = registered;
			_isExtra = isExtra;
			_demo = demo;
		}


		public String getIdentifier() {
			return _identifier;
		}


		public boolean isRegistered() {
			return _registered;
		}


		public boolean isExtra() {
			return _isExtra;
		}


		public boolean isDemo() {
			return _demo;
		}

	}

}
