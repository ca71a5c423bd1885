/*
 * Shows a page template's settings as two tabs, properties first and bodies second, in one tabbed
 * pane. The constructor registers three aspects: request filing, which stores the clerk;
 * background editing, which forwards finish-editing to both subviews; and saved view state.
 * createComponent builds both subviews and must run before loadView, storeView or
 * updateViewStates, because those use the subview fields without null checks. Each of those
 * forwards to the properties view and then to the bodies view.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewTabbedPane;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.MultiViewState;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.BackgroundEditing;
import de.galbevo.firstspirit.ui.views.aspects.StateAware;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.extensions.LinkExtensionColumn;
import de.galbevo.firstspirit.ui.views.swing.templatestore.extensions.ReplaceableColumn;
import de.galbevo.firstspirit.ui.views.swing.templatestore.pages.PageTemplateBodiesView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXRadioGroup;

/**
 * This view displays the settings of a page template
 * (properties and bodies) in a ViewTabbedPane.
 */
public class PageTemplateSettingsView extends AbstractSettingsView<PageTemplate> {

	private MasterTemplatePropertiesView<PageTemplate> _propertiesView;
	private PageTemplateBodiesView _bodiesView;
	/**
	 * Set through the ViewRequestFiling aspect, but read only once, when createPropertiesView
	 * runs, so a clerk set after the component is built never reaches the properties view.
	 */
	private ViewRequestFiling.Clerk _clerk;

