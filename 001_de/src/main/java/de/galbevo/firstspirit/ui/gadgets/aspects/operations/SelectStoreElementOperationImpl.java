/*
 * Gathers selection options (title, preselection, projects, store types, filters, UI type,
 * release, language) and opens a UI that lets the user pick store elements, returning each pick as
 * a Selection. Most setters write into one shared SelectionSetup, and a few flags live in fields
 * here; perform() reads all of them at call time, so every setter must run before perform() to
 * take effect. perform() derives store types, remote project names, start nodes and a fallback
 * preselection folder from the configured projects. It then opens a dataset dialog for a single
 * content source, a search dialog, or a popup/list menu, and wraps each chosen element in a
 * SelectionImpl.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.QueryAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.dialog.DatasetSelectionDialog;
import de.galbevo.firstspirit.client.dialog.ElementSelectionMenu;
import de.galbevo.firstspirit.client.dialog.search.SearchDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.Window;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectStoreElementOperationImpl implements SelectStoreElementOperation
{
    /**
     * A Class object, not a logger; it is passed as the category argument to every Logging call in
     * this class.
     */
    private static final Class<?> LOGGER = SelectStoreElementOperation.class;

    private final SpecialistsBroker _broker;
    private final SelectionSetup _setup;
    /**
     * Read only by the search-dialog branch of performPriviledged; the other UIs ignore it.
     */
    private boolean _selectionResolution = false;
    /**
     * Passed only to the search dialog builder; the popup/list menu and the dataset dialog do not
     * receive it.
     */
    private boolean _leafsOnly = false;
    /**
     * Used only by the direct DatasetSelectionDialog path; it may stay null if setLanguage is
     * never called.
     */
    private Language _language;

    public SelectStoreElementOperationImpl(final SpecialistsBroker broker)
    {
        _broker = broker;
        // The setup is created once per operation and mutated by the setters below, so repeated
        // perform() calls reuse the same configuration.
        _setup = new SelectionSetup();

        // default setup
        _setup.setUiType(SelectUiType.DIALOG);
        _setup.applyFilterFolderBased(true);
        _setup.applyFilterUidBased(false);
        _setup.setRespectHidden(true);
    }

    @Override
    public void setTitle(final String title)
    {
        _setup.setTitle(title);
    }

    /**
     * Maps a null title to "" so the search dialog builder always receives a non-null string.
     */
    public String getTitle()
    {
        final String title = _setup.getTitle();
        return title == null ? "" : title;
    }

    @Override
    public void setPreselection(final String projectName, final IDProvider element, final Resolution resolution)
    {
        _setup.setPreselection(projectName, element, resolution);
    }

    @Override
    public void setMultiSelect(final boolean enable)
    {
        _setup.setMultiSelect(enable);
    }

    @Override
    public void setSelectResolution(final boolean enable)
    {
        _selectionResolution = enable;
    }

    @Override
    public void addTypeToSelect(final Class<?> type)
    {
        _setup.addTypeToSelect(type);
    }

    @Override
    public void addTypeToHide(final Class<?> type)
    {
        _setup.addTypeToHide(type);
    }

    @Override
    public ProjectOptions addProject(final String remoteProjectName)
    {
        return _setup.addProject(remoteProjectName);
    }

    /**
     * Registers the restriction's project, then for each of its store types adds that type's
     * folders as navigable folders. This is how a ProjectRestriction is converted into the setup's
     * project options.
     */
    public void addProjectFromRestriction(final ProjectRestriction projectRestriction)
    {
        final ProjectOptions projectOptions = addProject(projectRestriction.getName());
        for (final Store.Type type : projectRestriction.getStoreTypes())
        {
            final ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(type);
            storeTypeOptions.addNavigatableFolders(projectRestriction.getFolders(type));
        }
    }

    @Override
    public void applyFilterFolderBased(final boolean folderBased)
    {
        _setup.applyFilterFolderBased(folderBased);
    }

    @Override
    public void applyFilterUidBased(final boolean uidBased)
    {
        _setup.applyFilterUidBased(uidBased);
    }

    public void setAllowLeafsOnly(final boolean leafsOnly)
    {
        _leafsOnly = leafsOnly;
    }

    @Override
    public void selectUiType(final SelectUiType uiType)
    {
        _setup.setUiType(uiType);
    }

    @Override
    public void setSelectFromRelease(final boolean release)
    {
        _setup.setRelease(release);
    }

    @Override
    public void setLanguage(final Language language)
    {
        _language = language;
    }

    @Override
    public List<Selection> perform()
    {
        // Runs the whole selection with the permissions of this class's protection domain instead
        // of those of its callers.
        return AccessController.doPrivileged(new PrivilegedAction<List<Selection>>() {
            @Override
            public List<Selection> run()
            {
                return performPriviledged();
            }
        });
    }

    /**
     * The privileged method.
     *
     * @return the selection result
     */
    private List<Selection> performPriviledged()
    {
        // The local project is keyed by SelectionFilter.LOCAL_PROJECT; if no project was added at
        // all, the map lacks that key and remoteOnly is true.
        final boolean remoteOnly = !_setup.getProjects().containsKey(SelectionFilter.LOCAL_PROJECT);
        final ProjectAgent projectAgent = _broker.requireSpecialist(ProjectAgent.TYPE);
        // Built once and shared by the search dialog and the popup/list menu.
        final SelectionFilter allowSelectionFilter = _setup.createSelectionFilter(projectAgent);
        final List<String> remoteProjects = new LinkedList<>();
        StoreElementDescriptor preSelectionFolder = null;
        final EnumSet<Store.Type> storeTypes = EnumSet.noneOf(Store.Type.class);
        final Set<IDProvider> topLevelFolders = new HashSet<>();
        for (Map.Entry<String, ProjectOptionsImpl> entry : _setup.getProjects().entrySet())
        {
            final String projectName = entry.getKey();
            final ProjectOptionsImpl projectOptions = entry.getValue();
            if (!SelectionFilter.LOCAL_PROJECT.equals(projectName))
            {
                // The order of this list follows the map's iteration order and later decides tree
                // indices for jumping to elements.
                remoteProjects.add(projectName);
            }

            final Set<Store.Type> storeTypeOptions = projectOptions.getStoreTypes();
            for (Store.Type type : storeTypeOptions)
            {
                storeTypes.add(type);

                final StoreTypeOptionsImpl typeOptions = projectOptions.getStoreTypeConstraints(type);
                for (IDProvider folder : typeOptions.getTopLevelFolders())
                {
                    topLevelFolders.add(folder);
                }

                // Only the first navigable folder of the first store type that has one becomes the
                // fallback preselection; later projects and types cannot replace it.
                if (preSelectionFolder == null)
                {
                    Iterator<String> navigatableFolders = typeOptions.getNavigatableFolders().iterator();
                    if (navigatableFolders.hasNext()) {
                        String foldername = navigatableFolders.next();
                        preSelectionFolder = new StoreElementDescriptor(projectName, type, foldername);
                    }
                }
            }
        }

        // With no store types configured anywhere, every store type is offered.
        if (storeTypes.isEmpty())
        {
            storeTypes.addAll(EnumSet.allOf(Store.Type.class));
        }

        final List<Selection> result = new ArrayList<>();
        SelectUiType uiType = _setup.getUiType();

        // open the dataset selection dialog directly if possible
        if (uiType != SelectUiType.DIALOG && storeTypes.contains(Store.Type.CONTENTSTORE) && storeTypes.size() == 1)
        {
            // Collects the visible, display-accepted Content2 nodes: either start nodes that are
            // Content2 themselves, or the Content2 children of start nodes that are content
            // folders.
            final Iterator<IDProvider> iterator = topLevelFolders.iterator();
            final List<Content2> content2 = new ArrayList<>();
            final NavigationFilter displayFilter = _setup.createDisplayFilter(projectAgent, false);
            while (iterator.hasNext())
            {
                final IDProvider startNode = iterator.next();
                if (startNode instanceof Content2)
                {
                    if (startNode.getPermission().canSee() && displayFilter.accept(startNode))
                    {
                        content2.add((Content2) startNode);
                    }
                }
                else if (startNode instanceof ContentFolder)
                {
                    for (Content2 child : startNode.getChildren(Content2.class))
                    {
                        if (child.getPermission().canSee() && displayFilter.accept(child))
                        {
                            content2.add(child);
                        }
                    }
                }
            }

            // Two or more sources force the search dialog. With zero sources, neither branch runs
            // and uiType stays unchanged, so the popup/list menu below is used.
            if (content2.size() > 1)
            {
                Logging.logInfo("cannot use " + uiType + " for selection, there is more than one available source node - fallback to " + SelectUiType.DIALOG, LOGGER);
                uiType = SelectUiType.DIALOG;
            }
            else if (content2.size() == 1)
            {
                // Owner window: the currently active window if there is one, otherwise the
                // application window from the UIAgent.
                Window window = GuiUtil.getActiveWindow(null);
                if (window == null)
                {
                    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
                    window = uiAgent.getApplicationWindow();
                }

                final DatasetSelectionDialog dialog = new DatasetSelectionDialog(window, _broker, content2.get(0), _language, _setup.getMultiSelect());
                // Each picked dataset is wrapped without a project name or resolution, and the
                // method returns early, so the later UI branches never run.
                final List<Dataset> selection = dialog.getResult();
                for (Dataset dataset : selection)
                {
                    result.add(new SelectionImpl(dataset));
                }
                return result;
            }
        }

        if (uiType == SelectUiType.DIALOG)
        {
            final SearchDialog.Builder builder = SearchDialog.getBuilder();
            // All collected inputs are handed to the builder; allowLeafsOnly and selectResolution
            // come from this class's own fields, not from the setup.
            builder.title(getTitle())
                .host(LookUp.getNotNull(GuiHost.class))
                .modal(true)
                .ownerWindow(GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow()))
                .multiSelect(_setup.getMultiSelect())
                .selectResolution(_selectionResolution)
                .release(_setup.isRelease())
                .storeTypes(storeTypes)
                .remoteProjects(remoteProjects)
                .remoteOnly(remoteOnly)
                .startNodes(topLevelFolders)
                .displayFilter(_setup.createDisplayFilter(projectAgent, false))
                .hitlistFilter(_setup.createHitlistFilter())
                .selectionFilter(allowSelectionFilter)
                .allowLeafsOnly(_leafsOnly);

            // An explicit preselection takes precedence over the fallback preselectionFolder; only
            // one of the two is applied.
            final SelectionSetup.PreSelection preSelection = _setup.getPreselection();
            final SearchDialog searchDialog = builder.build();

            // Apply pre-Selection if available
            preSelectionJump:
            {
                // The labeled block lets the folder branch skip the jump with break when no broker
                // exists for the remote project.
                if (preSelection != null)
                {
                    // get Element and project and name properties to determine if we need to use a reference or an id to identify the preSelected Element in the search dialog
                    final IDProvider element = preSelection.getElement();
                    final String preSelectedProjectName = preSelection.getProjectName();
                    final String referenceName = element.getReferenceName();

                    // A null project name marks an element of the local project.
                    if (preSelectedProjectName == null)
                    {
                        // element from local project
                        if (remoteOnly)
                        {
                            // dialog is not configured to have local elements selectable
                            Logging.logDebug("The reference ('"+element.getReferenceName()+"') refers to the local project, which is not or no longer configured as valid project for selections. Hence, could not jump to preselection.", LOGGER);
                        }
                        else if (referenceName == null)
                        {
                            // local element and no reference -> select by uid
                            searchDialog.gotoElement(element);
                        }
                        else
                        {
                            // local element but stored as reference -> select by reference
                            searchDialog.gotoReference(referenceName);
                        }
                    }
                    else
                    {
                        // element from remote project
                        final int index = remoteProjects.indexOf(preSelectedProjectName) + (remoteOnly ? 0 : 1); // index in treeModel
                        // The index computed just above assumes the local project occupies tree
                        // node 0 when remoteOnly is false. Example: remoteProjects [A, B] with the
                        // local project present gives B index 1 + 1 = 2; with remoteOnly it would
                        // be 1. A name not in the list yields no jump, so that index is never
                        // used.
                        if (remoteProjects.indexOf(preSelectedProjectName) == -1)
                        {
                            Logging.logDebug("The reference ('"+element.getReferenceName()+"') remote projectName (PreSelectedProjectName='"+preSelectedProjectName+"') was not found in the list of remote projects='"+ Arrays.toString(remoteProjects.toArray()) +"'. Could not jump to preselection.", LOGGER);
                        }
                        else if (referenceName == null)
                        {
                            // remote element and no reference -> select by uid
                            searchDialog.gotoElement(element, index);
                        }
                        else
                        {
                            // remote element but stored as reference -> select by reference
                            searchDialog.gotoReference(referenceName, preSelectedProjectName);
                        }
                    }

                    // apply resolution if available
                    final Resolution resolution = preSelection.getResolution();
                    // The resolution is set even when no jump happened, for example when the
                    // project was unknown.
                    if (resolution != null)
                    {
                        searchDialog.setSelectedResolution(resolution);
                    }
                }
                else if (preSelectionFolder != null)
                {
                    // The local project uses this operation's broker; a remote project needs its
                    // own broker from the BrokerAgent, which may be null.
                    SpecialistsBroker broker = _broker;
                    if (!SelectionFilter.LOCAL_PROJECT.equals(preSelectionFolder.remoteProjectName))
                    {
                        final BrokerAgent brokerAgent = broker.requireSpecialist(BrokerAgent.TYPE);
                        broker = brokerAgent.getBroker(preSelectionFolder.remoteProjectName);
                    }

                    if (broker == null)
                    {
                        break preSelectionJump;
                    }

                    // For the local project indexOf returns -1, and remoteOnly is false because
                    // the local key exists, so the index is -1 + 1 = 0.
                    final int index = remoteProjects.indexOf(preSelectionFolder.remoteProjectName) + (remoteOnly ? 0 : 1); // index in treeModel

                    // select first element
                    final QueryAgent queryAgent = broker.requireSpecialist(QueryAgent.TYPE);
                    // Looks up elements by uid within the folder's store. Only the first match
                    // that is a folder is used, and non-folder matches are skipped.
                    final Iterable<IDProvider> elements = queryAgent.answer("fs.uid='" + preSelectionFolder.elementName + "' and fs.store=" + preSelectionFolder.type.getName());
                    for (IDProvider element : elements)
                    {
                        if (element instanceof StoreElementFolder)
                        {
                            final IDProvider first = ((StoreElementFolder) element).getChildren(IDProvider.class).getFirst();
                            // Jumps to the folder's first child, or to the folder itself when it
                            // has no children.
                            searchDialog.gotoElement(first == null ? element : first, index);
                            break;
                        }
                    }
                }
            }

            // A false result leaves the list empty.
            if (searchDialog.getResult())
            {
                final List<Dataset> selectedDatasets = searchDialog.getSelectedDatasets();
                final String symName = searchDialog.getSelectionProjectSymName();
                // Datasets take priority. Otherwise a single-select dialog yields one element
                // together with its chosen resolution, and a multi-select dialog yields each
                // element without one; every entry carries the project's symbolic name.
                if (selectedDatasets != null && !selectedDatasets.isEmpty())
                {
                    for (Dataset selectedDataset : selectedDatasets)
                    {
                        result.add(new SelectionImpl(selectedDataset, symName));
                    }
                }
                else if (!_setup.getMultiSelect())
                {
                    final Resolution resolution = searchDialog.getSelectedResolution();
                    final Selection selection = new SelectionImpl(searchDialog.getSelectedElement(), resolution, symName);
                    result.add(selection);
                }
                else
                {
                    final List<IDProvider> selectedElements = searchDialog.getSelectedElements();
                    for (IDProvider element : selectedElements)
                    {
                        result.add(new SelectionImpl(element, symName));
                    }
                }
            }
        }
        else if (uiType == SelectUiType.POPUP || uiType == SelectUiType.LIST)
        {
            // The menu receives neither title, preselection, remote projects nor the leafs-only
            // flag; LIST shows a flat list while POPUP does not.
            final ElementSelectionMenu<IDProvider> selectionMenu = new ElementSelectionMenu.Builder<IDProvider>()
                    .release(_setup.isRelease())
                    .storeTypes(storeTypes)
                    .setStartNodes(topLevelFolders)
                    .setDisplayFilter(_setup.createDisplayFilter(projectAgent, false))
                    .setSelectionFilter(allowSelectionFilter)
                    .multiSelect(_setup.getMultiSelect())
                    .flat(uiType == SelectUiType.LIST)
                    .build();

            final List<IDProvider> selectedElements = selectionMenu.getResult();
            // Menu results are wrapped with no project name and no resolution.
            for (IDProvider element : selectedElements)
            {
                result.add(new SelectionImpl(element));
            }
        }
        // Empty when the user cancels, when nothing was picked, or when uiType is none of DIALOG,
        // POPUP or LIST.
        return result;
    }

    /**
     * Immutable holder for one picked element. The shorter constructors chain to the
     * three-argument one and leave the resolution and project name null.
     */
    private static class SelectionImpl implements Selection
    {

        private final IDProvider _element;
        private final Resolution _resolution;
        private final String _remoteProjectName;

        private SelectionImpl(final IDProvider element)
        {
            this(element, (String) null);
        }

        private SelectionImpl(final IDProvider element, final String remoteProjectName)
        {
            this(element, null, remoteProjectName);
        }

        private SelectionImpl(final IDProvider element, final Resolution resolution, final String remoteProjectName)
        {
            _element = element;
            _resolution = resolution;
            _remoteProjectName = remoteProjectName;
        }

        @Override
        public IDProvider getElement()
        {
            return _element;
        }

        @Override
        public String getRemoteProjectName()
        {
            return _remoteProjectName;
        }

        @Override
        public Resolution getResolution()
        {
            return _resolution;
        }

        @Override
        public String toString()
        {
            return "SelectionImpl{" +
                    "_element=" + _element +
                    ", _resolution=" + _resolution +
                    ", _remoteProjectName='" + _remoteProjectName + '\'' +
                    '}';
        }
    }

    /**
     * Locates the fallback preselection folder: the project key (LOCAL_PROJECT for the local
     * project), the store type and the folder's uid, which is used in the uid query.
     */
    private static class StoreElementDescriptor
    {
        private final String remoteProjectName;
        private final Store.Type type;
        private final String elementName;

        private StoreElementDescriptor(final String remoteProjectName, final Store.Type type, final String elementName)
        {
            this.remoteProjectName = remoteProjectName;
            this.type = type;
            this.elementName = elementName;
        }
    }
}
