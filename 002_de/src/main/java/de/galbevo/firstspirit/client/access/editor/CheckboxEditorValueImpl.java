/*
 * Checkbox editor value that reuses the multi-select behaviour, narrows the form type to
 * GomCheckbox and registers "parsable" as its old key.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.CheckboxEditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckbox;

/**
 * Implementation of the checkbox editor value.
 */
public class CheckboxEditorValueImpl extends AbstractMultiSelectEditorValue implements CheckboxEditorValue {

	public CheckboxEditorValueImpl() {
		setOldKey("parsable");
	}

	@Override
	public GomCheckbox getForm() {
		return (GomCheckbox) super.getForm();
	}
}
