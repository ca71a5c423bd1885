/*
 * Shows a long value in a read-only text field that changes only through the increment and
 * decrement buttons of the attached spinner. The value wraps around at the configured bounds.
 */
package de.galbevo.firstspirit.common.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class NumberSpinner extends JPanel implements ActionListener {
	private Spinner m_spinner;
	private FsTextField m_textfield;
	private long m_max = Long.MAX_VALUE;
	private long m_min = Long.MIN_VALUE;
	private int m_size = 5;

	public NumberSpinner() {
		super();

		this.createComponents();
	}

	public NumberSpinner(final long min, final long max) {
		super();

		this.m_max = max;
		this.m_min = min;

		this.createComponents();
	}

	public NumberSpinner(final long min, final long max, final int size) {
		super();

		this.m_max = max;
		this.m_min = min;
		this.m_size = size;

		this.createComponents();
	}

	public void setValue(final long value) {
		this.m_textfield.setText(Long.toString(value));
	}

	/**
	 * Parses whatever text the field holds, including values set through setValue outside
	 * min..max.
	 */
	public long getValue() {
		return Long.parseLong(this.m_textfield.getText());
	}

	protected void createComponents() {
		this.setLayout(new BorderLayout());

		this.m_textfield = new FsTextField(this.m_size);
		this.m_textfield.setEditable(false);

		this.m_spinner = new Spinner();
		this.m_spinner.getDecrementButton().addActionListener(this);
		this.m_spinner.getIncrementButton().addActionListener(this);

		this.add(this.m_textfield, BorderLayout.CENTER);
		this.add(this.m_spinner, BorderLayout.EAST);

		this.setBorder(null);

		// Starts at the lower bound, which is Long.MIN_VALUE when the no-argument constructor is
		// used.
		this.setValue(this.m_min);
	}

	public void actionPerformed(final ActionEvent ae) {
		long value = Long.parseLong(this.m_textfield.getText());

		if (ae.getSource() == this.m_spinner.getIncrementButton()) {
			value++;
		} else if (ae.getSource() == this.m_spinner.getDecrementButton()) {
			value--;
		}

		// Wraps instead of clamping: with min 0 and max 9, incrementing 9 gives 10, which becomes
		// 0; decrementing 0 gives -1, which becomes 9.
		if (value > this.m_max) {
			value = this.m_min;
		}

		if (value < this.m_min) {
			value = this.m_max;
		}

		// Set Value
		this.m_textfield.setText(Long.toString(value));
	}
}
