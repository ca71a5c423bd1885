/*
 * Wraps a value-holding form gadget's Swing editor in its own layout. Multi-line gadgets get a
 * labelled frame with buttons for the default value, separate editing, show and hide, and adopting
 * a compared value; single-line gadgets get a plain panel. Both also get a message label and any
 * toolbars the gadget assembles. getComponent builds all of this lazily on its first call and
 * calls getEditorComponent, which queues toolbar assembly on the event dispatch thread and
 * registers the gadget's transfer validators, handlers and suppliers. The editable flag is shared
 * state: setEditable drives the default-value and adopt buttons, closes the separate edit dialog
 * when editing ends, and can start transfer handling late. Supplier registration also derives
 * search segments from raw string values, so a field value can become a query condition.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSearchRelevancy;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonInformationProvider;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.client.toolbar.ActionsToolbar;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButtonSmall;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Disableable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Editable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Hideable;
import de.galbevo.firstspirit.ui.gadgets.aspects.LabelHidable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Resizable;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
import de.galbevo.firstspirit.ui.gadgets.aspects.TransferInstalling;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueHolder;
import de.galbevo.firstspirit.ui.gadgets.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Action;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost.ErasureSupportingSupplier;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost.Supplier;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ScrollPaneConstants;

/**
 * The type parameter must be both an aspect source and a value controller. Aspects are looked up
 * on it when a feature is built or refreshed, and a missing aspect simply leaves the related
 * button, toolbar or transfer support out.
 */
public class ValueHoldingSwingGadgetWrapper<A extends Aspectable & ValueController>
{
	/**
	 * Pixel gap used for the BorderLayout spacing, the editor panel's empty borders and the
	 * message label's border.
	 */
	private final static int MARGIN = 5;

	private final SwingComponentProvider _componentProvider;
	private final GomFormElement _form;
	private final Store.Type _storeType;
	private final Language _persistencyLanguage;
	private final boolean _defaultMode;
	private final boolean _modifiable;
	private final LocalizationAgent _localizationAgent;
	private final boolean _metaMode;
	private final boolean _separateWindowMode;
	private final A _aspectable;
	private final ComparisonInformationProvider _comparisonInformation;

	private final GadgetIdentifier _identifier;
	/**
	 * Outermost component, built once by getComponent and cached; null until then.
	 */
	private JComponent _component;
	/**
	 * Null until getEditorComponent first runs; hasGadgetComponent reports exactly this.
	 */
	private JPanel _editorComponent;
	/**
	 * Built in the constructor, where it fixes its single-line look once by calling isSingleLined.
	 * That call reads _viewMode, _comparisonInformation and _aspectable, so all three must be
	 * assigned before the button is created.
	 */
	private final DefaultValueButton _defaultValueButton;
	/**
	 * Stays false until setEditable runs, and it is always false when the wrapper was built as not
	 * modifiable, because setEditable stores the AND of both flags.
	 */
	private boolean _editable;
	/**
	 * Filled by initToolbars with one stacked container per used position. SeparateEditAction
	 * temporarily swaps these containers for placeholders of the same size.
	 */
	private final EnumMap<ToolbarHost.Position, JPanel> _toolbarContainers;
	private final ValidatorHostImpl _validatorHost;
	private final HandlerHostImpl _handlerHost;
	private final SupplierHostImpl _supplierHost;
	/**
	 * Created only for framed gadgets in a comparison view that are not disabled; it stays null
	 * otherwise, so every use checks for null.
	 */
	private StoreHoverButtonSmall _assimilateValueButton;
	/**
	 * Dialog for separate editing. It is created on first use, reused across openings, and dropped
	 * by setEditable when editing ends while it is visible.
	 */
	private SelfDisposingDialog _separateEditFrame;
	private MessageComponent _messageComponent;
	/**
	 * Kept here so a message label created after setMessages still shows the messages.
	 */
	private Map<String, ValueState> _messages;
	/**
	 * Set only when the wrapper is neither in separate window mode nor single-lined. updateLabel
	 * and updateFrameWrapperColors dereference it without a check, so they are reached only on
	 * framed paths.
	 */
	private ComponentWrappingFrame _frame;
	private final String _formUid;
	private final SwingFormViewMode _viewMode;
	private final IDProvider _element;
	private final boolean _inDialog;
	private final SpecialistsBroker _broker;
	/**
	 * Guards initTransferHandling so validators and handlers are registered at most once, even
	 * though it can be reached both from getEditorComponent and from setEditable.
	 */
	private boolean _isTransferHandlingInitialized;

	/**
	 * Public entry point; it always builds a normal inline wrapper with separate window mode off.
	 * Only SeparateEditAction calls the constructor with that mode on.
	 */
	public static <A extends Aspectable & ValueController> ValueHoldingSwingGadgetWrapper<A> create(A aspectable,
	                                                                                        GadgetIdentifier identifier,
	                                                                                        SwingComponentProvider componentProvider,
	                                                                                        String formUid,
	                                                                                        GomFormElement form,
	                                                                                        Store.Type storeType,
	                                                                                        Language persistencyLanguage,
	                                                                                        ComparisonInformationProvider comparisonInformation,
	                                                                                        boolean defaultMode,
	                                                                                        boolean metaMode,
	                                                                                        boolean modifiable,
	                                                                                        SwingFormViewMode viewMode,
	                                                                                        IDProvider element,
	                                                                                        boolean inDialog,
																							SpecialistsBroker broker) {
		return new ValueHoldingSwingGadgetWrapper<A>(aspectable, identifier, componentProvider, formUid, form,
				storeType, persistencyLanguage, comparisonInformation, defaultMode, metaMode, modifiable, false, viewMode, element, inDialog, broker);
	}

