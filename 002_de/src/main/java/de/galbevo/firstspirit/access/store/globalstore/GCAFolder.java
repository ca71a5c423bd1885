package de.galbevo.firstspirit.access.store.globalstore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.templatestore.Template;

import java.io.IOException;
import java.util.Map;

/**
 * Ein GCAFolder ist ein Konfigurationselement des globalen Bereich und beinhaltet {@link GCAPage}-Elemente
 * in seiner {@link GCAFolder#getChildren() Children Collection}.
 *
 */
public interface GCAFolder extends IDProvider, StoreElementFolder {

	/**
	 * Achtung: Soll nicht im RootFolder eingehaengt werden.
	 * @param name
	 * @return new folder
	 * @throws LockException
	 * @throws ElementDeletedException
	 */
	GCAFolder createGCAFolder(String name) throws LockException, ElementDeletedException;

	/**
	 * Unlike the one-argument form, the overloads below declare DuplicateReferenceNameException,
	 * so a taken reference name surfaces as a checked exception.
	 */
	GCAFolder createGCAFolder(String name, boolean isRedakteurSicht) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

	/**
	 * Display names are given per Language.
	 */
	GCAFolder createGCAFolder(String name, Map<Language,String> displayNames, boolean isRedakteurSicht) 
		throws ElementDeletedException, LockException, DuplicateReferenceNameException;

	/**
	 * Only this page overload declares IOException.
	 */
	GCAPage createGCAPage(String name, Template template) throws IOException, LockException, DuplicateReferenceNameException, ElementDeletedException;
	 
	GCAPage createGCAPage(String name, Template template, boolean isRedakteurSicht) throws LockException, DuplicateReferenceNameException, ElementDeletedException;
	
	/**
	 * Display names come last here but before the flag in the folder overload, so watch argument
	 * order when switching between them.
	 */
	GCAPage createGCAPage(String name, Template template, boolean isRedakteurSicht, Map<Language,String> displayNames) throws LockException, DuplicateReferenceNameException, ElementDeletedException;
	
	/**
	 * Returns the name of this folder.
	 * @return Name of this folder
	 */
	@Override
	String getName();
	
	/**
	 * Sets the name of this folder.
	 * @throws LockException
	 */
	public void setName(String name) throws LockException;
}
