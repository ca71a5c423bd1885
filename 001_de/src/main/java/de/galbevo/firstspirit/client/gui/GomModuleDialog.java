/*
 * Shows a modal dialog that wraps a GomModulePanel for editing a store element, a data set or
 * both. The nested Builder collects the inputs, and build() picks the owner window. The private
 * constructors hand the builder to init, which creates the panel, runs a first validation,
 * subscribes to validation events, and routes the window close button and Escape to one closing
 * handler. The content pane and buttons are assembled only in setVisible(true). getResult shows
 * the dialog, blocks while it is modal, remembers its bounds per GOM source id, then returns the
 * panel's data.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * A modal dialog which shows a GOM form for a store element or a data set or both.<br>
 * If it is locked, it shows an 'OK' button, which saves the data and marks the dialog as accepted,
 * and a 'Cancel' button, which discards the changes. Otherwise it only shows a 'Close' button.<br>
 * A language has to be set via {@linkplain #setVisibleLanguage(Language)} before the dialog is shown.
 */
public class GomModuleDialog extends SelfDisposingDialog implements MultiSourceValidationListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Bounds remembered per GOM source id in one static map shared by all instances. getResult
	 * stores an entry after the dialog closes, and setVisible reapplies it the next time the same
	 * id is shown. No entry is ever removed.
	 */
	private static final Map<Long, Rectangle> _lastBounds = new HashMap<Long, Rectangle>();

	private Builder _builder;
	/**
	 * Latest validation state pushed by the panel through onValidation; it stays null until the
	 * first event. handleWindowClosing asks for the extra dismiss confirmation only when this is
	 * ERROR.
	 */
	private ValueState _state;
	private static final String ACTION_CLOSE_ON_ESC = "ESC";

	public static Builder getBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Set to -1 when a null template is given. If gomSourceProvider is never called it stays
		 * 0, which passes the "> -1" checks, so all such dialogs share the bounds entry under key
		 * 0.
		 */
		private long _gomSourceProvider;
		private Window _parent;
		private GuiHost _host;
		private Store.Type _storeType;
		private StoreElement _element;
		private Data _data;
		private GomEditorProvider _gom;
		/**
		 * These three are wrappers so that null means "not set"; the matching getters then fall
		 * back to _data, or to false.
		 */
		private Boolean _isRelease;
		private Boolean _isMeta;
		private Boolean _isDefault;
		private List<Language> _languages;
		private Boolean _showTabs;
		private boolean _validateOnOk = false;
		private Collection<Rule> _ruleset;
		private ContainerType _containerType = ContainerType.NONE;

		Builder() {
		}

		public Builder parent(final Component parent) {
			// Only the enclosing window is kept; build() decides by its type which constructor to
			// use.
			_parent = GuiUtil.getWindow(parent);
			return this;
		}

		public Builder host(final GuiHost host) {
			_host = host;
			return this;
		}

		GuiHost host() {
			return _host;
		}

		public Builder element(final StoreElement e) {
			_element = e;
			return this;
		}

		StoreElement element() {
			return _element;
		}

		public Builder storeType(final Store.Type type) {
			_storeType = type;
			return this;
		}

		Store.Type storeType() {
			// Defaults lazily to GLOBALSTORE and stores the default, so later calls return the
			// same value.
			if (_storeType == null) {
				_storeType = Store.Type.GLOBALSTORE;
			}
			return _storeType;
		}

		public Builder gomSourceProvider(final GomSourceProvider template) {
			if (template != null) {
				_gomSourceProvider = template.getId();
			} else {
				_gomSourceProvider = -1;
			}
			return this;
		}

		long gomSourceProvider() {
			return _gomSourceProvider;
		}

		public Builder data(final Data data) {
			_data = data;
			return this;
		}

		String dataXml() {
			// The panel receives the data as XML, or null when no data was given.
			return _data == null ? null : _data.toXml();
		}

		public Builder languages(final List<Language> languages) {
			_languages = languages;
			return this;
		}

		List<Language> languages() {
			return _languages;
		}

		public Builder showTabs(final boolean show) {
			_showTabs = show;
			return this;
		}

		boolean showTabs() {
			// An unset value (null) counts as false.
			return Boolean.TRUE.equals(_showTabs);
		}

		public Builder gom(final GomEditorProvider gomProvider) {
			_gom = gomProvider;
			return this;
		}

		/**
		 * An explicit provider wins; otherwise the data's own provider is used, and null when
		 * neither exists.
		 */
		GomEditorProvider gom() {
			if (_gom != null) {
				return _gom;
			}
			return _data == null ? null : _data.getGomProvider();
		}

		public Builder setRelease(final boolean release) {
			_isRelease = release;
			return this;
		}

		/**
		 * Resolution order, shared with isMeta and isDefault: an explicit setter value, then the
		 * flag of _data, then false.
		 */
		boolean isRelease() {
			if (_isRelease != null) {
				return _isRelease;
			}
			return _data == null ? false : _data.isRelease();
		}

		public Builder setMeta(final boolean meta) {
			_isMeta = meta;
			return this;
		}

		boolean isMeta() {
			if (_isMeta != null) {
				return _isMeta;
			}
			return _data == null ? false : _data.isMeta();
		}

		public Builder setDefault(final boolean isDefault) {
			_isDefault = isDefault;
			return this;
		}

		boolean isDefault() {
			if (_isDefault != null) {
				return _isDefault;
			}
			return _data == null ? false : _data.isDefault();
		}

		/**
		 * The validation takes place only if 'OK' is pressed.
		 * 
		 * @return this
		 */
		public Builder validateOnOk() {
			_validateOnOk = true;
			return this;
		}

		boolean mustValidate() {
			return _validateOnOk;
		}

		public Builder ruleset(final Collection<Rule> ruleset) {
			_ruleset = ruleset;
			return this;
		}

		public Collection<Rule> ruleset() {
			return _ruleset;
		}

		public Builder containerType(final ContainerType containerType) {
			_containerType = containerType;
			return this;
		}

		public ContainerType containerType() {
			return _containerType;
		}

		public GomModuleDialog build() {
			// The host is required: init takes the resource bundle from it, and it supplies the
			// fallback owner frame.
			if (_host == null) {
				throw new NullPointerException("host not set");
			}
			// A Dialog owner is checked first, then a Frame; a null parent or any other window
			// falls back to the host's master frame.
			if (_parent instanceof Dialog) {
				return new GomModuleDialog((Dialog) _parent, this);
			} else if (_parent instanceof Frame) {
				return new GomModuleDialog((Frame) _parent, this);
			}
			return new GomModuleDialog(_host.getMasterFrame(), this);
		}
	}

	private GomModuleDialog(final Dialog dialog, final Builder builder) {
		// Passing true makes the dialog modal, so setVisible(true) blocks until the dialog is
		// hidden, which getResult depends on.
		super(dialog, true);
		init(builder);
	}

	private GomModuleDialog(final Frame frame, final Builder builder) {
		super(frame, true);
		init(builder);
	}

	private void init(final Builder builder) {
		_builder = builder;
		_host = builder.host();
		// Every builder value is resolved once here. Only gomSourceProvider() is read again later,
		// through the kept _builder.
		_view = new GomModulePanel(_host, builder.storeType(), builder.element(), builder.dataXml(), builder.gom(),
				builder.containerType(), builder.ruleset(), builder.isRelease(), builder.isMeta(), builder.isDefault(), builder.languages(),
				builder.showTabs());
		try {
			// Runs a first validation of the initial values. An invalid starting value is ignored
			// so that construction still completes.
			_view.validateFields();
		} catch (InvalidValueException e) {
			// never mind
		}
		// Keeps _state current, so the closing handler can tell whether the form is in error.
		_view.addValidationListener(this);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				handleWindowClosing();
			}
		});

		/* handle here the pressing of the escape key */
		final Action close = new AbstractAction() {
			private static final long serialVersionUID = 0L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				handleWindowClosing();
			}
		};

		final JRootPane jRootPane = getRootPane();
		final ActionMap actions = jRootPane.getActionMap();
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus. It takes the same
		// path as the window's close button.
		final InputMap input = jRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_CLOSE_ON_ESC);
		actions.put(ACTION_CLOSE_ON_ESC, close);

		jRootPane.setActionMap(actions);
		jRootPane.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, input);

		// Only the OK action, or a YES answer in the save prompt while closing, sets this to true.
		_ok = false;

		_mustValidate = builder.mustValidate();
	}

	protected GuiHost getHost() {
		return _host;
	}

	private GuiHost _host;
	private de.galbevo.firstspirit.client.gui.GomModulePanel _view;
	private boolean _mustValidate;
	private boolean _ok;

	protected boolean mustValidate() {
		return _mustValidate;
	}

	protected void setOk(final boolean ok) {
		_ok = ok;
	}

	/**
	 * Prompts only if the dialog is locked and the panel reports changes. In the ERROR state,
	 * answering NO to the dismiss question keeps the dialog open. In the save prompt, CANCEL keeps
	 * it open, YES saves and marks the dialog OK, and NO hides it without saving, leaving _ok
	 * unchanged. An unlocked or unchanged dialog is simply hidden.
	 */
	private void handleWindowClosing() {
		if (isLocked() && hasChanged()) {
			if (_state == ValueState.ERROR) {
				final String title = _host.getResourceBundle()
						.getString("de.galbevo.firstspirit.client.gui.GuiXmlDialog.dismiss.title");
				final String message = _host.getResourceBundle()
						.getString("de.galbevo.firstspirit.client.gui.GuiXmlDialog.dismiss.msg");
				int answer = CMSDialog.showYesNoDialog(this, title, message);
				if (answer == CMSDialog.NO) {
					return;
				}
			}

			final String saveTitle = _host.getResourceBundle()
					.getString("de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.title");
			final String saveMessage = _host.getResourceBundle()
					.getString("de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.msg");
			int answer = CMSDialog.showYesNoCancelDialog(this, saveTitle, saveMessage);
			if (answer == CMSDialog.CANCEL) {
				return;
			} else if (answer == CMSDialog.YES) {
				save();
				setOk(true);
			}
		}
		setVisible(false);
	}

	protected de.galbevo.firstspirit.client.gui.GomModulePanel getView() {
		return _view;
	}

	public void setVisibleLanguage(final Language language) {
		getView().setVisibleLanguage(language);
	}

	public Language getVisibleLanguage() {
		return getView().getVisibleLanguage();
	}

	public void setLock(final boolean lock) {
		getView().setLock(lock);
	}

	boolean isLocked() {
		return getView().isLocked();
	}

	protected void save() {
		getView().save();
	}

	private JComponent getButtons() {
		final JComponent buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.setOpaque(false);
		// The lock state is read whenever the buttons are built, which happens each time the
		// dialog becomes visible. setLock must therefore be called before showing for the OK
		// button to appear.
		if (isLocked()) {
			final Action okAction = new AbstractAction("ok") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					try {
						// With validateOnOk the panel both saves and checks. An AbortException
						// from either path is swallowed, so the dialog stays open and _ok is not
						// set.
						if (mustValidate()) {
							getView().saveAndCheck();
						} else {
							save();
						}
						getView().beChanged();
						setOk(true);
						setVisible(false);
					} catch (final AbortException ex) {
						// empty on purpose
					}
				}
			};
			final JButton ok = new FsButton(okAction);
			ok.setText(_host.getResourceBundle().getString("global_OK"));
			ok.setOpaque(false);
			buttons.add(ok);
		}
		final Action cancelAction = new AbstractAction("cancel") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Cancel and Close both discard the panel's change tracking and mark the dialog as
				// not accepted.
				getView().resetChanged();
				setOk(false);
				setVisible(false);
			}
		};
		final JButton cancel = new FsButton(cancelAction);
		if (isLocked()) {
			cancel.setText(_host.getResourceBundle().getString("global_Cancel"));
		} else {
			cancel.setText(_host.getResourceBundle().getString("global_Close"));
		}
		cancel.setOpaque(false);
		buttons.add(cancel);
		return buttons;
	}

	@Override
	public void onValidation(final MultiSourceValidationAware source) {
		_state = source.getValidationState();
	}

	/**
	 * Blocks until the dialog closes, because it is modal. The data is returned whether or not the
	 * user accepted, so callers check isOk() to tell the cases apart.
	 */
	public Data getResult() {
		setVisible(true);
		if (_builder.gomSourceProvider() > -1) {
			_lastBounds.put(_builder.gomSourceProvider(), getBounds());
		}
		return getData();
	}

	public boolean isOk() {
		return _ok;
	}

	@Override
	public void setVisible(final boolean visible) {
		// Checked on every call, including hiding, so the language must be set before any
		// visibility change.
		if (getVisibleLanguage() == null) {
			throw new IllegalStateException("Must provide a language for using the dialog!");
		}
		// Runs only on a hidden-to-visible transition. The content pane is replaced each time, so
		// the view is re-added and the buttons are rebuilt for the current lock state.
		// invokeAndWait finishes this on the event thread before super.setVisible runs.
		if (visible && !isVisible()) {
			EventDispatchThreadHelper.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					BgrdPanel backPanel = new BgrdPanel();
					backPanel.setLayout(new BorderLayout());
					setContentPane(backPanel);
					getContentPane().add(getView(), BorderLayout.CENTER);
					getContentPane().add(getButtons(), BorderLayout.SOUTH);
					pack();
					// Bounds saved for the same source id are reused. Otherwise the dialog is
					// fitted to the owner's screen device and centred on the owner.
					if (_builder.gomSourceProvider() > -1 && _lastBounds.containsKey(_builder.gomSourceProvider())) {
						setBounds(_lastBounds.get(_builder.gomSourceProvider()));
					} else {
						GuiUtil.fitToDevice(GomModuleDialog.this, getOwner().getGraphicsConfiguration().getDevice());
						de.galbevo.common.gui.GuiUtil.centerWindow(GomModuleDialog.this, getOwner());
					}
				}
			});
		}
		super.setVisible(visible);
	}

	public Data getData() {
		return getView().getData();
	}

	public boolean hasChanged() {
		return getView().hasChanged();
	}
}
