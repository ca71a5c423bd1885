/*
 * Implements a template-store script element whose name is its uid. Its type, comment and
 * always-active flag are plain attributes. Per-template-set channel sources and one view script
 * are kept in the external attribute map. Sources load lazily: a miss in that map reads the
 * nearest stored content from the RepositoryManager and caches it, and compiled executables are
 * cached beside them under '#'-prefixed keys that both source setters clear.
 * loadExternalAttributes fills the map from storage, saveExternalAttributes writes back only
 * entries the map reports as sticky, and importExternalAttributes remaps imported source keys onto
 * the project's current template sets.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabRegistry;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ShortcutManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.ExternalAttributeMap;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.snippets.ScriptSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.KeyStroke;

/**
 * the implementation of a {@link Script} object for the DocumentStore.
 */
public class ScriptImpl extends AbstractGomSourceProvider implements Script, ZipExportHook, FormDefinitionProvider,
		ViewScriptProvider, SnippetSupport {
	/**
	 * The class object itself serves as the category passed to every Logging call in this class.
	 */
	private static final Class<ScriptImpl> LOGGER = ScriptImpl.class;
	/** flag which indicates that all mappings could be applied */
	protected boolean m_allMapped;
	/** prefix of the external attribute keys holding channel script sources */
	protected static final String SCRIPT_KEY_PREFIX = "script_";

	private static final String EXTERNAL_ATTRIBUTE_VIEW_SCRIPT = "viewScript";
	private static final String EXTERNAL_ATTRIBUTE_SHORTCUT = "Shortcut";
	private static final String UID_ATTRIBUTE = "name";
	/**
	 * Cache key for the compiled view script; the '#' prefix follows the same pattern as the
	 * channel executable keys built in getExecutable.
	 */
	private static final String ATTRIBUTE_VIEW_SCRIPT_EXECUTABLE = "#vs";

	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_ALWAYS_ACTIVE = "alwaysActive";
	private static final String ATTRIBUTE_COMMENT = "comment";

	/**
	 * Constructor
	 *
	 * @param store      the document store
	 * @param parent     this store element's parent
	 * @param attributes the attributes
	 */
	public ScriptImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		// The parent must be a DefaultStoreElement or the cast throws ClassCastException. The
		// three type constants tell the GOM source base where the GUI form, its defaults and its
		// ruleset are stored.
		super(store, (DefaultStoreElement) parent, attributes, Types.SCRIPT_GUI_XML, Types.SCRIPT_DEFAULTS_XML, Types.SCRIPT_RULESET_XML);
	}

	@Override
	public String getTagName() {
		return "SCRIPT";
	}

	@Override
	public void setName(String name) {
		// Name and uid are the same value, so renaming a script changes its uid and its reference
		// name.
		setUid(name);
	}

	@Override
	public String getName() {
		return getUid();
	}

	@Override
	public String getUidAttribute() {
		return UID_ATTRIBUTE;
	}

	@Override
	public boolean hasUid() {
		return true;
	}

	@Override
	public IDProvider.UidType getUidType() {
		return UID_TYPE;
	}

	@Override
	public String getDisplayNameAttribute() {
		return "description";
	}

	@Override
	public String getDescription() {
		// Requires at least one editorial language, since get(0) on an empty list throws. When no
		// language info comes back, the plain description attribute is returned instead.
		final LanguageInfo langInfo = getLanguageInfo(getProject().getEditorialLanguages().get(0), false);
		if (langInfo != null) {
			return langInfo.getDisplayName();
		}

		// fallback
		return getAttribute("description");
	}

	@Override
	public void setDescription(String description) {
		checkAccess(Permission.CAN_CHANGE);
		// Writes to the first editorial language, the same language that getDescription reads.
		getLanguageInfo(getProject().getEditorialLanguages().get(0)).setDisplayName(description);
	}

	@Override
	public String getComment() {
		checkAccess(Permission.CAN_READ);
		return getAttribute(ATTRIBUTE_COMMENT);
	}

	@Override
	public void setComment(String comment) {
		checkAccess(Permission.CAN_CHANGE);
		setAttribute(ATTRIBUTE_COMMENT, comment);
	}

	@Override
	public int getType() {
		checkAccess(Permission.CAN_READ);
		final String s = getAttribute(ATTRIBUTE_TYPE);
		if (s == null) {
			// A script with no type attribute counts as a menu script, which also sends it into
			// the single-script branch of mapExternalAttributes.
			return Script.MENUE;
		}
		// A non-numeric attribute value makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(getAttribute(ATTRIBUTE_TYPE));
	}

	@Override
	public void setType(int type) {
		checkAccess(Permission.CAN_CHANGE);
		setAttribute(ATTRIBUTE_TYPE, Integer.toString(type));
	}

	@Override
	public boolean isAlwaysActive() {
		checkAccess(Permission.CAN_READ);
		// Only the exact string "1" counts as true; setAlwaysActive(false) removes the attribute
		// rather than writing another value.
		return "1".equals(getAttribute(ATTRIBUTE_ALWAYS_ACTIVE));
	}

	@Override
	public void setAlwaysActive(boolean value) {
		checkAccess(Permission.CAN_CHANGE);
		if (value) {
			setAttribute(ATTRIBUTE_ALWAYS_ACTIVE, "1");
		} else {
			removeAttribute(ATTRIBUTE_ALWAYS_ACTIVE);
		}
	}

	@Override
	public String getViewScript() {
		checkAccess(Permission.CAN_READ);
		try {
			// A cached value, including an empty string cached by an earlier call, skips the
			// repository read.
			String content = (String) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT);
			if (content == null) {
				final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
				final Revision r = getRevision();
				// Without a revision nothing is read, and the script gets an empty view source.
				if (r != null) {
					content = repositoryManager.getNearestContentString(getProject().getId(), r.getId(),
							Type.createType(Types.SCRIPT_VIEW_SOURCE), getLongID());
				}
				if (content == null) {
					content = "";
				}
				// The loaded text is cached with the three-argument put and false, unlike
				// setViewScript's two-argument put. saveExternalAttributes only writes keys that
				// isSticky reports.
				getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT, content, false);
			}
			return content;
		} catch (IOException e) {
			throw new IOError(e);
		}
	}

	@Override
	public Executable getViewScriptExecutable() {
		Executable result = (Executable) getExternalAttributeMap().get(ATTRIBUTE_VIEW_SCRIPT_EXECUTABLE);
		if (result != null) {
			// The read check is only needed on the cache hit; on a miss, getViewScript performs
			// it.
			checkAccess(Permission.CAN_READ);
			// Each call wraps the shared cached executable in a new IdentifiableExecutable tagged
			// with the current uid.
			return new ApplicationTabRegistry.IdentifiableExecutable(result, getUid());
		}

		final String scriptSource = getViewScript();
		result = ScriptUtil.getExecutable(getConnection(), scriptSource);
		getExternalAttributeMap().put(ATTRIBUTE_VIEW_SCRIPT_EXECUTABLE, result, false);
		return new ApplicationTabRegistry.IdentifiableExecutable(result, getUid());
	}

	@Override
	public void setViewScript(String script) {
		checkAccess(Permission.CAN_CHANGE);
		getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT, script);
		// Dropping the cached executable forces getViewScriptExecutable to recompile from the new
		// source on its next call.
		getExternalAttributeMap().remove(ATTRIBUTE_VIEW_SCRIPT_EXECUTABLE);
	}

	@Override
	public String getChannelSource(TemplateSet templateSet) {
		checkAccess(Permission.CAN_READ);
		final String key = getScriptKey(templateSet);
		return _getScript(key, templateSet);
	}

	/**
	 * Serves both getChannelSource and getExecutable. The template set must belong to this
	 * element's project, or IllegalArgumentException is thrown before any repository access.
	 * Content is looked up by a type built from the set's id, at this element's revision.
	 */
	private String _getScript(String key, TemplateSet templateSet) {
		String content = (String) getExternalAttributeMap().get(key);
		if (content == null) {
			final Project project = getProject();
			if (!project.getTemplateSets().contains(templateSet)) {
				throw new IllegalArgumentException("invalid template set " + templateSet.getUid() + " (id="
						+ templateSet.getId() + "), project '" + project.getName() + "' (id = " + project.getId() + ')');
			}
			final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager(
					"RepositoryManager");
			final long revision = getRevisionId();
			try {
				content = repositoryManager.getNearestContentString(project.getId(),
						revision, Type.createType(Types.SCRIPT_SOURCE, templateSet.getId()), getLongID());
			} catch (IOException e) {
				throw new IOError(e);
			}
			if (content == null) {
				if (Logging.isDebugEnabled(LOGGER)) {
					Logging.logDebug("no script source found for script '" + getUid() + "' (id=" + getId()
							+ "), template set '" + templateSet.getUid() + "' (id=" + templateSet.getId()
							+ "), revision " + revision + ",  project '"
							+ project.getName() + "' (id = " + project.getId() + ')', LOGGER);
				}
				// A missing stored source becomes an empty string and is cached, so later calls do
				// not query the repository again.
				content = "";
			} else if (content.trim().length() == 0 && Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("empty script source for script '" + getUid() + "' (id=" + getId()
						+ "), template set '" + templateSet.getUid() + "' (id=" + templateSet.getId()
						+ "), revision " + revision + ", project '"
						+ project.getName() + "' (id = " + project.getId() + ')', LOGGER);
			}
			getExternalAttributeMap().put(key, content, false);
		}
		return content;
	}

	@Override
	public Executable getExecutable(TemplateSet templateSet) {
		checkAccess(Permission.CAN_READ);
		final String sourceKey = getScriptKey(templateSet);
		// For a set with channel "html" and uid "web", the source key is "script_html_web" and the
		// executable key is "#script_html_web".
		final String execKey = '#' + sourceKey;
		Executable result = (Executable) getExternalAttributeMap().get(execKey);

		if (result == null) {
			final String scriptSource = _getScript(sourceKey, templateSet);
			result = ScriptUtil.getExecutable(getConnection(), scriptSource);
			getExternalAttributeMap().put(execKey, result, false);
		}

		return new ApplicationTabRegistry.IdentifiableExecutable(result, getUid());
	}

	@Override
	public void setChannelSource(TemplateSet templateSet, String content) {
		checkAccess(Permission.CAN_CHANGE);
		if (Logging.isTraceEnabled(LOGGER) && (content == null || content.trim().length() == 0)) {
			final Project project = getProject();
			Logging.logTrace("setting empty script source for script '" + getUid()
					+ "' (id=" + getId() + ") and template set '" + templateSet.getUid()
					+ "' (id=" + templateSet.getId() + ") - project '" + project.getName() + "' (id = "
					+ project.getId() + ')', LOGGER);
		}
		final String key = getScriptKey(templateSet);
		getExternalAttributeMap().put(key, content);
		// Clears the executable compiled from the previous source so getExecutable rebuilds it.
		getExternalAttributeMap().remove('#' + key);
	}

	public String getGuiXml() {
		return getGomSource();
	}

	// script gui editor is only linked
	@Override
	public GomModule.Kind getKind() {
		return GomModule.Kind.LINK;
	}

	@Override
	public void loadExternalAttributes() {
		// The GUI, defaults and ruleset maintainers are prepared before the script sources are
		// loaded.
		getRulesetDefinitionMaintainer().touch();
		getFormDefinitionMaintainer().exportToExternalAttributes();
		getFormDefaultsMaintainer().exportToExternalAttributes();
		// channel source
		final List<TemplateSet> sets = getProject().getTemplateSets();
		for (TemplateSet set : sets) {
			// this initializes the fields as well
			getExternalAttributeMap().put(getScriptKey(set), getChannelSource(set));
		}
		// view script
		getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT, getViewScript());
		// shortcut
		final ShortcutManager shortcutManager = getManager(ShortcutManager.class);
		final Shortcut shortcut = shortcutManager.getShortcut(getProject().getId(), getId());
		// A missing shortcut is stored as null; otherwise the KeyStroke's string form is stored,
		// which saveExternalAttributes parses back with KeyStroke.getKeyStroke.
		getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_SHORTCUT,
				(shortcut != null) ? shortcut.getKeyStroke().toString() : null);
	}

	@Override
	public void saveExternalAttributes(Revision revision) throws IOException {
		final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager(
				"RepositoryManager");
		// write gui stuff
		getFormDefinitionMaintainer().save(revision);
		getFormDefaultsMaintainer().save(revision);
		getRulesetDefinitionMaintainer().save(revision);

		// channel script source
		for (TemplateSet set : getProject().getTemplateSets()) {
			final String key = getScriptKey(set);
			// Only sticky entries are written back, so a source that was read but never set is not
			// stored again.
			if (getExternalAttributeMap().isSticky(key)) {
				// The revision is set before reading with get(key, true) and before creating the
				// file, so the written content belongs to the revision being saved.
				setRevision(revision);
				final String script = (String) getExternalAttributeMap().get(key, true);
				// A null source skips the write entirely, leaving the stored file unchanged.
				if (script != null) {
					final File file = repositoryManager.getCreateFile(getProject().getId(),
							revision.getId(),
							Type.createType(Types.SCRIPT_SOURCE, set.getId()), getLongID());
					repositoryManager.setContent(getProject().getId(), file, script);
				}
			}
		}

		// view script
		if (getExternalAttributeMap().isSticky(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT)) {
			try {
				removeAttribute(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT); // Remove old custom attribute if exists
				setRevision(revision);
				final String viewSource = (String) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT, true);
				if (viewSource != null) {
					final File file = repositoryManager.getCreateFile(getProject().getId(), revision.getId(),
																	  Types.SCRIPT_VIEW_SOURCE, getLongID());
					repositoryManager.setContent(getProject().getId(), file, viewSource);
				}
			} catch (IOException e) {
				// IOExceptions pass through unchanged; any other failure while saving the view
				// script is wrapped in an AccessIOException carrying its message.
				throw e;
			} catch (Exception e) {
				throw new AccessIOException("Unable to save view script : " + e.getMessage(), e);
			}
		}

		// shortcut
		if (getExternalAttributeMap().isSticky(EXTERNAL_ATTRIBUTE_SHORTCUT)) {
			final String keyStrokeString = (String) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTE_SHORTCUT);
			if (keyStrokeString != null) {
				// The entry is removed from the map before registering, so a later save does not
				// register the same shortcut again.
				getExternalAttributeMap().remove(EXTERNAL_ATTRIBUTE_SHORTCUT);
				setRevision(revision);
				final KeyStroke keyStroke = KeyStroke.getKeyStroke(keyStrokeString);
				final Shortcut shortcut = new Shortcut(getId(), keyStroke);
				final ShortcutManager shortcutManager = getManager(ShortcutManager.class);
				// The shortcut is registered only if it can be reserved for this project;
				// otherwise an info message is logged and nothing is registered.
				if (shortcutManager.reserveShortcut(getProject().getId(), shortcut)) {
					shortcutManager.registerShortcut(getProject().getId(), shortcut);
				} else {
					Logging.logInfo("Shortcut '" + shortcut.getKeyStroke() + "' already registered", LOGGER);
				}
			}
		}
	}

	@Override
	public boolean isExportSupported() {
		return true;
	}

	@Override
	public Map<Long, Map<?, ?>> exportExternalAttributes() throws IOException {
		final Map<Long, Map<?, ?>> map = super.exportExternalAttributes();
		// The result is keyed by long ID; this element's own attribute map is cleaned in place, so
		// the returned map already lacks the stripped entries.
		final Map<?, ?> attributeMap = map.get(getLongID());
		// strip all non-serializable attributes
		getFormDefinitionMaintainer().stripNonSerializableAttributes(attributeMap);
		getFormDefaultsMaintainer().stripNonSerializableAttributes(attributeMap);
		return map;
	}

	@Override
	public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException {
	}

	@Override
	public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
	}

	@Override
	public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
	}

	/**
	 * Returns the script key for the given template set.
	 *
	 * @param set the template set
	 * @return the script key
	 */
	private String getScriptKey(TemplateSet set) {
		// Joins the prefix, the set's presentation channel name and its uid with underscores, for
		// example "script_html_web".
		return SCRIPT_KEY_PREFIX + set.getPresentationChannelName() + '_' + set.getUid();
	}

	@Override
	public void importExternalAttributes(Map<Long, Map<?, ?>> old, boolean informListeners) throws IOException {
		super.importExternalAttributes(old, informListeners);
		// Remapping runs after the base import so the imported keys can be matched against this
		// project's template sets.
		mapExternalAttributes();
	}

	public boolean getExternalMappingFlag() {
		// Reports the outcome of the last remap; it stays false until mapExternalAttributes has
		// run.
		return m_allMapped;
	}

	private void mapExternalAttributes() {
		final List<TemplateSet> templateSets = getProject().getTemplateSets();

		// lonesome menu script
		if (getType() == Script.MENUE || getType() == Script.CONTEXT_MENUE) {
			Object oldMenuScript = null;
			String oldKey = null;
			for (ExternalAttributeMap.ExternalAttribute entry : getExternalAttributeMap()) {
				String key = entry.getKey();
				if (key.startsWith(SCRIPT_KEY_PREFIX) && entry.getValue().toString().trim().length() > 0) {
					// more than one would be a mistake - bail out instead
					if (oldMenuScript != null) {
						oldMenuScript = null;
						break;
					}
					oldKey = key;
					oldMenuScript = entry.getValue();
				}
			}
			if (oldMenuScript != null) {
				getExternalAttributeMap().remove(oldKey);
				getExternalAttributeMap().put(getScriptKey(templateSets.get(0)), oldMenuScript);
				m_allMapped = true;
				return;
			}
		}

		// remap all script-prefixed values to existing template sets
		final Map<String, String> mapping = new HashMap<String, String>();
		for (String oldKey : getExternalAttributeMap().keys()) {
			mapping.put(oldKey, oldKey);
		}
		m_allMapped = true;
		for (String oldKey : getExternalAttributeMap().keys()) {
			boolean mapped = false;
			for (TemplateSet set : templateSets) {
				final String newKey = getScriptKey(set);
				// A key counts as mapped when it equals a current set's key, or when a current
				// set's key already appears among the mapping's values; either way it keeps its
				// own key.
				if (oldKey.equals(newKey) || mapping.containsValue(newKey)) {
					// either the key matches,
					// or someone else has already used that key
					mapped = true;
					break;
				}
			}
			if (!mapped) {
				// Any key left unmapped clears the flag, even if no set's channel prefix matches
				// it and it therefore keeps its own key.
				m_allMapped = false;
				for (TemplateSet set : templateSets) {
					final String newKey = getScriptKey(set);
					// When several sets share a matching channel prefix, the last one in the list
					// wins. For example, "script_html_old" with a set of channel "html" and uid
					// "web" becomes "script_html_web".
					if (oldKey.startsWith(SCRIPT_KEY_PREFIX + set.getPresentationChannelName() + '_')) {
						mapping.put(oldKey, newKey);
						if (Logging.isDebugEnabled(LOGGER)) {
							Logging.logDebug("ScriptImpl.mapExternalAttributes mapping '" + oldKey + "' to '"
									+ newKey + '\'', LOGGER);
						}
					}
				}
			}
		}
		// Values are taken from a snapshot, so a move that writes into a key another entry still
		// has to read does not change what that entry moves.
		final Map<String, Object> oldValues = getExternalAttributeMap().toMap();
		for (Map.Entry<String, String> entry : mapping.entrySet()) {
			final String oldKey = entry.getKey();
			final String newKey = entry.getValue();
			final Object content = oldValues.get(oldKey);
			getExternalAttributeMap().remove(oldKey);
			// Entries mapped to themselves are removed and put back with the same content through
			// the two-argument put.
			getExternalAttributeMap().put(newKey, content);
		}
	}

	@Override
	public IDProvider getSubRootInStore(UserService us, boolean release) throws IOException {
		// Returns the scripts container of the template store obtained from the given user
		// service.
		return ((TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false))
				.getScripts();
	}

	@Override
	public String getReferenceName() {
		// Built from the script reference type's prefix followed by the uid.
		return ReferenceType.SCRIPT.prefix() + getUid();
	}

	@Override
	public SnippetProvider createSnippetProvider(BaseContext context) {
		return new ScriptSnippetProvider(this, context);
	}
}
