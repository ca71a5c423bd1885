/*
 * Wraps another OptionModel, passing option lookup, size, elements, iteration and list listeners
 * through to it while keeping a selection of its own. Several child models over one delegatee can
 * therefore show the same options but select independently. setSelectedItem maps arbitrary objects
 * to options, creating an ad-hoc option only when the model is not strict.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;

import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.event.ListDataListener;

/**
 * An <code>OptionModel</code> delegating to another one while keeping its own selection.
 *
 */
public class ChildOptionModel extends AbstractListModel implements OptionModel {

	private static final long serialVersionUID = 1L;

	private final OptionModel _delegatee;
	/**
	 * When true, setSelectedItem selects null instead of creating an option for a value the
	 * delegatee does not know.
	 */
	private final boolean _strict;

	private Option _selection;

	public ChildOptionModel(final OptionModel delegatee, final boolean strict) {
		_delegatee = delegatee;
		_strict = strict;
	}

	@Override
	public void addListDataListener(final ListDataListener l) {
		_delegatee.addListDataListener(l);
	}

	@Override
	public Option getOption(final String value) {
		return _delegatee.getOption(value);
	}

	@Override
	public boolean contains(final Option value) {
		return _delegatee.contains(value);
	}

	@Override
	public Object getElementAt(final int index) {
		// Out-of-range indexes give null instead of being passed to the delegatee.
		if (index >= 0 && index < getSize()) {
			return _delegatee.getElementAt(index);
		} else {
			return null;
		}
	}

	@Override
	public int getSize() {
		return _delegatee.getSize();
	}

	@Override
	public int indexOf(final Option value) {
		return _delegatee.indexOf(value);
	}

	@Override
	public Iterator<Option> iterator() {
		return _delegatee.iterator();
	}

	@Override
	public void removeListDataListener(final ListDataListener l) {
		_delegatee.removeListDataListener(l);
	}

	@Override
	public Option getSelectedOption() {
		return _selection;
	}

	@Override
	public void setSelectedOption(Option option) {
		_selection = option;
	}

	@Override
	public Object getSelectedItem() {
		return getSelectedOption();
	}

	@Override
	public void setSelectedItem(final Object anItem) {
		// Options and null are taken as they are; other objects are matched by toString. For
		// example, 5 looks up option "5", and if there is none, a strict model selects null while
		// a lenient one wraps the object with SimpleOption.valueOf.
		if (anItem == null || anItem instanceof Option) {
			setSelectedOption((Option) anItem);
		} else {
			// try to look up option by toString
			Option option = getOption(anItem.toString());
			if (option == null && !_strict) {
				// create option that fits the passed value
				option = SimpleOption.valueOf(anItem);
			}
			setSelectedOption(option);
		}
	}

	@Override
	public OptionModel getChildModel(final boolean strict) {
		// Child models are created from the delegatee, not from this model, so this model's
		// selection plays no part in them.
		return _delegatee.getChildModel(strict);
	}

}
