/*
 * Builds the search dialog's store tree lazily and runs navigation and search requests once
 * loading has finished. initProjectRoots puts one empty AggregatingStoreTreeModel per local or
 * remote project root into the panel's shared model list. Expanding a root adds grey "loading"
 * placeholder submodels, and SwingWorkers swap each one for an AccessChildTreeModel. Requests wait
 * in a queue as WorkerRequests. POST requests run from the last finishing worker, or from
 * loadModel when nothing is left to expand. A static cancel flag, polled by a daemon observer
 * thread, interrupts every thread registered as cancelable.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.util.LazyReference;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.TreeNodeImageObserver;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.gui.AggregatingStoreTreeModel;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;
import de.galbevo.firstspirit.store.gui.MultiTreeModel;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class LazySearchTreeHelper {
  private static final Class<?> LOGGER = LazySearchTreeHelper.class;
  /**
   * Non-null marker that the remote resolver's generator returns when no remote project is
   * available; resolve turns it into null.
   */
  private static final Object NO_PROJECT = new Object();
  private final SearchPanel _searchPanel;
  private final GuiHost _host;
  /**
   * Pending navigation and search requests, added by the request methods and removed by
   * executeWorkerRequests when their execution type is run.
   */
  private final ConcurrentLinkedQueue<WorkerRequest> _workerQueue;
  /**
   * Threads registered through addCancelable: the runnable that adds placeholders and each
   * SwingWorker background thread. CancelLoadingRequest interrupts and drains them.
   */
  private final ConcurrentLinkedQueue<Thread> _cancelables;
  /**
   * Static, so one requestCancelLoading call affects every helper instance, and constructing any
   * new helper clears it for all of them again.
   */
  private static final AtomicBoolean _lazyLoadingCanceled = new AtomicBoolean(false);
  /**
   * Volatile because it is written in SwingWorker.done and loadModel but read by the request
   * methods on other threads.
   */
  private volatile boolean _allModelsLoaded;

  /**
   * Starts a daemon observer thread that polls the cancel flag every 10 ms, so the observer never
   * keeps the JVM running.
   */
  LazySearchTreeHelper(SearchPanel searchPanel) {
    _searchPanel = searchPanel;
    // Reset before the observer starts, otherwise a cancel left over from an earlier helper would
    // make the new observer cancel and exit on its first poll.
    _lazyLoadingCanceled.set(false);
    _host = searchPanel.getHost();

    _cancelables = new ConcurrentLinkedQueue<Thread>();
    _workerQueue = new ConcurrentLinkedQueue<WorkerRequest>();

    final CancelableObserver cancelableObserver = new CancelableObserver();
    Thread cancelObserverThread = new Thread(cancelableObserver, "CancelableObserver");
    cancelObserverThread.setDaemon(true);
    cancelObserverThread.start();
  }

  /**
   * Initialize ProjectRoots with loading ChildTreeModel  (first tree level nodes)
   */
  void initProjectRoots() {
    final Map<SearchPanel.MyGuiProjectRoot, String> projectSymNames = _searchPanel.getProjectSymNames();
    // The roots are rebuilt from scratch, so symbolic names from an earlier call must not survive.
    projectSymNames.clear();

    final Project project = _host.getProject();
    if (project != null) {
      // With _remoteOnly set, no root is created for the host project, only the remote ones below.
      if (!_searchPanel._remoteOnly) {
        final String label = project.getName();
        final SearchPanel.MyGuiProjectRoot projectRoot = new SearchPanel.MyGuiProjectRoot(project, label);
        projectRoot.setGuiHost(_host);

        // The symbolic name "." marks the host project's root; remote roots use their
        // configuration name, and lazyExpandSubTreeRoot passes this value to getStoreTypes.
        projectSymNames.put(projectRoot, ".");
        _searchPanel.addCountableProjectRootIfAbsent(label, projectRoot);

        // The submodel list starts empty; lazyExpandSubTreeRoot treats a model count of zero as
        // "not expanded yet" and only then adds placeholders.
        final AggregatingStoreTreeModel projectModel = new AggregatingStoreTreeModel(projectRoot, new ArrayList<>());
        getTreeModels().add(projectModel);
      }

      for (final String remoteProjectSymName : _searchPanel.getRemoteProjects()) {
        final RemoteProjectConfiguration configuration = project.getRemoteProjectConfiguration(remoteProjectSymName);

        // An unknown configuration name gets no root at all, only a debug log entry.
        if (configuration == null) {
          Logging.logDebug("RemoteProjectConfiguration symName='" + remoteProjectSymName + "' not found", LOGGER);
          continue;
        }
        final String projectName = configuration.getProjectName();
        final String label = projectName + " (remote)";
        // The remote root is created without a project; RemoteProjectResolver looks the project up
        // only when the root is expanded and resolveProject is called.
        final SearchPanel.MyGuiProjectRoot projectRoot = new SearchPanel.MyGuiProjectRoot(label, new RemoteProjectResolver(remoteProjectSymName));
        projectRoot.setGuiHost(_host);

        projectSymNames.put(projectRoot, remoteProjectSymName);
        _searchPanel.addCountableProjectRootIfAbsent(label, projectRoot);

        final AggregatingStoreTreeModel projectModel = new AggregatingStoreTreeModel(projectRoot, new ArrayList<>());
        getTreeModels().add(projectModel);
      }
    }
    // Starts the panel with an empty set of search element roots.
    Set<IDProvider> initialSearchElementRoots = new HashSet<IDProvider>();
    _searchPanel.setSearchElements(initialSearchElementRoots);
  }

  /**
   * Returns the project name of the element, or the label of the gui root node if the
   * element is a {@code GuiProjectRoot.ProjectRootElement} without a project.
   *
   * @param element The indexable root element
   * @return a root element label String
   */
  static String getStoreLineLabel(IDProvider element) {
    // A null element gets an empty label instead of an exception.
    if (element == null) {
      return "";
    }

    final boolean isProjectRoot = element instanceof GuiProjectRoot.ProjectRootElement;
    final String label;
    // A project root element with no project, such as a remote root whose project was not
    // resolved, is labelled with the text of its GUI node.
    if (isProjectRoot && element.getProject() == null) {
      label = ((GuiProjectRoot.ProjectRootElement) element).getGuiStoreElement().getLabel();
    } else {
      label = element.getProject().getName();
    }

    return label;
  }


  /**
   * Returns false when the start node is not visible to the user, after removing the placeholder
   * at modelIndex, so the caller can step its index back. Otherwise it starts a worker that later
   * replaces that placeholder. Example: stores A (visible), B (hidden), C get indices 0, then 1
   * which is dropped back to 0, then 1 again for C.
   */
  private boolean lazyInitChildTreeModel(GuiProjectRoot guiProjectRoot, final AggregatingStoreTreeModel projectModel, final StoreElementFilter filter, final IDProvider startNode, final Store.Type type, final int modelIndex) {
    // lazy load of tree-model for this store and remote store root
    if (!startNode.getPermission().canSee()) {
      removeLoadingModel(guiProjectRoot.getLabel(), projectModel, (AggregatingStoreTreeModel) projectModel.getModelAt(modelIndex));
      return false;
    } else {
      final SwingWorker<AccessChildTreeModel, ?> modelSwingWorker = _createSwingWorker(projectModel, filter, startNode, type, modelIndex);
      modelSwingWorker.execute();
      return true;
    }
  }

  /**
   * Appends a placeholder submodel to the project model whose root equals guiProjectRoot. The
   * placeholder shows an animated grey icon and the localized "loading" text as HTML. An
   * IllegalStateException is thrown when no project model has that root.
   */
  private AggregatingStoreTreeModel createAndAddLoadingModel(final String projectName, final GuiStoreElement guiProjectRoot) {
    final AggregatingStoreTreeModel projectModel = getProjectModel(guiProjectRoot);

    if (projectModel != null) {
      final ImageIcon imageIcon = IconLibrary.loaderProgressSmallGrey;
      final Image image = imageIcon.getImage();
      // A new ImageIcon around the shared image gets its own observer below, so the library icon
      // object itself is not changed.
      final ImageIcon icon = new ImageIcon(image);

      final StringBuilder loadingMessage = new StringBuilder();

      loadingMessage.append("<html>");
      loadingMessage.append("<font size='3' color='gray'>");
      loadingMessage.append(_host.getResourceBundle().getString("fs-resource.fs.client.dialog.search.SearchDialog_LoadingTreePath"));
      loadingMessage.append("</font>");
      loadingMessage.append("</html>");

      final GuiProjectRoot guiLoadingRoot = new LoadingGuiProjectRoot(loadingMessage, icon);
      final AggregatingStoreTreeModel loadingModel = new AggregatingStoreTreeModel(guiLoadingRoot, new ArrayList<>());
      projectModel.addModel(loadingModel);
      // Binds the icon's frame updates to this placeholder node in the tree.
      icon.setImageObserver(new TreeNodeImageObserver(getTree(), guiLoadingRoot, projectModel));

      return loadingModel;
    } else {
      throw new IllegalStateException("ProjectModel not found. '" + projectName + '\'');
    }
  }

  /**
   * Removes only the given placeholder; a null project model is reported as an
   * IllegalStateException naming the project.
   */
  private void removeLoadingModel(final String projectName, final AggregatingStoreTreeModel projectModel, AggregatingStoreTreeModel loadingModel) {
    if (projectModel != null) {
      projectModel.removeModel(loadingModel);
    } else {
      throw new IllegalStateException("ProjectModel not found. '" + projectName + '\'');
    }
  }

  /**
   * Handles expansion of a project root, or of the tree's root path when the tree holds a single
   * project model. It fills the project model with one placeholder per store type or per start
   * node. A placeholder becomes a worker only when the project's user service exists.
   */
  void lazyExpandSubTreeRoot(final TreePath path) {
    final Object lastPathComponent = path.getLastPathComponent();

    if (lastPathComponent instanceof SearchPanel.MyGuiProjectRoot ||
        getTreeModels().size() == 1 && path.getPathCount() == 1) {
      final SearchPanel.MyGuiProjectRoot projectRoot = (SearchPanel.MyGuiProjectRoot) lastPathComponent;
      final AggregatingStoreTreeModel projectModel = getProjectModel(projectRoot);

      if (projectModel != null) {
        // A project model that already has submodels is loading or loaded, so expanding it again
        // does nothing.
        if (projectModel.getModelsCount() > 0) return;
        final String symName = _searchPanel.getProjectSymNames().get(projectRoot);

        // The thread that runs this runnable registers itself first, so a cancel request can
        // interrupt it while it is resolving the project or adding models.
        GuiUtil.execute(new Runnable() {
          @Override
          public void run() {
            addCancelable();
            int modelIndex = -1;
            final Project project = projectRoot.resolveProject();
            // A null user service, for example from a remote project that could not be reached, is
            // treated as "no access".
            final UserService service = project != null ? project.getUserService() : null;

            // Without start nodes, one placeholder is added per store type configured for the
            // root's symbolic name; with start nodes, one is added per non-null start node, and
            // the worker gets a null store type.
            if (getStartNodes() == null || getStartNodes().isEmpty()) {
              for (Store.Type type : _searchPanel.getStoreTypes(symName)) {
                // Checked before each store, so a cancel stops any further placeholders from being
                // added.
                if (_lazyLoadingCanceled.get()) {
                  Logging.logDebug("Lazy loading canceled ... projectModel=" + projectModel + ", worker=" + this, LOGGER);
                  return;
                }
                final AggregatingStoreTreeModel loadingModel = createAndAddLoadingModel(symName, projectRoot);

                if (service == null) {
                  // With a single project model, removeModel drops the whole project model from
                  // its parent, or only the placeholder if there is no parent. With several
                  // models, the root keeps its place and gets the no-access prefix on its label.
                  if (getTreeModels().size() == 1) {
                    removeModel(loadingModel, projectModel, projectRoot);
                  } else {
                    final String label = projectRoot.getLabel();
                    projectRoot.setLabel(_host.getGuiLanguage(), AccessImplUtil.getNoAccessLabel(_host) + ' ' + label);
                    removeLoadingModel(projectRoot.getName(), projectModel, loadingModel);
                  }
                } else {
                  // The start nodes are read again here because they may have been set after the
                  // branch above was chosen; the store is then skipped.
                  if (getStartNodes() != null && !getStartNodes().isEmpty()) {
                    continue;
                  }

                  // modelIndex follows the position of the placeholder just added, so the worker
                  // knows which submodel to exchange.
                  ++modelIndex;
                  if (!lazyInitChildTreeModel(projectRoot, projectModel, getDisplayFilter(), service.getStore(type, false), type, modelIndex)) {
                    --modelIndex;
                  }
                }
              }
            } else {
              for (final IDProvider startNode : getStartNodes()) {
                if (startNode == null) continue;

                AggregatingStoreTreeModel loadingModel = createAndAddLoadingModel(symName, projectRoot);
                if (service == null) {
                  if (getTreeModels().size() == 1) {
                    removeModel(loadingModel, projectModel, projectRoot);
                  } else {
                    final String label = projectRoot.getLabel();
                    projectRoot.setLabel(_host.getGuiLanguage(), AccessImplUtil.getNoAccessLabel(_host) + ' ' + label);
                    removeLoadingModel(projectRoot.getName(), projectModel, loadingModel);
                  }
                } else {
                  ++modelIndex;
                  if (!lazyInitChildTreeModel(projectRoot, projectModel, getDisplayFilter(), startNode, null, modelIndex)) {
                    --modelIndex;
                  }
                }
              }
            }
          }
        });
      }
    }
  }

  /**
   * Removes the whole project model from its parent multi model when there is one; otherwise only
   * the placeholder is removed from the project model.
   */
  private void removeModel(AggregatingStoreTreeModel loadingModel, AggregatingStoreTreeModel projectModel, SearchPanel.MyGuiProjectRoot projectRoot) {
    final MultiTreeModel parentModel = projectModel.getParentModel();
    if (parentModel != null) {
      parentModel.removeModel(projectModel);
    } else {
      removeLoadingModel(projectRoot.getLabel(), projectModel, loadingModel);
    }
  }

  /**
   * Records the calling thread so that CancelLoadingRequest can interrupt it later.
   */
  private void addCancelable() {
    _cancelables.add(Thread.currentThread());
  }

  /**
   * The background step builds a filtered AccessChildTreeModel for the start node. done() then
   * swaps it in for the placeholder at modelIndex and may release the queued POST requests.
   */
  private SwingWorker<AccessChildTreeModel, ?> _createSwingWorker(final AggregatingStoreTreeModel projectModel, final StoreElementFilter filter, final IDProvider startNode, final Store.Type type, final int modelIndex) {
    return new SwingWorker<AccessChildTreeModel, Object>() {

      @Override
      protected void done() {
        // A cancelled worker, or a set cancel flag, leaves the placeholder in place and runs no
        // requests.
        if (!isCancelled()) {
          if (_lazyLoadingCanceled.get()) {
            Logging.logDebug("Lazy loading canceled ... projectModel=" + projectModel + ", worker=" + this, LOGGER);
            return;
          }
          try {
            final ChildTreeModel oldModel = projectModel.getModelAt(modelIndex);
            // get() rethrows a failure from doInBackground. The catch below logs it, the
            // placeholder stays, and _allModelsLoaded keeps its previous value.
            final AccessChildTreeModel newModel = get();
            projectModel.exchangeModel(oldModel, newModel);
            // Counts as "all loaded" only when no project model has placeholders left.
            _allModelsLoaded = allProjectModelsLoaded();
          } catch (Exception e) {
            Logging.logDebug("TreeModel loading failed! Project='" + projectModel.getRoot() + "'(" + type + ") - Thread: " + Thread.currentThread().getName(), e, LOGGER);
          } finally {
            // Runs the queued POST requests only once no placeholder remains in any project.
            // Example: with two stores, the first done() still sees the second placeholder and
            // leaves the queue alone; the second done() sets the flag and runs the requests.
            if (_allModelsLoaded) {
              executeWorkerRequests(WorkerRequest.ExecutionType.POST);
            }
            Logging.logDebug("TreeModel loaded! Project='" + projectModel.getRoot() + "'(" + type + ") - Thread: " + Thread.currentThread().getName(), LOGGER);
          }
        }
      }

      @Override
      protected AccessChildTreeModel doInBackground() throws Exception {
        // Registers the worker thread so a cancel can interrupt it while the model is being built.
        addCancelable();
        if (_lazyLoadingCanceled.get()) {
          Logging.logDebug("Lazy loading canceled ... projectModel=" + projectModel + ", worker=" + this, LOGGER);
          return null;
        }
        Logging.logDebug("Lazy loading ChildTreeModel.... Project='" + projectModel.getRoot() + "' (" + type + ") - Thread: " + Thread.currentThread().getName(), LOGGER);
        return initChildTreeModel(filter, startNode);
      }
    };
  }

  /**
   * True only when no project model holds a placeholder. A project that was never expanded has no
   * submodels and counts as loaded, and an empty model list also gives true.
   */
  private boolean allProjectModelsLoaded() {
    for (AggregatingStoreTreeModel treeModel : getTreeModels()) {
      if (!allSubModelLoaded(treeModel)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Detects placeholders by their root type, LoadingGuiProjectRoot. It checks every submodel
   * without stopping early.
   */
  private static boolean allSubModelLoaded(AggregatingStoreTreeModel projectModel) {
    boolean subModelLoaded = true;
    for (int i = 0; i < projectModel.getModelsCount(); i++) {
      GuiStoreElement root = (GuiStoreElement) projectModel.getModelAt(i).getRoot();
      if (root instanceof LoadingGuiProjectRoot) {
        subModelLoaded = false;
      }
    }
    return subModelLoaded;
  }

  /**
   * Runs requests of the given type in queue order and removes each one before running it.
   * Requests of other types stay queued. If a request throws, the loop stops and the later
   * requests stay in the queue.
   */
  private void executeWorkerRequests(WorkerRequest.ExecutionType type) {
    final Iterator<WorkerRequest> iterator = _workerQueue.iterator();
    while (iterator.hasNext()) {
      final WorkerRequest workerRequest = iterator.next();
      if (workerRequest != null && workerRequest.executionType() == type) {
        iterator.remove();
        workerRequest.work();
      }
    }
  }

  private StoreElementFilter getDisplayFilter() {
    return _searchPanel._treeFilter;
  }

  private Set<IDProvider> getStartNodes() {
    return _searchPanel._startNodes;
  }

  /**
   * Static: it cancels loading for every helper until a new helper is constructed.
   */
  public static void requestCancelLoading() {
    _lazyLoadingCanceled.set(true);
  }

  private AccessChildTreeModel initChildTreeModel(StoreElementFilter filter, IDProvider startNode) {
    final AccessChildTreeModel model = new AccessChildTreeModel(_host, startNode);
    model.setFilter(filter);

    return model;
  }

  /**
   * Linear search by root equality; returns null when no project model has that root.
   */
  private AggregatingStoreTreeModel getProjectModel(GuiStoreElement guiProjectRoot) {
    AggregatingStoreTreeModel projectModel = null;
    for (AggregatingStoreTreeModel treeModel : getTreeModels()) {
      if (treeModel.getRoot().equals(guiProjectRoot)) {
        projectModel = treeModel;
        break;
      }
    }
    return projectModel;
  }

  boolean isLocalProject(String name) {
    // A null name is treated as the local project.
    if (name == null) {
      return true;
    }
    final Project project = _host.getProject();
    if (project != null) {
      final List<RemoteProjectConfiguration> remoteProjectConfigurations = project.getRemoteProjectConfigurations();
      for (RemoteProjectConfiguration projectConfiguration : remoteProjectConfigurations) {
        if (projectConfiguration.getProjectName().equals(project.getName())) {
          return false;
        }
      }
    }

    // Otherwise the name counts as local only when a host project exists and its name equals the
    // given name.
    return project != null && name.equals(project.getName());
  }

  /**
   * The pair's value is either "type:uid" or a bare uid, and its key is the model index passed on
   * to the request. Example: "media:logo" splits at the last colon into "media" and "logo", giving
   * MEDIASTORE_LEAF. A bare "home" keeps type "pageref" and falls through to SITESTORE_LEAF. A
   * leading colon, as in ":x", is not split, because the index must be above 0.
   */
  public void requestGotoReference(Pair<Integer, String> gotoReference) {
    final String referenceName = gotoReference.getValue();
    String typeName = "pageref";
    String uid;
    final int index = referenceName.lastIndexOf(':');
    if (index > 0) {
      typeName = referenceName.substring(0, index);
      uid = referenceName.substring(index + 1, referenceName.length());
    } else {
      uid = referenceName;
    }

    final IDProvider.UidType uidType = getUidTypeForType(typeName);
    final IDProviderReference reference = new UidReference(uid, uidType);
    // Constructing GotoReferenceRequest already expands tree paths. Only the lookup itself waits
    // in the queue.
    _workerQueue.add(new GotoReferenceRequest(_searchPanel, reference, gotoReference.getKey()));
    runPendingWorkers();
  }

  /**
   * Prefers a uid reference when the element has a uid; otherwise it uses the store type plus the
   * numeric id.
   */
  public void requestGotoReference(IDProvider element, int modelIndex) {
    final IDProviderReference reference;
    if (element.hasUid()) {
      reference = new UidReference(element.getUid(), element.getUidType());
    } else {
      reference = new IDReference(element.getStore().getType(), element.getId());
    }

    _workerQueue.add(new GotoReferenceRequest(_searchPanel, reference, modelIndex));
    runPendingWorkers();
  }

  /**
   * Nothing runs while loading is unfinished. NOW requests run before POST requests, and anything
   * left queued is picked up by a worker's done() or by loadModel.
   */
  private void runPendingWorkers() {
    if (_allModelsLoaded) {
      executeWorkerRequests(WorkerRequest.ExecutionType.NOW);
      executeWorkerRequests(WorkerRequest.ExecutionType.POST);
    }
  }

  public void requestGotoElement(final IDProvider element) {
    _workerQueue.add(new GotoNodeRequest(_searchPanel, element));
    runPendingWorkers();
  }

  public void requestSelectedChildAtIndex(final TreeModel model, final int index) {
    _workerQueue.add(new SelectChildAtIndex(this, model, index));
    runPendingWorkers();
  }

  /**
   * Chooses the project model at modelIndex only when there are several models and the tree's
   * model is a MultiTreeModel; otherwise it uses the first one, which also covers modelIndex -1.
   * It then expands that project's path.
   */
  void loadModel(final int modelIndex) {
    final TreeModel model = getTree().getModel();
    AggregatingStoreTreeModel treeModel;
    // If the current model is not a multimodel, then only one model exists, so do not use the index
    if (getTreeModels().size() > 1 && modelIndex != -1 && model instanceof MultiTreeModel) {
      treeModel = getTreeModels().get(modelIndex);
    } else {
      treeModel = getTreeModels().get(0);
    }

    if (getTreeModels().size() == modelIndex - 1) {
      _allModelsLoaded = true;
    }
    TreePath path;
    // In a multi-project tree the path ends at the project root. When the tree's model is this
    // project model itself, the path ends at its first child instead.
    if (!model.equals(treeModel)) {
      path = treeModel.getPath(model.getRoot(), new Object[]{treeModel.getRoot()});
    } else {
      path = treeModel.getPath(model.getRoot(), new Object[]{treeModel.getChild(model.getRoot(), 0)});
    }
    // Expands only a path that is not expanded yet and only while loading is not cancelled. In any
    // other case the POST requests run right away, without the all-loaded check used elsewhere.
    if (path.getLastPathComponent() != null && !getTree().isExpanded(path) && !_lazyLoadingCanceled.get()) {
      try {
        getTree().expandPath(path);
      } catch (RuntimeException e) {
        Logging.logTrace("expanding path " + path + " failed - " + e, LOGGER);
      }
    } else {
      executeWorkerRequests(WorkerRequest.ExecutionType.POST);
    }
  }

  private JTree getTree() {
    return _searchPanel._tree;
  }

  /**
   * Starts loading every project model by index, then queues the callback as a POST request, so
   * the search begins only after loading has finished.
   */
  public void requestStartSearch(final UnaryProcedure<Void> doneCall) {
    final int treeModelsSize = getTreeModels().size();
    for (int i = 0; i < treeModelsSize; i++) {
      loadModel(i);
    }
    _workerQueue.add(new StartSearchRequest(doneCall));
    runPendingWorkers();
  }

  private List<AggregatingStoreTreeModel> getTreeModels() {
    return _searchPanel._treeModels;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("LazySearchTreeHelper");
    sb.append("{_searchPanel=").append(_searchPanel);
    sb.append(", _host=").append(_host);
    sb.append(", _workerQueue=").append(_workerQueue);
    sb.append(", _cancelables=").append(_cancelables);
    sb.append(", _lazyLoadingCanceled=").append(_lazyLoadingCanceled.get());
    sb.append(", _allModelsLoaded=").append(_allModelsLoaded);
    sb.append('}');
    return sb.toString();
  }

  public boolean allModelsLoaded() {
    return _allModelsLoaded;
  }

  /**
   * Loads the given root-node by its remote project name.
   *
   * @param remoteName the name of the remote project to load
   */
  void loadModel(final String remoteName) {
    if (remoteName != null) {
      final List<AggregatingStoreTreeModel> models = getTreeModels();

      for (int modelIndex = 0; modelIndex < models.size(); modelIndex++) { // iterate manual for index
        final AggregatingStoreTreeModel model = models.get(modelIndex);
        final Object root = model.getRoot();
        if (root instanceof SearchPanel.MyGuiProjectRoot) {
          String modelRemoteName = _searchPanel.getProjectSymNames().get(root);
          if (NullSafe.equal(remoteName, modelRemoteName) && model.getModelsCount() == 0) {
            loadModel(modelIndex);
            return;
          }
        }
      }
    }
  }

  /**
   * Exact names are checked first, then prefixes. For example "templateX" and "linktemplateY" give
   * TEMPLATESTORE, and anything unmatched, including the default "pageref", gives SITESTORE_LEAF.
   */
  private static IDProvider.UidType getUidTypeForType(String typeName) {
    if ("media".equals(typeName)) {
      return IDProvider.UidType.MEDIASTORE_LEAF;
    } else if ("page".equals(typeName) || "pagenode".equals(typeName)) {
      return IDProvider.UidType.PAGESTORE;
    } else if ("content".equals(typeName)) {
      return IDProvider.UidType.CONTENTSTORE;
    } else if ("mediafolder".equals(typeName)) {
      return IDProvider.UidType.MEDIASTORE_FOLDER;
    } else if ("pagefolder".equals(typeName)) {
      return IDProvider.UidType.SITESTORE_FOLDER;
    } else if (typeName.startsWith("template") || typeName.startsWith("linktemplate")) {
      return IDProvider.UidType.TEMPLATESTORE;
    } else if (typeName.startsWith("script")) {
      return Script.UID_TYPE;
    } else {
      return IDProvider.UidType.SITESTORE_LEAF;
    }
  }

  /**
   * Polls every 10 ms. On cancel it queues a CancelLoadingRequest if any thread is registered,
   * runs all NOW requests on its own thread, and ends.
   */
  private class CancelableObserver implements Runnable {
    @Override
    public void run() {
      while (!Thread.currentThread().isInterrupted()) {
        if (_lazyLoadingCanceled.get()) {
          if (!_cancelables.isEmpty()) {
            _workerQueue.add(new CancelLoadingRequest(_cancelables));
            executeWorkerRequests(WorkerRequest.ExecutionType.NOW);
          }
          // Sets the interrupt flag and returns, so this observer thread ends after the first
          // cancel it sees.
          Thread.currentThread().interrupt();
          return;
        }
        if (_searchPanel == null) {
          Thread.currentThread().interrupt();
          return;
        }
        try {
          Thread.sleep(10);
        } catch (InterruptedException ignore) {
          // Restores the interrupt status, so the while condition ends the loop on the next check.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Wraps the search callback and invokes it with null. As a POST request it runs only after the
   * tree has finished loading.
   */
  private static class StartSearchRequest implements WorkerRequest {

    private final AtomicReference<UnaryProcedure<Void>> _procedure;

    private StartSearchRequest(UnaryProcedure<Void> procedure) {
      _procedure = new AtomicReference<UnaryProcedure<Void>>(procedure);
    }

    @Override
    public void work() {
      final UnaryProcedure<Void> procedure = _procedure.get();
      if (procedure != null) {
        procedure.invoke(null);
      }
    }

    @Override
    public ExecutionType executionType() {
      return ExecutionType.POST;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("StartSearchRequest");
      sb.append("{_searchThread=").append(_procedure);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Interrupts every live, not yet interrupted thread in the shared cancelable queue, and empties
   * that queue.
   */
  private static class CancelLoadingRequest implements WorkerRequest {
    private final ConcurrentLinkedQueue<Thread> _cancelables;

    private CancelLoadingRequest(ConcurrentLinkedQueue<Thread> cancelables) {
      _cancelables = cancelables;
    }

    @Override
    public void work() {
      final Iterator<Thread> iterator = _cancelables.iterator();
      while (iterator.hasNext()) {
        final Thread cancelable = iterator.next();
        // Dead or already interrupted threads are not interrupted again, but they are still
        // removed from the queue below.
        if (cancelable.isAlive() && !cancelable.isInterrupted()) {
          cancelable.interrupt();
          Logging.logDebug("Cancel request done. Thread=" + cancelable.getName() + '\'', CancelLoadingRequest.class);
        }
        iterator.remove();
      }
    }

    @Override
    public ExecutionType executionType() {
      return ExecutionType.NOW;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("CancelLoadingRequest");
      sb.append("{_cancelables=").append(_cancelables);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * The constructor expands paths at once: the row at the given index, or the root of each project
   * model when the index is -1. work() later loads the model, expands the row again and looks up
   * the reference on the event thread.
   */
  private class GotoReferenceRequest implements WorkerRequest {
    private final SearchPanel _searchPanel;
    private final Pair<Integer, IDProviderReference> _reference;

    private GotoReferenceRequest(SearchPanel searchPanel, IDProviderReference reference, int modelIndex) {
      _searchPanel = searchPanel;
      _reference = Pair.<Integer, IDProviderReference>create(modelIndex, reference);

      // The same number serves as a tree row here and in work(), and as a model index in
      // loadModel.
      if (_reference.getKey() > -1) {
        final TreePath path = getTree().getPathForRow(_reference.getKey());
        getTree().expandPath(path);
      } else {
        for (AggregatingStoreTreeModel model : getTreeModels()) {
          final TreePath path = model.getPath(getTree().getModel().getRoot(), new Object[]{model.getRoot()});
          getTree().expandPath(path);
        }
      }
    }

    @Override
    public void work() {
      loadModel(_reference.getKey());
      final TreePath path = getTree().getPathForRow(_reference.getKey());
      getTree().expandPath(path);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          gotoReference(_reference.getValue(), _reference.getKey());
        }
      });
    }

    /**
     * In a multi-project tree it searches the whole tree first, then returns the result for the
     * submodel at modelIndex. Otherwise it searches the tree's model directly.
     */
    private boolean gotoReference(IDProviderReference reference, int modelIndex) {
      final TreeModel model = getTree().getModel();
      loadModel(modelIndex);
      if (getTreeModels().size() > 1 && modelIndex != -1 && model instanceof MultiTreeModel) {
        gotoReference(model, reference);
        MultiTreeModel multiTreeModel = (MultiTreeModel) model;
        if (multiTreeModel.getModelsCount() > modelIndex) {
          final ChildTreeModel childModel = multiTreeModel.getModelAt(modelIndex);
          return gotoReference(childModel, reference);
        } else {
          return false;
        }
      } else {
        return gotoReference(model, reference);
      }
    }

    /**
     * An AccessChildTreeModel is searched only when its root's store type equals the reference's
     * store type. A MultiTreeModel is searched child by child until the first hit, and any other
     * model gives false.
     */
    private boolean gotoReference(TreeModel treeModel, IDProviderReference reference) {
      if (treeModel instanceof AccessChildTreeModel) {
        final AccessChildTreeModel accessModel = (AccessChildTreeModel) treeModel;
        final GuiStoreElement root = accessModel.getRoot();
        if (reference.getStoreType() == root.getStoreType()) {
          return gotoReference(accessModel, reference);
        }
      } else if (treeModel instanceof MultiTreeModel) {
        final MultiTreeModel model = (MultiTreeModel) treeModel;
        for (int i = 0; i < model.getModelsCount(); i++) {
          final ChildTreeModel childModel = model.getModelAt(i);
          if (gotoReference(childModel, reference)) return true;
        }
      }
      return false;
    }

    /**
     * Resolves the reference through the host's broker, or through the broker of the element's
     * remote project configuration when there is one. It then navigates only if the resolved
     * element already has a node in the model's cache; otherwise it returns false.
     */
    private boolean gotoReference(AccessChildTreeModel accessModel, IDProviderReference reference) {
      final GuiStoreElement root = accessModel.getRoot();
      final StoreElement storeElement = root.getStoreElement();
      if (storeElement != null) {
        SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
        final String remoteProjectConfigurationName = StoreElements.getRemoteProjectConfigurationName(storeElement);
        if (remoteProjectConfigurationName != null) {
          broker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(remoteProjectConfigurationName);
        }
        if (broker != null) {
          final IDProvider toSelect = reference.resolve(broker);

          if (toSelect != null) {
            final GuiStoreElement guiStoreElement = accessModel.getFromCache(toSelect);
            if (guiStoreElement != null) {
              _searchPanel.gotoNode(guiStoreElement);
              return true;
            }
          }
        }
      }
      return false;
    }

    @Override
    public ExecutionType executionType() {
      return ExecutionType.POST;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("GotoReferenceRequest");
      sb.append("{_searchPanel=").append(_searchPanel);
      sb.append(", _reference=").append(_reference);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Deferred to the event thread: it opens the parent's browse panel, then asks the panel to go to
   * the element, passing false.
   */
  private static class GotoNodeRequest implements WorkerRequest {
    private final SearchPanel _searchPanel;
    private final IDProvider _element;

    private GotoNodeRequest(SearchPanel searchPanel, IDProvider element) {
      _searchPanel = searchPanel;
      _element = element;
    }


    @Override
    public void work() {

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _searchPanel._parent.openBrowsePanel();
          _searchPanel.gotoElement(_element, false);
        }
      });

    }

    @Override
    public ExecutionType executionType() {
      return ExecutionType.POST;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("GotoNodeRequest");
      sb.append("{_searchPanel=").append(_searchPanel);
      sb.append(", _element=").append(_element);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * The index is used both as the child position under the model's root and as the model index
   * given to loadModel. The child is expanded and becomes the only selection.
   */
  private class SelectChildAtIndex implements WorkerRequest {
    private final LazySearchTreeHelper _helper;
    private final TreeModel _model;
    private final int _index;

    private SelectChildAtIndex(LazySearchTreeHelper helper, TreeModel model, int index) {
      _helper = helper;
      _model = model;
      _index = index;
    }

    @Override
    public void work() {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          final GuiStoreElement child = (GuiStoreElement) _model.getChild(_model.getRoot(), _index);
          // Nothing happens unless the model is an AggregatingStoreTreeModel with a child at that
          // index.
          if (_model instanceof AggregatingStoreTreeModel && child != null) {
            loadModel(_index);
            AggregatingStoreTreeModel treeModel = (AggregatingStoreTreeModel) _model;
            TreePath childPath = treeModel.getPath(child);
            JTree tree = _helper._searchPanel.getTree();
            tree.clearSelection();
            tree.expandPath(childPath);
            tree.setSelectionPath(childPath);
          }
        }
      });

    }

    @Override
    public ExecutionType executionType() {
      return ExecutionType.POST;
    }
  }

  /**
   * NOW requests run first in runPendingWorkers and also from the cancel observer. POST requests
   * run after loading has finished, or from loadModel.
   */
  interface WorkerRequest {
    void work();

    ExecutionType executionType();

    enum ExecutionType {
      PRE,
      POST,
      NOW
    }
  }

  /**
   * The generator asks the host's user service for the remote user service of the symbolic name
   * and returns its project. A null service or a runtime failure, which is logged as a warning,
   * yields NO_PROJECT, and resolve turns any non-Project value into null.
   */
  private class RemoteProjectResolver implements SearchPanel.ProjectResolver {
    private final String _symName;
    private final LazyReference<Object> _projectReference;

    private RemoteProjectResolver(String symName) {
      _symName = symName;
      _projectReference = LazyReference.create(new Generator<Object>() {
        @Override
        public Object invoke() {
          try {
            final UserService remoteUserService = _host.getUserService().getRemoteUserService(_symName);
            if (remoteUserService != null) {
              return remoteUserService.getProject();
            }
          } catch (RuntimeException e) {
            Logging.logWarning("cannot access remote project '" + _symName + "' - " + e, LOGGER);
          }
          return NO_PROJECT;
        }
      });
    }

    @Override
    public Project resolve() {
      Object project = _projectReference.get();
      if (project instanceof Project) {
        return (Project) project;
      }
      return null;
    }

    @Override
    public String toString() {
      return super.toString() + "{_symName='" + _symName + '}';
    }
  }

  /**
   * Placeholder root without a project. Its label is the HTML loading text and it reports the
   * animated icon; allSubModelLoaded detects placeholders by this type.
   */
  private static class LoadingGuiProjectRoot extends SearchPanel.MyGuiProjectRoot {

    private final ImageIcon _icon;

    private LoadingGuiProjectRoot(StringBuilder loadingMessage, ImageIcon icon) {
      super(null, loadingMessage.toString());
      _icon = icon;
    }


    @Override
    public Icon getIcon() {
      return _icon;
    }
  }

  /**
   * The store type comes from the uid type, and gotoReference uses it to choose the submodel to
   * search.
   */
  private static class UidReference implements IDProviderReference {
    private final String _uid;
    private final IDProvider.UidType _uidType;

    UidReference(String uid, IDProvider.UidType uidType) {
      _uid = uid;
      _uidType = uidType;
    }

    @Override
    public Store.Type getStoreType() {
      return _uidType.getStoreType();
    }

    @Override
    public IDProvider resolve(SpecialistsBroker broker) {
      // The element is looked up by uid in the store that belongs to the uid type, reached through
      // the given broker.
      return broker.requireSpecialist(StoreAgent.TYPE).getStore(_uidType.getStoreType(), false).getStoreElement(_uid, _uidType);
    }

    @Override
    public String toString() {
      return "UidReference[uid=" + _uid + "; uidType=" + _uidType + ']';
    }
  }

  /**
   * Finds an element by its numeric id within an explicit store type; used for elements without a
   * uid.
   */
  private static class IDReference implements IDProviderReference {
    private final Store.Type _storeType;
    private final long _id;

    IDReference(Store.Type storeType, long id) {
      _storeType = storeType;
      _id = id;
    }

    @Override
    public Store.Type getStoreType() {
      return _storeType;
    }

    @Override
    public IDProvider resolve(SpecialistsBroker broker) {
      return broker.requireSpecialist(StoreAgent.TYPE).getStore(_storeType, false).getStoreElement(_id);
    }

    @Override
    public String toString() {
      return "IDReference[id=" + _id + "; storeType=" + _storeType + ']';
    }
  }

  /**
   * getStoreType picks the submodel to search, and resolve looks the element up through a broker;
   * gotoReference treats a null result as not found.
   */
  private interface IDProviderReference {
    Store.Type getStoreType();

    IDProvider resolve(SpecialistsBroker broker);
  }
}
