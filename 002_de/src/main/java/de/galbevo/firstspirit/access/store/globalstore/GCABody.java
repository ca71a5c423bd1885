package de.galbevo.firstspirit.access.store.globalstore;

import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.Template;

/**
 * Body of a global content area page. createSection is restated so its declared LockException and
 * ElementDeletedException are part of this contract.
 */
public interface GCABody extends Body {
	
	/**
	 * Fügt einen Abschnitt mit dem übergebenen Template hinzu.
	 * 
	 * @param referenceName der Referenzname des Knotens
	 * @param template das Template des Abschnitts
	 * @return Der neue {@link Section}.
	 * @throws LockException
	 * @throws ElementDeletedException 
	 */
	@Override
	Section createSection(String referenceName, Template template)throws LockException, ElementDeletedException; 
}
