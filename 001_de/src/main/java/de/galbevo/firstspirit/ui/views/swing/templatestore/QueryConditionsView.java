/*
 * Settings view for a query's select statement that lets the user switch between a wizard editor
 * and an XML editor through a Boolean radio group, where TRUE means wizard. The active editor
 * lives in _selectView, which starts as the NoView placeholder and is replaced by
 * onWizardModeChanged. Each swap moves this view's change listener to the new editor, so edits
 * reach notifyModification through onEvent. Through its aspects the view answers QueryRequest and
 * QueryParametersUpdateRequest from other views, and it vetoes storing when a modified statement
 * cannot be built. loadView resets to the placeholder before selecting the stored mode, so the new
 * editor starts from the element's statement.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestHandling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.common.query.Parameters;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.QueryParametersUpdateRequest;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.QueryRequest;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.SelectDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.WizardBasedSelectDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.query.XmlBasedSelectDefinitionView;
import de.galbevo.or.query.Select;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXRadioGroup;

public class QueryConditionsView extends AbstractSettingsView<Query> implements SignalListener {

	public static final String QUERY_CONDITIONS_WIZARD_MODE = "QueryConditions.wizardMode";

	private JXRadioGroup<Boolean> _wizardMode;

	private JPanel _selectViewContainer;
	private SelectDefinitionView _selectView;

	public QueryConditionsView(final Query query, final ViewContext viewContext) {
		super(query, viewContext);

		// Request handling and the pre-store check are plugged in as aspects of the base view.
		_aspects.put(ViewRequestHandling.TYPE, new ViewRequestHandling() {
			@Override
			public boolean handle(final ViewRequest<?> request) {
				return handleViewRequest(request);
			}
		});
		_aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
			@Override
			public void onBeforeStore() throws Veto {
				checkSelect();
			}
		});

		// Lets requests and getSelectStatement work before loadView has built a real editor, by
		// reading from the element.
		_selectView = new NoView();
	}

	/**
	 * Returns true for the two handled request types whether building the statement succeeded or
	 * failed; every other request type returns false.
	 */
	private boolean handleViewRequest(final ViewRequest<?> request) {
		if (request instanceof QueryRequest) {
			final QueryRequest queryRequest = (QueryRequest) request;
			try {
				final Select selectStatement = _selectView.getSelectStatement();
				// The statement is read once before the response is built, so the response returns
				// that snapshot.
				queryRequest.onSuccess(new QueryRequest.Response() {
					@Override
					public Select getQuery() {
						return selectStatement;
					}
				});
			} catch (SelectDefinitionView.InvalidDefinitionException e) {
				queryRequest.onFailure();
			}
			return true;
		}
		if (request instanceof QueryParametersUpdateRequest) {
			final QueryParametersUpdateRequest updateRequest = (QueryParametersUpdateRequest) request;
			try {
				final Select selectStatement = _selectView.getSelectStatement();
				// A null statement skips writing parameters but still reports success.
				if (selectStatement != null) {
					Parameters.write(selectStatement, updateRequest.getQueryParameters());
					// Parameters are written into the statement object and then pushed back into
					// the editor so it shows them.
					_selectView.setSelectStatement(selectStatement);
				}
				updateRequest.onSuccess(true);
			} catch (SelectDefinitionView.InvalidDefinitionException e) {
				updateRequest.onFailure();
			}
			return true;
		}
		return false;
	}

	/**
	 * Unmodified views are not checked. For an invalid statement the Veto carries a Runnable that
	 * shows the localized error with the exception message.
	 */
	private void checkSelect() {
		if (isModified()) {
			try {
				_selectView.getSelectStatement();
			} catch (SelectDefinitionView.InvalidDefinitionException e) {
				Logging.logDebug(e.toString(), e, QueryConditionsView.class);
				throw new Veto(this, new Runnable() {
					@Override
					public void run() {
						String reason = _localizationAgent.getMessage("global_Reason");
						showError(_localizationAgent.getMessage("fs-resource.gui.ui.views.QueryConditionsView_erroneousSelect") + '\n' + reason + ' ' + e.getMessage());
					}
				});
			}
		}
	}

	@Override
	public View.Identifier getIdentifier() {
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.QUERY);
	}

	@Override
	protected void loadView() {
		// A fresh placeholder drops the old editor's statement, so the next read comes from the
		// element. Its type NONE differs from both real modes, so onWizardModeChanged is certain
		// to build an editor. beUnchanged then clears the change state caused by loading.
		_selectView = new NoView();
		_wizardMode.setSelectedValue(_element.getWizardMode());
		onWizardModeChanged();
		_selectView.beUnchanged();
	}

	@Override
	protected void storeView() {
		// If the statement is invalid, neither the statement nor the wizard mode is stored; the
		// failure is only logged.
		try {
			_element.setSelectStatement(_selectView.getSelectStatement());
			_element.setWizardMode(_wizardMode.getSelectedValue());
		} catch (SelectDefinitionView.InvalidDefinitionException e) {
			Logging.logDebug("Could not store statement.", e, QueryConditionsView.class);
		}
	}

	@Override
	protected void updateViewStates() {
		_wizardMode.setEnabled(isEnabled());
		_selectView.setEnabled(isEnabled());
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		final ViewPanel panel = GridBag.panel(_context);

		// TRUE selects the wizard editor and FALSE the expert, XML-based editor.
		_wizardMode = new JXRadioGroup<Boolean>(new Boolean[]{Boolean.TRUE, Boolean.FALSE});

		final AbstractButton wizard = _wizardMode.getChildButton(Boolean.TRUE);
		wizard.setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.Query_wizardMode"));
		wizard.setOpaque(false);

		final AbstractButton source = _wizardMode.getChildButton(Boolean.FALSE);
		source.setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.Query_expertMode"));
		source.setOpaque(false);

		_wizardMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (e != null) {
					onWizardModeChanged();
				}
			}
		});
		GuiUtil.setGuiTestName(_wizardMode, QUERY_CONDITIONS_WIZARD_MODE);

		final JLabel wizardModeLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.Query_definitionMode"));
		wizardModeLabel.setLabelFor(_wizardMode);
		panel.add(wizardModeLabel, GridBag.forLabel().getConstraints());
		panel.add(_wizardMode, GridBag.forRemainingCells().fillNone().getConstraints());

		panel.openGroup(null, Store.Type.TEMPLATESTORE);
		// Holds the active editor in its centre; setSelectView empties and refills it.
		_selectViewContainer = new JPanel(new BorderLayout(0, 0));
		panel.add(_selectViewContainer, GridBag.forExpansionCell().getConstraints());
		panel.closeGroup();

		return wrapInScrollpane(panel);
	}

	private void onWizardModeChanged() {
		// Example: the placeholder is shown (NONE) and the radio is TRUE, so a wizard editor is
		// built from the placeholder's statement. If the current statement is invalid, an error is
		// shown and the radio is set back to expert unless the current editor is the wizard.
		final SelectDefinitionView.Mode definedViewMode = _wizardMode.getSelectedValue() ? SelectDefinitionView.Mode.WIZARD : SelectDefinitionView.Mode.XML;
		final SelectDefinitionView.Mode selectViewMode = _selectView.getType();
		// Selecting the mode already shown rebuilds nothing.
		if (definedViewMode == selectViewMode) {
			return;
		}

		final Select select;
		try {
			select = _selectView.getSelectStatement();
		} catch (SelectDefinitionView.InvalidDefinitionException e) {
			showError(_localizationAgent.getMessage("fs-resource.gui.ui.views.QueryConditionsView_erroneousSelect"));
			if (selectViewMode != SelectDefinitionView.Mode.WIZARD) {
				_wizardMode.setSelectedValue(false);
			}
			return;
		}

		// If the wizard rejects the statement, the user gets an error and expert mode is selected.
		// That reselection fires no action event, so the check below builds the XML view when none
		// is shown yet.
		if (definedViewMode == SelectDefinitionView.Mode.WIZARD) {
			try {
				final WizardBasedSelectDefinitionView view = new WizardBasedSelectDefinitionView(_element.getSchema(), _context);
				view.setSelectStatement(select);
				setSelectView(view);
			} catch (IllegalArgumentException e) {
				final String message = _localizationAgent.getMessage("fs-resource.gui.ui.views.QueryConditionsView_cannotUseWizardWithSelect");
				final String reason = _localizationAgent.getMessage("global_Reason");
				showError(message + '\n' + reason + ' ' + e.getMessage());
				_wizardMode.setSelectedValue(false);
			}
			// Falls through to the XML view only when the wizard was rejected while the current
			// view is still NoView.
			if (_selectView.getType() != SelectDefinitionView.Mode.NONE) {
				return;
			}
		}

		// Built from the statement read from the previous editor, so the user's current definition
		// carries over.
		final XmlBasedSelectDefinitionView view = new XmlBasedSelectDefinitionView(_context);
		view.setSelectStatement(select);
		setSelectView(view);
	}

	/**
	 * Moving the listener means only the shown editor drives onEvent. The container is emptied at
	 * once, but the new component is added and enabled later on the event dispatch thread, using
	 * isEnabled as it is when that runnable runs.
	 */
	private void setSelectView(final SelectDefinitionView view) {
		_selectView.removeChangeListener(this);
		_selectViewContainer.removeAll();
		_selectView = view;
		_selectView.addChangeListener(this);
		final JComponent selectViewComponent = _selectView.getComponent();
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				_selectViewContainer.add(selectViewComponent, BorderLayout.CENTER);
				_selectViewContainer.revalidate();

				_selectView.setEnabled(isEnabled());
			}
		});
	}

	private void showError(final String message) {
		final RequestOperation requestOperation = _context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
		assert requestOperation != null;
		requestOperation.setKind(RequestOperation.Kind.ERROR);
		requestOperation.addOk();
		requestOperation.perform(message);
	}

	@Override
	public void onEvent() {
		notifyModification("QueryCondition", true, false);
	}

	/**
	 * Placeholder view that only holds a copy of the element's select statement until a real view is set.
	 */
	private class NoView implements SelectDefinitionView {

		private Select _select;

		@Override
		public Mode getType() {
			return Mode.NONE;
		}

		@Override
		public void setSelectStatement(final Select select) {
			_select = select;
		}

		@Override
		public Select getSelectStatement() throws InvalidDefinitionException {
			if (_select == null) {
				final Select select = _element.getSelectStatement();
				if (select != null) {
					_select = select.clone();
				}
			}
			return _select;
		}

		@Override
		public JComponent getComponent() {
			return new JLabel("If you see this, you're done.");
		}

		/**
		 * The placeholder has nothing to enable, reset or listen to.
		 */
		@Override
		public void setEnabled(final boolean editable) {
		}

		@Override
		public void beUnchanged() {
			// ignore
		}

		@Override
		public void addChangeListener(final SignalListener listener) {
			// ignore
		}

		@Override
		public void removeChangeListener(final SignalListener listener) {
			// ignore
		}
	}

}
