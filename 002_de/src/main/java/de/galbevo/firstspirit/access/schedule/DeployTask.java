package de.galbevo.firstspirit.access.schedule;

/**
 * Basisfunktionalitaet fuer Deploy-Tasks
 */
public interface DeployTask extends ScheduleTask
{

	/**
	 * Die Moeglichkeiten fuer das Deployment
	 */
	enum Type
	{
		/**
		 * Inkrementelles Deployment
		 */
		Incremental,

		/**
		 * Das komplette Projekt wird im Ziel geloescht (bei Server-Deployment wird nur der Leseaufruf
		 * mit diesem Schalter direkt beantwortet) und Deployt.
		 */
		Full,

		/**
		 * Als Deployment-Ziel wird ein Verzeichnis
		 * mit dem Aktuellen Datum als Endung benutzt.
		 */
		Toggle
	}

	/**
	 * Verschiedene Ziel-Typen
	 */
	enum Target
	{
		/**
		 * Deploy per FTP auf ein Ziel
		 */
		FTP,

		/**
		 * Deployment per File auf einen Pfad
		 */
		File,

		/**
		 * Deployment ueber einen Webserver
		 */
		Servlet
	}

	/**
	 * Gibt an, welche Deploy-Art genutzt werden soll.
	 *
	 * @return einer der Werte Incremental, Full oder Toggle von {@link Type}
	 */
	Type getType();


	/**
	 * Setzt die obige Config
	 *
	 * @param type
	 *          Der Typ
	 */
	void setType( Type type );


	/**
	 * Gibt das Ziel des Deploys.
	 *
	 * @return das Ziel des Deploys
	 */
	DeployTarget getTarget();


	/**
	 * Erzeugt das zugehörige Ziel fuer den Deploy
	 *
	 * @return das erzeugte Ziel
	 * @param target the target to use
	 * @param <T> dummy parameter for correct return type
	 */
	<T extends DeployTarget> T createTarget(Class<T> target );


	/**
	 * Setzt das Ziel.
	 *
	 * @param target
	 *          das Ziel des Deployments
	 */
	void setTarget( DeployTarget target );
}
