/*
 * Keeps a most-recent-first list of selected store elements per project, capped at 40 entries, and
 * persists it as a user setting. The nested dispatcher's three receivers track the server
 * connection, the current project and the user settings. History is loaded only once both a
 * project and settings are known. Adding an element marks the list as modified. The list is
 * written back as a settings-change event either when the project switches or when the application
 * handles EXIT_SAVE.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.util.ConcurrentLinkedList;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SelectionHistoryAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.ServerConnection;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Service that manages the selection history.
 *
 */
public class SelectionHistoryService implements ActionHandler, ModelChangeListener {

  /**
   * Upper bound on entries. When an add makes the list reach 41, the oldest (last) entry is
   * dropped, so it stays at 40.
   */
  private static final int HISTORY_SIZE = 40;

  private final SpecialistsBroker _broker;

  private final ActionProcessor _processor;

  private final ModelChangeDispatcher _dispatcher;

  /**
   * Ordered newest first; load and save keep this order, so the serialized string lists the most
   * recent entry first.
   */
  private final ConcurrentLinkedList<IDProviderReferenceImpl> _history;

  private ServerConnection _connection;

  private Project _project;

  private UserSettingsModel _settings;

  /**
   * _modified means the list has entries not yet sent as a settings event. _loaded means the list
   * reflects the settings of the current _project; it stays false while either settings or project
   * is missing, so a later receiver call retries the load.
   */
  private boolean _modified, _loaded;

