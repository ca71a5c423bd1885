package de.galbevo.firstspirit.ui.common.popup;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * This provides necessary methods for manipulating a user interface element regarding menu item specific views.
 */
public interface PopupMenuItem {
	
	/**
	 * The style of the menu text.
	 */
	public enum FontStyle {
		/** Plain style. */
		PLAIN,
		
		/** Bold style. */
		BOLD,
		
		/** Italic style. */
		ITALIC
	}
	
	/**
	 * Sets the icon for the menu item.
	 * @param icon New icon for the menu item
	 */
	void setIcon(Icon icon);
	
	/**
	 * Sets a text for the menu label.
	 * @param status Text of the menu label
	 */
	void setText(String status);
	
	/**
	 * Sets the style of the menu label.
	 * @param style See FontStyle
	 * @see FontStyle
	 */
	void setFontStyle(final FontStyle style);
	
	/**
	 * Enables or disables the menu item.
	 * @param status true - entry gets enabled, false - entry gets disabled
	 */
	void setEnabled(boolean status);
	
	/**
	 * Sets a keystroke for the menu item. A keystroke in this case is composed in two parts:
	 * <ul>
	 * <li>a <code>modifier</code> like CTRL, ALT or a combination of both</li>
	 * <li>the <code>keychar</code>, like SPACE</li>
	 * </ul> 
	 * Example string for ALT + F5: &quot;ALT F5&quot;. If the name of the keychar is containing more than one word, 
	 * a string equals to the constant names in Javas KeyEvent class should be used and whitespaces replaced by
	 * underscore, e.g. "VK_PAGE_UP".
	 * @param keyStroke the keystroke in the form modifier + keychar
	 */
	default void setKeyStroke(final String keyStroke) {
	}
	
	/**
	 * Needed model information for a menu item represent.
	 */
	public interface Model {
		/**
		 * Sets the passed tool-object to the current one.
		 * @param tool The new tool-object for the menu item
		 */
		void setTool(PopupMenuItem tool);
		
		/**
		 * Is called whenever an element in a menu or a menu entry itself will be selected.
		 * Contains a callback into the current model instance.
		 */
		void onSelection();
		
		/**
		 * Is called whenever an element in a menu or a menu entry itself will be selected.
		 * Contains a callback into the current model instance.
		 * @param actionEvent the event that caused this call
		 */
		default void onSelection(final ActionEvent actionEvent) {
			// Implementers that only care about the selection override the no-argument form; the
			// event is dropped here.
			onSelection();
		}
	}
}
