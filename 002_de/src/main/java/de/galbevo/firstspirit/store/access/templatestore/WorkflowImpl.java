/*
 * Represents a workflow template in the template store and keeps its parts in two places: plain
 * attributes (name, workflow id, flags) and an external attribute map that holds the workflow
 * model, the view script, its compiled executable and a keyboard shortcut. The model and the view
 * script are read lazily from the repository at the element's current revision and cached in that
 * map. setWorkflowModel and setViewScript replace the cached entries. saveExternalAttributes
 * writes back only the entries the map reports as sticky, then saves the form-definition,
 * defaults, ruleset and snippet maintainers. Import remaps the numeric workflow id through an
 * ImportIdMap, and a missing id is allocated from the ProjectManager on first read.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceFactory;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ShortcutManager;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;
import de.galbevo.firstspirit.workflow.model.WorkflowModels;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.KeyStroke;

/**
 * Besides the workflow contract, the element provides a project id, form definitions, a ruleset, a
 * snippet and a view script, and handles the zip export hooks.
 */
public class WorkflowImpl extends AbstractGomSourceProvider
    implements Workflow, ZipExportHook, ProjectIdProvider, de.galbevo.firstspirit.access.store.templatestore.RulesetContainer, FormDefinitionProvider, SnippetContainer, ViewScriptProvider {

    /**
     * Not a logger object; this class is passed as the category argument to the Logging calls.
     */
    private final static Class<WorkflowImpl> LOGGER = WorkflowImpl.class;

    /**
     * Key of the view script source in the external attribute map; saved to the
     * WORKFLOW_VIEW_SOURCE type.
     */
    private final static String EXTERNAL_ATTRIBUTE_VIEW_SCRIPT = "viewScript";
    /**
     * Key of the shortcut, stored as the KeyStroke string form or null.
     */
    private final static String EXTERNAL_ATTRIBUTE_SHORTCUT = "Shortcut";

    /**
     * Key of the compiled view script; it is only cached and never written by
     * saveExternalAttributes.
     */
    private final static String ATTRIBUTE_VIEW_SCRIPT_EXECUTABLE = "#vs";

    /**
     * The flag attributes below hold "1" or "0", but the readers interpret a missing value
     * differently; see isWebedit and isAlwaysActive.
     */
    public final static String ATTRIBUTE_WORKFLOWID = "workflowid";
    public final static String ATTRIBUTE_WEBEDIT = "webedit";
    public final static String ATTRIBUTE_CONTEXTFREE = "contextfree";
    public final static String ATTRIBUTE_ALWAYS_ACTIVE = "alwaysActive";

    /**
     * Cached licence answer; null until the first isLockSupported call, and never reset
     * afterwards.
     */
    private Boolean _isLockSupported;
    /**
     * GUI XML held only in memory; setGomSource clears it, and the form-definition fallback reads
     * it.
     */
    private String _guiXml;

    /**
     * Key of the workflow model object; saved as XML to the WORKFLOW_MODEL type.
     */
    private final static String EXTERNAL_ATTRIBUTE_WORKFLOW_MODEL = "workflowModel";

    /**
     * Manages the snippet definition stored under TEMPLATE_SNIPPET_XML; loadExternalAttributes
     * touches it and saveExternalAttributes saves it.
     */
    private final SnippetDefinitionMaintainer _snippetDefinitionMaintainer;

    /**
     * Creates a new instance with the specified store and parent.
     *
     * @param store      the {@link Store} instance this store element is part of.
     * @param parent     the optional parent structure element or <code>null</code>.
     * @param attributes the attribute map or <code>null</code>.
     */
    public WorkflowImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
        // The superclass receives the three type keys under which the GUI XML, the form defaults
        // and the ruleset are stored.
        super(store,
            (DefaultStoreElement) parent,
            attributes,
            Types.WORKFLOW_GUI_XML,
            Types.WORKFLOW_DEFAULTS_XML,
            Types.WORKFLOW_RULESET_XML);

        // Lets the form-definition maintainer fall back to the in-memory GUI XML; the generator
        // reads _guiXml on each call, so later setTextContent calls are seen.
        getFormDefinitionMaintainer().setFallbackProvider(new Generator<String>() {
            @Override
            public String invoke() {
                return getTextContent();
            }
        });

        // Built after super() because the maintainer needs this fully constructed element as its
        // owner.
        _snippetDefinitionMaintainer = new SnippetDefinitionMaintainer(this, Types.TEMPLATE_SNIPPET_XML);
    }

    // ---------------------------------------------------------------------------------------------
    // DefaultStoreElement
    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTagName() {
        return "WORKFLOW";
    }

    /**
     * Name and uid are the same value; the uid is written to the "name" attribute (see
     * getUidAttribute).
     */
    @Override
    public String getName() {
        return getUid();
    }

    public void setName(final String name) {
        setUid(name);
    }

    @Override
    public String getUidAttribute() {
        return "name";
    }

    @Override
    public IDProvider.UidType getUidType() {
        return IDProvider.UidType.TEMPLATESTORE;
    }

    @Override
    public boolean hasUid() {
        return true;
    }

    /**
     * Returns the cached model if present; otherwise it loads the model as described below, caches
     * it and returns it.
     */
    @Override
    public de.galbevo.firstspirit.workflow.model.Workflow getWorkflowModel() {
        checkAccess(Permission.CAN_READ);

        de.galbevo.firstspirit.workflow.model.Workflow workflowModel =
            (de.galbevo.firstspirit.workflow.model.Workflow) getExternalAttributeMap()
                .get(EXTERNAL_ATTRIBUTE_WORKFLOW_MODEL);

        if (workflowModel == null) {
            // Without a revision the repository is not queried, and the default workflow is used.
            final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
            final Revision revision = getRevision();
            if (revision != null) {
                String xml;
                try {
                    xml = repositoryManager.getNearestContentString(
                        getProject().getId(),
                        revision.getId(),
                        Types.WORKFLOW_MODEL,
                        getLongID());
                } catch (IOException e) {
                    // An IOException while reading is rethrown as DataAccessException, naming the
                    // workflow.
                    throw new DataAccessException("Unable to load workflow model for workflow "
                        + getName(), e);
                }

                if (xml != null) {
                    workflowModel = (de.galbevo.firstspirit.workflow.model.Workflow) XmlSerializer.fromXml(xml);
                }
            }

            // A loaded model is initialised and renamed to the current uid, so a model stored
            // under an older name still reports this element's name.
            if (workflowModel != null) {
                ModifiableWorkflow modifiableWorkflow = (ModifiableWorkflow) workflowModel;
                modifiableWorkflow.init();
                modifiableWorkflow.setName(getUid());
            } else {
                // If no XML was found, the default model for this uid is used, so callers never
                // receive null.
                workflowModel = WorkflowModels.getDefaultWorkflow(getUid());
            }

            // Cached with the false flag, the form used for loaded values, whereas
            // setWorkflowModel uses the two-argument put.
            getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_WORKFLOW_MODEL, workflowModel, false);
        }

        return workflowModel;
    }

    @Override
    public void setWorkflowModel(de.galbevo.firstspirit.workflow.model.Workflow workflowModel) {
        checkAccess(Permission.CAN_CHANGE);

        // Stored with the two-argument put; saveExternalAttributes writes the model only when the
        // map reports this key as sticky.
        getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_WORKFLOW_MODEL, workflowModel);
    }

    @Override
    public GomModule.Kind getKind() {
        return GomModule.Kind.LINK;
    }

    /**
     * Calls the lazy getters first, so the model and the view script are loaded, then stores them
     * again with the two-argument put; the shortcut is fetched from the ShortcutManager for this
     * project and id.
     */
    @Override
    public void loadExternalAttributes() {
        getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_WORKFLOW_MODEL, getWorkflowModel());
        getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT, getViewScript());

        final ShortcutManager shortcutManager = getManager(ShortcutManager.class);
        final Shortcut shortcut = shortcutManager.getShortcut(getProject().getId(), getId());
        getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_SHORTCUT,
            shortcut != null ? shortcut.getKeyStroke().toString() : null);

        getRulesetDefinitionMaintainer().touch();
        _snippetDefinitionMaintainer.touch();

        getFormDefinitionMaintainer().exportToExternalAttributes();
        getFormDefaultsMaintainer().exportToExternalAttributes();
    }

    @Override
    public Map<Long, Map<?, ?>> exportExternalAttributes() throws IOException {
        // Only this element's own entry, keyed by getLongID, has its non-serializable form
        // attributes removed before the map is returned.
        final Map<Long, Map<?, ?>> map = super.exportExternalAttributes();
        final Map<?, ?> attributeMap = map.get(getLongID());
        getFormDefinitionMaintainer().stripNonSerializableAttributes(attributeMap);
        getFormDefaultsMaintainer().stripNonSerializableAttributes(attributeMap);
        return map;
    }

    /**
     * Each of the three external entries is handled only if it is sticky, and
     * setRevision(revision) runs before the write. The four maintainers are saved afterwards in
     * every case, in this order: form definition, defaults, ruleset, snippet.
     */
    @Override
    public void saveExternalAttributes(final Revision revision) throws IOException {
        final RepositoryManager repositoryManager =
            (RepositoryManager) getConnection().getManager("RepositoryManager");

        if (getExternalAttributeMap().isSticky(EXTERNAL_ATTRIBUTE_WORKFLOW_MODEL)) {
            try {
                setRevision(revision);

                final File file = repositoryManager.getCreateFile(
                    getProject().getId(),
                    revision.getId(),
                    Types.WORKFLOW_MODEL,
                    getLongID());

                final de.galbevo.firstspirit.workflow.model.Workflow workflowModel =
                    (de.galbevo.firstspirit.workflow.model.Workflow) getExternalAttributeMap()
                        .get(EXTERNAL_ATTRIBUTE_WORKFLOW_MODEL, true);

                // Any failure while creating the file or serialising is wrapped into
                // AccessIOException with its message.
                repositoryManager.setContent(getProject().getId(), file, XmlSerializer.toXml(workflowModel));
            } catch (Exception e) {
                throw new AccessIOException("Unable to save workflow model: " + e.getMessage(), e);
            }
        }

        if (getExternalAttributeMap().isSticky(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT)) {
            try {
                setRevision(revision);

                final String viewSource = (String) getExternalAttributeMap()
                    .get(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT, true);

                // A null view source writes no file; an empty string is still written.
                if (viewSource != null) {
                    final File file = repositoryManager.getCreateFile(getProject().getId(),
                        revision.getId(), Types.WORKFLOW_VIEW_SOURCE, getLongID());
                    repositoryManager.setContent(getProject().getId(), file, viewSource);
                }
            } catch (IOException e) {
                // IOExceptions pass through unchanged; only other exceptions are wrapped.
                throw e;
            } catch (Exception e) {
                throw new AccessIOException("Unable to save view script : " + e.getMessage(), e);
            }
        }

        if (getExternalAttributeMap().isSticky(EXTERNAL_ATTRIBUTE_SHORTCUT)) {
            final String keyStrokeString = (String) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTE_SHORTCUT);
            if (keyStrokeString != null) {
                // The shortcut entry is removed from the map as soon as it is read.
                getExternalAttributeMap().remove(EXTERNAL_ATTRIBUTE_SHORTCUT);

                setRevision(revision);
                // KeyStroke.getKeyStroke returns null for a string it cannot parse.
                final KeyStroke keyStroke = KeyStroke.getKeyStroke(keyStrokeString);
                final Shortcut shortcut = new Shortcut(getId(), keyStroke);
                final ShortcutManager shortcutManager = getManager(ShortcutManager.class);
                // The shortcut is registered only if the reservation succeeds; a taken shortcut is
                // only logged, and the save continues.
                if (shortcutManager.reserveShortcut(getProject().getId(), shortcut)) {
                    shortcutManager.registerShortcut(getProject().getId(), shortcut);
                } else {
                    Logging.logInfo("Shortcut '" + shortcut.getKeyStroke() + "' already registered", LOGGER);
                }
            }
        }

        getFormDefinitionMaintainer().save(revision);
        getFormDefaultsMaintainer().save(revision);
        getRulesetDefinitionMaintainer().save(revision);

        _snippetDefinitionMaintainer.save(revision);
    }

    /**
     * Adds one Script reference for each activity of the model whose script name is non-empty, on
     * top of the references from the superclass.
     */
    @Override
    public Set<ReferenceEntry> getReferences() {
        final Set<ReferenceEntry> result = super.getReferences();

        final de.galbevo.firstspirit.workflow.model.Workflow model = getWorkflowModel();
        for (Iterator<? extends Activity> it = model.activities(); it.hasNext(); ) {
            final Activity activity = it.next();
            final String script = activity.getScript();
            if (!StringUtil.isEmpty(script)) {
                result.add(ReferenceFactory.createReferenceEntry(getUserService(), Script.UID_TYPE, script, null, false));
            }
        }

        return result;
    }

    /**
     * Clears the in-memory GUI XML first. Validation and default updates run only when no import
     * or export is in progress.
     */
    @Override
    public void setGomSource(final String xml) throws ParsingError {
        checkAccess(Permission.CAN_CHANGE);

        setTextContent(null);

        try {
            final boolean validateAndUpdateDefaults = !isImportingData() && !isExportingData();
            getFormDefinitionMaintainer().setDefinition(xml, validateAndUpdateDefaults);
        } catch (ParsingError e) {
            // A parse error is swallowed and logged only for projects with a major version below
            // 4; newer projects rethrow it.
            if (!projectIsOlderThanRelease4()) {
                throw e;
            }

            Logging.logWarning("Workflow (ID=" + getId() + ") not migrated, project version is " + getProject().getMajorVersion() + " - " + e, LOGGER);
        }
    }

    /**
     * Returns true if the projects major version is older than 4
     */
    protected boolean projectIsOlderThanRelease4() {
        // The major version must be numeric, or parseInt throws NumberFormatException. For
        // example, "3" gives true and "4" gives false.
        return Integer.parseInt(getProject().getMajorVersion()) < 4;
    }

    @Override
    public boolean isExportSupported() {
        return true;
    }

    /**
     * The licence is asked once per instance. Any exception counts as unlicensed, is logged, and
     * is never retried.
     */
    @Override
    public boolean isLockSupported() {
        if (_isLockSupported == null) {
            try {
                TaskManager taskManager = getConnection().getManager(TaskManager.class);
                _isLockSupported = taskManager.isWorkflowsLicensed();
            } catch (Exception e) {
                _isLockSupported = Boolean.FALSE;
                Logging.logError("no workflow licence - " + e, WorkflowImpl.class);
            }
        }

        return _isLockSupported;
    }

    // ---------------------------------------------------------------------------------------------
    // ZipExportHook
    // ---------------------------------------------------------------------------------------------
    @Override
    public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {
    }

    @Override
    public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
    }

    /**
     * Rejects the import if this element has no parent and the target parent is neither a
     * WorkflowFolder nor Workflows. The workflow id is then remapped: if the old id is known, its
     * new id is used; otherwise it is registered first and its new id taken. A missing attribute
     * becomes -1 and goes through the same path. For example, an unknown 17 is added, and the
     * attribute is set to getNewProjectId(17).
     */
    public void adjustAttributes(final ImportIdMap idMap, final Map<String, String> infoMap, final StoreElement parent) throws IOException {
        if (getParent() == null && (!WorkflowFolder.class.isAssignableFrom(parent.getClass())
            && !Workflows.class.isAssignableFrom(parent.getClass()))) {
            throw new IllegalArgumentException("Export data not compatible: " + getClass().getName()
                + ", parent: " + parent.getClass().getName());
        }

        long oldWorkFlowId = hasAttribute(ATTRIBUTE_WORKFLOWID) ? Long.parseLong(getAttribute(ATTRIBUTE_WORKFLOWID)) : -1;
        if (idMap.containsOldProjectId(oldWorkFlowId)) {
            long newId = idMap.getNewProjectId(oldWorkFlowId);
            setAttribute(ATTRIBUTE_WORKFLOWID, Long.toString(newId));
        } else {
            idMap.addOldProjectId(oldWorkFlowId);
            setAttribute(ATTRIBUTE_WORKFLOWID, Long.toString(idMap.getNewProjectId(Long.valueOf(oldWorkFlowId))));
        }
    }

    @Override
    public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
        // nothing to do here
    }

    // ---------------------------------------------------------------------------------------------
    // ProjectIdProvider
    // ---------------------------------------------------------------------------------------------
    @Override
    public long getWorkflowId() {
        // Allocates a project id on first use and stores it as an attribute, so later calls return
        // the same number; no access check is made here.
        if (!hasAttribute(ATTRIBUTE_WORKFLOWID)) {
            setAttribute(ATTRIBUTE_WORKFLOWID, Long.toString(getManager(ProjectManager.class).getNextProjectID(
                getProject().getId())));
        }

        return Long.parseLong(getAttribute(ATTRIBUTE_WORKFLOWID));
    }

    /**
     * The project id and the workflow id are the same value, stored in the "workflowid" attribute.
     */
    @Override
    public long getProjectId() {
        return getWorkflowId();
    }

    @Override
    public String getProjectIdAttributeName() {
        return ATTRIBUTE_WORKFLOWID;
    }

    // ---------------------------------------------------------------------------------------------
    // Workflow
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean isWebedit() {
        checkAccess(Permission.CAN_READ);

        // Any value other than "0", including a missing attribute, reads as true.
        return !"0".equals(getAttribute(ATTRIBUTE_WEBEDIT));
    }

    @Override
    public void setWebedit(final boolean value) {
        checkAccess(Permission.CAN_CHANGE);

        // Writes "1" or "0", so a value read back with isWebedit keeps its meaning.
        setAttribute(ATTRIBUTE_WEBEDIT, (value) ? "1" : "0");
    }

    @Override
    public boolean isContextFree() {
        checkAccess(Permission.CAN_READ);

        // Same rule as isWebedit: only "0" means false.
        return !"0".equals(getAttribute(ATTRIBUTE_CONTEXTFREE));
    }

    @Override
    public void setContextFree(final boolean value) {
        checkAccess(Permission.CAN_CHANGE);

        setAttribute(ATTRIBUTE_CONTEXTFREE, (value) ? "1" : "0");
    }

    /**
     * Always returns the template store's workflow root; the release argument is not used, and the
     * store is requested with false.
     */
    @Override
    public IDProvider getSubRootInStore(final UserService us, final boolean release) throws IOException {
        TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
        return ts.getWorkflows();
    }

    /**
     * Only replaces the in-memory field; nothing is marked for saving here.
     */
    @Override
    public void setTextContent(final String content) {
        _guiXml = content;
    }

    @Override
    public String getTextContent() {
        return _guiXml;
    }

    @Override
    public boolean getAlwaysActive() {
        return isAlwaysActive();
    }

    @Override
    public boolean isAlwaysActive() {
        checkAccess(Permission.CAN_READ);

        // default to 'true' if not set
        return !hasAttribute(ATTRIBUTE_ALWAYS_ACTIVE) || "1".equals(getAttribute(ATTRIBUTE_ALWAYS_ACTIVE));
    }

    @Override
    public void setAlwaysActive(boolean value) {
        checkAccess(Permission.CAN_CHANGE);

        if (value) {
            setAttribute(ATTRIBUTE_ALWAYS_ACTIVE, "1");
        } else {
            setAttribute(ATTRIBUTE_ALWAYS_ACTIVE, "0");
        }
    }

    /**
     * Reads through the cache like getWorkflowModel, but a missing revision or missing repository
     * content yields an empty string.
     */
    @Override
    public String getViewScript() {
        checkAccess(Permission.CAN_READ);

        try {
            String content = (String) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT);

            if (content == null) {
                final RepositoryManager repositoryManager = (RepositoryManager) getConnection()
                    .getManager("RepositoryManager");

                final Revision revision = getRevision();
                if (revision != null) {
                    content = repositoryManager
                        .getNearestContentString(
                            getProject().getId(),
                            revision.getId(),
                            Type.createType(Types.WORKFLOW_VIEW_SOURCE),
                            getLongID());
                }

                // Caching "" instead of null means the repository is not asked again for this
                // element.
                if (content == null) {
                    content = "";
                }

                getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT, content, false);
            }

            return content;
        } catch (IOException e) {
            // IOExceptions are rethrown as IOError, so this getter declares no checked exception.
            throw new IOError(e);
        }
    }

    /**
     * A cached executable is returned after a read check. Otherwise it is compiled from
     * getViewScript, which performs the read check itself, and cached with the false flag.
     */
    @Override
    public Executable getViewScriptExecutable() {
        Executable result = (Executable) getExternalAttributeMap().get(ATTRIBUTE_VIEW_SCRIPT_EXECUTABLE);
        if (result != null) {
            checkAccess(Permission.CAN_READ);
            return result;
        }
        final String scriptSource = getViewScript();
        result = ScriptUtil.getExecutable(getConnection(), scriptSource);
        getExternalAttributeMap().put(ATTRIBUTE_VIEW_SCRIPT_EXECUTABLE, result, false);
        return result;
    }

    @Override
    public void setViewScript(final String script) {
        checkAccess(Permission.CAN_CHANGE);

        getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_VIEW_SCRIPT, script);
        // Drops the compiled executable, so the next getViewScriptExecutable recompiles from the
        // new source.
        getExternalAttributeMap().remove(ATTRIBUTE_VIEW_SCRIPT_EXECUTABLE);
    }

    @Override
    public void setSnippet(Snippet snippet) {
        // Delegates to the snippet maintainer, which saveExternalAttributes persists with the
        // revision.
        _snippetDefinitionMaintainer.set(snippet);
    }

    @Override
    public SnippetImpl getSnippet() {
        return _snippetDefinitionMaintainer.get();
    }

    public DataProvider getSnippetPreviewProvider(Language language) {
        return null;
    }

}
