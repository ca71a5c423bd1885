/*
 * Shows java.util.Date cells of a Swing JTable as text, formatted with a supplied DateFormat or,
 * if none was given, with the default locale's date-time format created on first use.
 */
package de.galbevo.firstspirit.common;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Displays <code>Date</code>s.
 */

public class DateTimeTableCellRenderer extends DefaultTableCellRenderer
{
	DateFormat _formatter;

	/**
	 * Shared renderer without a formatter, so it uses the default date-time format.
	 */
	public static final TableCellRenderer INSTANCE = new DateTimeTableCellRenderer();

	public static final void config(JTable table){
		table.setDefaultRenderer(Date.class, INSTANCE);
	}


	/** Constructs a default <code>DateTimeTableCellRenderer</code> object. */
	public DateTimeTableCellRenderer() { }
	
	/** Constructs a <code>DateTimeTableCellRenderer</code> that displays <code>Date</code>
	 * values formatted with the given formatter. */
	public DateTimeTableCellRenderer(DateFormat formatter) {
		this();
		_formatter = formatter;
	}
	
	@Override
	public void setValue(Object value) {
		// Created once on the first rendered cell and then reused for every later value.
		if (_formatter == null) {
			_formatter = DateFormat.getDateTimeInstance();
		}
		// Null cells become empty text; any non-null value must be a Date or Number, or
		// DateFormat.format throws IllegalArgumentException.
		setText((value == null) ? "" : _formatter.format(value));
	}
}