	/**
	 * Constructor
	 *
	 * @param pageTemplate the page template
	 * @param viewContext  can be used to obtain services at the UI layer.
	 */
	public PageTemplateSettingsView(final PageTemplate pageTemplate, final ViewContext viewContext) {
		super(pageTemplate, viewContext);

		// this view is able to file requests
		_aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
			@Override
			public void setClerk(final Clerk clerk) {
				_clerk = clerk;
			}
		});

		// Finishing a background edit is relayed to each subview that already exists.
		_aspects.put(BackgroundEditing.TYPE, new BackgroundEditing() {
			@Override
			public void onFinishEditing() {
				PageTemplateSettingsView.this.onFinishEditing();
			}
		});

		// this view needs to be stateAware:
		_aspects.put(StateAware.TYPE, new SettingsStateAware());
	}

	@Override
	protected void loadView() {
		// Each subview gets onBeforeLoad before its load, and the properties view is loaded before
		// the bodies view.
		_propertiesView.onBeforeLoad();
		_propertiesView.load();
		_bodiesView.onBeforeLoad();
		_bodiesView.load();
	}

	private void onFinishEditing() {
		// The null checks let background editing end before createComponent has built the
		// subviews.
		if (_propertiesView != null) {
			_propertiesView.onFinishEditing();
		}
		if (_bodiesView != null) {
			_bodiesView.onFinishEditing();
		}
	}

	@Override
	protected void storeView() {
		// Writes both subviews back to the template, properties first.
		_propertiesView.store();
		_bodiesView.store();
	}

	@Override
	protected void updateViewStates() {
		// Both subviews follow this view's enabled flag, so they become editable or read-only
		// together.
		_propertiesView.setEnabled(isEnabled());
		_bodiesView.setEnabled(isEnabled());
	}

	@Override
	protected JComponent createComponent(TransferHost transferHost) {
		// Each subview is listened to as soon as it is created, before it is added to the tab
		// pane.
		_propertiesView = createPropertiesView(_context);
		listenTo(_propertiesView);
		_bodiesView = new PageTemplateBodiesView(_element, _context);
		listenTo(_bodiesView);
		final JTabbedPane tabbedPane = new ViewTabbedPane(Store.Type.TEMPLATESTORE);
		tabbedPane.setBorder(new EmptyBorder(20, 20, 20, 20));
		// The properties tab gets index 0 and the bodies tab index 1; the saved selectedTab refers
		// to these indices.
		tabbedPane.addTab(_propertiesView.getDisplayName(), _propertiesView.getComponent());
		tabbedPane.addTab(_bodiesView.getDisplayName(), _bodiesView.getComponent());
		return tabbedPane;
	}

	/**
	 * The properties view with extra field for the page template
	 *
	 * @return the composed properties view
	 */
	private MasterTemplatePropertiesView<PageTemplate> createPropertiesView(final ViewContext viewContext) {
		// Properties view
		final MasterTemplatePropertiesView<PageTemplate> propertiesView = new MasterTemplatePropertiesView<>(_element, viewContext,
				viewContext.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.GENERAL_PROPERTIES), true);
		// One localization agent serves the custom properties and both extension columns.
		final LocalizationAgent localizationAgent = viewContext.requireSpecialist(LocalizationAgent.TYPE);
		propertiesView.appendCustomProperties(new PageTemplateCustomProperties(localizationAgent));
		// Columns are appended in order, so the replaceable column comes before the link column.
		propertiesView.appendExtensionsColumn(new ReplaceableColumn(localizationAgent));
		propertiesView.appendExtensionsColumn(new LinkExtensionColumn(localizationAgent));

		// forward filer/clerk
		final ViewRequestFiling propertiesRequestFiling = propertiesView.getAspect(ViewRequestFiling.TYPE);
		// The properties view may not offer request filing. If it does, it receives whatever
		// _clerk holds at this point, which may still be null.
		if (propertiesRequestFiling != null) {
			propertiesRequestFiling.setClerk(this._clerk);
		}

		return propertiesView;
	}

	@Override
	public Icon getIcon() {
		return IconLibrary.viewsTabIconProperties;
	}

	/**
	 * Implementation of the CustomPropertiesMediator interface.
	 */
	private static class PageTemplateCustomProperties implements MasterTemplatePropertiesView.CustomPropertiesMediator<PageTemplate> {

		/**
		 * show/hide choice for the template in selection lists
		 */
		private JXRadioGroup<Boolean> _inSelectionList;
		private final LocalizationAgent _localizationAgent;
		/**
		 * The visibility value from the last load or save, sent as the old value when the radio
		 * selection changes.
		 */
		private boolean _shownInSelectionList;

		private PageTemplateCustomProperties(LocalizationAgent localizationAgent) {
			this._localizationAgent = localizationAgent;
		}

		@Override
		public void appendComponents(final JPanel panel, final MasterTemplatePropertiesView<PageTemplate> host) {
			final JLabel inSelectionListLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_inSelectionList"));
			// Two choices, TRUE for show and FALSE for hide; they are made non-opaque and given
			// localized texts.
			this._inSelectionList = new JXRadioGroup<>(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
			this._inSelectionList.getChildButton(Boolean.TRUE).setOpaque(false);
			this._inSelectionList.getChildButton(Boolean.TRUE).setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_show"));
			this._inSelectionList.getChildButton(Boolean.FALSE).setOpaque(false);
			this._inSelectionList.getChildButton(Boolean.FALSE).setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_hide"));
			this._inSelectionList.addActionListener(new AbstractAction() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Each real action event reports the current selection against the last loaded
					// or saved value, under the same key the group is registered with below.
					if (e != null) {
						host.notifyModification("PageTemplateProperties.inSelectionList",
								_inSelectionList.getSelectedValue(),
								_shownInSelectionList);
					}
				}
			});
			// The key here matches the one used in notifyModification, which ties the component to
			// its modification notices.
			host.registerComponent(this._inSelectionList, "PageTemplateProperties.inSelectionList");

			// add components
			panel.add(inSelectionListLabel, GridBag.forLabel().getConstraints());
			panel.add(this._inSelectionList, GridBag.forRemainingCells().getConstraints());
		}

		@Override
		public void load(final PageTemplate element) {
			// Shown is the inverse of hidden: a hidden template loads with the hide button
			// selected.
			this._shownInSelectionList = !element.isHidden();
			this._inSelectionList.setSelectedValue(_shownInSelectionList);
		}

		@Override
		public void save(final PageTemplate element) {
			this._shownInSelectionList = this._inSelectionList.getSelectedValue();
			// Saving inverts again, so selecting show stores hidden as false.
			element.setHidden(!_shownInSelectionList);
		}

		@Override
		public void setEditable(final boolean enabled) {
			this._inSelectionList.setEnabled(enabled);
		}
	}

	/**
	 * A simple state-aware for storing the properties and bodies views and selected tab of this view.
	 */
	private class SettingsStateAware implements StateAware {

		@Override
		public Object getState() {
			// Returns null until the component exists, since there are no subviews or tabs to
			// record before then.
			if (isConstructed()) {
				final PageTemplateViewState viewState = new PageTemplateViewState();
				viewState.store(_propertiesView);
				viewState.store(_bodiesView);
				// The cast holds because createComponent returns a JTabbedPane.
				viewState.selectedTab = ((JTabbedPane)getComponent()).getSelectedIndex();
				return viewState;
			}
			return null;
		}

		@Override
		public boolean restoreState(final Object state) throws IllegalArgumentException {
			// The type is checked before construction, so a foreign state object fails even when
			// the view is not built yet.
			if (!(state instanceof PageTemplateViewState)) {
				throw new IllegalArgumentException("unsupported type of state: " + state.getClass());
			}

			if (!isConstructed()) {
				// Returning false tells the caller nothing was restored because the component is
				// not built yet.
				return false;
			}

			final PageTemplateViewState viewState = (PageTemplateViewState) state;
			viewState.restore(_propertiesView);
			viewState.restore(_bodiesView);

			((JTabbedPane)getComponent()).setSelectedIndex(viewState.selectedTab);
			return true;
		}
	}

	private static class PageTemplateViewState extends MultiViewState {
		/**
		 * Minus one means no tab index has been recorded yet.
		 */
		private int selectedTab = -1;
	}
}
