/*
 * Shows one sub form at a time in a card panel, with one card per list row, each named by the
 * row's view index as a string. A new row first gets a loading indicator card; once the sub form
 * is loaded, setView replaces the card with that name by the real view and shows it. Selecting a
 * row shows its card and requests loading. A right-click on the panel selects the visible row and
 * forwards a synthesized button-3 release to the registered mouse listener. Card names must stay
 * equal to view indices, which is why swap renames cards together with the base swap.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.MouseShortcut;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ScrollToVisible;
import de.galbevo.firstspirit.common.gui.CardPanel;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.DefaultSubForm;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModelOperation;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class SimpleViewport extends AbstractViewport {
	private final CardPanel _cardPanel = new CardPanel();
	/**
	 * Only records the last flag passed to onModification.
	 */
	private boolean _isModified;
	/**
	 * Single listener, replaced by each addMouseListener call; the popup action needs it set
	 * before a right-click.
	 */
	private MouseListener _mouseListener;

	SimpleViewport(final FsListGadgetUI gadgetUI) {
		super(gadgetUI);
		// A right mouse button click on the card panel runs ViewportPopupAction.
		KeymapSupporter.support(_cardPanel)
				.registerClientAction(SimpleViewport.class.getName() + "_showViewportPopup",
						new ViewportPopupAction(this, _gadgetUI), MouseShortcut.createMouseShortcut("button3"));
	}

	@Override
	protected void addPane(final int index) {
		final JComponent comp = getLoadingIndicator();
		comp.setName(String.valueOf(index));
		// Reacts to the first hierarchy event the placeholder receives, of any kind, and then
		// removes itself.
		comp.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(final HierarchyEvent e) {
				// Acts only when the placeholder stops showing while its card is still the visible
				// one, for an index below the current row count. In that case a sub form that is
				// not loaded yet is loaded.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !e.getChanged().isShowing()) {
					if (_cardPanel.getVisibleChildIndex() == index && index < _gadgetUI.getGadget().size()) {
						final FormData formData = _gadgetUI.getGadget().get(index);
						final Long id = ((IdentifiedFormData) formData).getId();
						final SubFormModelOperation subFormModelOperation = _gadgetUI.getSpecialistsBroker()
								.requireSpecialist(OperationAgent.TYPE).getOperation(SubFormModelOperation.TYPE);
						if (subFormModelOperation != null && !subFormModelOperation.isLoaded(id)) {
							loadSubForm(id);
						} else if (_cardPanel.getVisibleChildIndex() != index) {
							_cardPanel.showCard(String.valueOf(index));
						}
					}
				}
				// Queued on the event thread so the row selection and scrolling are reapplied
				// after the current hierarchy change has been handled.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						final GadgetActionEvent.GadgetUIContext context = _gadgetUI.createGadgetUIContext();
						final UiHandleProcessor processor = _gadgetUI.getHandler().getUiHandleProcessor();
						final int selectedRow = _gadgetUI.getGadget().getTreeTable().getSelectedRow();
						context.handle(new IntervalSelection(new int[] { selectedRow, selectedRow }, true));
						context.handle(new ScrollToVisible(selectedRow));
						processor.process(context);
					}
				});
				comp.removeHierarchyListener(this);
			}
		});
		// The test name uses the sub form id, while the card name uses the view index.
		final Long subFormId = _gadgetUI.getGadget().get(index).getId();
		GuiUtil.setGuiTestName(comp, "SubFormViewWrapperIndex_" + subFormId);
		_cardPanel.add(comp);
		_cardPanel.validate();
		_cardPanel.repaint();
	}

	@Override
	public void onIdentifierModification(final Long oldSubFormIdentifier, final Long newSubFormIdentifier) {
		final int index = _gadgetUI.getGadget().subFormModel2View(newSubFormIdentifier);
		// Lookup failures are logged at debug level and ignored, leaving the old test name in
		// place.
		try {
			final Component view = _cardPanel.getCardByName(String.valueOf(index));
			if (view instanceof JComponent) {
				GuiUtil.setGuiTestName((JComponent) view, "SubFormViewWrapperIndex_" + newSubFormIdentifier);
			}
		} catch (RuntimeException e) {
			Logging.logDebug(e.getMessage(), e, SimpleViewport.class);
		}
	}

	@Override
	public void setView(final String title, final Serializable subFormIdentifier, final JComponent view) {
		// Card changes run on the event thread.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				final int index = _gadgetUI.getGadget().subFormModel2View(subFormIdentifier);
				view.setName(String.valueOf(index));
				GuiUtil.setGuiTestName(view, "SubFormViewWrapperIndex_" + subFormIdentifier);
				// Removing the card with the same name first, such as the loading indicator added
				// by addPane, keeps one card per index.
				removeCard(index);
				_cardPanel.add(view);
				_cardPanel.validate();
				_cardPanel.showCard(view);
			}
		});
	}

	@Override
	protected void removePane(final Long subFormId, final int index) {
		removeCard(index);
	}

	private void removeCard(final int index) {
		final Component cardByName = _cardPanel.getCardByName(String.valueOf(index));
		if (cardByName != null) {
			_cardPanel.remove(cardByName);
		}
	}

	@Override
	public void setSelectedIndex(final int index, final Boolean show) {
		final FormData formData = _gadgetUI.getGadget().get(index);
		final Long id = ((IdentifiedFormData) formData).getId();
		final DefaultSubForm subForm = _gadgetUI.getGadget().getSubFormModel().getSubForm(id);

		// A sub form not yet in the model gets a one-shot listener. When loading of that id
		// finishes, the listener removes itself and shows the card again.
		if (subForm == null) {
			addLoadingListener(new FsListViewport.SubFormLoadingListener() {
				@Override
				public void loadingDone(final Long subFormId) {
					if (subFormId.equals(id)) {
						removeLoadingListener(this);
						EventDispatchThreadHelper.invokeLater(new Runnable() {
							@Override
							public void run() {
								_cardPanel.showCard(String.valueOf(index));
							}
						});
					}
				}
			});
		}
		// The card is shown immediately in either case; before loading finishes, that is the
		// loading indicator card from addPane.
		_cardPanel.showCard(String.valueOf(index));
		loadSubForm(id);
	}

	private JComponent getLoadingIndicator() {
		final JComponent view = new LoadingIndicatorComponent();
		// The top inset is half the card panel's current preferred height; for example, 300 gives
		// 150 pixels, which pushes the indicator toward the vertical middle.
		view.setBorder(BorderFactory.createEmptyBorder(_cardPanel.getPreferredSize().height / 2, 0, 0, 0));
		return view;
	}

	@Override
	public JComponent getComponent() {
		return _cardPanel;
	}

	CardPanel getViewport() {
		return _cardPanel;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		_cardPanel.setEnabled(enabled);
	}

	@Override
	public int getViewCount() {
		// Counts all cards, including loading indicators.
		return _cardPanel.getComponentCount();
	}

	@Override
	public boolean swap(final int a, final int b) {
		// Card names are swapped first, and if the base swap fails, the names are swapped back.
		// The private helper returns false when either card is missing, and nothing is swapped then.
		if (swap(String.valueOf(a), String.valueOf(b))) {
			if (super.swap(a, b)) {
				return true;
			} else {
				swap(String.valueOf(b), String.valueOf(a));
			}
		}
		return false;
	}

	/**
	 * Only renames the two cards; for example, swap("2", "5") names card 2 "5" and card 5 "2",
	 * while their positions in the panel stay as they are.
	 */
	private boolean swap(final String a, final String b) {
		final Component cardA = _cardPanel.getCardByName(a);
		final Component cardB = _cardPanel.getCardByName(b);
		if (cardA == null || cardB == null) {
			return false;
		}
		cardA.setName(b);
		cardB.setName(a);
		return true;
	}

	@Override
	public void setSelectedIndex(final int index) {
		setSelectedIndex(index, true);
	}

	@Override
	public void setVisible(final boolean visible) {
		_cardPanel.setVisible(visible);
	}

	@Override
	public void onModification(final boolean isModified) {
		_isModified = isModified;
	}

	@Override
	public boolean isModified() {
		return _isModified;
	}

	@Override
	public void addMouseListener(final MouseListener listener) {
		_mouseListener = listener;
	}

	@Override
	public FsListViewport.DetachedFormView detachViewAt(final int index) {
		return new FsListViewport.DetachedFormView() {
			// Filled by getComponent. Attach re-adds whatever getComponent last returned, so
			// getComponent must be called first.
			private Component _detachedPane;

			@Override
			public Component getComponent() {
				_detachedPane = _cardPanel.getCardByName(String.valueOf(index));
				return _detachedPane;
			}

			@Override
			public String getTitle() {
				return "";
			}

			@Override
			public void attach() {
				// Re-adds the card under its existing name, then selects that index, which shows
				// the card and requests loading.
				_cardPanel.add(_detachedPane);
				setSelectedIndex(index, true);
			}
		};
	}

	@Override
	public void updateView(final Long subFormId) {
		// nothing to do here.
	}

	@Override
	public JComponent getView(final Serializable subFormIdentifier) {
		final int index = _gadgetUI.getGadget().subFormModel2View(subFormIdentifier);
		// Returns null when no card carries that index's name.
		return (JComponent)_cardPanel.getCardByName(String.valueOf(index));
	}

	public MouseListener getMouseListener() {
		return _mouseListener;
	}

	private static class ViewportPopupAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final transient FsListGadgetUI _gadgetUI;
		private final transient SimpleViewport _viewport;
		/**
		 * Card panel into which the pointer location is converted and from which the synthesized
		 * mouse event comes.
		 */
		private final CardPanel _source;

		private ViewportPopupAction(final SimpleViewport viewport, final FsListGadgetUI gadgetUI) {
			super("ShowViewportPopup");
			_viewport = viewport;
			_gadgetUI = gadgetUI;
			_source = _viewport.getViewport();
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			Point location = MouseInfo.getPointerInfo().getLocation();
			// Uses the pointer's current position, converted from screen to panel coordinates, as
			// the event location.
			SwingUtilities.convertPointFromScreen(location, _source);
			final int index = _source.getVisibleChildIndex();
			final GadgetActionEvent.GadgetUIContext uiContext = _gadgetUI.createGadgetUIContext();
			// Selects the row of the visible card before the mouse listener receives the event.
			uiContext.handle(new IntervalSelection(new int[] { index, index }));
			_gadgetUI.getHandler().getUiHandleProcessor().process(uiContext);
			// Forwarded as a button-3 release with click count 1 and the popup-trigger flag set;
			// this requires addMouseListener to have been called.
			_viewport.getMouseListener().mouseReleased(new MouseEvent(_source, e.getID(), e.getWhen(), e.getModifiers(), location.x, location.y, 1, true, MouseEvent.BUTTON3));
		}

		@Override
		public String toString() {
			return "ViewportPopupAction{" +
					"_gadgetUI=" + _gadgetUI +
					", _viewport=" + _viewport +
					", _source=" + _source +
					'}';
		}
	}
}
