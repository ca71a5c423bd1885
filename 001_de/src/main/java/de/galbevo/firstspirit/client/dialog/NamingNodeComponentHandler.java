/*
 * Creates and manages the text fields of the naming component: one display-name field per
 * editorial language and one UID field. It fills the UID from typed display names, converts UID
 * input, and schedules every change to field text or enabled state on the event dispatch thread.
 * The private UidUpdater listens to the display-name documents and focus events to decide when
 * typed display names should overwrite the UID. setUid and setDisplayName work with it: setting an
 * empty UID re-arms it, and programmatic display names are kept out of its user-edit tracking.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UidAgent;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class NamingNodeComponentHandler {
	/**
	 * Preferred width applied to each display-name field and to the UID field.
	 */
	private final static int MINIMUM_FIELD_WIDTH = 100;

	private final List<Language> _languages;
	
	private final LinkedHashMap<Language, JTextField> _textFields;
	private final CharacterReplacer _characterReplacer;
	private final JTextField _uidField;
	/**
	 * Last state requested through setEnabled, kept so that repeated calls with the same value
	 * schedule nothing.
	 */
	private boolean _enabled = true;

	public NamingNodeComponentHandler(GuiHost host, boolean uidEditable) {
		Project project = host.getProject();
		// Without a project there are no languages, so no display-name fields are created.
		_languages = project != null ? project.getEditorialLanguages() : Collections.<Language>emptyList();
		_textFields = new LinkedHashMap<Language, JTextField>(_languages.size());
		// In this constructor the UID follows display names whenever the UID is editable.
		_uidUpdater = uidEditable ? new UidUpdater() : null;

		for (Language language : _languages) {
			final JTextField textField = new FsTextField();
			if(_uidUpdater!=null) _uidUpdater.register(textField);
			
			GuiUtil.setPreferredWidth(textField, MINIMUM_FIELD_WIDTH);
			textField.setOpaque(true);
			
			_textFields.put(language, textField);
		}
		final Connection connection = host.getConnection();
		// Without a connection _characterReplacer stays null, and setUid then skips the replacer on
		// an editable field.
		_characterReplacer = connection != null ? connection.getServerConfiguration().getUidConversionTable().getCharacterReplacer(false) : null;

		if (uidEditable) {
			final RestrictedTextField uidField = new RestrictedTextField();
			// An editable UID accepts only ASCII letters, digits and underscore, lower-cases
			// input, limits it to 128 characters, and hands the character replacer to the field.
			uidField.setAllowedCharset("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_");
			uidField.setMaxLength(128);
			uidField.setToLowerCase(true);
			uidField.setCharacterReplacer(_characterReplacer);
			_uidField = uidField;
		} else {
			_uidField = new FsTextField(false);
		}
		GuiUtil.setPreferredWidth(_uidField, MINIMUM_FIELD_WIDTH);
		
		_uidField.setEditable(uidEditable);
	}

	public NamingNodeComponentHandler(final SpecialistsBroker specialistsBroker, boolean uidEditable, boolean autoUpdateUid) {
		final LanguageAgent languageAgent = specialistsBroker.requireSpecialist(LanguageAgent.TYPE);
		_languages = languageAgent.getEditorialLanguages();
		_textFields = new LinkedHashMap<Language, JTextField>(_languages.size());
		// Here both flags must be true for the UID to follow display names; otherwise _uidUpdater
		// stays null.
		_uidUpdater = uidEditable && autoUpdateUid ? new UidUpdater() : null;

		for (Language language : _languages) {
			final JTextField textField = new FsTextField(false);
			GuiUtil.setGuiTestName(textField, language.getAbbreviation());
			if (_uidUpdater != null) _uidUpdater.register(textField);

			GuiUtil.setPreferredWidth(textField, MINIMUM_FIELD_WIDTH);
			textField.setOpaque(true);

			_textFields.put(language, textField);
		}

		final UidAgent uidAgent = specialistsBroker.requireSpecialist(UidAgent.TYPE);
		_characterReplacer = uidAgent.getCharacterReplacer(false);

		if (uidEditable) {
			final RestrictedTextField uidField = new RestrictedTextField();
			GuiUtil.setGuiTestName(uidField, "uid");
			uidField.setMergeMode(true);
			uidField.setAllowedCharset("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_");
			uidField.setMaxLength(128);
			uidField.setToLowerCase(true);
			uidField.setCharacterReplacer(_characterReplacer);
			_uidField = uidField;
		} else {
			_uidField = new FsTextField(false);
		}
		GuiUtil.setPreferredWidth(_uidField, MINIMUM_FIELD_WIDTH);

		_uidField.setEditable(uidEditable);
	}

	public List<Language> getLanguages() {
		return _languages;
	}
	
	/**
	 * Returns null for a language that has no field, which means it is not an editorial language.
	 */
	public String getDisplayName(Language language) {
		final JTextField textField = getDisplayNameFields().get(language);
		if (textField != null) return textField.getText();
		return null;
	}
	
	public void setDisplayName(final Language language, final String displayName) {
		final JTextField textField = getDisplayNameFields().get(language);
		if (textField != null)
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				public void run() {
					// Tracking is turned off so that programmatic text does not count as a user
					// edit for the focus-loss check. The armed logic still runs, so this text can
					// still become the UID. A null name becomes empty text.
					if (_uidUpdater != null) _uidUpdater.setTrackChanges(false);
					textField.setText(displayName != null ? displayName : "");
					if (_uidUpdater != null) _uidUpdater.setTrackChanges(true);
				}
			});
	}
	
	public String getUid() {
		return _uidField.getText();
	}

	public void setUid(final String uid) {
		// A null or empty UID re-arms the updater, so the next typed display name refills it. A
		// non-empty UID leaves the updater's state as it is.
		setUid(uid, uid == null || uid.isEmpty());
	}

	/**
	 * The updater calls this with resetUpdater false, so the UIDs it writes do not reset its own
	 * state.
	 */
	private void setUid(final String uid, boolean resetUpdater) {
		if (resetUpdater && _uidUpdater != null) _uidUpdater.reset();
		// An editable field gets converted text: the replacer runs first, then '-' and '.' become
		// '_', then FilenameCleaner runs. If the replacer leaves "my-page.v2" unchanged, the
		// cleaner receives "my_page_v2". A read-only field shows the UID exactly as given.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
				public void run() {
						if (uid == null) {
							_uidField.setText("");
						} else {
							if (_uidField.isEditable()) {
								String processedUid = _characterReplacer != null ? _characterReplacer.processText(uid) : uid;
								processedUid = processedUid.replace('-', '_').replace('.', '_');
								processedUid = FilenameCleaner.makeClean(processedUid);
								_uidField.setText(processedUid);
							} else {
								_uidField.setText(uid);
							}
						}
					}
		});
	}

	public LinkedHashMap<Language, JTextField> getDisplayNameFields() {
		return _textFields;
	}

	public JTextField getUidField() {
		return _uidField;
	}

	public void setEnabled(final boolean enabled) {
		// The flag changes at once, while the fields are enabled or disabled later on the event
		// dispatch thread.
		if(_enabled==enabled) return;
		_enabled = enabled;
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			public void run() {
					for (JTextField textField : _textFields.values()) {
						textField.setEnabled(enabled);
					}
					_uidField.setEnabled(enabled);
				}
		});
	}
	
	/**
	 * Null when automatic UID filling is off, which is why every use above checks for null.
	 */
	private final UidUpdater _uidUpdater;
	/**
	 * Registered on every display-name field. It copies one field's text into the UID until the
	 * user edits a display name and leaves that field.
	 */
	private class UidUpdater extends FocusAdapter implements DocumentListener {
		/**
		 * True while typed display names may overwrite the UID.
		 */
		private boolean _armed;
		/**
		 * The one display-name document whose text feeds the UID. Changes in other documents are
		 * ignored while it is set.
		 */
		private Document _sourceDocument;
		// false while display names are set programmatically
		private boolean _trackChanges = true;
		/**
		 * Display-name documents changed while tracking was on, meaning user edits.
		 */
		private final Set<Document> _changed = new HashSet<Document>();

		void register(final JTextField field) {
			field.getDocument().addDocumentListener(this);
			field.addFocusListener(this);
		}

		void reset() {
			_armed = true;
			_sourceDocument = null;
			_changed.clear();
		}

		@Override
		public void focusLost(FocusEvent e) {
			final Component component = e.getComponent();
			// Leaving a field the user changed stops automatic filling. Leaving any field clears
			// the source, so the next non-empty document to change can drive the UID.
			if (component instanceof JTextField && _changed.contains(((JTextField) component).getDocument())) _armed = false;
			_sourceDocument = null;
		}

		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void changedUpdate(DocumentEvent e) {
			if (_trackChanges) _changed.add(e.getDocument());
			// An empty UID always re-arms, so clearing the UID restarts automatic filling.
			_armed |= getUidField().getText().isEmpty();
			if (_armed) {
				// The first document to change while non-empty becomes the source. If "Home" is
				// typed into one language's field, the UID follows it, and edits in other fields
				// leave the UID alone until focus leaves that field.
				if (_sourceDocument == null && e.getDocument().getLength() > 0) {
					_sourceDocument = e.getDocument();
				}
				if (e.getDocument().equals(_sourceDocument)) {
					try {
						Document document = e.getDocument();
						setUid(document.getText(0, document.getLength()), false);
					} catch (BadLocationException ignore) {}
				}
			}
		}

		public void setTrackChanges(boolean trackChanges) {
			_trackChanges = trackChanges;
		}
	}
}
