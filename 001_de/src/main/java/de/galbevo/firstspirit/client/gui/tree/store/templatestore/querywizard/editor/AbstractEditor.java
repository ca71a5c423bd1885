/*
 * A Swing panel base class for query-builder editors, which pairs an optional operator combo box
 * with a value input supplied by a subclass. setWrapper loads an OperatorValueWrapper into the
 * panel by selecting its operator and handing its value to the subclass's setValue. getWrapper
 * works the other way: it writes the selected operator and a given value back into a single reused
 * wrapper. AutoOperatorChooser turns input events into modification signals and moves the operator
 * from NO_OPERATOR to EQUALS once a value appears. Parameters come from the QueryBuilder2 facade
 * set through setFacade, and new ones are named through an input dialog.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.OperatorValueWrapper;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.QueryBuilder2;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.or.query.Parameter;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Abstract base class for editor components used in the query builder.
 *
 */
public abstract class AbstractEditor extends JPanel
{
	/**
	 * The blank entry placed first in the editors' combo boxes; a null value is shown by selecting
	 * it.
	 */
	protected static final Object EMPTY_ITEM = "";
	/**
	 * A sentinel item that is compared by identity, because the anonymous Object does not override
	 * equals. Its display text is read from the resource bundle on every toString call.
	 * EditorComboBox shows it in italics.
	 */
	protected static final Object NEWPARAM_ITEM = new Object()
		{
			public String toString()
			{
				return CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.addParam");
			}
		};
	/**
	 * A shared constraint template: weighty 1, filling both directions, anchored west, with no
	 * insets. Editors ask it for column 0 for the operator box and column 1 for their input.
	 */
	protected static final GBCFactory GBC_FACTORY = new GBCFactory(new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
		GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	/**
	 * Lists all nine operators, including the ordering comparisons; DateEditor declares the same
	 * set for itself.
	 */
	static final Operator[] COMPARE_OPERATORS = {
		Operator.NO_OPERATOR, Operator.EQUALS, Operator.NOT_EQUALS,
		Operator.GREATER, Operator.GREATER_EQUAL, Operator.SMALLER, Operator.SMALLER_EQUAL,
		Operator.IS_NULL, Operator.NOT_NULL};

	private final ExtendedResourceBundle _rb;
	private boolean _useOperators;
	private boolean _simpleMode;
	private Class _type;
	/**
	 * Holds the wrapper last passed to setWrapper or created by getWrapper; getWrapper changes and
	 * returns this same instance rather than a new one.
	 */
	private OperatorValueWrapper _wrapper;
	/**
	 * Stays null when the editor is built with useOperators false; the listener add and remove
	 * methods below then do nothing.
	 */
	protected JComboBox _operatorCB;
	/**
	 * The raw text recorded by SaveEditingListener on each edit; both setWrapper and getWrapper
	 * reset it to null.
	 */
	protected String _savedEditing;
	private QueryBuilder2 _facade;

	/**
	 * Created lazily. Because the list is copy-on-write, notifyModification iterates over a
	 * snapshot, so a listener may add or remove listeners while it is being notified.
	 */
	private CopyOnWriteArrayList<SignalListener> _modificationListeners;

	public AbstractEditor(final Class type, final Operator[] operators)
	{
		this(false, type, operators, true);
	}

	public AbstractEditor(final Class type, final Operator[] operators, final boolean useOperators)
	{
		this(false, type, operators, useOperators);
	}

	public AbstractEditor(final boolean simpleMode, final Class type, final Operator[] operators)
	{
		this(simpleMode, type, operators, true);
	}

	/**
	 * The operator box is created only when useOperators is true and starts at NO_OPERATOR.
	 * Subclasses add their input after this constructor returns.
	 */
	public AbstractEditor(final boolean simpleMode, final Class type, final Operator[] operators, final boolean useOperators)
	{
		setLayout(new GridBagLayout());
		_rb = LookUp.get(ExtendedResourceBundle.class);

		_type = type;
		_simpleMode = simpleMode;
		_useOperators = useOperators;

		if(useOperators)
		{
			add(_operatorCB = new JComboBox(operators), GBC_FACTORY.create(0, 0));
			_operatorCB.setLightWeightPopupEnabled(true);
			_operatorCB.setSelectedItem(Operator.NO_OPERATOR);
		}

		setOpaque(false);
	}

	public void addOperatorActionListener(final ActionListener listener)
	{
		if(_operatorCB != null)
		{
			_operatorCB.addActionListener(listener);
		}
	}

	public void removeOperatorActionListener(final ActionListener listener)
	{
		if(_operatorCB != null)
		{
			_operatorCB.removeActionListener(listener);
		}
	}

	public abstract void addActionListener(ActionListener listener);

	public abstract void removeActionListener(ActionListener listener);

	public void addEditorFocusListener(FocusListener listener)
	{
		if(_operatorCB != null)
		{
			_operatorCB.addFocusListener(listener);
		}
	}

	public void removeEditorFocusListener(FocusListener listener)
	{
		if(_operatorCB != null)
		{
			_operatorCB.removeFocusListener(listener);
		}
	}

	private CopyOnWriteArrayList<SignalListener> getModificationListeners()
	{
		if(_modificationListeners == null)
		{
			_modificationListeners = new CopyOnWriteArrayList<SignalListener>();
		}
		return _modificationListeners;
	}

	/**
	 * Non-overriden by kids.
	 */
	public final void addModificationListener(SignalListener listener)
	{
		// addIfAbsent keeps duplicates out, so a listener registered twice is notified only once
		// per modification.
		getModificationListeners().addIfAbsent(listener);
	}

	/**
	 * Non-overriden by kids.
	 */
	public final void removeModificationListener(SignalListener listener)
	{
		getModificationListeners().remove(listener);
	}

	/**
	 * Non-overriden by kids.
	 */
	protected final void notifyModification()
	{
		// Checks the field directly instead of calling the getter, so no list is created when
		// nobody has registered.
		if(_modificationListeners != null)
		{
			for(SignalListener listener : _modificationListeners)
			{
				listener.onEvent();
			}
		}
	}

	public abstract void setValue(Object value);

	public abstract Object getValue();

	public Class getType()
	{
		return _type;
	}

	/**
	 * The type check comes first, so a mismatched wrapper throws before any state changes.
	 * _wrapper is assigned last, which means listeners fired during setValue still see the
	 * previous wrapper. A null wrapper resets the panel to NO_OPERATOR and an empty value.
	 */
	public void setWrapper(OperatorValueWrapper wrapper)
	{
		checkValueType(wrapper);

		_savedEditing = null;
		if(wrapper != null)
		{
			_operatorCB.setSelectedItem(Operator.getById(wrapper.getOperatorType()));
			setValue(wrapper.get());
		}
		else
		{
			_operatorCB.setSelectedItem(Operator.NO_OPERATOR);
			setValue(null);
		}
		_wrapper = wrapper;
	}

	protected void checkValueType(OperatorValueWrapper wrapper)
	{
		// Compares Class objects with equals, so the type must match exactly and a subtype is
		// rejected. For example, a Date wrapper given to BoolEditor (type Boolean) throws.
		if(wrapper != null && !wrapper.getValueType().equals(getType()))
		{
			throw new IllegalArgumentException("Wrong value-type for '" + getType() + "' - " + wrapper.getValueType());
		}
	}

	/**
	 * Returns null only when the value is null and no operator is chosen; a null selection counts
	 * as NO_OPERATOR. In every other case it stores into the wrapper one of three things: a
	 * Parameter value; null for IS_NULL or NOT_NULL, so GREATER with a Date keeps the date but
	 * IS_NULL with "x" stores null; or otherwise the value itself.
	 */
	public OperatorValueWrapper getWrapper(Object value)
	{
		Operator operator = (Operator)_operatorCB.getSelectedItem();
		if(operator == null)
		{
			operator = Operator.NO_OPERATOR;
		}
		if(value == null && (operator == null || operator.equals(Operator.NO_OPERATOR)))
		{
			if(Logging.isDebugEnabled(getClass()))
				Logging.logDebug("getWrapper: result=null", getClass());
			return null;
		}

		if(_wrapper == null)
		{
			_wrapper = new OperatorValueWrapper(getType());
		}
		_wrapper.setOperator(operator);
		// Parameters are checked before the null operators, so a Parameter is kept even when
		// IS_NULL is selected.
		if(value instanceof Parameter)
		{
			_wrapper.setParam((Parameter)value);
		}
		else if(operator.equals(Operator.IS_NULL) || operator.equals(Operator.NOT_NULL))
		{
			_wrapper.setValue(null);
		}
		else
		{
			_wrapper.setValue(value);
		}
		_savedEditing = null;
		if(Logging.isDebugEnabled(getClass()))
			Logging.logDebug("getWrapper: result=" + _wrapper, getClass());
		return _wrapper;
	}

	protected Parameter createFilterParam()
	{
		return createFilterParam(_rb.getString("fs-resource.fs.client.querywizard.parameterId"));
	}

	/**
	 * Appends the facade's parameters for this editor's type without clearing the box first;
	 * without a facade it adds nothing.
	 */
	protected final void addParams(JComboBox component)
	{
		final QueryBuilder2 facade = getFacade();
		if(facade != null)
		{
			Iterator iter = facade.params(getType());
			while(iter.hasNext())
			{
				component.addItem(iter.next());
			}
		}
	}

	/**
	 * Cancelling or entering an empty name returns null. If the facade's addParam throws, the
	 * method prompts again with a message built from the rejected name. It keeps doing so until
	 * registration succeeds or the user cancels.
	 */
	protected Parameter createFilterParam(String message)
	{
		String input = JOptionPane.showInputDialog(JOptionPane.getFrameForComponent(this), message);
		if(input == null || input.length() == 0)
		{
			return null;
		}

		final Parameter param = new Parameter(input, getType());
		try
		{
			getFacade().addParam(param, getType());
			return param;
		}
		catch(Exception ex)
		{
			return createFilterParam(_rb.getString("fs-resource.fs.client.querywizard.parameterIdUsedMsg", input));
		}
	}

	public boolean isUseOperators()
	{
		return _useOperators;
	}

	public boolean isSimpleMode()
	{
		return _simpleMode;
	}

	public QueryBuilder2 getFacade()
	{
		return _facade;
	}

	public void setFacade(QueryBuilder2 facade)
	{
		_facade = facade;
	}

	/**
	 * Builds a new medium date-and-time format in the default locale on each call, so no
	 * DateFormat instance is shared between callers.
	 */
	protected static DateFormat getDateFormat()
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	}

