/*
 * Restores elements recorded as deleted in a store. It lets the user set options and, where
 * allowed, choose a new destination, then tracks the server-side restore until it ends. perform
 * queues restore, which may show RestoreOptionsDialog to fill a Configuration. restore then
 * chooses a parent through the static class maps, the element's old parent path or the store's
 * deletion records, and passes both to doRestore. doRestore starts the server action and a
 * RestoreProgressThread that polls it about once a second, rebuilds RestoreInfo rows shown by a
 * RestoreTableModel, refreshes cached parents and reports to the DoneCallback.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.RestoreProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateContainer;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.SchemaContainer;
import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.ScriptContainer;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowContainer;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UndeleteAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ServerActionProgressDialog;
import de.galbevo.firstspirit.common.gui.ServerActionResultPanel;
import de.galbevo.firstspirit.common.gui.ServerActionResultTableModel;
import de.galbevo.firstspirit.server.storemanagement.RestoreFailedException;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementCache;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * A class for Operations to restore objects from the global restore pool
 */
public class UndeleteOperationImpl implements UndeleteOperation
{
  /**
   * Every agent used in this class is requested from this broker at the point of use rather than
   * held in a field.
   */
  private final SpecialistsBroker _broker;
  /**
   * Set to true in the constructor; when false, restore skips the options dialog and uses
   * Configuration's field defaults: a real run, parent restore on, and missing references not
   * ignored.
   */
  private boolean _configurable;

  /**
   * Element classes that are never offered a free choice of destination; canBeRelocated checks the
   * class mapped from the node tag against this set. Such elements go back under their old parent,
   * or under a destination chosen from the deletion record that removed that parent.
   */
  private static final Set<Class<? extends StoreElement>> RELOCATE_FORBIDDEN;
  /**
   * Maps an element class to the destination types the selection dialog in selectNewParent
   * accepts. For example, a LinkTemplate may go under LinkTemplates, a LinkTemplateFolder or a
   * TemplateFolder. A class with no entry falls back to any StoreElementFolder.
   */
  private static final Map<Class<?>, Set<? extends Class<? extends StoreElement>>> PARENT_CLASS_MAPPING = new HashMap<Class<?>, Set<? extends Class<? extends StoreElement>>>();
  /**
   * Maps template store element classes to the folder type whose instances selectNewParent offers
   * as top-level folders; classes without an entry use guessTopLevelFolder instead.
   */
  private static final Map<Class<?>, Class<? extends IDProvider>> TOP_LEVEL_FOLDER_MAPPING;

  static
  {
    // A Body may only be placed in a Page, while sections, section references and Content2
    // sections may only go into a Body.
    PARENT_CLASS_MAPPING.put(Body.class, Collections.singleton(Page.class));
    Set<Class<Body>> bodies = Collections.singleton(Body.class);
    PARENT_CLASS_MAPPING.put(Section.class, bodies);
    PARENT_CLASS_MAPPING.put(SectionReference.class, bodies);
    PARENT_CLASS_MAPPING.put(Content2Section.class, bodies);
    PARENT_CLASS_MAPPING.put(Content2.class, Collections.singleton(ContentFolder.class));
    Set<Class<? extends StoreElement>> pages = new HashSet<Class<? extends StoreElement>>();
    pages.add(PageTemplates.class);
    pages.add(TemplateFolder.class);
    PARENT_CLASS_MAPPING.put(PageTemplate.class, pages);
    Set<Class<? extends StoreElement>> sections = new HashSet<Class<? extends StoreElement>>();
    sections.add(SectionTemplates.class);
    sections.add(TemplateFolder.class);
    PARENT_CLASS_MAPPING.put(SectionTemplate.class, sections);
    PARENT_CLASS_MAPPING.put(FormatTemplateFolder.class, Collections.singleton(FormatTemplateContainer.class));
    PARENT_CLASS_MAPPING.put(FormatTemplate.class, Collections.singleton(FormatTemplateContainer.class));
    Set<Class<? extends StoreElement>> links = new HashSet<Class<? extends StoreElement>>();
    links.add(LinkTemplates.class);
    links.add(LinkTemplateFolder.class);
    links.add(TemplateFolder.class);
    PARENT_CLASS_MAPPING.put(LinkTemplateFolder.class, links);
    PARENT_CLASS_MAPPING.put(LinkTemplate.class, links);
    PARENT_CLASS_MAPPING.put(ScriptFolder.class, Collections.singleton(ScriptContainer.class));
    PARENT_CLASS_MAPPING.put(Script.class, Collections.singleton(ScriptContainer.class));
    PARENT_CLASS_MAPPING.put(SchemaFolder.class, Collections.singleton(SchemaContainer.class));
    PARENT_CLASS_MAPPING.put(Schema.class, Collections.singleton(SchemaContainer.class));
    // Table templates and queries are placed inside a Schema rather than inside a folder type.
    PARENT_CLASS_MAPPING.put(TableTemplate.class, Collections.singleton(Schema.class));
    PARENT_CLASS_MAPPING.put(Query.class, Collections.singleton(Schema.class));
    PARENT_CLASS_MAPPING.put(WorkflowFolder.class, Collections.singleton(WorkflowContainer.class));
    PARENT_CLASS_MAPPING.put(Workflow.class, Collections.singleton(WorkflowContainer.class));
  }

