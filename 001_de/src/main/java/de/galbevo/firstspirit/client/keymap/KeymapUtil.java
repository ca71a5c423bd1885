/*
 * Turns keyboard and mouse shortcuts into two kinds of text: localized display strings for the
 * user, and lower-case canonical strings built from fixed English words. Modifier bit masks are
 * converted between the old InputEvent masks (such as CTRL_MASK) and the newer down masks (such as
 * CTRL_DOWN_MASK), because the text helpers here test old masks while mouse shortcuts carry down
 * masks. Other helpers build conflict messages for shortcuts bound to several actions, look up
 * actions behind key strokes, bind a key stroke into the current keymap, and classify an
 * ActionEvent as a mouse or keyboard trigger. All state is static; the class holds no fields
 * beyond constants.
 */
package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.LookUp;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.action.ActionManagerImpl;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.AWTKeyStroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Utility class for the keymap functionality.
 *
 */
public class KeymapUtil {

	/**
	 * Look and feel className for mac userInterface.
	 */
	private static final String APPLE_LAF_AQUA_LOOK_AND_FEEL_CLASS_NAME = "apple.laf.AquaLookAndFeel";

	/**
	 * MethodName to retrieve the localized String representation of the modifiers.
	 */
	private static final String GET_KEY_MODIFIERS_TEXT_METHOD = "getKeyModifiersText";

	/**
	 * Key text that is displayed as {@link #BREAK_KEY_TEXT}.
	 */
	private static final String CANCEL_KEY_TEXT = "Cancel";
	private static final String BREAK_KEY_TEXT = "Break";

	private KeymapUtil() {
	}

	/**
	 * Dispatches on the concrete shortcut type: null gives an empty string, and any type other
	 * than KeyboardShortcut or MouseShortcut throws IllegalArgumentException.
	 */
	public static String getShortcutDisplayText(Shortcut shortcut) {
		String s = "";
		if (shortcut == null) {
			return s;
		}
		if (shortcut instanceof KeyboardShortcut) {
			KeyboardShortcut keyboardShortcut = (KeyboardShortcut) shortcut;
			final String acceleratorText = KeymapUtil.getKeystrokeDisplayText(keyboardShortcut.getKeystroke());
			if (!acceleratorText.isEmpty()) {
				s = acceleratorText;
			}
		} else if (shortcut instanceof MouseShortcut) {
			MouseShortcut mouseShortcut = (MouseShortcut) shortcut;
			s = getMouseShortcutDisplayText(mouseShortcut.getButton(), mouseShortcut.getModifiers(), mouseShortcut.getClickCount());
		} else {
			throw new IllegalArgumentException("unknown shortcut class: " + shortcut);
		}
		return s;
	}

	/**
	 * Canonical counterpart of getShortcutDisplayText, producing the lower-case modifier forms
	 * from getKeystrokeText and getMouseShortcutText instead of localized text.
	 */
	static String getShortcutText(Shortcut shortcut) {
		String s = "";
		if (shortcut == null) {
			return s;
		}
		if (shortcut instanceof KeyboardShortcut) {
			KeyboardShortcut keyboardShortcut = (KeyboardShortcut) shortcut;
			final String acceleratorText = KeymapUtil.getKeystrokeText(keyboardShortcut.getKeystroke());
			if (!acceleratorText.isEmpty()) {
				s = acceleratorText;
			}
		} else if (shortcut instanceof MouseShortcut) {
			MouseShortcut mouseShortcut = (MouseShortcut) shortcut;
			s = getMouseShortcutText(mouseShortcut);
		} else {
			throw new IllegalArgumentException("unknown shortcut class: " + shortcut);
		}
		return s;
	}