	/**
	 * This class listens to DocumentEvents and changes the operator if
	 * no operator has been selected before.
	 */
	protected class AutoOperatorChooser implements DocumentListener, ChangeListener, ActionListener, ItemListener
	{
		/**
		 * Only insertions pick EQUALS; deleting the text leaves the chosen operator in place.
		 */
		public void insertUpdate(DocumentEvent event)
		{
			if(isUseOperators() && _operatorCB.getSelectedItem().equals(Operator.NO_OPERATOR))
			{
				_operatorCB.setSelectedItem(Operator.EQUALS);
			}
			notifyModification();
		}

		public void removeUpdate(DocumentEvent event)
		{
			notifyModification();
		}

		public void changedUpdate(DocumentEvent event)
		{
			notifyModification();
		}

		/**
		 * For a check box: EQUALS is chosen only when the value has become TRUE.
		 */
		public void stateChanged(ChangeEvent e)
		{
			if(isUseOperators() && _operatorCB.getSelectedItem().equals(Operator.NO_OPERATOR) && Boolean.TRUE.equals(getValue()))
			{
				_operatorCB.setSelectedItem(Operator.EQUALS);
			}
			notifyModification();
		}

		/**
		 * A null value forces NO_OPERATOR even if another operator was selected; a non-null value
		 * fills in EQUALS only when no operator is set.
		 */
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			if(isUseOperators())
			{
				if(getValue() != null)
				{
					if(_operatorCB.getSelectedItem().equals(Operator.NO_OPERATOR))
					{
						_operatorCB.setSelectedItem(Operator.EQUALS);
					}
				}
				else
				{
					_operatorCB.setSelectedItem(Operator.NO_OPERATOR);
				}
			}
			notifyModification();
		}

