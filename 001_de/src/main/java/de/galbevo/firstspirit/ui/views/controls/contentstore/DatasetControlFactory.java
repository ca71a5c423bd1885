/*
 * Equips a control for one content-store dataset with its data view, status bar, navigation
 * aspects and history support. setUp attaches these aspects to the control. One snippet view per
 * content and release state is created lazily and shared by every control this factory builds for
 * that content. A set of hidden keys, also shared, records which of those navigation contexts are
 * hidden. The status bar's ID field passes a typed number to selectDataset, which looks the row
 * up, narrows the content's search filter when needed and opens the dataset it finds.
 */
package de.galbevo.firstspirit.ui.views.controls.contentstore;

import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ControlEvents;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.DefaultHistoryCapable;
import de.galbevo.firstspirit.ui.views.aspects.HistoryCapable;
import de.galbevo.firstspirit.ui.views.aspects.NavigationContextAware;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Label;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.TextField;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.contentstore.ContentSnippetView;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.Equal;
import de.galbevo.or.schema.Entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;

public class DatasetControlFactory extends IDProviderControlFactory<Dataset> {
    /**
     * Snippet views keyed by content id, a colon and the release flag, e.g. "17:false"; an entry
     * is created on first use and kept for the factory's lifetime, so all datasets of one content
     * in one state share a view.
     */
    private final Map<String, ContentSnippetView> _snippetViews = new HashMap<>();
    /**
     * Holds keys in the same form as the snippet views; a key present means that navigation
     * context is hidden, absent means showing. This one set goes to every
     * DatasetNavigationContextAware, so hiding the context for one dataset hides it for all
     * datasets of that content and state.
     */
    private final Set<String> _hiddenNavigationContexts = new HashSet<>();

    @Override
    protected void setUp(final IDProviderControl<Dataset> control,
                         final Dataset dataset,
                         final ControlContext context) {
        final Session session = dataset.getEntity().getSession();
        final ViewContext viewContext = ViewContextImpl.from(context);
        IDProviderControls.addDataView(control, dataset, session.isRelease(), viewContext);
        IDProviderControls.addVisibleLanguageControlUpdater(control, viewContext);

        // Read-only is fixed at set-up time; the status bar uses it to decide whether the revision
        // entry is editable.
        control.putAspect(StatusbarSettingUp.TYPE, new DatasetStatusbarSettingUp(dataset, context, isReadOnly(dataset)));

        final Content2 content = dataset.getParent();
        // Both navigation aspects need the parent content for the shared snippet view and the
        // dataset list, so a dataset without a parent gets neither.
        if (content != null) {
            final boolean release = session.isRelease();
            final ContentSnippetView snippetView = getSnippetView(viewContext, content, release);
            // Must match the key built in getSnippetView, because the navigation aspect uses it to
            // look itself up in the shared hidden set.
            final String identifier = content.getId() + ":" + release;
            control.putAspect(NavigationContextAware.TYPE, new DatasetNavigationContextAware(dataset, snippetView, context, _hiddenNavigationContexts, identifier));
            control.putAspect(NavigationbarSettingUp.TYPE, new DatasetNavigationbarSettingUp(dataset, context, content, release));
        }

        control.putAspect(HistoryCapable.TYPE, DefaultHistoryCapable.create(session.isRelease()));
    }

    private ContentSnippetView getSnippetView(final ViewContext context, final Content2 content, final boolean release) {
        final String identifier = content.getId() + ":" + release;
        ContentSnippetView snippetView = _snippetViews.get(identifier);
        // The first dataset of a content and state builds the view; later ones reuse it.
        if (snippetView == null) {
            snippetView = new ContentSnippetView(content, release, context);
            _snippetViews.put(identifier, snippetView);
        }
        return snippetView;
    }

    /**
     * Opens the dataset whose fs_id equals id within the given content and release state. The
     * query runs through the schema session for the settings' release state, and only the first
     * hit, if any, is mapped to a dataset. Objects.requireNonNull throws NullPointerException if
     * the display or request operation is not available.
     */
    private static void selectDataset(final ControlContext context, final Content2 content, final boolean release, final long id) {
        final ContentSettingsAgent.ContentSettings settings = context.requireSpecialist(ContentSettingsAgent.TYPE).getSettings(content, release);
        final SelectImpl select = new SelectImpl(content.getEntityType().getName(), new Equal("fs_id", id));
        final EntityList entities = settings.getTemplate().getSchema().getSession(settings.isRelease()).executeQuery(select);
        Dataset dataset = null;
        if (!entities.isEmpty()) {
            final Entity entity = entities.get(0);
            dataset = content.getDataset(entity);
        }

        // If no row matched, or the row is not among the datasets the settings currently list, the
        // search filter is replaced by this query. The filter label is the localized "global_Id"
        // text, a colon and the id, e.g. "<text>:42" for id 42.
        if (dataset == null || !settings.getDatasets().contains(dataset)) {
            final String displayName = context.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Id") + ':' + id;
            settings.setSearchFilter(select, displayName);
        }

        // A found dataset is opened even if the filter was just changed; a setup failure becomes
        // an error request with the exception's localized message instead of propagating.
        if (dataset != null) {
            final OperationAgent operationAgent = context.requireSpecialist(OperationAgent.TYPE);
            final DisplayElementOperation operation = Objects.requireNonNull(operationAgent.getOperation(DisplayElementOperation.TYPE));
            try {
                operation.perform(dataset);
            } catch (final OperationSetupException e) {
                final RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
                request.setKind(RequestOperation.Kind.ERROR);
                request.perform(e.getLocalizedMessage());
            }
        }
    }

