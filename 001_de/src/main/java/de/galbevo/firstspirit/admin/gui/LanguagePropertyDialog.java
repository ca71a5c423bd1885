/*
 * Runs a dialog that collects a language's name, abbreviation, ISO language code, country code and
 * one display name for each existing language. Edits to the name, abbreviation, language code or
 * any display-name field fire document events. Each event reruns updateButtonStates, which turns
 * the label of each invalid field red and enables OK only when all three checks pass. Callers may
 * call setLanguage to prefill the fields, then call getResult, which shows the dialog and returns
 * the flag that the OK and Cancel actions set, and then read the getters. Display-name fields are
 * stored in the same order as the languages list, so one index addresses both.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Creates a dialog to specify the properties of a language. 
 */
public class LanguagePropertyDialog extends SelfDisposingDialog
		implements ActionListener, DocumentListener, KeyListener {
	/**
	 * Filled from Locale.getISOLanguages(); the language field is valid only when its text is one
	 * of these codes.
	 */
	private final Set<String> _allowedIsoLangs;
	/**
	 * Compared with the exact name text through Set.contains, so matching is case-sensitive.
	 */
	private final Set<String> _forbiddenNames;
	private final Set<String> _forbiddenAbbreviations;
	private JButton _okBtn;
	private JButton _cancelBtn;

	private JLabel _nameLbl;
	private JLabel _abbreviationLbl;
	private JLabel _languageLbl;
	private FsTextField _nameTF;
	private RestrictedTextField _abbreviationTf;
	private RestrictedTextField _languageTf;
	private RestrictedTextField _countryTf;

	/**
	 * Default label color, captured before any label can be turned red, so that labels of valid
	 * fields can be reset to it.
	 */
	private Color _labelForeground;

	private final SpecialistsBroker _broker;
	/**
	 * Parallel to _displayNameTfs: the text field at index i holds the display name for the
	 * language at index i.
	 */
	private List<Language> _languages;
	private List<FsTextField> _displayNameTfs;
	/**
	 * Set to true by the OK action and to false by the Cancel action, then returned by getResult.
	 */
	private boolean _ok;
	private int _currentLanguageIndex;

	/**
	 * Creates the dialog.
	 * 
	 * @param parent parent window
	 * @param broker specialists broker
	 * @param languages existing languages
	 * @param forbiddenNames names, which no language may have
	 * @param forbiddenAbbreviations abbreviations, which no language may have
	 * @throws HeadlessException if headless
	 */
	public LanguagePropertyDialog(final Window parent, final SpecialistsBroker broker,
			final List<Language> languages, final Set<String> forbiddenNames,
			final Set<String> forbiddenAbbreviations) throws HeadlessException {
		super(parent, true);
		_broker = broker;
		_languages = languages;
		_forbiddenNames = forbiddenNames;
		_forbiddenAbbreviations = forbiddenAbbreviations;
		final String[] isoLangs = Locale.getISOLanguages();
		_allowedIsoLangs = new HashSet<String>(Arrays.asList(isoLangs));
		// Sized to the language count because exactly one display-name field is added per
		// language.
		_displayNameTfs = new ArrayList<FsTextField>(languages.size());
		_currentLanguageIndex = -1;
		
		final ExtendedResourceBundle rb = LookUp.get(ExtendedResourceBundle.class);
		assert rb != null; // is always defined in FirstSpirit
		
		this.setTitle(rb.getString("fs-resource.fs.admin.gui.LanguagePropertyDialog_Title"));
		
		// set the layout
		final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
		double p = TableLayoutConstants.PREFERRED;
		double f = TableLayoutConstants.FILL;
		// Two columns, preferred-width labels and filling fields; four preferred rows for the
		// property fields and a last, filling row for the display-name panel.
		final TableLayout tl = new TableLayout(new double[] { p, f },
				new double[] { p, p, p, p, f });
		tl.setHGap(2);
		tl.setVGap(2);

		final JPanel panel = new JPanel(tl);
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		_nameLbl = new JLabel(rb.getString("fs.admin_NameMsg"));
		_labelForeground = _nameLbl.getForeground();
		panel.add(_nameLbl, cb.at(0, 0));
		_nameTF = new FsTextField(15);
		_nameTF.getDocument().addDocumentListener(this);
		panel.add(_nameTF, cb.at(1, 0));

		_abbreviationLbl = new JLabel(rb.getString("de.galbevo.firstspirit.admin_AbbrevMsg"));
		panel.add(_abbreviationLbl, cb.at(0, 1));
		_abbreviationTf = new RestrictedTextField(20,
				"-_abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		_abbreviationTf.setToUpperCase(true);
		_abbreviationTf.getDocument().addDocumentListener(this);
		panel.add(_abbreviationTf, cb.at(1, 1));
		_languageLbl = new JLabel(rb.getString("de.galbevo.firstspirit.admin_LanguageAbbrevMsg"));
		panel.add(_languageLbl, cb.at(0, 2));
		_languageTf = new RestrictedTextField(20, 2);
		_languageTf.setToLowerCase(true);
		_languageTf.getDocument().addDocumentListener(this);
		panel.add(_languageTf, cb.at(1, 2));
		panel.add(new JLabel(rb.getString("de.galbevo.firstspirit.admin_LanguageLandMsg")),
				cb.at(0, 3));
		// The country field gets no document listener, so it is never validated and typing in it
		// does not rerun updateButtonStates; any value, including empty, is accepted.
		_countryTf = new RestrictedTextField(20, 2);
		_countryTf.setAllowedCharset("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
		_countryTf.setToUpperCase(true);
		panel.add(_countryTf, cb.at(1, 3));
		
		// One preferred-height row per existing language; with an empty list the array is empty
		// and the names panel has no rows.
		final double[] rows = new double[_languages.size()];
		for (int i = 0; i < _languages.size(); i++) {
			rows[i] = p;
		}
		final JPanel displayNamesPanel = new JPanel(new BorderLayout());
		final TableLayout tl2 = new TableLayout(new double[] { p, f }, rows);
		tl2.setHGap(4);
		tl2.setVGap(2);
		final JPanel namesCenterPanel = new JPanel(tl2);
		final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
		// Row i gets the label and field for language i, and adding to _displayNameTfs in the same
		// loop keeps the index alignment that setLanguage and getDisplayName rely on.
		for (int i = 0; i < _languages.size(); i++) {
			final Language language = _languages.get(i);
			final JLabel displayNameLbl = new JLabel(uiAgent.getDisplayName(language));
			namesCenterPanel.add(displayNameLbl, cb.at(0, i));
			final FsTextField displayNameTf = new FsTextField(15);
			displayNameTf.getDocument().addDocumentListener(this);
			_displayNameTfs.add(displayNameTf);
			namesCenterPanel.add(displayNameTf, cb.at(1, i));
		}
		final JScrollPane sp = new JScrollPane(namesCenterPanel);
		// Keeps the panel's preferred width but caps the height at 100 pixels: eight rows needing
		// 160 pixels show 100 and scroll, while rows needing 60 pixels show all 60.
		sp.setPreferredSize(new Dimension((int) namesCenterPanel.getPreferredSize().getWidth(), 
				Math.min(100, (int) namesCenterPanel.getPreferredSize().getHeight())));
		sp.setBorder(null);
		displayNamesPanel.add(sp, BorderLayout.CENTER);
		displayNamesPanel.setBorder(BorderFactory.createTitledBorder(rb.getString("fs-resource.fs.admin.gui.LanguagePropertyDialog_DisplayNames")));
		// Spans both columns of the filling last row, so the display-name list takes all extra
		// vertical space.
		panel.add(displayNamesPanel, cb.at(0, 4, 1, 4));
		
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		_okBtn = new FsButton(rb.getString("global_OK"));
		_okBtn.addActionListener(new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				_ok = true;
				setVisible(false);
			}
		});
		_okBtn.setOpaque(false);
		// Lets Enter and Escape work while a button has focus, through keyReleased.
		_okBtn.addKeyListener(this);
		buttonPanel.add(_okBtn);

		_cancelBtn = new FsButton(rb.getString("global_Cancel"));
		// Set cancel action
		_cancelBtn.addActionListener(new AbstractAction() {
			// On Click
			public void actionPerformed(final ActionEvent e) {
				_ok = false;
				setVisible(false);
			}
		});
		_cancelBtn.setOpaque(false);
		_cancelBtn.addKeyListener(this);
		buttonPanel.add(_cancelBtn);

		this.setLayout(new BorderLayout());
		this.add(panel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);

		// Validates once before showing, so with empty fields OK starts disabled and the name,
		// abbreviation and language labels are red.
		updateButtonStates();
		this.pack();
		GuiUtil.centerWindowOnScreen(this);
	}

	/**
	 * Sets, whether the abbreviation text field is editable.
	 * 
	 * @param editable <code>true</code> for editable, <code>false</code> otherwise
	 */
	public void setAbbreviationEditable(final boolean editable) {
		_abbreviationTf.setEditable(editable);
	}

	/**
	 * Sets a language, whose properties are set in the text fields.
	 * 
	 * @param language existing language
	 */
	public void setLanguage(final Language language) {
		final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
		// Stays -1 when the language is not in the list.
		_currentLanguageIndex = _languages.indexOf(language);
		_nameTF.setText(language.getName());
		_abbreviationTf.setText(language.getAbbreviation());
		_languageTf.setText(language.getLocale().getLanguage());
		_countryTf.setText(language.getLocale().getCountry());
		// For each language l, fills field i with the display name that the edited language has in
		// l; null becomes an empty string so text from an earlier setLanguage call is cleared.
		for (int i = 0; i < _languages.size(); i++) {
			final Language l = _languages.get(i);
			final String displayName = language.getDisplayName(l);
			if (displayName != null) {
				_displayNameTfs.get(i).setText(displayName);
			} else {
				_displayNameTfs.get(i).setText("");
			}
		}
		// Setting text already fires document events; this call also updates the buttons when no
		// field text actually changed.
		updateButtonStates();
	}

	/**
	 * Get the language name from the text field.
	 * 
	 * @return language name
	 */
	public String getLanguageName() {
		return _nameTF.getText();
	}

	/**
	 * Gets the abbreviation from the text field.
	 * 
	 * @return abbreviation
	 */
	public String getAbbreviation() { 
		return _abbreviationTf.getText(); 
	}

	/**
	 * Gets the language code from the text field.
	 * 
	 * @return language code
	 */
	public String getLanguageCode() { 
		return _languageTf.getText(); 
	}

	/**
	 * Gets the country code from the text field.
	 * 
	 * @return country code
	 */
	public String getCountryCode() { 
		return _countryTf.getText(); 
	}
	
	/**
	 * Gets the display name entered for the given language.
	 * 
	 * @param language existing language
	 * 
	 * @return display name, or <code>null</code> if none was entered
	 */
	public String getDisplayName(final Language language) {
		// An unknown language and an empty field both give null, so callers cannot tell them
		// apart.
		final int index = _languages.indexOf(language);
		if (index != -1) {
			final String name = _displayNameTfs.get(index).getText();
			if (name != null && name.length() > 0) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Gets the result of the dialog.
	 * 
	 * @return <code>true</code> for OK, <code>false</code> otherwise
	 */
	public boolean getResult() {
		// The result is whatever _ok holds after setVisible(true) returns.
		this.setVisible(true);
		return _ok;
	}

	/**
	 * Updates the buttons for enabling.
	 */
	private void updateButtonStates() {
		// Every check runs even after one fails, so all invalid labels turn red at once, not just
		// the first.
		boolean ok = true;
		// check name
		String st = _nameTF.getText();
		// Example: with forbidden names {"Deutsch"}, the text "Deutsch" fails and "deutsch"
		// passes, because contains compares exactly.
		if (st.length() == 0 || _forbiddenNames.contains(st)) {
			ok = false;
			_nameLbl.setForeground(Color.red);
		} else {
			_nameLbl.setForeground(_labelForeground);
		}

		// check abbreviation
		st = _abbreviationTf.getText();
		if (st.length() == 0 || _forbiddenAbbreviations.contains(st)) {
			ok = false;
			_abbreviationLbl.setForeground(Color.red);
		} else {
			_abbreviationLbl.setForeground(_labelForeground);
		}

		// check language
		st = _languageTf.getText();
		// Example: "de" is in the ISO set and passes; "xx" and a single "d" are not in it, so the
		// label turns red and OK is disabled.
		if (st.length() == 0 || !_allowedIsoLangs.contains(st)) {
			ok = false;
			_languageLbl.setForeground(Color.red);
		} else {
			_languageLbl.setForeground(_labelForeground);
		}

		_okBtn.setEnabled(ok);
	}

	/**
	 * {@inheritDoc}
	 */
	public void keyTyped(final KeyEvent ke) {
		// unused
	}

	/**
	 * {@inheritDoc}
	 */
	public void keyPressed(final KeyEvent ke) {
		// unused
	}

	/**
	 * {@inheritDoc}
	 */
	public void keyReleased(final KeyEvent ke) {
		// Escape clicks Cancel and Enter clicks OK, each only while that button is enabled; Enter
		// with OK disabled falls through to the dialog's own key processing.
		if (ke.getKeyCode() == KeyEvent.VK_ESCAPE && _cancelBtn.isEnabled()) {
			_cancelBtn.doClick();
		} else if (ke.getKeyCode() == KeyEvent.VK_ENTER && _okBtn.isEnabled()) {
			_okBtn.doClick();
		} else {
			super.processKeyEvent(ke);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed(final ActionEvent e) {
		// Sets _ok only for the OK source and never resets it; any source hides the dialog.
		if (e.getSource() == _okBtn) {
			_ok = true;
		}
		setVisible(false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void insertUpdate(final DocumentEvent e) {
		// All three document callbacks revalidate, so inserts, removals and attribute changes are
		// treated alike.
		updateButtonStates();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeUpdate(final DocumentEvent e) {
		updateButtonStates();
	}

	/**
	 * {@inheritDoc}
	 */
	public void changedUpdate(final DocumentEvent e) {
		updateButtonStates();
	}

}