		@Override
		public void itemStateChanged(final ItemEvent e)
		{
			notifyModification();
		}
	}

	/**
	 * Saves a user'input to the attribute {@code _savedEditing}.
	 */
	protected class SaveEditingListener implements DocumentListener
	{
		private JTextField _textfield;

		/**
		 * Registers itself on the field's document, so constructing the listener is enough to
		 * start tracking edits.
		 */
		protected SaveEditingListener(JTextField textfield)
		{
			_textfield = textfield;
			textfield.getDocument().addDocumentListener(this);
		}

		public void changedUpdate(DocumentEvent e)
		{
			saveEditing();
		}

		public void insertUpdate(DocumentEvent e)
		{
			saveEditing();
		}

		public void removeUpdate(DocumentEvent e)
		{
			saveEditing();
		}

		protected void saveEditing()
		{
			_savedEditing = _textfield.getText();
		}
	}

	/**
	 * This JComboBox
	 * <p/>
	 * highlights {@code Parameter}-objects and the "new param"-item.
	 */
	protected static class EditorComboBox extends JComboBox
	{
		private final Font normalFont;
		private final Font paramFont;

		/**
		 * Both fonts are fixed at construction. A selected Parameter or new-parameter item shows
		 * in italics in the closed box through the item listener, and in the popup list through
		 * the Renderer.
		 */
		protected EditorComboBox()
		{
			normalFont = getFont();
			paramFont = normalFont.deriveFont(Font.ITALIC);

			setRenderer(new Renderer());
			addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent event)
					{
						Object value = getSelectedItem();
						if(value != null && (value instanceof Parameter || value.equals(NEWPARAM_ITEM)))
						{
							setFont(paramFont);
						}
						else
						{
							setFont(normalFont);
						}
					}
				});
			setLightWeightPopupEnabled(true);
		}

		public class Renderer extends BasicComboBoxRenderer
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused)
			{
				final JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, selected, focused);
				if(value != null && (value instanceof Parameter || value.equals(NEWPARAM_ITEM)))
				{
					label.setFont(paramFont);
				}
				else
				{
					label.setFont(normalFont);
				}
				return label;
			}
		}
	}
}
