/*
 * Lets the user choose a cap on search results: a preset number, "all", or a custom number typed
 * into a text field that only accepts integers. initGui builds the combo box and the text field,
 * and each combo selection is written into the ResultLimitFilter. updateGui copies the filter's
 * value back into the combo box. getSelectedLimit reads the current widget state and turns it into
 * an int; IntegerDocument vets every insertion into the text field.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.dialog.search.ResultLimitFilter.ResultLimit;
import de.galbevo.firstspirit.client.gui.util.SwingWorker;
import de.galbevo.firstspirit.common.gui.FsTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * GUI component for ResultLimitFilters
 */
public class ResultLimitFilterComponent extends SearchFilterComponent<ResultLimitFilter> {

	private static final long serialVersionUID = 0;

	private JComboBox _comboBox;
	private FsTextField _textField;

	/**
	 * Light red shown briefly on the text field when an insertion is rejected.
	 */
	private static final Color DEFAULT_ERROR_COLOR = new Color(255, 209, 209);

	/**
	 * Creates a new ResultLimitFilterComponent.
	 *
	 * @param guiHost the GuiHost parent object
	 * @param filter the corresponding result limit filter object
	 */
	public ResultLimitFilterComponent(final GuiHost guiHost, final ResultLimitFilter filter) {
		super(guiHost, filter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void initGui() {
		this.setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(0, 0, 0, 6);

		_comboBox = new JComboBox(ResultLimit.values());
		_comboBox.setEnabled(true);

		add(_comboBox, c);

		// A JComboBox built from an array preselects the first item, so the filter starts at
		// LIMIT25 instead of the null set by the ResultLimitFilter constructor.
		getFilter().set((ResultLimit)_comboBox.getSelectedItem());

		_comboBox.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The text field is enabled only for CUSTOM, and getSelectedLimit reads the typed
				// text only while the field is enabled.
				final boolean enable = _comboBox.getSelectedItem() == ResultLimit.CUSTOM;
				_textField.setEnabled(enable);
				_textField.requestFocus();
				getFilter().set((ResultLimit)_comboBox.getSelectedItem());
			}
		});

		c.fill = GridBagConstraints.EAST;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(0, 0, 0, 0);

		_textField = new FsTextField(6);
		final Color defaultInputFieldColor = _textField.getBackground();
		// The field's original background is handed to the document so it can restore it after an
		// error flash.
		_textField.setDocument(new IntegerDocument(_textField, defaultInputFieldColor));
		_textField.setEnabled(false);

		add(_textField, c);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void updateGui() {
		_comboBox.setSelectedItem(getFilter().get());
	}

	/**
	 * Returns the selected limit value.
	 *
	 * @return the limit
	 */
	public int getSelectedLimit() {
		final int selectedLimit;
		// ALL is not unbounded; it maps to NO_LIMIT, 200000.
		if (_comboBox.getSelectedItem() == ResultLimit.ALL) {
			selectedLimit = ResultLimitFilter.getNoLimit();
		} else {
			if (_textField.isEnabled()) {
				// Empty custom text falls back to the default of 500; any other text already
				// passed IntegerDocument's parse check.
				selectedLimit = Integer.valueOf("".equals(_textField.getText()) ? String.valueOf(ResultLimitFilter.getDefaultLimit()) : _textField.getText());
			} else {
				// Preset labels are digit strings, e.g. LIMIT250 has the label "250", which parses
				// to 250.
				selectedLimit = Integer.valueOf(String.valueOf(_comboBox.getSelectedItem()));
			}
		}
		// A non-positive result, e.g. a custom "0", is replaced by the default 500.
		return selectedLimit <= 0 ? ResultLimitFilter.getDefaultLimit() : selectedLimit;
	}

	/**
	 * PlainDocument that does not allow characters when not numeric.
	 *
	 */
	static class IntegerDocument extends PlainDocument {

		/** SerialVersionUID. */
		private static final long serialVersionUID = 0;

		/**
		 * Source component to change color on invalid values.
		 */
		Component _comp;

		/**
		 * Background color of the source component for valid values.
		 */
		Color _defaultInputFieldColor;

		/**
		 * Creates a new IntegerDocument.
		 *
		 * @param comp the source component.
		 * @param defaultInputFieldColor the background color for valid values.
		 */
		IntegerDocument(Component comp, Color defaultInputFieldColor) {
			_comp = comp;
			_defaultInputFieldColor = defaultInputFieldColor;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {
			if(string != null) {
				// Validation runs on the complete text the insertion would produce, e.g. inserting
				// "5" at offset 1 into "12" tests "152".
				int length = getLength();
				String tmp;
				if(length == 0) {
					tmp = string;
				} else {
					final String currentContent = this.getText(0, length);
					final StringBuilder currentBuffer = new StringBuilder(currentContent);
					currentBuffer.insert(offset, string);
					tmp = currentBuffer.toString();
				}

				try {
					// parseInt also fails on "" and on values above Integer.MAX_VALUE, so the
					// stored text always parses to an int.
					Integer.parseInt(tmp);
					super.insertString(offset, string, attributes);
					_comp.setBackground(_defaultInputFieldColor);
				} catch(final NumberFormatException nfe) {
					// A rejected insertion leaves the text unchanged; the worker sets the error
					// color and sleeps 600 ms, then finished restores the saved background.
					final SwingWorker worker = new SwingWorker() {
						@Override
						public Object construct() {
							_comp.setBackground(DEFAULT_ERROR_COLOR);
							try {
								Thread.sleep(600);
							} catch(InterruptedException ie) {
								// ignore
							}
							return null;
						}

						@Override
						public void finished(Object o) {
							_comp.setBackground(_defaultInputFieldColor);
						}
					};
					worker.start();
				}
			}
		}
	}
}