	/**
	 * Only stores its arguments and creates the shared helpers; no Swing layout is built until
	 * getComponent or getEditorComponent is called.
	 */
	private ValueHoldingSwingGadgetWrapper(A aspectable, GadgetIdentifier identifier, SwingComponentProvider componentProvider, String formUid, GomFormElement form,
	                                       Store.Type storeType, Language persistencyLanguage, ComparisonInformationProvider comparisonInformation,
	                                       boolean defaultMode, boolean metaMode, boolean modifiable, boolean separateWindowMode, SwingFormViewMode viewMode,
	                                       IDProvider element, boolean inDialog, SpecialistsBroker broker) {
		_aspectable = aspectable;
		_comparisonInformation = comparisonInformation;
		_identifier = identifier;
		_componentProvider = componentProvider;
		_formUid = formUid;
		_form = form;
		_storeType = storeType;
		_persistencyLanguage = persistencyLanguage;
		_defaultMode = defaultMode;
		_metaMode = metaMode;
		_separateWindowMode = separateWindowMode;
		_viewMode = viewMode;
		_element = element;
		_inDialog = inDialog;
		_broker = broker;
		_localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		_toolbarContainers = new EnumMap<ToolbarHost.Position, JPanel>(ToolbarHost.Position.class);
		_modifiable = modifiable;

		// create shared components
		_defaultValueButton = new DefaultValueButton();
		_validatorHost = new ValidatorHostImpl();

		// The transfer host reads _frame when it is asked, not when it is created, so it sees the
		// frame that getComponent assigns later. It returns null for single-lined or
		// separate-window wrappers, which never get a frame.
		SwingTransferHost transferHost = new SwingTransferHost() {

			@Override
			public boolean isLocked() {
				return _editable;
			}

			@Override
			public JComponent getComponent() {
				return _frame == null
						? null
						: _frame.getComponent();
			}
		};
		// The handler host is given the same validator host that initTransferHandling fills, so
		// validators registered there apply to the handlers installed right after.
		_handlerHost = new HandlerHostImpl(null, _broker, transferHost, _validatorHost);
		_supplierHost = new SupplierHostImpl();
	}

	A getWrappedAspectable() {
		return _aspectable;
	}

	/**
	 * Decides between the plain single-line layout and the framed layout. The checks run in order:
	 * toolbar view mode wins over everything, a comparison view forces the framed layout, and
	 * otherwise the gadget is single-lined if it is an aggregate, asks for a single line, or has
	 * no label. For example, a gadget without a Labelable aspect has a null label and is therefore
	 * laid out without a frame.
	 */
	private boolean isSingleLined() {
		if (_viewMode == SwingFormViewMode.TOOLBAR) {
			// gadgets in a toolbar are always single lined
			return true;
		}

		if (_comparisonInformation != null) {
			// comparison view is never single lined
			return false;
		}

		final SingleLineable singleLineable = _aspectable.getAspect(SingleLineable.TYPE);
		final String label = getLabel();
		return _aspectable.getAspect(SwingGadgetAggregate.TYPE) != null
				|| (singleLineable != null && singleLineable.isSingleLine())
				|| label == null;
	}

	public String getLabel() {
		final Labelable labelable = _aspectable.getAspect(Labelable.TYPE);
		if (labelable != null) {
			return labelable.getLabel();
		} else {
			return null;
		}
	}

	public Store.Type getStoreType() {
		return _storeType;
	}

	/**
	 * On a missing resource it falls back to the text after the last underscore, so
	 * "fs-resource.fs.ui_SeperateEditWindow" yields "SeperateEditWindow". A key with no
	 * underscore, or one ending in an underscore, is returned unchanged.
	 */
	private String getResource(String key) {
		try {
			return _localizationAgent.getMessage(key);
		} catch (MissingResourceException e) {
			int lastDot = key.lastIndexOf('_');
			if (lastDot < 0 || lastDot + 1 == key.length()) {
				return key;
			} else {
				return key.substring(lastDot + 1);
			}
		}
	}

	boolean hasGadgetComponent() {
		return _editorComponent != null;
	}

	/**
	 * Used for single-lined gadgets, whose value-holder suppliers are not installed on a frame;
	 * see the supplier host's overload of the same name.
	 */
	void installSuppliers(TransferInstalling.DragInstaller dragInstaller) {
		_supplierHost.installSuppliers(dragInstaller);
	}

	/**
	 * Builds the inner panel on first call. Toolbars are queued on the event dispatch thread, so
	 * initToolbars runs after this method returns and adds its containers to the already built
	 * panel. Transfer setup runs at once, while the panel is being created, so the supplier
	 * installation it triggers sees whatever _frame is at that moment.
	 */
	private JComponent getEditorComponent() {
		if (_editorComponent == null) {
			_editorComponent = FsPanel.create(new BorderLayout(MARGIN, MARGIN));
			_editorComponent.setFocusable(false);

			if (isSingleLined()) {
				final LabelHidable labelHidable = _aspectable.getAspect(LabelHidable.TYPE);
				// The left margin is added only when the label is shown, so a gadget with a hidden
				// label sits flush with the left edge.
				if (labelHidable == null || !labelHidable.isLabelHiding()) {
					_editorComponent.setBorder(BorderFactory.createEmptyBorder(0, MARGIN, 0, 0));
				}

				final JPanel gadgetWrapper = FsPanel.create(new GridBagLayout());

				final WidthFixable widthFixable = _aspectable.getAspect(WidthFixable.TYPE);
				// With a fixed width, NONE together with the WEST anchor keeps the gadget at its
				// preferred width, aligned left. Otherwise HORIZONTAL stretches it across the row;
				// toolbar view mode always stretches.
				final int fill = _viewMode != SwingFormViewMode.TOOLBAR && widthFixable != null && widthFixable.isWidthFixed() ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
				gadgetWrapper.add(_componentProvider.getComponent(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, fill, new Insets(0, 0, 0, 0), 0, 0));
				final Dimension preferredSize = gadgetWrapper.getPreferredSize();
				// Keeps the gadget's preferred width but raises the height to at least the default
				// button's height. For example, an 18 px gadget beside a 22 px button becomes 22
				// px, so the row does not clip the button.
				gadgetWrapper.setPreferredSize(new Dimension(preferredSize.width, Math.max(preferredSize.height, _defaultValueButton.getComponent().getPreferredSize().height)));

				_editorComponent.add(gadgetWrapper, BorderLayout.CENTER);
			} else {
				// Framed gadgets get a margin on all four sides; the gadget fills the centre and
				// toolbars later take NORTH or EAST.
				_editorComponent.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
				_editorComponent.add(_componentProvider.getComponent(), BorderLayout.CENTER);
			}

			// initialize toolbars
			EventDispatchThreadHelper.invokeLater(this::initToolbars);

			// initialize transfer
			initTransfer();
		}

		return _editorComponent;
	}

	ComponentWrappingFrame getFrame() {
		return _frame;
	}

