/*
 * Shows the items of a select report parameter in a combo box and displays each item by its label.
 * The selected item's value goes to the onChange callback, and the update listener gets a signal
 * on each item event. updateParameter swaps in a new item list and keeps the old selection by
 * matching values, pausing the update signal while it rebuilds the list. _items must stay in the
 * combo box's order, because setValue matches by value and updateParameter maps the selected index
 * through the item list.
 */
package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

public class SelectParameterField implements ParameterField<String>, UpdateNotifying {

	private ParameterSelect _parameter;
	private final JComboBox _component;
	private List<ParameterSelect.SelectItem> _items;

	private SignalListener _updateListener;
	private boolean _pauseListener = false;

	public SelectParameterField(ParameterSelect parameter, final UnaryProcedure<String> onChange) {
		_parameter = parameter;

		_items = parameter.getItems();
		_component = new JComboBox<>(_items.toArray());
		_component.setRenderer(new SelectItemListCellRenderer());

		// setValue runs before the item listener is added, so the default value is reported once,
		// here. It is reported even when no item has that value. With no default, the combo box's
		// own preselected item, if there is one, is reported.
		String defaultValue = parameter.getDefaultValue();
		if (defaultValue != null) {
			setValue(defaultValue);
			onChange.invoke(defaultValue);
		} else if (_component.getSelectedItem() != null) {
			onChange.invoke(((ParameterSelect.SelectItem) _component.getSelectedItem()).getValue());
		}

		_component.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				ParameterSelect.SelectItem selection = (ParameterSelect.SelectItem) _component.getSelectedItem();
				if (selection != null)
					onChange.invoke(selection.getValue());
				else
					onChange.invoke(null);

				// JComboBox fires separate deselect and select item events for one change, so the
				// listener may get two signals for it.
				notifyUpdate();
			}
		});

	}

	@Override
	public JComponent getComponent() {
		return _component;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Parameter<String> getParameter() {
		return (Parameter) _parameter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateParameter(Parameter<?> parameter) throws ParameterTypeDoesNotMatchException {
		// The selected value is read through the old parameter's items before they are replaced.
		// An empty string stands for no selection.
		int selectedIndex = _component.getSelectedIndex();
		String selectedValue =
				(selectedIndex >= 0)
						? _parameter.getItems().get(selectedIndex).getValue()
						: "";

		try {
			_parameter = (ParameterSelect) parameter;

			// While paused, item events from clearing and refilling the list still call onChange
			// but do not signal the update listener. The finally block resumes signalling even
			// when the cast fails.
			_pauseListener = true;
			_items = _parameter.getItems();
			_component.removeAllItems();
			_component.setSelectedIndex(-1);

			for (int i = 0; i < _items.size(); i++) {
				_component.addItem(_items.get(i));
				// For example, if the old selection had value "b" and the new items are a, b, c,
				// index 1 is selected.
				if (selectedValue.equals(_items.get(i).getValue())) {
					_component.setSelectedIndex(i);
				}
			}
		} catch (ClassCastException e) {
			throw new ParameterTypeDoesNotMatchException(e);
		} finally {
			_pauseListener = false;
		}
	}

	@Override
	public void setValue(final String value) {
		// The value must not be null. If no item has that value, the current selection stays
		// unchanged.
		for (ParameterSelect.SelectItem item : _items) {
			if (value.equals(item.getValue())) {
				_component.setSelectedItem(item);
				break;
			}
		}
	}

	private void notifyUpdate() {
		if (_updateListener != null && !_pauseListener) {
			_updateListener.onEvent();
		}
	}

	@Override
	public void setUpdateListener(SignalListener listener) {
		_updateListener = listener;
	}

	private static class SelectItemListCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// A null value keeps the default rendering, which is used for an empty selection.
			if (value != null)
				setText(((ParameterSelect.SelectItem)value).getLabel());
			return this;
		}
	}
}
