package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.common.text.Designator;

/**
 * Interface for form elements
 */
public interface GomFormElement extends GomLangInfoProvider, GomHideable {

	/**
	 * Sets the form element name.
	 *
	 * @param name the name
	 */
	void setName(Designator name);

	/**
	 * Returns the form element name of this element. The value is mandatory.
	 *
	 * @return the name identifying the form element
	 */
	@GomDoc(
			description = "The name identifying the form element",
			since = "3.1")
	@Mandatory
	Designator getName();

	/**
	 * Sets the {@link EditorValue default value}.
	 *
	 * @param defaultValue the value
	 */
	void setDefaultValue(EditorValue<?> defaultValue);

	/**
	 * Returns this {@link EditorValue value} if a default value is defined.
	 *
	 * @return the default value
	 */
	EditorValue<?> getDefaultValue();

	/**
	 * Returns whether the form element can have an empty input
	 *
	 * @return if an empty input is allowed.
	 */
	@GomDoc(
			description = "Allow empty input.",
			since = "3.0")
	@Default("YES")
	YesNo getAllowEmpty();

	/**
	 * Sets whether the form element can have an empty input.
	 *
	 * @param allowEmpty should empty be allowed
	 */
	void setAllowEmpty(YesNo allowEmpty);

	/**
	 * Returns whether the form element is hidden. If no default hidden value is defined it is counted
	 * as so (default is non hidden)
	 *
	 * @return If the form element is set as hidden
	 */
	@GomDoc(
			description = "Hide editor from editing.",
			since = "4.0.44")
	@Default("NO")
	YesNo getHidden();

	/**
	 * Sets the form elements hidden status.
	 *
	 * @param hidden the hidden status
	 */
	void setHidden(YesNo hidden);

	/**
	 * Returns the preset mode to be used
	 *
	 * @return the preset mode to be used
	 */
	@GomDoc(
			description = "Define the preset mode to be used.",
			since = "4.0")
	@Default("DEFAULT")
	Preset getPreset();

	/**
	 * Sets the preset mode to be used
	 *
	 * @param preset the preset mode
	 */
	void setPreset(Preset preset);

	/**
	 * Returns the form element name of this element. The value is mandatory.
	 *
	 * @return the name identifying the form element
	 */
	String name();

	/**
	 * This accessor has no GOM annotation and carries a separate value from the form's GOM
	 * attributes.
	 */
	ConvertEntity convertEntities();

	/**
	 * Returns whether this element should fill horizontally.
	 *
	 * @return Whether this element should fill horizontally
	 */
	boolean fillsHorizontally();

	/**
	 * Returns whether empty input is allowed.
	 *
	 * @return Whether empty input is allowed
	 */
	boolean allowsEmpty();

	/**
	 * Returns whether this form element does contain any language breaks.
	 *
	 * @return If this form element does contain any language breaks
	 */
	boolean breaks();

	/**
	 * Returns whether the form element should provide multilang input.
	 *
	 * @return If multilang input should be allowed
	 */
	boolean usesLanguages();

	/**
	 * This accessor has no GOM annotation, unlike getPreset(), and may be resolved differently
	 * from it.
	 */
	Preset preset();

}