	/**
	 * Returns the display text for a mouse shortcut with the given button, modifiers and click count.
	 */
	public static String getMouseShortcutDisplayText(final int button, final int modifiers, final int clickCount) {
		// Buttons 0 and -1 both map to number 0; any button other than these and BUTTON1 to
		// BUTTON3 throws.
		final int buttonNum;
		if (MouseEvent.BUTTON1 == button) {
			buttonNum = 1;
		} else if (MouseEvent.BUTTON2 == button) {
			buttonNum = 2;
		} else if (MouseEvent.BUTTON3 == button) {
			buttonNum = 3;
		} else if (0 == button || -1 == button) {
			buttonNum = 0;
		} else {
			throw new IllegalStateException("unknown button: " + button);
		}

		// Each branch converts the down masks with mapNewModifiers first, because the display text
		// is read from old-style mask bits; without it a mouse shortcut with only CTRL_DOWN_MASK
		// would show no modifier.
		if (clickCount == 1) {
			// Without a GuiHost, a fixed English fallback is built, for example "Ctrl+ button 1
			// click".
			GuiHost guiHost = LookUp.get(GuiHost.class);
			String modifiersDisplayText = getModifiersDisplayText(mapNewModifiers(modifiers));
			return guiHost != null ? guiHost.getResourceBundle().getString("fs-resource.fs.client.keymap.KeymapUtil_MouseClickShortcutText", new String[]{modifiersDisplayText, String.valueOf(buttonNum)}) :
					modifiersDisplayText + " button " + buttonNum + " click";
		}
		if (clickCount == 2) {
			GuiHost guiHost = LookUp.get(GuiHost.class);
			String modifiersDisplayText = getModifiersDisplayText(mapNewModifiers(modifiers));
			return guiHost != null ? guiHost.getResourceBundle().getString("fs-resource.fs.client.keymap.KeymapUtil_MouseDoubleClickShortcutText", new String[]{getModifiersDisplayText(mapNewModifiers(modifiers)), String.valueOf(buttonNum)}) :
					modifiersDisplayText + " button " + buttonNum + " double click";
		}
		// A click count of 0 is shown as a drag in the fallback text; with a GuiHost, counts 0, 2
		// and 3 all use the double-click resource key, so only the fallback text tells them apart.
		if (clickCount == 0) {
			GuiHost guiHost = LookUp.get(GuiHost.class);
			String modifiersDisplayText = getModifiersDisplayText(mapNewModifiers(modifiers));
			return guiHost != null ? guiHost.getResourceBundle().getString("fs-resource.fs.client.keymap.KeymapUtil_MouseDoubleClickShortcutText", new String[]{getModifiersDisplayText(mapNewModifiers(modifiers)), String.valueOf(buttonNum)}) :
					modifiersDisplayText + " button " + buttonNum + " DRAG";
		}
		if (clickCount == 3) {
			GuiHost guiHost = LookUp.get(GuiHost.class);
			String modifiersDisplayText = getModifiersDisplayText(mapNewModifiers(modifiers));
			return guiHost != null ? guiHost.getResourceBundle().getString("fs-resource.fs.client.keymap.KeymapUtil_MouseDoubleClickShortcutText", new String[]{getModifiersDisplayText(mapNewModifiers(modifiers)), String.valueOf(buttonNum)}) :
					modifiersDisplayText + " button " + buttonNum + " triple click";
		}
		// Click counts outside 0 to 3 throw.
		throw new IllegalStateException("unknown clickCount: " + clickCount);
	}

