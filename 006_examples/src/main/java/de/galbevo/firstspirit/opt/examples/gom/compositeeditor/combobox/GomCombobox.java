/*
 * Describes the combobox form element in the template under the CMS_EXAMPLE_GOMCOMBOBOX tag. It
 * holds a name, an id and three YES/NO switches for editing, simple auto completion and extended
 * auto completion. ComboboxGuiEditor reads the two completion switches when it builds its panel.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomCombobox;
import de.galbevo.firstspirit.access.store.templatestore.gom.TextGomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;

@GomDoc(description = "GomCombobox form element.", since = "4.1")
public class GomCombobox extends AbstractGomCombobox implements TextGomFormElement {

	public static final String TAG = "CMS_EXAMPLE_GOMCOMBOBOX";

	private String _name;
	private Integer _id;
	private YesNo _autocompletion;
	private YesNo _editable;
	private YesNo _extAutoCompletion;

	public GomCombobox() {
	}

	/**
	 * GomCompositeEditor builds its embedded combobox through this constructor, with the name
	 * "Embedded ComboBox" and id 1.
	 */
	public GomCombobox(final String name, final Integer id) {
		this();
		_name = name;
		_id = id;
	}

	public void setName(String newName) {
		_name = newName;
	}

	@GomDoc(description = "The Combobox id", since = "4.1")
	public Integer getId() {
		return _id;
	}

	public void setId(Integer newId) {
		_id = newId;
	}

	/**
	 * The field stays null until set, and the getter returns it unchanged, so a caller comparing
	 * it with YesNo.YES treats null as not enabled.
	 */
	@GomDoc(description = "Editable indicator.", since = "4.1")
	@Default("NO")
	public YesNo getEditable() {
		return _editable;
	}

	public void setEditable(YesNo editable) {
		this._editable = editable;
	}

	/**
	 * ComboboxGuiEditor attaches ComboboxSimpleAutoCompletion only when this returns YES.
	 */
	@GomDoc(description = "Enable the auto completion feature of the combobox.", since = "4.1")
	@Default("NO")
	public YesNo getAutoCompletion() {
		return _autocompletion;
	}

	/**
	 * enable the auto completion feature of the combobox
	 */
	public void setAutoCompletion(YesNo enable) {
		_autocompletion = enable;
	}

	/**
	 * ComboboxGuiEditor attaches ComboboxMaxMatchCompletion only when this returns YES; it is
	 * checked separately from the simple auto completion switch.
	 */
	@GomDoc(description = "Enable the extended combobox auto completion mechanism.", since = "4.1")
	@Default("NO")
	public YesNo getExtAutoCompletion() {
		return _extAutoCompletion;
	}

	/**
	 * enable the extended auto completion mechanism of the combobox
	 */
	public void setExtAutoCompletion(YesNo enable) {
		_extAutoCompletion = enable;
	}

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	public void verify() throws IllegalStateException {
		super.verify();
	}
}
