/*
 * Edits a PeriodFilter through a combo box of periods and two read-only date fields, each with a
 * calendar button. Choosing a period stores it in the filter, enables the date controls only for
 * CUSTOM and refreshes the fields, which show the range returned by the filter's get(). The
 * calendar buttons change the from or until date of that range in place and then refresh. A date
 * that would not keep from before until is rejected.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Filter component to set period to restrict results.
 */
public class PeriodFilterComponent extends SearchFilterComponent<PeriodFilter> {
	/**
	 * Formats short date and short time in the default locale, for both fields.
	 */
	private transient DateFormat _format;
	private transient JComboBox _box;
	private transient FsTextField _from;
	private transient FsTextField _until;

	/**
	 * Creates filter GUI component.
	 *
	 * @param host host to render against
	 * @param filter filter to use as model
	 */
	public PeriodFilterComponent(final GuiHost host, final PeriodFilter filter) {
		super(host, filter);
	}

	@Override
	void initGui() {
		_format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
		setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		// Lists every Period, each shown by its localised toString label.
		_box = new JComboBox(PeriodFilter.Period.values());
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Row 1 holds the combo box across the full width. The increment below puts both date
		// fields and their buttons into row 2, placed left to right.
		c.gridy = 1;
		add(_box, c);

		c.gridy++;
		_from = new FsTextField(_format.format(getFilter().get().getKey()), 5);
		_from.setEditable(false);
		final StoreHoverButton fromButton = new StoreHoverButton(IconLibrary.dateIcon);
		fromButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCalendar cal = new JCalendar();
				cal.setDate(getFilter().get().getKey());
				// The chosen date is used only when showDialog returns 2.
				if (cal.showDialog(SwingUtilities.getWindowAncestor(PeriodFilterComponent.this),
						getHost().getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilterComponent_DateFrom")) == 2) {
					// A from date that is not strictly before the current until date is ignored,
					// and the fields are refreshed either way. The pair returned by get() is
					// changed in place; for CUSTOM that is the pair from the base class.
					if (cal.getUserSelectedDate().before(getFilter().get().getValue())) {
						getFilter().get().setKey(cal.getUserSelectedDate());
					}
				}
				updateGui();
			}
		});

		_until = new FsTextField(_format.format(getFilter().get().getValue()), 5);
		_until.setEditable(false);
		final StoreHoverButton untilButton = new StoreHoverButton(IconLibrary.dateIcon);
		untilButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCalendar cal = new JCalendar();
				cal.setDate(getFilter().get().getValue());
				if (cal.showDialog(SwingUtilities.getWindowAncestor(PeriodFilterComponent.this),
						getHost().getResourceBundle().getString("fs-resource.fs.client.dialog.search.PeriodFilterComponent_DateUntil")) == 2) {
					// An until date is taken only if it is strictly after the current from date.
					if (cal.getUserSelectedDate().after(getFilter().get().getKey())) {
						getFilter().get().setValue(cal.getUserSelectedDate());
					}
				}
				updateGui();
			}
		});

		c.insets = new Insets(5, 0, 0, 0);
		c.gridwidth = 1;
		add(_from, c);
		c.insets = new Insets(5, 5, 0, 0);
		c.weightx = 0.0;
		c.fill = GridBagConstraints.NONE;
		add(fromButton, c);

		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(_until, c);
		c.weightx = 0.0;
		// The -1 right inset lets the last button reach one pixel past its cell edge.
		c.insets = new Insets(5, 5, 0, -1);
		c.fill = GridBagConstraints.NONE;
		add(untilButton, c);

		_box.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				boolean enable = (_box.getSelectedItem() == PeriodFilter.Period.CUSTOM);
				_from.setEnabled(enable);
				fromButton.setEnabled(enable);
				_until.setEnabled(enable);
				untilButton.setEnabled(enable);
				getFilter().setPeriod((PeriodFilter.Period) _box.getSelectedItem());
				updateGui();
			}
		});

		// Runs after the combo box listener is registered, so selecting the filter's period here
		// also passes through that listener, which sets the enabled state of the date controls.
		updateGui();
	}

	@Override
	void updateGui() {
		_box.setSelectedItem(getFilter().getPeriod());
		// For named periods the fields show the range computed at this moment, not a stored value.
		_from.setText(_format.format(getFilter().get().getKey()));
		_until.setText(_format.format(getFilter().get().getValue()));
	}
}
