package de.galbevo.firstspirit.base.store.templatestore.gom;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diese Klasse beschreibt eine Projekt-Beziehung.
 * Eine Beziehung verweist über ihren Namen auf ein anderes Projekt oder eine Kategorie.
 * Es sind drei Arten von Beziehungen möglich, siehe {@link Type}.
 */
public class ProjectConstraint implements Serializable {

	/** Enumeration für Typ der jeweiligen ProjectConstraint */
	public enum Type
	{
		/** Local: Beziehung zu einem lokalen Projekt */
		LOCAL,
		/** Remote: Beziehung zu einem entfernten Projekt */
		REMOTE,
		/** Category: Beziehung zu einer Kategorie */
		CATEGORY
	}


	/**
	 * Erstellt eine neue ProjectConstraint ohne Quellen und gibt das Ergebnis als Rückgabe zurück.
	 * @param type Typ der Beziehung. Siehe {@link Type}.
	 * @param name Name des Projekts von dem sie abhängt.
	 * @param uploadFolder Verzeichnis (unter dem Workspace-Verzeichnis) hinein die Daten
	 * ursprünglich exportiert wurden.
	 * @return ProjectConstraint
	 */
	public static ProjectConstraint with(
		Type type, String name, String uploadFolder) {

		// Defaults to no automatic release and no sources, so getSources never returns null for
		// constraints built here.
		return with( type, name, uploadFolder, false, Collections.<String, List<String>>emptyMap());
	}
	
	/**
	 * Erstellt eine neue ProjectConstraint und gibt das Ergebnis als Rückgabe zurück.
	 * @param type Typ der Beziehung. Siehe {@link Type}.
	 * @param name Name des Projekts von dem sie abhängt.
	 * @param uploadFolder Verzeichnis (unter dem Workspace-Verzeichnis) hinein die Daten
	 * ursprünglich exportiert wurden.
	 * @param sources Ids von StoreElementen, auf welche die Beziehung geht
	 * (sourceName: List&lt;elementIds&gt;). Darf nicht <code>null</code> sein.
	 * @return ProjectConstraint
	 */
	public static ProjectConstraint with(
			Type type, String name, String uploadFolder, Map<String, List<String>> sources) {
		
		return with(type, name, uploadFolder, false, sources);
	}

	/**
	 * Erstellt eine neue ProjectConstraint und gibt das Ergebnis als Rückgabe zurück.
	 * @param type Typ der Beziehung. Siehe {@link Type}.
	 * @param name Name des Projekts von dem sie abhängt.
	 * @param uploadFolder Verzeichnis (unter dem Workspace-Verzeichnis) hinein die Daten
	 * ursprünglich exportiert wurden.
	 * @param autoReleaseAfterUpload Mit <code>true</code> wird festgelegt, dass die Daten nach dem Upload automatisch
	 * 								 freigegeben werden.
	 * @param sources Ids von StoreElementen, auf welche die Beziehung geht
	 * (sourceName: List&lt;elementIds&gt;). Darf nicht <code>null</code> sein; die Map wird kopiert.
	 * @return ProjectConstraint
	 */
	public static ProjectConstraint with(
		Type type, String name, String uploadFolder, 
		boolean autoReleaseAfterUpload, Map<String, List<String>> sources) {
		
		// Type and name are not checked here. A null name or type fails only later, in equals or
		// hashCode.
		ProjectConstraint constraint = new ProjectConstraint();
		constraint.type = type;
		constraint.name = name;
		constraint.uploadFolder = uploadFolder;
		constraint.autoReleaseAfterUpload = autoReleaseAfterUpload;
		// This is a shallow copy, so later changes to the caller's map don't show here, but the
		// lists inside are shared. A null map throws NullPointerException in the HashMap
		// constructor.
		constraint.sources = new HashMap<String, List<String>>(sources);
		return constraint;
	}

	/** {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if ( obj instanceof ProjectConstraint )
		{
			ProjectConstraint other = (ProjectConstraint) obj;
			// The two flags tell all three types apart, so this compares type and name only.
			// Upload folder, auto-release and sources are ignored, so in a Set two constraints to
			// the same project with different sources count as duplicates.
			return this.isLocal() == other.isLocal()
				&& this.isCategory() == other.isCategory()
				&& this.name.equals(other.getName());
		}
		return false;
	}

	/** {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int hashCode = 17;
		// Uses only type and name, matching equals. Any field added to equals must be added here
		// as well.
		hashCode = 37 * hashCode + this.type.hashCode();
		hashCode = 37 * hashCode + this.name.hashCode();
		return hashCode;
	}

	/**
	 * Gibt <code>true</code> zurück, falls die Beziehung vom Typ {@link Type#LOCAL} ist.
	 * @return <code>true</code> bei einer lokalen Beziehung, ansonsten <code>false</code>
	 */
	public boolean isLocal() {
		return Type.LOCAL == this.type;
	}

	/**
	 * Gibt den Namen des Projekts zurück,
	 * von dem diese ProjectConstraint abhängt.
	 * @return Name des Projekts.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Gibt das Verzeichnis zurück, in das die abhängenden Daten exportiert wurden.
	 * @return Upload-Verzeichnis.
	 */
	public String getUploadFolder() {
		return this.uploadFolder;
	}

	/**
	 * Gibt <code>true</code> zurück, falls die Beziehung vom Typ {@link Type#CATEGORY} ist.
	 * @return <code>true</code> bei einer Kategorie-Beziehung, ansonsten <code>false</code>
	 */
	public boolean isCategory() {
		return Type.CATEGORY == this.type;
	}
	
	/**
	 * Gibt <code>true</code> zurück, falls die hochgeladenen Daten
	 * automatisch nach dem Upload freigegeben werden.
	 * 
	 * @return <code>true</code>, wenn die Daten automatisch freigegeben werden.
	 */
	public boolean autoReleaseAfterUpload() {
		return this.autoReleaseAfterUpload;
	}
	
	/**
	 * Liefert die StoreElemente (deren Ids), von denen diese {@link ProjectConstraint} abhängt.
	 * @return nicht veränderbare Map der StoreElemente (deren Ids), von denen dieses {@link ProjectConstraint} abhängt.
	 */
	public Map<String, List<String>> getSources() {
		// This is a read-only view of the internal copy. The lists it holds can still be changed,
		// and such changes affect this constraint.
		return Collections.unmodifiableMap(sources);
	}

	/**
	 * Typ der Beziehung.
	 */
	Type type;

	/**
	 * Name des Projekts, von dem abhängig ist.
	 */
	String name;

	/**
	 * Verzeichnis (unter dem Workspace-Verzeichnis) hinein die Daten ursprünglich exportiert wurden.
	 */
	String uploadFolder;
	
	/**
	 * Gibt an, ob die Daten nach dem Upload freigegeben werden sollen.
	 */
	boolean autoReleaseAfterUpload;


	/**
	 * Ids von StoreElementen, von denen diese Beziehung abhängig ist.
	 */
	Map<String, List<String>> sources;
	
	private static final long serialVersionUID = 1L;

}