  static
  {
    // LinkTemplateFolder has no entry here, unlike the format, script, schema and workflow folder
    // classes, so its top-level folder comes from guessTopLevelFolder.
    TOP_LEVEL_FOLDER_MAPPING = new HashMap<Class<?>, Class<? extends IDProvider>>();
    TOP_LEVEL_FOLDER_MAPPING.put(PageTemplate.class, PageTemplates.class);
    TOP_LEVEL_FOLDER_MAPPING.put(SectionTemplate.class, SectionTemplates.class);
    TOP_LEVEL_FOLDER_MAPPING.put(FormatTemplateFolder.class, FormatTemplates.class);
    TOP_LEVEL_FOLDER_MAPPING.put(FormatTemplate.class, FormatTemplates.class);
    TOP_LEVEL_FOLDER_MAPPING.put(LinkTemplate.class, LinkTemplates.class);
    TOP_LEVEL_FOLDER_MAPPING.put(ScriptFolder.class, Scripts.class);
    TOP_LEVEL_FOLDER_MAPPING.put(Script.class, Scripts.class);
    TOP_LEVEL_FOLDER_MAPPING.put(SchemaFolder.class, Schemes.class);
    TOP_LEVEL_FOLDER_MAPPING.put(Schema.class, Schemes.class);
    TOP_LEVEL_FOLDER_MAPPING.put(TableTemplate.class, Schemes.class);
    TOP_LEVEL_FOLDER_MAPPING.put(Query.class, Schemes.class);
    TOP_LEVEL_FOLDER_MAPPING.put(WorkflowFolder.class, Workflows.class);
    TOP_LEVEL_FOLDER_MAPPING.put(Workflow.class, Workflows.class);
  }

  static
  {
    RELOCATE_FORBIDDEN = new HashSet<Class<? extends StoreElement>>();
    RELOCATE_FORBIDDEN.add(Body.class);
    RELOCATE_FORBIDDEN.add(Section.class);
    RELOCATE_FORBIDDEN.add(SectionReference.class);
    RELOCATE_FORBIDDEN.add(Content2Section.class);
    RELOCATE_FORBIDDEN.add(TableTemplate.class);
    RELOCATE_FORBIDDEN.add(Query.class);
    RELOCATE_FORBIDDEN.add(GCABody.class);
    RELOCATE_FORBIDDEN.add(GCASection.class);
  }

  /**
   * The options dialog is on by default; callers turn it off through setConfigurable.
   */
  public UndeleteOperationImpl(SpecialistsBroker broker)
  {
    this._broker = broker;

    _configurable = true;
  }


  /**
   * Sets whether the operation to be performed is configurable. If so, a dialog with restore options
   * is shown before restoring.
   *
   * @param configurable Whether the restore options can be configured.
   */
  public void setConfigurable(boolean configurable)
  {
    _configurable = configurable;
  }

