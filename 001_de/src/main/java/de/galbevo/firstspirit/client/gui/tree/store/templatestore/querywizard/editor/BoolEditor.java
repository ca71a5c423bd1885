/*
 * A Boolean editor that shows a check box beside the optional operator box. Its value is always
 * TRUE or FALSE, never null. Ticking the box while no operator is chosen selects EQUALS through
 * AutoOperatorChooser.stateChanged.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;

public class BoolEditor extends AbstractEditor
{
	private static final Class TYPE = Boolean.class;
	/**
	 * Offers no ordering operators, because greater or smaller has no use for a flag.
	 */
	private static final Operator[] OPERATORS = new Operator[] {Operator.NO_OPERATOR, Operator.EQUALS, Operator.NOT_EQUALS, Operator.IS_NULL, Operator.NOT_NULL};
	private JCheckBox boolCB;

	public BoolEditor()
	{
		super(TYPE, OPERATORS);
		init();
	}

	public BoolEditor(final boolean useOperators)
	{
		super(TYPE, OPERATORS, useOperators);
		init();
	}

	private void init()
	{
		// Column 1 with weightx 1.0 lets the check box take the spare width.
		add(boolCB = new JCheckBox(), GBC_FACTORY.create(1, 0, 1.0, 1.0));
		boolCB.addChangeListener(new AutoOperatorChooser());
		boolCB.setBorder(null);
		boolCB.setOpaque(false);
	}

	public void addActionListener(final ActionListener listener)
	{
		boolCB.addActionListener(listener);
	}

	public void removeActionListener(final ActionListener listener)
	{
		boolCB.removeActionListener(listener);
	}

	public void addEditorFocusListener(final FocusListener listener)
	{
		super.addEditorFocusListener(listener);
		boolCB.addFocusListener(listener);
	}

	public void removeEditorFocusListener(final FocusListener listener)
	{
		super.removeEditorFocusListener(listener);
		boolCB.removeFocusListener(listener);
	}

	public void setValue(Object value)
	{
		// Null or any value other than TRUE leaves the box unticked.
		boolCB.setSelected(Boolean.TRUE.equals(value));
	}

	public Object getValue()
	{
		// Never returns null, so getWrapper never treats this editor's value as empty.
		return boolCB.isSelected() ? Boolean.TRUE : Boolean.FALSE;
	}
}