	public JComponent getComponent() {
		if (_component == null) {
			final JPanel editorPanel = FsPanel.create(new BorderLayout(0, 0));
			editorPanel.setFocusable(false);

			// The frame must exist before getEditorComponent is called, because the supplier
			// installation inside it installs value drag support on the frame only when _frame is
			// already set.
			if (!_separateWindowMode && !isSingleLined()) {
				_frame = ComponentWrappingFrame.create(
						getLabel(),
						editorPanel,
						_storeType,
						_localizationAgent,
						_aspectable.getAspect(StatusbarSettingUp.TYPE));
			}

			final JComponent editorComponent = getEditorComponent();
			final MessageComponent messageComponent = getMessageComponent();

			// Editor and message label are attached to the panel on the event dispatch thread,
			// after this method has returned.
			EventDispatchThreadHelper.invokeLater(() -> {
				editorPanel.add(editorComponent, BorderLayout.CENTER);
				editorPanel.add(messageComponent, BorderLayout.SOUTH);
			});

			final JComponent component;
			// Three layouts follow. A single-lined gadget keeps the plain panel, and its default
			// button lives in the toolbar placed by initToolbars. A framed gadget gets the frame
			// with extra buttons. Separate window mode uses the plain panel with no frame.
			if (isSingleLined()) {
				component = editorPanel;
				final Markable markable = _aspectable.getAspect(Markable.TYPE);
				if (markable != null) {
					markable.registerMarkChangeListener((mark, on) -> {
						if (mark == Mark.DEFAULT_VALUE) {
							_defaultValueButton.updateState();
						}
					});
					_defaultValueButton.updateState();
				}
			} else if (!_separateWindowMode) {
				final Markable markable = _aspectable.getAspect(Markable.TYPE);
				if (markable != null) {
					markable.registerMarkChangeListener((mark, on) -> {
						final boolean markDefault = mark == Mark.DEFAULT_VALUE;
						// Only these marks change the label, the frame colour or the default
						// button. The listener may be called outside the event dispatch thread, so
						// the updates are queued there.
						if (markDefault || mark == Mark.INVALID_VALUE || mark == Mark.INVALID_VALUE_WARNING || mark == Mark.CHANGED || mark == Mark.DELETED || mark == Mark.INSERTED) {
							EventDispatchThreadHelper.invokeLater(() -> {
								updateLabel();
								updateFrameWrapperColors(_frame, markable);
								if (markDefault) {
									_defaultValueButton.updateState();
								}
							});
						}
					});
					updateFrameWrapperColors(_frame, markable);
				}
				// The frame is non-null in this branch because it was created above under the same
				// two conditions, provided isSingleLined still gives the same answer.
				JPanel frameToolbar = _frame.getToolbar();
				// The default-value button is shown when editing defaults, or when the value
				// controller reports that a default exists.
				if (_defaultMode || ((ValueController) _aspectable).hasDefault()) {
					frameToolbar.add(_defaultValueButton.getComponent());
				}
				// The frame is resizable only when the gadget has the Resizable aspect and lacks
				// SingleLineable.
				_frame.setResizable(_aspectable.getAspect(Resizable.TYPE) != null
						&& _aspectable.getAspect(SingleLineable.TYPE) == null);

				if (_aspectable.getAspect(SeparateEditable.TYPE) != null) {
					StoreHoverButtonSmall separateEditable = new StoreHoverButtonSmall(new SeparateEditAction(),
							_storeType,IconLibrary.open_in_new_windowSmall);
					separateEditable.setToolTipText(getResource("fs-resource.fs.ui_SeperateEditWindow"));
					separateEditable.setActionCommand(getResource("fs-resource.fs.ui_SeperateEditWindow"));
					frameToolbar.add(separateEditable);
				}

				final Hideable hideable = _aspectable.getAspect(Hideable.TYPE);
				if (hideable != null) {
					// Creating the action applies the initial visibility to the editor panel at
					// once, and builds that panel if needed.
					final boolean initiallyShown = hideable.shallInitiallyBeShown();
					final ShowComponentAction showComponentAction = new ShowComponentAction(initiallyShown);
					final StoreHoverButtonSmall toggle = new StoreHoverButtonSmall(showComponentAction, _storeType, null);
					toggle.setActionCommand("Toggle");

					frameToolbar.add(toggle);
				}

				final Disableable disableable = _aspectable.getAspect(Disableable.TYPE);
				// The adopt button appears only in a comparison view of a gadget that is not
				// disabled. Its visibility further requires editing to be on and the form to use
				// languages; setEditable recomputes both conditions.
				if (_comparisonInformation != null && (disableable == null || !disableable.isDisabled())) {
					final AbstractAction assimilateValueAction = new AbstractAction() {
						private static final long serialVersionUID = 1L;
						@Override
						public void actionPerformed(ActionEvent e) {
							_comparisonInformation.getHost().assimilateValue(_identifier);
						}
					};
					_assimilateValueButton = new StoreHoverButtonSmall(assimilateValueAction, Store.Type.SITESTORE, IconLibrary.assimilateValueSmall);
					_assimilateValueButton.setToolTipText(getResource("fs-resource.client.gui.tree.store.DataProviderComparisonView_adoptContent"));
					_assimilateValueButton.setActionCommand(getResource("fs-resource.client.gui.tree.store.DataProviderComparisonView_adoptContent"));
					_assimilateValueButton.setVisible(_editable && _form.usesLanguages());

					frameToolbar.add(_assimilateValueButton);
				}

				component = _frame.getComponent();
			} else {
				component = editorPanel;
			}

			// The component's name is also its GUI test name. The client properties hold weak
			// references, so the Swing tree does not keep the gadget or this wrapper reachable
			// through them.
			_component = HorizontalResizeIgnoringComponent.wrap(component);
			final String simpleName = ValueHoldingSwingGadgetWrapper.class.getSimpleName();
			final String identifier = simpleName + '$' + _form.getName();
			_component.setName(identifier);
			GuiUtil.setGuiTestName(_component, identifier);
			_component.putClientProperty(Aspectable.class.getSimpleName(), new WeakReference<Aspectable>(_aspectable));
			_component.putClientProperty(simpleName, new WeakReference<ValueHoldingSwingGadgetWrapper<A>>(this));
		}

		return _component;
	}

	/**
	 * Built lazily; it immediately takes any messages stored earlier through setMessages.
	 */
	private MessageComponent getMessageComponent() {
		if (_messageComponent == null) {
			final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
			_messageComponent = new MessageComponent(localizationAgent, isSingleLined());
			_messageComponent.setMessages(_messages);
		}

		return _messageComponent;
	}

	private void updateFrameWrapperColors(ComponentWrappingFrame frame, Markable markable) {
		frame.setMark(getMostImportantMark(markable));
	}