  /**
   * Restores an object from the global restore pool
   *
   * @param elementToRestore The object to restore
   * @param callback         A callback which is called when the restore operation was done
   */
  public void perform(final ElementInfo elementToRestore, final DoneCallback callback)
  {
    // Runs restore through EventDispatchThreadHelper; anything restore throws, runtime errors
    // included, is handed to callback.onFailure instead of escaping the queued task.
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          restore(elementToRestore, callback);
        }
        catch (Throwable e)
        {
          callback.onFailure(e);
        }
      }
    }, true);
  }

  /**
   * Decides where the element goes, then calls doRestore. Relocatable elements get a destination
   * chosen by the user. Others go back under their old parent; if that parent is gone, the store's
   * deletion records are searched for the one that removed it. Paths that end without doRestore do
   * not call callback: a cancelled dialog, an empty selection or an error message.
   */
  private void restore(ElementInfo elementToRestore, final DoneCallback callback)
  {
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    // Label used in the options dialog title; for example, uid news with node ID 42 gives "news
    // (ID=42)".
    final String elementString = elementToRestore.getUid() + " (ID=" + elementToRestore.getNodeId() + ')';
    final Window applicationWindow = _broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
    // Dialogs are parented to the window GuiUtil reports as active for the application window. A
    // Frame gets the Frame constructor, and any other window is cast to Dialog.
    Window parentWindow = GuiUtil.getActiveWindow(applicationWindow);
    // Keeps its field defaults unless the options dialog copies the user's choices into it on OK.
    Configuration configuration = new Configuration();
    if (_configurable)
    {
      RestoreOptionsDialog restoreOptionsDialog;
      if (parentWindow instanceof Frame)
      {
        restoreOptionsDialog = new RestoreOptionsDialog((Frame) parentWindow, _broker, configuration, elementString);
      }
      else
      {
        restoreOptionsDialog = new RestoreOptionsDialog((Dialog) parentWindow, _broker, configuration, elementString);
      }
      restoreOptionsDialog.setVisible(true);
      // getResult is true only after OK, so Cancel, or closing the dialog any other way, ends the
      // restore here.
      if (!restoreOptionsDialog.getResult())
      {
        return;
      }
    }

    if (canBeRelocated(elementToRestore))
    {
      IDProvider newParent = selectNewParent(elementToRestore);
      // A null selection means the user chose nothing, and the restore is dropped.
      if (newParent != null)
      {
        doRestore(parentWindow, newParent, elementToRestore, configuration, callback);
      }
    }
    else
    {
      // Looked up by the last ID in the element's parent path in the current store of the
      // element's type; null when the path is empty.
      IDProvider oldParent = getOldParent(elementToRestore);
      if (oldParent == null)
      {
        // Searches the deletion records for one whose deleted elements include the old parent's
        // node ID; the first match wins.
        Long parentId = getOldParentId(elementToRestore);
        DeletedElementsInfo parentElementsInfo = null;
        final Store store = _broker.requireSpecialist(StoreAgent.TYPE).getStore(elementToRestore.getStoreType(), false);
        for (DeletedElementsInfo elementsInfo : store.getDeletedChildren())
        {
          // Search stops at the first deletion older than the element's own revision
          if (elementsInfo.getRevisionId() >= elementToRestore.getRevisionId())
          {
            for (ElementInfo elementInfo : elementsInfo.getDeletedElements())
            {
              if (elementInfo.getNodeId() == parentId)
              {
                parentElementsInfo = elementsInfo;
                break;
              }
            }
            // A match also ends the outer loop, so no further records are examined.
            if (parentElementsInfo != null)
            {
              break;
            }
          }
          else
          {
            break;
          }
        }
        // A record was found: the old parent was removed by a deletion at or after the element's
        // own revision.
        if (parentElementsInfo != null)
        {
          // For a table template the user is asked to restore the deleted parent first
          if (elementToRestore.getNodeTag().equals("TABLE"))
          {
            // The first element of the matching deletion record is named in the message, so the
            // user knows what to restore first.
            ElementInfo firstParentElement = parentElementsInfo.getDeletedElements().get(0);
            final OperationAgent opAgent = _broker.requireSpecialist(OperationAgent.TYPE);
            final RequestOperation requestOperation = Objects.requireNonNull(opAgent.getOperation(RequestOperation.TYPE));
            requestOperation.setKind(RequestOperation.Kind.ERROR);
            requestOperation.setTitle(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_CannotRestoreTitle"));
            requestOperation.addOk();
            requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreParentInfo") + "\n\n" + firstParentElement.getUid() + " (ID=" + firstParentElement.getNodeId() + ')');
            return;
          }

          // The destination dialog is set up from the record's first deleted element rather than
          // from the element itself, while doRestore still restores elementToRestore under the
          // chosen destination.
          IDProvider newParent = selectNewParent(parentElementsInfo.getDeletedElements().get(0));
          if (newParent != null)
          {
            doRestore(parentWindow, newParent, elementToRestore, configuration, callback);
          }
        }
        else
        {
          // No deletion record in the examined range holds the parent, so the restore is refused
          // with a general message.
          final OperationAgent opAgent = _broker.requireSpecialist(OperationAgent.TYPE);
          final RequestOperation requestOperation = Objects.requireNonNull(opAgent.getOperation(RequestOperation.TYPE));
          requestOperation.setKind(RequestOperation.Kind.ERROR);
          requestOperation.setTitle(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_CannotRestoreTitle"));
          requestOperation.addOk();
          requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreParentInfo") + "\n\n" + localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_CannotRestoreMsg"));
        }
      }
      else
      {
        // The old parent still exists, so the element is restored back under it without asking the
        // user.
        doRestore(parentWindow, oldParent, elementToRestore, configuration, callback);
      }
    }
  }

  /**
   * Polls one server-side restore action from its own thread, shows its progress and the elements
   * it handled, and reports the end of the action to the DoneCallback.
   */
  private class RestoreProgressThread extends Thread
  {
    private Window _parentWindow;
    private final ServerActionHandle<? extends RestoreProgress, Boolean> _handle;
    private ElementInfo _elementInfo;
    private final String _elementMsg;
    /**
     * Rows for the result table. The same list instance is passed to RestoreTableModel in run, and
     * updateTable clears and refills it.
     */
    private List<RestoreInfo> _restoreInfoElements;
    private RestoreTableModel _tableModel;
    /**
     * User service for the revision one below the element's revision. getStoreElement and the
     * missing-reference lookups resolve IDs through it instead of through the current stores.
     */
    private UserService _userService;
    private final DoneCallback _doneCallback;

    private RestoreProgressThread(Window parentWindow, ServerActionHandle<? extends RestoreProgress, Boolean> handle, ElementInfo elementInfo, DoneCallback doneCallback)
    {
      super("restore progress: " + handle.getActionName());
      this._parentWindow = parentWindow;
      this._handle = handle;
      this._elementInfo = elementInfo;
      this._doneCallback = doneCallback;
      this._elementMsg = this._elementInfo.getUid() + " (ID=" + this._elementInfo.getNodeId() + ')';
      this._restoreInfoElements = new ArrayList<RestoreInfo>();

      final Store store = _broker.requireSpecialist(StoreAgent.TYPE).getStore(this._elementInfo.getStoreType(), false);
      // For example, an element recorded at revision 120 is looked up in revision 119.
      this._userService = store.getProject().getUserService(this._elementInfo.getRevisionId() - 1);
    }


    /**
     * Tries the site, page, media, template and global stores in that order and returns the first
     * hit, or null when none of them holds the ID.
     */
    public IDProvider getStoreElement(long id)
    {
      Store.Type[] storeTypes = {
          Store.Type.SITESTORE,
          Store.Type.PAGESTORE,
          Store.Type.MEDIASTORE,
          Store.Type.TEMPLATESTORE,
          Store.Type.GLOBALSTORE,
      };

      for (Store.Type storeType : storeTypes)
      {
        final IDProvider element = this.getStoreElement(storeType, id);
        if (element != null)
        {
          return element;
        }
      }
      return null;
    }

    /**
     * Resolves the ID in one store of the revision-bound user service, through the
     * DefaultStoreRoot lookup.
     */
    public IDProvider getStoreElement(Store.Type storeType, long id)
    {
      final DefaultStoreRoot storeRoot = (DefaultStoreRoot) this._userService.getStore(storeType, false);
      return storeRoot.getStoreElement(id);
    }

    @Override
    public void run()
    {
      final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
      // Built on the shared _restoreInfoElements list, which is still empty at this point.
      _tableModel = new RestoreTableModel(_restoreInfoElements);
      final String title = localizationAgent.getMessage("fs-resource.fs.client.action.ServerAction_ObjectsHandledMsg");
      ServerActionResultPanel<ServerActionResultTableModel> panel = new ServerActionResultPanel<ServerActionResultTableModel>(_broker, title, _tableModel);
      final ServerActionProgressDialog<RestoreProgress, Boolean> progressDialog;
      // A JDialog parent gets the JDialog constructor, and any other window is cast to Frame.
      if (_parentWindow instanceof JDialog)
      {
        progressDialog = new ServerActionProgressDialog<RestoreProgress, Boolean>((JDialog) _parentWindow, localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreMsg", _elementMsg), (ServerActionHandle<RestoreProgress, Boolean>) _handle, panel);
      }
      else
      {
        progressDialog = new ServerActionProgressDialog<RestoreProgress, Boolean>((Frame) _parentWindow, localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreMsg", _elementMsg), (ServerActionHandle<RestoreProgress, Boolean>) _handle, panel);
      }

      try
      {
        // Each pass waits about a second, fetches progress, refreshes the dialog and the table,
        // then checks for a failure. The loop is left only by a return or a thrown exception.
        while (true)
        {
          try
          {
            // An interrupt only cuts the wait short; the next poll follows at once.
            sleep(1000);
          }
          catch (InterruptedException e)
          {
            // no action needed
          }

          final RestoreProgress progress = _handle.getProgress(false);
          progressDialog.updateProgress(progress);

          // The table rows are rebuilt on the event thread, because updateTable changes the Swing
          // table model.
          EventDispatchThreadHelper.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              updateTable(progress);
            }
          });
          try
          {
            // Raises any failure recorded on the handle. A RestoreFailedException shows a plain
            // error message, any other exception is shown in an error dialog, and either way the
            // thread ends.
            _handle.checkAndThrow();
          }
          catch (RestoreFailedException e)
          {
            progressDialog.setProgressFinished(false);
            final OperationAgent opAgent = _broker.requireSpecialist(OperationAgent.TYPE);
            RequestOperation requestOperation = opAgent.getOperation(RequestOperation.TYPE);
            requestOperation.setKind(RequestOperation.Kind.ERROR);
            requestOperation.addOk();
            requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreFailed"));
            return;
          }
          catch (Exception e)
          {
            progressDialog.setProgressFinished(false);
            CMSDialog.showErrorDialog(progressDialog, localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_UnexpectedError"), e);
            return;
          }
          // For a real run, the restored elements are refreshed and handed to the undelete agent,
          // then the result is reported. A check-only run skips both and only marks the dialog
          // finished.
          if (progress.isFinished())
          {
            if (!progress.isCheckOnlyMode())
            {
              final Set<Long> restoredElements = progress.getRestoredElements();
              int size = restoredElements.size();
              int count = 1;
              if (size > 0)
              {
                progressDialog.updateProgress("refreshing restored elements", 0);
              }
              // The restored IDs are loaded in one call so that each element's parent ID is known;
              // a parent already in the cache is refreshed, and uncached parents are skipped.
              StoreElementCache cache = getCache();
              List<Long> restoredElementsList = new ArrayList<Long>(restoredElements);
              final DefaultStoreRoot storeRoot = (DefaultStoreRoot) _broker.requireSpecialist(StoreAgent.TYPE).getStore(this._elementInfo.getStoreType(), false);
              List<StoreElementDTO> elements = cache.loadElements(storeRoot, restoredElementsList);
              for (final StoreElementDTO element : elements)
              {
                DefaultStoreElement parent = cache.getStoreElementIfCached(element.getParent());
                if (parent != null)
                {
                  parent.refresh();
                }
                // Percentage of elements handled so far, using integer division: with 3 restored
                // elements the bar goes 33, 66, 100. It is computed only inside the loop, so an
                // empty set never divides by zero.
                final int value = (100 * count) / size;
                // value is a new final local each pass, so each queued update shows its own
                // percentage.
                SwingUtilities.invokeLater(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    progressDialog.updateOperationProgress(value);
                  }
                });
                count++;
              }
              // Each restored ID is passed to UndeleteAgent.remove after the refresh above.
              final UndeleteAgent undeleteAgent = _broker.requireSpecialist(UndeleteAgent.TYPE);
              for (Long id : restoredElementsList)
              {
                undeleteAgent.remove(id);
              }
            }
            progressDialog.setProgressFinished(false);
            // Fetches the action's Boolean result once progress reports that the action has
            // finished.
            Boolean success = this._handle.getResult(true);
            if (!progress.isCheckOnlyMode())
            {
              final OperationAgent opAgent = _broker.requireSpecialist(OperationAgent.TYPE);
              RequestOperation requestOperation = opAgent.getOperation(RequestOperation.TYPE);
              // false shows an error message; true shows a success message with an OK answer and a
              // details answer.
              if (!success)
              {
                requestOperation.setKind(RequestOperation.Kind.ERROR);
                requestOperation.addOk();
                requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_UnexpectedErrorMsg"));
              }
              else
              {
                requestOperation.setKind(RequestOperation.Kind.INFO);
                requestOperation.setTitle(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreSucceeded"));
                RequestOperation.Answer ok = requestOperation.addOk();
                requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_ShowDetails"));
                RequestOperation.Answer answer = requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreSucceededMsg"));
                // Only OK hides the progress dialog; the details answer leaves it open with the
                // table of handled elements.
                if (ok.equals(answer))
                {
                  progressDialog.setVisible(false);
                }
              }
            }
            // onDone runs for every finished run, whether successful, unsuccessful or check-only.
            this._doneCallback.onDone();
            return;
          }
        }
      }
      catch (Throwable e)
      {
        // Any other throwable from polling or reporting goes to onFailure.
        this._doneCallback.onFailure(e);
      }
    }

    /**
     * Each ID becomes one row. The lookup tries the cache first, then the revision-bound stores
     * via getStoreElement; if both miss, the row carries only the ID. Overload resolution picks
     * the IDProvider constructor for found elements and the Long constructor for the bare ID.
     */
    private void addRestoreInfoElements(Set<Long> ids, RestoreInfo.RestoreCommentType type)
    {
      StoreElementCache cache = getCache();
      for (Long id : ids)
      {
        RestoreInfo restoreInfo;
        IDProvider element = cache.getStoreElementIfCached(id);
        if (element != null)
        {
          restoreInfo = new RestoreInfo(element, type);
        }
        else
        {
          element = this.getStoreElement(id);
          if (element != null)
          {
            restoreInfo = new RestoreInfo(element, type);
          }
          else
          {
            restoreInfo = new RestoreInfo(id, type);
          }
        }
        this._restoreInfoElements.add(restoreInfo);
      }
    }

    /**
     * Keys are either Long IDs or other objects that describe the missing target. A Long key with
     * a store type is resolved in that store of the revision-bound user service. A non-Long key,
     * or a key with no store type, becomes a row without any lookup. A non-Long key goes to the
     * Object constructor, whose ID of -1 makes the comment column append the key's text.
     */
    private void addRestoreInfoElements(Map<Object, Store.Type> missingReferences, RestoreInfo.RestoreCommentType type)
    {
      for (Map.Entry<Object, Store.Type> entry : missingReferences.entrySet())
      {
        final Store.Type storeType = entry.getValue();
        if (storeType != null)
        {
          if (entry.getKey() instanceof Long)
          {
            // An ID of -1 skips the lookup and yields a Long row that carries -1.
            final IDProvider element = ((Long) entry.getKey()).longValue() != -1 ? _userService.getStore(storeType, false).getStoreElement(((Long) entry.getKey())) : null;
            if (element != null)
            {
              _restoreInfoElements.add(new RestoreInfo(element, type));
            }
            else
            {
              _restoreInfoElements.add(new RestoreInfo(((Long) entry.getKey()), type));
            }
          }
          else
          {
            _restoreInfoElements.add(new RestoreInfo(entry.getKey(), type));
          }
        }
        else
        {
          if (entry.getKey() instanceof Long)
          {
            _restoreInfoElements.add(new RestoreInfo(((Long) entry.getKey()), type));
          }
          else
          {
            _restoreInfoElements.add(new RestoreInfo(entry.getKey(), type));
          }
        }
      }
    }

    /**
     * Rebuilds the rows from all IDs reported by the latest progress each time, and the model is
     * updated only when the row count grew.
     */
    private void updateTable(RestoreProgress progress)
    {
      int oldSize = this._restoreInfoElements.size();
      // The table model was built on this same list instance, so clearing and refilling it changes
      // the rows the model reads directly.
      this._restoreInfoElements.clear();
      addRestoreInfoElements(progress.getRestoredElements(), RestoreInfo.RestoreCommentType.RESTORED);
      addRestoreInfoElements(progress.getMissingOutgoingReferences(), RestoreInfo.RestoreCommentType.MISSING_REFERENCE);
      addRestoreInfoElements(progress.getMissingPermissionElements(), RestoreInfo.RestoreCommentType.MISSING_PERMISSION);
      // Each problem kind handled in the switch maps to the comment type of the same name; any
      // other kind leaves type null, and its IDs add no rows.
      RestoreInfo.RestoreCommentType type;
      for (Map.Entry<RestoreProgress.ProblemType, Set<Long>> problem : progress.getProblematicElements().entrySet())
      {
        type = null;
        switch (problem.getKey())
        {
          case ALREADY_RESTORED:
            type = RestoreInfo.RestoreCommentType.ALREADY_RESTORED;
            break;

          case MISSING_PARENT:
            type = RestoreInfo.RestoreCommentType.MISSING_PARENT;
            break;

          case RESTORE_FAILED:
            type = RestoreInfo.RestoreCommentType.RESTORE_FAILED;
            break;

          case ARCHIVED:
            type = RestoreInfo.RestoreCommentType.ARCHIVED;
            break;

          case NOT_FOUND:
            type = RestoreInfo.RestoreCommentType.NOT_FOUND;
            break;
        }

        if (type != null)
        {
          addRestoreInfoElements(problem.getValue(), type);
        }
      }
      if (oldSize < this._restoreInfoElements.size())
      {
        // Check-only mode is passed on so that RESTORED rows use the "restore possible" text
        // instead of the "restore OK" text.
        this._tableModel.setCheckOnly(progress.isCheckOnlyMode());
        this._tableModel.setValues(this._restoreInfoElements);
      }
    }
  }

  /**
   * One table row: a resolved element, a bare ID or some other object, together with the reason it
   * is listed. An ID of -1 marks rows without a usable ID.
   */
  private static class RestoreInfo
  {
    private enum RestoreCommentType
    {
      ALREADY_RESTORED,
      MISSING_PARENT,
      MISSING_PERMISSION,
      MISSING_REFERENCE,
      RESTORE_FAILED,
      ARCHIVED,
      NOT_FOUND,
      RESTORED
    }

    private final Object _object;
    private final RestoreCommentType _type;
    private final Long _id;

    /**
     * A row known only by its ID; getIdProvider returns null, so the table tries to resolve the ID
     * when the cell is read.
     */
    private RestoreInfo(Long id, RestoreCommentType type)
    {
      this._id = id;
      this._object = null;
      this._type = type;
    }

    /**
     * A row for a non-ID key such as a missing reference. Its ID is -1, so the ID column shows
     * null and the comment appends the object's text.
     */
    private RestoreInfo(Object object, RestoreCommentType type)
    {
      this._id = -1l;
      this._object = object;
      this._type = type;
    }

    /**
     * A row for a resolved element; the element's own ID fills the ID column.
     */
    private RestoreInfo(IDProvider idProvider, RestoreCommentType type)
    {
      this._object = idProvider;
      this._type = type;
      this._id = idProvider.getId();
    }

    public Object getObject()
    {
      return this._object;
    }

    /**
     * Null for ID-only rows and for plain-object rows.
     */
    public IDProvider getIdProvider()
    {
      if (getObject() instanceof IDProvider)
      {
        return (IDProvider) getObject();
      }
      return null;
    }

    public Long getID()
    {
      return this._id;
    }

    public RestoreCommentType getType()
    {
      return this._type;
    }
  }

  /**
   * Three-column view of the RestoreInfo rows for ServerActionResultPanel: the element, its ID and
   * a localized comment.
   */
  private class RestoreTableModel extends AbstractTableModel implements ServerActionResultTableModel
  {
    private static final long serialVersionUID = 6575643626398550036L;
    /**
     * Starts as the thread's own row list and is replaced by setValues.
     */
    private transient List<RestoreInfo> _elements;
    /**
     * Set from the progress before setValues is called; it changes only the text shown for
     * RESTORED rows.
     */
    private boolean _checkOnly;

    RestoreTableModel(List<RestoreInfo> elements)
    {
      _elements = elements;
    }

    public int getColumnCount()
    {
      return 3;
    }

    public int getRowCount()
    {
      return _elements.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
      switch (columnIndex)
      {
        case 0:
          return StoreElement.class;

        case 1:
          return Long.class;

        default:
          return String.class;
      }
    }

    @Override
    public String getColumnName(int column)
    {
      final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
      switch (column)
      {
        case 0:
          return localizationAgent.getMessage("fs.client.dialog.StoreElementListDialog_Element");

        case 1:
          return localizationAgent.getMessage("fs.client.dialog.StoreElementListDialog_ID");

        case 2:
          return localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreComment");

        default:
          return "";
      }
    }

    public boolean isCellEditable(int row, int column)
    {
      return false;
    }

    /**
     * Element column: a row without an IDProvider is looked up in the cache, then in each current
     * store in Store.Type order. The first hit is returned, or null if no store holds the ID.
     */
    public Object getValueAt(int row, int column)
    {
      RestoreInfo restoreInfo = _elements.get(row);
      if (column == 0)
      {
        IDProvider element = restoreInfo.getIdProvider();
        if (element == null)
        {
          StoreElementCache cache = getCache();
          element = cache.getStoreElementIfCached(restoreInfo.getID());

          if (element == null)
          {
            for (Store.Type type : Store.Type.values())
            {
              Store store = _broker.requireSpecialist(StoreAgent.TYPE).getStore(type, false);
              element = store.getStoreElement(restoreInfo.getID());
              if (element != null)
              {
                break;
              }
            }
          }
        }
        return element != null ? element : null;
      }
      else if (column == 1)
      {
        // -1 marks a row with no ID and is shown as null.
        return (restoreInfo.getID().longValue() != -1L) ? restoreInfo.getID() : null;
      }
      else if (column == 2)
      {
        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        switch (restoreInfo.getType())
        {
          case ALREADY_RESTORED:
            return localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_AlreadyRestored");

          case MISSING_PARENT:
            return localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_MissingParent");

          case MISSING_REFERENCE:
            // The object's text is appended only for rows that combine ID -1 with a non-null
            // object, which is what the Object constructor creates.
            if (restoreInfo.getID().longValue() != -1L || restoreInfo.getObject() == null)
            {
              return localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_MissingReference");
            }
            return localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_MissingReference") + " '" + restoreInfo.getObject().toString() + "'";

          case MISSING_PERMISSION:
            return localizationAgent.getMessage("fs-resource.fs.common.gui.MissingPermission");

          case RESTORE_FAILED:
            return localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreError");

          case ARCHIVED:
            return localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_Archived");

          case NOT_FOUND:
            return localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_NotFound");

          case RESTORED:
            if (_checkOnly)
            {
              return localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestorePossible");
            }
            return localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreOK");

          default:
            return "unknown";
        }
      }
      else
      {
        return "?";
      }
    }

    @Override
    public long getId(int modelIndex)
    {
      // Unboxes the row ID, so rows without an ID return -1.
      return _elements.get(modelIndex).getID();
    }

    public void setValues(List<RestoreInfo> values)
    {
      // fireTableDataChanged makes listeners re-read every row.
      this._elements = values;
      fireTableDataChanged();
    }

    public void setCheckOnly(boolean checkOnlyMode)
    {
      this._checkOnly = checkOnlyMode;
    }
  }

  /**
   * Restore flags read by doRestore and passed to AccessUtil.restore; the field defaults apply
   * when the options dialog is turned off.
   */
  private static class Configuration
  {
    public boolean testMode = false;
    public boolean restoreParent = true;
    public boolean ignoreMissingReferences = false;
  }

  private static class RestoreOptionsDialog extends SelfDisposingDialog
  {
    private final SpecialistsBroker _broker;
    private final Configuration _configuration;
    private JCheckBox _cbCheckOnlyMode;
    private JRadioButton _rbDefault;
    private JRadioButton _rbSpecific;
    private JCheckBox _cbIgnoreMissingReferencedObjects;
    private JCheckBox _cbRestoreParent;
    /**
     * Only the OK handler sets this to true.
     */
    private boolean _continue;

    RestoreOptionsDialog(Dialog parentWindow, SpecialistsBroker broker, Configuration configuration, String elementString)
    {
      super(parentWindow, true);
      this._broker = broker;
      this._configuration = configuration;
      setTitle(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_Title", elementString));
      init();
    }

    RestoreOptionsDialog(Frame parentWindow, SpecialistsBroker broker, Configuration configuration, String elementString)
    {
      super(parentWindow, true);
      this._broker = broker;
      this._configuration = configuration;
      setTitle(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_Title", elementString));
      init();
    }

    /**
     * Builds a five-row option grid: check only, default or specific restore, and two indented
     * sub-options that apply only to specific restore.
     */
    private void init()
    {
      setSize(500, 400);
      final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
      this.setContentPane(new BgrdPanel(new BorderLayout()));
      JPanel optionPanel = new JPanel(new GridLayout(5, 1, 2, 3));
      optionPanel.setOpaque(false);
      optionPanel.setBorder(new TitledBorder(localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RestoreOptions")));
      // Initial states are taken from the Configuration, so the dialog opens showing its defaults.
      _cbCheckOnlyMode = new JCheckBox(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_CheckOnly"), _configuration.testMode);
      _cbCheckOnlyMode.setOpaque(false);
      _cbCheckOnlyMode.setEnabled(true);
      optionPanel.add(_cbCheckOnlyMode);
      ButtonGroup buttonGroup = new ButtonGroup();
      _rbDefault = new JRadioButton(localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RestoreDefault"), true);
      _rbDefault.setOpaque(false);
      buttonGroup.add(_rbDefault);
      optionPanel.add(_rbDefault);
      _rbSpecific = new JRadioButton(localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RestoreSpecific"), false);
      _rbSpecific.setOpaque(false);
      buttonGroup.add(_rbSpecific);
      optionPanel.add(_rbSpecific);
      _cbRestoreParent = new JCheckBox(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_RestoreParent"), _configuration.restoreParent);
      _cbRestoreParent.setMargin(new Insets(0, 20, 0, 0));
      _cbRestoreParent.setOpaque(false);
      // Default is selected at start, so both sub-options open disabled.
      _cbRestoreParent.setEnabled(_rbSpecific.isSelected());
      optionPanel.add(_cbRestoreParent);
      _cbIgnoreMissingReferencedObjects = new JCheckBox(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_IgnoreMissingReferences"), _configuration.ignoreMissingReferences);
      _cbIgnoreMissingReferencedObjects.setToolTipText(localizationAgent.getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_ProjectAdminsOnly"));
      _cbIgnoreMissingReferencedObjects.setMargin(new Insets(0, 20, 0, 0));
      _cbIgnoreMissingReferencedObjects.setOpaque(false);
      _cbIgnoreMissingReferencedObjects.setEnabled(_rbSpecific.isSelected());
      optionPanel.add(_cbIgnoreMissingReferencedObjects);
      add(optionPanel, BorderLayout.CENTER);

      JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      btnPanel.setOpaque(false);
      JButton btnOk = new FsButton(localizationAgent.getMessage("global_OK"));
      btnOk.setOpaque(false);
      btnOk.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Copies the choices back into the shared Configuration. Choosing default always
          // restores parents, whatever the disabled box shows. Ignoring missing references also
          // needs the specific option and project admin rights, which are checked again here.
          _configuration.testMode = _cbCheckOnlyMode.isSelected();
          _configuration.restoreParent = _rbDefault.isSelected() || _cbRestoreParent.isSelected();
          _configuration.ignoreMissingReferences = _rbSpecific.isSelected() && _cbIgnoreMissingReferencedObjects.isSelected() && isProjectAdmin();
          _continue = true;
          dispose();
          setVisible(false);
        }

      });
      btnPanel.add(btnOk);
      JButton btnCancel = new FsButton(localizationAgent.getMessage("global_Cancel"));
      btnCancel.setOpaque(false);
      btnCancel.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          _continue = false;
          dispose();
          setVisible(false);
        }

      });
      btnPanel.add(btnCancel);
      add(btnPanel, BorderLayout.SOUTH);

      // Shared by both radio buttons: the sub-options are enabled only when the event came from
      // the specific button, and the missing-references box also needs admin rights.
      ActionListener action = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          _cbRestoreParent.setEnabled(e.getSource() == _rbSpecific);
          _cbIgnoreMissingReferencedObjects.setEnabled(e.getSource() == _rbSpecific && isProjectAdmin());
        }

      };
      _rbDefault.addActionListener(action);
      _rbSpecific.addActionListener(action);
      // pack resizes the dialog to its preferred size, replacing the size set at the start of
      // init.
      pack();
      GuiUtil.centerWindow(this, getOwner());
    }

    public boolean getResult()
    {
      return _continue;
    }

    /**
     * Admin rights are checked for the current user against the project that the template store
     * belongs to.
     */
    private boolean isProjectAdmin()
    {
      Store store = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, false);
      Project project = store.getProject();
      User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();
      return project.isAdmin(user);
    }
  }

  /**
   * Opens a single-selection element dialog for the element's store type and returns the chosen
   * element, or null when nothing was chosen. Selectable types come from PARENT_CLASS_MAPPING, and
   * top-level folders from TOP_LEVEL_FOLDER_MAPPING or guessTopLevelFolder. The old parent is
   * preselected when it still exists and the user may see and change it.
   */
  private IDProvider selectNewParent(ElementInfo elementInfo)
  {
    final OperationAgent opAgent = _broker.requireSpecialist(OperationAgent.TYPE);
    final SelectStoreElementOperation operation = Objects.requireNonNull(opAgent.getOperation(SelectStoreElementOperation.TYPE));
    final ProjectOptions projectOptions = operation.addProject(null);
    final Store.Type storeType = elementInfo.getStoreType();
    final ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(storeType);
    final Class<? extends StoreElement> elementClass;
    // An element tagged TEMPLATE whose path runs through the section templates root is treated as
    // a SectionTemplate, rather than taking the class mapped from its tag.
    if (isObscuredSectionTemplate(elementInfo))
    {
      elementClass = SectionTemplate.class;
    }
    else
    {
      elementClass = StoreElements.getElementClass(elementInfo.getNodeTag());
    }
    final Set<? extends Class<? extends StoreElement>> parentClasses = PARENT_CLASS_MAPPING.get(elementClass);
    if (parentClasses == null)
    {
      operation.addTypeToSelect(StoreElementFolder.class);
    }
    else
    {
      for (Class<? extends StoreElement> parentClass : parentClasses)
      {
        operation.addTypeToSelect(parentClass);
      }
    }

    // For a mapped class, every child of that folder type returned by the store is offered; for
    // example, the FormatTemplates instances for a format template.
    final Class<? extends IDProvider> topLevelFolderType = TOP_LEVEL_FOLDER_MAPPING.get(elementClass);
    if (topLevelFolderType != null)
    {
      final Store templateStore = _broker.requireSpecialist(StoreAgent.TYPE).getStore(storeType);
      final Listable<? extends IDProvider> children = templateStore.getChildren(topLevelFolderType, true);
      for (IDProvider child : children)
      {
        storeTypeOptions.addTopLevelFolders(child);
      }
    }
    else
    {
      final IDProvider topLevelFolder = guessTopLevelFolder(elementInfo);
      if (topLevelFolder != null)
      {
        storeTypeOptions.addTopLevelFolders(topLevelFolder);
      }
    }
    operation.setMultiSelect(false);
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    operation.setTitle(localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.RestoreDeletedDialog_RestoreDestination"));

    final IDProvider oldParent = getOldParent(elementInfo);
    if (oldParent != null)
    {
      if (oldParent.getPermission().canSee() && oldParent.getPermission().canChange())
      {
        operation.setPreselection(null, oldParent, null);
      }
    }

    final List<SelectStoreElementOperation.Selection> selections = operation.perform();
    // Multi-select is off, so only the first selection is used; an empty list means the dialog was
    // left without a choice.
    if (!selections.isEmpty())
    {
      final SelectStoreElementOperation.Selection selection = selections.get(0);
      return selection.getElement();
    }
    else
    {
      return null;
    }
  }

  /**
   * True for a TEMPLATE-tagged element whose second uid path entry equals the lowercased constant.
   * The comparison is case-sensitive, so an entry of sectiontemplates matches and SectionTemplates
   * does not.
   */
  private boolean isObscuredSectionTemplate(ElementInfo elementInfo)
  {
    if ("TEMPLATE".equals(elementInfo.getNodeTag()))
    {
      final List<String> uidPath = elementInfo.getUidPath();
      if (uidPath != null && uidPath.size() > 1)
      {
        return "SECTIONTEMPLATES".toLowerCase(Locale.ENGLISH).equals(uidPath.get(1));
      }
    }
    return false;
  }

  /**
   * Only template store elements with at least two path entries get a folder. The second entry is
   * compared with lowercased root names, and the matching root of the template store is returned.
   * Every other case gives null, and then no top-level folder is set.
   */
  private IDProvider guessTopLevelFolder(ElementInfo elementInfo)
  {
    if (elementInfo.getStoreType() == Store.Type.TEMPLATESTORE)
    {
      final List<String> uidPath = elementInfo.getUidPath();
      if (uidPath != null && uidPath.size() > 1)
      {
        final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
        final TemplateStoreRoot templateStore = (TemplateStoreRoot) storeAgent.getStore(Store.Type.TEMPLATESTORE);
        final String uid = uidPath.get(1);
        if ("PAGETEMPLATES".toLowerCase(Locale.ENGLISH).equals(uid))
        {
          return templateStore.getPageTemplates();
        }
        else if ("SECTIONTEMPLATES".toLowerCase(Locale.ENGLISH).equals(uid))
        {
          return templateStore.getSectionTemplates();
        }
        else if ("FORMATTEMPLATES".toLowerCase(Locale.ENGLISH).equals(uid))
        {
          return templateStore.getFormatTemplates();
        }
        else if ("SCRIPTS".toLowerCase(Locale.ENGLISH).equals(uid))
        {
          return templateStore.getScripts();
        }
        else if ("LINKTEMPLATES".toLowerCase(Locale.ENGLISH).equals(uid))
        {
          return templateStore.getLinkTemplates();
        }
        else if ("WORKFLOWS".toLowerCase(Locale.ENGLISH).equals(uid))
        {
          return templateStore.getWorkflows();
        }
        else if ("SCHEMES".toLowerCase(Locale.ENGLISH).equals(uid))
        {
          return templateStore.getSchemes();
        }
      }
    }
    return null;
  }

  /**
   * Starts the server restore unless the destination is locked, in which case only an info message
   * is shown. The started handle is polled by a new RestoreProgressThread, which reports to
   * doneCallback from then on. A WorkflowLockException goes straight to onFailure.
   */
  private void doRestore(final Window parentWindow, final IDProvider newParent, final ElementInfo elementToRestore, final Configuration configuration, final DoneCallback doneCallback)
  {
    try
    {
      if (newParent.isLocked())
      {
        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        RequestOperation requestOperation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
        requestOperation.setKind(RequestOperation.Kind.INFO);
        requestOperation.addOk();
        requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_UnlockBeforeRestore"));
      }
      else
      {
        // The configuration flags are passed straight through; testMode holds the dialog's
        // check-only choice.
        final ServerActionHandle<? extends RestoreProgress, Boolean> restoreHandle = AccessUtil.restore(newParent, elementToRestore, configuration.restoreParent, configuration.ignoreMissingReferences, configuration.testMode);
        new RestoreProgressThread(parentWindow, restoreHandle, elementToRestore, doneCallback).start();
      }

    }
    catch (WorkflowLockException e)
    {
      doneCallback.onFailure(e);
    }
  }

  /**
   * Resolves the old parent ID in the current store of the element's type; an ID of -1, from an
   * empty path, skips the lookup and returns null.
   */
  private IDProvider getOldParent(ElementInfo info)
  {
    IDProvider oldParent = null;
    Long oldParentId = getOldParentId(info);
    if (oldParentId != -1)
    {
      StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
      Store store = storeAgent.getStore(info.getStoreType(), false);
      oldParent = store.getStoreElement(oldParentId);
    }
    return oldParent;
  }

  /**
   * The last entry of the parent path is taken as the old parent; for example, a path 1, 57, 203
   * gives 203, and an empty path gives -1.
   */
  private Long getOldParentId(ElementInfo info)
  {
    final List<Long> parentPath = info.getParentPath();
    long oldParentId = -1;
    if (!parentPath.isEmpty())
    {
      oldParentId = parentPath.get(parentPath.size() - 1);
    }
    return oldParentId;
  }

  /**
   * The class comes from the node tag alone, unlike in selectNewParent, which can override it for
   * section templates.
   */
  private boolean canBeRelocated(ElementInfo elementInfo)
  {
    return !RELOCATE_FORBIDDEN.contains(StoreElements.getElementClass(elementInfo.getNodeTag()));
  }

  /**
   * The cache comes from the template store's user service, cast to UserServiceImpl, and this
   * class uses it for elements of every store type.
   */
  private StoreElementCache getCache()
  {
    final UserService userService = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, false).getUserService();
    return ((UserServiceImpl) userService).getStoreElementCache(false);
  }
}
