/*
 * Wraps an ImportContext together with a map of info properties, and serves as the TargetContext
 * while an element and its children are imported. Every lookup except getInfos is delegated to the
 * shared import context. As a result, all element contexts built on one ImportContext see the same
 * project, connection, ID map, class mapping and reference checks. Only the info map belongs to
 * this instance.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.EntityReference;
import de.galbevo.firstspirit.store.access.feature.ReferenceMismatchException;
import de.galbevo.firstspirit.store.access.feature.TargetContext;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.util.Map;

/**
 * A common context for importing an element and its children.
 */
public class ImportElementContext implements TargetContext {

	private final ImportContext _context;
	/**
	 * The map is stored by reference as given, so getInfos hands callers this same map, and
	 * changes made through either side are visible to both.
	 */
	private final Map<String, String> _infoProperties;

	public ImportElementContext(final ImportContext context, final Map<String, String> infoProperties) {
		_context = context;
		_infoProperties = infoProperties;
	}

	public ImportContext getContext() {
		return _context;
	}

	@Override
	public Class<?> getMappedClass(final String className) throws ClassNotFoundException {
		return _context.getMappedClass(className);
	}

	@Override
	public IDProvider getLocalElementByGid(final ElementReference reference) {
		return _context.getLocalElementByGid(reference);
	}

	@Override
	public ImportIdMap getImportIdMap() {
		return _context.getImportIdMap();
	}

	@Override
	public Map<String, String> getInfos() {
		return _infoProperties;
	}

	@Override
	public Project getProject() {
		return _context.getProject();
	}

	@Override
	public UserService getUserService() {
		return _context.getUserService();
	}
	
	@Override
	public ServerConnection getConnection() {
		return _context.getConnection();
	}

	/**
	 * Both overloads forward to the shared context unchanged, so a ReferenceMismatchException
	 * thrown there reaches the caller directly.
	 */
	@Override
	public boolean isReferenceBroken(final ElementReference reference) throws ReferenceMismatchException {
		return _context.isReferenceBroken(reference);
	}

	@Override
	public boolean isReferenceBroken(final EntityReference reference) throws ReferenceMismatchException {
		return _context.isReferenceBroken(reference);
	}

}
