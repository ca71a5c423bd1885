/*
 * A Boolean editor built on a combo box that offers a blank item, "true", "false", a new-parameter
 * item (except in simple mode) and the facade's parameters. setValue rebuilds the item list on
 * every call. getValue maps the selected string back to a Boolean, a Parameter or null, and opens
 * a naming dialog when the new-parameter item is chosen.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.or.query.Parameter;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;

public class BoolParamEditor extends AbstractEditor
{
	private static final String TRUE_ITEM = "true";
	private static final String FALSE_ITEM = "false";
	private static final Class TYPE = Boolean.class;
	private static final Operator[] OPERATORS = {Operator.NO_OPERATOR, Operator.EQUALS, Operator.NOT_EQUALS,
		Operator.IS_NULL, Operator.NOT_NULL};
	private JComboBox input;

	public BoolParamEditor(final boolean simpleMode)
	{
		super(simpleMode, TYPE, OPERATORS);
		add(input = new EditorComboBox(), GBC_FACTORY.create(1, 0, 1.0, 1.0));
	}

	public void addActionListener(final ActionListener listener)
	{
		input.addActionListener(listener);
	}

	public void removeActionListener(final ActionListener listener)
	{
		input.removeActionListener(listener);
	}

	public void addEditorFocusListener(final FocusListener listener)
	{
		super.addEditorFocusListener(listener);
		input.addFocusListener(listener);
	}

	public void removeEditorFocusListener(final FocusListener listener)
	{
		super.removeEditorFocusListener(listener);
		input.removeFocusListener(listener);
	}

	public void setValue(Object value)
	{
		// The list is rebuilt on every call, so parameters added to the facade since the last call
		// appear.
		reset();
		if(value != null)
		{
			input.setSelectedItem(toItem(value));
		}
		else
		{
			// A null value selects the blank item and, when operators are in use, resets the
			// operator to NO_OPERATOR.
			input.setSelectedItem(EMPTY_ITEM);
			if(isUseOperators())
			{
				_operatorCB.setSelectedItem(Operator.NO_OPERATOR);
			}
		}
	}

	/**
	 * Reading the value has side effects. A non-null selection forces EQUALS when no operator is
	 * set, even for the blank item. Choosing the new-parameter item closes the popup and prompts
	 * for a name. If the prompt is cancelled, the editor falls back to the parameter or value held
	 * by getWrapper(null), or to the blank item when that returns null. For example, "false"
	 * yields Boolean.FALSE and the blank item yields null.
	 */
	public Object getValue()
	{
		Object item = input.getSelectedItem();
		if(item == null)
		{
			return null;
		}

		final Object op = _operatorCB.getSelectedItem();
		if(op == null || op.equals(Operator.NO_OPERATOR))
		{
			_operatorCB.setSelectedItem(Operator.EQUALS);
		}

		if(item.equals(NEWPARAM_ITEM))
		{
			if(input.isPopupVisible())
			{
				input.setPopupVisible(false);
			}
			final Object param = createFilterParam();
			if(param != null)
			{
				item = param;
			}
			else if(getWrapper(null) != null)
			{
				item = (getWrapper(null).getParam() != null) ? getWrapper(null).getParam() : getWrapper(null).getValue();
				input.setSelectedItem(toItem(item));
			}
			else
			{
				input.setSelectedItem(item = EMPTY_ITEM);
			}
		}
		else if(item.equals(TRUE_ITEM))
		{
			item = Boolean.TRUE;
		}
		else if(item.equals(FALSE_ITEM))
		{
			item = Boolean.FALSE;
		}
		else if(item instanceof Parameter)
		{
			return item;
		}
		else
		{
			item = null;
		}
		return item;
	}

	/**
	 * Maps a Boolean to its combo item; any other value is its own item.
	 */
	private static Object toItem(final Object value)
	{
		return value instanceof Boolean ? (value.equals(Boolean.TRUE) ? TRUE_ITEM : FALSE_ITEM) : value;
	}

	/**
	 * The order is fixed: blank, true, false, the new-parameter item when not in simple mode, then
	 * the facade parameters.
	 */
	private void reset()
	{
		input.removeAllItems();
		input.addItem(EMPTY_ITEM);
		input.addItem(TRUE_ITEM);
		input.addItem(FALSE_ITEM);
		if(!isSimpleMode())
		{
			input.addItem(NEWPARAM_ITEM);
		}
		addParams(input);
	}
}