	/**
	 * Builds a space-separated text from enum constant names in a fixed order: modifiers, then
	 * button, then an optional double-click marker; only down masks are read, so old-style bits
	 * are ignored.
	 */
	static String getMouseShortcutText(final MouseShortcut shortcut) {
		final StringBuilder buffer = new StringBuilder();
		final int modifiers = shortcut.getModifiers();

		if ((InputEvent.CTRL_DOWN_MASK & modifiers) > 0) {
			buffer.append(InputEventModifiers.CTRL.name());
			buffer.append(' ');
		}

		if ((InputEvent.META_DOWN_MASK & modifiers) > 0) {
			buffer.append(InputEventModifiers.META.name());
			buffer.append(' ');
		}

		if ((InputEvent.SHIFT_DOWN_MASK & modifiers) > 0) {
			buffer.append(InputEventModifiers.SHIFT.name());
			buffer.append(' ');
		}

		if ((InputEvent.ALT_DOWN_MASK & modifiers) > 0) {
			buffer.append(InputEventModifiers.ALT.name());
			buffer.append(' ');
		}

		if ((InputEvent.ALT_GRAPH_DOWN_MASK & modifiers) > 0) {
			buffer.append(InputEventModifiers.ALT_GRAPH.name());
			buffer.append(' ');
		}

		final int button = shortcut.getButton();
		if (MouseEvent.BUTTON1 == button) {
			buffer.append(InputEventModifiers.BUTTON1.name());
			buffer.append(' ');
		} else if (MouseEvent.BUTTON2 == button) {
			buffer.append(InputEventModifiers.BUTTON2.name());
			buffer.append(' ');
		} else if (MouseEvent.BUTTON3 == button) {
			buffer.append(InputEventModifiers.BUTTON3.name());
			buffer.append(' ');
		} else {
			// Unlike the display variant, buttons 0 and -1 are not accepted here and throw.
			throw new IllegalStateException("unknown button: " + button);
		}

		// Any count above one, including a triple click, gets the same double-click marker.
		if (shortcut.getClickCount() > 1) {
			buffer.append(InputEventModifiers.DOUBLE_CLICK.name());
		}

		// Trim drops the trailing separator and the English locale keeps lower-casing independent
		// of the user's locale; for example CTRL_DOWN_MASK with BUTTON1 and two clicks gives "ctrl
		// button1 double_click".
		return buffer.toString().trim().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Adds the matching old mask for each down mask that is set and keeps all other bits; for
	 * example CTRL_DOWN_MASK (128) becomes 130 by adding CTRL_MASK (2).
	 */
	private static int mapNewModifiers(int modifiers) {
		if ((modifiers & KeyEvent.SHIFT_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.SHIFT_MASK;
		}

		if ((modifiers & KeyEvent.ALT_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.ALT_MASK;
		}

		if ((modifiers & KeyEvent.ALT_GRAPH_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.ALT_GRAPH_MASK;
		}

		if ((modifiers & KeyEvent.CTRL_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.CTRL_MASK;
		}
		if ((modifiers & KeyEvent.META_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.META_MASK;
		}

		return modifiers;
	}

	/**
	 * Returns an empty string for null; modifiers come first with a "+" postfix, then the key
	 * text, with Cancel shown as Break.
	 */
	public static String getKeystrokeDisplayText(AWTKeyStroke accelerator) {
		if (accelerator == null) {
			return "";
		}
		String acceleratorText = "";
		final int modifiers = accelerator.getModifiers();
		// A keystroke with no modifiers skips the modifier text, leaving only the key name.
		if (modifiers > 0) {
			acceleratorText = getModifiersDisplayText(modifiers);
		}
		String keyText = KeyEvent.getKeyText(accelerator.getKeyCode());
		if (CANCEL_KEY_TEXT.equals(keyText)) {
			keyText = BREAK_KEY_TEXT;
		}
		acceleratorText = acceleratorText + keyText;
		return acceleratorText.trim();
	}

	/**
	 * Yields modifiers, then "released " for release strokes, then the key text, for example a
	 * CTRL_MASK and SHIFT_MASK release stroke on S gives "ctrl shift released S"; the key text
	 * itself is not lower-cased.
	 */
	static String getKeystrokeText(AWTKeyStroke accelerator) {
		if (accelerator == null) {
			return "";
		}
		String acceleratorText = "";
		final int modifiers = accelerator.getModifiers();
		if (modifiers > 0) {
			acceleratorText = getModifiersText(modifiers).toLowerCase(Locale.ENGLISH) + ' ';
		}
		acceleratorText += accelerator.isOnKeyRelease() ? "released " : "";
		String keyText = KeyEvent.getKeyText(accelerator.getKeyCode());
		if (CANCEL_KEY_TEXT.equals(keyText)) {
			keyText = BREAK_KEY_TEXT;
		}
		acceleratorText = acceleratorText + keyText;
		return acceleratorText.trim();
	}

	/**
	 * Uses "+" as the separator between modifiers and key.
	 */
	public static String getModifiersDisplayText(final int modifiers) {
		return getModifiersDisplayText(modifiers, "+");
	}

	/**
	 * Returns the display text of the given keyboard modifiers, followed by the given postfix.
	 * <p>
	 * If there are no modifiers, an empty string is returned.
	 *
	 * @param modifiers Combination of modifiers.
	 * @param postfix   String appended to a non-empty modifier text
	 * @return the modifier text with postfix, or an empty string
	 */
	@findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
	public static String getModifiersDisplayText(final int modifiers, final String postfix) {

		// On a Mac the Aqua look-and-feel's static modifier text method is called by reflection;
		// that result is returned as it comes, without the postfix.
		if (OsUtil.isAnyMac()) {
			try {
				final Class<?> appleLaf = Class.forName(APPLE_LAF_AQUA_LOOK_AND_FEEL_CLASS_NAME);
				final Method getModifiers = appleLaf.getMethod(GET_KEY_MODIFIERS_TEXT_METHOD, int.class, boolean.class);
				return (String) getModifiers.invoke(appleLaf, modifiers, Boolean.FALSE);
			} catch (Exception ignore) {
				// If the reflective call fails with any exception, symbol text is built only on
				// the listed Mac versions; other Mac versions fall through to the generic AWT text
				// below.
				if (OsUtil.isMacOsLeopard() || OsUtil.isMacGreaterThanOrEqual_10_8()) {
					final String keyModifiersText = getKeyModifiersTextForMacOSX(modifiers);
					return !keyModifiersText.isEmpty() ? (keyModifiersText + postfix) : keyModifiersText;
				}
			}
		}

		final String keyModifiersText = KeyEvent.getKeyModifiersText(modifiers);
		// The postfix is appended only to a non-empty text, so zero modifiers yield an empty
		// string.
		return !keyModifiersText.isEmpty() ? (keyModifiersText + postfix) : keyModifiersText;
	}

	/**
	 * Returns the Mac OS X symbols for the given modifiers.
	 *
	 * @param modifiers the modifiers
	 * @return String of modifiers
	 */
	private static String getKeyModifiersTextForMacOSX(final int modifiers) {
		// Symbols are concatenated without separators in the order command, control, option,
		// shift, AltGr, button 1; only old-style masks are tested.
		final StringBuilder buf = new StringBuilder();
		if ((modifiers & InputEvent.META_MASK) != 0) {
			buf.append('\u2318');
		} // Apple Command Key "Propeller"

		if ((modifiers & InputEvent.CTRL_MASK) != 0) {
			// Control has no symbol here and uses the AWT toolkit's localized name, with "Ctrl" as
			// default.
			buf.append(Toolkit.getProperty("AWT.control", "Ctrl"));
		}

		if ((modifiers & InputEvent.ALT_MASK) != 0) {
			buf.append('\u2325');
		} // Apple Option Key

		if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
			buf.append('\u21e7');
		} // Apple Shift Key "Hat"

		if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0) {
			buf.append('\u2387');
		} // AltGr

		if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
			buf.append(Toolkit.getProperty("AWT.button1", "Button1"));
		}
		return buf.toString();
	}

	/**
	 * Returns a lower-case combination of keyboard modifiers separated by a space.
	 * <p>
	 * For example, for ALT + SHIFT we get "alt shift".
	 *
	 * @param modifiers Combination of modifiers.
	 * @return MetaMask + CtrlMask: "meta ctrl"
	 */
	public static String getModifiersText(final int modifiers) {
		// Tests old-style masks only, so a value carrying just down masks yields an empty string;
		// the order meta, ctrl, alt, shift, alt graph, button1 is fixed regardless of bit order.
		StringBuilder buf = new StringBuilder();
		if ((modifiers & InputEvent.META_MASK) != 0) {
			buf.append("Meta");
			buf.append(' ');
		}
		if ((modifiers & InputEvent.CTRL_MASK) != 0) {
			buf.append("Ctrl");
			buf.append(' ');
		}
		if ((modifiers & InputEvent.ALT_MASK) != 0) {
			buf.append("Alt");
			buf.append(' ');
		}
		if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
			buf.append("Shift");
			buf.append(' ');
		}
		if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0) {
			buf.append("Alt Graph");
			buf.append(' ');
		}
		if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
			// The toolkit property may be localized, so this part of the text can vary with the
			// platform before lower-casing.
			buf.append(Toolkit.getProperty("AWT.button1", "Button1"));
			buf.append(' ');
		}

		// remove last space
		if (buf.length() > 0) {
			// Each part is followed by a space, so cutting one character removes only the
			// separator after the last part.
			buf.setLength(buf.length() - 1);
		}

		return buf.toString().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * This method is used to map OLD modifiers to the domain of the new modifiers.
	 *
	 * @param modifiers Old shortcut modifiers
	 * @return new shortcut modifiers
	 */
	public static int mapOldModifiers(int modifiers) {
		// The Constants bits are 1, 2, 4, 8 and 32; for example 3 (SHIFT and CTRL) gains 64 and
		// 128.
		if ((modifiers & Constants.SHIFT) != 0) {
			modifiers |= InputEvent.SHIFT_DOWN_MASK;
		}
		if ((modifiers & Constants.ALT) != 0) {
			modifiers |= InputEvent.ALT_DOWN_MASK;
		}
		if ((modifiers & Constants.ALT_GRAPH) != 0) {
			modifiers |= InputEvent.ALT_GRAPH_DOWN_MASK;
		}
		if ((modifiers & Constants.CTRL) != 0) {
			modifiers |= InputEvent.CTRL_DOWN_MASK;
		}
		if ((modifiers & Constants.META) != 0) {
			modifiers |= InputEvent.META_DOWN_MASK;
		}
		final int onlyValidValues = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;
		// Masking leaves only the five down masks, so the old bits are cleared: input 3 ends as
		// 192 rather than 195.
		modifiers &= onlyValidValues;
		return modifiers;
	}

	/**
	 * Appends one localized message per conflicting action id with no separator between them; an
	 * empty map gives an empty string, and a missing resource bundle fails through getNotNull.
	 */
	public static String getLocalizedConflictsMessage(final Shortcut shortcut, final Map<String, List<Shortcut>> conflicts) {
		final ExtendedResourceBundle resourceBundle = LookUp.getNotNull(ExtendedResourceBundle.class);

		final StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, List<Shortcut>> entry : conflicts.entrySet()) {
			buffer.append(resourceBundle.getString("fs-resource.fs.client.keymap.KeymapUtil_ConflictMessage",
					new String[]{getShortcutDisplayText(shortcut), entry.getKey()}));
		}
		return buffer.toString();
	}