    /**
     * True if the schema, the session or the release state forbids editing, so a release session
     * always counts as read-only here.
     */
    @Override
    protected boolean isReadOnly(final Dataset dataset) {
        final Schema schema = dataset.getTableTemplate().getSchema();
        final Session session = dataset.getEntity().getSession();
        return schema.isReadOnly() ||
                session.isReadOnly() ||
                session.isRelease();
    }

    private static class DatasetStatusbarSettingUp implements StatusbarSettingUp {
        private final Dataset _dataset;
        private final ControlContext _context;
        private final boolean _readOnly;

        DatasetStatusbarSettingUp(final Dataset dataset, final ControlContext context, final boolean readOnly) {
            _dataset = dataset;
            _context = context;
            _readOnly = readOnly;
        }

        @Override
        public void setUp(final Statusbar statusBar) {
            IDProviderControls.Status.addTask(statusBar, _dataset, _context);
            statusBar.addLabel(new Label.Model() {
                @Override
                public void setTool(final Label label) {
                    label.setIcon(IconLibrary.statusBarTableTemplate);
                    label.setText(_context.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Id"));
                }
            });
            statusBar.addTextField(new TextField.Model() {
                @Override
                public void setTool(final TextField textField) {
                    textField.setCharset(TextField.Charset.NUMBERS);
                    // Shows the technical id of the current dataset's entity; the field is limited
                    // to digits.
                    textField.setText(String.valueOf(ContentUtil.getTechnicalId(_dataset.getEntity())));
                }

                @Override
                public void onActivation(final TextField textField) {
                    final Content2 content = _dataset.getParent();
                    final String text = textField.getText();
                    // Empty input or a dataset without a parent does nothing. Otherwise the id is
                    // looked up in the same content and in the dataset's session state, e.g.
                    // typing 42 opens the dataset with fs_id 42 if one exists.
                    if (!text.isEmpty() && content != null) {
                        final long id = Long.parseLong(text);
                        final Session session = _dataset.getEntity().getSession();
                        selectDataset(_context, content, session.isRelease(), id);
                    }
                }
            });
            statusBar.addSpacer();
            // The revision entry is interactive only when the control is not read-only.
            IDProviderControls.Status.addRevision(statusBar, _dataset, _context, !_readOnly);
            statusBar.addFiller();
            // A missing table template reference is ignored, so the status bar is still completed,
            // just without the reference entry.
            try {
                IDProviderControls.Status.addReference(statusBar, _dataset.getTableTemplate(), _context);
            } catch (final ReferenceNotFoundException ignored) {}
        }
    }

    /**
     * Navigation-context aspect backed by the shared snippet view and hidden set; visibility is
     * tracked per content and release state key, not per dataset.
     */
    private static class DatasetNavigationContextAware implements NavigationContextAware {
        private final Dataset _dataset;
        private final ContentSnippetView _view;
        private final ControlContext _context;
        private final Set<String> _hiddenNavigationContexts;
        private final String _identifier;

        DatasetNavigationContextAware(final Dataset dataset,
                                      final ContentSnippetView snippetView,
                                      final ControlContext context,
                                      final Set<String> hiddenNavigationContexts,
                                      final String identifier) {
            _dataset = dataset;
            _view = snippetView;
            _context = context;
            _hiddenNavigationContexts = hiddenNavigationContexts;
            _identifier = identifier;
        }

        @Override
        public Store.Type getStoreType() {
            return Store.Type.CONTENTSTORE;
        }

        @Override
        public JComponent getComponent() {
            // The view is shared by all datasets of the content, so the selection is set to this
            // control's dataset each time before the component is handed out.
            _view.setSelectedDataset(_dataset);
            return _view.getComponent();
        }

        @Override
        public void onDisplayLanguageChange() {
            _view.onDisplayLanguageChange();
        }

        @Override
        public void show(final boolean force) {
            // Acts only when hidden. The key is removed before the event is processed, so
            // isShowing turns true at once; if processing fails the key is added back, restoring
            // the hidden state.
            if (!isShowing()) {
                _hiddenNavigationContexts.remove(_identifier);

                _context.requireSpecialist(ActionEventsAgent.TYPE).process(ControlEvents.showControlContext(_context.getOrigin(), _dataset, force), new DoneCallback.Adapter() {
                    @Override
                    public void onFailure(final Throwable cause) {
                        _hiddenNavigationContexts.add(_identifier);
                    }
                });
            }
        }

        @Override
        public void hide() {
            // Mirrors show: the context is marked hidden first, then the hide event is sent, and
            // the mark is undone on failure.
            if (isShowing()) {
                _hiddenNavigationContexts.add(_identifier);

                _context.requireSpecialist(ActionEventsAgent.TYPE).process(ControlEvents.hideControlContext(_context.getOrigin(), _dataset), new DoneCallback.Adapter() {
                    @Override
                    public void onFailure(final Throwable cause) {
                        _hiddenNavigationContexts.remove(_identifier);
                    }
                });
            }
        }

        @Override
        public boolean isShowing() {
            // Showing is the default; only a key in the shared set counts as hidden.
            return !_hiddenNavigationContexts.contains(_identifier);
        }
    }
}