	/**
	 * Returns the first mark the gadget carries, in this priority order. For example, a gadget
	 * marked both CHANGED and INVALID_VALUE shows CHANGED. With no listed mark it returns null,
	 * which is passed on to the frame as is.
	 */
	private static Mark getMostImportantMark(Markable markable) {
		final LinkedList<Mark> orderedMarks = new LinkedList<Mark>();
		orderedMarks.add(Mark.INSERTED);
		orderedMarks.add(Mark.DELETED);
		orderedMarks.add(Mark.CHANGED);
		orderedMarks.add(Mark.CONSTRUCTION_ERROR);
		orderedMarks.add(Mark.CONSTRUCTION_WARNING);
		orderedMarks.add(Mark.CONSTRUCTION_INFORMATION);
		orderedMarks.add(Mark.INVALID_VALUE);
		orderedMarks.add(Mark.INVALID_VALUE_WARNING);
		orderedMarks.add(Mark.DEFAULT_VALUE);

		for (final Mark mark : orderedMarks) {
			if (markable.hasMark(mark)) {
				return mark;
			}
		}

		return null;
	}

	/**
	 * Runs on the event dispatch thread after getEditorComponent. Automatic toolbars go to the
	 * RIGHT for gadgets with SingleLineable and to the TOP otherwise. The gadget assembles its
	 * toolbars into a fresh host, and the host's map is read back live.
	 */
	private void initToolbars() {
		final ToolbarAssembling toolbarAssembling = _aspectable.getAspect(ToolbarAssembling.TYPE);
		final ToolbarHost.Position autoPosition = _aspectable.getAspect(SingleLineable.TYPE) != null ? ToolbarHost.Position.RIGHT : ToolbarHost.Position.TOP;
		final ToolbarHostImpl host = new ToolbarHostImpl(autoPosition, _storeType, _componentProvider, _broker);
		if (toolbarAssembling != null) {
			toolbarAssembling.assemble(host);
		}

		final ListMultimap<ToolbarHost.Position, ToolbarImpl> hostedToolbars = host.getToolbars();

		// For single-lined gadgets the default button goes into the first automatic toolbar, after
		// a 5 px gap, or into a new one. host.create adds the new toolbar to the same live map, so
		// the loop below lays it out too.
		if (isSingleLined()) {
			List<ToolbarImpl> toolbars = hostedToolbars.get(autoPosition);
			Toolbar toolbar = toolbars.isEmpty()
					? null
					: toolbars.get(0);
			if (toolbar == null) {
				toolbar = host.create(autoPosition);
			} else {
				toolbar.getComponent().add(Box.createHorizontalStrut(5));
			}

			if (((ValueController) _aspectable).hasDefault()) {
				toolbar.getComponent().add(_defaultValueButton.getComponent());
			}
		}

		// create replaces AUTO by the automatic position, so the map never gets an AUTO key
		// through it; both NONE and AUTO entries are skipped here, as are empty lists.
		for (final ToolbarHost.Position position : hostedToolbars.keySet()) {
			List<ToolbarImpl> toolbars = hostedToolbars.get(position);
			if (position == ToolbarHost.Position.NONE
					|| position == ToolbarHost.Position.AUTO
					|| toolbars.isEmpty()) {
				continue;
			}

			final JPanel toolbarContainer = FsPanel.create();
			toolbarContainer.setFocusable(false);
			toolbarContainer.setLayout(new BoxLayout(toolbarContainer, BoxLayout.Y_AXIS));
			for (ToolbarImpl toolbar : toolbars) {
				toolbarContainer.add(toolbar.getComponent());
			}

			_toolbarContainers.put(position, toolbarContainer);
			// _editorComponent is already set when this runs, because getEditorComponent assigns
			// it before queuing this method.
			_editorComponent.add(toolbarContainer, getLayoutConstraint(position));
		}
	}

	/**
	 * Stores the map even before the label exists, so getMessageComponent can apply it later.
	 */
	public void setMessages(Map<String, ValueState> messages) {
		_messages = messages;
		if (_messageComponent != null) {
			_messageComponent.setMessages(messages);
		}
	}

	public Map<String, ValueState> getMessages() {
		return _messages;
	}

	/**
	 * Maps TOP to NORTH and RIGHT to EAST; every other position gets a null constraint.
	 */
	private static String getLayoutConstraint(ToolbarHost.Position position) {
		switch (position) {
			case TOP:
				return BorderLayout.NORTH;

			case RIGHT:
				return BorderLayout.EAST;

			case NONE:
			case AUTO:
			default:
				return null;
		}
	}

	/**
	 * Handlers may be skipped here and registered later by setEditable. Suppliers, by contrast,
	 * are registered and installed once, at panel creation, whatever the editable state.
	 */
	private void initTransfer() {
		initTransferHandling();

		// add transfer suppliers
		final TransferSupplying transferSupplying = _aspectable.getAspect(TransferSupplying.TYPE);
		if (transferSupplying != null) {
			transferSupplying.registerSuppliers(_supplierHost);
			_supplierHost.installSuppliers();
		}
	}

	private void initTransferHandling() {
		if (shouldInitTransferHandling()) {
			_isTransferHandlingInitialized = true;

			// add transfer validators
			final TransferValidating transferValidating = _aspectable.getAspect(TransferValidating.TYPE);
			if (transferValidating != null) {
				transferValidating.registerValidator(_validatorHost);
			}

			final TransferHandling transferHandling = _aspectable.getAspect(TransferHandling.TYPE);
			if (transferHandling != null) {
				transferHandling.registerHandlers(_handlerHost);

				// install transfer handlers
				_handlerHost.installHandlers();
			}
		}
	}

	public void handleTransfer(CommodityContainer commodityContainer) throws TransferException {
		_handlerHost.handleTransfer(commodityContainer);
	}

	/**
	 * Handling starts only once, and only for modifiable gadgets; inside a dialog the gadget must
	 * also be editable. In a comparison view it also needs to be the original side in translate
	 * mode. For example, a modifiable gadget in a dialog that is not yet editable is skipped at
	 * build time and retried when setEditable turns editing on.
	 */
	private boolean shouldInitTransferHandling() {
		return !_isTransferHandlingInitialized
				&& (!_inDialog && _modifiable
				|| _inDialog && _modifiable && _editable)
				&& (_comparisonInformation == null || _comparisonInformation.getAspect() == Aspect.ORIGINAL && _comparisonInformation.getHost().getMode() == ComparisonMode.TRANSLATE);
	}

	public boolean isEditable() {
		return _editable;
	}

