/*
 * Provides a shared find-and-replace dialog for any Searchable text source. getInstance keeps one
 * FindReplace and only swaps its target. A search turns the input into a Pattern, escaped unless
 * regex mode is on, collects every match offset, and selects the first match at or after the
 * caret, wrapping to the first one. In replace mode a modal ReplaceDialog instead steps the same
 * Matcher through the text, replacing or skipping each occurrence, and keeps an offset because
 * after each replacement the matcher scans only the rest of the text. The search history, replace
 * history and the two option flags persist between dialog openings.
 */
package de.galbevo.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class FindReplace {
	/**
	 * UIManager defaults key read by createContentPane; if it maps to a Class, instances of that
	 * class become the content panes of both dialogs.
	 */
	public static final String DIALOG_CONTENT_PANE_CLASS = "Dialog.contentPaneClass";

	/**
	 * Static, so the search history outlives any dialog; ExtensibleComboBoxModel moves a repeated
	 * entry to the top and keeps at most 20.
	 */
	private static final ExtensibleComboBoxModel _searchStringModel = new ExtensibleComboBoxModel();

	private static final ExtensibleComboBoxModel _replaceStringModel = new ExtensibleComboBoxModel();

	private static final Insets _emptyInsets = new Insets(0, 0, 0, 0);

	/**
	 * MULTILINE is set in both modes so ^ and $ match at each line break; UNICODE_CASE extends
	 * case folding beyond ASCII.
	 */
	private static final int _caseInsensitiveFlags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE;

	private static final int _caseSensitiveFlags = Pattern.MULTILINE;

	private static final Class<?> LOGGER = FindReplace.class;

	private JDialog _jDialog;

	private Searchable _searchable;

	/**
	 * Start and exclusive end offsets of every match in the target text, in ascending order;
	 * cleared when the target or the search changes and refilled by buildMatches.
	 */
	private final List<int[]> _matches;

	/**
	 * Stays null until the first search compiles a pattern, and while it is null findNext,
	 * findPrevious and canFind do nothing or return false.
	 */
	private Matcher _matcher;

	private boolean _ignoreCase;

	private boolean _findRegex;

	private boolean _replaceMode;

	/**
	 * Placeholder target used when none is given: no component, empty text and canReplace false,
	 * so showFindDialog(true) returns early and searches find nothing.
	 */
	private static final Searchable EMPTY_SEARCHABLE = new Searchable() {

		@Override
		public Component getComponent() {
			return null;
		}

		@Override
		public CharSequence getCharSequence() {
			return "";
		}

		@Override
		public boolean isSearchable() {
			return false;
		}

		@Override
		public boolean canReplace() {
			return false;
		}

		@Override
		public void setSelection(final int start, final int end) {
		}

		@Override
		public boolean replace(final int start, final int end, final String newText) {
			return true;
		}

		@Override
		public int getCaretOffset(final boolean fw) {
			return 0;
		}

		@Override
		public void resetHighlights() {
		}

		@Override
		public void addHighlight(final int start, final int end) {
		}

		@Override
		public void startReplaceAll(final String operationDescription) {
		}

		@Override
		public void finishReplaceAll() {
		}
	};

	/**
	 * Created by the first getInstance call; later calls only retarget it, so a bundle passed
	 * after that is ignored.
	 */
	private static FindReplace INSTANCE;

	/**
	 * The compiled regular expression (representing the text to find)
	 */
	private Pattern _pattern;

	/**
	 * Localization abstraction.
	 */
	private Localizer _localizer;

	public static FindReplace getInstance(final Searchable searchable) {
		return getInstance(searchable, null);
	}

	public static FindReplace getInstance(final Searchable searchable, final ResourceBundle bundle) {
		if (INSTANCE == null) {
			INSTANCE = new FindReplace(searchable, bundle);
		} else {
			INSTANCE.setSearchable(searchable);
		}

		return INSTANCE;
	}

	/**
	 * Starts case-insensitive, literal and in find mode. A given bundle becomes a localizer that
	 * looks up the key and ignores any arguments.
	 */
	private FindReplace(final Searchable searchable, final ResourceBundle bundle) {
		_searchable = searchable != null ? searchable : EMPTY_SEARCHABLE;
		_matches = new ArrayList<int[]>();
		_ignoreCase = true;
		_findRegex = false;
		_replaceMode = false;

		if (bundle != null) {
			withLocalizer(new Localizer() {
				@Override
				public String getMessage(final String key, final String... args) throws MissingResourceException {
					return bundle.getString(key);
				}
			});
		}
	}

	/**
	 * Compared by identity, so passing the current target again keeps the cached matches; a null
	 * target is replaced by the placeholder.
	 */
	public void setSearchable(final Searchable searchable) {
		if (_searchable != searchable) {
			_searchable = searchable;
			if (_searchable == null) {
				_searchable = EMPTY_SEARCHABLE;
			}

			_matches.clear();
		}
	}

	/**
	 * Only records the text in the history and puts the selection at offset 0; no search runs.
	 */
	public void setTextToFind(final String textToFind) {
		getSearchStringModel().add(textToFind);

		_searchable.setSelection(0, 0);
	}

	/**
	 * Runs a search without showing the dialog. The selection is moved to offset 0 first, and an
	 * invalid regular expression is only logged at debug level, with no message to the user.
	 */
	public void find(final String searchText, final boolean ignoreCase, final boolean findRegex) {
		_replaceMode = false;
		_ignoreCase = ignoreCase;
		_findRegex = findRegex;
		getSearchStringModel().add(searchText);

		_searchable.setSelection(0, 0);

		try {
			find(searchText, "");
		} catch (final IllegalArgumentException e) {
			Logging.logDebug("Invalid regular expression syntax: '" + searchText + "'.", e, LOGGER);
		}
	}

	/**
	 * True only after a pattern was compiled and at least one match was found; the cached matches
	 * may not reflect later edits.
	 */
	public boolean canFind() {
		return _matcher != null && !_matches.isEmpty();
	}

	public void resetHighlights() {
		_searchable.resetHighlights();
	}

	/**
	 * A replace request on a target that cannot replace is ignored without any message.
	 */
	public void showFindDialog(final boolean replaceMode) {
		if (replaceMode && !_searchable.canReplace()) {
			return;
		}

		_replaceMode = replaceMode;
		getDialog().setVisible(true);
	}

	public final FindReplace withLocalizer(final Localizer localizer) {
		_localizer = localizer;
		return this;
	}

	private Localizer getLocalizer() {
		if (_localizer == null) {
			_localizer = Localizer.KeyIdentityLocalizer.INSTANCE;
		}

		return _localizer;
	}

	private String getMessage(final String key) {
		return getLocalizer().getMessage(key);
	}

	/**
	 * Reuses the dialog only while its parent is still the window of the current target; otherwise
	 * the old one is disposed and a new one is built.
	 */
	private JDialog getDialog() {

		final Window owner = SwingUtilities.getWindowAncestor(_searchable.getComponent());

		if (_jDialog != null) {
			if (_jDialog.getParent() == owner) {
				return _jDialog;
			}

			_jDialog.dispose();
		}

		// A null owner falls to the last branch; casting null to Frame succeeds and gives an
		// ownerless dialog.
		if (owner instanceof JDialog) {
			_jDialog = new SelfDisposingDialog((Dialog) owner, getMessage("de.galbevo.common.gui.FindReplace_Find"), true);
		} else if (owner instanceof JWindow) {
			_jDialog = SelfDisposingDialog.create(null, true);
		} else {
			_jDialog = new SelfDisposingDialog((Frame) owner, getMessage("de.galbevo.common.gui.FindReplace_Find"), true);
		}
		final Container contentPane = createContentPane();
		_jDialog.setContentPane(contentPane);
		final Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);

		final JPanel pnlInput = new JPanel();
		pnlInput.setBorder(border);
		pnlInput.setOpaque(false);
		pnlInput.setLayout(new GridBagLayout());

		final JComboBox<String> cbxSearchText = new JComboBox<String>(getSearchStringModel());
		// While the dialog is visible, each hierarchy change selects the whole search text, so
		// typing overwrites the previous search.
		_jDialog.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(final HierarchyEvent e) {
				if (_jDialog.isVisible()) {
					cbxSearchText.getEditor().selectAll();
				}
			}
		});

		final JLabel lblSearchText = new MnemonicLabel(getMessage("de.galbevo.common.gui.FindReplace_&Text_to_find"), cbxSearchText);
		cbxSearchText.setEditable(true);

		pnlInput.add(lblSearchText, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
				GridBagConstraints.NONE, _emptyInsets, 2, 2));
		pnlInput.add(cbxSearchText, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
				GridBagConstraints.BOTH, _emptyInsets, 2, 2));

		final JComboBox<String> cbxReplaceText = new JComboBox<String>(_replaceStringModel);

		final JLabel lblReplaceText = new MnemonicLabel(getMessage("de.galbevo.common.gui.FindReplace_&Replace_with"),
				cbxReplaceText);
		cbxReplaceText.setEditable(true);
		pnlInput.add(lblReplaceText, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
				GridBagConstraints.NONE, _emptyInsets, 2, 2));
		pnlInput.add(cbxReplaceText, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
				GridBagConstraints.BOTH, _emptyInsets, 2, 2));

		// On each activation the replace row is shown or hidden to match _replaceMode; pack
		// recomputes the height, and the earlier width is restored so a widened dialog keeps its
		// width.
		_jDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(final WindowEvent e) {
				cbxReplaceText.setVisible(_replaceMode);
				lblReplaceText.setVisible(_replaceMode);
				final int w = _jDialog.getWidth();
				_jDialog.pack();
				_jDialog.setSize(w, _jDialog.getHeight());
			}
		});

		contentPane.add(pnlInput, BorderLayout.NORTH);

		final JPanel pnlOptions = new JPanel();
		pnlOptions.setOpaque(false);
		pnlOptions.setBorder(border);
		pnlOptions.setLayout(new BoxLayout(pnlOptions, BoxLayout.PAGE_AXIS));
		pnlOptions.setBorder(new TitledBorder(getMessage("de.galbevo.common.gui.FindReplace_Options")));

		final JCheckBox chbCaseSensitive = new MnemonicCheckBox(getMessage("de.galbevo.common.gui.FindReplace_&Case_sensitive"));
		// The model reads and flips _ignoreCase instead of keeping its own state, so a rebuilt
		// dialog shows the remembered option. It is inverted because the box means case-sensitive.
		chbCaseSensitive.setModel(new DefaultButtonModel() {
			@Override
			protected void fireActionPerformed(final ActionEvent e) {
				_ignoreCase = !_ignoreCase;
				super.fireActionPerformed(e);
			}

			@Override
			public boolean isSelected() {
				return !_ignoreCase;
			}
		});
		chbCaseSensitive.setOpaque(false);
		pnlOptions.add(chbCaseSensitive);

		final JCheckBox chbRegularExpression = new MnemonicCheckBox(getMessage("de.galbevo.common.gui.FindReplace_&Regular_expressions"));
		// Same scheme as the case box, backed by _findRegex without inversion.
		chbRegularExpression.setModel(new DefaultButtonModel() {
			@Override
			protected void fireActionPerformed(final ActionEvent e) {
				_findRegex = !_findRegex;
				super.fireActionPerformed(e);
			}

			@Override
			public boolean isSelected() {
				return _findRegex;
			}
		});
		chbRegularExpression.setOpaque(false);
		pnlOptions.add(chbRegularExpression);

		contentPane.add(pnlOptions, BorderLayout.CENTER);
		final JPanel pnlButtons = new JPanel();
		pnlButtons.setOpaque(false);
		pnlButtons.setBorder(border);
		pnlButtons.setLayout(new FlowLayout(FlowLayout.TRAILING));
		pnlButtons.add(Box.createGlue());

		// A null selection does nothing. An invalid pattern shows the host error message. In find
		// mode a miss shows the no-match dialog; in replace mode find always returns false, and
		// ReplaceDialog reports its own misses.
		final AbstractAction okAction = new AbstractAction(getMessage("de.galbevo.common.gui.FindReplace_Ok")) {
			public void actionPerformed(final ActionEvent e) {
				final Object textToFind = cbxSearchText.getSelectedItem();
				if (textToFind == null) {
					return;
				}

				final Object replaceText = cbxReplaceText.getSelectedItem();

				final boolean matchFound;
				try {
					matchFound = find(textToFind.toString(), replaceText != null ? replaceText.toString() : "");
				} catch (final IllegalArgumentException ex) {
					displayInvalidRegularExpressionError();
					return;
				}

				if (!matchFound && !_replaceMode) {
					showNoMatchDialog();
				}
			}
		};

		final JButton btnOk = new MnemonicButton(okAction);
		pnlButtons.add(btnOk);

		// Set again on every activation so Enter always triggers OK.
		_jDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(final WindowEvent e) {
				_jDialog.getRootPane().setDefaultButton(btnOk);
			}
		});

		final AbstractAction escAction = new AbstractAction(getMessage("de.galbevo.common.gui.FindReplace_Cancel")) {

			public void actionPerformed(final ActionEvent e) {
				FindReplace.this.cancel();
			}
		};
		final MnemonicButton btnCancel = new MnemonicButton(escAction);
		pnlButtons.add(btnCancel);
		// Escape anywhere in the focused dialog runs the same cancel action as the button.
		pnlButtons.registerKeyboardAction(escAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		contentPane.add(pnlButtons, BorderLayout.SOUTH);

		_jDialog.pack();

		GuiUtil.centerWindow(_jDialog, owner);
		return _jDialog;
	}

	private void displayInvalidRegularExpressionError() {
		// The message text comes from the host's LocalizationAgent rather than from this class's
		// Localizer.
		final SpecialistsBroker specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(LookUp.getNotNull(GuiHost.class));

		final LocalizationAgent la = specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
		final OperationAgent oa = specialistsBroker.requireSpecialist(OperationAgent.TYPE);
		final RequestOperation errorOperation = Objects.requireNonNull(oa.getOperation(RequestOperation.TYPE));
		errorOperation.setKind(RequestOperation.Kind.ERROR);
		errorOperation.perform(la.getMessage("de.galbevo.common.gui.FindReplace_Invalid_regular_expression"));
	}

	/**
	 * Falls back to a plain JPanel when the defaults name no class or instantiation fails; the
	 * failure is logged.
	 */
	private Container createContentPane() {
		final Object contentPaneClass = UIManager.getDefaults().get(DIALOG_CONTENT_PANE_CLASS);
		if (contentPaneClass instanceof Class) {
			try {
				//noinspection unchecked
				return (Container) ((Class) contentPaneClass).newInstance();
			} catch (final Exception e) {
				Logging.logError("cannot create instance of " + contentPaneClass, e, FindReplace.class);
			}
		}
		return new JPanel();
	}

	private ExtensibleComboBoxModel getSearchStringModel() {
		return _searchStringModel;
	}

	/**
	 * Only the find dialog's cancel action calls this, so _jDialog is set by then.
	 */
	private void cancel() {
		_jDialog.setVisible(false);
		_jDialog.dispose();
	}

	/**
	 * Closes the find dialog first so the selection and any follow-up dialog appear over the text.
	 * An empty search returns false before anything is compiled, which the OK action reports as no
	 * match.
	 */
	private boolean find(final String searchText, final String _replace) throws IllegalArgumentException {
		_matches.clear();

		if (_jDialog != null) {
			_jDialog.setVisible(false);
			_jDialog.dispose();
		}

		if (searchText.isEmpty()) {
			return false;
		}

		_searchStringModel.add(searchText);

		String pattern = searchText;
		String replace = _replace;

		if (_replaceMode) {
			// string2Pattern escapes backslash and $, the only characters appendReplacement treats
			// specially, so a literal replacement such as "a$1" is inserted as typed. In regex
			// mode $1 refers to a group.
			_replaceStringModel.add(replace);

			if (!_findRegex) {
				replace = string2Pattern(replace);
			}
		}

		if (!_findRegex) {
			pattern = string2Pattern(pattern);
		}

		// An invalid pattern throws PatternSyntaxException, a subclass of
		// IllegalArgumentException, which both callers catch.
		_pattern = Pattern.compile(pattern, _ignoreCase ? _caseInsensitiveFlags : _caseSensitiveFlags);

		_matcher = _pattern.matcher(_searchable.getCharSequence());

		if (_replaceMode) {
			// The dialog is modal, so this returns only after the replace session ends.
			create(replace).setVisible(true);
			return false;
		} else {
			return findNext();
		}
	}

	/**
	 * Reads the text again so edits since the last search are reflected. It replaces _matcher,
	 * which is left at the end of the input.
	 */
	private void buildMatches() {
		_matches.clear();
		_matcher = _pattern.matcher(_searchable.getCharSequence());
		while (_matcher.find()) {
			_matches.add(new int[] { _matcher.start(), _matcher.end() });
		}
	}

	/**
	 * Rebuilds all matches before each step so offsets follow edits made since the previous step.
	 */
	public boolean findNext() {
		if (_searchable == null || _matcher == null) {
			return false;
		}

		buildMatches();
		return _findNext();
	}

	/**
	 * Selects the first match starting at or after the forward caret offset, else wraps to the
	 * first. With matches at 3, 10 and 20: caret 12 gives 20, caret 25 gives 3.
	 */
	private boolean _findNext() {
		final int len = getMatchCount();
		if (len == 0) {
			return false; // no match
		}

		final int pos = _searchable.getCaretOffset(true);
		for (int i = 0; i < len; i++) {
			final int[] match = _matches.get(i);
			if (match[0] >= pos) {
				highlightMatch(match);
				return true;
			}
		}

		// wrap-around
		highlightMatch(_matches.get(0));
		return true;
	}

	/**
	 * Unlike findNext, this does not rebuild, so it works on the cached matches unless they are
	 * empty.
	 */
	public void findPrevious() {
		if (_searchable == null || _matcher == null) {
			return;
		}

		_findPrevious();
	}

	private void _findPrevious() {
		final int len = getMatchCount();
		if (len == 0) {
			return;
		}

		final int pos = _searchable.getCaretOffset(false);
		// The comparison is strict, so a match starting exactly at the caret is skipped. With
		// matches at 3, 10 and 20: caret 10 gives 3, caret 2 wraps to 20.
		for (int i = len - 1; i >= 0; i--) {
			final int[] match = _matches.get(i);
			if (match[0] < pos) {
				highlightMatch(match);
				return;
			}
		}

		// wrap-around
		highlightMatch(_matches.get(len - 1));
	}

	private void highlightMatch(final int[] match) {
		_searchable.setSelection(match[0], match[1]);
	}

	/**
	 * Refills the matches lazily when the cache is empty; the result is 0 only when the text has
	 * no match.
	 */
	private int getMatchCount() {
		if (_searchable == null || _matcher == null) {
			return 0;
		}

		final int result = _matches.size();
		if (result == 0) {
			buildMatches();
			return _matches.size();
		}

		return result;
	}

	/**
	 * Prefixes each regex metacharacter with a backslash and copies every other character
	 * unchanged, for example "a.b" becomes "a\.b". Doubling the capacity covers the case where
	 * every character is escaped.
	 */
	private String string2Pattern(final String str) {
		final int len = str.length();
		final StringBuilder patternSource = new StringBuilder(len * 2);
		char c;
		for (int i = 0; i < len; i++) {
			c = str.charAt(i);
			switch (c) {
			case '\\':
			case '$':
			case '[':
			case ']':
			case '{':
			case '}':
			case '(':
			case ')':
			case '.':
			case '*':
			case '+':
			case '?':
			case '^':
			case '|':
				patternSource.append('\\');
				break;
			default:
			}
			patternSource.append(c);
		}
		return patternSource.toString();
	}

	/**
	 * add moves an existing equal entry to index 0 instead of duplicating it, then selects it. The
	 * item must not be null, since equals is called on it.
	 */
	private static class ExtensibleComboBoxModel extends DefaultComboBoxModel<String> {
		ExtensibleComboBoxModel() {
			super();
		}

		public void add(final String item) {
			for (int i = 0; i < getSize(); i++) {
				final String s = getElementAt(i);
				if (item.equals(s)) {
					removeElementAt(i);
					break;
				}
			}

			insertElementAt(item, 0);

			// Inserting into a full list of 20 makes 21 entries, so the oldest, now at index 20,
			// is dropped.
			if (getSize() == 21) {
				removeElementAt(20);
			}

			setSelectedItem(item);
		}
	}

	private void showNoMatchDialog() throws HeadlessException {
		create(null).setVisible(true);
	}

	/**
	 * Owner is cast to Frame or Dialog; any other window gets an ownerless dialog.
	 */
	private ReplaceDialog create(final String replace) throws HeadlessException {
		final Window owner = SwingUtilities.getWindowAncestor(_searchable.getComponent());
		final ReplaceDialog dlg;
		if (owner instanceof Frame) {
			dlg = new ReplaceDialog((Frame) owner);
		} else if (owner instanceof Dialog || owner == null) {
			dlg = new ReplaceDialog((Dialog) owner);
		} else {
			dlg = new ReplaceDialog((Frame) null);
		}
		dlg.setModal(true);
		dlg.setTitle(getMessage("de.galbevo.common.gui.FindReplace_Find"));
		// A null replacement means only the no-match message is shown; otherwise the dialog
		// positions on the next match or falls back to that message.
		if (replace != null) {
			dlg.initMatch(replace);
		} else {
			dlg.initNoMatch();
		}
		return dlg;
	}

	/**
	 * Interactive replace loop driven by the outer _matcher. After a replacement the matcher scans
	 * only the tail of the text, so its offsets are relative to _delta.
	 */
	private class ReplaceDialog extends SelfDisposingDialog {
		/**
		 * Offset in the full text at which the matcher's current input begins; 0 while it scans
		 * the whole text.
		 */
		private int _delta;
		/**
		 * Subtracted from the match start to strip the text before the match from
		 * appendReplacement output; reset to 0 whenever the matcher is reset.
		 */
		private int _last;

		ReplaceDialog(final Frame owner) throws HeadlessException {
			super(owner);
		}

		ReplaceDialog(final Dialog owner) throws HeadlessException {
			super(owner);
		}

		/**
		 * _delta is still 0 for a new dialog. Matches starting before the caret are skipped; if
		 * none remain, the matcher restarts at the text start. With matches at 3, 10 and 20, caret
		 * 12 gives 20, caret 25 wraps to 3.
		 */
		private void initMatch(final String replace) {
			final int dot = _searchable.getCaretOffset(true) + _delta;

			if (_matcher.find()) {
				while (_matcher.start() < dot) {
					if (!_matcher.find()) {
						_matcher.reset(_searchable.getCharSequence());
						_delta = 0;
						_matcher.find();
						break;
					}
				}

				setContentPane(FindReplace.this.createContentPane());
				init(replace);
				highlightMatch();
			} else {
				initNoMatch();
			}
		}

		/**
		 * Shown when the search had no match; its OK button only closes it.
		 */
		private void initNoMatch() {
			setContentPane(FindReplace.this.createContentPane());

			final JLabel lblMessage = new JLabel(FindReplace.this.getMessage("de.galbevo.common.gui.FindReplace_No_match_found"),
					UIManager.getIcon("OptionPane.informationIcon"), SwingConstants.LEADING);
			getContentPane().add(lblMessage, BorderLayout.LINE_START);

			final JPanel pnlButtons = new JPanel();
			pnlButtons.setOpaque(false);
			pnlButtons.setLayout(new FlowLayout(FlowLayout.TRAILING));
			pnlButtons.add(Box.createGlue());

			getContentPane().add(pnlButtons, BorderLayout.PAGE_END);

			final MnemonicButton btnOk = new MnemonicButton(new AbstractAction(FindReplace.this.getMessage("de.galbevo.common.gui.FindReplace_Ok")) {
				@Override
				public void actionPerformed(final ActionEvent e) {
					setVisible(false);
					dispose();
				}
			});
			getRootPane().setDefaultButton(btnOk);
			pnlButtons.add(btnOk);

			pack();
			setLocationRelativeTo(getOwner());
		}

		/**
		 * Builds the question dialog with Replace as the default button, plus Skip, All, and
		 * Cancel, which Escape also triggers.
		 */
		private void init(final String replace) {
			final Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			final JLabel lblQuestion = new MnemonicLabel(FindReplace.this.getMessage("de.galbevo.common.gui.FindReplace_Do_you_want_to_&replace_this_occurence?"),
					UIManager.getIcon("OptionPane.questionIcon"), SwingConstants.LEADING);
			lblQuestion.setBorder(border);
			getContentPane().add(lblQuestion, BorderLayout.LINE_START);

			final JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 5));
			pnlButtons.setBorder(border);
			pnlButtons.setOpaque(false);
			pnlButtons.add(Box.createGlue());

			getContentPane().add(pnlButtons, BorderLayout.PAGE_END);

			final MnemonicButton btnReplace = new MnemonicButton(new AbstractAction(FindReplace.this.getMessage("de.galbevo.common.gui.FindReplace_&Replace")) {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The dialog closes when no further match exists after the current one;
					// Replace never wraps.
					if (!replaceCurrent(replace, false)) {
						dispose();
					}
				}
			});
			pnlButtons.add(btnReplace);
			getRootPane().setDefaultButton(btnReplace);

			final MnemonicButton btnSkip = new MnemonicButton(new AbstractAction(FindReplace.this.getMessage("de.galbevo.common.gui.FindReplace_&Skip")) {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Skip wraps to the start of the text, and findNextReplacement closes the
					// dialog itself when that finds nothing.
					if (!findNextReplacement(true)) {
						dispose();
					}
				}
			});
			pnlButtons.add(btnSkip);

			final MnemonicButton btnAll = new MnemonicButton(new AbstractAction(FindReplace.this.getMessage("de.galbevo.common.gui.FindReplace_&All")) {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The undo description reads "Replace: <pattern> -> <replacement>". The
					// finally block ensures finishReplaceAll runs even if a replacement throws.
					// Passing wrap false stops at the end of the text, so text that was just
					// inserted is never rescanned.
					_searchable.startReplaceAll(FindReplace.this.getMessage("de.galbevo.common.gui.FindReplace_Replace") + ": " + _pattern.pattern() + " -> " + replace);
					try {
						while (replaceCurrent(replace, false)) {
							// nothing
						}
					} finally {
						_searchable.finishReplaceAll();
					}

					dispose();
				}
			});
			pnlButtons.add(btnAll);

			final AbstractAction escAction = new AbstractAction(FindReplace.this.getMessage("de.galbevo.common.gui.FindReplace_Cancel")) {

				public void actionPerformed(final ActionEvent e) {
					dispose();
				}
			};

			pnlButtons.registerKeyboardAction(escAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			pnlButtons.add(new MnemonicButton(escAction));

			pack();
			setLocationRelativeTo(getOwner());
		}

		/**
		 * Replaces the current match in the target, then restarts the matcher after the inserted
		 * text. For example, with "aXbXc", X and "YY": the first match is at 1 with _delta 0, and
		 * "YY" replaces [1,2). If the backward caret offset is then 1, _delta becomes 3, the
		 * matcher scans "bXc", and its match at 1 maps to 4.
		 */
		boolean replaceCurrent(final String replace, final boolean wrap) {
			final int shiftedStart = _matcher.start() + _delta;
			final int lengthOld = _matcher.end() - _matcher.start();

			// cope with $n and \ in replace pattern
			final StringBuffer sb = new StringBuffer();
			_matcher.appendReplacement(sb, replace);
			// appendReplacement writes the text from the append position up to the match, then the
			// expanded replacement; dropping that prefix leaves only the replacement.
			final String newText = sb.substring(_matcher.start() - _last);

			// Read before the target is modified, while the current match is still selected.
			_delta = _searchable.getCaretOffset(false) + newText.length();

			_searchable.replace(shiftedStart, shiftedStart + lengthOld, newText);

			final CharSequence newSource = _searchable.getCharSequence();
			_last = 0;

			// Nothing is left to scan once the offset reaches the end of the new text, which also
			// keeps subSequence within range.
			if (_delta >= newSource.length()) {
				return false;
			}

			// Matches are searched only after the inserted text, so highlightMatch adds _delta to
			// map them back to full-text offsets.
			_matcher.reset(newSource.subSequence(_delta, newSource.length()));
			return findNextReplacement(wrap);
		}

		/**
		 * Advances to the next match. Without wrap, running out returns false and leaves the
		 * dialog to the caller.
		 */
		boolean findNextReplacement(final boolean wrap) {
			final int dot = _searchable.getCaretOffset(true);
			if (!_matcher.find()) {
				// When wrapping, the matcher restarts on the whole text with _delta 0. The dialog
				// stays open only if the forward caret offset differs from the one read on entry;
				// otherwise, or when there is no match at all, it closes and returns false.
				if (wrap) {
					_matcher.reset(_searchable.getCharSequence());
					_delta = 0;
					if (_matcher.find()) {
						if (dot != _searchable.getCaretOffset(true)) {
							_last = 0;
						} else {
							setVisible(false);
							dispose();
							return false;
						}
					} else {
						setVisible(false);
						dispose();
						return false;
					}
				} else {
					return false;
				}
			}

			highlightMatch();
			return true;
		}

		/**
		 * Converts matcher offsets, which are relative to the scanned tail, to full-text offsets.
		 */
		private void highlightMatch() {
			_searchable.setSelection(_matcher.start() + _delta, _matcher.end() + _delta);
		}
	}
}
