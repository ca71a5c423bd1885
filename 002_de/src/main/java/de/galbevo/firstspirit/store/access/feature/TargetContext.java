package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;

import java.util.Map;

/**
 * context used to resolve references and import data into the store<br> <b>!!! It is not recommended or supported to
 * use this context in any way.</b>
 *
 */
public interface TargetContext extends ExportEntryHost
{

	/**
	 * The raw info entries, e.g. for wrapping in InfoProperties.
	 */
	Map<String, String> getInfos();

	Project getProject();

	/**
	 * {@inheritDoc}
	 */
	@Override
	UserService getUserService();

	ServerConnection getConnection();

	ImportIdMap getImportIdMap();

	/**
	 * Whether this reference is correct on the target system.<br>
	 *
	 * @see #isReferenceBroken(EntityReference)
	 * @param reference to check
	 * @return <code>true</code> if the UID resolves to a different ID
	 * @throws ReferenceMismatchException if the target element differs from TargetEntry
	 */
	boolean isReferenceBroken(final ElementReference reference) throws ReferenceMismatchException;

	/**
	 * Whether this reference is correct on the target system.
	 *
	 * @param reference to check
	 * @return <code>true</code> if the reference mismatches for this context. For example if the UIDs of the local and
	 *         the remote entity differ or if they are not identical
	 *         ({@link de.galbevo.firstspirit.access.entity.Reference#isAsSpecific(de.galbevo.firstspirit.access.entity.Reference)}
	 *         ).
	 * @throws ReferenceMismatchException if the target element differs from TargetEntry
	 */
	boolean isReferenceBroken(final EntityReference reference) throws ReferenceMismatchException;
}
