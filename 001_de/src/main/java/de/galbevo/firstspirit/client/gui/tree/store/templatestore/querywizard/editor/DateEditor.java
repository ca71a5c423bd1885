/*
 * A Date editor made of a text field showing the medium date-time format and a button that opens a
 * calendar dialog. It also accepts the keywords "now" and "today", which map to Now and Today.
 * oldValue keeps the value last set, and getValue falls back to it when the text does not parse.
 * Typing into an empty-operator editor selects EQUALS.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.common.Now;
import de.galbevo.common.Today;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.Date;

import javax.swing.JButton;

public class DateEditor extends AbstractEditor implements ActionListener
{
	private static final Class<?> TYPE = Date.class;
	private static final Operator[] OPERATORS = {Operator.NO_OPERATOR, Operator.EQUALS, Operator.NOT_EQUALS,
		Operator.GREATER, Operator.GREATER_EQUAL, Operator.SMALLER, Operator.SMALLER_EQUAL,
		Operator.IS_NULL, Operator.NOT_NULL};

	private FsTextField dateTF;
	private JCalendar calendar;
	/**
	 * Holds the last value passed to setValue: a Date, "now" or "today". getValue returns it when
	 * parsing fails and then clears it.
	 */
	private Object oldValue;

	public DateEditor(final boolean useOperators)
	{
		super(TYPE, OPERATORS, useOperators);
		init();
	}

	private void init()
	{
		add(dateTF = new FsTextField(15), GBC_FACTORY.create(1, 0, 1.0, 1.0));
		final JButton dateBT = new JButton("...");
		add(dateBT, GBC_FACTORY.create(2, 0));
		dateTF.getDocument().addDocumentListener(new AutoOperatorChooser());
		dateBT.setMargin(new Insets(0, 0, 0, 0));
		dateBT.addActionListener(this);
		// A single calendar is created once and reused for every dialog.
		calendar = new JCalendar();
	}

	public void addActionListener(final ActionListener listener)
	{
		dateTF.addActionListener(listener);
	}

	public void removeActionListener(final ActionListener listener)
	{
		dateTF.removeActionListener(listener);
	}

	public void addEditorFocusListener(FocusListener listener)
	{
		super.addEditorFocusListener(listener);
		dateTF.addFocusListener(listener);
	}

	public void removeEditorFocusListener(FocusListener listener)
	{
		super.removeEditorFocusListener(listener);
		dateTF.removeFocusListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// getValue clears the field and oldValue, so the current value is written back when the
		// dialog is not confirmed. The calendar opens on the current date, or on the present
		// moment when the field is empty.
		final Date current = (Date)getValue();
		calendar.setDate((current != null) ? current : new Date());
		// 2: the date chosen in the dialog was confirmed
		if(calendar.showDialog(this, CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.choose_date")) == 2)
		{
			setValue(calendar.getUserSelectedDate());
		}
		else
		{
			setValue(current);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue(Object value)
	{
		// Accepts either the keyword string or the Now or Today object and always writes the
		// keyword in lower case. When formatting throws, for a value that is not a Date, the
		// warning is logged and both the field and oldValue stay unchanged. A null value empties
		// the field and clears oldValue.
		if("now".equals(value) || (value instanceof Now))
		{
			dateTF.setText("now");
			oldValue = "now";
		}
		else if("today".equals(value) || (value instanceof Today))
		{
			dateTF.setText("today");
			oldValue = "today";
		}
		else
		{
			try
			{
				dateTF.setText(value != null ? getDateFormat().format(value) : null);
				oldValue = value;
			}
			catch(final Exception ex)
			{
				Logging.logWarning("setValue: problem setting date, value.class=" + value.getClass(), getClass());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue()
	{
		// The read is destructive: the text and oldValue are cleared before parsing. Keywords
		// match case-insensitively, so "NOW" gives Now.getInstance(). Any parse failure, including
		// an empty field, returns the previous oldValue; for example, "abc" with an earlier date d
		// returns d.
		final String text = dateTF.getText();
		final Object old = oldValue;
		oldValue = null;
		dateTF.setText(null);
		if("now".equalsIgnoreCase(text))
		{
			return Now.getInstance();
		}
		else if("today".equalsIgnoreCase(text))
		{
			return Today.getInstance();
		}
		try
		{
			return getDateFormat().parse(text);
		}
		catch(final Exception ex)
		{
			return old;
		}
	}
}
