/*
 * Shows a configurable button, link, label or icon-button and runs a script from the GOM
 * definition when it is clicked or when something is dropped on it. The constructor picks a
 * StyleComponent from the button style and from whether an onClick script exists, then
 * onDisplayLanguageChange fills in icon, label and tool tip. Both the click path (actionPerformed)
 * and the drop handler created in registerHandlers end in executeScript. executeScript hands the
 * script a copy of the gadget's property map and stores it back only if the script changed it. The
 * value is always held as a private Properties copy, and getValue returns a fresh copy each time.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.button;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.MnemonicButton;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomButton;
import de.galbevo.firstspirit.agency.FsResourceAgent;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.ButtonValueEngineerFactory;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FsResource;
import de.galbevo.firstspirit.common.FsResourceImpl;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.impl.access.ClientScriptContextImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.LabelHidable;
import de.galbevo.firstspirit.ui.gadgets.aspects.NonComparable;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A {@link de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget} implementation for a
 * button or link displaying label, icon and tool tip and executing the configured
 * script when clicked or when receiving a drop (depending on the given button
 * style).
 * <p>
 * The script is passed a map with the following entries (in addition to the GOM parameters):
 * <br><strong>context</strong> - A client script context for the current element
 * <br><strong>element</strong> - The current element (if any)
 * <br><strong>language</strong> - The persistency language
 * <br><strong>properties</strong> - A copy of the gadget's current properties
 * <br><strong>dropdata</strong> - The dropped data (empty if not a drop)
 * <br><strong>drop</strong> - Whether the script was triggered by a drop
 * <br>Values changed by the script within the properties-object are stored as the
 *     new value of the gadget.
 */
