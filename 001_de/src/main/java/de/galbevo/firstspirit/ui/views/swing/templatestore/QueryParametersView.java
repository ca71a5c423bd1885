/*
 * Lets the user edit the parameter values of a query's select statement in a table and passes them
 * on to the other views through filed requests. When the view is shown it files a query request
 * and waits for it. If that succeeds, the returned select fills the table; otherwise the element's
 * own select statement does. Edits mark the view dirty and report a modification, and hiding or
 * storing files an update request with the current values only while dirty. The clerk must be set
 * through the request-filing aspect before the view is shown, hidden or stored, since those paths
 * use it without a null check.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterEditor;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterEditorFactory;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParameterRenderer;
import de.galbevo.firstspirit.ui.views.swing.common.query.Parameters;
import de.galbevo.firstspirit.ui.views.swing.common.query.ParametersTableModel;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.QueryParametersUpdateRequest;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.QueryRequest;
import de.galbevo.or.query.Select;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

/**
 * Provides a way to configure the parameter values of a {@link de.galbevo.firstspirit.access.store.templatestore.Query}.
 */
public class QueryParametersView extends AbstractSettingsView<Query> {
    /**
     * String that identifies the parameters table component for gui tests.
     */
    public static final String QUERY_PARAMETERS_TABLE = "QueryParameters.table";

    /**
     * Holds the parameter rows and their values; its change signal drives onParameterModification.
     */
    private final ParametersTableModel _parametersTableModel;

    /**
     * Handed over by the host through the ViewRequestFiling aspect; null until then.
     */
    private ViewRequestFiling.Clerk _clerk;

    /**
     * Null until createComponent runs; stopCellEditing checks for this, updateViewStates does not.
     */
    private FsTable _parametersTable;

    /**
     * Set by every parameter modification and cleared by a successful load or by sending; gates
     * whether sendCurrentParameters files anything.
     */
    private boolean _dirty;
    /**
     * True while the value editor reports a change during an active edit, so a pending edit counts
     * as a modification before the model itself has changes.
     */
    private boolean _parameterChanging;

