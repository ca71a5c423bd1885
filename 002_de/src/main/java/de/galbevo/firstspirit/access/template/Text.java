package de.galbevo.firstspirit.access.template;

/**
 * A plain text element; setText makes it mutable in place.
 */
public interface Text extends TemplateElement {
	/** Returns the text of this element. */
	public String getText();
	
	/** Sets the text of this element. */
	public void setText(String text);
}