	/**
	 * Lists each conflicting action id with the shortcut, then every shortcut already bound to
	 * that id, all on one line without line breaks.
	 */
	static String getConflictsMessage(final Shortcut shortcut, final Map<String, List<Shortcut>> conflicts) {

		final StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, List<Shortcut>> entry : conflicts.entrySet()) {
			buffer.append("     -> already bound to actionId=").append(entry.getKey())
					.append(" shortcut=").append(shortcut);
			for (Shortcut duplicateShortcut : entry.getValue()) {
				buffer.append("          -> shortcut=").append(duplicateShortcut.toString());
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns null when no binding exists or when the bound listener is not a Swing Action.
	 */
	public static javax.swing.Action findActionforKeyStroke(JComponent component, KeyStroke keyStroke) {
		ActionListener actionListener = component.getActionForKeyStroke(keyStroke);

		if (actionListener instanceof javax.swing.Action) {
			return (javax.swing.Action) actionListener;
		}
		return null;
	}

	/**
	 * Returns null for null and for any shortcut whose isKeyboardShortcut flag is false.
	 */
	public static AWTKeyStroke getKeystroke(Shortcut shortcut) {
		if (shortcut != null && shortcut.isKeyboardShortcut()) {
			return ((KeyboardShortcut) shortcut).getKeystroke();
		}
		return null;
	}

	/**
	 * Any value other than the three key event types maps to "unknown".
	 */
	static String getKeyEventTypeString(final int keyEventType) {
		String result;
		if (keyEventType == KeyEvent.KEY_RELEASED) {
			result = "released";
		} else if (keyEventType == KeyEvent.KEY_TYPED) {
			result = "typed";
		} else if (keyEventType == KeyEvent.KEY_PRESSED) {
			result = "pressed";
		} else {
			result = "unknown";
		}
		return result;
	}

	/**
	 * Konstanten Klasse, die die alten Shortcut.Constants bereitstellt.
	 */
	private static class Constants {

		// Modifier-Konstanten
		static final int SHIFT = 1 << 0;
		/**
		 * Bit 4 is not used; the values match the old InputEvent masks numerically.
		 */
		static final int CTRL = 1 << 1;
		static final int META = 1 << 2;
		static final int ALT = 1 << 3;
		static final int ALT_GRAPH = 1 << 5;

		private Constants() {
			// empty
		}
	}

	/**
	 * Adds the {@link javax.swing.Action} with the given ID to the global
	 * {@link ActionManager} and binds it to the {@link KeyStroke} in the
	 * current {@link Keymap}, if a {@link KeymapManager} is available.
	 *
	 * @param keyStroke The {@link KeyStroke} to bind
	 * @param actionId  The ID of the {@link javax.swing.Action}
	 * @param action    The {@link javax.swing.Action} to bind
	 */
	public static void bindKeyStroke(KeyStroke keyStroke, String actionId, javax.swing.Action action) {
		// Without a registered KeymapManager nothing is bound and the action is not registered.
		KeymapManager keymapManager = LookUp.get(KeymapManager.class);
		if (keymapManager != null) {
			try {
				ActionManager actionManager = ActionManagerImpl.getInstance();
				// The action is registered under its id in the global scope before the keymap
				// creates the binding for that same id.
				actionManager.addAction(ActionManager.ActionScope.GLOBAL, action, actionId);
				Keymap keymap = keymapManager.getKeymap();
				keymap.createAndBindAction(actionId, action.getClass(), keymap.convertKeystroke(keyStroke),
						ActionManager.ActionScope.GLOBAL.name());

			} catch (IllegalStateException e) {
				// Any IllegalStateException from registering or binding is rethrown wrapped, with
				// the original as cause.
				throw new IllegalStateException("ActionManager lookup failed.", e);
			}
		}
	}

	/**
	 * ORs all values together; null or no arguments give 0, for example unify(1, 2, 64) gives 67.
	 */
	public static int unify(int... modifiers) {
		int unified = 0;
		if (modifiers != null && modifiers.length > 0) {
			unified = modifiers[0];
			for (int i = 1, length = modifiers.length; i < length; i++) {
				unified |= modifiers[i];
			}
		}
		return unified;
	}

	private static boolean isMouseButton(ActionEvent aActionEvent) {
		if (GuiUtil.isLeftMouseButton(aActionEvent)) {
			return true;
		}

		// A middle-button event with ALT_MASK set counts as a keyboard trigger, while left and
		// right buttons always count as mouse triggers.
		if (GuiUtil.isMiddleMouseButton(aActionEvent)) {
			if ((aActionEvent.getModifiers() & InputEvent.ALT_MASK) != 0) {
				return false;
			}
			return true;
		}

		if (GuiUtil.isRightMouseButton(aActionEvent)) {
			return true;
		}

		return false;
	}

	/**
	 * Events not recognized as a mouse button, including middle clicks with Alt, are reported as
	 * keyboard shortcuts.
	 */
	public static ShortcutType getShortcutType(ActionEvent aActionEvent) {
		return isMouseButton(aActionEvent) ? ShortcutType.MOUSE_SHORTCUT : ShortcutType.KEYBOARD_SHORTCUT;
	}

}