public class ButtonSwingGadget extends AbstractValueHoldingSwingGadget<Map<String, String>, GomButton>
		implements NonComparable, SingleLineable, LabelHidable, DisplaySettingsAware, TransferHandling,
		WidthFixable, ActionListener {
	/**
	 * Logging category passed to every Logging call in this class.
	 */
	private static final Class<?> LOGGER = ButtonSwingGadget.class;

	// stateless empty container to tell script it's not a drop action
	private static final CommodityContainer EMPTY_COMMODITY_CONTAINER = new CommodityContainer() {
		@Override
		public <A> List<A> get(TransferType<A> tt) {
			// Returns an empty list for every transfer type, so a script reading dropdata after a
			// click finds no data; executeScript recognises this instance by identity, not by
			// content.
			return Collections.emptyList();
		}

		@Override
		public boolean replace() {
			// Reads the shared TransferContext on each call, so the answer follows whichever
			// transfer is current rather than being fixed at creation.
			return !TransferContext.getInstance().isCopyAction();
		}
	};

	private final SwingGadgetContext<GomButton> _context;
	private final StyleComponent _styledComponent;
	/**
	 * Never null: it starts empty and setValue always replaces it with a fresh Properties copy, so
	 * no caller shares this map.
	 */
	private Map<String, String> _value;

	public ButtonSwingGadget(final SwingGadgetContext<GomButton> context) {
		super(context);

		addAspect(LabelHidable.TYPE, this);
		addAspect(NonComparable.TYPE, this);
		addAspect(WidthFixable.TYPE, this);

		_context = context;

		/* run on click */
		final boolean clickHandled = context.getGom().getOnClick() != null;
		// Without an onClick script no listener is handed to the components, so a click on them
		// runs nothing.
		final ActionListener listener = clickHandled ? this : null;

		switch (getStyle()) {
			case LINK:
				_styledComponent = new LinkStyleComponent(listener);
				break;
			case FIRSTSPIRIT:
				_styledComponent = new FirstspiritStyleComponent(listener, context);
				break;
			default:
				// The default style becomes a real button only when a click script exists;
				// otherwise it is a plain JLabel that can still act as a drop target.
				_styledComponent = clickHandled ? new ButtonComponent(listener) : new DropComponent();
				break;
		}

		_value = new ButtonValueEngineerFactory.Properties();

		addAspect(TransferHandling.TYPE, this);

		// Must run after _styledComponent is assigned; it also creates the FIRSTSPIRIT style's
		// hover button, which setEnabled and the mouse adapter later rely on.
		onDisplayLanguageChange();
	}

	private GomButton.ButtonStyle getStyle() {
		return _context.getGom().getStyleNotNull();
	}

	@Override
	public JComponent getComponent() {
		return _styledComponent.getComponent();
	}

	@Override
	public Map<String, String> getValue() {
		// A copy is returned so callers can modify it freely; executeScript relies on this to
		// compare the script's edits against _value afterwards.
		return new ButtonValueEngineerFactory.Properties(_value);
	}

	@Override
	public void setValue(final Map<String, String> value) {
		// Null is treated as an empty value, which keeps _value non-null and isEmpty working.
		if (value == null) {
			_value = new ButtonValueEngineerFactory.Properties();
		} else {
			_value = new ButtonValueEngineerFactory.Properties(value);
		}
	}

	public boolean isEmpty() {
		return _value.size() == 0;
	}

	public void setEditable(final boolean editable) {
		// A GOM alwaysEnabled flag keeps the button usable even when the form is read-only.
		_styledComponent.setEnabled(editable || _context.getGom().alwaysEnabled());
	}

	/**
	 * Specialist interface {@link SingleLineable}.
	 *
	 * @return {@code true}
	 */
	@Override
	public boolean isSingleLine() {
		return true;
	}

	/**
	 * Specialist interface {@link LabelHidable}.
	 *
	 * @return {@code true}
	 */
	@Override
	public boolean isLabelHiding() {
		return true;
	}

	/**
	 * Specialist interface {@link WidthFixable}
	 *
	 * @return {@code true} if width should be fixed
	 */
	@Override
	public boolean isWidthFixed() {
		// Width is fixed unless the GOM asks the button to fill the row horizontally.
		return !_context.getGom().fillsHorizontally();
	}

	@Override
	public void registerHandlers(final HandlerHost handlerHost) {
		// Drop handling is registered only when an onDrop script exists and the form declares at
		// least one drop type; otherwise the gadget accepts no drops.
		if (_context.getGom().getOnDrop() != null) {
			final GomButton.GomDropTypes dropTypes = getForm().getDropTypes();
			if (!dropTypes.isEmpty()) {
				final HandlerHost.Handler handler = new HandlerHost.Handler() {
					@Override
					public void handle(final CommodityContainer commodityContainer, final Point location) {
						final SpecialistsBroker broker = _context.getBroker();
						// The drop executable is looked up on every drop, not cached, and a null
						// result means the drop is silently ignored.
						final Executable dropExecutable = _context.getGom().getDropExecutable(broker);
						if (dropExecutable != null) {
							executeScript(dropExecutable, commodityContainer);
						}
					}
				};

				List<TransferType<?>> dropTypeList = getForm().getTransferTypes(_context.getBroker());

				// A null transfer-type list is replaced by an empty one so the handler host always
				// receives a list.
				if (dropTypeList == null) {
					dropTypeList = new ArrayList<TransferType<?>>();
				}

				// The same handler is registered for the visible component and for the gadget as a
				// whole, so both places route drops to the script.
				handlerHost.registerHandler(_styledComponent.getComponent(), handler, dropTypeList);
				handlerHost.registerGadgetHandler(handler, dropTypeList);
			}
		}
	}

	@Override
	public void onDisplayLanguageChange() {
		_styledComponent.setIcon(getIcon());
		_styledComponent.setLabel(getLabel());

		final String description = getDescription();
		// An empty description is turned into null so no empty tool tip is shown.
		_styledComponent.setToolTipText("".equals(description) ? null : description);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final SpecialistsBroker broker = _context.getBroker();
		final Executable clickExecutable = _context.getGom().getClickExecutable(broker);
		if (clickExecutable != null) {
			// Passing the sentinel container makes executeScript set drop to false and leave out
			// the DROP environment flag.
			executeScript(clickExecutable, EMPTY_COMMODITY_CONTAINER);
		}
	}

	/**
	 * Builds the script parameters on top of the GOM parameters, runs the script synchronously,
	 * then writes back any property changes. Form data is read first, so if it is inaccessible the
	 * script is never run.
	 */
	private void executeScript(final Executable clickExecutable, final CommodityContainer droppedData) {
		final GomButton gom = _context.getGom();

		final Language persistencyLanguage = _context.getPersistencyLanguage();

		final IDProvider element = _context.getElement();
		try {
			final RemoteFormData rfd = _context.getElementFormData();
			// Identity comparison: only the shared sentinel counts as a non-drop, even if a real
			// drop container happens to be empty.
			final boolean isDropped = droppedData != EMPTY_COMMODITY_CONTAINER;
            Map<String, Object> params = gom.params(rfd, persistencyLanguage);

			// FS_BUTTON is always set, and DROP is added for drops, so one script can tell the two
			// triggers apart through its context.
			EnumSet<BaseContext.Env> env = EnumSet.of(BaseContext.Env.FS_BUTTON);
			if(isDropped) {
				env.add(BaseContext.Env.DROP);
			}
			final ClientScriptContextImpl context = new ClientScriptContextImpl(_context.getBroker(), element);
			context.setEnv(env);
			params.put("context", context);
			// The element key is left out entirely when the gadget has no element, rather than
			// being mapped to null.
			if (element != null) {
				params.put("element", element);
			}
			params.put("language", persistencyLanguage);
			final Map<String, String> properties = getValue();
			params.put("properties", properties);
			params.put("dropdata", droppedData);
			params.put("drop", isDropped);

			clickExecutable.execute(params);

			// synchronize the properties changed by the script and fire a change event on demand
			if (!properties.equals(_value)) {
				// Example: if the script calls properties.put("a", "1") on an empty value, the
				// maps differ, the copy is stored and one change event fires; if it changes
				// nothing, no event fires. setValue copies again, so later edits to the script's
				// map do not affect the gadget.
				setValue(properties);
				notifyValueChange(getGadgetId()); // Notify listeners.
			}
		} catch (final RemoteFormData.InaccessibleException e) {
			// Inaccessible form data is logged only at debug level and turned into an
			// ExecutionException for the caller.
			final String msg = "The element's form data is inaccessible";
			Logging.logDebug(msg, LOGGER);
			throw new ExecutionException(msg);
		}
	}

	/**
	 * Resolves the GOM icon string by its prefix: "media:" loads a picture from the media store,
	 * "fs:" loads a built-in resource, and "info" and "question" map to library icons. Null or any
	 * other string gives no icon.
	 */
	public Icon getIcon() {
		final String storedIcon = _context.getGom().getIcon();
		if (storedIcon == null) {
			return null;
		}

		Icon result = null;

		if (storedIcon.startsWith("media:")) {
			final SpecialistsBroker broker = _context.getBroker();
			// Example: "media:abc" gives the media UID "abc".
			final String iconUid = storedIcon.substring("media:".length());
			final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
			final Store mediaStore = storeAgent.getStore(Store.Type.MEDIASTORE);
			final Media icon = (Media) mediaStore.getStoreElement(iconUid, Media.UID_TYPE);

			// An unknown UID yields null from the store, and the method then returns null with no
			// error.
			if (icon != null) {
				final Picture picture = icon.getPicture(_context.getDisplayLanguage());
				try {
					final ResolutionAgent resolutionAgent = broker.requireSpecialist(ResolutionAgent.TYPE);
					final Resolution oRes = resolutionAgent.getOriginalResolution();
					// The picture is read in the project's original resolution, in the display
					// language, with that resolution's size used as the expected byte length.
					final byte[] data = IoUtil.inputStreamToByteArray(picture.getInputStream(oRes), picture.getPictureResolution(oRes).getSize(), true);
					result = new ImageIcon(data);
				} catch (final RuntimeException e) {
					Logging.logError("cannot use media data from '" + iconUid + '\'', e, LOGGER);
				} catch (final IOException e) {
					Logging.logError("cannot load media data from '" + iconUid + '\'', e, LOGGER);
				}
			}
		} else if (storedIcon.startsWith("fs:")) {
			final String res = storedIcon.substring("fs:".length());
			final FsResourceAgent agent = _context.getBroker().requireSpecialist(FsResourceAgent.TYPE);

			FsResource.FsIcon.ICON wantedResource = null;
			try {
				// The name is upper-cased with an English locale to match the enum constant (for
				// example "fs:abc" becomes "ABC"); unknown names throw IllegalArgumentException,
				// which is logged.
				wantedResource = FsResourceImpl.ICON.valueOf(res.toUpperCase(Locale.ENGLISH));
				result = agent.getIcon(wantedResource);
			} catch (final IllegalArgumentException e) {
				Logging.logError("could not find fs icon '" + res + '\'', LOGGER);
			}

		} else if ("info".equals(storedIcon)) {
			result = IconLibrary.InfoIcon;
		} else if ("question".equals(storedIcon)) {
			// The "question" icon depends on the style: the FIRSTSPIRIT style uses the help
			// overlay icon and the other styles use the option icon.
			result = getStyle() == GomButton.ButtonStyle.FIRSTSPIRIT ? IconLibrary.helpOverlayIcon : IconLibrary.OptionIcon;
		}

		return result;
	}

	// -- helpers

	interface StyleComponent {
		/**
		 * Shared surface for the four widget variants, so the gadget code never needs to know
		 * which Swing component is behind it.
		 */
		JComponent getComponent();

		void setLabel(String label);

		void setToolTipText(String toolTip);

		void setIcon(Icon icon);

		void setEnabled(boolean enabled);
	}

	abstract static class AbstractStyleComponent implements StyleComponent {
		@Override
		public void setToolTipText(final String toolTip) {
			// Tool tip and enabled state act on whatever getComponent returns, so subclasses only
			// need to supply the component, label and icon.
			GuiUtil.setToolTipText(getComponent(), toolTip);
		}

		@Override
		public void setEnabled(final boolean enabled) {
			getComponent().setEnabled(enabled);
		}
	}

	@SuppressWarnings("serial")
	static class ButtonComponent extends AbstractStyleComponent {
		private final JButton _component;

		ButtonComponent(final ActionListener listener) {
			_component = new MnemonicButton();
			_component.addActionListener(listener);
			// The button is kept out of the focus cycle, so it cannot be reached with the keyboard
			// focus.
			_component.setFocusable(false);
		}

		@Override
		public JComponent getComponent() {
			return _component;
		}

		@Override
		public void setLabel(final String label) {
			_component.setText(label);
		}

		@Override
		public void setIcon(final Icon icon) {
			_component.setIcon(icon);
		}
	}

	@SuppressWarnings("serial")
	static class DropComponent extends AbstractStyleComponent {
		private final JLabel _label;

		/**
		 * No listener is attached, so this label reacts only to drops registered by the gadget.
		 */
		DropComponent() {
			_label = new JLabel("");
		}

		@Override
		public JComponent getComponent() {
			return _label;
		}

		@Override
		public void setLabel(final String label) {
			_label.setText(label);
		}

		@Override
		public void setIcon(final Icon icon) {
			_label.setIcon(icon);
		}
	}

	@SuppressWarnings("serial")
	static class LinkStyleComponent extends AbstractStyleComponent {
		private final UnderlinedLabel _component;

		LinkStyleComponent(final ActionListener listener) {
			_component = new UnderlinedLabel("");
			// Clicks on the underlined text go to the gadget's click handler when one was
			// supplied.
			_component.addClickListener(listener);
		}

		@Override
		public UnderlinedLabel getComponent() {
			return _component;
		}

		@Override
		public void setLabel(final String label) {
			_component.setText(label);
		}

		@Override
		public void setIcon(final Icon icon) {
			_component.setIcon(icon);
		}
	}

	@SuppressWarnings("serial")
	static class FirstspiritStyleComponent extends AbstractStyleComponent {
		private final ActionListener _actionListener;
		private final SwingGadgetContext<GomButton> _context;
		private final JPanel _component;
		private final JLabel _label;
		private StoreHoverButton _button;
		private boolean _rollover;
		private final MouseAdapter _mouseAdapter;

		/**
		 * Builds a panel with the hover button in column 0 and the text in column 1. With a
		 * listener, clicks and hover on the panel and the button share one mouse adapter.
		 */
		FirstspiritStyleComponent(final ActionListener listener, final SwingGadgetContext<GomButton> context) {
			_actionListener = listener;
			_context = context;
			_component = new JPanel(new GridBagLayout());
			_label = new JLabel("");

			// Without a click script there is no adapter, so the panel shows no hand cursor and no
			// rollover effect.
			if (_actionListener == null) {
				_mouseAdapter = null;
			} else {
				_mouseAdapter = new MouseAdapter() {
					@Override
					public void mouseClicked(final MouseEvent e) {
						// Only clicks on the panel itself are handled here, because the button
						// delivers its own clicks through the action listener added in setIcon.
						// The null event passed on is ignored by the gadget's actionPerformed.
						if (e.getSource() == _component) {
							if (_component.isEnabled()) {
								if (SwingUtilities.isLeftMouseButton(e)) {
									_actionListener.actionPerformed(null);
								}
							}
						}
					}

					@Override
					public void mouseEntered(final MouseEvent e) {
						if (_component.isEnabled()) {
							_component.setName("linkComponentHover");
							((Component) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
							// The rollover flag is read by the button's getIcon override, and the
							// repaint makes the switch to the rollover icon visible.
							_rollover = true;
							_button.repaint();
						}
					}

					@Override
					public void mouseExited(final MouseEvent e) {
						// Reset happens even when the panel is disabled, so a hover state never
						// outlives the pointer.
						_component.setName("");
						((Component) e.getSource()).setCursor(Cursor.getDefaultCursor());
						_rollover = false;
						_button.repaint();
					}
				};
				_component.addMouseListener(_mouseAdapter);
			}
			// A horizontal weight of 1 lets the label take all extra width, keeping the button at
			// its preferred size on the left.
			_component.add(_label, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
					GridBagConstraints.NONE, new Insets(3, 0, 0, 5), 0, 0));

			_component.setBorder(
					BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), _component.getBorder()));
		}

		@Override
		public JPanel getComponent() {
			return _component;
		}

		@Override
		public void setLabel(final String label) {
			_label.setText(label);
		}

		@Override
		public void setIcon(final Icon icon) {
			// The old button is removed first, so repeated language changes replace the icon
			// instead of stacking buttons.
			if (_button != null) {
				_component.remove(_button);
			}

			_button = new StoreHoverButton(_context.getStoreType(), icon) {
				@Override
				public Icon getIcon() {
					// return rollover icon for disabled components, too for correct rollover effect
					if (_rollover) {
						return super.getRolloverIcon();
					}
					return super.getIcon();
				}
			};

			// The new button inherits the panel's current enabled state, because it may be created
			// after setEnabled has already run.
			_button.setEnabled(_component.isEnabled());
			_button.addActionListener(_actionListener);
			// Hover over the button behaves like hover over the panel; with no adapter, AWT
			// ignores the null listener.
			_button.addMouseListener(_mouseAdapter);

			_component.add(_button, new GridBagConstraints(0, 0, 1, 1, 0, 0,
					GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(1, 6, 2, 6), 0, 0));
		}

		@Override
		public void setEnabled(final boolean enabled) {
			super.setEnabled(enabled);
			// This relies on _button already existing, which holds because the gadget constructor
			// calls setIcon through onDisplayLanguageChange.
			_button.setEnabled(enabled);
		}
	}
}