	/**
	 * The stored flag is the AND of modifiable and the request, so setEditable(true) on a
	 * non-modifiable wrapper leaves it false. A missing Editable aspect fails at once with a
	 * NullPointerException, before any UI work is queued. The queued work reads _editable when it
	 * runs, so it applies the latest value.
	 */
	public void setEditable(boolean editable) {
		final boolean wasEditable = _editable;
		_editable = _modifiable && editable;

		final Editable editor = Objects.requireNonNull(_aspectable.getAspect(Editable.TYPE), "Gadget must provide an editable aspect!");
		EventDispatchThreadHelper.invokeLater(() -> {
			_defaultValueButton.updateState();

			if (_assimilateValueButton != null) {
				_assimilateValueButton.setEnabled(_editable);
				_assimilateValueButton.setVisible(_editable && _form.usesLanguages());
			}

			// for separate edit dialog
			if (wasEditable && !_editable) {
				// The dialog is closed and dropped only if it is showing; a hidden dialog is kept
				// for reuse.
				if (_separateEditFrame != null && _separateEditFrame.isVisible()) {
					_separateEditFrame.setVisible(false);
					_separateEditFrame.dispose();
					_separateEditFrame = null;
				}
			}

			editor.setEditable(_editable);

			// Only a transition to editable retries transfer handling, because inside a dialog it
			// may have been skipped while not editable.
			if (_editable && !wasEditable) {
				initTransferHandling();
			}
		});
	}

	/**
	 * Only framed gadgets react; the tooltip is the form description for the given language's
	 * abbreviation.
	 */
	public void onDisplaySettingsChanged(Language displayLanguage) {
		EventDispatchThreadHelper.invokeLater(() -> {
			if (_frame != null) {
				updateLabel();
				String description = _form.description(displayLanguage.getAbbreviation());
				_frame.setToolTipText(description);
			}
		});
	}

	/**
	 * Assumes a frame exists. The label is uppercased with Locale.ROOT, so the text does not
	 * depend on the default locale; a missing label becomes an empty string.
	 */
	private void updateLabel() {
		final String label = getLabel();
		String text = label != null ? label : "";

		text = text.toUpperCase(Locale.ROOT);

		_frame.setLabel(text);

		final Markable markable = _aspectable.getAspect(Markable.TYPE);
		_frame.setDefaultValue(markable != null && markable.hasMark(Mark.DEFAULT_VALUE));
	}

	void updateStates() {
		_defaultValueButton.updateState();
	}

	/**
	 * The button is created lazily and held in an AtomicReference, so updateState does nothing
	 * before it exists. Icons and button size follow the single-line flag fixed when this object
	 * was constructed.
	 */
	private final class DefaultValueButton {
		private static final String DELETE_DEFAULT = "fs-resource.fs.client.access.editor_DeleteDefault";
		private static final String ADOPT_DEFAULT = "fs-resource.fs.client.access.editor_AdoptDefault";
		private static final String RESTORE_DEFAULT = "fs-resource.fs.client.access.editor_RestoreDefault";
		private static final String COPY_FROM_DEFAULT = "fs-resource.fs.client.access.editor_CopyFromDefault";

		private final AtomicReference<StoreHoverButton> _button = new AtomicReference<StoreHoverButton>();
		private final boolean _singleLined;

		private DefaultValueButton() {
			_singleLined = isSingleLined();
		}

		Icon getDeleteIcon() {
			return _singleLined ? IconLibrary.clearField : IconLibrary.clearFieldSmall;
		}

		Icon getDefaultIcon() {
			return _singleLined ? IconLibrary.defaultValue : IconLibrary.defaultValueSmall;
		}

		/**
		 * When editing defaults, the button deletes the stored default and is enabled only while
		 * editable with a value set. Otherwise a set value offers "copy from" or "restore"
		 * depending on the preset and is styled for the template store; an unset value offers
		 * "adopt" in the wrapper's own store style. In both cases it is enabled only while
		 * editable.
		 */
		void updateState() {
			final StoreHoverButton button = _button.get();
			if (button != null) {
				if (_defaultMode) {
					button.setToolTipText(getResource(DELETE_DEFAULT));
					button.setStoreType(Store.Type.TEMPLATESTORE);
					button.setIcon(getDeleteIcon());
					button.setEnabled(isEditable() && ((ValueController) _aspectable).isSet());
				} else {
					if (((ValueController) _aspectable).isSet()) {
						button.setToolTipText(getResource(_form.preset().isCopy() ? COPY_FROM_DEFAULT : RESTORE_DEFAULT));
						button.setStoreType(Store.Type.TEMPLATESTORE);
					} else {
						button.setToolTipText(getResource(ADOPT_DEFAULT));
						button.setStoreType(_storeType);
					}
					button.setIcon(getDefaultIcon());
					button.setEnabled(isEditable());
				}
			}
		}

		JComponent getComponent() {
			// When two callers race, only the compareAndSet winner's button is kept and
			// initialised; the loser's freshly built button is discarded, and both return the
			// stored one.
			if (_button.get() == null && _button.compareAndSet(null, createComponent())) {
				updateState();
			}

			return _button.get();
		}

		private StoreHoverButton createComponent() {
			// The click is passed straight to the value controller's switchDefault; the marks it
			// changes then refresh the button through the mark listeners.
			final AbstractAction switchAction = new AbstractAction() {
				private static final long serialVersionUID = 1L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((ValueController) _aspectable).switchDefault();
				}
			};