  public SelectionHistoryService(final SpecialistsBroker broker, final ActionProcessor processor) {
    _broker = broker;
    _processor = processor;
    // Built in the constructor so the anonymous receivers can read and write this instance's
    // fields.
    _dispatcher = createModelChangeDispatcher();
    _history = new ConcurrentLinkedList<IDProviderReferenceImpl>();
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    _dispatcher.onModelChange(process, event);
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Collections.singleton(ApplicationEvents.EXIT_SAVE);
  }

  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
    // save the history on EXIT_SAVE when the history is modified
    if ((event.getType() == ApplicationEvents.EXIT_SAVE) && _modified) {
      _modified = false;
      return Handle.handle(HandleResult.IGNORE, createSaveHistoryEvent());
    }
    return Handle.done();
  }

  public Collection<SelectionHistoryAgent.IDProviderReference> getHistory() {
    // Read-only view over the live list, not a snapshot.
    return Collections.<SelectionHistoryAgent.IDProviderReference>unmodifiableCollection(_history);
  }

  public void addElement(final IDProvider element, final String symbolicProjectName) {
    final IDProviderReferenceImpl reference = IDProviderReferenceImpl.create(_broker, element, symbolicProjectName);
    // Equality uses only the wrapped SelectionHistory.Reference. Re-adding an element already
    // present therefore moves it to the front rather than duplicating it, and the size stays
    // unchanged.
    _history.remove(reference);
    _history.addFirst(reference);
    if (_history.size() > HISTORY_SIZE) {
      _history.removeLast();
    }
    if (Logging.isDebugEnabled(SelectionHistoryService.class)) {
      Logging.logDebug("Added element '" + reference.serialize() + "' to history (" + _history.size() + ")", SelectionHistoryService.class);
    }
    _modified = true;
  }

  /**
   * Scans from the newest entry and returns the first one that resolves to a non-null element
   * accepted by the filter. A null filter accepts any element. Returns null if nothing matches or
   * the history is empty.
   */
  public IDProvider getLastElement(final Filter<StoreElement> filter) {
    for (final IDProviderReferenceImpl reference : _history) {
      final IDProvider element = reference.getElement();
      if ((element != null) && ((filter == null) || filter.accept(element))) {
        return element;
      }
    }
    return null;
  }

  private void loadHistoryIfNecessary() {
    if (!_loaded) {
      // The list is cleared even when the load cannot proceed, so after a project switch with no
      // settings yet, the history is empty until settings arrive.
      _history.clear();
      final Project project = _project;
      if ((_settings != null) && (project != null)) {
        final String history = _settings.getSelectionHistory(project);
        final String[] references = SelectionHistory.split(history);
        for (final String referenceString : references) {
          final IDProviderReferenceImpl reference = IDProviderReferenceImpl.deserialize(_broker, referenceString);
          // Entries that fail to deserialize or repeat an earlier entry are skipped. The first
          // occurrence keeps its position.
          if ((reference != null) && !_history.contains(reference)) {
            _history.add(reference);
          }
        }
        if (Logging.isDebugEnabled(SelectionHistoryService.class)) {
          Logging.logDebug("History loaded: " + _history, SelectionHistoryService.class);
        }
        _loaded = true;
      }
    }
  }

  private void saveHistoryIfModified() {
    if (_modified) {
      _processor.process(createSaveHistoryEvent());
      _modified = false;
    }
  }

  /**
   * Serializes every entry in list order and wraps the joined string into a change of the
   * selection-history setting for the current _project. Callers must invoke this before _project
   * is reassigned, or the history would be stored under the new project.
   */
  private ActionEvent createSaveHistoryEvent() {
    final LinkedList<String> serializedReferences = new LinkedList<String>();
    for (final IDProviderReferenceImpl reference : _history) {
      serializedReferences.add(reference.serialize());
    }
    final String history = SelectionHistory.join(serializedReferences);
    if (Logging.isDebugEnabled(SelectionHistoryService.class)) {
      Logging.logDebug("History set: " + _history, SelectionHistoryService.class);
    }
    final Pair<String, String> pair = Pair.create("jc.selectionHistory", history);
    return UserSettingsHandler.changeUserSetting(pair, _project);
  }

  private ModelChangeDispatcher createModelChangeDispatcher() {
    final ModelChangeDispatcher dispatcher = new ModelChangeDispatcher();

    ConnectionHandler.enrolForDispatch(dispatcher, new ModelChangeReceiver<Connection>() {
      @Override
      public void onModelChange(final ActionProcess process, final Connection connection) {
        // Unregisters from the previous connection only when a different one arrives. Since
        // equals(null) is false, a null connection also unregisters the old one.
        if ((_connection != null) && !_connection.equals(connection)) {
          _connection.unregisterClientService(SelectionHistoryService.this);
        }
        _connection = (ServerConnection) connection;
        if (_connection != null) {
          _connection.registerClientService(SelectionHistoryService.class, SelectionHistoryService.this);
        }
      }
    });
    ProjectHandler.enrolForDispatch(dispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
      @Override
      public void onModelChange(final ActionProcess process, final ProjectHandler.Model model) {
        if (model != null) {
          final Project project = model.getCurrentProject();
          // Acts only when the project actually changes. The old project's pending changes are
          // saved first, while _project still points to it. Then _loaded is reset so the new
          // project's history replaces the list.
          if ((_project == null) || !_project.equals(project)) {
            if (_project != null) {
              saveHistoryIfModified();
            }
            _project = project;
            _loaded = false;
            loadHistoryIfNecessary();
          }
        }
      }
    });
    UserSettingsHandler.enrolForDispatchModel(dispatcher, new ModelChangeReceiver<UserSettingsModel>() {
      @Override
      public void onModelChange(final ActionProcess process, final UserSettingsModel settings) {
        // A null settings model is ignored, so the last known settings stay in use.
        if (settings != null) {
          _settings = settings;
          loadHistoryIfNecessary();
        }
      }
    });

    return dispatcher;
  }

  /**
   * Implementation of SelectionHistoryAgent.IDProviderReference.
   */
  private static class IDProviderReferenceImpl implements SelectionHistoryAgent.IDProviderReference {
    private final SpecialistsBroker _broker;
    /**
     * Cached resolved element. It is set directly when the reference is created from an element.
     * For deserialized references it is filled lazily by getElement().
     */
    private IDProvider _element;
    private SelectionHistory.Reference _reference;

    /**
     * The delegated constructor runs first, then the element is cached, so getElement() never has
     * to resolve it again.
     */
    private IDProviderReferenceImpl(final SpecialistsBroker broker, final IDProvider element, final String symbolicProjectName) {
      this(broker, new SelectionHistory.Reference(element, symbolicProjectName));
      _element = element;
    }

    private IDProviderReferenceImpl(final SpecialistsBroker broker, final SelectionHistory.Reference reference) {
      _broker = broker;
      _reference = reference;
    }

    static IDProviderReferenceImpl create(final SpecialistsBroker broker, final IDProvider element, final String symbolicProjectName) {
      return new IDProviderReferenceImpl(broker, element, symbolicProjectName);
    }

    static IDProviderReferenceImpl deserialize(final SpecialistsBroker broker, final String string) {
      final SelectionHistory.Reference reference = SelectionHistory.deserialize(string);
      return (reference != null) ? new IDProviderReferenceImpl(broker, reference) : null;
    }

    String serialize() {
      return _reference.serialize();
    }

    @Override
    public IDProvider getElement() {
      // A null resolution is not cached, so each later call tries to resolve the element again.
      if (_element == null) {
        _element = _reference.getElement(_broker);
      }
      return _element;
    }

    @Override
    public int hashCode() {
      // Hash and equality come only from the wrapped reference. A freshly created entry therefore
      // matches a deserialized one for the same element and project, regardless of whether either
      // has resolved its element.
      return _reference.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof IDProviderReferenceImpl)) {
        return false;
      }

      final IDProviderReferenceImpl other = (IDProviderReferenceImpl) obj;
      return _reference.equals(other._reference);
    }

    @Override
    public String toString() {
      return _reference.toString();
    }
  }
}
