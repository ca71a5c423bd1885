/*
 * Builds the naming part of a dialog, with one labelled text field per editorial language and a
 * titled box holding the UID field, and places it into a caller-supplied GridBag panel. The text
 * fields come from a NamingNodeComponentHandler, which owns them and handles UID filling. This
 * class only lays them out, forwards getters and setters to the handler, and colours the UID title
 * on a conflict. Callers pass the starting GridBag row, then read getLastGridBagRow to place
 * further rows after it. NamingResultProperties reads the handler's live field contents each time
 * it is called.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;

public class NamingNodeComponent {
	private final NamingNodeComponentHandler _handler;
	private int _layoutRow;
	private final JComponent _jlRefName;
	private final Color _defaultLabelColor;

	public NamingNodeComponent(GuiHost guiHost,
	                           boolean refNameIsUid, boolean enableUid,
	                           JPanel panel, GridBagLayout gbl, GBCFactory gbf, int nextRow) {
		// With the GuiHost, automatic UID filling is on exactly when UID entry is enabled, and
		// whether the UID field is shown follows the project's showReferenceNames setting.
		this(GuiHostDelegatingSpecialistsBroker.from(guiHost), refNameIsUid, enableUid, enableUid, guiHost.getProject().showReferenceNames(), panel, gbl, gbf, nextRow);
	}

	public NamingNodeComponent(final SpecialistsBroker specialistsBroker,
	                           final boolean refNameIsUid, final boolean enableUid, boolean autoUpdateUid, boolean showUidField,
	                           final JPanel panel, final GridBagLayout gbl, final GBCFactory gbf, int nextRow) {
		final LocalizationAgent localizationAgent = specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
		final UIAgent uiAgent = specialistsBroker.requireSpecialist(UIAgent.TYPE);

		// The handler creates every field shown here, so its language order sets the row order
		// below.
		_handler = new NamingNodeComponentHandler(specialistsBroker, enableUid, autoUpdateUid);
		_layoutRow = nextRow;

		TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
		final double p = TableLayout.PREFERRED;
		final double f = TableLayout.FILL;
		
		LinkedHashMap<Language, JTextField> displayNameFields = _handler.getDisplayNameFields();
		
		// One PREFERRED row per editorial language: column 0 holds the label at preferred width
		// and column 1 holds the field, which fills the rest; three languages give rows {p, p, p}.
		double[] rows = new double[displayNameFields.size()];
		for (int i = 0; i < displayNameFields.size(); i++) {
			rows[i] = TableLayout.PREFERRED;
		}
		
		final TableLayout  tl =	new TableLayout(new double[]{p, f}, rows);

		tl.setHGap(4);
		tl.setVGap(2);
		JPanel displayNamesPanel = new JPanel(tl);
		JScrollPane scrollPane = new JScrollPane(displayNamesPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JPanel boxPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(boxPanel, BoxLayout.PAGE_AXIS);
		boxPanel.setLayout(boxLayout);
		// Vertical glue here and at the end of the constructor takes any extra height in the
		// page-axis box, so the content keeps its capped height.
		boxPanel.add(Box.createVerticalGlue());

		scrollPane.getVerticalScrollBar().setUnitIncrement(15);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
		scrollPane.setBorder(BorderFactory.createTitledBorder(
			localizationAgent.getMessage("fs-resource.fs.admin.gui.LanguagePropertyDialog_DisplayNames")));
		scrollPane.setOpaque(false);
		
		int i = 0;
		for (Entry<Language, JTextField> entry : displayNameFields.entrySet()) {
			Language language = entry.getKey();
			JTextField field = entry.getValue();
			field.setColumns(19);
			JLabel jlDisplayName = new JLabel(uiAgent.getDisplayName(language));
			displayNamesPanel.add(jlDisplayName, cb.at(0, i));
			displayNamesPanel.add(field, cb.at(1, i));
			i++;
		}
		
		// Caps the height at the preferred height, so the BoxLayout cannot stretch the scroll pane
		// and the surrounding glue takes the spare space instead.
		scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, scrollPane.getPreferredSize().height));
		GridBagConstraints gbc = gbf.create(0, _layoutRow, 1d, 1d, 1);
		gbc.anchor = GridBagConstraints.WEST;
		// The box panel spans to the end of the GridBag row that starts at the caller's nextRow.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(scrollPane, gbc);
		boxPanel.add(scrollPane);
		
		panel.add(boxPanel, gbc);

		final String label;
		if (refNameIsUid) {
			label = localizationAgent.getMessage("fs.client_ReferenceNameMsg");
		} else {
			label = localizationAgent.getMessage("global_Name");
		}
		
		// A panel with a titled border stands in for the label, and its setForeground recolours
		// the border title rather than the panel text.
		_jlRefName = new JPanel() {
			private final javax.swing.border.TitledBorder _titledBorder = BorderFactory.createTitledBorder(label);
			{
				setBorder(_titledBorder);
			}

			@Override
			public void setForeground(final Color fg) {
				// If JPanel's own constructor calls setForeground, _titledBorder has not been
				// assigned yet, so the call falls back to the normal behaviour.
				if (_titledBorder == null) {
					super.setForeground(fg);
				} else {
					_titledBorder.setTitleColor(fg);
					repaint();
				}
			}
		};
		// Taken once after construction, so setUniqueIdentifierConflict(false) can restore this
		// colour after a red conflict state.
		_defaultLabelColor = _jlRefName.getForeground();

		// The UID box is left out only when the reference name is the UID and the field is not to
		// be shown. _layoutRow advances only in this branch, so getLastGridBagRow returns nextRow
		// or nextRow + 1.
		if (!refNameIsUid || showUidField) {
			// the titled panel holds the uid field
			_jlRefName.setLayout(new BoxLayout(_jlRefName, BoxLayout.LINE_AXIS));
			_jlRefName.add(Box.createHorizontalStrut(2));
			_jlRefName.add(_handler.getUidField());

			gbc = gbf.create(0, ++_layoutRow, 0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
			gbc.insets = new Insets(2, 2, 2, 2);
			_jlRefName.setMaximumSize(new Dimension(Integer.MAX_VALUE, _jlRefName.getPreferredSize().height));
			boxPanel.add(_jlRefName);
		}
		
		boxPanel.add(Box.createVerticalGlue());
	}

	public void setRefLabelName(String label) {
		if (_jlRefName instanceof JLabel) {
			((JLabel) _jlRefName).setText(label);
		} else {
			_jlRefName.setBorder(BorderFactory.createTitledBorder(label));
		}
	}
	
	public String getUniqueIdentifierText() {
		return _handler.getUid();
	}

	/**
	 * Only an editable UID field gets the listener, so a read-only UID never triggers validation.
	 */
	public void registerInputValidatorListener(DocumentListener documentListener) {
		JTextField uidField = _handler.getUidField();
		if (uidField.isEditable()) {
			uidField.getDocument().addDocumentListener(documentListener);
		}
	}
	public void registerDisplayNameInputValidatorListener(DocumentListener documentListener) {
		Map<Language, JTextField> uidField = _handler.getDisplayNameFields();
		for (Entry<Language, JTextField> entry : uidField.entrySet()) {
			if (entry.getValue().isEditable()) {
				entry.getValue().getDocument().addDocumentListener(documentListener);
			}
		}
	}

	public void setUniqueIdentifier(final String identifier) {
		_handler.setUid(identifier);
	}
	
	public void setDisplayName(final Language lang, final String displayName) {
		_handler.setDisplayName(lang, displayName);
	}
	
	public String getDisplayName(final Language lang) {
		return _handler.getDisplayName(lang);
	}

	/**
	 * Each call returns a new wrapper, but every getter reads the handler's fields at call time,
	 * so the results reflect the current text.
	 */
	public NamingResultProperties getResultProperties() {
		return new NamingResultProperties();
	}

	public int getLastGridBagRow() {
		return _layoutRow;
	}

	public void setUniqueIdentifierConflict(boolean conflict) {
		_jlRefName.setForeground(conflict ? Color.red : _defaultLabelColor);
	}

	public class NamingResultProperties {
		/**
		 * Has one entry per language that has a field, holding that field's current text. A
		 * HashMap is used, so the editorial language order is lost.
		 */
		public Map<Language, String> getLanguage2displayNameMapping() {
			Map<Language, String> result = new HashMap<Language, String>();
			for (Entry<Language, JTextField> entry :  _handler.getDisplayNameFields().entrySet()) {
				result.put(entry.getKey(), getDisplayName(entry.getKey()));
			}
			return result;
		}
		
		public List<Language> getLanguages() {
			return _handler.getLanguages();
		}
		
		public String getUidSuggestion() {
			return _handler.getUid();
		}
		
		public String getDisplayName(Language language) {
			return _handler.getDisplayName(language);
		}
	}
}