			if (_singleLined) {
				return new StoreHoverButton(switchAction, _storeType, getDefaultIcon());
			} else {
				return new StoreHoverButtonSmall(switchAction, _storeType, getDefaultIcon());
			}
		}
	}

	/**
	 * Toggles the inner editor panel's visibility and swaps the icon between collapse and expand
	 * to match.
	 */
	private class ShowComponentAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ShowComponentAction(boolean shown) {
			update(shown);
		}

		private void update(boolean shown) {
			putValue(SMALL_ICON, shown
					? IconLibrary.collapseAll
					: IconLibrary.expandAll);
			final JComponent editorComponent = getEditorComponent();
			editorComponent.setVisible(shown);
			editorComponent.revalidate();
			editorComponent.repaint();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Flips the panel's current visibility rather than keeping a flag of its own.
			update(!getEditorComponent().isVisible());
		}
	}

	/**
	 * Collects toolbars per position in the order they are created. A request for AUTO is resolved
	 * to the wrapper's automatic position when the toolbar is created.
	 */
	static class ToolbarHostImpl implements ToolbarHost {
		private final Position _autoPosition;
		private final Store.Type _storeType;
		private final ArrayListMultimap<Position, ToolbarImpl> _toolbars;
		private final SwingComponentProvider _componentProvider;
		private final SpecialistsBroker _broker;

		ToolbarHostImpl(Position autoPosition, Store.Type storeType, SwingComponentProvider componentProvider, SpecialistsBroker broker) {
			_autoPosition = autoPosition;
			_storeType = storeType;
			_componentProvider = componentProvider;
			_toolbars = ArrayListMultimap.create();
			_broker = broker;
		}

		ListMultimap<ToolbarHost.Position, ToolbarImpl> getToolbars() {
			return _toolbars;
		}

		@Override
		public Toolbar create(Position position) {
			return create(position, _storeType);
		}

		@Override
		public Toolbar create(Position position, Store.Type storeType) {
			if (position == Position.AUTO) {
				position = _autoPosition;
			}

			final ToolbarImpl toolbar = new ToolbarImpl(storeType, _componentProvider, _broker);
			_toolbars.put(position, toolbar);
			return toolbar;
		}

		@Override
		public Toolbar create(Position position, StyleType styleType) {
			if (position == Position.AUTO) {
				position = _autoPosition;
			}

			final ToolbarImpl toolbar = new ToolbarImpl(styleType, _componentProvider, _broker);
			_toolbars.put(position, toolbar);
			return toolbar;
		}

		/**
		 * Returns the action's component from the first toolbar, in map order, that has one; null
		 * if none does.
		 */
		public JComponent getComponent(Action action) {
			for (ToolbarImpl toolbar : _toolbars.values()) {
				final JComponent component = toolbar.getComponent(action);
				if (component != null) {
					return component;
				}
			}

			return null;
		}
	}

	/**
	 * Keeps a two-level map from drag source to transfer type to supplier. Plain suppliers are
	 * wrapped so that every stored entry supports erase.
	 */
	class SupplierHostImpl implements SupplierHost {
		private final Map<Object, Map<TransferType<?>, ErasureSupportingSupplier<?>>> _suppliers;

		SupplierHostImpl() {
			_suppliers = new OrderDecoratingMap<Object, Map<TransferType<?>, ErasureSupportingSupplier<?>>>();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public <T> void register(Object source, TransferType<T> type, Supplier<T> supplier) {
			Map<TransferType<?>, ErasureSupportingSupplier<?>> suppliers = _suppliers.get(source);
			if (suppliers == null) {
				suppliers = new OrderDecoratingMap<TransferType<?>, ErasureSupportingSupplier<?>>();
				_suppliers.put(source, suppliers);
			}

			final ErasureSupportingSupplier<T> erasureSupportingSupplier;
			if (supplier instanceof ErasureSupportingSupplier) {
				erasureSupportingSupplier = (ErasureSupportingSupplier<T>) supplier;
			} else {
				erasureSupportingSupplier = new ErasureSupportingWrapper<T>(supplier);
			}

			final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
			final TransferType<SegmentProvider> querySegmentType = transferAgent.getQuerySegmentType();
			if (type.equals(querySegmentType)) {
				// special case: we already provide segments and need to do search applicability validation
				suppliers.put(type, new SearchAwareSegmentsSupplier((ErasureSupportingSupplier<SegmentProvider>) erasureSupportingSupplier));
			} else {
				suppliers.put(type, erasureSupportingSupplier);

				if (type.equals(transferAgent.getRawValueToStringType()) && !suppliers.containsKey(querySegmentType)) {
					// no segment supplier exists -> register segment transfer type as well
					final RawValueSegmentProvider segmentProvider = new RawValueSegmentProvider(supplier);
					suppliers.put(querySegmentType, new SearchAwareSegmentsSupplier(segmentProvider));
				}
			}
		}

		@Override
		public <T> void register(TransferType<T> type, Supplier<T> supplier) {
			final ValueHolder<?> valueHolder = _aspectable.getAspect(ValueHolder.TYPE);
			if (valueHolder == null) {
				throw new NullPointerException("Could not register supplier. Not null ValueHolder expected.");
			}

			register(valueHolder, type, supplier);
		}

		/**
		 * Component sources get a drag handler on that component. A ValueHolder source gets value
		 * drag support on the frame only for framed gadgets. Any other source, and any
		 * single-lined value holder, is left for the DragInstaller overload or not installed.
		 */
		private void installSuppliers() {
			for (final Map.Entry<Object, Map<TransferType<?>, ErasureSupportingSupplier<?>>> entry : _suppliers.entrySet()) {
				final Object source = entry.getKey();
				if (source instanceof JComponent) {
					final DragHandlerImpl<Object, A>  dragHandler = DragHandlerImpl.create((JComponent) source, entry.getValue(), _aspectable, _persistencyLanguage, _broker);
					dragHandler.setFormUid(_formUid);
				} else if (source instanceof ValueHolder && !isSingleLined() && _frame != null) {
					GadgetValueDragSupport.installOn(_aspectable, _frame, _persistencyLanguage, _formUid, entry.getValue(), _broker);
				}
			}
		}

		/**
		 * Counterpart for single-lined gadgets: only ValueHolder sources are handed to the
		 * installer, and only while the gadget is single-lined.
		 */
		void installSuppliers(TransferInstalling.DragInstaller dragInstaller) {
			for (final Map.Entry<Object, Map<TransferType<?>, ErasureSupportingSupplier<?>>> entry : _suppliers.entrySet()) {
				final Object source = entry.getKey();
				if (ValueHolder.class.isAssignableFrom(source.getClass()) && isSingleLined()) {
					dragInstaller.installOn(entry.getValue());
				}
			}
		}
	}

	/**
	 * Adapts a plain supplier by passing supply through; erase does nothing.
	 */
	private static class ErasureSupportingWrapper<T> implements ErasureSupportingSupplier<T> {
		private final Supplier<T> _supplier;

		ErasureSupportingWrapper(Supplier<T> supplier) {
			_supplier = supplier;
		}

		@Override
		public List<T> supply() {
			return _supplier.supply();
		}

		@Override
		public void erase() {
		}

		@Override
		public String toString() {
			return "TakeOutWrapper{" +
					"supplier=" + _supplier +
					'}';
		}
	}

	private static class MessageComponent extends JLabel {
		private final LocalizationAgent _localizationAgent;

		/**
		 * The background is fully transparent. Only single-lined layouts get a top margin, which
		 * separates the text from the row above.
		 */
		MessageComponent(LocalizationAgent localizationAgent, boolean isSingleLined) {
			_localizationAgent = localizationAgent;
			setVerticalTextPosition(SwingConstants.TOP);
			setBackground(new Color(0, 0, 0, 0));
			setBorder(BorderFactory.createEmptyBorder(isSingleLined ? MARGIN : 0, MARGIN, MARGIN, MARGIN));
		}

		/**
		 * Message keys are joined as HTML lines in the map's iteration order. The most important
		 * state picks the icon and tooltip: warn and error each get their own, any other state
		 * gets neither. A null map clears everything, and the label is hidden whenever the map is
		 * null or empty.
		 */
		public void setMessages(final Map<String, ValueState> messages) {
			final String text;
			final Icon icon;
			final String toolTopText;
			if (messages != null) {
				final StringBuilder builder = new StringBuilder("<html>");
				for (final Iterator<String> iterator = messages.keySet().iterator(); iterator.hasNext(); ) {
					builder.append(iterator.next());
					if (iterator.hasNext()) {
						builder.append("<br/>");
					}
				}

				text = builder.toString();

				final ValueState valueState = ValueState.getMostImportant(messages.values());
				switch (valueState) {
					case WARN:
						icon = IconLibrary.valueStateWarn;
						toolTopText = _localizationAgent.getMessage("fs-resource.fs.ui.gadgets.swing.ValueHoldingSwingGadgetWrapper_ReleaseNotPossible");
						break;
					case ERROR:
						icon = IconLibrary.valueStateError;
						toolTopText = _localizationAgent.getMessage("fs-resource.fs.ui.gadgets.swing.ValueHoldingSwingGadgetWrapper_SaveNotPossible");
						break;
					default:
						icon = null;
						toolTopText = null;
						break;
				}

			} else {
				text = "";
				icon = null;
				toolTopText = null;
			}

			// Text and icon are computed on the calling thread and applied on the event dispatch
			// thread.
			EventDispatchThreadHelper.invokeLater(() -> {
				setIcon(icon);
				setText(text);
				setToolTipText(toolTopText);
				setVisible(messages != null && !messages.isEmpty());
			});
		}
	}

	/**
	 * Turns the raw values into a single segment provider; an empty supply yields an empty list,
	 * so no search condition is offered.
	 */
	private class RawValueSegmentProvider implements ErasureSupportingSupplier<SegmentProvider> {
		private final Supplier<?> _supplier;

		private RawValueSegmentProvider(Supplier<?> supplier) {
			_supplier = supplier;
		}

		@Override
		public List<SegmentProvider> supply() {
			final List<?> supply = _supplier.supply();
			if (supply.isEmpty()) {
				return Collections.emptyList();
			}

			final SegmentProvider segmentProvider = new SegmentProviderImpl(_form, _metaMode, supply);
			return Collections.singletonList(segmentProvider);
		}

		@Override
		public void erase() {
		}
	}

	private static class SegmentProviderImpl implements SegmentProvider {
		private final GomFormElement _form;
		private final boolean _metaMode;
		private final List<?> _supply;
		private String _segment;

		private SegmentProviderImpl(GomFormElement form, boolean metaMode, List<?> supply) {
			_form = form;
			_metaMode = metaMode;
			_supply = supply;
		}

		/**
		 * Builds the condition once and caches it. Each value is trimmed; an empty value becomes
		 * '' and others are quoted by StringUtil.quoteIfNecessary. For example, form name "title"
		 * with values "x" and " " gives "title = x and title = ''", and meta mode prefixes each
		 * name with "meta.".
		 */
		@Override
		public String getSegment() {
			if (_segment == null) {
				final StringBuilder segment = new StringBuilder();
				for (final Object value : _supply) {
					if (segment.length() > 0) {
						segment.append(" and ");
					}

					if (_metaMode) {
						segment.append("meta.");
					}
					segment.append(_form.name()).append(" = ");

					final String source = value.toString().trim();
					if (source.isEmpty()) {
						segment.append("''");
					} else {
						segment.append(StringUtil.quoteIfNecessary(source));
					}
				}

				_segment = segment.toString();
			}

			return _segment;
		}

		/**
		 * Two providers are equal when their forms have the same name and their built segments
		 * match; getSegment is built on demand for the comparison.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof SegmentProviderImpl)) {
				return false;
			}

			SegmentProviderImpl that = (SegmentProviderImpl) o;
			if (_form != null ? !_form.getName().equals(that._form.getName()) : that._form != null) {
				return false;
			}
			if (!NullSafe.equal(getSegment(), that.getSegment())) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			int result = _form != null ? _form.hashCode() : 0;
			final String segment = getSegment();
			result = 31 * result + (segment != null ? segment.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Wraps each provider the delegate supplies so search applicability can be checked. A new list
	 * is returned on every call, and erase is forwarded.
	 */
	private class SearchAwareSegmentsSupplier implements ErasureSupportingSupplier<SegmentProvider> {
		private final ErasureSupportingSupplier<SegmentProvider> _delegate;

		SearchAwareSegmentsSupplier(ErasureSupportingSupplier<SegmentProvider> delegate) {
			_delegate = delegate;
		}

		@Override
		public List<SegmentProvider> supply() {
			final List<SegmentProvider> segmentProviders = _delegate.supply();
			final List<SegmentProvider> searchAwareSegmentProviders = new ArrayList<SegmentProvider>();
			for (final SegmentProvider provider : segmentProviders) {
				searchAwareSegmentProviders.add(new SearchApplicabilityValidatingSegmentProvider(provider));
			}

			return searchAwareSegmentProviders;
		}

		@Override
		public void erase() {
			_delegate.erase();
		}
	}

	private class SearchApplicabilityValidatingSegmentProvider implements SegmentProvider, SearchApplicabilityValidator {
		private final SegmentProvider _delegate;

		SearchApplicabilityValidatingSegmentProvider(SegmentProvider delegate) {
			_delegate = delegate;
		}

		/**
		 * Throws NotSearchableException with a localized message when the form declares search
		 * relevancy NONE; forms without that interface always pass.
		 */
		@Override
		public void checkSearchability() {
			if (_form instanceof GomSearchRelevancy && ((GomSearchRelevancy) _form).getSearchRelevancy() == Relevancy.NONE) {
				throw new NotSearchableException(_localizationAgent.getMessage("fs-resource.fs.client.gui.search.SearchField_IrrelevantFieldMessage"));
			}
		}

		@Override
		public String getSegment() {
			return _delegate.getSegment();
		}
	}

	/**
	 * Moves editing into a modal dialog. A Swing component can have only one parent, so the gadget
	 * and the toolbar containers are taken out of the inline panel and replaced by empty
	 * placeholders of their current size, which keeps the surrounding layout stable. A second
	 * wrapper in separate window mode then shows the same gadget component inside the dialog.
	 */
	private class SeparateEditAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			Window windowAncestor = SwingUtilities.getWindowAncestor(getComponent());
			final EnumMap<ToolbarHost.Position, JComponent> dummyPanels = new EnumMap<ToolbarHost.Position, JComponent>(ToolbarHost.Position.class);
			for (Map.Entry<ToolbarHost.Position, JPanel> entry : _toolbarContainers.entrySet()) {
				final ToolbarHost.Position position = entry.getKey();
				JPanel toolbarContainer = entry.getValue();
				final  JPanel toolbarDummy = FsPanel.create();
				toolbarDummy.setPreferredSize(new Dimension(toolbarContainer.getSize()));
				dummyPanels.put(position, toolbarDummy);
			}
			final JComponent dummy = FsPanel.create();
			dummy.setPreferredSize(new Dimension(_componentProvider.getComponent().getSize()));
			// The dialog is created once and reused until editability is lost; each opening
			// registers its own close listener, which removes itself when run.
			if (_separateEditFrame == null) {
				_separateEditFrame = new SelfDisposingDialog(windowAncestor, true);
			}
			_separateEditFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent windowEvent) {
					// Closing puts the real toolbars and gadget back in place of the placeholders,
					// then removes this listener, so repeated openings do not stack restorations.
					for (Map.Entry<ToolbarHost.Position, JPanel> entry : _toolbarContainers.entrySet()) {
						final ToolbarHost.Position position = entry.getKey();

						getEditorComponent().remove((Component) dummyPanels.get(position));
						getEditorComponent().add(entry.getValue(), getLayoutConstraint(position));
					}
					getEditorComponent().remove(dummy);
					getEditorComponent().add(_componentProvider.getComponent(), BorderLayout.CENTER);
					getEditorComponent().revalidate();
					getEditorComponent().repaint();
					windowEvent.getWindow().removeWindowListener(this);
				}
			});
			for (Map.Entry<ToolbarHost.Position, JPanel> entry : _toolbarContainers.entrySet()) {
				final ToolbarHost.Position position = entry.getKey();
				getEditorComponent().remove(entry.getValue());
				getEditorComponent().add(dummyPanels.get(position), getLayoutConstraint(position));
			}
			getEditorComponent().remove(_componentProvider.getComponent());
			getEditorComponent().add(dummy, BorderLayout.CENTER);
			getEditorComponent().revalidate();
			getEditorComponent().repaint();

			// The copy shares the gadget and component provider but uses separate window mode, so
			// it builds no frame, and it uses the default view mode.
			ValueHoldingSwingGadgetWrapper<A> container = new ValueHoldingSwingGadgetWrapper<>(_aspectable, _identifier, _componentProvider, _formUid, _form,
					_storeType, _persistencyLanguage, _comparisonInformation, _defaultMode, _metaMode, _modifiable, true, SwingFormViewMode.DEFAULT, _element, _inDialog, _broker);
			JPanel containerWrapper = FsPanel.create(new BorderLayout(0,0));
			container.getComponent().setPreferredSize(getComponent().getSize());
			containerWrapper.add(container.getComponent(), BorderLayout.CENTER);
			WheelingScrollPane scrollPane = new WheelingScrollPane(containerWrapper, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());

			// The action toolbar is added only outside comparison views.
			if (_comparisonInformation == null) {
				SeparateEditToolbar toolbar = new SeparateEditToolbar(_broker, _element);
				containerWrapper.add(toolbar, BorderLayout.NORTH);
			}

			// Content is cleared first because the dialog is reused across openings.
			_separateEditFrame.getContentPane().removeAll();
			_separateEditFrame.getContentPane().add(scrollPane);
			_separateEditFrame.pack();

			// Width is the packed copy's width plus 40 plus the owner window's side insets; height
			// is the inline component's height plus 40 plus the top and bottom insets. Both are
			// raised to at least 1024 by 600, so for example an 800 px wide copy in a window with
			// 8 px side insets gives 856, which becomes 1024.
			int frameWidth = container.getComponent().getSize().width + 20;
			frameWidth += 20;
			frameWidth += windowAncestor.getInsets().left + windowAncestor.getInsets().right;
			int frameHeight = getComponent().getSize().height + 20;
			frameHeight += 20;
			frameHeight += windowAncestor.getInsets().top + windowAncestor.getInsets().bottom;
			_separateEditFrame.setSize(new Dimension(Math.max(frameWidth, 1024), Math.max(frameHeight, 600)));
			GuiUtil.centerWindow(_separateEditFrame, windowAncestor);

			// Uses the gadget label as the title, or the localized separate-edit text when there
			// is no label.
			final String label = getLabel();
			if (label != null) {
				_separateEditFrame.setTitle(label);
			} else {
				_separateEditFrame.setTitle(getResource("fs-resource.fs.ui_SeperateEditWindow"));
			}
			_separateEditFrame.setVisible(true);
		}
	}

	/**
	 * Toolbar for the separate edit dialog, filled from the action group
	 * "gadgetSeparateEditToolbar"; a missing group fails with a NullPointerException naming it.
	 * The edited element becomes the action model. The toolbar registers for store and view events
	 * through a weak proxy and touches its action context on each event, so the actions
	 * re-evaluate.
	 */
	private static class SeparateEditToolbar extends ActionsToolbar implements ActionHandler {
		private final ActionGroup _actionGroup;

		SeparateEditToolbar(SpecialistsBroker broker, IDProvider element) {
			super(broker);
			_actionGroup = Objects.requireNonNull(getActionContext().requireSpecialist(ActionAgent.TYPE).createActionGroup("gadgetSeparateEditToolbar", getActionContext()), "ActionGroup 'gadgetSeparateEditToolbar' not defined");
			addActionGroup(_actionGroup);
			setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));

			if (element != null) {
				getActionContext().setModels(Collections.singleton(element));
			}

			broker.requireSpecialist(ActionEventsAgent.TYPE).register(WeakActionProcessingComponentProxy.create(this), null);
		}

		@Override
		public Collection<ActionEventType> getHandleTypes() {
			return Arrays.<ActionEventType>asList(
					StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED,
					StoreElementEvents.STORE_ELEMENT_CHANGED,
					StoreElementEvents.STORE_ELEMENT_REFRESHED,
					ViewEvents.VIEW_MODIFIED,
					ViewEvents.VIEW_SELECTION_CHANGED
			);
		}

		@Override
		public Handle<?> getHandle(final ActionProcess process, final de.galbevo.common.base.control.ActionEvent event) {
			// Touching the context is all the handling needed, so the handle is finished at once.
			getActionContext().touch();
			return Handle.done();
		}
	}
}
