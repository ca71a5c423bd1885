/*
 * A script folder in the template store, written under the tag SCRIPTFOLDER and open to import and
 * export. Creating and finding scripts comes from ScriptContainerImpl. For its subroot it reports
 * the scripts node of the template store that the user service returns.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.io.IOException;
import java.util.Map;

public class ScriptFolderImpl extends ScriptContainerImpl implements ScriptFolder {
	public ScriptFolderImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		super(store, DefaultStoreElement.class.cast(parent), attributes);
	}

	@Override
	public String getTagName() {
		return "SCRIPTFOLDER";
	}

	@Override
	public boolean isImportSupported() {
		return true;
	}

	@Override
	public boolean isExportSupported() {
		return true;
	}

	@Override
	public IDProvider getSubRootInStore(final UserService us, final boolean release) throws IOException {
		// The store is fetched by type from the given user service, and its scripts node is
		// returned whatever the release flag says.
		final TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
		return ts.getScripts();
	}
}