    /**
     * Creates a new instance for the given {@code query}.
     *
     * @param query The query to use.
     */
    public QueryParametersView(final Query query, final ViewContext context) {
        super(query, context);

        // Stores the clerk used by loadCurrentParameters and sendCurrentParameters.
        _aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
            @Override
            public void setClerk(final Clerk clerk) {
                _clerk = clerk;
            }
        });

        // Load the parameters when the view is shown and send them when it is hidden
        _aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {
            @Override
            public void onAfterShow() {
                loadCurrentParameters();
            }

            @Override
            public void onBeforeHide() throws Veto {
                sendCurrentParameters();
            }
        });

        // Pushes pending values to the other views before the settings are stored.
        _aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
            @Override
            public void onBeforeStore() throws Veto {
                sendCurrentParameters();
            }
        });

        _parametersTableModel = new ParametersTableModel(context);
        _parametersTableModel.addListener(new SignalListener() {
            @Override
            public void onEvent() {
                onParameterModification();
            }
        });
    }

    private void onParameterModification() {
        _dirty = true;
        // The reported modified state is the editor-in-progress flag or the model's own change
        // check, so it can be false while _dirty stays true.
        notifyModification(_parametersTableModel, _parameterChanging || _parametersTableModel.hasChanges(), false);
    }

    private void sendCurrentParameters() {
        // Commits any open cell edit first, so its value is in the model before it is read for
        // sending.
        stopCellEditing();
        if (_dirty) {
            // The request exposes a read-only view of the model's current list; all callbacks are
            // empty, so a failure or rejection is ignored.
            final QueryParametersUpdateRequest request = new QueryParametersUpdateRequest() {
                @Override
                public List<Parameters.Value> getQueryParameters() {
                    return Collections.unmodifiableList(_parametersTableModel.getParameters());
                }

                @Override
                public void onSuccess(final Boolean response) {
                    // Ok
                }

                @Override
                public void onFailure() {
                    // Nothing to do
                }

                @Override
                public void onReject() {
                    // Nothing to do
                }
            };

            // Cleared before filing, so a failed or rejected update is not filed again on the next
            // hide or store unless the user edits again.
            _dirty = false;
            _clerk.fileAndWait(request);
        }
    }

    private void stopCellEditing() {
        if (_parametersTable != null) {
            _parametersTable.stopCellEditing();
            // Editing has ended, so modification reporting falls back to the model's own change
            // check.
            _parameterChanging = false;
        }
    }

    private void loadCurrentParameters() {
        _parameterChanging = false;
        // A mutable holder that the anonymous request's success callback can set.
        final AtomicBoolean received = new AtomicBoolean();
        final QueryRequest request = new QueryRequest() {
            @Override
            public void onSuccess(final Response response) {
                received.set(true);
                loadParameters(response.getQuery());
                _dirty = false;
            }

            @Override
            public void onFailure() {
                // Nothing to do
            }

            @Override
            public void onReject() {
                // Nothing to do
            }
        };
        _clerk.fileAndWait(request);

        // Still false after failure, rejection or no callback at all; the flag is checked right
        // after fileAndWait returns.
        if (!received.get()) {
            // loading failed => read parameters from statement
            loadParameters(_element.getSelectStatement());
        }

    }

    private void loadParameters(final Select query) {
        // Extracts the parameter list from the select, installs it as the table rows, then loads a
        // value map built from the same list.
        final List<Parameters.Value> parameters = Parameters.read(query);
        _parametersTableModel.setParameters(parameters);
        _parametersTableModel.load(Parameters.toValueMap(parameters));
    }

    @Override
    public View.Identifier getIdentifier() {
        final UIViewAgent viewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
        return viewAgent.getIdentifier(UIViewAgent.Identity.QUERY_PARAMS);
    }

    @Override
    protected void loadView() {
        loadCurrentParameters();
    }

    @Override
    protected void storeView() {
        // Commits an open cell edit so its value is part of what gets written.
        stopCellEditing();
        // The statement is read, has the parameter values written into it and is then set back on
        // the element, only when the view reports a modification.
        if (this.isModified()) {
            final Select selectStatement = _element.getSelectStatement();
            Parameters.write(selectStatement, _parametersTableModel.getParameters());
            _element.setSelectStatement(selectStatement);
        }
    }

    @Override
    protected void updateViewStates() {
        // Relies on createComponent having created the table.
        _parametersTable.setEditable(isEnabled());
    }

    @Override
    protected JComponent createComponent(final TransferHost transferHost) {
        final ViewPanel component = GridBag.panel(_context);

        _parametersTable = FsTable.create(_parametersTableModel, false);
        // Fixed row height of 24 pixels.
        _parametersTable.setRowHeight(24);
        _parametersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final ParameterRenderer parameterRenderer = new ParameterRenderer(new ParameterEditorFactory());
        // The column index is the enum ordinal, so the table's column order must match the order
        // of ParametersTableModel.Column.
        _parametersTable.getColumnModel().getColumn(ParametersTableModel.Column.VALUE.ordinal()).setCellRenderer(parameterRenderer);

        final ParameterEditor parameterEditor = new ParameterEditor(new ParameterEditorFactory(), new SignalListener() {
            @Override
            public void onEvent() {
                // Records whether editing is still active when the editor signals, so the
                // modification is reported even before the model registers a change.
                _parameterChanging = _parametersTable.isEditing();
                onParameterModification();
            }
        });
        _parametersTable.getColumnModel().getColumn(ParametersTableModel.Column.VALUE.ordinal()).setCellEditor(parameterEditor);

        GuiUtil.setGuiTestName(_parametersTable, QUERY_PARAMETERS_TABLE);
        component.add(new WheelingScrollPane(_parametersTable), GridBag.forExpansionCell().getConstraints());
        return wrapInScrollpane(component);
    }
}
