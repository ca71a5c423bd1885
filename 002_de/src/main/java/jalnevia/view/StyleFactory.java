/*
 * Builds a Style for a StyleDesc under a parent style within a ViewKit.
 */
package jalnevia.view;

public interface StyleFactory 
{
	public Style createStyle(ViewKit vk, Style parent, StyleDesc desc);
	public void    initializeStyle(StyleDesc desc);
}
