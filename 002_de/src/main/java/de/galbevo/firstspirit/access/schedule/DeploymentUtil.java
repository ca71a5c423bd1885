package de.galbevo.firstspirit.access.schedule;

/**
 * Utilities for scheduletasks and the file, ftp or servlet-deploy.
 */
public enum DeploymentUtil
{
	
	/**
	 * The lone semicolon declares an enum with no constants, so this type can never be
	 * instantiated and only carries static helpers.
	 */
	;

	/**
	 * Erzeugt aus dem Context (ScheduleContext) ein Objekt zum Erzeugen aller geaenderten Projektdaten.
	 * 
	 * @param context der Kontext.
	 * 
	 * @return ein Objekt, mit dem die geaenderten Projektdaten gefunden, erzeugt werden koennen.
	 *         Das Erzeugen ist nur einmalig moeglich.
	 */
	public static DeltaGeneration createDeltaGeneration( ScheduleContext context )
	{
		return DeltaGenerationImpl.create( context );
	}


	/**
	 * Get the generated files. Usage example: <pre>
	 * for (String pathname: DeploymentUtil.getGeneratedFiles(scheduleContext)) {
	 *   System.out.println(pathname);
	 * }</pre>
	 *
	 * @param scheduleContext
	 *          the ScheduleContext of the generation.
	 * @return an iterable for the file paths in the context.
	 */
	public static Iterable<String> getGeneratedFiles( ScheduleContext scheduleContext )
	{
		// Each call returns a new iterable, and each of its iterator() calls walks the output
		// directory again.
		return new GeneratedFilesIterable( scheduleContext );
	}

}
